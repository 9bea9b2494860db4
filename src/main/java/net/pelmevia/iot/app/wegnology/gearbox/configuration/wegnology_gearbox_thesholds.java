/*
 * A gearbox sensor's alert and critical thresholds are shown and edited here, for temperature and
 * for axial, radial X and radial Y vibration, in metric or imperial units. onResume fills the
 * fields from the device attributes in the shared application JSON, converting them to the chosen
 * unit system. confirm checks that each pair is filled and that critical is above alert, converts
 * the values back to metric, and stores them under device.thresholds. It then asks the API for the
 * latest firmware. Depending on the installed version and device type, it either opens the send
 * screen or downloads and verifies new firmware and opens the update screen.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the view fields bound in onCreate and in the application-wide
 * global_variables object, which every method reads and writes.
 */
public class wegnology_gearbox_thesholds extends AppCompatActivity {

    /**
     * Each measurement has a label and an input; confirm turns the label red when its input is
     * rejected and back to the R.color.weg colour once it passes.
     */
    TextView temperatureAlertLabel;
    EditText temperatureAlert;

    TextView temperatureCriticalLabel;
    EditText temperatureCritical;

    TextView axialVibrationAlertLabel;
    EditText axialVibrationAlert;

    TextView axialVibrationCriticalLabel;
    EditText axialVibrationCritical;

    TextView radialXVibrationAlertLabel;
    EditText radialXVibrationAlert;

    TextView radialXVibrationCriticalLabel;
    EditText radialXVibrationCritical;

    TextView radialYVibrationAlertLabel;
    EditText radialYVibrationAlert;

    TextView radialYVibrationCriticalLabel;
    EditText radialYVibrationCritical;


    /**
     * The spinner and its text are shown during the firmware check and download; the callbacks
     * hide them before moving to another screen or showing most errors.
     */
    public ProgressBar spinner;
    TextView spinnerText;

    /**
     * Snapshot of the application JSON, taken at the start of checkFirmwareUpdate; the
     * asynchronous callback reads fwVersion, deviceType and currentDeviceType from it.
     */
    org.json.JSONObject deviceInfo;
    /**
     * The Application object cast to global_variables, assigned in onCreate, so it must not be
     * used before onCreate has run.
     */
    global_variables globalVariables;
    /**
     * Read in onResume from the "User" preferences; "IMPERIAL" selects Fahrenheit and inch
     * conversions, and any other value is treated as metric.
     */
    String measurementSystem;


    /**
     * Compares dotted numeric versions component by component and returns -1, 0 or 1. A missing
     * component counts as zero, so "1.2" and "1.2.0" are equal, "1.2.1" beats "1.2", and "1.10"
     * beats "1.9" because each part is parsed as an integer. A non-numeric or empty part makes
     * parseInt throw NumberFormatException.
     */
    public int compareVersions(String currentversion, String newversion) {
        // Split the version strings into their component parts
        String[] currentParts = currentversion.split("\\.");
        String[] newParts = newversion.split("\\.");

        // Loop through the component parts and compare them
        for (int i = 0; i < currentParts.length || i < newParts.length; i++) {
            if (i < currentParts.length && i < newParts.length) {
                if (Integer.parseInt(currentParts[i]) < Integer.parseInt(newParts[i])) {
                    return -1; // currentversion is a lower version
                } else if (Integer.parseInt(currentParts[i]) > Integer.parseInt(newParts[i])) {
                    return 1; // currentversion is a higher version
                }
            } else if (i < currentParts.length) {
                // currentversion has an additional component that is not present in newversion
                if (Integer.parseInt(currentParts[i]) != 0) {
                    return 1; // currentversion is a higher version
                }
            } else if (i < newParts.length) {
                // newversion has an additional component that is not present in currentversion
                if (Integer.parseInt(newParts[i]) != 0) {
                    return -1; // currentversion is a lower version
                }
            }
        }

        // Reached only when every shared component matches and any extra components are zero.
        return 0; // Versions are equal

    }


