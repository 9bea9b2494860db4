/*
 * Lets the user choose the motor's application from a picker dialog and stores the choice in the
 * shared configuration JSON under "motorApplication". buildApplicationList produces the entries (a
 * localized name plus a fixed key), sorted by name with Other last. The picker's 1-based value
 * maps to an index in that list, and each scroll goes straight through selectApplication to save
 * the key. Choosing Other saves nothing until confirm stores the typed text itself as the value,
 * which onCreate and onResume recognise by the missing "motor_appl" prefix and restore into the
 * Other field. showOtherFields switches between the standard and Other controls, and confirm moves
 * on to select_bearing.
 */
package net.pelmevia.iot.app.configuration;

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

public class application extends AppCompatActivity {

    TextView applicationText;
    TextView applicationLabel;
    TextView descriptionView;
    TextView otherErrorView;
    EditText otherText;
    Button confirmButton;
    Button otherConfirmButton;

    /**
     * Current picker value, 1-based, so index 0 in applicationsArray is value 1. Only
     * selectApplication updates it; the restore in onCreate and onResume leaves it alone, so the
     * picker opens at the first entry until a choice is made in this activity.
     */
    int selectedIndex = 1;

    /**
     * Application-wide object that owns the configuration JSON; it is assigned in onCreate and
     * used by every method that reads a value, saves a value or reports an error.
     */
    global_variables globals;
    /**
     * Latest list from buildApplicationList; selectApplication reads it by the picker index, so it
     * must be the same list the picker was filled from.
     */
    JSONArray applicationsArray;


