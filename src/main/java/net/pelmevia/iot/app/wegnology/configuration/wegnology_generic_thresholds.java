/*
 * Shows an Android screen where the user edits alert and critical limits for motor temperature and
 * for axial, radial X and radial Y vibration, then moves on to a firmware check. onResume reads
 * the unit preference and fills the fields from the device attributes held in the application-wide
 * JSON, converting them to imperial units when that preference is set. confirm validates the
 * fields top to bottom, converts imperial input back to metric, stores the result as "thresholds"
 * inside the shared "device" object, then calls loadFirmwareInfo. That asks the API for the latest
 * firmware of the mapped device family. Depending on version and device type, it either downloads
 * the firmware through downloadFirmware and opens generic_update, or opens send_wegnology_generic.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.app.Activity;
import android.app.AlertDialog;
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
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.generic_configuration.generic_update;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_generic_thresholds extends AppCompatActivity {
    /**
     * Application object cast in onCreate and used by both server callbacks for storage, error
     * dialogs and error reports. It is null until onCreate finishes.
     */
    global_variables globals;

    public ProgressBar progressSpinner;
    TextView spinnerText;

    /**
     * Set in onResume from the "User" preferences, defaulting to "METRIC". confirm reads it to
     * decide whether input needs converting back to metric. Only the exact string "IMPERIAL"
     * switches to imperial handling.
     */
    String unitSystem;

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
     * Filled by loadFirmwareInfo before the firmware request so its response callback can read
     * fwVersion, deviceType and currentDeviceType from the same snapshot.
     */
    JSONObject deviceJson;

    /**
     * Compares dot-separated versions numerically, part by part: -1 means currentVersion is lower,
     * 1 means higher, 0 means equal. "1.2" against "1.10" gives -1 because 2 < 10 as integers. Any
     * non-numeric part makes Integer.parseInt throw NumberFormatException, which reaches the
     * caller.
     */
    public int compareVersions(String currentVersion, String newVersion) {
        String[] currentParts = currentVersion.split("\\.");
        String[] newParts = newVersion.split("\\.");

        // Runs to the length of the longer version, so parts present on one side only are still
        // examined.
        for (int i = 0; i < currentParts.length || i < newParts.length; i++) {
            if (i < currentParts.length && i < newParts.length) {
                if (Integer.parseInt(currentParts[i]) < Integer.parseInt(newParts[i])) {
                    return -1; // currentVersion is older
                } else if (Integer.parseInt(currentParts[i]) > Integer.parseInt(newParts[i])) {
                    return 1; // newVersion is older
                }
            } else if (i < currentParts.length) {
                if (Integer.parseInt(currentParts[i]) != 0) {
                    return 1; // newVersion is older
                }
            } else if (i < newParts.length) {
                if (Integer.parseInt(newParts[i]) != 0) {
                    return -1; // currentVersion is older
                }
            }
        }
        return 0; // versions are the same
    }

    /**
     * Sends the firmware reference s and its checksum md5 to verifyMd5Checksum, but only when
     * globals.checkTokenExpired(this) returns true; otherwise no request is made and the spinner
     * keeps its current state. The result arrives asynchronously in onResult.
     */
    public void downloadFirmware(String s, String md5) {
        if (globals.checkTokenExpired(this)) {

            API.getInstance2().verifyMd5Checksum(s, md5, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        // On 200 the returned "data" text is stored as "newFirmware" for
                        // generic_update to read, the spinner is hidden and that screen is opened.
                        if (result.getInt("statusCode") == 200) {
                            String firmware = result.getString("data");
                            globals.putString("newFirmware", firmware);
                            progressSpinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                            Intent i = new Intent(wegnology_generic_thresholds.this, generic_update.class);
                            startActivity(i);
                        }else if(result.getInt("statusCode")==401){
                            showTokenDialog();
                        } else {
                            // Other statuses are shown as the localized error prefix, the status
                            // code, the server "function" field and a localized suffix, for
                            // example "Error 500-download: ...".
                            String s1 = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(wegnology_generic_thresholds.this, s1);
                            progressSpinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        // Any JSON or runtime error inside the callback goes to
                        // globals.reportError.
                        globals.reportError(wegnology_generic_thresholds.this, e.toString());
                        e.printStackTrace();
                    }
                }
            });

        }
    }


    /**
     * Runs after confirm has stored the thresholds. It shows the spinner with the firmware-fetch
     * message, maps the device type to a firmware family and requests that family's latest
     * firmware. Throws JSONException if the global JSON has no "deviceType".
     */
    public void loadFirmwareInfo() throws JSONException {
        deviceJson = globals.getJsonData();
        progressSpinner.setVisibility(View.VISIBLE);
        spinnerText.setText(getString(R.string.generic_tags_getfw));
        spinnerText.setVisibility(View.VISIBLE);

        String deviceType = deviceJson.getString("deviceType");

        // MCS006, MCS007 and MCS008 share the wegscan100 family. Any unlisted type falls back to
        // motorscan_generic, the same family as MCS002.
        switch (deviceType) {
            case "MCS007":
            case "MCS008":
            case "MCS006":
                deviceType = "wegscan100";
                break;
            case "MCS001":
                deviceType = "motorscan_default";
                break;
            case "MCS002":
                deviceType = "motorscan_generic";
                break;
            case "MCS005":
                deviceType = "motorscan_gearbox";
                break;
            default:
                deviceType = "motorscan_generic";
                break;
        }
            API.getInstance2().getLatestFirmware(deviceType, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        if (result.getInt("statusCode") == 200) {
                            JSONObject jsonObject = result.getJSONObject("data");
                            String currentVersion = deviceJson.getString("fwVersion");
                            // "0.0.0" is used when the metadata version reads as the text "null",
                            // as a JSON null does through org.json getString. With that default,
                            // any installed version counts as equal or newer.
                            String newFirmwareVersion = "0.0.0";
                            if (!jsonObject.getJSONObject("metadata").getJSONObject("Metadata").getString("version").equals("null")) {
                                newFirmwareVersion = jsonObject.getJSONObject("metadata").getJSONObject("Metadata").getString("version");
                            }
                            // When deviceType equals currentDeviceType, firmware is fetched only
                            // if it is newer. When they differ, the else branch downloads the
                            // latest firmware without comparing versions.
                            if (deviceJson.getString("deviceType").equals(deviceJson.getString("currentDeviceType"))) {
                                // -1 from compareVersions means the installed fwVersion is lower
                                // than the server version. For example, "1.0.5" against "1.1.0"
                                // gives -1.
                                if (compareVersions(currentVersion, newFirmwareVersion) == -1) {
                                    // globals.isOlderThan10 decides whether the new version may be
                                    // installed. If it returns false, the user sees the
                                    // compatibility error instead of a download.
                                    if (globals.isOlderThan10(newFirmwareVersion)) {
                                        globals.putString("newFwVersion", newFirmwareVersion);
                                        downloadFirmware(jsonObject.getString("value"), jsonObject.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));
                                    } else {
                                        progressSpinner.setVisibility(View.INVISIBLE);
                                        spinnerText.setVisibility(View.INVISIBLE);
                                        globals.showErrorDialog(wegnology_generic_thresholds.this, getString(R.string.synchronize_error_compatibility));
                                    }
                                } else {
                                    progressSpinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);
                                    Intent i = new Intent(wegnology_generic_thresholds.this, send_wegnology_generic.class);
                                    startActivity(i);
                                }
                            } else {
                                // The version is saved as "newFwVersion" before the download
                                // starts, so later screens can read it.
                                globals.putString("newFwVersion", newFirmwareVersion);
                                downloadFirmware(jsonObject.getString("value"), jsonObject.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));
                            }
                        } else if(result.getInt("statusCode")==401){
                            progressSpinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        } else {
                            progressSpinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                            String s = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(wegnology_generic_thresholds.this, s);
                        }


                    } catch (Exception e) {
                        globals.reportError(wegnology_generic_thresholds.this, e.toString());
                        e.printStackTrace();
                    }
                }
            });
    }

    /**
     * Builds and shows a dialog whose OK button starts the welcome activity. It does not finish
     * this screen.
     */
    public void showTokenDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.more_token_title);
        alertDialog.setMessage(getText(R.string.more_token_message));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(wegnology_generic_thresholds.this, welcome.class);
                startActivity(i);
            }
        });
        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /**
     * Takes a View so it can serve as a layout click handler. Checks each field in screen order
     * and stops at the first problem. A missing value turns that label red; a critical value not
     * above its alert value also shows an error dialog. Labels of fields that pass are reset to
     * the weg colour, so earlier errors clear as the user corrects them.
     */
    public void confirm(View v) {
        try {
            // Looks the spinner views up again and hides them, so a spinner left over from an
            // earlier attempt is cleared before validation.
            progressSpinner = findViewById(R.id.spinner);
            progressSpinner.setVisibility(View.INVISIBLE);
            spinnerText = findViewById(R.id.spinnerText);
            spinnerText.setVisibility(View.INVISIBLE);

            if (temperatureAlert.getText().length() == 0) {
                temperatureAlertLabel.setTextColor(Color.RED);
                return;
            }
            temperatureAlertLabel.setTextColor(getResources().getColor(R.color.weg));

            if (temperatureCritical.getText().length() == 0) {
                temperatureCriticalLabel.setTextColor(Color.RED);
                return;
            }
            // Text that is not a number, such as ".", makes Double.valueOf throw
            // NumberFormatException. The outer catch reports it, and no thresholds are saved.
            double a = Double.valueOf(temperatureCritical.getText().toString());
            double b = Double.valueOf(temperatureAlert.getText().toString());
            // The critical value must be strictly greater than the alert value. Alert 80 with
            // critical 80 fails and shows generic_thresholds_error_alert.
            if (temperatureCritical.getText().length() == 0 || a <= b) {
                temperatureCriticalLabel.setTextColor(Color.RED);
                if (a <= b) {
                    globals.showErrorDialog(wegnology_generic_thresholds.this, getString(R.string.generic_thresholds_error_alert));
                }
                return;
            }
            temperatureCriticalLabel.setTextColor(getResources().getColor(R.color.weg));

            if (axialVibrationAlert.getText().length() == 0) {
                axialVibrationAlertLabel.setTextColor(Color.RED);
                return;
            }
            axialVibrationAlertLabel.setTextColor(getResources().getColor(R.color.weg));

            if (axialVibrationCritical.getText().length() == 0) {
                axialVibrationCriticalLabel.setTextColor(Color.RED);
                return;
            }
            // The same strict critical-above-alert rule is applied to the axial pair.
            a = Double.valueOf(axialVibrationCritical.getText().toString());
            b = Double.valueOf(axialVibrationAlert.getText().toString());
            if (axialVibrationCritical.getText().length() == 0 || a <= b) {
                axialVibrationCriticalLabel.setTextColor(Color.RED);
                if (a <= b) {
                    globals.showErrorDialog(wegnology_generic_thresholds.this, getString(R.string.generic_thresholds_error_alert));
                }
                return;
            }
            axialVibrationCriticalLabel.setTextColor(getResources().getColor(R.color.weg));

            if (radialXVibrationAlert.getText().length() == 0) {
                radialXVibrationAlertLabel.setTextColor(Color.RED);
                return;
            }
            radialXVibrationAlertLabel.setTextColor(getResources().getColor(R.color.weg));

            if (radialXVibrationCritical.getText().length() == 0) {
                radialXVibrationCriticalLabel.setTextColor(Color.RED);
                return;
            }
            a = Double.valueOf(radialXVibrationCritical.getText().toString());
            b = Double.valueOf(radialXVibrationAlert.getText().toString());
            if (radialXVibrationCritical.getText().length() == 0 || a <= b) {
                radialXVibrationCriticalLabel.setTextColor(Color.RED);
                if (a <= b) {
                    globals.showErrorDialog(wegnology_generic_thresholds.this, getString(R.string.generic_thresholds_error_alert));
                }
                return;
            }
            radialXVibrationCriticalLabel.setTextColor(getResources().getColor(R.color.weg));

            if (radialYVibrationAlert.getText().length() == 0) {
                radialYVibrationAlertLabel.setTextColor(Color.RED);
                return;
            }
            radialYVibrationAlertLabel.setTextColor(getResources().getColor(R.color.weg));

            if (radialYVibrationCritical.getText().length() == 0) {
                radialYVibrationCriticalLabel.setTextColor(Color.RED);
                return;
            }
            a = Double.valueOf(radialYVibrationCritical.getText().toString());
            b = Double.valueOf(radialYVibrationAlert.getText().toString());
            if (radialYVibrationCritical.getText().length() == 0 || a <= b) {
                radialYVibrationCriticalLabel.setTextColor(Color.RED);
                if (a <= b) {
                    globals.showErrorDialog(wegnology_generic_thresholds.this, getString(R.string.generic_thresholds_error_alert));
                }
                return;
            }
            radialYVibrationCriticalLabel.setTextColor(getResources().getColor(R.color.weg));

            // Thresholds are always stored in metric units. In imperial mode, Fahrenheit becomes
            // Celsius: 176 gives (176-32)*5/9 = 80. Vibration is multiplied by 25.4: 0.5 gives
            // 12.7. In metric mode the entered text is stored as strings rather than numbers.
            JSONObject thresholds = new JSONObject();
            if(unitSystem.equals("IMPERIAL")){
                thresholds.put("maximumTemperatureAlertCondition",( Double.valueOf(temperatureAlert.getText().toString()) - 32.0 ) * 5.0 / 9.0);
                thresholds.put("maximumTemperatureCriticalCondition",(Double.valueOf(temperatureCritical.getText().toString())-32.0)*5.0/9.0);
                thresholds.put("axialVibrationAlert",Double.valueOf(axialVibrationAlert.getText().toString()) * 25.4);
                thresholds.put("axialVibrationCritical",Double.valueOf(axialVibrationCritical.getText().toString()) * 25.4);
                thresholds.put("radialXVibrationAlert",Double.valueOf(radialXVibrationAlert.getText().toString()) * 25.4);
                thresholds.put("radialXVibrationCritical",Double.valueOf(radialXVibrationCritical.getText().toString()) * 25.4);
                thresholds.put("radialYVibrationAlert",Double.valueOf(radialYVibrationAlert.getText().toString()) * 25.4);
                thresholds.put("radialYVibrationCritical",Double.valueOf(radialYVibrationCritical.getText().toString()) * 25.4);
            }else{
                thresholds.put("maximumTemperatureAlertCondition", temperatureAlert.getText().toString());
                thresholds.put("maximumTemperatureCriticalCondition", temperatureCritical.getText().toString());
                thresholds.put("axialVibrationAlert", axialVibrationAlert.getText().toString());
                thresholds.put("axialVibrationCritical", axialVibrationCritical.getText().toString());
                thresholds.put("radialXVibrationAlert", radialXVibrationAlert.getText().toString());
                thresholds.put("radialXVibrationCritical", radialXVibrationCritical.getText().toString());
                thresholds.put("radialYVibrationAlert", radialYVibrationAlert.getText().toString());
                thresholds.put("radialYVibrationCritical", radialYVibrationCritical.getText().toString());
            }

            // Writes the thresholds into the "device" object of the application JSON and stores
            // that object back under "device". Only after this does the firmware check start, so
            // later screens see the new limits.
            JSONObject deviceJSON = ((global_variables) this.getApplication()).getJsonData().getJSONObject("device");

            deviceJSON.put("thresholds",thresholds);

            ((global_variables) this.getApplication()).putObject("device",deviceJSON);
            // Starts the asynchronous firmware lookup, which eventually navigates away from this
            // screen.
            loadFirmwareInfo();


        } catch (Exception e) {
            // Any failure, including JSON errors or number parsing, is reported through globals
            // and leaves the user on this screen.
            globals.reportError(wegnology_generic_thresholds.this, e.toString());
        }

    }

    /**
     * Hides the soft keyboard using the window token of the view that was tapped.
     */
    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Back explicitly starts generic_name rather than finishing this activity, so the back stack
     * grows with each return.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, generic_name.class);
        this.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wegnology_generic_thresholds);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte and formats the font colour as six hex digits. 0xFF1A2B3C
        // becomes "#1A2B3C" for the HTML font tag in the title.
        String colorStr = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorStr + "  face=\"Times New Roman\">" + getString(R.string.generic_thresholds_title) + "</font>"));

        progressSpinner = findViewById(R.id.spinner);
        progressSpinner.setVisibility(View.INVISIBLE);
        spinnerText = findViewById(R.id.spinnerText);
        spinnerText.setVisibility(View.INVISIBLE);

        temperatureAlertLabel = findViewById(R.id.temperatureAlertLabel);
        temperatureAlert = findViewById(R.id.temperatureAlert);
        temperatureCriticalLabel = findViewById(R.id.temperatureCriticalLabel);
        temperatureCritical = findViewById(R.id.temperatureCritical);

        axialVibrationAlertLabel = findViewById(R.id.axialVibrationAlertLabel);
        axialVibrationAlert = findViewById(R.id.axialVibrationAlert);
        axialVibrationCriticalLabel = findViewById(R.id.axialVibrationCriticalLabel);
        axialVibrationCritical = findViewById(R.id.axialVibrationCritical);

        // The radial X fields are bound to ids spelled with a lowercase x, and radial Y to
        // lowercase y.
        radialXVibrationAlertLabel = findViewById(R.id.radialxVibrationAlertLabel);
        radialXVibrationAlert = findViewById(R.id.radialxVibrationAlert);
        radialXVibrationCriticalLabel = findViewById(R.id.radialxVibrationCriticalLabel);
        radialXVibrationCritical = findViewById(R.id.radialxVibrationCritical);

        radialYVibrationAlertLabel = findViewById(R.id.radialyVibrationAlertLabel);
        radialYVibrationAlert = findViewById(R.id.radialyVibrationAlert);
        radialYVibrationCriticalLabel = findViewById(R.id.radialyVibrationCriticalLabel);
        radialYVibrationCritical = findViewById(R.id.radialyVibrationCritical);

        // globals is assigned last, so methods that use the field must not run before onCreate
        // completes.
        this.globals = (global_variables) this.getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home arrow behaves exactly like the back button.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This local variable hides the field of the same name inside onResume only.
        global_variables globals = ((global_variables) this.getApplication());
        JSONObject jsonData = globals.getJsonData();

        SharedPreferences prefsUser = getSharedPreferences("User", MODE_PRIVATE);
        unitSystem = prefsUser.getString("systemOfMeasurement", "METRIC");

        if(unitSystem.equals("IMPERIAL")){
            temperatureAlertLabel.setText(R.string.generic_thresholds_temperature_alert_imp);
            temperatureCriticalLabel.setText(R.string.generic_thresholds_temperature_critical_imp);

            axialVibrationAlertLabel.setText(R.string.generic_thresholds_axial_alert_imp);
            axialVibrationCriticalLabel.setText(R.string.generic_thresholds_axial_critical_imp);

            radialXVibrationAlertLabel.setText(R.string.generic_thresholds_radialx_alert_imp);
            radialXVibrationCriticalLabel.setText(R.string.generic_thresholds_radialx_critical_imp);

            radialYVibrationAlertLabel.setText(R.string.generic_thresholds_radialy_alert_imp);
            radialYVibrationCriticalLabel.setText(R.string.generic_thresholds_radialy_critical_imp);
        }else{
            temperatureAlertLabel.setText(R.string.generic_thresholds_temperature_alert);
            temperatureCriticalLabel.setText(R.string.generic_thresholds_temperature_critical);

            axialVibrationAlertLabel.setText(R.string.generic_thresholds_axial_alert);
            axialVibrationCriticalLabel.setText(R.string.generic_thresholds_axial_critical);

            radialXVibrationAlertLabel.setText(R.string.generic_thresholds_radialx_alert);
            radialXVibrationCriticalLabel.setText(R.string.generic_thresholds_radialx_critical);

            radialYVibrationAlertLabel.setText(R.string.generic_thresholds_radialy_alert);
            radialYVibrationCriticalLabel.setText(R.string.generic_thresholds_radialy_critical);
        }

        try{
            // Each attribute is matched by name: velX fills the axial fields, velY radial Y, velZ
            // radial X and motorTemperature the temperature fields. In every case thldWUP supplies
            // the alert value and thldCUP the critical value.
            JSONArray attributeArray = jsonData.getJSONObject("device").getJSONArray("attributes");
            if(unitSystem.equals("IMPERIAL")){
                for(int i = 0 ; i < attributeArray.length() ; i++){
                    JSONObject attribute = attributeArray.getJSONObject(i);
                    String name = attribute.getString("name");
                    JSONObject tags = attribute.getJSONObject("attributeTags");
                    if(name.equals("velX")){
                        // Stored metric vibration is divided by 25.4 for imperial display with six
                        // decimals. 12.7 shows as roughly "0.500000".
                        double velX = tags.getDouble("thldWUP") / 25.4f;
                        axialVibrationAlert.setText(String.format(Locale.US,"%.06f",velX));
                        velX = tags.getDouble("thldCUP") / 25.4f;
                        axialVibrationCritical.setText(String.format(Locale.US,"%.06f",velX));
                    }else if(name.equals("velY")){
                        double velY = tags.getDouble("thldWUP") / 25.4f;
                        radialYVibrationAlert.setText(String.format(Locale.US,"%.06f",velY));
                        velY = tags.getDouble("thldCUP") / 25.4f;
                        radialYVibrationCritical.setText(String.format(Locale.US,"%.06f",velY));
                    }else if(name.equals("velZ")){
                        double velZ = tags.getDouble("thldWUP") / 25.4f;
                        radialXVibrationAlert.setText(String.format(Locale.US,"%.06f",velZ));
                        velZ = tags.getDouble("thldCUP") / 25.4f;
                        radialXVibrationCritical.setText(String.format(Locale.US,"%.06f",velZ));
                    }else if(name.equals("motorTemperature")){
                        // Celsius is converted to Fahrenheit for display: 80 * 1.8 + 32 gives
                        // "176.000000".
                        double temp = ( tags.getDouble("thldWUP") * 1.8 ) + 32.0;
                        temperatureAlert.setText(String.format(Locale.US,"%.06f",temp));
                        temp  = ( tags.getDouble("thldCUP") * 1.8 ) + 32.0;
                        temperatureCritical.setText(String.format(Locale.US,"%.06f",temp));
                    }
                }
            }else{
                for(int i = 0 ; i < attributeArray.length() ; i++){
                    JSONObject attribute = attributeArray.getJSONObject(i);
                    String name = attribute.getString("name");
                    JSONObject tags = attribute.getJSONObject("attributeTags");
                    if(name.equals("velX")){
                        // In metric mode the value is unchanged and shown with three decimals.
                        // 12.7 shows as "12.700".
                        double velX = tags.getDouble("thldWUP") * 1.0f ;
                        axialVibrationAlert.setText(String.format(Locale.US,"%.03f",velX));
                        velX = tags.getDouble("thldCUP") * 1.0f ;
                        axialVibrationCritical.setText(String.format(Locale.US,"%.03f",velX));
                    }else if(name.equals("velY")){
                        double velY = tags.getDouble("thldWUP") * 1.0f ;
                        radialYVibrationAlert.setText(String.format(Locale.US,"%.03f",velY));
                        velY = tags.getDouble("thldCUP") * 1.0f ;
                        radialYVibrationCritical.setText(String.format(Locale.US,"%.03f",velY));
                    }else if(name.equals("velZ")){
                        double velZ = tags.getDouble("thldWUP") * 1.0f ;
                        radialXVibrationAlert.setText(String.format(Locale.US,"%.03f",velZ));
                        velZ = tags.getDouble("thldCUP") * 1.0f ;
                        radialXVibrationCritical.setText(String.format(Locale.US,"%.03f",velZ));
                    }else if(name.equals("motorTemperature")){
                        double temp = tags.getDouble("thldWUP") * 1.0f;
                        temperatureAlert.setText(String.format(Locale.US,"%.03f",temp));
                        temp  = tags.getDouble("thldCUP") * 1.0f ;
                        temperatureCritical.setText(String.format(Locale.US,"%.03f",temp));
                    }
                }
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