    /**
     * Asks the API to check the firmware at url against md5. On success, it saves the returned
     * data and opens gearbox_update; it runs only when checkTokenExpired returns true.
     */
    public void downloadFirmware(String url, String md5) {

          // When checkTokenExpired(this) returns false, no request is made.
          if(globalVariables.checkTokenExpired(this)) {
              API.getInstance2().verifyMd5Checksum(url, md5,new API.ResponseCallback<JSONObject>() {
           @Override
           public void onResult(JSONObject result) {
               try {
                   int statusCode = result.getInt("statusCode");
                   if (statusCode == 200) {
                       // The response "data" is saved in global storage under "newFirmware" before
                       // gearbox_update is started.
                       String newfirmware = result.getString("data");
                       globalVariables.putString("newFirmware", newfirmware);
                       spinner.setVisibility(View.INVISIBLE);
                       spinnerText.setVisibility(View.INVISIBLE);

                       Intent intent = new Intent(wegnology_gearbox_thesholds.this, gearbox_update.class);
                       startActivity(intent);
                   }else if(statusCode == 401){
                       showTokenExpiredDialog();

                   }else {
                       // The message combines the generic error text, the response's statusCode
                       // and function fields, and the IoT error text.
                       String text = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                       globalVariables.showErrorDialog(wegnology_gearbox_thesholds.this,text);
                       spinner.setVisibility(View.INVISIBLE);
                       spinnerText.setVisibility(View.INVISIBLE);

                   }
               } catch (Exception e) {
                   // Any exception in the callback, such as a missing JSON key, is reported
                   // through globalVariables rather than propagated.
                   globalVariables.reportError(wegnology_gearbox_thesholds.this,e.toString());
                   e.printStackTrace();
               }
           }
       });

          }


    }


