/*
 * Looks up a motor's characteristics from a 10-character serial number typed on this screen, asks
 * the user to confirm them, and stores them in the shared application data before opening the
 * parameters screen. find checks the length, resets the retry counter and calls
 * requestCharacteristics, whose callback branches on the reply's statusCode. A 404 or 500 reply
 * schedules another request through a Timer whose task hands control to the main thread via
 * handler. So retryCount, timer and timerTask are shared between the request, the retry task and
 * onPause, which cancels any pending retry. A found model goes to showConfirmDialog, whose confirm
 * button turns comma-separated fields into JSON arrays and writes them under
 * machine.characteristics through appState.
 */
package net.pelmevia.iot.app.configuration.serialnumber;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.camera.camera;
import net.pelmevia.iot.app.configuration.parameters;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.motor_asset_name;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class serialnumber extends AppCompatActivity {
    /**
     * Set in onCreate from getApplication(). Every method here that reads or writes shared data or
     * shows messages goes through it, so nothing may use it before onCreate runs.
     */
    private global_variables appState;
    ProgressBar loadingSpinner;
    EditText serialText;
    TextView serialTitle, alertText;
    /**
     * Holds the pending retry timer and is null when no retry is scheduled. It is replaced rather
     * than reused because a cancelled java.util.Timer cannot schedule again.
     */
    Timer timer;
    /**
     * createRetryTask builds a fresh task before every schedule, because a TimerTask can be
     * scheduled only once.
     */
    TimerTask timerTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, where views may be touched.
     */
    final Handler handler = new Handler();
    /**
     * Number of requests sent since the last find call. find resets it and each
     * requestCharacteristics call increments it.
     */
    int retryCount;

    @SuppressLint("SetTextI18n")
    public void requestCharacteristics() {

        // Counting before the request makes the first call 1. With the limit check against 5
        // below, a lookup that keeps failing sends six requests in total, with five retries at
        // least 3 seconds apart, and then shows the not-found dialog.
        retryCount++;

        // Get characteristics from a given serial number
        API.getInstance2().getProductModelBySerialNumber(serialText.getText().toString(), new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject response) {
                // Any missing key or JSON error in the reply lands in the outer catch and is shown
                // as an error, and that includes a missing characteristics.material.
                try {
                    int statusCode = response.getInt("statusCode");
                    Log.e("STATUSCODE", "Status code: " + statusCode);
                    if (statusCode == 200) {
                        JSONObject data = response.getJSONObject("data");
                        // An empty material string counts as an unknown serial number, even though
                        // the status was 200.
                        if (!data.getJSONObject("characteristics").getString("material").equals("")) {
                            JSONObject characteristics = data.getJSONObject("characteristics");
                            // Coordinates are optional. If app data lacks latitude or longitude,
                            // the exception is only printed and the lookup goes on without them.
                            try {
                                String latitude = appState.getData().getString("latitude");
                                String longitude = appState.getData().getString("longitude");
                                characteristics.put("latitude",latitude);
                                characteristics.put("longitude",longitude);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            appState.putString("hasBearing", "false");
                            showConfirmDialog(characteristics);
                        } else {
                            alertText.setVisibility(View.INVISIBLE);
                            loadingSpinner.setVisibility(View.INVISIBLE);
                            appState.showMessage(serialnumber.this, getString(R.string.serialnumber_notfound));
                        }
                    } else if (statusCode == 401) {
                        // A 401 reply opens the welcome screen and leaves the spinner and alert
                        // text as they are.
                        Intent intent = new Intent(serialnumber.this, welcome.class);
                        startActivity(intent);
                    } else if (statusCode == 500) {
                        // 404 and 500 share the same retry path. Example: with retryCount 3,
                        // another try is scheduled in 3 seconds; with retryCount 6, the retries
                        // stop and the not-found dialog appears.
                        if (retryCount > 5) {
                            showNotFoundDialog();
                            alertText.setVisibility(View.INVISIBLE);
                            loadingSpinner.setVisibility(View.INVISIBLE);
                        } else {
                            // The task must exist before schedule is called, and any earlier timer
                            // is cancelled so at most one retry is pending. The 3000 ms period
                            // would repeat the task, but the task cancels its own timer, so it
                            // fires once.
                            createRetryTask();
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer();
                            timer.schedule(timerTask, 3000, 3000);
                        }
                    } else if (statusCode == 404) {
                        if (retryCount > 5) {
                            showNotFoundDialog();
                            alertText.setVisibility(View.INVISIBLE);
                            loadingSpinner.setVisibility(View.INVISIBLE);
                        } else {
                            createRetryTask();
                            if (timer != null) {
                                timer.cancel();
                            }
                            timer = new Timer();
                            timer.schedule(timerTask, 3000, 3000);
                        }
                    } else {
                        // Any other code is reported with its status and the reply's function
                        // field. The spinner and alert text stay visible in this branch.
                        String alertString = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        appState.showMessage(serialnumber.this, alertString);
                    }
                } catch (Exception e) {
                    appState.showError(serialnumber.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    public void createRetryTask() {
        // Each call replaces timerTask with a new one, and the caller must then schedule it on a
        // new Timer.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Use a handler to stop the timer and retry the request on the main thread
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling first turns the repeating schedule into a single run.
                        // Clearing the field lets onPause and the next retry see that nothing is
                        // pending.
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        requestCharacteristics();
                    }
                });
            }
        };
    }

    /**
     * Receives the characteristics object from the API reply, which already holds latitude and
     * longitude when they were available. It changes that object in place only when the user
     * confirms.
     */
    public void showConfirmDialog(JSONObject characteristics) {

        try {
            // All of material, frame, insulationClass and enclosure must be present. If any one
            // throws, no confirmation dialog is shown.
            String characteristicsMessage = getString(R.string.serialnumber_alertdesc1) + ": \n" +
                    getString(R.string.serialnumber_serialnumber) + ": " + serialText.getText().toString() + "\n" +
                    getString(R.string.serialnumber_material) + ": " + characteristics.getString("material") + "\n" +
                    getString(R.string.serialnumber_frame) + ": " + characteristics.getString("frame") + "\n" +
                    getString(R.string.serialnumber_insulationClass) + ": " + characteristics.getString("insulationClass") + "\n" +
                    getString(R.string.serialnumber_protection) + ": " + characteristics.getString("enclosure") + "\n\n" +
                    getString(R.string.serialnumber_alertdesc2) + "?";

            // Instantiate an AlertDialog.Builder with its constructor.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // Chain together various setter methods to set the dialog characteristics.
            builder.setTitle(R.string.serialnumber_alerttitle);
            builder.setMessage(characteristicsMessage);

            // On confirm, each listed field is expected to be JSON array text whose first element
            // is a comma-separated string, and it is replaced by an array of the pieces. Example:
            // speed holding ["1450,1750"] becomes ["1450","1750"].
            builder.setPositiveButton(this.getText(R.string.serialnumber_confirm), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    try {

                        // Confirmed YES. Save the characteristics in the machine as json
                        JSONArray jnumcor = new JSONArray(characteristics.getString("v1"));
                        // split drops trailing empty pieces, so "50,60," yields two entries. An
                        // empty first element yields a single empty string.
                        String[] snumcor = jnumcor.getString(0).split(",");
                        JSONArray jnumcorjson = toJsonArray(snumcor);
                        characteristics.put("v1", jnumcorjson);
                        JSONArray jnumcor1 = toJsonArray(snumcor);
                        // getInt throws when the first piece cannot be read as a number, which
                        // sends the whole confirmation to the catch and its format error. v2, v3,
                        // in2 and in3 are split without this check.
                        int numcor = jnumcor1.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("v2"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcorjson = toJsonArray(snumcor);
                        characteristics.put("v2", jnumcorjson);
                        jnumcor = new JSONArray(characteristics.getString("v3"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcorjson = toJsonArray(snumcor);
                        characteristics.put("v3", jnumcorjson);
                        jnumcor = new JSONArray(characteristics.getString("in1"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("in1", jnumcor1);
                        numcor = jnumcor1.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("in2"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcorjson = toJsonArray(snumcor);
                        characteristics.put("in2", jnumcorjson);
                        jnumcor = new JSONArray(characteristics.getString("in3"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcorjson = toJsonArray(snumcor);
                        characteristics.put("in3", jnumcorjson);
                        jnumcor = new JSONArray(characteristics.getString("power"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("power", jnumcor1);
                        JSONArray jrline = toJsonArray(snumcor);
                        int rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("efficiency"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("efficiency", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("ilIn"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("ilIn", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("powerFactor"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("powerFactor", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("frequency"));
                        snumcor = jnumcor.getString(0).split(",");
                        // Keeps the frequency pieces, because snumcor is reused and ends up
                        // holding the speed pieces used by the count check after storing.
                        String[] frequencies = snumcor;
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("frequency", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("poles"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("poles", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("serviceFactor"));
                        snumcor = jnumcor.getString(0).split(",");
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("serviceFactor", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);
                        jnumcor = new JSONArray(characteristics.getString("speed"));
                        snumcor = jnumcor.getString(0).split(",");
                        System.out.println(jnumcor);
                        System.out.println(toJsonArray(snumcor));
                        jnumcor1 = toJsonArray(snumcor);
                        characteristics.put("speed", jnumcor1);
                        jrline = toJsonArray(snumcor);
                        rline = jrline.getInt(0);

                        // Store the characteristics in the machine and start the Parameters page
                        characteristics.put("manufacturer", "WEG");
                        // Serial number and manufacturer are added only after every field
                        // conversion above has succeeded, so a format failure writes nothing to
                        // appState.
                        characteristics.put("serialNumber", serialText.getText().toString());
                        JSONObject machine = new JSONObject();
                        // isNull is true for both a missing and a null machine entry. An existing
                        // machine object keeps its other keys, and only characteristics is
                        // replaced.
                        if (!appState.getData().isNull("machine")) {
                            machine = appState.getData().getJSONObject("machine");
                        }
                        machine.put("characteristics", characteristics);
                        // The machine is stored before the count check below, so a count mismatch
                        // still leaves the new characteristics saved.
                        appState.putJson("machine", machine);

                        // Each frequency needs a matching speed value
                        if (toJsonArray(frequencies).length() <= toJsonArray(snumcor).length()) {
                            Intent intent = new Intent(serialnumber.this, parameters.class);
                            startActivity(intent);

                        } else {
                            loadingSpinner.setVisibility(View.INVISIBLE);
                            alertText.setVisibility(View.INVISIBLE);
                            appState.showMessage(serialnumber.this, getString(R.string.serialnumber_errorformat));
                        }
                    } catch (Exception e) {
                        loadingSpinner.setVisibility(View.INVISIBLE);
                        alertText.setVisibility(View.INVISIBLE);
                        appState.showMessage(serialnumber.this, getString(R.string.serialnumber_errorformat));
                        e.printStackTrace();
                    }
                }
            });
            // Rejecting only hides the progress indicators, so the user can edit the number and
            // search again.
            builder.setNegativeButton(this.getText(R.string.serialnumber_reject), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    loadingSpinner.setVisibility(View.INVISIBLE);
                    alertText.setVisibility(View.INVISIBLE);
                    dialog.dismiss();
                }
            });

            // Skips showing the dialog when the activity is finishing, because the reply can
            // arrive after the user has left this screen.
            if (!isFinishing()) {
                android.app.AlertDialog dialog = builder.create();
                dialog.show();
            }
        } catch (Exception e) {
            loadingSpinner.setVisibility(View.INVISIBLE);
            alertText.setVisibility(View.INVISIBLE);
            appState.showMessage(serialnumber.this, getString(R.string.serialnumber_errorformat));
            e.printStackTrace();
        }

    }

    /**
     * Shown once the retry limit is passed. Confirming opens addserialnumber, and rejecting only
     * closes the dialog.
     */
    public void showNotFoundDialog() {
        // Instantiate an AlertDialog.Builder with its constructor.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Chain together various setter methods to set the dialog characteristics.
        builder.setTitle("Ops");
        builder.setMessage(this.getText(R.string.serialnumber_notfound));

        builder.setPositiveButton(this.getText(R.string.serialnumber_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                final Intent intent = new Intent(serialnumber.this, addserialnumber.class);
                startActivity(intent);
            }
        });
        builder.setNegativeButton(this.getText(R.string.serialnumber_reject), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies every string into a new array in order and keeps them as strings. An empty input
     * gives an empty array, and each call returns a separate array even for the same input.
     */
    public JSONArray toJsonArray(String[] lote) {
        JSONArray JSONArray = new JSONArray();
        for (int i = 0; i < lote.length; ++i) {
            JSONArray.put(lote[i]);
        }
        return JSONArray;
    }

    /**
     * Click handler. Resetting retryCount gives each new search the full number of retries.
     */
    public void find(@NonNull View view) {

        retryCount = 0;

        // Verify if the serial number is invalid
        if (serialText.length() != 10) {
            alertText.setText(getString(R.string.serialnumber_alert_characters));
            alertText.setVisibility(View.VISIBLE);
            serialTitle.setTextColor(Color.RED);

        } else {

            // The alert text doubles as a loading message while the request runs. The result paths
            // or onResume hide it again.
            loadingSpinner.setVisibility(View.VISIBLE);
            alertText.setText(getString(R.string.serialnumber_errorloading));
            alertText.setVisibility(View.VISIBLE);
            // Restores the title colour in case an earlier invalid entry turned it red.
            serialTitle.setTextColor(getResources().getColor(R.color.weg));

            requestCharacteristics();


        }

    }

    /**
     * Click handler that hides the soft keyboard, using the window token of the clicked view.
     */
    public void hideKeyboard(@NonNull View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Click handler that skips the lookup and opens addserialnumber directly.
     */
    public void notweg(@NonNull View view) {
        Intent intent = new Intent(serialnumber.this, addserialnumber.class);
        startActivity(intent);
    }

    /**
     * Opens motor_asset_name in place of the default back behaviour, because super is not called.
     */
    public void onBackPressed() {
        Intent intent = new Intent(serialnumber.this, motor_asset_name.class);
        startActivity(intent);
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.serialnumber);
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte and formats the rest as six hex digits for the HTML font tag.
        // For example, 0xFF1A2B3C becomes #1A2B3C.
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.serialnumber_serialnumber) + "</font>"));

        // The API client is set up here, before find can send any request.
        API.initialize(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // Must come before the prefill below and before any request, because both read shared data
        // through appState.
        appState = (global_variables) getApplication();

        serialText = findViewById(R.id.serialText);

        alertText = findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);

        serialTitle = findViewById(R.id.serialTitle);
        serialTitle.setTextColor(getResources().getColor(R.color.weg));

        loadingSpinner = findViewById(R.id.spinner);
        loadingSpinner.setVisibility(View.INVISIBLE);

        JSONObject machineData;
        // Prefills the field from a previously stored machine.characteristics.serialNumber. A
        // missing machine or characteristics entry is silently ignored.
        try {
            machineData = appState.getData().getJSONObject("machine");
            JSONObject characteristics = machineData.getJSONObject("characteristics");
            if (!characteristics.isNull("serialNumber")) {
                serialText.setText(characteristics.getString("serialNumber"));
            }
        } catch (Exception ignored) {
        }


    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up button behaves the same as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancelling here stops a pending retry while the screen is not visible. onResume does not
        // restart it, so the user has to search again.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected void onResume() {
        super.onResume();
        // Hides the progress indicators whenever the screen comes back, including after a
        // cancelled retry.
        alertText.setVisibility(View.INVISIBLE);
        loadingSpinner.setVisibility(View.INVISIBLE);

        JSONObject machine = appState.getData();

        try {

            // When app data has a top-level serialNumber, it replaces the field's text, including
            // any value onCreate prefilled from the machine characteristics.
            serialText.setText(machine.getString("serialNumber"));

        } catch (JSONException ignored) {
        }
    }

    /**
     * Click handler that opens the camera screen.
     */
    public void qrcode(@NonNull View view) {
        Intent intent = new Intent(serialnumber.this, camera.class);
        startActivity(intent);
    }
}
