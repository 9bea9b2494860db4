/*
 * Collects a 12-character gateway identifier, checks it, and stores two values derived from it in
 * the shared global_variables state before opening FindWifi. onCreate wires the views and the
 * input filters. next validates the text in three nested checks, and each failure turns the title
 * red and shows one alert message. On success the gateway JSON object and the cassiaNetwork name
 * are written to the shared state, where FindWifi and GatewayName read them later.
 */
package net.pelmevia.iot.app.CXE2Configuration;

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

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

import org.json.JSONObject;

public class AddMacAddress extends AppCompatActivity {

    global_variables appState;

    TextView alertView;

    EditText macText;
    TextView titleView;

    /**
     * Takes the window token from whichever view is passed, so any view in this window can be used
     * to close the keyboard.
     */
    public void hideKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Checks run in order: length, then character set, then prefix, and only the first failing
     * check sets the alert text. Example: "CC1BE0A1B2C3" passes all three, stores gatewayId
     * "CXCC1BE0A1B2C3" and stores cassiaNetwork "cassia-A1B2C3".
     */
    public void next(View view)
    {
        try{
            // Resets the title colour and hides the alert first, so a message from an earlier
            // attempt does not linger after a retry.
            titleView.setTextColor(getResources().getColor(R.color.weg));
            alertView.setVisibility(View.INVISIBLE);
            TextView view2 = null;
            if (macText.getText().length() == 12) {
                // Only upper-case letters and digits pass. The AllCaps filter already upper-cases
                // typed letters, so this check mainly rejects spaces and punctuation.
                if (macText.getText().toString().matches("[A-Z0-9]*")) {
                    if (macText.getText().toString().startsWith("CC1BE0")) {
                        JSONObject gateway = new JSONObject();
                        gateway.put("gatewayId", "CX" + macText.getText().toString());
                        appState.putObject("gateway", gateway);

                        // replace removes the prefix, normally leaving the six characters after it
                        // as the suffix of the network name that FindWifi looks for.
                        String aux = macText.getText().toString().replace("CC1BE0", "");
                        appState.putString("cassiaNetwork", "cassia-" + aux);

                        Intent it = new Intent(this, FindWifi.class);
                        startActivity(it);
                        return;
                    } else {
                        titleView.setTextColor(Color.RED);
                        alertView.setText(getString(R.string.cxe_configuration_predicate_error));
                        view2 = alertView;
                    }
                } else {
                    titleView.setTextColor(Color.RED);
                    alertView.setText(getString(R.string.cxe_configuration_special_character_error));
                    view2 = alertView;
                }
            } else {
                titleView.setTextColor(Color.RED);
                alertView.setText(getString(R.string.cxe_configuration_character_error));
                view2 = alertView;
            }

            // Reached only after a failed check, and each of those branches assigned view2, so it
            // is non-null here.
            view2.setVisibility(View.VISIBLE);
        }catch(Exception e){
            e.printStackTrace();
            appState.reportError(this, e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Back opens the plant list as a new activity instead of popping the stack, and this
        // activity is not finished.
        Intent it = new Intent(this, wegnology_plants.class);
        startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_mac_address2);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte and formats the remaining RGB as six hex digits for the HTML
        // font tag, e.g. 0xFF336699 becomes "#336699".
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.cxe_configuration_mac_title) +"</font>"));

        titleView = findViewById(R.id.serialTitle);
        macText = findViewById(R.id.serialText);
        // AllCaps upper-cases letters as they are typed, and LengthFilter stops input at 12
        // characters, which matches the length check in next.
        InputFilter filter = new InputFilter.AllCaps();
        InputFilter lengthFilter = new InputFilter.LengthFilter(12);
        macText.setFilters(new InputFilter[]{filter, lengthFilter});

        appState = (global_variables) getApplication();

        alertView = findViewById(R.id.alertText);
        alertView.setVisibility(View.INVISIBLE);
    }

}
