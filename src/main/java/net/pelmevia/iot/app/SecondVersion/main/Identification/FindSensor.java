/*
 * Looks up where a sensor sits from its 10-character serial number. find() chains four
 * asynchronous API calls: the serial lookup, then the device tagged with that serial, then that
 * device's parent, then the parent's parent. Each callback stores a name in sensorName, activeName
 * or plantName, and only the last one opens showSensorDialog. At every level a 401, 404 or other
 * statusCode leaves the chain and goes to a login, no-connection or error screen. onResume can
 * prefill the serial from the application's JSON data, and qrcode starts the QR scanner that can
 * supply it.
 */
package net.pelmevia.iot.app.SecondVersion.main.Identification;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenerationQRCode;
import net.pelmevia.iot.app.SecondVersion.SecondGenNoInternetError;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.API.API.ResponseCallback;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.settings.settings;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;
import org.json.JSONObject;

public class FindSensor extends AppCompatActivity {
    EditText serialInput;
    TextView alertText;

    Timer pollTimer;

    ProgressBar spinner;

    /**
     * Holds the sensor device first; the second callback replaces it with the parent device, whose
     * parentId leads to the plant.
     */
    JSONObject device;
    TextView titleText;

    private global_variables appState;
    /**
     * The three names are filled in one by one across the nested callbacks and are read by
     * showSensorDialog once the last one has arrived.
     */
    String sensorName;
    String activeName;
    String plantName;

    public FindSensor() {
        new Handler();
    }

