/*
 * Asks for a gateway nickname, validates it, and stores it as "name" inside the "gateway" JSON
 * object that AddMacAddress put in global_variables, then opens SendGateway. onResume refills the
 * field from that stored name, so returning here shows the last accepted value. Validation
 * failures turn the title red and show the alert text, in the same way as AddMacAddress.
 */
package net.pelmevia.iot.app.CXE2Configuration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;

public class GatewayName extends AppCompatActivity {

    EditText nicknameField;

    global_variables appState;

    TextView alertView;
    TextView titleView;

    public void confirm(View view)
    {
        try{
            titleView.setTextColor(getResources().getColor(R.color.weg));
            alertView.setVisibility(View.INVISIBLE);
            String nickname = nicknameField.getText().toString();
            TextView view2 = null;
            if (nickname.length() != 0) {
                if (nickname.matches("[a-zA-Z0-9 ]*")) {
                    // Stores the name under the "gateway" key, where SendGateway later reads it as
                    // gatewayData.getString("name").
                    appState.getJsonData().getJSONObject("gateway").put("name", nicknameField.getText().toString());
                    Intent it = new Intent(this, SendGateway.class);
                    startActivity(it);
                    return;
                } else {
                    titleView.setTextColor(Color.RED);
                    alertView.setText(getString(R.string.cxe_configuration_alert_characters));
                    view2 = alertView;
                }
            } else {
                titleView.setTextColor(Color.RED);
                alertView.setText(getString(R.string.cxe_configuration_alert_nocharacter));
                view2 = alertView;
            }
            // Both failure branches assign view2, so it is non-null when this line runs.
            view2.setVisibility(View.VISIBLE);

        }catch (Exception e){
            e.printStackTrace();
            appState.reportError(this, e.toString());
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Back goes straight to AddMacAddress and skips FindWifi, without finishing this activity.
        Intent it = new Intent(this, AddMacAddress.class);
        startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_name2);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.cxe_configuration_gateway_name_tittle)  + "</font>"));

        titleView = findViewById(R.id.serialTitle);
        nicknameField = findViewById(R.id.nicknameText);

        alertView = findViewById(R.id.alertText);
        alertView.setVisibility(View.INVISIBLE);

        appState = (global_variables) getApplication();

        getSharedPreferences("User", MODE_PRIVATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The has check keeps getString from throwing on a first visit, before any name is
            // stored. A missing gateway object is only logged.
            if (appState.getJsonData().getJSONObject("gateway").has("name")) {
                nicknameField.setText(appState.getJsonData().getJSONObject("gateway").getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
