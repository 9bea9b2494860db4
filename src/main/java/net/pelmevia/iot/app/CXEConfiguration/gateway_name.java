/*
 * Asks the user for a gateway name, adds it to the gateway object in shared app data, and then
 * opens the send screen. confirm rejects an empty name and any character other than letters,
 * digits and spaces, showing a separate alert for each case. onResume refills the field from a
 * name already set on the gateway object, so coming back from the send step shows the last entry.
 * Both confirm and onResume expect the gateway object that add_mac_address stores.
 */
package net.pelmevia.iot.app.CXEConfiguration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;
import org.json.JSONObject;

public class gateway_name extends androidx.appcompat.app.AppCompatActivity {

        TextView titleText;
        EditText nicknameInput;
        TextView alertText;
        global_variables app;



    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }





    /**
     * Resets the title color and hides the alert first, so only the result of the current attempt
     * is shown.
     */
    public void confirm(View view) {

        try {
            titleText.setTextColor(getResources().getColor(R.color.weg));
            alertText.setVisibility(View.INVISIBLE);
            String nickname = nicknameInput.getText().toString();

            // The empty case has to be checked first, because the pattern below also matches an
            // empty string.
            if (nickname.length() != 0) {
                if (nickname.matches("[a-zA-Z0-9 ]*")) {
                    // getJSONObject throws a JSONException when no gateway entry exists, and the
                    // catch below sends that to the error reporter.
                    JSONObject gateway = app.getJsonData().getJSONObject("gateway");
                    gateway.put("name", nicknameInput.getText().toString());
                    Intent g = new Intent(this, send_gateway.class);
                    startActivity(g);
                } else {
                    titleText.setTextColor(Color.RED);
                    alertText.setText(getString(R.string.cxe_configuration_alert_characters));
                    alertText.setVisibility(View.VISIBLE);


                }
            } else {
                titleText.setTextColor(Color.RED);
                alertText.setText(getString(R.string.cxe_configuration_alert_nocharacter));
                alertText.setVisibility(View.VISIBLE);

            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(this,e.toString());
        }


    }

    @Override
    public void onBackPressed() {

        // Back opens serial entry rather than the Wi-Fi search screen.
        Intent i= new Intent(this, add_mac_address.class);
        startActivity(i);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_name);

            getSupportActionBar().setElevation(0);
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
            String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
            getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor + "  face=\"Times New Roman\">" + getString(R.string.cxe_configuration_gateway_name_tittle) + "</font>"));

            titleText = (TextView) findViewById(R.id.serialTitle);
            nicknameInput = (EditText) findViewById(R.id.nicknameText);
            alertText = (TextView) findViewById(R.id.alertText);
            alertText.setVisibility(View.INVISIBLE);

            app = (global_variables) getApplication();



            getSharedPreferences("User", MODE_PRIVATE);
        }


    @Override
    public void onResume() {
        super.onResume();
        try {
            // has() avoids a JSONException when no name has been set yet; a missing gateway object
            // still throws and is only printed.
            if(app.getJsonData().getJSONObject("gateway").has("name")) {
                nicknameInput.setText(app.getJsonData().getJSONObject("gateway").getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