    /**
     * Hides the loading views and builds a four-line message: a description, then the sensor,
     * active and plant names. A name that was never set appears as "null". Any exception while
     * building or showing the dialog is caught, so no dialog appears.
     */
    public void showSensorDialog() {
        String message;
        try {
            spinner.setVisibility(View.INVISIBLE);
            alertText.setVisibility(View.INVISIBLE);

            message = getString(R.string.find_sensor_desc) + ": " + "\n"
                    + getString(R.string.find_sensor_name) + ": " + sensorName + "\n"
                    + getString(R.string.find_sensor_active) + ": " + activeName + "\n"
                    + getString(R.string.find_sensor_plant) + ": " + plantName;
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.find_sensor_title);
            builder.setMessage(message);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Showing a dialog on an activity that is finishing fails on Android, and the callback
            // that calls this method can arrive after the user has left.
            if (!isFinishing()) {
                builder.create().show();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Used when the server answers 401. Pressing OK starts the welcome screen, and this activity
     * is not finished, so it stays on the back stack.
     */
    public void showTokenDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(FindSensor.this, welcome.class);
                startActivity(i);
            }
        });
        AlertDialog t = builder.create();
        t.show();
    }

    /**
     * Entry point for the search. The input must be exactly 10 characters long: with 9 or 11, only
     * the alert text and a red title appear and no request is sent. With 10, the spinner shows and
     * the request chain starts.
     */
    public void find(View v) {
        if (serialInput.length() != 10) {
            alertText.setText(getString(R.string.serialnumber_alert_characters));
            alertText.setVisibility(View.VISIBLE);
            titleText.setTextColor(Color.RED);

        } else {

            spinner.setVisibility(View.VISIBLE);
            // While the spinner runs, alertText is reused as the loading message. Each branch
            // below hides both views again before it shows a result.
            alertText.setText(getString(R.string.serialnumber_errorloading));
            alertText.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.weg));
            try {

                // Serial -> sensor device -> its active -> the plant above it
                API.getInstance2().getProductSerials(serialInput.getText().toString(), new ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            // At each level, success depends on the statusCode field inside the
                            // returned JSON object, not on anything in the callback signature.
                            int res = response.getInt("statusCode");

                            if (res == 200) {

                                System.out.println(response);

                                // The next lookup uses the serial that the server returns in
                                // data.serial, not the text the user typed.
                                String serialNumber = response.getJSONObject("data").getString("serial");

                                API.getInstance2().getDevicesByTag("serialNumber", serialNumber, new ResponseCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject response) {
                                        try {
                                            int res = response.getInt("statusCode");
                                            if (res == 200) {

                                                JSONObject obj = response.getJSONObject("data").getJSONObject("devices");
                                                int count = obj.getInt("count");
                                                // A count of zero means the account cannot see a
                                                // device with this serial. The error names the login
                                                // saved in the "User" preferences, or "NOONE" if
                                                // none is stored.
                                                if (count == 0) {
                                                    System.out.println("count 0");
                                                    spinner.setVisibility(View.INVISIBLE);
                                                    alertText.setVisibility(View.INVISIBLE);
                                                    SharedPreferences getUser = getSharedPreferences("User",Context.MODE_PRIVATE);
                                                    String user = getUser.getString("User", "NOONE");
                                                    appState.showErrorDialog(FindSensor.this, getString(R.string.finish_error_permission) + " Login: " + user);
                                                } else {
                                                    // If several devices match, only the first item of
                                                    // the array is used.
                                                    device = response.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                                                    sensorName = device.getString("name");

                                                    // At this level parentId is read from the device's
                                                    // tags as an array, and its first entry is taken as
                                                    // the id of the parent device.
                                                    String parentId = device.getJSONObject("tags").getJSONArray("parentId").getString(0);

                                                    API.getInstance2().getDevice(parentId, new ResponseCallback<JSONObject>() {
                                                        @Override
                                                        public void onResult(JSONObject response) {
                                                            try {
                                                                int res = response.getInt("statusCode");

                                                                if (res == 200) {
                                                                    // activeName is read before device is overwritten,
                                                                    // and both come from the same data.device object.
                                                                    activeName = response.getJSONObject("data").getJSONObject("device").getString("name");
                                                                    device = response.getJSONObject("data").getJSONObject("device");
                                                                    // On the parent device, parentId is a plain string
                                                                    // field, not a tag array, and it points to the
                                                                    // plant.
                                                                    String parentId = (String) device.getString("parentId");

                                                                    API.getInstance2().getDevice(parentId, new ResponseCallback<JSONObject>() {
                                                                        @Override
                                                                        public void onResult(JSONObject response) {
                                                                            try {
                                                                                int res = response.getInt("statusCode");
                                                                                if (res == 200) {
                                                                                    plantName = response.getJSONObject("data").getJSONObject("device").getString("name");
                                                                                    // Reached only after all three lookups succeed, so
                                                                                    // all three names are set.
                                                                                    showSensorDialog();
                                                                                } else if (res == 401) {
                                                                                    spinner.setVisibility(View.INVISIBLE);
                                                                                    alertText.setVisibility(View.INVISIBLE);
                                                                                    showTokenDialog();
                                                                                } else if(res == 404) {

                                                                                        // A 404 at any level opens the no-connection screen
                                                                                        // and does not hide the spinner first.
                                                                                        Intent intent = new Intent(FindSensor.this, SecondGenNoInternetError.class);
                                                                                        startActivity(intent);
                                                                                } else {
                                                                                    spinner.setVisibility(View.INVISIBLE);
                                                                                    alertText.setVisibility(View.INVISIBLE);
                                                                                    // getString turns the numeric statusCode into text.
                                                                                    // With statusCode 500 and function "f", the message
                                                                                    // reads: error text, " 500-f: ", then the erroriot
                                                                                    // text.
                                                                                    String param = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                                                                    appState.showErrorDialog(FindSensor.this, param);
                                                                                }
                                                                            } catch (Exception e) {
                                                                                // In this innermost callback, a JSON error is only
                                                                                // printed, and the spinner and alert text keep their
                                                                                // current state.
                                                                                e.printStackTrace();
                                                                            }
                                                                        }
                                                                    });
                                                                } else if (res == 401) {
                                                                    spinner.setVisibility(View.INVISIBLE);
                                                                    alertText.setVisibility(View.INVISIBLE);
                                                                    showTokenDialog();
                                                                } else if(res == 404) {

                                                                Intent intent = new Intent(FindSensor.this, SecondGenNoInternetError.class);
                                                                startActivity(intent);
                                                                } else {
                                                                    String param = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                                                    appState.showErrorDialog(FindSensor.this, param);
                                                                }
                                                            } catch (Exception e) {
                                                                // Failures in the second-level callback also hide
                                                                // the loading views, so the screen does not stay in
                                                                // its loading state.
                                                                e.printStackTrace();
                                                                spinner.setVisibility(View.INVISIBLE);
                                                                alertText.setVisibility(View.INVISIBLE);
                                                            }

                                                        }
                                                    });
                                                }
                                            } else if (res == 401) {
                                                showTokenDialog();
                                            } else if(res == 404) {

                                                Intent intent = new Intent(FindSensor.this, SecondGenNoInternetError.class);
                                                startActivity(intent);
                                            } else {
                                                spinner.setVisibility(View.INVISIBLE);
                                                alertText.setVisibility(View.INVISIBLE);
                                                String param = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                                appState.showErrorDialog(FindSensor.this, param);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            spinner.setVisibility(View.INVISIBLE);
                                            alertText.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                });
                            } else if (res == 401) {
                                // At this first level, a 401 goes straight to the welcome screen
                                // without the token dialog.
                                Intent i = new Intent(FindSensor.this, welcome.class);
                                startActivity(i);
                            } else {
                                spinner.setVisibility(View.INVISIBLE);
                                alertText.setVisibility(View.INVISIBLE);
                                String param = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                appState.showErrorDialog(FindSensor.this, param);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } catch (Exception e) {
                // This catch only covers exceptions thrown while the first request is being
                // issued. Errors inside the callbacks are handled in their own try blocks.
                e.printStackTrace();
            }
        }
    }

    /**
     * Its single View parameter matches the signature a layout's android:onClick needs. A flags
     * value of 0 hides the keyboard unconditionally for that view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Back starts the settings screen instead of the default finish, and this activity stays on
     * the stack.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, settings.class);
        startActivity(i);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar's up arrow is routed to the same handling as the back key.
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_sensor);
        getSupportActionBar().setElevation(0);
        // Masking with 0xFFFFFF drops the alpha byte, so a color of 0xFF336699 becomes "#336699"
        // for the HTML font tag.
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.second_gen_serialnumber)  + "</font>"));
        // The API must be initialized before find() calls API.getInstance2().
        API.initialize(this);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The cast requires the application class to be global_variables; appState is used for
        // error dialogs and the shared JSON data.
        appState = (global_variables) getApplication();
        serialInput = (EditText) findViewById(R.id.serialText);
        alertText = (TextView) findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);
        titleText = (TextView) findViewById(R.id.serialTitle);
        titleText.setTextColor(getResources().getColor(R.color.weg));
        spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            this.pollTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        alertText.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);

        appState.getJsonData();

        try {
            // If the key is missing, getString throws JSONException and the catch below skips the
            // prefill.
            if (appState.getJsonData().getString("serialCode") != null) {
                serialInput.setText(appState.getJsonData().getString("serialCode"));
                // The key is removed after use, so a later resume does not overwrite what the user
                // has typed since.
                appState.removeJsonKey("serialCode");
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a "findSensor" marker in the application state before starting the QR scanner, which
     * the scanner screen can read. putString is why the method declares JSONException.
     */
    public void qrcode(View v) throws JSONException {
        appState.putString("findSensor", "ok");
        Intent intent = new Intent(FindSensor.this, SecondGenerationQRCode.class);
        startActivity(intent);
    }
}
