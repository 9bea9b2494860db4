/*
 * Lets the user choose the motor application for the machine being configured, from a picker
 * dialog or as free text under "other", and saves the choice into the "tags" of the shared
 * "machine" JSON held by the application object. onCreate and onResume read the stored tag back to
 * preselect the label and switch the layout. The picker and the preselection both go through
 * buildApplicationList, whose index order the picker's values depend on. selectApplication writes
 * list keys immediately, while confirm writes free text and then moves on to the fed-by-inverter
 * screen. Back always opens the serial screen.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_gearbox_application extends AppCompatActivity {

    /**
     * The text and description views are toggled as a group by updateVisibility, and
     * applicationLabel turns red when confirm finds nothing chosen.
     */
    TextView applicationText, applicationLabel, otherError, description;
    EditText otherText;
    Button otherConfirmButton;
    Button confirmButton;
    /**
     * The "machine" object taken from the shared JSON; its "tags" object is changed in place and
     * then written back with putObject.
     */
    JSONObject machine;
    /**
     * The most recently built list; position i here is picker value i + 1, so it must be rebuilt
     * before each dialog opens.
     */
    JSONArray applications;
    global_variables globalVariables;

    /**
     * Builds a fresh array of {name, key} objects: 36 fixed applications sorted by their localized
     * names, then "other" appended as the last entry. If any step throws, the error is reported
     * and the entries added so far are returned.
     */
    public JSONArray buildApplicationList(){
        JSONArray apps = new JSONArray();
        try{
            JSONObject b = new JSONObject();
            b.put("name", getString(R.string.application_pump));
            b.put("key", "motor_appl_pump");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_ventilation));
            b.put("key", "motor_appl_ventilation");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_compressor));
            b.put("key", "motor_appl_compressor");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_mill));
            b.put("key", "motor_appl_mill");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_crusher));
            b.put("key", "motor_appl_crusher");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_electric_hoist));
            b.put("key", "motor_appl_electric_hoist");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_lift));
            b.put("key", "motor_appl_lift");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_centrifuge_pump));
            b.put("key", "motor_appl_centrifuge_pump");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_electric_vehicle));
            b.put("key", "motor_appl_electric_vehicle");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_mixer));
            b.put("key", "motor_appl_mixer");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_beater));
            b.put("key", "motor_appl_beater");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_plucker));
            b.put("key", "motor_appl_plucker");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_cutting_disc));
            b.put("key", "motor_appl_cutting_disc");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_injection_machine));
            b.put("key", "motor_appl_injection_machine");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_roller_table));
            b.put("key", "motor_appl_roller_table");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_laminator));
            b.put("key", "motor_appl_laminator");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_loom));
            b.put("key", "motor_appl_loom");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_conveyor));
            b.put("key", "motor_appl_conveyor");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_washing_machine));
            b.put("key", "motor_appl_washing_machine");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_bottle_making_machine));
            b.put("key", "motor_appl_bottle_making_machine");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_folding_machine));
            b.put("key", "motor_appl_folding_machine");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_air_conditioning));
            b.put("key", "motor_appl_air_conditioning");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_winding_machine));
            b.put("key", "motor_appl_winding_machine");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_wire_drawner));
            b.put("key", "motor_appl_wire_drawner");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_centrifuge));
            b.put("key", "motor_appl_centrifuge");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_press));
            b.put("key", "motor_appl_press");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_crane));
            b.put("key", "motor_appl_crane");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_bridge_crane));
            b.put("key", "motor_appl_bridge_crane");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_pumpjack));
            b.put("key", "motor_appl_pumpjack");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_woodchipper));
            b.put("key", "motor_appl_woodchipper");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_cooling_tower));
            b.put("key", "motor_appl_cooling_tower");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_wrapping_machine));
            b.put("key", "motor_appl_wrapping_machine");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_exhauster));
            b.put("key", "motor_appl_exhauster");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_automatic_pulley));
            b.put("key", "motor_appl_automatic_pulley");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_silo));
            b.put("key", "motor_appl_silo");
            apps.put(b);
            b = new JSONObject();
            b.put("name", getString(R.string.application_winch));
            b.put("key", "motor_appl_winch");
            apps.put(b);

            // sort alphabetically by name; "other" is appended last
            JSONObject temp;
            // Exchange sort: each position i ends up holding the smallest remaining name.
            // String.compareTo compares UTF-16 code units, so the order is case-sensitive and
            // follows the current locale's strings, not the keys.
            for (int i = 0; i < apps.length(); i++) {
                for (int j = i + 1; j < apps.length(); j++) {
                    if (apps.getJSONObject(i).getString("name").compareTo(apps.getJSONObject(j).getString("name")) > 0) {
                        temp = apps.getJSONObject(i);
                        apps.put(i, apps.getJSONObject(j));
                        apps.put(j, temp);
                    }
                }
            }

            // Appended after sorting so that "other" always stays last, whatever the locale.
            b = new JSONObject();
            b.put("name", getString(R.string.application_other));
            b.put("key", "motor_appl_other");
            apps.put(b);
        }catch (Exception e){
            globalVariables.reportError(this, e.toString());
        }

        return apps;
    }

    /**
     * Shows entry i of applications and, for any entry except "other", stores its key as the
     * machine's application tag and saves the machine. For "other" the tag is left as it was,
     * because confirm stores the typed text later. The layout is then switched to match the key.
     */
    public void selectApplication(int i) {
        try{
            JSONObject jsonObj = applications.getJSONObject(i);
            applicationText.setText(jsonObj.getString("name"));
            ((global_variables) getApplication()).getJsonData();
            // The check compares display names, so it relies on the localized "other" string
            // matching the entry built in buildApplicationList.
            if(!jsonObj.getString("name").equals(getString(R.string.application_other))){
                machine.getJSONObject("tags").put("application", jsonObj.getString("key"));
                globalVariables.putObject("machine", machine);
            }
            // get the diff visibilities
            updateVisibility(jsonObj.getString("key"));
        }catch (Exception e){
            e.printStackTrace();
            globalVariables.reportError(this, e.toString());
        }
    }

    /**
     * The "other" key shows the free-text field and its own confirm button and hides the normal
     * confirm and description. Any other key does the reverse. Both branches hide the error text,
     * so switching the selection clears an old error.
     */
    public void updateVisibility(String key){
        if(key.equals("motor_appl_other")){
            otherConfirmButton.setVisibility(View.VISIBLE);
            otherText.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            description.setVisibility(View.INVISIBLE);
            otherError.setVisibility(View.INVISIBLE);
        }else{
            otherError.setVisibility(View.INVISIBLE);
            otherConfirmButton.setVisibility(View.INVISIBLE);
            otherText.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds applications and opens a dialog with a NumberPicker over the sorted names. Moving
     * the wheel selects an entry at once, so the stored tag changes before OK is pressed.
     */
    public void applicationButton(View view) {
        try{
            final NumberPicker numberPicker = new NumberPicker(this);
            applications = new JSONArray();
            applications = buildApplicationList();

            String[] charac = new String[applications.length()];
            for (int i = 0; i < applications.length(); i++) {
                charac[i] = applications.getJSONObject(i).getString("name");
            }
            Log.d("motor_Characteristics", "charac: " + charac[1]);
            // Picker values run from 1 to the list length. With 37 entries, value 1 maps to index
            // 0 and value 37 maps to index 36, which is "other".
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(charac.length);
            numberPicker.setDisplayedValues(charac);
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int i, int j) {
                    // The listener's last argument is the new value, shifted down by one to index
                    // applications.
                    selectApplication(j - 1);
                }
            });
            final AlertDialog.Builder alert = new AlertDialog.Builder(this).setView(numberPicker);
            alert.setTitle(getString(R.string.application_application));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // select default application when empty
                    dialogInterface.dismiss();
                    // The change listener fires only when the wheel moves, so pressing OK straight
                    // away would choose nothing. In that case index 0, the first name in sorted
                    // order, is chosen, but only if no application is shown yet.
                    if(applicationText.getText().length() == 0){
                        selectApplication(0);
                    }
                }
            });
            alert.show();
        }catch (Exception e){
            globalVariables.reportError(this, e.toString());
        }
    }

    /**
     * For "other", the free text must not be empty. It replaces the application tag, the machine
     * is saved, and the fed-by-inverter screen opens. For a list entry, the key was already saved
     * by selectApplication, so only a non-empty label is needed to move on. An empty field or
     * label turns the label red, and for "other" the error text is shown too.
     */
    public void confirm(View view) throws JSONException {
        // The label's CharSequence is compared with the String for "other". This picks the
        // free-text branch only when the label's text equals that String.
        if (applicationText.getText().equals(getString(R.string.application_other))) {
            if (otherText.getText().length() != 0) {
                otherError.setVisibility(View.INVISIBLE);
                applicationLabel.setTextColor(getResources().getColor(R.color.weg));
                machine.getJSONObject("tags").put("application", otherText.getText().toString());
                globalVariables.putObject("machine", machine);
                Intent at = new Intent(this, wegnology_gearbox_fed_by_inverter.class);
                startActivity(at);
            } else {
                if (otherText.getText().toString().matches("")) {
                    applicationLabel.setTextColor(Color.RED);
                }
                otherError.setVisibility(View.VISIBLE);
            }
        } else {
            if (applicationText.getText().length() != 0) {
                applicationLabel.setTextColor(getResources().getColor(R.color.weg));
                Intent at = new Intent(this, wegnology_gearbox_fed_by_inverter.class);
                startActivity(at);
            } else {
                if (applicationText.getText().toString().matches("")) {
                    applicationLabel.setTextColor(Color.RED);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        globalVariables.getJsonData();
        Intent at = new Intent(wegnology_gearbox_application.this, wegnology_gearbox_serial.class);
        startActivity(at);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_gearbox_application);
        // Masks out the alpha byte and formats the remaining RGB as six hex digits. For example,
        // 0xFF336699 becomes "#336699", which the HTML font tag in the title then uses.
        String cor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        getSupportActionBar().setTitle((Html.fromHtml("<font color=" + cor + "  face=\"Times New Roman\">" + getString(R.string.application_application) + "</font>")));
        otherError = findViewById(R.id.otherError);
        applicationText = findViewById(R.id.applicationText);
        applicationLabel = findViewById(R.id.applicationLabel);
        otherText = findViewById(R.id.otherText);
        description = findViewById(R.id.description);
        confirmButton = findViewById(R.id.confirm);
        otherConfirmButton = findViewById(R.id.otherConfirm);

        // The Application object holds the shared JSON that all of the configuration screens read
        // and write.
        globalVariables = (global_variables) getApplication();
        try{
            machine = globalVariables.getJsonData().getJSONObject("machine");
            // preselect Application
            String application = globalVariables.getJsonData().getJSONObject("machine").getJSONObject("tags").getString("application");
            applications = buildApplicationList();
            // Looks for the stored key among the list keys; a match shows that entry's localized
            // name and sets the layout for it.
            for (int i = 0; i < applications.length(); i++) {
                if(application.equals(applications.getJSONObject(i).getString("key"))){
                    applicationText.setText(applications.getJSONObject(i).getString("name"));
                    updateVisibility(application);
                }
            }

            // A stored value without "motor_appl" can only be text typed under "other", so it goes
            // back into the free-text field with the "other" layout.
            if(!application.contains("motor_appl")){
                applicationText.setText(getString(R.string.application_other));
                otherText.setText(application);
                updateVisibility("motor_appl_other");
            }
        }catch(Exception e){
            e.printStackTrace();
            // With no usable stored tag, the label stays empty and the normal (non-other) layout
            // is shown. The pump key is only used to pick that layout and is not saved.
            updateVisibility("motor_appl_pump");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button behaves like Back.
        switch (item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloads machine so that later edits change the current shared object and not the one
            // read when the activity was created.
            machine = globalVariables.getJsonData().getJSONObject("machine");
            // preselect Application
            String application = globalVariables.getJsonData().getJSONObject("machine").getJSONObject("tags").getString("application");
            applications = buildApplicationList();
            for (int i = 0; i < applications.length(); i++) {
                if (application.equals(applications.getJSONObject(i).getString("key"))) {
                    applicationText.setText(applications.getJSONObject(i).getString("name"));
                    updateVisibility(application);
                }
            }

            // Same rule as in onCreate: a value without the "motor_appl" prefix is treated as free
            // text for "other".
            if (!application.contains("motor_appl")) {
                applicationText.setText(getString(R.string.application_other));
                otherText.setText(application);
                updateVisibility("motor_appl_other");
            }
        }catch(Exception e) {
            e.printStackTrace();
            // Falls back to the normal layout when the stored data can't be read, just as onCreate
            // does.
            updateVisibility("motor_appl_pump");
        }
    }
}