    /**
     * Builds each entry as a JSON object with a display "name" from string resources and a stored
     * "key". The keys share the "motor_appl" prefix that onCreate and onResume use to tell a
     * listed choice from typed text. Any exception is reported through globals, and the list built
     * so far is returned.
     */
    public JSONArray buildApplicationList(){
        JSONArray applications = new JSONArray();
        try{
            // Create all
            JSONObject application = new JSONObject();
            application.put("name", getString(R.string.application_pump));
            application.put("key", "motor_appl_pump");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_ventilation));
            application.put("key", "motor_appl_ventilation");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_compressor));
            application.put("key", "motor_appl_compressor");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_mill));
            application.put("key", "motor_appl_mill");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_crusher));
            application.put("key", "motor_appl_crusher");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_electric_hoist));
            application.put("key", "motor_appl_electric_hoist");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_lift));
            application.put("key", "motor_appl_lift");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_centrifuge_pump));
            application.put("key", "motor_appl_centrifuge_pump");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_electric_vehicle));
            application.put("key", "motor_appl_electric_vehicle");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_mixer));
            application.put("key", "motor_appl_mixer");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_beater));
            application.put("key", "motor_appl_beater");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_plucker));
            application.put("key", "motor_appl_plucker");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_cutting_disc));
            application.put("key", "motor_appl_cutting_disc");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_injection_machine));
            application.put("key", "motor_appl_injection_machine");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_roller_table));
            application.put("key", "motor_appl_roller_table");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_laminator));
            application.put("key", "motor_appl_laminator");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_loom));
            application.put("key", "motor_appl_loom");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_conveyor));
            application.put("key", "motor_appl_conveyor");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_washing_machine));
            application.put("key", "motor_appl_washing_machine");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_bottle_making_machine));
            application.put("key", "motor_appl_bottle_making_machine");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_folding_machine));
            application.put("key", "motor_appl_folding_machine");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_air_conditioning));
            application.put("key", "motor_appl_air_conditioning");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_winding_machine));
            application.put("key", "motor_appl_winding_machine");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_wire_drawner));
            application.put("key", "motor_appl_wire_drawner");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_centrifuge));
            application.put("key", "motor_appl_centrifuge");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_press));
            application.put("key", "motor_appl_press");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_crane));
            application.put("key", "motor_appl_crane");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_bridge_crane));
            application.put("key", "motor_appl_bridge_crane");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_pumpjack));
            application.put("key", "motor_appl_pumpjack");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_woodchipper));
            application.put("key", "motor_appl_woodchipper");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_cooling_tower));
            application.put("key", "motor_appl_cooling_tower");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_wrapping_machine));
            application.put("key", "motor_appl_wrapping_machine");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_exhauster));
            application.put("key", "motor_appl_exhauster");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_automatic_pulley));
            application.put("key", "motor_appl_automatic_pulley");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_silo));
            application.put("key", "motor_appl_silo");
            applications.put(application);

            application = new JSONObject();
            application.put("name", getString(R.string.application_winch));
            application.put("key", "motor_appl_winch");
            applications.put(application);

            //Order by name
            JSONObject temp;
            for(int i=0; i < applications.length(); i++){
                for(int j=i+1; j < applications.length(); j++){
                    String name1 = applications.getJSONObject(i).getString("name");
                    String name2 = applications.getJSONObject(j).getString("name");
                    String x = name1;
                    String y = name2;
                    if(x.compareTo(y) > 0){
                        temp = applications.getJSONObject(i);
                        applications.put(i, applications.getJSONObject(j));
                        applications.put(j, temp);
                    }
                }
            }

            // Add other at the end
            application = new JSONObject();
            // Appended only after the sort so its translated name cannot move it; the picker
            // always shows it at the highest value.
            application.put("name", getString(R.string.application_other));
            application.put("key", "motor_appl_other");
            applications.put(application);

        } catch (Exception e) {
            globals.reportError(this, e.toString());
        }
        return applications;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.application);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle((Html.fromHtml("<font color="+hexColor+"  face=\"Times New Roman\">"+getString(R.string.application_application)+"</font>")));
        otherErrorView = (TextView) findViewById(R.id.otherError);
        applicationText = (TextView) findViewById(R.id.applicationText);
        applicationLabel = (TextView) findViewById(R.id.applicationLabel);
        otherText = (EditText) findViewById(R.id.otherText);
        descriptionView = (TextView) findViewById(R.id.description);

        confirmButton = (Button) findViewById(R.id.confirm);
        otherConfirmButton = (Button) findViewById(R.id.otherConfirm);

        // Must be assigned before buildApplicationList runs below, since that method reports
        // errors through it.
        globals = (global_variables) getApplication();

        try {
            // A stored key found in the list shows its name and the standard fields. A stored
            // value without "motor_appl" is treated as typed text: it is shown as Other with the
            // text put back. A missing "motorApplication" entry throws JSONException, and the
            // catch shows the standard fields with the name left empty.
            JSONObject configurationJSON = globals.getJsonData();
            String applicationValue = configurationJSON.getString("motorApplication");
            applicationsArray = buildApplicationList();

            for(int i=0; i < applicationsArray.length(); i++) {
                if(applicationValue.equals(applicationsArray.getJSONObject(i).getString("key"))) {
                    applicationText.setText(applicationsArray.getJSONObject(i).getString("name"));
                    showOtherFields(applicationValue);
                }
            }

            if(!applicationValue.contains("motor_appl")) {
                applicationText.setText(getString(R.string.application_other));
                otherText.setText(applicationValue);
                showOtherFields("motor_appl_other");
            }
        } catch (JSONException e) {
            // Any key other than the Other key selects the standard layout; the pump key here only
            // picks that mode and is not saved.
            showOtherFields("motor_appl_pump");
        }


    }

    /**
     * position is 0-based in applicationsArray; e.g. position 4 sets selectedIndex to 5 so the
     * picker reopens on the same row. Every listed key except Other is saved at once. For Other
     * only the layout switches, and the stored value changes later in confirm once text is
     * entered. Errors are printed and reported through globals.
     */
    public void selectApplication(int position){
        try{
            JSONObject application = applicationsArray.getJSONObject(position);
            selectedIndex = position+1;
            applicationText.setText(application.getString("name"));
            ((global_variables) getApplication()).getJsonData();
            if(!application.getString("name").equals(getString(R.string.application_other))) {
                globals.putString("motorApplication", application.getString("key"));
            }
            showOtherFields(application.getString("key"));
        }catch(Exception e){
            e.printStackTrace();
            globals.reportError(this, e.toString());
        }
    }

    /**
     * Other mode shows the free-text field and its own confirm button and hides the standard
     * confirm and the description; any other value does the reverse. Both branches hide the error
     * text, so switching mode clears an earlier empty-field error.
     */
    public void showOtherFields(String applicationValue){
        if (applicationValue.equals("motor_appl_other")) {
            otherConfirmButton.setVisibility(View.VISIBLE);
            otherText.setVisibility(View.VISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            descriptionView.setVisibility(View.INVISIBLE);
            otherErrorView.setVisibility(View.INVISIBLE);
        } else {
            otherErrorView.setVisibility(View.INVISIBLE);
            otherConfirmButton.setVisibility(View.INVISIBLE);
            otherText.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            descriptionView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the list on each open and maps picker values 1..n to arrayNames[value-1]. The
     * change listener saves each value as the wheel moves, so the choice is stored even if the
     * dialog is dismissed without OK.
     */
    public void applicationButton(View view) {
        try {

            NumberPicker picker = new NumberPicker(this);

            applicationsArray = new JSONArray();
            applicationsArray = buildApplicationList();
            String[] arrayNames = new String[applicationsArray.length()];
            for(int i = 0; i < applicationsArray.length(); i++){
                arrayNames[i] = applicationsArray.getJSONObject(i).getString("name");
            }
            // Reading arrayNames[1] needs at least two entries; a shorter list throws, the catch
            // below reports the error, and no dialog is shown.
            Log.d("motor_Characteristics", "charac: "+arrayNames[1]);
            picker.setMinValue(1);
            picker.setMaxValue(arrayNames.length);
            picker.setDisplayedValues(arrayNames);

            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    selectApplication(newVal-1);
                }
            });

            // Opens the picker on the last selection made in this activity, or on the first entry;
            // it is set after the range and displayed values so it falls within 1..n.
            picker.setValue(selectedIndex);

            AlertDialog.Builder builder;
            builder = new AlertDialog.Builder(this).setView(picker);
            builder.setTitle(getString(R.string.application_application));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                    // If no name is showing yet (nothing was restored and the wheel never moved),
                    // OK falls back to the first entry so a choice is always stored.
                    if(applicationText.getText().length()==0){
                        selectApplication(0);
                    }
                }
            });
            builder.show();
        } catch (Exception e) {
            globals.reportError(this, e.toString());
        }
    }

    /**
     * In Other mode typed text is required, and it replaces motorApplication as the stored value
     * before moving to select_bearing. In standard mode a showing name is enough, since
     * selectApplication already saved the key. In both modes a missing value turns the label red
     * and stays on this screen; success resets the label to the weg colour.
     */
    public void confirm(View view) throws JSONException {
        if (applicationText.getText().equals(getString(R.string.application_other))) {
            if (otherText.getText().length() != 0) {
                otherErrorView.setVisibility(View.INVISIBLE);
                applicationLabel.setTextColor(getResources().getColor(R.color.weg));
               globals.putString("motorApplication", otherText.getText().toString());
                Intent select_bearing = new Intent(application.this, select_bearing.class);
                startActivity(select_bearing);
            } else {
                // An empty field turns the label red and shows the error view.
                if (otherText.getText().toString().matches("")) {
                    applicationLabel.setTextColor(Color.RED);
                }
                otherErrorView.setVisibility(View.VISIBLE);
            }
        } else {
            if (applicationText.getText().length() != 0) {
                applicationLabel.setTextColor(getResources().getColor(R.color.weg));
                Intent select_bearing = new Intent(application.this, select_bearing.class);
                startActivity(select_bearing);
            } else {
                if (applicationText.getText().toString().matches("")) {
                    applicationLabel.setTextColor(Color.RED);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that the given view belongs to.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    // For return button
    @Override
    public void onBackPressed() {
        // Starts parameters as a new activity rather than calling super, so the back key does not
        // simply finish this screen.
        Intent name = new Intent(application.this, parameters.class);
        startActivity(name);
    }

    // For return button
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only the action-bar home item is handled; returning false leaves other items to default
        // handling.
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onResume(){
        // onResume also runs right after onCreate, so this repeats its restore with the same key
        // lookup, typed-text detection and missing-value fallback. It also refreshes the display
        // when the user returns from select_bearing after the stored value changed.
        super.onResume();
        JSONObject configurationJSON = globals.getJsonData();
        try {
            String applicationValue = configurationJSON.getString("motorApplication");
            applicationsArray = buildApplicationList();

            for(int i=0; i < applicationsArray.length(); i++){
                if(applicationValue.equals(applicationsArray.getJSONObject(i).getString("key"))){
                    applicationText.setText(applicationsArray.getJSONObject(i).getString("name"));
                    showOtherFields(applicationValue);
                }
            }

            if(!applicationValue.contains("motor_appl")){
                applicationText.setText(getString(R.string.application_other));
                otherText.setText(applicationValue);
                showOtherFields("motor_appl_other");
            }
        }
        catch (JSONException e) {
            showOtherFields("motor_appl_pump");
        }
    }
}
