/*
 * Lets the user choose the sensor application, Motor (MCS001) or an "other" type (MCS002), and
 * then moves on to NFC or manual pairing. The choice is kept in the shared global_variables JSON
 * under deviceType. applicationButton shows a NumberPicker dialog whose changes go through
 * selectDevice. onResume rebuilds the options and shows the name matching the stored key, and
 * confirm requires a shown name before calling openNextScreen. onResume also sets nfcReady from
 * the device's NFC adapter, and openNextScreen uses that flag to choose the next activity.
 */
package net.pelmevia.iot.app.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.nfc_read;
import net.pelmevia.iot.app.configuration.pairmanually;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class sensor_application extends AppCompatActivity {
    global_variables appVariables;
    TextView applicationText, applicationLabel;
    /**
     * True when NFC pairing can be used. Set in onResume and cleared when there is no adapter or
     * the user cancels the NFC-off dialog.
     */
    boolean nfcReady;
    /**
     * Records whether the picker moved while its dialog was open, so OK can fall back to the first
     * option.
     */
    boolean valueChanged;
    NfcAdapter nfcAdapter;

    /**
     * Options as objects with key and name. Rebuilt by applicationButton and onResume, and indexed
     * by selectDevice.
     */
    JSONArray deviceOptions;

    public void openNextScreen() {
        Intent intent;
        if (sensor_application.this.nfcReady)
            intent = new Intent(sensor_application.this, nfc_read.class);
        else
            intent = new Intent(sensor_application.this, pairmanually.class);

        startActivity(intent);
    }

    /**
     * Index is zero-based into deviceOptions. It updates both the visible name and the deviceType
     * key that confirm reads; an out-of-range index raises JSONException, which is only printed.
     */
    public void selectDevice(int index) {
        try {
            JSONObject choose = deviceOptions.getJSONObject(index);
            applicationText.setText(choose.getString("name"));
            appVariables.putString("deviceType", choose.getString("key"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void applicationButton(View v) throws JSONException {
        valueChanged = false;

        final NumberPicker npTypes = new NumberPicker(sensor_application.this);
        deviceOptions = new JSONArray();

        JSONObject firstOption = new JSONObject();
        firstOption.put("key", "MCS001");
        firstOption.put("name", "Motor");
        deviceOptions.put(firstOption);

        JSONObject secondOption = new JSONObject();
        secondOption.put("key", "MCS002");
        secondOption.put("name", getString(R.string.sensor_application_other));
        deviceOptions.put(secondOption);

        String[] deviceNames = new String[deviceOptions.length()];
        for (int i = 0; i < deviceOptions.length(); i++) {
            deviceNames[i] = deviceOptions.getJSONObject(i).getString("name");
        }

        Log.d("motor_Characteristics", "charac: " + deviceNames[1]);

        // Picker values run from 1 to the option count, so value N maps to index N-1; with two
        // options, value 2 selects MCS002.
        npTypes.setMinValue(1);
        npTypes.setMaxValue(deviceNames.length);
        npTypes.setDisplayedValues(deviceNames);
        npTypes.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                valueChanged = true;
                selectDevice(newVal - 1);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(sensor_application.this)
                .setView(npTypes);
        builder.setTitle(getString(R.string.application_application));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // If OK is pressed without moving the picker, value 1 is still displayed, so index
                // 0 (Motor) is stored to match it.
                if (!valueChanged)
                    selectDevice(0);
            }
        });

        builder.show();
    }

    public void confirm(View v) throws JSONException {

        // Nothing chosen yet: mark the label red and stay on this screen.
        if (applicationText.getText().length() == 0) {
            if (applicationText.getText().toString().matches(""))
                applicationLabel.setTextColor(Color.RED);
            return;
        }

        // The other type first needs a warning dialog to be confirmed, and Cancel leaves the
        // screen as it is. getString throws JSONException if deviceType was never stored.
        if (appVariables.getJsonData().getString("deviceType").equals("MCS002")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(sensor_application.this);
            builder.setTitle(getResources().getString(R.string.sensor_application_other));
            builder.setMessage(getResources().getString(R.string.sensor_application_other_desc));
            builder.setPositiveButton(getResources().getString(R.string.sensor_application_continue), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openNextScreen();
                }
            });

            builder.setNegativeButton(getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            builder.show();

        } else
            openNextScreen();

        // Clears any earlier red error mark. It runs right after the dialog is shown or the next
        // screen is started.
        applicationLabel.setTextColor(getResources().getColor(R.color.weg));
    }

    public void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back always starts the device chooser rather than just finishing this activity.
        startActivity(new Intent(this, choose_device.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sensor_application);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        // Masks off the alpha byte to get a six-digit hex colour for the font tag; for example,
        // 0xFF123456 becomes #123456.
        String htmlLabelStyle = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + htmlLabelStyle + "  face=\"Times New Roman\"></font>"));

        applicationText = (TextView) findViewById(R.id.applicationText);
        applicationLabel = (TextView) findViewById(R.id.applicationLabel);

        final Button next = (Button) findViewById(R.id.confirm);
        // The Application object is cast to global_variables, the data store that selectDevice,
        // confirm and onResume read and write.
        appVariables = (global_variables) getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            deviceOptions = new JSONArray();
            // If no key is stored, getString throws, the catch logs, and the text stays unchanged.
            String deviceId = appVariables.getJsonData().getString("deviceType");
            JSONObject firstOption = new JSONObject();
            firstOption.put("key", "MCS001");
            firstOption.put("name", "Motor");
            deviceOptions.put(firstOption);

            JSONObject secondOption = new JSONObject();
            secondOption.put("key", "MCS002");
            secondOption.put("name", getString(R.string.sensor_application_other));
            deviceOptions.put(secondOption);

            // Shows the name whose key matches the stored deviceType, so the previous choice stays
            // visible on return.
            for (int i = 0; i < deviceOptions.length(); i++) {
                JSONObject choose = deviceOptions.getJSONObject(i);
                if (deviceId.equals(choose.getString("key")))
                    applicationText.setText(deviceOptions.getJSONObject(i).getString("name"));
            }
        } catch (JSONException e) {
            Log.e("Error", "Error");
        }

        // Assume NFC is usable, then clear the flag below if the adapter is missing or the user
        // declines to enable it.
        nfcReady = true;
        // Drops the activate and isReplace keys from the shared data on every resume.
        appVariables.removeJsonKey("activate");
        appVariables.removeJsonKey("isReplace");

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (nfcAdapter == null)
            nfcReady = false;
        else if (!nfcAdapter.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(sensor_application.this);
            builder.setTitle(getString(R.string.presentation_nfcofftitle));
            builder.setMessage(getString(R.string.presentation_nfcoffdescription));

            builder.setPositiveButton(getString(R.string.presentation_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    nfcReady = false;
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            Log.d("NFC", "NFC is disabled.");
        }
    }
}
