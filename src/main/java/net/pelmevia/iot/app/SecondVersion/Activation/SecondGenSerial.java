/*
 * Takes a 10-character serial from the user, looks it up through the API and, on success, writes
 * the returned serial, an address derived from it and the typed product id into the shared
 * global_variables data. It then opens qrcodemain or SecondGenFindCostumer, depending on a flag in
 * that data. A 401 response returns to welcome, while 404 and other codes show error dialogs. A
 * value stored in the shared data under serialCode is copied into the input field on resume and
 * then removed.
 */
package net.pelmevia.iot.app.SecondVersion.Activation;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;
import java.util.Timer;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenPairMannualy;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.qrcodemain;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenSerial extends AppCompatActivity {
    EditText serialInput; //Edit-text field for serial number

    TextView serialTitle; //TextView with the serial number title
    TextView alertText; //TextView with alert messages
    ProgressBar spinner; //Spinner to show to the user that the system is working

    Timer timer;
    private final Handler handler = new Handler();

    private global_variables globalVariables;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_serial);

        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // The alpha byte is masked off so the colour prints as six hex digits, for example
        // 0xFF336699 becomes #336699, for the HTML font tag.
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.second_gen_serialnumber) + "</font>"));

        API.initialize(this);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); //Keep keyboard hidden

        globalVariables = (global_variables) getApplication(); //Call global variables

        //Define layout objects
        serialInput = (EditText) findViewById(R.id.serialText);
        alertText = (TextView) findViewById(R.id.alertText);
        serialTitle = (TextView) findViewById(R.id.serialTitle);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        Button button = (Button) findViewById(R.id.noSerial);

        alertText.setVisibility(View.INVISIBLE); //set alert message invisible
        serialTitle.setTextColor(getResources().getColor(R.color.weg)); //set serial number title to standard color
        spinner.setVisibility(View.INVISIBLE); //set spinner invisible
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Back always opens choose_device, and super is not called, so this activity is not finished
     * and stays beneath it.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(this, choose_device.class);
        this.startActivity(myIntent);
    }

    /**
     * Stops and clears the timer if one exists, so nothing scheduled on it runs while paused.
     */
    @Override
    protected void onPause(){
        super.onPause();
        //Close timer
        if (timer != null){
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        alertText.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);

        globalVariables.getJsonData();

        try {
            // getString throws when serialCode is absent, so the usual case ends in the catch; a
            // present value fills the field once and is removed so it does not refill on the next
            // resume.
            if (globalVariables.getJsonData().getString("serialCode") != null) {
                serialInput.setText(globalVariables.getJsonData().getString("serialCode"));
                globalVariables.removeJsonKey("serialCode");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void qrcode (View view) {
        Intent myIntent = new Intent(this, SecondGenerationQRCode.class);
        this.startActivity(myIntent);
    }

    public void find(View view) {
        // Only input of exactly 10 characters reaches the API; any other length shows the alert
        // and turns the title red.
        if (serialInput.length() == 10) {
            spinner.setVisibility(View.VISIBLE);
            alertText.setText(getString(R.string.serialnumber_errorloading));
            alertText.setVisibility(View.VISIBLE);
            serialTitle.setTextColor(getResources().getColor(R.color.weg)); //set serial number title to standard color

            try {
                // The lookup is asynchronous; the spinner and loading text stay visible until
                // onResult hides them.
                API.getInstance2().getProductSerials(serialInput.getText().toString(), new API.ResponseCallback< JSONObject >() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            spinner.setVisibility(View.INVISIBLE);
                            alertText.setVisibility(View.INVISIBLE);

                            int statusCode = response.getInt("statusCode");

                            if (statusCode == 200) {
                                System.out.println(response);

                                JSONObject data = response.getJSONObject("data");
                                String serial = data.getString("serial");

                                System.out.println(serial);

                                globalVariables.putString("deviceType", "MCS006");
                                // The serial returned by the API, not the typed text, is stored;
                                // SecondGenFindMac compares it with each scanned MAC read
                                // backwards.
                                globalVariables.putString("deviceSerial", serial);

                                //get device address

                                String deviceAddress = serial.substring(10, 11) + serial.substring(11, serial.length()) + ":"
                                        + serial.substring(8, 9)  + serial.substring(9, 10) + ":" +
                                        serial.substring(6, 7)  + serial.substring(7, 8) + ":" +
                                        serial.substring(4, 5)  + serial.substring(5, 6) + ":" +
                                        serial.substring(2, 3)  + serial.substring(3, 4) + ":" +
                                        serial.substring(0, 1)  + serial.substring(1, 2);

                                // The address built above reverses the serial two characters at a
                                // time, so A1B2C3D4E5F6 gives F6:E5:D4:C3:B2:A1. Everything from
                                // index 11 on lands in the first group, and a serial shorter than
                                // 11 characters throws into the catch below.
                                System.out.println(deviceAddress);
                                globalVariables.putString("deviceAddress", deviceAddress.toUpperCase(Locale.ROOT));
                                // The typed input is kept as productId, which SecondGenFindMac
                                // later sends in the activation request.
                                globalVariables.putString("productId", serialInput.getText().toString());


                                // Only the presence of isConfigNewGen matters: if present,
                                // qrcodemain opens; otherwise SecondGenFindCostumer does.
                                Intent myIntent = new Intent(SecondGenSerial.this, globalVariables.getJsonData().has("isConfigNewGen") ? qrcodemain.class : SecondGenFindCostumer.class);
                                SecondGenSerial.this.startActivity(myIntent);

                            } else if (statusCode == 401) {
                                Intent intent = new Intent(SecondGenSerial.this, welcome.class);
                                SecondGenSerial.this.startActivity(intent);
                            } else if (statusCode == 404){

                                String errorMessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function")
                                        + ": " + getString(R.string.serial_number_not_found);
                                globalVariables.showErrorDialog(SecondGenSerial.this, errorMessage);

                            } else {
                                String errorMessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function")
                                        + ": " + getString(R.string.erroriot);
                                globalVariables.showErrorDialog(SecondGenSerial.this, errorMessage);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }


        } else {
            alertText.setText(getString(R.string.serialnumber_alert_characters)); //set alert messages
            alertText.setVisibility(View.VISIBLE); //set alert message visible
            serialTitle.setTextColor(Color.RED); //set serial number title to red
        }


    }

    public void hideKeyboard(View view) {
        //Keep keyboard hidden
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Opens the manual pairing screen for users without a serial.
     */
    public void noSerial(View view) {
        Intent myIntent = new Intent(this, SecondGenPairMannualy.class);
        this.startActivity(myIntent);
    }
}
