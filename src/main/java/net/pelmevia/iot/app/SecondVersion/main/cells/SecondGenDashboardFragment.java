/*
 * Shows the latest readings of a single device as a pull-to-refresh list of JSON row objects
 * handed to CellAdapter. The device comes from the application's shared JSON under "mfmDevice".
 * onCreateView loads the per-attribute alarm thresholds into fields, then calls fetchMeasures on
 * creation and on every swipe. fetchMeasures asks the API for measurements by serial number and
 * passes the response's "data" object to buildMeasureRows, which uses formatMeasurement for
 * display units and evaluateThreshold for the alarm level of each reading. mfmDevice and the
 * thresholds are assigned before the first fetch, and every fetch reads them.
 */
package net.pelmevia.iot.app.SecondVersion.main.cells;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenDashboardFragment extends Fragment {
    /**
     * Application object cast from the activity; it supplies the cached device JSON and the
     * "noInternet" flag, and receives the last measurement data under "mfmMeasures".
     */
    global_variables appGlobals;
    ListView measureList;
    ProgressBar spinner;
    /**
     * Used both for the loading text and for error messages; it is hidden once a response with
     * data arrives.
     */
    TextView statusLabel;
    SwipeRefreshLayout swipeRefresh;

    /**
     * Converte um valor para a unidade de medida selecionada
     *
     * @param value Valor numérico original
     * @param unit  Tipo de unidade:
     *              - "v": conversão de velocidade (mm/s → in/s)
     *              - qualquer outro: conversão de temperatura (Celsius → Fahrenheit)
     * @return O valor convertido
     */
    public double convertValue(double value, String unit) {
        // Conversão de velocidade: mm/s → in/s
        if (unit.equals("v")) {
            // Velocity branch converts millimetres to inches, e.g. 2.54 mm/s / 25.4 = 0.1 in/s.
            value = value / 25.4;
        }
        // Conversão de temperatura: ºC → ºF
        else {
            // Every unit other than "v" is treated as a Celsius temperature, e.g. 25 × 9 / 5 + 32
            // = 77 ºF.
            value = value * 9.0 / 5.0 + 32;
        }
        return value;
    }

    /**
     * Rótulos padrão dos eixos:
     * axis1 = axial
     * axis2 = tangencial
     * axis3 = vertical
     * Builds the list of display rows (headers, measures, footer and info)
     * from the JSON response returned by the API.
     */
    /**
     * Campos de medidas para MFM:
     * - surfaceTemperature: temperatura da superfície
     * - velX: velocidade X
     * - velY: velocidade Y
     * - velZ: velocidade Z
     * - operationTime: horas de operação
     * - speed: velocidade rotacional
     * - fundamentalFrequency: frequência fundamental
     * Tipos de visualização das linhas:
     * - header: título da seção
     * - footer: rodapé com dados adicionais
     * - cell: célula com nome, medida, unidade e indicador de cor
     * - cell2: célula simples com nome e medida
     * - cellImage: célula com imagem
     * - error: mensagem de erro
     */
    org.json.JSONObject mfmDevice;
    /**
     * Alarm limits come from each attribute's thldWUP (warning) and thldCUP (critical) tags and
     * are filled in onCreateView. An attribute absent from the device keeps 0.0 and a false alarm
     * flag, so its cell reads "Info". The limits are compared with the unconverted API value, so
     * they are in the API's units.
     */
    double surfaceTempWarn, surfaceTempCrit;
    double velXWarn, velXCrit;
    double velYWarn, velYCrit;
    double velZWarn, velZCrit;

    /**
     * Set to true only when the attribute's thldEna tag is exactly the string "true".
     */
    boolean surfaceTempAlarmEnabled, velXAlarmEnabled, velYAlarmEnabled, velZAlarmEnabled;

    /**
     * Axis names shown after the vibration label. onCreateView sets defaults, and buildMeasureRows
     * overwrites them from the device tags but keeps the previous value when a tag holds an
     * unrecognised entry.
     */
    String axisXLabel, axisYLabel, axisZLabel;

    /**
     * Returns rows in a fixed order: header, temperature, three vibration axes, operating time,
     * speed, frequency, optional last-update footer, info header, acquisition rate, firmware and
     * battery. A missing reading never aborts the list; its cell gets "-" instead. The axis tag
     * reads sit outside any try, so a device without conf_AxisX, conf_AxisY or conf_AxisZ throws
     * JSONException to the caller.
     */
    public ArrayList<JSONObject> buildMeasureRows(JSONObject measures) throws JSONException {

        ArrayList<JSONObject> rows = new ArrayList<>();
        // Prints the device tags to standard output on every build.
        System.out.println(mfmDevice.getJSONObject("tags"));

        JSONArray axis1Array = mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX");
        String axis1 = axis1Array.getString(0);

        // Only the first element of the tag array is used; e.g. ["radial"] selects the radial
        // label, while an unlisted value falls to default and leaves axisXLabel unchanged.
        switch (axis1) {
            case "axial":
                axisXLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_axial);
                break;
            case "radial":
                axisXLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_radial);
                break;
            case "vertical":
                axisXLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_vertical);
                break;
            case "horizontal":
                axisXLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_horizontal);
                break;
            case "tangential":
                axisXLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_tangencial);
                break;
            default:
                break;
        }

        JSONArray axis2Array = mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY");
        String axis2 = axis2Array.getString(0);

        switch (axis2) {
            case "axial":
                axisYLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_axial);
                break;
            case "radial":
                axisYLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_radial);
                break;
            case "vertical":
                axisYLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_vertical);
                break;
            case "horizontal":
                axisYLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_horizontal);
                break;
            case "tangential":
                axisYLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_tangencial);
                break;
            default:
                break;
        }

        JSONArray axis3Array = mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ");
        String axis3 = axis3Array.getString(0);

        switch (axis3) {
            case "axial":
                axisZLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_axial);
                break;
            case "radial":
                axisZLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_radial);
                break;
            case "vertical":
                axisZLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_vertical);
                break;
            case "horizontal":
                axisZLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_horizontal);
                break;
            case "tangential":
                axisZLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_tangencial);
                break;
            default:
                break;
        }

        // Anything thrown past the per-cell guards, such as a getString failure, is caught at the
        // end, and the rows collected so far are returned.
        try {
            JSONObject cell2 = new JSONObject();
            cell2.put("type", "header");
            cell2.put("name", getString(net.pelmevia.iot.app.R.string.mfm_tab_last_measurement_header));
            rows.add(cell2);
            cell2 = new JSONObject();
            cell2.put("type", "cell");
            cell2.put("name", getString(net.pelmevia.iot.app.R.string.dashboard_temperature_motor));

            // Formata e preenche temperatura
            try {
                // formatMeasurement is called once for the text and again for the unit. If it
                // returns null, the chained getString throws and the catch below writes the
                // fallback values over anything already put.
                cell2.put("measure", formatMeasurement("temperature", measures.getJSONObject("surfaceTemperature").getDouble("value")).getString("value"));
                cell2.put("lastConnection", measures.getJSONObject("surfaceTemperature").getString("time"));
                cell2.put("unit", formatMeasurement("temperature", measures.getJSONObject("surfaceTemperature").getDouble("value")).getString("unit"));
                // The raw API value, not the converted one, goes to evaluateThreshold, so the
                // limits apply the same way when the user picks imperial units.
                cell2.put("color", evaluateThreshold(measures.getJSONObject("surfaceTemperature").getDouble("value"), surfaceTempWarn, surfaceTempCrit, surfaceTempAlarmEnabled));
            } catch (Exception ex) {
                // The fallback cell carries no lastConnection and uses color "Normal" rather than
                // one of evaluateThreshold's results.
                cell2.put("measure", "-");
                cell2.put("unit", "");
                cell2.put("color", "Normal");
            }

            rows.add(cell2);
            JSONObject velX = new JSONObject();
            velX.put("type", "cell");
            velX.put("name", getString(net.pelmevia.iot.app.R.string.vib) + " " + axisXLabel);

            // VelX
            try {
                velX.put("measure", formatMeasurement("vibration", measures.getJSONObject("velX").getDouble("value")).getString("value"));
                velX.put("lastConnection", measures.getJSONObject("velX").getString("time"));
                velX.put("unit", formatMeasurement("vibration", measures.getJSONObject("velX").getDouble("value")).getString("unit"));
                velX.put("color", evaluateThreshold(measures.getJSONObject("velX").getDouble("value"), velXWarn, velXCrit, velXAlarmEnabled));
            } catch (Exception ex) {
                velX.put("measure", "-");
                velX.put("unit", "");
                velX.put("color", "Normal");
            }
            rows.add(velX);

            JSONObject velY = new JSONObject();
            velY.put("type", "cell");
            velY.put("name", getString(net.pelmevia.iot.app.R.string.vib) + " " + axisYLabel);

            // VELY
            try {
                velY.put("measure", formatMeasurement("vibration", measures.getJSONObject("velY").getDouble("value")).getString("value"));
                velY.put("lastConnection", measures.getJSONObject("velY").getString("time"));
                velY.put("unit", formatMeasurement("vibration", measures.getJSONObject("velY").getDouble("value")).getString("unit"));
                velY.put("color", evaluateThreshold(measures.getJSONObject("velY").getDouble("value"), velYWarn, velYCrit, velYAlarmEnabled));
            } catch (Exception ex) {
                velY.put("measure", "-");
                velY.put("unit", "");
                velY.put("color", "Normal");
            }
            rows.add(velY);

            JSONObject velZ = new JSONObject();
            velZ.put("type", "cell");
            velZ.put("name", getString(net.pelmevia.iot.app.R.string.vib) + " " + axisZLabel);

            // VEleZ
            try {
                velZ.put("measure", formatMeasurement("vibration", measures.getJSONObject("velZ").getDouble("value")).getString("value"));
                velZ.put("lastConnection", measures.getJSONObject("velZ").getString("time"));
                velZ.put("unit", formatMeasurement("vibration", measures.getJSONObject("velZ").getDouble("value")).getString("unit"));
                velZ.put("color", evaluateThreshold(measures.getJSONObject("velZ").getDouble("value"), velZWarn, velZCrit, velZAlarmEnabled));
            } catch (Exception ex) {
                velZ.put("measure", "-");
                velZ.put("unit", "");
                velZ.put("color", "Normal");
            }
            rows.add(velZ);

            JSONObject cell = new JSONObject();
            cell.put("type", "cell");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.mfm_tab_operation));
            try {
                // The API value is divided by 60 before display in hours, e.g. 150 becomes "2.5"
                // h. String.format uses the default locale, so the decimal separator can be a
                // comma.
                cell.put("measure", String.format("%.1f", measures.getJSONObject("operationTime").getDouble("value") / 60));
                cell.put("lastConnection", measures.getJSONObject("operationTime").getString("time"));
                cell.put("unit", "h");
                cell.put("color", "Normal");
            } catch (Exception ex) {
                cell.put("measure", "-");
                cell.put("unit", "");
                cell.put("color", "Normal");
            }
            rows.add(cell);
            cell = new JSONObject();
            cell.put("type", "cell");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.mfm_tab_speed));
            try {
                // Speed and frequency are shown with one decimal and never get an alarm color.
                cell.put("measure", String.format("%.1f", measures.getJSONObject("speed").getDouble("value")));
                cell.put("lastConnection", measures.getJSONObject("speed").getString("time"));
                cell.put("unit", "rpm");
                cell.put("color", "Normal");
            } catch (Exception ex) {
                cell.put("measure", "-");
                cell.put("unit", "");
                cell.put("color", "Normal");
            }
            rows.add(cell);
            cell = new JSONObject();
            cell.put("type", "cell");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.mfm_tab_frequency));
            try {
                cell.put("measure", String.format("%.1f", measures.getJSONObject("fundamentalFrequency").getDouble("value")));
                cell.put("lastConnection", measures.getJSONObject("fundamentalFrequency").getString("time"));
                cell.put("unit", "Hz");
                cell.put("color", "Normal");
            } catch (Exception ex) {
                cell.put("measure", "-");
                cell.put("unit", "");
                cell.put("color", "Normal");
            }
            rows.add(cell);
            // Rodapé com a última atualização; em caso de falha segue sem ele
            try {
                cell = new JSONObject();
                cell.put("type", "footer");
                // The footer time comes from the velZ reading only; if velZ is absent, the footer
                // is skipped and the rest of the list is still built.
                String time = measures.getJSONObject("velZ").getString("time");
                // Seconds and milliseconds are literal text in this pattern, so parsing succeeds
                // only for strings that carry 00.000 there. Any other string throws
                // ParseException, and no footer row is added.
                SimpleDateFormat Format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'");
                Format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date timeFinal = Format.parse(time);
                // Prepara formatação final com fuso local
                SimpleDateFormat Ffmt = new SimpleDateFormat("dd/MM/yy HH:mm");
                // Converts from UTC to the device's zone, e.g. 14:30 UTC prints as 11:30 in a zone
                // three hours behind.
                Ffmt.setTimeZone(TimeZone.getDefault());
                cell.put("name", getString(net.pelmevia.iot.app.R.string.gateway_dashboard_last_update) + " " + Ffmt.format(timeFinal));
                rows.add(cell);
            } catch (Exception e) {
                e.printStackTrace();
            }
            cell = new JSONObject();
            cell.put("type", "header");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.sensorinfo_info));
            rows.add(cell);
            cell = new JSONObject();
            cell.put("type", "cell2");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.aquisition_rate));
            try {
                // Device facts are read from mfmDevice tags, not from the fetched measures, so
                // they stay the same across refreshes unless the cached device JSON changes.
                cell.put("measure", mfmDevice.getJSONObject("tags").getJSONArray("aqRate").getString(0));
                cell.put("unit", "min");
            } catch (Exception ignored) {
                cell.put("measure", "-");
                cell.put("unit", "");
            }
            rows.add(cell);
            cell = new JSONObject();
            cell.put("type", "cell2");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.sensorinfo_fwVersion));
            try {
                cell.put("measure", mfmDevice.getJSONObject("tags").getJSONArray("fwVersion").getString(0));
                cell.put("unit", "");
            } catch (Exception ignored) {
                cell.put("measure", "-");
                cell.put("unit", "");
            }
            rows.add(cell);
            cell = new JSONObject();
            cell.put("type", "cellImage");
            cell.put("name", getString(net.pelmevia.iot.app.R.string.sensorinfo_battery));
            try {
                // On success this cellImage row gets only a measure; a unit is put only in the
                // fallback branch.
                cell.put("measure", mfmDevice.getJSONObject("tags").getJSONArray("batteryStatus").getString(0));
            } catch (Exception ignored) {
                cell.put("measure", "-");
                cell.put("unit", "");
            }
            rows.add(cell);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rows;
    }

    /**
     * Avalia se o valor está dentro, acima de warning ou crítico
     *
     * @param value valor medido
     * @param warn  limite de alerta
     * @param crit  limite crítico
     * @param alarm se a avaliação de limites está habilitada
     * @return "Info", "Warn" ou "Error"
     */
    public String evaluateThreshold(double value, double warn, double crit, boolean alarm) {
        // With the alarm on, the value is tested against warn and crit, and equality counts
        // upward. For example, with warn 4.5 and crit 7.1: 3.0 gives "Info", 4.5 or 5.0 gives
        // "Warn", and 7.1 or more gives "Error". If warn is above crit, a value between them reads
        // "Error", because the second test only needs value >= crit. With the alarm off, every
        // value is "Info".
        String res = "Info";
        if (alarm) {
            if (value >= warn && value < crit) {
                res = "Warn";
            } else if (value >= crit) {
                res = "Error";
            }

        } else {
            res = "Info";
        }

        return res;
    }

    /**
     * Returns early with the no-internet text when the globals JSON has a non-null "noInternet"
     * entry. Otherwise it sends one measurement request whose callback replaces the list adapter,
     * redirects, or reports an error. Each handled path stops the refresh indicator.
     */
    public void fetchMeasures() {
        // Verifica conexão com a internet
        if (!appGlobals.getJsonData().isNull("noInternet")) {
            spinner.setVisibility(View.INVISIBLE);
            statusLabel.setText(getText(net.pelmevia.iot.app.R.string.no_internet_connection));
            swipeRefresh.setRefreshing(false);
            return;

        } else {
            try {
                // Obtem número de série do dispositivo MFM
                String serial = mfmDevice.getJSONObject("tags").getJSONArray("serialNumber").getString(0);

                // The serial is the first entry of the device's serialNumber tag. If that tag is
                // missing, the outer catch only stops the refresh and leaves the spinner and label
                // as they were.
                API.getInstance2().getMeasurements(serial, "default", new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            // statusCode is read from the response body; a missing code throws
                            // JSONException into the catch below, which shows the generic IoT
                            // error text.
                            int statusCode = response.getInt("statusCode");
                            if (statusCode == 200) {
                                // The spinner is hidden before the rows are built. If
                                // buildMeasureRows throws, the catch below leaves the previous
                                // list in place, shows an error text and stops the refresh.
                                spinner.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);

                                ArrayList<JSONObject> content = buildMeasureRows(response.getJSONObject("data"));

                                // The raw data object, not the built rows, is cached in the
                                // globals under this key, and each successful fetch replaces it.
                                appGlobals.putObject("mfmMeasures", response.getJSONObject("data"));

                                // A new adapter per response replaces the list contents as a
                                // whole.
                                CellAdapter sens_adapter = new CellAdapter(getActivity(), content);
                                measureList.setAdapter(sens_adapter);
                                swipeRefresh.setRefreshing(false);

                            } else if (statusCode == 504) {
                                // Assinatura expirada: exibe os dados com aviso de erro

                                ArrayList<JSONObject> content = buildMeasureRows(response.getJSONObject("data"));

                                // A 504 response still carries data: rows are built and cached as
                                // for 200, and an error row is then prepended.
                                appGlobals.putObject("mfmMeasures", response.getJSONObject("data"));

                                JSONObject c = new JSONObject();
                                c.put("type", "error");
                                c.put("name", getString(net.pelmevia.iot.app.R.string.mfm_expired_subscription));
                                // Inserting at index 0 puts the subscription message above the
                                // first header.
                                content.add(0, c);

                                spinner.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);

                                CellAdapter sens_adapter = new CellAdapter(getActivity(), content);
                                measureList.setAdapter(sens_adapter);
                                swipeRefresh.setRefreshing(false);

                            } else if (statusCode == 401) {
                                // Redireciona para tela inicial
                                swipeRefresh.setRefreshing(false);

                                // The list is left as it was before the welcome screen opens.
                                Intent i = new Intent(getActivity(), welcome.class);
                                startActivity(i);
                            } else {
                                // Outros erros → exibir alerta

                                String errorMessage = getString(net.pelmevia.iot.app.R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(net.pelmevia.iot.app.R.string.erroriot);
                                // The message joins the error string, the status code, the
                                // response's "function" field and the IoT error text. If
                                // "function" is absent, getString throws, and the catch shows the
                                // error label instead of a dialog.
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setTitle("Ops");
                                alertDialog.setMessage(errorMessage);
                                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.create().show();
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            // This catch is also reached when buildMeasureRows throws because an
                            // axis tag is missing from the device.
                            statusLabel.setText(net.pelmevia.iot.app.R.string.erroriot);
                            statusLabel.setVisibility(View.VISIBLE);
                            swipeRefresh.setRefreshing(false);
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception ex) {
                swipeRefresh.setRefreshing(false);
                ex.printStackTrace();
            }
        }
    }


    /**
     * Formata automaticamente um valor entre métrico e imperial
     * com base nas preferências do usuário.
     *
     * @param value Valor original
     * @param type  Tipo: "vibration" ou "temperature"
     * @return JSONObject com "value" já convertido e "unit" ajustado.
     */
    public JSONObject formatMeasurement(String type, double value) {
        // Output keys are "value" (formatted text) and "unit". Any stored preference other than
        // "METRIC" selects imperial. For example, imperial 25 as temperature gives "77.0" and
        // "ºF", and 0.05 as vibration gives "0.001969" and "in/s". Metric vibration keeps three
        // decimals, so 1.23456 becomes "1.235".
        try {
            JSONObject data = new JSONObject();

            // Recupera preferência de sistema de medida (padrão "METRIC")
            String pref = getActivity()
                    .getSharedPreferences("User", Context.MODE_PRIVATE)
                    .getString("systemOfMeasurement", "METRIC");

            // Conversão dependendo do sistema selecionado
            if (pref.equals("METRIC")) {
                // Valores em formato métrico
                if (type.equals("temperature")) {
                    data.put("value", String.format("%.1f", value)); // até 1 casa decimal
                    data.put("unit", "ºC");
                } else {
                    data.put("value", String.format("%.3f", value)); // até 3 casas decimais
                    data.put("unit", "mm/s");
                }
            } else {
                // Conversão para sistema imperial
                if (type.equals("temperature")) {
                    data.put("value", String.format("%.1f", convertValue(value, "t"))); // Celsius → Fahrenheit
                    data.put("unit", "ºF");
                } else {
                    data.put("value", String.format("%.6f", convertValue(value, "v"))); // mm/s → in/s
                    data.put("unit", "in/s");
                }
            }

            return data;

        } catch (Exception e) {
            e.printStackTrace();
            // Null is returned when, for example, getActivity() is null; buildMeasureRows chains
            // getString on the result and so falls back to "-".
            return null;
        }
    }


    /**
     * Wires the views, sets default axis labels, loads thresholds from the cached device, then
     * fetches and registers the swipe listener. The fetch and the listener happen only if the
     * threshold loop finishes. A JSONException there, such as an attribute lacking attributeTags
     * or thldWUP, leaves the error text and no refresh listener.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.second_gen_dash, container, false);

// Instancia global variables
        appGlobals = (global_variables) getActivity().getApplication();
// Allocate Objects
        measureList = v.findViewById(R.id.mfmList);
        spinner = v.findViewById(R.id.spinner);
        statusLabel = v.findViewById(R.id.spinnerLabel);
        swipeRefresh = v.findViewById(R.id.swiperefresh);

        // These defaults stay in use until the device tags name a known axis.
        axisXLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_axial);
        axisYLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_tangencial);
        axisZLabel = getString(net.pelmevia.iot.app.R.string.second_gen_axis_vertical);


        swipeRefresh.setColorSchemeColors(Color.parseColor("#00579D"));


// Initialize API
        API.initialize(getActivity());

// Fetch Data from global_variables
        try {
            // mfmDevice must be assigned here before fetchMeasures, which reads its tags for the
            // serial number.
            mfmDevice = appGlobals.getJsonData().getJSONObject("mfmDevice");
            // Attributes with other names are skipped; a repeated name overwrites the earlier
            // limits.
            for (int i = 0; i < mfmDevice.getJSONArray("attributes").length(); i++) {
                JSONObject current = mfmDevice.getJSONArray("attributes").getJSONObject(i);
                if (current.getString("name").equals("surfaceTemperature")) {
                    if (current.getJSONObject("attributeTags").getString("thldEna").equals("true")) {
                        surfaceTempAlarmEnabled = true;
                    } else {
                        surfaceTempAlarmEnabled = false;
                    }
                    surfaceTempWarn = current.getJSONObject("attributeTags").getDouble("thldWUP");
                    surfaceTempCrit = current.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (current.getString("name").equals("velX")) {
                    if (current.getJSONObject("attributeTags").getString("thldEna").equals("true")) {
                        velXAlarmEnabled = true;
                    } else {
                        velXAlarmEnabled = false;
                    }
                    velXWarn = current.getJSONObject("attributeTags").getDouble("thldWUP");
                    velXCrit = current.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (current.getString("name").equals("velY")) {
                    if (current.getJSONObject("attributeTags").getString("thldEna").equals("true")) {
                        velYAlarmEnabled = true;
                    } else {
                        velYAlarmEnabled = false;
                    }
                    velYWarn = current.getJSONObject("attributeTags").getDouble("thldWUP");
                    velYCrit = current.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (current.getString("name").equals("velZ")) {
                    if (current.getJSONObject("attributeTags").getString("thldEna").equals("true")) {
                        velZAlarmEnabled = true;
                    } else {
                        velZAlarmEnabled = false;
                    }
                    velZWarn = current.getJSONObject("attributeTags").getDouble("thldWUP");
                    velZCrit = current.getJSONObject("attributeTags").getDouble("thldCUP");
                }

            }
            // The first fetch runs before the view is returned, and the listener registered next
            // makes every swipe repeat it.
            fetchMeasures();
            // Listens to swipe to pull to refresh
            swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fetchMeasures();
                }
            });
        } catch (JSONException e) {
            // The same no-internet text is used here for any JSONException raised while reading
            // the cached device data.
            spinner.setVisibility(View.INVISIBLE);
            statusLabel.setText(getText(net.pelmevia.iot.app.R.string.no_internet_connection));
            e.printStackTrace();
        }

        return v;
    }


}
