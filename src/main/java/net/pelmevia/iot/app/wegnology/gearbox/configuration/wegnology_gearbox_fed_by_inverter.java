/*
 * Screen that asks whether the gearbox motor is fed by an inverter and saves the motor's speed,
 * frequency and pole count into the machine tags held in the application's global_variables JSON.
 * onResume reads the stored tags to choose the first layout: inverter with fixed rotation,
 * inverter with variable rotation, or mains frequency. showHiddenButtons, selectFixed and
 * selectVariable then show or hide views and set rotationMode as the user changes choices.
 * frequencyButton fills frequencyText and frequencyKey from a picker, and confirm reads those
 * fields, the inputs and rotationMode, writes the tags back and opens the sync configuration
 * screen.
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
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_gearbox_fed_by_inverter extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Application object, cast in onCreate; it holds the shared JSON that this and the other
     * configuration screens read and write.
     */
    global_variables globals;
    Button confirmButton,confirmWithInverterButton, confirmFixedRotationButton, variableRotationButton, fixedRotationButton;
    Switch hasInverterSwitch;
    TextView frequencyLabel;
    EditText minSpeedInput,maxSpeedInput;
    TextView minSpeedLabel,maxSpeedLabel,frequencyText;
    ProgressBar spinner;
    /**
     * Rebuilt each time frequencyButton runs; the picker listeners index into it after the dialog
     * is shown.
     */
    JSONArray frequencyOptions;
    /**
     * frequencyKey holds the chosen option's key ("50" or "60") and is read by confirm when the
     * inverter switch is off; motorSpeed is the stored motor speed copied at the start of confirm.
     */
    String frequencyKey,motorSpeed = "";
    /**
     * Tags object fetched from the global JSON at the start of each confirm and stored back under
     * machine only when validation passes.
     */
    JSONObject machineTags;
    /**
     * 0 means fixed rotation and 1 means variable rotation. It is set by selectFixed,
     * selectVariable, showHiddenButtons and onResume, and it picks which validation branch confirm runs.
     */
    int rotationMode = 0;
    /**
     * Holds the fixed and variable rotation buttons; it is visible only while the inverter switch
     * is on.
     */
    LinearLayout variableRotationLayout;

    /**
     * Returns a new two-entry array of {name, key} objects, 50 Hz first and 60 Hz second, so
     * picker value 1 maps to index 0. If a JSON error occurs, it is reported and the entries added
     * so far are returned.
     */
    public JSONArray buildFrequencyOptions(){
        JSONArray tempArray = new JSONArray();
        try {
            JSONObject object = new JSONObject();
            object.put("name", "50 Hz");
            object.put("key", "50");
            tempArray.put(object);

            object = new JSONObject();
            object.put("name", "60 Hz");
            object.put("key", "60");
            tempArray.put(object);

        } catch (Exception e) {
            globals.reportError(this,e.toString());
        }
        return tempArray;
    }


    /**
     * Validates the current choice and fills machineTags. The tags are stored under machine and
     * wegnology_syncconfig is started only if canAdvance is still true at the end. With the switch
     * on, the motor is marked as inverter-fed with frequency and poles set to "0", and the speeds
     * come from the inputs according to rotationMode. With the switch off, a chosen frequency is
     * required and the pole count is derived from the stored speed. Any parse or JSON exception
     * goes to reportError and the screen stays open.
     */
    public void confirm(View view) {
        try {
            machineTags = globals.getJsonData().getJSONObject("machine").getJSONObject("tags");
            // getString throws if motorSpeed is missing, so confirm stops in the catch before
            // anything is saved.
            motorSpeed = machineTags.getString("motorSpeed");
            boolean canAdvance = true;
            if (hasInverterSwitch.isChecked()) {
                machineTags.put("motorFedByInverter", "1");
                machineTags.put("motorFrequency", "0");
                machineTags.put("motorPoles", "0");

                if (rotationMode == 0){
                    int minMotorSpeed = 0;
                    // An empty input leaves the value at 0 instead of parsing ""; non-numeric text
                    // throws NumberFormatException, which is caught at the end of confirm.
                    if(minSpeedInput.getText().length() != 0 ){
                        minMotorSpeed = Integer.parseInt(minSpeedInput.getText().toString());
                    }

                    int  maxSpeed = Integer.parseInt(motorSpeed);
                    if(minSpeedInput.getText().length() != 0){
                        if(minMotorSpeed <= maxSpeed){
                            canAdvance = false;
                            minSpeedInput.setTextColor(Color.RED);
                            globals.showErrorDialog(this, getString(R.string.parameters_speed_error));
                        }else{
                            // Fixed rotation stores the single speed as both motorSpeed and
                            // motorMaxSpeed; onResume treats equal values as fixed rotation.
                            machineTags.put("motorSpeed", minSpeedInput.getText().toString());
                            machineTags.put("motorMaxSpeed",  minSpeedInput.getText().toString());
                        }
                    }else{

                        // An empty speed only turns its label red and blocks navigation; no dialog
                        // is shown for this case.
                        if(minSpeedInput.getText().toString().matches("")){
                            canAdvance = false;
                            minSpeedLabel.setTextColor(Color.RED);

                        }
                    }
                }else{
                    //variable rotation
                    int minMotorSpeed = 0;
                    // Both inputs are parsed only when non-empty; an empty one counts as 0 until
                    // the checks below reject it.
                    if(minSpeedInput.getText().length() != 0 ){
                        minMotorSpeed = Integer.parseInt(minSpeedInput.getText().toString());
                    }

                    int maxMotorSpeed = 0;
                    if(maxSpeedInput.getText().length() != 0 ){
                        maxMotorSpeed = Integer.parseInt(maxSpeedInput.getText().toString());
                    }

                    // rejects an invalid stored motor speed
                    Integer.parseInt(motorSpeed);

                    if(minSpeedInput.getText().length() != 0){
                        if(maxSpeedInput.getText().length() != 0){
                            // Max must be strictly greater than min. For example, min 900 and max
                            // 900 shows the error dialog, while min 900 and max 1800 stores
                            // motorSpeed "900" and motorMaxSpeed "1800".
                            if(maxMotorSpeed <= minMotorSpeed ){
                                canAdvance = false;
                                minSpeedLabel.setTextColor(Color.RED);
                                maxSpeedLabel.setTextColor(Color.RED);
                                globals.showErrorDialog(this, getString(R.string.wegnology_gearbox_max_speed_error));
                            }else{
                                machineTags.put("motorSpeed", minSpeedInput.getText().toString());
                                machineTags.put("motorMaxSpeed",  maxSpeedInput.getText().toString());
                            }
                        }else{
                            // A missing max speed only turns its label red and blocks navigation.
                            if(maxSpeedInput.getText().toString().matches("")){
                                canAdvance = false;
                                maxSpeedLabel.setTextColor(Color.RED);

                            }
                        }
                    }else{

                        // When min is empty, only the min label is marked and max is not checked.
                        if(minSpeedInput.getText().toString().matches("")){
                            canAdvance = false;
                            minSpeedLabel.setTextColor(Color.RED);

                        }
                    }

                }
                machineTags.put("motorFrequency", "0");
                machineTags.put("motorPoles", "0");
            } else {
                // A non-empty frequencyText means a frequency was picked or restored by onResume.
                // Both paths set frequencyKey along with it, and frequencyKey is dereferenced
                // below.
                if(frequencyText.getText().length() > 0){
                    machineTags.put("motorFedByInverter","0");

                    // The pole count is derived from the speed already stored in the tags, not
                    // from any input on this screen.
                    int  maxSpeed = Integer.parseInt(motorSpeed);

                    // Each band's upper bound is the synchronous speed 120·f/poles at the chosen
                    // frequency. For example, at 60 Hz a speed of 1750 falls in (1200, 1800] and
                    // gives "4", while at 50 Hz the same speed falls in (1500, 3000] and gives
                    // "2". A speed outside every band writes no motorPoles, and any key other than
                    // "60" uses the 50 Hz table.
                    if(frequencyKey.equals("60")) {
                        if (maxSpeed <= 3600 && maxSpeed > 1800) {
                            machineTags.put("motorPoles","2");
                        }else if(maxSpeed <= 1800 && maxSpeed > 1200){
                            machineTags.put("motorPoles","4");
                        }else if(maxSpeed <= 1200 && maxSpeed > 900){
                            machineTags.put("motorPoles","6");
                        }else if(maxSpeed <= 900 && maxSpeed > 720){
                            machineTags.put("motorPoles","8");
                        }else if(maxSpeed <= 720 && maxSpeed > 600){
                            machineTags.put("motorPoles","10");
                        }else if(maxSpeed <= 600 && maxSpeed > 514.2857) {
                            machineTags.put("motorPoles","12");
                        }else if(maxSpeed <= 514.2857 && maxSpeed > 450){
                            machineTags.put("motorPoles","14");
                        }else if(maxSpeed <= 450 && maxSpeed > 200){
                            machineTags.put("motorPoles","16");
                        }
                    }else{
                        if (maxSpeed <= 3000 && maxSpeed > 1500) {
                            machineTags.put("motorPoles","2");
                        }else if(maxSpeed <= 1500 && maxSpeed > 1000){
                            machineTags.put("motorPoles","4");
                        }else if(maxSpeed <= 1000 && maxSpeed > 750){
                            machineTags.put("motorPoles","6");
                        }else if(maxSpeed <= 750 && maxSpeed > 600){
                            machineTags.put("motorPoles","8");
                        }else if(maxSpeed <= 600 && maxSpeed > 500){
                            machineTags.put("motorPoles","10");
                        }else if(maxSpeed <= 500 && maxSpeed > 428.5714) {
                            machineTags.put("motorPoles","12");
                        }else if(maxSpeed <= 428.5714 && maxSpeed > 375){
                            machineTags.put("motorPoles","14");
                        }else if(maxSpeed <= 375 && maxSpeed > 100){
                            machineTags.put("motorPoles","16");
                        }
                    }

                    // On mains supply, the max speed is set to the same value as the stored motor
                    // speed.
                    machineTags.put("motorMaxSpeed",  String.valueOf(maxSpeed));
                    machineTags.put("motorFrequency",frequencyKey);

                    if (frequencyKey.equals("60")) {
                        if(maxSpeed <= 3600 && maxSpeed > 1800){
                            machineTags.put("motorPoles","2");
                        }else if(maxSpeed <= 1800 && maxSpeed > 1200){
                            machineTags.put("motorPoles","4");
                        }else if(maxSpeed <= 1200 && maxSpeed > 900){
                            machineTags.put("motorPoles","6");
                        }else if(maxSpeed <= 900 && maxSpeed > 720){
                            machineTags.put("motorPoles","8");
                        }else if(maxSpeed <= 720 && maxSpeed > 600){
                            machineTags.put("motorPoles","10");
                        }else if(maxSpeed <= 600 && maxSpeed > 514.2857) {
                            machineTags.put("motorPoles","12");
                        }else if(maxSpeed <= 514.2857 && maxSpeed > 450){
                            machineTags.put("motorPoles","14");
                        }else if(maxSpeed <= 450 && maxSpeed > 200){
                            machineTags.put("motorPoles","16");
                        }
                    }else{
                        if (maxSpeed <= 3000 && maxSpeed > 1500) {
                            machineTags.put("motorPoles","2");
                        }else if(maxSpeed <= 1500 && maxSpeed > 1000){
                            machineTags.put("motorPoles","4");
                        }else if(maxSpeed <= 1000 && maxSpeed > 750){
                            machineTags.put("motorPoles","6");
                        }else if(maxSpeed <= 750 && maxSpeed > 600){
                            machineTags.put("motorPoles","8");
                        }else if(maxSpeed <= 600 && maxSpeed > 500){
                            machineTags.put("motorPoles","10");
                        }else if(maxSpeed <= 500 && maxSpeed > 428.5714) {
                            machineTags.put("motorPoles","12");
                        }else if(maxSpeed <= 428.5714 && maxSpeed > 375){
                            machineTags.put("motorPoles","14");
                        }else if(maxSpeed <= 375 && maxSpeed > 100){
                            machineTags.put("motorPoles","16");
                        }
                    }


                }else{
                    // With no frequency chosen, the text turns red and navigation is blocked
                    // without a dialog.
                    frequencyText.setTextColor(Color.RED);
                    canAdvance = false;
                }


            }
            // The edited tags are put back into machine and stored through putObject before the
            // next screen starts, so that screen reads the updated values.
            if (canAdvance) {
                JSONObject jsonData = globals.getJsonData().getJSONObject("machine");
                jsonData.put("tags", machineTags);
                globals.putObject("machine",jsonData);
                startActivity(new Intent(this, wegnology_syncconfig.class));

            }


        }catch (Exception e){
            e.printStackTrace();
            globals.reportError(this, e.toString());
        }
    }

    /**
     * Opens a picker dialog showing the option names for values 1..n. Scrolling maps newVal-1 to
     * an option and sets frequencyText and frequencyKey immediately. OK only fills in a default
     * when nothing was chosen yet, so an earlier choice is kept.
     */
    public void frequencyButton(View view) {
        try {
            NumberPicker frequencyNumberPicker = new NumberPicker(this);
            frequencyOptions = new JSONArray();
            frequencyOptions = buildFrequencyOptions();
            String[] nums = new String[frequencyOptions.length()];
            for(int i=0; i<frequencyOptions.length(); i++){
                nums[i] = frequencyOptions.getJSONObject(i).getString("name");
            }
            // Reads the second option, so building the picker needs at least two options;
            // otherwise the index error is caught and reported below.
            Log.d("motor_Characteristics", "charac: " + nums[1]);
            // Values start at 1, so each listener subtracts 1 to get the array index.
            frequencyNumberPicker.setMinValue(1);
            frequencyNumberPicker.setMaxValue(nums.length);
            frequencyNumberPicker.setDisplayedValues(nums);
            frequencyNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int index = newVal-1;
                    try {
                        JSONObject jsonObject = frequencyOptions.getJSONObject(index);
                        frequencyText.setText(jsonObject.getString("name"));
                        frequencyKey = jsonObject.getString("key");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(frequencyNumberPicker);
            builder.setTitle(getString(R.string.application_application));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // onValueChange fires only when the value changes, so pressing OK without
                    // scrolling would leave frequencyText empty. This falls back to index 0, which
                    // is 50 Hz.
                    if(frequencyText.getText().length() == 0){
                        try {
                            JSONObject jsonObject = frequencyOptions.getJSONObject(0);
                            frequencyText.setText(jsonObject.getString("name"));
                            frequencyKey = jsonObject.getString("key");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.show();
        }catch (Exception e){
            globals.reportError(this, e.toString());

        }
    }

    /**
     * Hides the soft keyboard using the window token of the view that was passed in.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager)   getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Starts wegnology_gearbox_application instead of running the default back behaviour,
        // since super is not called.
        startActivity(new Intent(this, wegnology_gearbox_application.class));
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_gearbox_fed_by_inverter);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte and formats the font colour as #RRGGBB for the HTML font tag in
        // the title.
        String color=String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color+"  face=\"Times New Roman\">" + getString(R.string.parameters_title) +"</font>"));
        confirmButton = findViewById(R.id.btnConfirm);
        confirmWithInverterButton = findViewById(R.id.btnConfirmWithInverter);
        hasInverterSwitch = findViewById(R.id.switchHasInverter);
        spinner = findViewById(R.id.spinner);

        maxSpeedInput = findViewById(R.id.txtMaxSpeed);
        maxSpeedLabel = findViewById(R.id.maxSpeedLabel);

        minSpeedInput = findViewById(R.id.txtMinSpeed);
        minSpeedLabel = findViewById(R.id.minSpeedLabel);

        frequencyText = findViewById(R.id.frequencyText);
        frequencyLabel = findViewById(R.id.frequencyLabel);

        // All inverter-related views start hidden; onResume shows the ones that match the stored
        // tags.
        minSpeedInput.setVisibility(View.INVISIBLE);
        maxSpeedInput.setVisibility(View.INVISIBLE);
        maxSpeedLabel.setVisibility(View.INVISIBLE);
        minSpeedInput.setVisibility(View.INVISIBLE);
        minSpeedLabel.setVisibility(View.INVISIBLE);

        spinner.setVisibility(View.INVISIBLE);
        confirmWithInverterButton.setVisibility(View.INVISIBLE);

        confirmFixedRotationButton = findViewById(R.id.btnConfirmFixedRotation);
        confirmFixedRotationButton.setVisibility(View.INVISIBLE);

        fixedRotationButton = findViewById(R.id.fixed_rotation);
        variableRotationButton = findViewById(R.id.variable_rotation);

        variableRotationLayout = findViewById(R.id.selectVariableRotation );
        variableRotationLayout.setVisibility(View.INVISIBLE);

        // globals is set here, before onResume and any click handler can run, and all of them
        // depend on it.
        globals = (global_variables) getApplication();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow goes through onBackPressed, so both lead to the same screen.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Restores the screen from the stored tags each time it returns to the front. If the motor is
     * inverter-fed, equal motorSpeed and motorMaxSpeed mean fixed rotation and different values
     * mean variable rotation. Otherwise frequencyText and frequencyKey are restored from
     * motorFrequency. A missing tag or JSON error is swallowed, leaving the layout set in
     * onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        JSONObject json = globals.getJsonData();
        try {
            ArrayList<JSONObject> devicesArrayList = new ArrayList<>();
            JSONObject machineTags = json.getJSONObject("machine").getJSONObject("tags");

            // org.json's getInt also accepts a numeric string, so the "1" written by confirm reads
            // as 1.
            if(machineTags.getInt("motorFedByInverter") == 1){
                hasInverterSwitch.setChecked(true);
                confirmButton.setVisibility(View.INVISIBLE);
                frequencyText.setVisibility(View.INVISIBLE);
                frequencyLabel.setVisibility(View.INVISIBLE);
                // The values are compared as strings; for example, "1500" and "1500" select the
                // fixed-rotation layout.
                if(machineTags.getString("motorSpeed").equals(machineTags.getString("motorMaxSpeed"))){
                    //fixed rotation
                    confirmFixedRotationButton.setVisibility(View.VISIBLE);
                    variableRotationLayout.setVisibility(View.VISIBLE);
                    minSpeedInput.setVisibility(View.VISIBLE);
                    minSpeedLabel.setVisibility(View.VISIBLE);
                    minSpeedInput.setText(machineTags.getString("motorSpeed"));
                    fixedRotationButton.setVisibility(View.VISIBLE);
                    variableRotationButton.setVisibility(View.VISIBLE);
                    rotationMode = 0;
                    fixedRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.selectedbutton));
                    fixedRotationButton.setTextColor(Color.WHITE);
                    variableRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.borderbutton));
                    variableRotationButton.setTextColor(Color.parseColor("#3f91bd"));

                }else{
                    //variable rotation
                    variableRotationLayout.setVisibility(View.VISIBLE);
                    fixedRotationButton.setVisibility(View.VISIBLE);
                    variableRotationButton.setVisibility(View.VISIBLE);
                    minSpeedInput.setVisibility(View.VISIBLE);
                    minSpeedLabel.setVisibility(View.VISIBLE);
                    maxSpeedInput.setVisibility(View.VISIBLE);
                    maxSpeedLabel.setVisibility(View.VISIBLE);
                    rotationMode = 1;
                    confirmWithInverterButton.setVisibility(View.VISIBLE);
                    minSpeedInput.setText(machineTags.getString("motorSpeed"));
                    maxSpeedInput.setText(machineTags.getString("motorMaxSpeed"));
                    variableRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.selectedbutton));
                    variableRotationButton.setTextColor(Color.WHITE);
                    fixedRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.borderbutton));
                    fixedRotationButton.setTextColor(Color.parseColor("#3f91bd"));
                }

                maxSpeedInput.setVisibility(View.VISIBLE);
                maxSpeedLabel.setVisibility(View.VISIBLE);
                maxSpeedInput.setText(json.getJSONObject("machine").getJSONObject("tags").getString("motorMaxSpeed"));
            }
            else{
                // Shows the stored key, such as "60", rather than the option name. It also sets
                // frequencyKey so confirm works without reopening the picker.
                frequencyText.setText(machineTags.getString("motorFrequency"));
                frequencyKey = machineTags.getString("motorFrequency");
            }
        }catch (Exception exception){

        }
    }

    /**
     * Switches to fixed rotation. Only the first speed input stays visible, its label reads as
     * motor speed, and the fixed-rotation confirm button is shown.
     */
    public void selectFixed(View view){
        rotationMode = 0;
        confirmButton.setVisibility(View.INVISIBLE);
        confirmWithInverterButton.setVisibility(View.INVISIBLE);
        confirmFixedRotationButton.setVisibility(View.VISIBLE);
        variableRotationLayout.setVisibility(View.VISIBLE);
        minSpeedInput.setVisibility(View.VISIBLE);
        minSpeedLabel.setVisibility(View.VISIBLE);
        maxSpeedInput.setVisibility(View.INVISIBLE);
        maxSpeedLabel.setVisibility(View.INVISIBLE);
        minSpeedLabel.setText(getString(R.string.wegnology_gearbox_motor_speed));
        fixedRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.selectedbutton));
        fixedRotationButton.setTextColor(Color.WHITE);
        variableRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.borderbutton));
        variableRotationButton.setTextColor(Color.parseColor("#3f91bd"));
    }

    /**
     * Switches to variable rotation. Both speed inputs are shown, the first is labelled as minimum
     * speed, and the inverter confirm button is shown.
     */
    public void selectVariable(View view){
        rotationMode = 1;
        confirmButton.setVisibility(View.INVISIBLE);
        confirmWithInverterButton.setVisibility(View.VISIBLE);
        confirmFixedRotationButton.setVisibility(View.INVISIBLE);
        variableRotationLayout.setVisibility(View.VISIBLE);
        minSpeedInput.setVisibility(View.VISIBLE);
        minSpeedLabel.setVisibility(View.VISIBLE);
        maxSpeedInput.setVisibility(View.VISIBLE);
        maxSpeedLabel.setVisibility(View.VISIBLE);
        minSpeedLabel.setText(getString(R.string.wegnology_gearbox_min_motor_speed));
        variableRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.selectedbutton));
        variableRotationButton.setTextColor(Color.WHITE);
        fixedRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.borderbutton));
        fixedRotationButton.setTextColor(Color.parseColor("#3f91bd"));

    }

    /**
     * Shows either the inverter controls or the frequency controls, depending on the switch.
     * Checking it always highlights the fixed-rotation button and sets rotationMode to fixed
     * rotation.
     */
    public void showHiddenButtons(View view){
        if (hasInverterSwitch.isChecked()) {
            rotationMode = 0;
            confirmButton.setVisibility(View.INVISIBLE);
            confirmWithInverterButton.setVisibility(View.INVISIBLE);
            confirmFixedRotationButton.setVisibility(View.VISIBLE);
            frequencyText.setVisibility(View.INVISIBLE);
            frequencyLabel.setVisibility(View.INVISIBLE);
            variableRotationLayout.setVisibility(View.VISIBLE);
            minSpeedInput.setVisibility(View.VISIBLE);
            minSpeedLabel.setVisibility(View.VISIBLE);
            fixedRotationButton.setBackground(ContextCompat.getDrawable(this,R.drawable.selectedbutton));
            fixedRotationButton.setTextColor(Color.WHITE);
        }else{
            // Switch off: the frequency controls and the plain confirm button return, and all
            // inverter and rotation views are hidden.
            frequencyText.setVisibility(View.VISIBLE);
            frequencyLabel.setVisibility(View.VISIBLE);
            confirmWithInverterButton.setVisibility(View.INVISIBLE);
            confirmFixedRotationButton.setVisibility(View.INVISIBLE);
            maxSpeedInput.setVisibility(View.INVISIBLE);
            maxSpeedLabel.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.VISIBLE);
            variableRotationLayout.setVisibility(View.INVISIBLE);
            minSpeedInput.setVisibility(View.INVISIBLE);
            minSpeedInput.setVisibility(View.INVISIBLE);
            minSpeedLabel.setVisibility(View.INVISIBLE);
        }
    }
}
