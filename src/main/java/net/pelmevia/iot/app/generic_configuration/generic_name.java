/*
 * Asks for a device nickname, merges it into the "device" object of the shared global JSON, and
 * then routes onward based on the stored deviceType. An MCS002 device goes straight to the
 * threshold screen. Any other type is mapped to a firmware filter, and the latest firmware for
 * that filter is fetched. If the device type is unchanged and the installed fwVersion is not
 * older, the flow continues to send_wegnology_motorscan. Otherwise the firmware is downloaded with
 * an MD5 checksum, stored in globals, and update_config is opened. The spinner and its label show
 * while these calls run, onResume refills the nickname, and back navigation depends on the
 * editDevice and isReplace flags.
 */
package net.pelmevia.iot.app.generic_configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.update_config;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.send_wegnology_motorscan;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_generic_thresholds;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_select_sensor;

import org.json.JSONException;
import org.json.JSONObject;

public class generic_name extends AppCompatActivity {

    TextView alertView, nicknameTitleView,spinnerLabel;
    EditText nicknameInput;
    ProgressBar spinner;
    global_variables globals;

    /**
     * Snapshot of the global JSON, taken in onCreate and taken again in fetchFirmwareInfo;
     * deviceType, currentDeviceType and fwVersion are read from it.
     */
    JSONObject deviceInfo;

    /**
     * Compares dot-separated numeric versions part by part and returns -1, 0 or 1, where a part
     * missing from the shorter version counts as zero; a non-numeric part throws
     * NumberFormatException.
     */
    public int compareVersions(String version1, String version2) {
        String[] splitVersion1 = version1.split("\\."),
                 splitVersion2 = version2.split("\\.");

        // Runs to the length of the longer version, so "2.1" against "2.1.0" reaches the third
        // part and returns 0.
        for (int i = 0; i < splitVersion1.length || i < splitVersion2.length; i++) {
            if (i < splitVersion1.length && i < splitVersion2.length) {
                // Parts compare as integers, not as text: "1.10" against "1.9" compares 10 with 9
                // and returns 1.
                if (Integer.parseInt(splitVersion1[i]) < Integer.parseInt(splitVersion2[i]))
                    return -1;
                else if (Integer.parseInt(splitVersion1[i]) > Integer.parseInt(splitVersion2[i]))
                    return 1;
            } else if (i < splitVersion1.length) {
                // Only version1 has parts left; any nonzero one makes it newer, so "2.1.3" against
                // "2.1" returns 1.
                if (Integer.parseInt(splitVersion1[i]) != 0)
                    return 1;
            } else if (i < splitVersion2.length) {
                if (Integer.parseInt(splitVersion2[i]) != 0)
                    return -1;
            }
        }

        return 0;
    }

