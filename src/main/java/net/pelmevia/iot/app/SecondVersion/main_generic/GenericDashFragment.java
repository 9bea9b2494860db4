/*
 * Shows one sensor device's latest readings and its info tags as a swipe-to-refresh list.
 * onCreateView takes the device JSON from the application-wide globals, copies the warning and
 * critical thresholds from its attributes into fields, then calls loadMeasures and registers it
 * for pull-to-refresh. loadMeasures requests measurements by the device's serial number, and on
 * status 200 or 504 buildMeasureItems turns the payload into typed JSON rows that a CellAdapter
 * renders. formatMeasure and convertMeasure pick display units from the user's saved preference,
 * and getLevel turns a raw value and its thresholds into a level string. The device and threshold
 * fields must be set before loadMeasures runs, and onCreateView sets them first.
 */
package net.pelmevia.iot.app.SecondVersion.main_generic;

import android.app.AlertDialog;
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
import net.pelmevia.iot.app.SecondVersion.main.cells.CellAdapter;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;

public class GenericDashFragment extends Fragment {

    ListView measuresList;
    global_variables globals;
    ProgressBar progressBar;
    TextView statusLabel;
    SwipeRefreshLayout refreshLayout;
    /**
     * Device description read from the globals key "mfmDevice" in onCreateView; buildMeasureItems
     * reads its tags for axis names and info rows, and loadMeasures reads its serial number.
     */
    org.json.JSONObject device;
    /**
     * Axis labels set on each buildMeasureItems call from the conf_AxisX/Y/Z tags; a tag value
     * that matches none of the five cases leaves the field at its earlier value, which is null
     * before the first match.
     */
    String axisXName,axisYName,axisZName;
    /**
     * Instance fields start at 0.0 and stay there for any attribute without a thldWUP tag, which
     * makes getLevel return "None" for that measure.
     */
    double tempWarnThreshold, tempCritThreshold, velXWarnThreshold, velXCritThreshold, velYWarnThreshold, velYCritThreshold, velZWarnThreshold, velZCritThreshold;

    /**
     * Any type other than "v" is treated as a temperature. For example, 10 mm/s gives about 0.3937
     * in/s, and 25 °C gives 77 °F.
     */
    public double convertMeasure(double value, String type) {
        double returning = 0;
        if(type.equals("v")) {
            //Transform the velocity from mm/s to in/s dividing by 25.4
            returning = value / 25.4;
        } else {
            //Transform the temperature from C to F multiplying by 9, dividing by 5 and adding 32
            returning = (value * 9.0) / 5.0 + 32.0;
        }
        return returning;
    }

