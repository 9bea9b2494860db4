/*
 * Screen that collects a machine nickname, stores it as name in the machine object of the shared
 * JSON and continues to the serial-number screen. onCreate prefills the field with any stored
 * name.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONObject;

public class wegnology_gearbox_name extends androidx.appcompat.app.AppCompatActivity {

    global_variables globals;
    EditText nameText;
    TextView alertText;

    /**
     * An empty name shows alertText and stays on the screen. Otherwise the name is added to the
     * existing machine object, or to a new one if none is stored, and saved through putObject
     * before wegnology_gearbox_serial starts.
     */
    public void confirm(View view) {
        try {
            String nickname = nameText.getText().toString();
            if (nickname.length() == 0) {
                alertText.setVisibility(View.VISIBLE);
            } else {
                alertText.setVisibility(View.INVISIBLE);
                // This local globals hides the field of the same name; both refer to the
                // application object.
                global_variables globals = (global_variables) getApplication();
                JSONObject machine = new JSONObject();
                if (!globals.getJsonData().isNull("machine")) {
                    machine = globals.getJsonData().getJSONObject("machine");
                }
                machine.put("name", nickname);
                globals.putObject("machine", machine);
                startActivity(new Intent(this, wegnology_gearbox_serial.class));
            }
        } catch (Exception e) {
            globals.reportError(this,e.toString());
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)   getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_gearbox_name);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String color=String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The font tag wraps no text, so the action bar title is empty.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color+"  face=\"Times New Roman\">"+"</font>"));
        nameText = findViewById(R.id.nicknameText);

        alertText = findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);
        globals = (global_variables) getApplication();
        try {
            // If a machine has no name, getString throws; the exception is caught and printed, and
            // the field stays empty.
            if (!globals.getJsonData().isNull("machine")) {
                String _name = globals.getJsonData().getJSONObject("machine").getString("name");
                nameText.setText(_name);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
