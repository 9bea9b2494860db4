/*
 * Shows the latest readings of one monitoring device as a list. onCreateView reads the device JSON
 * from the application object and copies each sensor attribute's warning and critical thresholds
 * and enable flag into fields. It then requests measurements by the device serial number. The
 * response callback passes the "data" object to buildRows, which makes one row per reading through
 * formatMeasure and alarmLevel, and hands the rows to MeasuresAdapter. Those fields and mfmDevice
 * must be set before buildRows runs; this holds because they are filled before the request is
 * made.
 */
package net.pelmevia.iot.app.main.mfm.dashboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasuresFragment extends Fragment {

    /**
     * Device description from the application data; buildRows reads its tags for the recipe name
     * and axis orientations, so it has to be set first.
     */
    org.json.JSONObject mfmDevice;
    global_variables app;
    ProgressBar spinner;
    TextView spinnerLabel;
    ListView measuresList;

    /**
     * Filled from the device attributes in onCreateView. A sensor absent from the attributes
     * leaves its thresholds at 0.0 and its flag false, so alarmLevel reports Info for it.
     */
    double tempWarnThreshold;
    double tempCritThreshold;

    double velXWarnThreshold;
    double velXCritThreshold;

    double velYWarnThreshold;
    double velYCritThreshold;

    double velZWarnThreshold;
    double velZCritThreshold;

    boolean tempAlarmEnabled;
    boolean velXAlarmEnabled;
    boolean velYAlarmEnabled;
    boolean velZAlarmEnabled;

    // "v": mm/s to in/s; anything else: Celsius to Fahrenheit
    public double convertUnit(double value, String type) {
        // Any type other than "v" is treated as temperature. Examples: 10 mm/s gives 10/25.4 ≈
        // 0.3937 in/s; 20 °C gives 20·9/5+32 = 68 °F.
        if (type.equals("v"))
            return value / 25.4;
        else
            return (value * 9 / 5) + 32;
    }

    /**
     * Rows come out in a fixed order: header, temperature, three vibration axes, operation time,
     * speed, frequency, footer. Each uses the keys MeasuresAdapter reads: type, name, measure,
     * unit, color and optionally lastConnection.
     */
    public ArrayList<JSONObject> buildRows(JSONObject data) {
        System.out.println(data);
        ArrayList<JSONObject> itens = new ArrayList<JSONObject>();

        try {

            JSONObject conditionHeader = new JSONObject();
            conditionHeader.put("type", "header");
            conditionHeader.put("name", getString(R.string.mfm_tab_last_measurement_header));
            itens.add(conditionHeader);

            JSONObject temperatureObject = new JSONObject();
            temperatureObject.put("type", "cell");
            temperatureObject.put("name", getString(R.string.dashboard_temperature_motor));
            // Each reading has its own try. If data lacks the key or the value is not numeric, the
            // row still appears with "-" and the Normal level. It also has no lastConnection,
            // which the adapter shows as never. A null from formatMeasure throws on getString and
            // lands here too.
            try {
                // formatMeasure is called twice per row, once for the text value and once for the
                // unit, and both calls read the same preference.
                temperatureObject.put("measure", formatMeasure("temperature", data.getJSONObject("surfaceTemperature").getDouble("value")).getString("value"));
                temperatureObject.put("lastConnection", data.getJSONObject("surfaceTemperature").getString("time"));
                temperatureObject.put("unit", formatMeasure("temperature", data.getJSONObject("surfaceTemperature").getDouble("value")).getString("unit"));
                // The level is judged on the raw value from data, before any imperial conversion,
                // so thresholds are compared in the data's own units.
                temperatureObject.put("color", alarmLevel(data.getJSONObject("surfaceTemperature").getDouble("value"), tempWarnThreshold, tempCritThreshold, tempAlarmEnabled));
            } catch (Exception e){
                temperatureObject.put("measure", "-");
                temperatureObject.put("unit", "");
                temperatureObject.put("color", "Normal");
            }

            itens.add(temperatureObject);

            // Read outside the per-row tries. If the device has no DeviceRecipe tag, the outer
            // catch ends the list after the temperature row, with no vibration rows and no footer.
            String recipeName = mfmDevice.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0);

            JSONObject axiaObject = new JSONObject();
            axiaObject.put("type", "cell");
            // The two named recipes get fixed axial, radial and vertical labels. Any other recipe
            // labels each axis from its orientation tag (conf_AxisX, conf_AxisY, conf_AxisZ)
            // through axisName; a missing tag ends the list at the outer catch.
            if (recipeName.equals("sensor_motorscan_default") || recipeName.equals("sensor_motorscan_generic")){
                axiaObject.put("name", getString(R.string.dashboard_axial));
            } else {
                axiaObject.put("name", getString(R.string.vib) + " " + axisName(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0)));
            }
            try{
                axiaObject.put("measure", formatMeasure("vibration", data.getJSONObject("velX").getDouble("value")).getString("value"));
                axiaObject.put("lastConnection", data.getJSONObject("velX").getString("time"));
                axiaObject.put("unit", formatMeasure("vibration", data.getJSONObject("velX").getDouble("value")).getString("unit"));
                axiaObject.put("color", alarmLevel(data.getJSONObject("velX").getDouble("value"), velXWarnThreshold, velXCritThreshold, velXAlarmEnabled));
            }catch (Exception e){
                axiaObject.put("measure", "-");
                axiaObject.put("unit", "");
                axiaObject.put("color", "Normal");
            }

            itens.add(axiaObject);

            JSONObject radialObject = new JSONObject();
            radialObject.put("type", "cell");
            if (recipeName.equals("sensor_motorscan_default") || recipeName.equals("sensor_motorscan_generic")){
                radialObject.put("name", getString(R.string.dashboard_radial));
            } else {
                radialObject.put("name", getString(R.string.vib) + " " + axisName(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0)));
            }
            try{
                radialObject.put("measure", formatMeasure("vibration", data.getJSONObject("velY").getDouble("value")).getString("value"));
                radialObject.put("lastConnection", data.getJSONObject("velY").getString("time"));
                radialObject.put("unit", formatMeasure("vibration", data.getJSONObject("velY").getDouble("value")).getString("unit"));
                radialObject.put("color", alarmLevel(data.getJSONObject("velY").getDouble("value"), velYWarnThreshold, velYCritThreshold, velYAlarmEnabled));
            }catch (Exception e){
                radialObject.put("measure", "-");
                radialObject.put("unit", "");
                radialObject.put("color", "Normal");
            }

            itens.add(radialObject);

            JSONObject verticalObject = new JSONObject();
            verticalObject.put("type", "cell");
            if (recipeName.equals("sensor_motorscan_default") || recipeName.equals("sensor_motorscan_generic")){
                verticalObject.put("name", getString(R.string.dashboard_vertical));
            } else {
                verticalObject.put("name", getString(R.string.vib) + " " + axisName(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0)));
            }
            try{
                verticalObject.put("measure", formatMeasure("vibration", data.getJSONObject("velZ").getDouble("value")).getString("value"));
                verticalObject.put("lastConnection", data.getJSONObject("velZ").getString("time"));
                verticalObject.put("unit", formatMeasure("vibration", data.getJSONObject("velZ").getDouble("value")).getString("unit"));
                verticalObject.put("color", alarmLevel(data.getJSONObject("velZ").getDouble("value"), velZWarnThreshold, velZCritThreshold, velZAlarmEnabled));
            }catch (Exception e){
                verticalObject.put("measure", "-");
                verticalObject.put("unit", "");
                verticalObject.put("color", "Normal");
            }

            itens.add(verticalObject);

            JSONObject timeOperacionObject = new JSONObject();
            timeOperacionObject.put("type", "cell");
            timeOperacionObject.put("name", getString(R.string.mfm_tab_operation));
            try{
                // Only this recipe's operation time is divided by 60 before display, e.g. 150
                // gives "2.5". Other recipes show the value as received, and both are labelled h.
                if (recipeName.equals("sensor_wegscan100_motor")){
                    timeOperacionObject.put("measure", String.format("%.1f", data.getJSONObject("operationTime").getDouble("value")/60));
                } else {
                    timeOperacionObject.put("measure", String.format("%.1f", data.getJSONObject("operationTime").getDouble("value")));
                }
                timeOperacionObject.put("lastConnection", data.getJSONObject("operationTime").getString("time"));
                timeOperacionObject.put("unit", "h");
                timeOperacionObject.put("color", "Normal");
            }catch (Exception e){
                timeOperacionObject.put("measure", "-");
                timeOperacionObject.put("unit", "");
                timeOperacionObject.put("color", "Normal");
            }

            itens.add(timeOperacionObject);

            JSONObject rotationObject = new JSONObject();
            rotationObject.put("type", "cell");
            rotationObject.put("name", getString(R.string.mfm_tab_speed));
            try{
                // String.format uses the default locale, so the decimal separator in these values
                // follows the device language.
                rotationObject.put("measure", String.format("%.1f", data.getJSONObject("speed").getDouble("value")));
                rotationObject.put("lastConnection", data.getJSONObject("speed").getString("time"));
                rotationObject.put("unit", "rpm");
                rotationObject.put("color", "Normal");
            }catch (Exception e){
                rotationObject.put("measure", "-");
                rotationObject.put("unit", "");
                rotationObject.put("color", "Normal");
            }

            itens.add(rotationObject);

            JSONObject frequencyObject = new JSONObject();
            frequencyObject.put("type", "cell");
            frequencyObject.put("name", getString(R.string.mfm_tab_frequency));
            try{
                frequencyObject.put("measure", String.format("%.1f", data.getJSONObject("fundamentalFrequency").getDouble("value")));
                frequencyObject.put("lastConnection", data.getJSONObject("fundamentalFrequency").getString("time"));
                frequencyObject.put("unit", "Hz");
                frequencyObject.put("color", "Normal");
            }catch (Exception e){
                frequencyObject.put("measure", "-");
                frequencyObject.put("unit", "");
                frequencyObject.put("color", "Normal");
            }

            itens.add(frequencyObject);

            // The footer is only reached if nothing above threw outside a per-row try.
            JSONObject conditionFooter = new JSONObject();
            conditionFooter.put("type", "footer");
            conditionFooter.put("name", getString(R.string.mfm_tab_last_measurement_footer));
            itens.add(conditionFooter);

        } catch (Exception e){
            e.printStackTrace();
        }

        return itens;
    }

    /**
     * Maps an orientation tag to a localised label. An unknown value yields "", so the row name is
     * just the vibration label plus a trailing space.
     */
    public String axisName(String axisOrientation) {
        switch (axisOrientation) {
            case "radial":
                return getString(R.string.second_gen_axis_radial);
            case "tangential":
                return getString(R.string.second_gen_axis_tangencial);
            case "axial":
                return getString(R.string.second_gen_axis_axial);
            case "horizontal":
                return getString(R.string.second_gen_axis_horizontal);
            case "vertical":
                return getString(R.string.second_gen_axis_vertical);
            default:
                return "";
        }
    }

    /**
     * Stays Info when the alarm is disabled or the measure is below warning. Example with warning
     * 4.5 and critical 7.1: 3.0 gives Info, 5.0 Warn, 7.1 Error. The critical test runs on its
     * own, so any measure at or above critical ends as Error.
     */
    public String alarmLevel(double measure, double warning, double critical, boolean alarmEnable){

        String color = "Info";
        if (alarmEnable){
            if (measure >= warning && measure < critical){
                color = "Warn";
            }
            if (measure >= critical) {
                color = "Error";
            }
        }

        return color;
    }

    public JSONObject formatMeasure(String type, double measure){
        try{
            JSONObject itemList = new JSONObject();
            // The preference is read on every call. An unset value counts as METRIC, and any other
            // stored value takes the imperial branch.
            String systemOfMeasure = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE).getString("systemOfMeasurement", "METRIC");
            if (systemOfMeasure.equals("METRIC")) {
                if (type.equals("temperature")) {
                    itemList.put("value", String.format("%.1f", measure));
                    itemList.put("unit", "ºC");
                } else {
                    // Vibration shows 3 decimals in mm/s but 6 in in/s. For example, 1.234 mm/s
                    // shows as "1.234", while its conversion shows as "0.048583".
                    itemList.put("value", String.format("%.3f", measure));
                    itemList.put("unit", "mm/s");
                }
            } else {
                if (type.equals("temperature")){
                    itemList.put("value", String.format("%.1f", convertUnit(measure, "t")));
                    itemList.put("unit", "ºF");
                } else {
                    itemList.put("value", String.format("%.6f", convertUnit(measure, "v")));
                    itemList.put("unit", "in/s");
                }
            }

            return itemList;
        } catch (Exception e){
            e.printStackTrace();
            // Returns null when anything above throws, for example getActivity() returning null;
            // buildRows then falls back to "-" for that row.
            return null;
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.mfm_dash, container, false);

        // The application object holds the shared device JSON; the fetched data is stored back
        // into it under "mfmMeasures".
        app = ((global_variables) getActivity().getApplication());

        measuresList = view.findViewById(R.id.mfmList);
        spinner = view.findViewById(R.id.spinner);
        spinnerLabel = view.findViewById(R.id.spinnerLabel);

        API.initialize(getActivity().getBaseContext());

        try {
            mfmDevice = app.getJsonData().getJSONObject("mfmDevice");

            // An attribute with a matching name overwrites that sensor's fields. thldEna turns the
            // alarm on only when it is exactly the string "true". A missing attributeTags or
            // threshold key throws to the outer catch, which also skips the measurements request.
            for (int i = 0; i < mfmDevice.getJSONArray("attributes").length(); i++) {

                JSONObject attribute = mfmDevice.getJSONArray("attributes").getJSONObject(i);

                if (attribute.getString("name").equals("surfaceTemperature")) {
                    if (attribute.getJSONObject("attributeTags").getString("thldEna").equals("true")){
                        tempAlarmEnabled = true;
                    } else{
                        tempAlarmEnabled = false;
                    }
                    tempWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    tempCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (attribute.getString("name").equals("velX")) {
                    if (attribute.getJSONObject("attributeTags").getString("thldEna").equals("true")){
                        velXAlarmEnabled = true;
                    } else{
                        velXAlarmEnabled = false;
                    }
                    velXWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    velXCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (attribute.getString("name").equals("velY")) {
                    if (attribute.getJSONObject("attributeTags").getString("thldEna").equals("true")){
                        velYAlarmEnabled = true;
                    } else{
                        velYAlarmEnabled = false;
                    }
                    velYWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    velYCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (attribute.getString("name").equals("velZ")) {
                    if (attribute.getJSONObject("attributeTags").getString("thldEna").equals("true")){
                        velZAlarmEnabled = true;
                    } else{
                        velZAlarmEnabled = false;
                    }
                    velZWarnThreshold = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    velZCritThreshold = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                }
            }
            
            // The first serialNumber tag identifies the device. The list is only filled in the
            // callback; until then the spinner and its label stay visible.
            String serialNumber = mfmDevice.getJSONObject("tags").getJSONArray("serialNumber").getString(0);
            API.getInstance2().getMeasurements(serialNumber, "default", new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try{
                        // Success path: hide the spinner, build the rows, keep the raw data in the
                        // application object and show the list.
                        if (response.getInt("statusCode") == 200) {
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerLabel.setVisibility(View.INVISIBLE);
                            ArrayList<JSONObject> itens = buildRows(response.getJSONObject("data"));
                            app.putObject("mfmMeasures", response.getJSONObject("data"));
                            MeasuresAdapter adapterItems = new MeasuresAdapter(getActivity(), itens);
                            measuresList.setAdapter(adapterItems);
                        } else if (response.getInt("statusCode") == 504) {
                            // Subscription expired: show the measures with an error row on top
                            ArrayList<JSONObject> itens = buildRows(response.getJSONObject("data"));
                            app.putObject("mfmMeasures", response.getJSONObject("data"));
                            JSONObject errorMessage = new JSONObject();
                            errorMessage.put("type", "error");
                            errorMessage.put("name", getString(R.string.mfm_expired_subscription));
                            // Index 0 places the error banner above the header row.
                            itens.add(0, errorMessage);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerLabel.setVisibility(View.INVISIBLE);
                            MeasuresAdapter adapterItems = new MeasuresAdapter(getActivity(), itens);
                            measuresList.setAdapter(adapterItems);
                        } else {
                            // 401 opens the welcome screen. In this branch and the next the
                            // spinner is left visible and no list is set.
                            if (response.getInt("statusCode") == 401) {
                                Intent welcomeIntent = new Intent(getActivity().getBaseContext(), welcome.class);
                                startActivity(welcomeIntent);
                            } else {
                                // Any other status shows a dialog naming the status code and the
                                // response's "function" field. Confirming it opens the connect
                                // screen.
                                String displayableError = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                                alertDialog.setTitle("Ops");
                                alertDialog.setMessage(displayableError);
                                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent(getActivity().getBaseContext(), connect.class);
                                        startActivity(intent);
                                    }
                                });
                                alertDialog.create().show();
                            }
                        }
                    }catch (Exception e){
                        // A JSON error while reading the response, such as a missing statusCode or
                        // data, is only printed, and the spinner stays visible.
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return view;
    }
}