    public void downloadFirmware(String url, String md5) {
        // The API is only called when checkTokenExpired returns true; otherwise nothing is
        // requested.
        if (globals.checkTokenExpired(this)) {
            // The response carries statusCode, plus the firmware in "data" on success, or a
            // "function" name that is used in the error text otherwise.
            API.getInstance2().verifyMd5Checksum(url, md5, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        int statusCode = response.getInt("statusCode");

                        if (statusCode == 200) {
                            String firmware = response.getString("data");
                            // The firmware is stored in globals under newFirmware before
                            // update_config is started.
                            globals.putString("newFirmware", firmware);

                            spinner.setVisibility(View.INVISIBLE);
                            spinnerLabel.setVisibility(View.INVISIBLE);

                            Intent i = new Intent(generic_name.this, update_config.class);
                            startActivity(i);
                        } else if (statusCode == 401) {
                            // A 401 status leads to the session dialog, whose OK button opens
                            // welcome.
                            showTokenExpiredDialog();
                        } else {
                            String errorMessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(generic_name.this, errorMessage);

                            spinner.setVisibility(View.INVISIBLE);
                            spinnerLabel.setVisibility(View.INVISIBLE);
                        }
                    } catch (JSONException e) {
                        globals.reportError(generic_name.this, e.toString());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * The global JSON is read again here, so deviceType and fwVersion reflect any changes made
     * since onCreate.
     */
    public void fetchFirmwareInfo() throws JSONException {
        deviceInfo = globals.getJsonData();

        spinner.setVisibility(View.VISIBLE);
        spinnerLabel.setText(getString(R.string.generic_tags_getfw));
        spinnerLabel.setVisibility(View.VISIBLE);

        // A deviceType with no matching case keeps this initial value as the filter.
        String firmwareFilter = "MCS001";

        switch (deviceInfo.getString("deviceType")) {
            case "MCS001":
                firmwareFilter = "motorscan_default";
                break;
            case "MCS002":
                firmwareFilter = "motorscan_generic";
                break;
            case "MCS005":
                firmwareFilter = "motorscan_gearbox";
                break;
            case "MCS006":
            case "MCS007":
            case "MCS008":
                firmwareFilter = "wegscan100";
                break;
        }

        API.getInstance2().getLatestFirmware(firmwareFilter, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    int statusCode = response.getInt("statusCode");

                    if (statusCode == 200) {
                        JSONObject data = response.getJSONObject("data");
                        String fwVersion = deviceInfo.getString("fwVersion");
                        // When the metadata version reads as the text "null", the latest version
                        // stays "0.0.0", so any parseable installed version compares as equal or
                        // newer.
                        String latestVersion = "0.0.0";
                        if (!data.getJSONObject("metadata").getJSONObject("Metadata").getString("version").equals("null")) {
                            latestVersion = data.getJSONObject("metadata").getJSONObject("Metadata").getString("version");
                        }

                        // When currentDeviceType differs from deviceType, the firmware is
                        // downloaded whatever the versions are.
                        if (deviceInfo.getString("deviceType").equals(deviceInfo.getString("currentDeviceType"))) {
                            // A result other than -1 means the installed version is equal or
                            // newer; for example, "2.3.0" against "2.2.9" compares 3 with 2 and
                            // returns 1.
                            if (compareVersions(fwVersion, latestVersion) != -1) {
                                // Firmware is updated
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerLabel.setVisibility(View.INVISIBLE);

                                Intent i = new Intent(generic_name.this, send_wegnology_motorscan.class);
                                startActivity(i);
                            } else {
                                // Firmware needs to be updated
                                if (globals.isOlderThan21(latestVersion)) {
                                    globals.putString("newFwVersion", latestVersion);
                                    // newFwVersion is stored first, then the download is given the
                                    // firmware URL from "value" and the checksum from the
                                    // metadata.
                                    downloadFirmware(data.getString("value"), data.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));
                                } else {
                                    globals.showErrorDialog(generic_name.this,getString(R.string.synchronize_error_compatibility));
                                }
                            }
                        } else {
                            // Change device type, need to download firmware
                            globals.putString("newFwVersion", latestVersion);
                            downloadFirmware(data.getString("value"), data.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));
                        }
                    } else if (statusCode == 401) {
                        // On 401 the spinner is hidden and no dialog is shown here.
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);
                    } else {
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);

                        String errorMessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        globals.showErrorDialog(generic_name.this, errorMessage);
                    }
                } catch (Exception e) {
                    // Catches JSON errors and also NumberFormatException from compareVersions.
                    globals.reportError(generic_name.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    public void showTokenExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(generic_name.this, welcome.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_name);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte so the colour formats as #RRGGBB; for
        // example, 0xFF123456 becomes "#123456".
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font)) + "  face=\"Times New Roman\">" + getString(R.string.nickname_title) + "</font>"));

        getSharedPreferences("User", MODE_PRIVATE);

        alertView = findViewById(R.id.alertText);
        alertView.setVisibility(View.INVISIBLE);
        nicknameTitleView = findViewById(R.id.nicknameTitle);
        nicknameTitleView.setTextColor(getResources().getColor(R.color.weg));
        nicknameInput = findViewById(R.id.nicknameText);

        spinner = findViewById(R.id.spinner);
        spinnerLabel = findViewById(R.id.spinnerText);

        // globals is the Application object; every other handler relies on it being set here.
        globals = (global_variables) getApplication();
        deviceInfo = globals.getJsonData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Back target priority is editDevice, then isReplace, then the asset list. A key that is
        // absent or JSON null counts as unset.
        JSONObject globdata = globals.getJsonData();
        Intent i;

        if(!globdata.isNull("editDevice")){
            i = new Intent(this, tab.class);
        }
        else
        {
            if(!globdata.isNull("isReplace")){
                i = new Intent(this, wegnology_select_sensor.class);
            }
            else
            {
                i = new Intent(this, wegnology_assets.class);
            }
        }

        startActivity(i);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hides the progress views whenever the screen returns, for example from a screen that was
        // opened after a fetch.
        spinnerLabel.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);

        JSONObject globdata = globals.getJsonData();

        try {
            // The nickname is only filled when both "device" and its "name" are present and not
            // JSON null; any JSON error is ignored and the field stays as it was.
            if(!globdata.isNull("device"))
            {
                JSONObject jsonDataDevice = globdata.getJSONObject("device");
                if(!jsonDataDevice.isNull("name")){
                    nicknameInput.setText(jsonDataDevice.getString("name"));
                }
            }
        }catch (JSONException e) {
            // unable to find key device in a jsonObject
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Window token from the tapped view, with flags 0, closes the soft keyboard.
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void find(View view) {
        try {
            // An empty nickname shows the alert, turns the title red and stops here without saving
            // or navigating.
            if (nicknameInput.getText().length() == 0) {
                alertView.setVisibility(View.VISIBLE);
                nicknameTitleView.setTextColor(Color.RED);
            } else {
                // Clears any earlier alert and restores the title colour before saving.
                alertView.setVisibility(View.INVISIBLE);
                nicknameTitleView.setTextColor(getResources().getColor(R.color.weg));
                JSONObject device = new JSONObject();
                try {
                    // Starts from the existing device object so its other keys are kept, and only
                    // "name" is replaced before putObject writes it back.
                    if (!globals.getJsonData().isNull("device")) {
                        device = globals.getJsonData().getJSONObject("device");
                    }
                    device.put("name", nicknameInput.getText().toString());
                    globals.putObject("device", device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // matches requires the whole string to fit the pattern, so only an exact "MCS002"
                // skips the firmware check.
                if (deviceInfo.getString("deviceType").matches("MCS002")) {
                    Intent i = new Intent(this,wegnology_generic_thresholds.class);
                    startActivity(i);
                } else {
                    // Other types continue through the firmware check, which throws JSONException
                    // when deviceType is absent.
                    fetchFirmwareInfo();
                }
            }
        } catch (Exception e) {
            // Any exception, including one from fetchFirmwareInfo before its request is sent, is
            // reported through globals.
            globals.reportError(this, e.toString());
        }
    }
}