    /**
     * Fetches the latest "motorscan_gearbox" firmware and decides what happens next. If the device
     * type matches and the installed version is not lower, it continues to send_wegnology_gearbox.
     * If the device type matches but the firmware is newer, it downloads only when isOlderThan10
     * returns true and otherwise shows a compatibility error. If the device type differs, it
     * always downloads.
     */
    public void checkFirmwareUpdate() {

        // Captured before the request so the callback compares against the device data as it stood
        // when confirm finished.
        deviceInfo = globalVariables.getJsonData();
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setText(getString(R.string.generic_tags_getfw));
        spinnerText.setVisibility(View.VISIBLE);

        API.getInstance2().getLatestFirmware("motorscan_gearbox", new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    int statusCode = result.getInt("statusCode");
                    if(statusCode == 200) {
                        JSONObject firmwareInfo = result.getJSONObject("data");
                        String presentVersion = deviceInfo.getString("fwVersion");
                        // A JSON null version comes back from org.json getString as the text
                        // "null"; in that case the version stays "0.0.0", which any real installed
                        // version equals or exceeds.
                        String newversion = "0.0.0";
                        if(!firmwareInfo.getJSONObject("metadata").getJSONObject("Metadata").getString("version").equals("null")){
                            newversion = firmwareInfo.getJSONObject("metadata").getJSONObject("Metadata").getString("version");
                        }
                        // Only when the stored device type equals the current one is the version
                        // comparison used at all.
                        if(deviceInfo.getString("deviceType").equals(deviceInfo.getString("currentDeviceType"))){

                            // A result of 0 or 1 means the installed firmware is as new as the
                            // server's or newer. For example, "2.1.0" against "2.1" gives 0, so no
                            // download happens.
                            if(compareVersions(presentVersion,newversion)!=-1) {
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);

                                Intent intent = new Intent(wegnology_gearbox_thesholds.this, send_wegnology_gearbox.class);
                                startActivity(intent);
                            }else{
                                // When isOlderThan10 returns false for the new version, the
                                // compatibility error is shown and nothing is downloaded.
                                if(!globalVariables.isOlderThan10(newversion)) {
                                    globalVariables.showErrorDialog(wegnology_gearbox_thesholds.this, getString(R.string.synchronize_error_compatibility));
                                }else{
                                    // The target version is stored before the download starts, so
                                    // it is already set when gearbox_update opens.
                                    globalVariables.putString("newFwVersion", newversion);
                                    downloadFirmware(firmwareInfo.getString("value"), firmwareInfo.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));

                                }


                            }
                        }else{
                            // A device-type mismatch skips the version check and always downloads
                            // the server firmware.
                            globalVariables.putString("newFwVersion", newversion);
                            downloadFirmware(firmwareInfo.getString("value"), firmwareInfo.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));

                        }

                    }   else if(statusCode == 401){
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerText.setVisibility(View.INVISIBLE);

                    }else {
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerText.setVisibility(View.INVISIBLE);
                        String text = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " +getString(R.string.erroriot);
                        globalVariables.showErrorDialog(wegnology_gearbox_thesholds.this,text);

                    }
                } catch (Exception e) {
                    globalVariables.reportError(wegnology_gearbox_thesholds.this,e.toString());
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * The dialog's OK button starts the welcome activity; this activity is not finished.
     */
    public void showTokenExpiredDialog(){
        AlertDialog alertDialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(wegnology_gearbox_thesholds.this, welcome.class);
                startActivity(intent);
            }
        });
        alertDialog= builder.create();
        alertDialog.show();
    }



    /**
     * Validates the four alert/critical pairs in a fixed order and stops at the first problem.
     * Temperature comes first, then axial, radial X and radial Y. An empty field only turns its
     * label red, while critical at or below alert also shows an error dialog. When every pair
     * passes, the thresholds are saved in metric and the firmware check starts.
     */
    public void confirm(View v){

        try {

            // value1 holds each pair's critical value and value2 its alert value.
            double value1;
            double value2;


            // Rebinding and hiding the spinner clears any indicator left over from an earlier
            // submit.
            spinner=findViewById(R.id.spinner);
            spinner.setVisibility(View.INVISIBLE);
            spinnerText=findViewById(R.id.spinnerText);
            spinnerText.setVisibility(View.INVISIBLE);
            // Only emptiness is checked before parsing; text that Double.valueOf cannot parse
            // throws NumberFormatException and ends in the catch below.
            if(temperatureAlert.getText().length() == 0){
                temperatureAlertLabel.setTextColor(Color.RED);
                return;
            }else {
                temperatureAlertLabel.setTextColor(getResources().getColor(R.color.weg));

                if (((temperatureCritical.getText().length() == 0))) {
                    temperatureCriticalLabel.setTextColor(Color.RED);
                    return;
                }
                value1 = Double.valueOf(temperatureCritical.getText().toString());
                value2 = Double.valueOf(temperatureAlert.getText().toString());
                // Critical must be strictly greater than alert: alert 80 and critical 80 gives 80
                // <= 80, so the pair is rejected.
                if (value1 <= value2) {
                    temperatureCriticalLabel.setTextColor(Color.RED);
                    globalVariables.showErrorDialog(this, getString(R.string.generic_thresholds_error_alert));
                    return;
                } else {
                    temperatureCriticalLabel.setTextColor(getResources().getColor(R.color.weg));
                }
            }

            // Axial is checked only after temperature has passed, so at most one pair's failure is
            // reported per tap.
            if(axialVibrationAlert.getText().length() == 0){
                axialVibrationAlertLabel.setTextColor(Color.RED);
                return;
            }else {
                axialVibrationAlertLabel.setTextColor(getResources().getColor(R.color.weg));

                if (((axialVibrationCritical.getText().length() == 0))) {
                    axialVibrationCriticalLabel.setTextColor(Color.RED);
                    return;
                }
                value1 = Double.valueOf(axialVibrationCritical.getText().toString());
                value2 = Double.valueOf(axialVibrationAlert.getText().toString());
                if (value1 <= value2) {
                    axialVibrationCriticalLabel.setTextColor(Color.RED);
                    globalVariables.showErrorDialog(this, getString(R.string.generic_thresholds_error_alert));
                    return;
                } else {
                    axialVibrationCriticalLabel.setTextColor(getResources().getColor(R.color.weg));
                }
            }

            if(radialXVibrationAlert.getText().length()==0){
                radialXVibrationAlertLabel.setTextColor(Color.RED);
                return;
            }else {
                radialXVibrationAlertLabel.setTextColor(getResources().getColor(R.color.weg));
                if (((radialXVibrationCritical.getText().length() == 0))) {
                    radialXVibrationCriticalLabel.setTextColor(Color.RED);
                    return;
                }
                value1 = Double.valueOf(radialXVibrationCritical.getText().toString());
                value2 = Double.valueOf(radialXVibrationAlert.getText().toString());
                if (value1 <= value2) {
                    radialXVibrationCriticalLabel.setTextColor(Color.RED);
                    globalVariables.showErrorDialog(this, getString(R.string.generic_thresholds_error_alert));
                    return;
                } else {
                    radialXVibrationCriticalLabel.setTextColor(getResources().getColor(R.color.weg));
                }
            }
            if(radialYVibrationAlert.getText().length()==0){
                radialYVibrationAlertLabel.setTextColor(Color.RED);
                return;
            }else {
                radialYVibrationAlertLabel.setTextColor(getResources().getColor(R.color.weg));

                if (((radialYVibrationCritical.getText().length() == 0))) {
                    radialYVibrationCriticalLabel.setTextColor(Color.RED);
                    return;
                }
                value1 = Double.valueOf(radialYVibrationCritical.getText().toString());
                value2 = Double.valueOf(radialYVibrationAlert.getText().toString());
                if (value1 <= value2) {
                    radialYVibrationCriticalLabel.setTextColor(Color.RED);
                    globalVariables.showErrorDialog(this, getString(R.string.generic_thresholds_error_alert));
                    return;
                } else {
                    radialYVibrationCriticalLabel.setTextColor(getResources().getColor(R.color.weg));
                }
            }

            // Thresholds are always stored in metric whatever is displayed, so this step reverses
            // the conversion made in onResume.
            JSONObject thresholds = new JSONObject();

            if (measurementSystem.equals("IMPERIAL")) {

                // Fahrenheit to Celsius: 212 gives (212 - 32) * 5 / 9 = 100.
                thresholds.put("maximumTemperatureAlertCondition", ((Double.valueOf(temperatureAlert.getText().toString()) - 32.0) * 5.0 / 9.0));
                thresholds.put("maximumTemperatureCriticalCondition", ((Double.valueOf(temperatureCritical.getText().toString()) - 32.0) * 5.0 / 9.0));
                // Inches to millimetres: 0.1 * 25.4 = 2.54.
                thresholds.put("axialVibrationAlert", (Double.valueOf(axialVibrationAlert.getText().toString()) * 25.4));
                thresholds.put("axialVibrationCritical", (Double.valueOf(axialVibrationCritical.getText().toString()) * 25.4));
                thresholds.put("radialXVibrationAlert", (Double.valueOf(radialXVibrationAlert.getText().toString()) * 25.4));
                thresholds.put("radialXVibrationCritical", (Double.valueOf(radialXVibrationCritical.getText().toString()) * 25.4));
                thresholds.put("radialYVibrationAlert", (Double.valueOf(radialYVibrationAlert.getText().toString()) * 25.4));
                thresholds.put("radialYVibrationCritical", (Double.valueOf(radialYVibrationCritical.getText().toString()) * 25.4));
            } else {
                // In metric the typed text goes into the JSON as strings, while the imperial
                // branch stores doubles.
                thresholds.put("maximumTemperatureAlertCondition", temperatureAlert.getText().toString());
                thresholds.put("maximumTemperatureCriticalCondition", temperatureCritical.getText().toString());
                thresholds.put("axialVibrationAlert", axialVibrationAlert.getText().toString());
                thresholds.put("axialVibrationCritical", axialVibrationCritical.getText().toString());
                thresholds.put("radialXVibrationAlert", radialXVibrationAlert.getText().toString());
                thresholds.put("radialXVibrationCritical", radialXVibrationCritical.getText().toString());
                thresholds.put("radialYVibrationAlert", radialYVibrationAlert.getText().toString());
                thresholds.put("radialYVibrationCritical", radialYVibrationCritical.getText().toString());
            }

            // getJSONObject("device") throws JSONException when the key is absent; that exception
            // is caught below and reported.
            JSONObject objectAux = ((global_variables) this.getApplication()).getJsonData();
            JSONObject objectAux2 = objectAux.getJSONObject("device");
            // The thresholds replace any earlier "thresholds" entry on the device object, which is
            // then written back under "device" in global storage.
            objectAux2.put("thresholds",thresholds);
            global_variables myVariable = (global_variables) this.getApplication();
            myVariable.putObject("device",objectAux2);
            spinner.setVisibility(View.VISIBLE);
            spinnerText.setVisibility(View.VISIBLE);
            // This runs only after all four pairs have passed and the thresholds are stored.
            checkFirmwareUpdate();
        }catch (Exception e){
            // The catch covers number parsing and JSON errors alike; it only reports them, so the
            // screen stays as it is.
            globalVariables.reportError(wegnology_gearbox_thesholds.this,""+e.toString());

        }
    }

    /**
     * Hides the soft keyboard attached to the window of the given view.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }


    /**
     * The action bar's home button goes through the same navigation as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    /**
     * super is not called, so this activity is not finished; the sensor-name screen is started on
     * top of it.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(wegnology_gearbox_thesholds.this,wegnology_gearbox_sensor_name.class);
        startActivity(intent);
    }

    /**
     * Binds every label, input and spinner used by the other methods and caches the application
     * object. onResume relies on these bindings being done first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_gearbox_thesholds);

        getSupportActionBar().setBackgroundDrawable(
                new ColorDrawable(
                        (getResources().getColor(R.color.background))));

        // Masking with 0xFFFFFF drops the alpha byte so the colour fits a six-digit HTML colour,
        // for example 0xFF336699 becomes "#336699".
        String text1 = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + text1 + "  face=\"Times New Roman\">" + getString(R.string.generic_thresholds_title) + "</font>"));


        spinner=findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText=findViewById(R.id.spinnerText);
        spinnerText.setVisibility(View.INVISIBLE);
        temperatureAlertLabel =findViewById(R.id.temperatureAlertLabel);
        temperatureAlert =findViewById(R.id.temperatureAlert);
        temperatureCriticalLabel =findViewById(R.id.temperatureCriticalLabel);
        temperatureCritical =findViewById(R.id.temperatureCritical);
        axialVibrationAlertLabel =findViewById(R.id.axialVibrationAlertLabel);
        axialVibrationAlert =findViewById(R.id.axialVibrationAlert);
        axialVibrationCriticalLabel =findViewById(R.id.axialVibrationCriticalLabel);
        axialVibrationCritical =findViewById(R.id.axialVibrationCritical);
        radialXVibrationAlertLabel =findViewById(R.id.radialxVibrationAlertLabel);
        radialXVibrationAlert =findViewById(R.id.radialxVibrationAlert);
        radialXVibrationCriticalLabel =findViewById(R.id.radialxVibrationCriticalLabel);
        radialXVibrationCritical =findViewById(R.id.radialxVibrationCritical);
        radialYVibrationAlertLabel =findViewById(R.id.radialyVibrationAlertLabel);
        radialYVibrationAlert =findViewById(R.id.radialyVibrationAlert);
        radialYVibrationCriticalLabel =findViewById(R.id.radialyVibrationCriticalLabel);
        radialYVibrationCritical =findViewById(R.id.radialyVibrationCritical);

        // Must be set here, because confirm, checkFirmwareUpdate and downloadFirmware all use it
        // without checking for null.
        globalVariables = (global_variables) this.getApplication();

    }

    /**
     * Re-reads the unit preference on every resume, relabels the fields, and refills them from the
     * device attributes. Any edits not yet confirmed are therefore overwritten when the screen
     * returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        JSONObject jsonData = ((global_variables) this.getApplication()).getJsonData();
        SharedPreferences preferences = getSharedPreferences("User", MODE_PRIVATE);
        // When the preference is missing, the default "METRIC" is used.
        measurementSystem  = preferences.getString("systemOfMeasurement", "METRIC");
        if (measurementSystem.equals("IMPERIAL")) {
            temperatureAlertLabel.setText(R.string.generic_thresholds_temperature_alert_imp);
            temperatureCriticalLabel.setText(R.string.generic_thresholds_temperature_critical_imp);
            axialVibrationAlertLabel.setText(R.string.generic_thresholds_axial_alert_imp);
            axialVibrationCriticalLabel.setText(R.string.generic_thresholds_axial_critical_imp);
            radialXVibrationAlertLabel.setText(R.string.generic_thresholds_radialx_alert_imp);
            radialXVibrationCriticalLabel.setText(R.string.generic_thresholds_radialx_critical_imp);
            radialYVibrationAlertLabel.setText(R.string.generic_thresholds_radialy_alert_imp);
            radialYVibrationCriticalLabel.setText(R.string.generic_thresholds_radialy_critical_imp);
        } else {
            temperatureAlertLabel.setText(R.string.generic_thresholds_temperature_alert);
            temperatureCriticalLabel.setText(R.string.generic_thresholds_temperature_critical);
            axialVibrationAlertLabel.setText(R.string.generic_thresholds_axial_alert);
            axialVibrationCriticalLabel.setText(R.string.generic_thresholds_axial_critical);
            radialXVibrationAlertLabel.setText(R.string.generic_thresholds_radialx_alert);
            radialXVibrationCriticalLabel.setText(R.string.generic_thresholds_radialx_critical);
            radialYVibrationAlertLabel.setText(R.string.generic_thresholds_radialy_alert);
            radialYVibrationCriticalLabel.setText(R.string.generic_thresholds_radialy_critical);
        }

        try {
            // A JSONException here, such as a missing device, attributes or attributeTags key,
            // stops the filling at that point; fields already set keep their values.
            JSONArray attributes = jsonData.getJSONObject("device").getJSONArray("attributes");
            if (measurementSystem.equals("IMPERIAL")) {

                for (int i = 0; i < attributes.length(); i++) {
                    JSONObject attribute = attributes.getJSONObject(i);
                    String name = attribute.getString("name");
                    JSONObject attributesTags = attribute.getJSONObject("attributeTags");

                    // Attribute names map to fields as follows: velX to axial, velY to radial Y,
                    // velZ to radial X, and temperatureB to temperature. Any other attribute is
                    // ignored.
                    if (name.equals("velX")) {
                        // Handle "velX" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") / 25.4f;
                        axialVibrationAlert.setText(String.format(Locale.US, "%.06f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") / 25.4f;
                        axialVibrationCritical.setText(String.format(Locale.US, "%.06f", cupValue));
                    } else if (name.equals("velY")) {
                        // Handle "velY" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") / 25.4f;
                        radialYVibrationAlert.setText(String.format(Locale.US, "%.06f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") / 25.4f;
                        radialYVibrationCritical.setText(String.format(Locale.US, "%.06f", cupValue));

                    } else if (name.equals("velZ")) {
                        // Handle "velZ" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") / 25.4f;
                        radialXVibrationAlert.setText(String.format(Locale.US, "%.06f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") / 25.4f;
                        radialXVibrationCritical.setText(String.format(Locale.US, "%.06f", cupValue));
                    } else if (name.equals("temperatureB")) {
                        // Handle "temperatureB" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") * 1.8 + 32;
                        temperatureAlert.setText(String.format(Locale.US, "%.06f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") * 1.8 + 32;
                        temperatureCritical.setText(String.format(Locale.US, "%.06f", cupValue));
                    }
                }
            } else {

                // Metric values are shown unconverted, since multiplying by 1.0 leaves them as
                // they are. They are formatted with three decimals and Locale.US, so 4.5 becomes
                // "4.500" with a dot separator.
                for (int i = 0; i < attributes.length(); i++) {
                    JSONObject attribute = attributes.getJSONObject(i);
                    String name = attribute.getString("name");
                    JSONObject attributesTags = attribute.getJSONObject("attributeTags");

                    if (name.equals("velX")) {
                        // Handle "velX" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") * 1.0f;
                        axialVibrationAlert.setText(String.format(Locale.US, "%.03f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") * 1.0f;
                        axialVibrationCritical.setText(String.format(Locale.US, "%.03f", cupValue));
                    } else if (name.equals("velY")) {
                        // Handle "velY" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") * 1.0f;
                        radialYVibrationAlert.setText(String.format(Locale.US, "%.03f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") * 1.0f;
                        radialYVibrationCritical.setText(String.format(Locale.US, "%.03f", cupValue));

                    } else if (name.equals("velZ")) {
                        // Handle "velZ" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") * 1.0;
                        radialXVibrationAlert.setText(String.format(Locale.US, "%.03f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") * 1.0f;
                        radialXVibrationCritical.setText(String.format(Locale.US, "%.03f", cupValue));
                    } else if (name.equals("temperatureB")) {
                        // Handle "temperatureB" attribute
                        double wupValue = attributesTags.getDouble("thldWUP") * 1.0f;
                        temperatureAlert.setText(String.format(Locale.US, "%.03f", wupValue));

                        double cupValue = attributesTags.getDouble("thldCUP") * 1.0f;
                        temperatureCritical.setText(String.format(Locale.US, "%.03f", cupValue));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
