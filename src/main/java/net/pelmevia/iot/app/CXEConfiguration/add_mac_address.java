/*
 * Collects a gateway serial from the user, checks it, and starts the Wi-Fi search screen. onCreate
 * limits the input field to 12 characters and forces letters to upper case. next then checks, in
 * order, the exact length, that only A-Z and 0-9 occur, and a fixed six-character prefix, showing
 * a different alert for each failure. On success it stores a gateway JSON object and a derived
 * network name in the shared application object, which the later setup screens read. Back
 * navigation opens the plants list screen.
 */
package net.pelmevia.iot.app.CXEConfiguration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

import org.json.JSONObject;

public class add_mac_address extends androidx.appcompat.app.AppCompatActivity {

    TextView titleText;
    EditText serialInput;
    global_variables app;
    TextView alertText;



public void hideKeyboard(View view) {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
}






    /**
     * Each call first resets the title color and hides the alert, so an earlier error does not
     * linger; only the first failing check shows its message.
     */
    public void next(View view) {



        try {
            titleText.setTextColor(getResources().getColor(R.color.weg));
            alertText.setVisibility(View.INVISIBLE);
            // The input filter already caps the text at 12 characters, so this check in practice
            // rejects only shorter input.
            if(serialInput.getText().length()==12){
                // The pattern also matches an empty string because of the *, but the length check
                // above already guarantees 12 characters here.
                if (serialInput.getText().toString().matches("[A-Z0-9]*")) {
                    if (serialInput.getText().toString().startsWith("CC1BE0")) {
                        JSONObject gateway=new JSONObject();

                        // The stored id is the serial with CX in front, e.g. CC1BE0A1B2C3 becomes
                        // CXCC1BE0A1B2C3; send_gateway later sends it as the serial number tag.
                        gateway.put("gatewayId","CX"+serialInput.getText().toString());
                        app.putObject("gateway",gateway);
                        // The gateway's Wi-Fi network is named after the serial without its prefix
                        String serialNumber=serialInput.getText().toString();
                        serialNumber=serialNumber.replace("CC1BE0","");
                        // For CC1BE0A1B2C3 the stored name is the fixed network prefix followed by
                        // A1B2C3; find_wifi compares scanned SSIDs against this value exactly.
                        app.putString("cassiaNetwork","cassia-"+serialNumber);


                        Intent g= new Intent(this,find_wifi.class);
                        startActivity(g);



                    } else {
                        titleText.setTextColor(Color.RED);
                        alertText.setText(getString(R.string.cxe_configuration_predicate_error));
                        alertText.setVisibility(View.VISIBLE);

                    }
                }else{
                    titleText.setTextColor(Color.RED);
                    alertText.setText(getString(R.string.cxe_configuration_special_character_error));
                    alertText.setVisibility(View.VISIBLE);

                }




            }else{
                titleText.setTextColor(Color.RED);
                alertText.setText(getString(R.string.cxe_configuration_character_error));
                alertText.setVisibility(View.VISIBLE);

            }

        } catch (Exception e) {
            // A failure here, such as a JSONException from put, is printed and handed to the
            // application's error reporter instead of crashing the screen.
            e.printStackTrace();
            app.reportError(this,e.toString());
        }

    }

    @Override
    public void onBackPressed() {

        Intent i= new Intent(this, wegnology_plants.class);
        startActivity(i);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mac_address);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte so only the 24-bit RGB value goes into the HTML font color,
        // e.g. 0xFF336699 becomes #336699.
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor + "  face=\"Times New Roman\">" + getString(R.string.cxe_configuration_mac_title) + "</font>"));
        titleText = (TextView) findViewById(R.id.serialTitle);
        serialInput = (EditText) findViewById(R.id.serialText);
        // AllCaps converts typed letters, so lowercase input still passes the A-Z check in next;
        // LengthFilter stops input past 12 characters.
        serialInput.setFilters(new InputFilter[] {new InputFilter.AllCaps() , new InputFilter.LengthFilter(12)});

         app = (global_variables)getApplication();

        alertText = (TextView)findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);


        getSharedPreferences("User", MODE_PRIVATE);




    }








}
