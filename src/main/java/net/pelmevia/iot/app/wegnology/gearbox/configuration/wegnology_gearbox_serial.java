/*
 * An Android screen that takes a gearbox serial number, looks it up through the API singleton, and
 * stores the returned machine data in the shared JSON held by the application object. find()
 * checks the input and starts lookupSerialNumber(). On a 404 or 500 reply, a fresh TimerTask is
 * scheduled three seconds out; it posts back through the handler, stops its timer and looks the
 * serial up again until the retry budget runs out. A 200 reply opens a confirm dialog, and
 * confirming it merges the data into the machine's tags and moves to the application screen.
 * onPause stops any pending retry, and onCreate and onResume refill the field from stored tags.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

public class wegnology_gearbox_serial extends AppCompatActivity {

    private global_variables globals;
    EditText serialEditText;
    TextView alertText;
    TextView serialTitle;
    ProgressBar loadingSpinner;
    /**
     * Rebuilt by createPollTask() before every scheduling, because a Java TimerTask that was
     * already scheduled cannot be scheduled again.
     */
    TimerTask pollTask;
    Timer pollTimer;
    /**
     * Counts lookups since the last find() tap; the first lookup makes it 1, and the 404/500
     * branches give up once it exceeds 5, so at most six lookups run per tap.
     */
    int retryCount;
    /**
     * Created with the activity, so its runnables run on the UI thread rather than the Timer's
     * background thread.
     */
    final Handler handler = new Handler();

    public void lookupSerialNumber() {
        // Incremented before the request so the callback's retry checks see the count including
        // this call.
        retryCount++;
        API.getInstance().getGearboxBySerialNumber(serialEditText.getText().toString(), new API.ResponseCallback<JSONObject>() {

            @Override
            public void onResult(JSONObject object) {
                try {

                    int statusCode = object.getInt("statusCode");
                    Log.e("STATUSCODE", "Status code: " + statusCode);

                    switch (statusCode) {
                        case 200:
                            JSONObject data = object.getJSONObject("data");
                            showConfirmDialog(data);
                            break;
                        case 401:
                            // A 401 reply leaves the lookup and opens the welcome screen.
                            Intent A = new Intent(wegnology_gearbox_serial.this, welcome.class);
                            startActivity(A);
                            break;

                        case 404:
                            // Trace: calls one to five reschedule, and on the sixth call the count
                            // is 6, so the not-found dialog appears and the loading indicators are
                            // hidden.
                            if (retryCount > 5) {
                                showNotFoundDialog();
                                alertText.setVisibility(View.INVISIBLE);
                                loadingSpinner.setVisibility(View.INVISIBLE);
                                break;
                            } else {
                                createPollTask();
                                // The old timer is cancelled before being replaced, so two timers
                                // never fire for the same search.
                                if (pollTimer != null) pollTimer.cancel();
                                pollTimer = new Timer();
                                // Although scheduled at a 3-second period, the task cancels its
                                // own timer on its first run, so it effectively fires once.
                                pollTimer.schedule(pollTask, 3 * 1000, 3 * 1000);
                                break;
                            }
                        case 500:
                            if (retryCount > 5) {
                                showNotFoundDialog();
                                alertText.setVisibility(View.INVISIBLE);
                                loadingSpinner.setVisibility(View.INVISIBLE);
                                break;
                            } else {
                                createPollTask();
                                if (pollTimer != null) pollTimer.cancel();
                                pollTimer = new Timer();
                                pollTimer.schedule(pollTask, 3 * 1000, 3 * 1000);
                                break;
                            }


                        case 501:
                        case 502:
                        case 510:
                            // getString coerces the numeric status code to text; if the reply has
                            // no "function" field, this throws and the outer catch reports the
                            // exception instead of showing a dialog.
                            String erroriot = getString(R.string.error) + " " + object.getString("statusCode") + "-" + object.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(wegnology_gearbox_serial.this, erroriot);
                            break;
                        default:
                            String error = getString(R.string.error) + " " + object.getString("statusCode") + "-" + object.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(wegnology_gearbox_serial.this, error);
                            break;

                    }
                } catch (Exception e) {
                    // Any JSON error in the reply, including a missing "statusCode" or "data",
                    // ends up here and stops retries for this search.
                    globals.reportError(wegnology_gearbox_serial.this, e.toString());
                    e.printStackTrace();
                }
            }

        });
    }

    public void createPollTask() {
        pollTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // The timer is cancelled and cleared before the next lookup, so a 404 or
                        // 500 reply to that lookup starts from a null timer.
                        if (pollTimer != null) {
                            pollTimer.cancel();       //Terminates this timer,discarding any currently scheduled tasks.
                            pollTimer.purge();
                            pollTimer = null;
                        }
                        lookupSerialNumber();
                    }
                });
            }
        };
    }

    public void showConfirmDialog(JSONObject machineInfo) {
        try {

            // The data object must hold "stages", "outputSpeed" and "oil"; a missing one throws
            // and the outer catch shows an error instead of the dialog.
            String resultText = getString(R.string.wegnology_serialnumber_alertdesc1) + ": " + "\n";
            resultText += getString(R.string.wegnology_serialnumber)+ ": " + serialEditText.getText().toString() +"\n\n";
            resultText += getString(R.string.wegnology_stages) + ": " + machineInfo.getString("stages") + "\n";
            resultText += getString(R.string.wegnology_output_speed) + ": " + machineInfo.getString("outputSpeed") + "\n";
            resultText += getString(R.string.wegnology_oil) + ": " + machineInfo.getString("oil") + "\n\n";
            resultText += getString(R.string.wegnology_serialnumber_alertdesc2);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.wegnology_serialnumber_alerttitle);
            builder.setMessage(resultText);
            builder.setPositiveButton(getText(R.string.serialnumber_confirm),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                JSONObject machine = new JSONObject();
                                // Missing "machine" or "tags" entries start as empty objects, so a
                                // first confirmation still builds the full structure.
                                if (!globals.getJsonData().isNull("machine")) {
                                    machine = globals.getJsonData().getJSONObject("machine");
                                }
                                JSONObject tags = new JSONObject();
                                if (!machine.isNull("tags")) {
                                    tags = machine.getJSONObject("tags");
                                }

                                // Every key in the returned data is copied into tags, overwriting
                                // any existing tag with the same name and leaving other tags
                                // untouched.
                                for (Iterator<String> iter = machineInfo.keys(); iter.hasNext(); ) {
                                    String key = iter.next();
                                    tags.put(key, machineInfo.get(key));
                                }

                                machine.put("tags", tags);

                                // The merged machine object is written back to the globals before
                                // the next screen starts, so that screen can read it.
                                globals.putObject("machine", machine);

                                Intent A = new Intent(wegnology_gearbox_serial.this, wegnology_gearbox_application.class);
                                startActivity(A);
                            } catch (Exception e) {
                                // Indicators are hidden so the screen does not keep looking busy
                                // after a failed merge.
                                loadingSpinner.setVisibility(View.INVISIBLE);
                                alertText.setVisibility(View.INVISIBLE);
                                globals.showErrorDialog(wegnology_gearbox_serial.this, getString(R.string.serialnumber_errorformat));
                                e.printStackTrace();
                            }
                        }
                    });
            builder.setNegativeButton(getText(R.string.serialnumber_reject),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Rejecting only clears the indicators; the user can edit the serial
                            // and tap find again.
                            loadingSpinner.setVisibility(View.INVISIBLE);
                            alertText.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                        }
                    });
            // The reply can arrive after the user has left the screen, so the dialog is shown only
            // while the activity is not finishing.
            if (!isFinishing()) {
                builder.create().show();
            }
        } catch (Exception e) {
            loadingSpinner.setVisibility(View.INVISIBLE);
            alertText.setVisibility(View.INVISIBLE);
            globals.showErrorDialog(wegnology_gearbox_serial.this, getString(R.string.serialnumber_errorformat));
            e.printStackTrace();
        }
    }

    public void showNotFoundDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Ops");
        builder.setMessage(getText(R.string.serialnumber_notfound));
        builder.setPositiveButton(getText(R.string.serialnumber_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Confirming sends the user to the screen for adding a serial number;
                        // rejecting leaves them here.
                        Intent A = new Intent(wegnology_gearbox_serial.this,addserialnumber.class);
                        startActivity(A);
                    }
                });
        builder.setNegativeButton(getText(R.string.serialnumber_reject),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    public void find(View view) {

        // Each tap gets a fresh retry budget, even if an earlier search ran out of retries.
        retryCount = 0;

        // length() counts characters in the field, so input such as "12345" only shows the warning
        // and sends no request.
        if (serialEditText.length() < 6) {
            alertText.setText(getString(R.string.serialnumber_alert_characters));
            alertText.setVisibility(View.VISIBLE);
            serialTitle.setTextColor(Color.RED);

        } else {

            loadingSpinner.setVisibility(View.VISIBLE);
            alertText.setText(getString(R.string.serialnumber_errorloading));
            alertText.setVisibility(View.VISIBLE);
            // Resets the title colour that a previous too-short attempt turned red.
            serialTitle.setTextColor(getResources().getColor(R.color.weg));

            lookupSerialNumber();
        }

    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // The window token comes from the given view; the flags value 0 means no extra hide
        // conditions.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the default back handling never runs; back always opens the name
        // screen instead.
        Intent A = new Intent(wegnology_gearbox_serial.this, wegnology_gearbox_name.class);
        startActivity(A);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_gearbox_serial);

        //TÍTULO DA PÁGINA
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte: a colour of 0xFF336699 becomes "#336699".
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        Spanned text;
        // The font tag wraps no text, so the action bar title is set to empty styled text.
        text = Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\"></font>");
        getSupportActionBar().setTitle(text);

        // Initialized here, before any find() tap can issue a lookup.
        API.initialize(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        globals = ((global_variables) this.getApplication());
        serialEditText = (EditText) findViewById(R.id.serialText);
        alertText = (TextView) findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);
        serialTitle = (TextView) findViewById(R.id.serialTitle);
        serialTitle.setTextColor(getResources().getColor(R.color.weg));
        loadingSpinner = (ProgressBar) findViewById(R.id.spinner);
        loadingSpinner.setVisibility(View.INVISIBLE);

        // A missing machine or tags entry throws and is ignored, leaving the field empty on a
        // first visit.
        try {
            JSONObject machine = globals.getJsonData().getJSONObject("machine");
            JSONObject characteristics = machine.getJSONObject("tags");
            if (!characteristics.isNull("serialNumber")) {
                serialEditText.setText(characteristics.getString("serialNumber"));
            }
        } catch (Exception e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            // The toolbar home arrow follows the same route as the back button.
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Stops any pending retry so no lookup fires while the screen is paused; retryCount is
        // kept until the next find() tap.
        if (pollTimer != null) {
            pollTimer.cancel();       //Terminates this timer,discarding any currently scheduled tasks.
            pollTimer.purge();
            pollTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Indicators are hidden because onPause cancelled any retry in progress, so no search is
        // running on return.
        alertText.setVisibility(View.INVISIBLE);
        loadingSpinner.setVisibility(View.INVISIBLE);

        //Armazenar o número de série no textbox
        try {
            JSONObject machine = globals.getJsonData().getJSONObject("machine");
            Log.e("machine", machine + "");
            JSONObject characteristics = machine.getJSONObject("tags");
            Log.e("charac", characteristics + "");
            //SE NÃO ESTIVER VAZIO
            if (!characteristics.isNull("serialNumber")) {
                // A stored serial replaces whatever was typed before the screen was paused.
                serialEditText.setText(characteristics.getString("serialNumber"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