    /**
     * Builds the rows in a fixed order: header, motor temperature, three velocity cells, three
     * acceleration cells, an optional footer, then an info header with acquisition rate, firmware
     * and battery. Each row has its own try, so a missing measure shows "-" instead of dropping
     * the row. The outer catch returns whatever was added so far: if the device has no axis tags,
     * the first switch throws and the list comes back empty.
     */
    public ArrayList<org.json.JSONObject> buildMeasureItems(org.json.JSONObject data) {
        ArrayList<org.json.JSONObject> items = new ArrayList<>();
        System.out.println(device);
        try {
            // getString(0) reads the first element of the tag array; JSONObject/JSONArray lookups
            // throw JSONException when a key or index is absent.
            switch (device.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0)) {
                case "axial": axisXName = getString(R.string.second_gen_axis_axial);break;
                case "horizontal": axisXName = getString(R.string.second_gen_axis_horizontal);break;
                case "vertical": axisXName = getString(R.string.second_gen_axis_vertical);break;
                case "tangential": axisXName = getString(R.string.second_gen_axis_tangencial);break;
                case "radial": axisXName = getString(R.string.second_gen_axis_radial);break;
            }
            switch (device.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0)) {
                case "axial": axisYName = getString(R.string.second_gen_axis_axial);break;
                case "horizontal": axisYName = getString(R.string.second_gen_axis_horizontal);break;
                case "vertical": axisYName = getString(R.string.second_gen_axis_vertical);break;
                case "tangential": axisYName = getString(R.string.second_gen_axis_tangencial);break;
                case "radial": axisYName = getString(R.string.second_gen_axis_radial);break;
            }
            switch (device.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0)) {
                case "axial": axisZName = getString(R.string.second_gen_axis_axial);break;
                case "horizontal": axisZName = getString(R.string.second_gen_axis_horizontal);break;
                case "vertical": axisZName = getString(R.string.second_gen_axis_vertical);break;
                case "tangential": axisZName = getString(R.string.second_gen_axis_tangencial);break;
                case "radial": axisZName = getString(R.string.second_gen_axis_radial);break;
            }
            org.json.JSONObject item;
            item = new org.json.JSONObject();
            item.put("type", "header");
            item.put("name", getString(R.string.mfm_tab_last_measurement_header));
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.dashboard_temperature_motor));
            try {
                // formatMeasure is called once for the text and once for the unit. If it returns
                // null, getString throws and the catch below puts placeholders. The catch path
                // never sets lastConnection.
                item.put("measure", formatMeasure("temperature",data.getJSONObject("temperatureB").getDouble("value")).getString("value"));
                item.put("lastConnection", data.getJSONObject("temperatureB").getString("time"));
                item.put("unit", formatMeasure("temperature",data.getJSONObject("temperatureB").getDouble("value")).getString("unit"));
                // The level is computed from the raw metric value, not the converted one, so the
                // thresholds apply in °C and mm/s whatever units are shown.
                item.put("color", getLevel(data.getJSONObject("temperatureB").getDouble("value"),tempWarnThreshold,tempCritThreshold));
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.vib) + " "+ axisXName);
            try {
                item.put("measure", formatMeasure("vibration",data.getJSONObject("velX").getDouble("value")).getString("value"));
                item.put("lastConnection", data.getJSONObject("velX").getString("time"));
                item.put("unit", formatMeasure("vibration",data.getJSONObject("velX").getDouble("value")).getString("unit"));
                item.put("color", getLevel(data.getJSONObject("velX").getDouble("value"),velXWarnThreshold,velXCritThreshold));
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.vib) + " "+ axisYName);
            try {
                item.put("measure", formatMeasure("vibration",data.getJSONObject("velY").getDouble("value")).getString("value"));
                item.put("lastConnection", data.getJSONObject("velY").getString("time"));
                item.put("unit", formatMeasure("vibration",data.getJSONObject("velY").getDouble("value")).getString("unit"));
                item.put("color", getLevel(data.getJSONObject("velY").getDouble("value"),velYWarnThreshold,velYCritThreshold));
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.vib)+ " "+ axisZName);
            try {
                item.put("measure", formatMeasure("vibration",data.getJSONObject("velZ").getDouble("value")).getString("value"));
                item.put("lastConnection", data.getJSONObject("velZ").getString("time"));
                item.put("unit", formatMeasure("vibration",data.getJSONObject("velZ").getDouble("value")).getString("unit"));
                item.put("color", getLevel(data.getJSONObject("velZ").getDouble("value"),velZWarnThreshold,velZCritThreshold));
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.accel)+ " "+ axisXName);
            try {
                // Acceleration is always shown in g with three decimals, with no unit conversion
                // and no threshold, so its color is fixed at "Normal".
                item.put("measure", String.format("%.03f", data.getJSONObject("accelerationX").getDouble("value")));
                item.put("lastConnection", data.getJSONObject("accelerationX").getString("time"));
                item.put("unit", "g");
                item.put("color", "Normal");
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.accel) +" "+ axisYName);
            try {
                item.put("measure", String.format("%.03f", data.getJSONObject("accelerationY").getDouble("value")));
                item.put("lastConnection", data.getJSONObject("accelerationY").getString("time"));
                item.put("unit", "g");
                item.put("color", "Normal");
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell");
            item.put("name", getString(R.string.accel)+" "+axisZName);
            try {
                item.put("measure", String.format("%.03f", data.getJSONObject("accelerationZ").getDouble("value")));
                item.put("lastConnection", data.getJSONObject("accelerationZ").getString("time"));
                item.put("unit", "g");
                item.put("color", "Normal");
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
                item.put("color", "Normal");
            }
            items.add(item);

            // The footer's time comes only from the velZ reading. If velZ is absent or its time
            // does not parse, the footer is skipped and the other rows are kept.
            try {
                item = new org.json.JSONObject();
                item.put("type", "footer");
                String dateHumanizado = data.getJSONObject("velZ").getString("time") ;
                // Digits are not pattern letters in SimpleDateFormat, so "00.000" must match
                // literally. A timestamp whose seconds or milliseconds are not zero makes parse
                // throw, and the footer is then left out.
                SimpleDateFormat timeStamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'");
                timeStamp.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = timeStamp.parse(dateHumanizado);
                // Shows the UTC time in the phone's default zone. For example, 14:30 UTC appears
                // as 16:30 on a device set to UTC+2.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm");
                dateFormat.setTimeZone(TimeZone.getDefault());
                item.put("name", getString(R.string.gateway_dashboard_last_update) + " "+ dateFormat.format(date));
                items.add(item);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The info section reads the device's tags rather than the measurement payload, so it
            // fills in even when every measure row shows "-".
            item = new org.json.JSONObject();
            item.put("type", "header");
            item.put("name", getString(R.string.sensorinfo_info));
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell2");
            item.put("name", getString(R.string.aquisition_rate));
            try {
                item.put("measure", device.getJSONObject("tags").getJSONArray("aqRate").getString(0));
                item.put("unit", "min");
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
            }
            items.add(item);
            item = new org.json.JSONObject();
            item.put("type", "cell2");
            item.put("name", getString(R.string.sensorinfo_fwVersion));
            try {
                item.put("measure", device.getJSONObject("tags").getJSONArray("fwVersion").getString(0));
                item.put("unit", "");
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
            }
            items.add(item);

            item = new org.json.JSONObject();
            item.put("type", "cellImage");
            item.put("name", getString(R.string.sensorinfo_battery));
            try {
                System.out.println(device.getJSONObject("tags"));
                item.put("measure", device.getJSONObject("tags").getJSONArray("batteryStatus").getString(0));
            } catch (Exception e) {
                item.put("measure", "-");
                item.put("unit", "");
            }
            items.add(item);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * A zero warning or critical threshold means "not configured" and gives "None". With warn 4
     * and crit 7, a value of 3 gives "Info", 5 gives "Warn", and 7 or more gives "Error".
     */
    public String getLevel(double value, double warnThreshold, double critThreshold) {
        if(warnThreshold == 0 || critThreshold == 0) return "None";
        return value >= warnThreshold && value < critThreshold ? "Warn" : value >= critThreshold ? "Error" : "Info";
    }

    /**
     * The presence of any non-null "noInternet" value in globals skips the request entirely. In
     * that case only the spinner, the label and the refresh indicator are updated.
     */
    public void loadMeasures() {
        if(!globals.getVariables().isNull("noInternet")) {
            progressBar.setVisibility(View.INVISIBLE);
            statusLabel.setText(getText(R.string.no_internet_connection));
            refreshLayout.setRefreshing(false);
        } else {
            try {
                // A missing serialNumber tag throws here, before any request is made, and is
                // handled by the outer catch below.
                String serial = device.getJSONObject("tags").getJSONArray("serialNumber").getString(0);
                API.getInstance().requestMeasures(serial, "generic", new API.ResponseCallback<org.json.JSONObject>() {
                    @Override
                    public void onResult(org.json.JSONObject data) {
                        try {
                            int statusCode = data.getInt("statusCode");
                            // On 401 the welcome screen is started. The refresh indicator and
                            // progress bar are not reset on this path.
                            if (statusCode == 401) {
                                Intent intent = new Intent(getActivity(), welcome.class);
                                startActivity(intent);
                            } else if (statusCode == 200) {
                                progressBar.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);
                                ArrayList<org.json.JSONObject> items = buildMeasureItems(data.getJSONObject("data"));
                                globals.setVariable("mfmMeasures", data.getJSONObject("data"));
                                CellAdapter adapter = new CellAdapter(getActivity(), items);
                                measuresList.setAdapter(adapter);
                                refreshLayout.setRefreshing(false);
                            } else if (statusCode == 504) {
                                ArrayList<org.json.JSONObject> items = buildMeasureItems(data.getJSONObject("data"));
                                globals.setVariable("mfmMeasures", data.getJSONObject("data"));
                                org.json.JSONObject errorItem = new org.json.JSONObject();
                                errorItem.put("type", "error");
                                errorItem.put("name", getString(R.string.mfm_expired_subscription));
                                items.add(0, errorItem);
                                progressBar.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);
                                CellAdapter adapter = new CellAdapter(getActivity(), items);
                                measuresList.setAdapter(adapter);
                                refreshLayout.setRefreshing(false);
                            } else {
                                // The message is built from the response's statusCode and function
                                // fields. If "function" is absent, getString throws and the
                                // generic dialog in the catch below is shown instead.
                                String message = getString(R.string.error) + " " + data.getString("statusCode") + "-" + data.getString("function") + ": " + getString(R.string.erroriot);
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                builder.setTitle("Ops");
                                builder.setMessage(message);
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                                refreshLayout.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            progressBar.setVisibility(View.INVISIBLE);
                            refreshLayout.setRefreshing(false);
                            new AlertDialog.Builder(getActivity()).setTitle("Ops").setMessage(getString(R.string.erroriot)).setPositiveButton("OK", null).show();
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                // Only the refresh indicator is reset here; the progress bar and status label keep
                // their current state.
                refreshLayout.setRefreshing(false);
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads "systemOfMeasurement" from the "User" preferences, defaulting to METRIC; any other
     * stored value takes the imperial branch. Returns an object with "value" and "unit" strings,
     * or null if anything throws. Callers read it with getString, so a null ends in their
     * placeholder catch.
     */
    public org.json.JSONObject formatMeasure(String measureType, double value) {
        try {
            org.json.JSONObject measureFormated = new org.json.JSONObject();
            String unit;
            if(getActivity().getSharedPreferences("User", 0).getString("systemOfMeasurement", "METRIC").equals("METRIC")) {
                if(measureType.equals("temperature")) {
                    // String.format uses the default locale, so the decimal separator follows the
                    // phone's language settings.
                    measureFormated.put("value", String.format("%.01f", value));
                    unit = "ºC";
                } else {
                    measureFormated.put("value", String.format("%.03f", value));
                    unit = "mm/s";
                }
            } else {
                if(measureType.equals("temperature")) {
                    // Temperature keeps one decimal after conversion, for example 22.0 °C becomes
                    // 71.6 °F.
                    measureFormated.put("value", String.format("%.01f", convertMeasure(value, "t")));
                    unit = "ºF";
                } else {
                    // Imperial velocity uses six decimals because inch values are small. For
                    // example, 4.5 mm/s becomes 4.5 / 25.4 = 0.177165 in/s.
                    measureFormated.put("value", String.format("%.06f", convertMeasure(value, "v")));
                    unit = "in/s";
                }
            }
            measureFormated.put("unit", unit);
            return measureFormated;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Views and globals must be assigned before loadMeasures runs, because both it and its
     * callback use them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sg_generic_dash, container, false);

        globals = (global_variables) getActivity().getApplication();
        measuresList = (ListView) view.findViewById(R.id.mfmList);
        progressBar = (ProgressBar) view.findViewById(R.id.spinner);
        statusLabel = (TextView) view.findViewById(R.id.spinnerLabel);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeColors(Color.parseColor("#00579D"));


        // API.init receives the activity before the first requestMeasures call made by
        // loadMeasures below.
        API.init(getActivity());

        try {
            // If "mfmDevice" is missing, the catch at the end shows a permission message. No load
            // happens and no refresh listener is registered.
            device = globals.getVariables().getJSONObject("mfmDevice");

            // Only the attributes named temperatureB, velX, velY and velZ set thresholds; any
            // other attribute is ignored.
            for(int i = 0; i < device.getJSONArray("attributes").length(); i++) {
                org.json.JSONObject attribute = device.getJSONArray("attributes").getJSONObject(i);

                //Warning and critical thresholds
                if(attribute.getString("name").equals("temperatureB") && !attribute.getJSONObject("attributeTags").isNull("thldWUP")) {
                    tempWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    tempCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if(attribute.getString("name").equals("velX") && !attribute.getJSONObject("attributeTags").isNull("thldWUP")) {
                    velXWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    velXCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if(attribute.getString("name").equals("velY") && !attribute.getJSONObject("attributeTags").isNull("thldWUP")) {
                    velYWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    velYCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if(attribute.getString("name").equals("velZ") && !attribute.getJSONObject("attributeTags").isNull("thldWUP")) {
                    velZWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    velZCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                }
            }

            // The first load runs right away. The same method is then reused for swipe refreshes,
            // so every refresh repeats the internet check and the request.
            loadMeasures();
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadMeasures();
                }
            });
        } catch (JSONException e) {
            // A setup failure shows a permission error in the status label instead of loading
            // data.
            progressBar.setVisibility(View.INVISIBLE);
            statusLabel.setText(getText(R.string.measures_errorpermission));
            e.printStackTrace();
        }
        return view;
    }
}
