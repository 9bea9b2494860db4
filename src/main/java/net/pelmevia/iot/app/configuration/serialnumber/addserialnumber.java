/*
 * Collects a motor's nameplate data on a form and saves it into the application's shared
 * configuration JSON before moving on to the parameters screen. onResume copies
 * "machine.characteristics" from the application state into the inputs and colours each label to
 * show whether that value is present. The picker dialogs (enclosure, frame, line, poles, thermal
 * class) and confirm all write into one shared motorCharacteristics object. confirm checks the
 * required fields in a fixed nested order, normalises decimal commas, applies a speed sanity check
 * and writes the object back under "machine". Leaving some text fields opens the next picker, and
 * some pickers open the next one, so most of the form can be filled in sequence.
 */
package net.pelmevia.iot.app.configuration.serialnumber;

import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.parameters;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.wegnology.configuration.motor_asset_name;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class addserialnumber extends AppCompatActivity {

    /**
     * Free-text inputs. Each has a matching label below, which is recoloured to mark the value as
     * present (weg colour) or missing (red).
     */
    EditText
            manufacturerInput,
            efficiencyInput,
            frequencyInput,
            ilinInput,
            currentInput,
            voltageInput,
            powerInput,
            powerFactorInput,
            serviceFactorInput,
            speedInput;

    /**
     * The Value views (enclosure, frame, line, poles, thermal class) are never typed into. They
     * are filled only by the picker dialogs or by onResume, and confirm checks their text to
     * decide whether a required choice was made.
     */
    TextView
            manufacturerLabel,
            efficiencyLabel,
            enclosureValue,
            enclosureLabel,
            frameValue,
            frameLabel,
            frequencyLabel,
            lineValue,
            lineLabel,
            polesValue,
            polesLabel,
            powerLabel,
            powerFactorLabel,
            serviceFactorLabel,
            speedLabel,
            thermalClassValue,
            thermalClassLabel,
            ilinLabel,
            currentLabel,
            voltageLabel;

    /**
     * Application object cast in onCreate. It supplies the configuration JSON and the motor code
     * records, stores results and shows error dialogs.
     */
    global_variables appState;
    /**
     * configuration is the snapshot read in onResume and checked again in onBackPressed.
     * motorCharacteristics is the object being built, shared by every picker listener and by
     * confirm.
     */
    JSONObject configuration, motorCharacteristics;

    /**
     * The two arrays are parallel. onResume maps a stored code to a shown name by index, and
     * lineButton maps a picker index to a code, so both arrays must keep the same length and
     * order.
     */
    String
            lineNames[], // Name on the select options are translated.
            lineCodes[];

    /**
     * Sets up the screen once: styles the action bar, fills the line arrays, binds every view and
     * installs the focus listeners. Loading the data is left to onResume, so it reruns whenever
     * the screen returns to the foreground.
     */
    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addserialnumber);
        // Removes the action bar shadow and paints it with the background colour so it blends into
        // the form.
        this.getSupportActionBar().setElevation(0);
        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        //Change the color of the title.
        String colorString =  String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The mask drops the alpha byte before formatting, so a colour of 0xFF336699 becomes
        // "#336699". The font element wraps no text, so the title is shown empty in that colour.
        this.getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorString +"  face=\"Times New Roman\"></font>"));

        // The cast only succeeds if the manifest's application class is global_variables; any
        // other class raises ClassCastException here.
        appState = ((global_variables) getApplication());
        // Starts as an empty object. It is used as-is when the configuration has no "machine"
        // entry, so pickers and confirm still have somewhere to write.
        motorCharacteristics = new JSONObject();

        // Names shown in the picker and the codes stored for each, in the same order.
        lineNames = new String[]{"W22","W21","W50","W51","WMagnet",
                getString(R.string.addserialnumber_synchronus),getString(R.string.addserialnumber_asynchronus)};
        // These codes are what is stored under "line". confirm compares against "WMAGNET" and
        // "SYNCHRONOUS", so changing those two strings changes the speed check.
        lineCodes = new String[]{"W22","W21","W50","W51","WMAGNET",
                "SYNCHRONOUS","ASYNCHRONOUS"};

        // Each id must exist in R.layout.addserialnumber. findViewById returns null for a missing
        // id, and the later setText or setTextColor calls on that field would then fail.
        manufacturerInput = findViewById(R.id.manufacturer);
        manufacturerLabel = findViewById(R.id.manufacturerLabel);
        efficiencyInput = findViewById(R.id.efficiency);
        efficiencyLabel = findViewById(R.id.efficiencyLabel);
        enclosureValue = findViewById(R.id.enclosure);
        enclosureLabel = findViewById(R.id.enclosureLabel);
        frameValue = findViewById(R.id.frame);
        frameLabel = findViewById(R.id.frameLabel);
        frequencyInput = findViewById(R.id.frequency);
        frequencyLabel = findViewById(R.id.frequencyLabel);
        lineValue = findViewById(R.id.line);
        lineLabel = findViewById(R.id.lineLabel);
        lineValue = findViewById(R.id.line);
        lineLabel = findViewById(R.id.lineLabel);
        polesValue = findViewById(R.id.poles);
        polesLabel = findViewById(R.id.polesLabel);
        powerInput = findViewById(R.id.power);
        powerLabel = findViewById(R.id.powerLabel);
        powerFactorInput = findViewById(R.id.powerfactor);
        powerFactorLabel = findViewById(R.id.powerfactorLabel);
        serviceFactorInput = findViewById(R.id.servicefactor);
        serviceFactorLabel = findViewById(R.id.servicefactorLabel);
        speedInput = findViewById(R.id.speed);
        speedLabel = findViewById(R.id.speedLabel);
        thermalClassValue = findViewById(R.id.thermalclass);
        thermalClassLabel = findViewById(R.id.thermalclassLabel);
        ilinInput = findViewById(R.id.ilin);
        ilinLabel = findViewById(R.id.ilinLabel);
        currentInput = findViewById(R.id.current);
        currentLabel = findViewById(R.id.currentLabel);
        voltageInput = findViewById(R.id.voltage);
        voltageLabel = findViewById(R.id.voltageLabel);


        //When the voltage loses the focus, if line is empty, open the line picker.
        voltageInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Reacts only when focus leaves the voltage field, and only while no line has been
            // chosen. Once a line is set, leaving the field again does nothing.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus){
                    if(lineValue.getText().toString().length() == 0){
                        // performClick runs the click handler attached to the line view, so the
                        // next step opens without a tap.
                        lineValue.performClick();
                    }
                }
            }
        });

        //When the efficiency loses the focus, if enclosure is empty, open the enclosure picker.
         efficiencyInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
             @Override
             public void onFocusChange(View v, boolean hasFocus) {
                 // Same pattern for the enclosure choice: it opens only on focus loss and only
                 // while the enclosure text is still empty.
                 if(!hasFocus){
                     if(enclosureValue.getText().toString().length() == 0){
                         enclosureValue.performClick();
                     }
                 }
             }
         });

        //When the service factor loses the focus, if thermal class is empty, open the thermal class picker.
        serviceFactorInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Same pattern for the thermal class choice after the service factor field loses
                // focus.
                if(!hasFocus){
                    if(thermalClassValue.getText().toString().length() == 0){
                        thermalClassValue.performClick();
                    }
                }
            }
        });

    }


    /**
     * Runs after onCreate and again each time the activity comes back, for example returning from
     * the parameters screen. Inputs are therefore refreshed from the stored configuration each
     * time.
     */
    @Override
    protected void onResume(){
        super.onResume();

        // Kept in a field because onBackPressed reads its flags later. onBackPressed relies on
        // this line having run.
        configuration = appState.getJsonData();

        // isNull is true both for a missing key and for a JSON null. In either case no field or
        // label is touched, and motorCharacteristics keeps its current content.
        if(!configuration.isNull("machine")){
            try {
                // Everything below shares one try block. If "characteristics" is missing, or any
                // later value has an unexpected type, the JSONException skips all remaining fields
                // and leaves their inputs and label colours as they were.
                motorCharacteristics = configuration.getJSONObject("machine").getJSONObject("characteristics");
                // Keep all inputs and labels updated.

                if(!motorCharacteristics.isNull("efficiency"))
                {
                    // Numeric values are stored as JSON arrays and only element 0 is shown;
                    // confirm writes them back as one-element arrays. getJSONArray throws if the
                    // value is a plain string.
                    efficiencyInput.setText(motorCharacteristics.getJSONArray("efficiency")
                            .getString(0));
                    // Red marks every absent key, optional ones included. confirm later resets the
                    // optional labels to the weg colour whether or not they were filled.
                    efficiencyLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ efficiencyLabel.setTextColor(Color.RED); }

                if(!motorCharacteristics.isNull("frequency"))
                {
                    frequencyInput.setText(motorCharacteristics.getJSONArray("frequency")
                            .getString(0));
                    frequencyLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ frequencyLabel.setTextColor(Color.RED); }

                // The stored key is "ilIn", mixed case, and it must match the key confirm writes.
                if(!motorCharacteristics.isNull("ilIn"))
                {
                    ilinInput.setText(motorCharacteristics.getJSONArray("ilIn")
                            .getString(0));
                    ilinLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ ilinLabel.setTextColor(Color.RED); }

                if(!motorCharacteristics.isNull("power"))
                {
                    powerInput.setText(motorCharacteristics.getJSONArray("power")
                            .getString(0));
                    powerLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ powerLabel.setTextColor(Color.RED); }


                if(!motorCharacteristics.isNull("powerFactor"))
                {
                    powerFactorInput.setText(motorCharacteristics.getJSONArray("powerFactor")
                            .getString(0));
                    powerFactorLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ powerFactorLabel.setTextColor(Color.RED); }


                if(!motorCharacteristics.isNull("serviceFactor"))
                {
                    serviceFactorInput.setText(motorCharacteristics.getJSONArray("serviceFactor")
                            .getString(0));
                    serviceFactorLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ serviceFactorLabel.setTextColor(Color.RED); }


                // poles is also an array, in the same shape polesButton writes, such as ["4"].
                if(!motorCharacteristics.isNull("poles"))
                {
                    polesValue.setText(motorCharacteristics.getJSONArray("poles")
                            .getString(0));
                    polesLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ polesLabel.setTextColor(Color.RED); }


                if(!motorCharacteristics.isNull("speed"))
                {
                    speedInput.setText(motorCharacteristics.getJSONArray("speed")
                            .getString(0));
                    speedLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ speedLabel.setTextColor(Color.RED); }



                // Translates the stored code into the name shown to the user. For example,
                // "WMAGNET" matches index 4, so lineValue shows "WMagnet". A code not in lineCodes
                // leaves the text empty, while the label still turns the weg colour.
                if(!motorCharacteristics.isNull("line"))
                {
                    String translatedLineName = "";
                    // Translate the entry to the local language via local name.
                    for (int i = 0; i < lineCodes.length; i++) {
                        if(lineCodes[i].equals(motorCharacteristics.getString("line")))
                        {
                            translatedLineName = lineNames[i];
                            break;
                        }
                    }
                    lineValue.setText(translatedLineName);
                    lineLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ lineLabel.setTextColor(Color.RED); }


                // Unlike the numeric fields, frame, insulationClass, manufacturer and enclosure
                // are plain strings, so getString is used here.
                if(!motorCharacteristics.isNull("frame"))
                {
                    frameValue.setText(motorCharacteristics.getString("frame"));
                    frameLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ frameLabel.setTextColor(Color.RED); }


                // The thermal class view shows the value stored under the key "insulationClass".
                if(!motorCharacteristics.isNull("insulationClass"))
                {
                    thermalClassValue.setText(motorCharacteristics.getString("insulationClass"));
                    thermalClassLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ thermalClassLabel.setTextColor(Color.RED); }


                if(!motorCharacteristics.isNull("manufacturer"))
                {
                    manufacturerInput.setText(motorCharacteristics.getString("manufacturer"));
                    manufacturerLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ manufacturerLabel.setTextColor(Color.RED); }


                if(!motorCharacteristics.isNull("enclosure"))
                {
                    enclosureValue.setText(motorCharacteristics.getString("enclosure"));
                    enclosureLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ enclosureLabel.setTextColor(Color.RED); }


                // The line below fills the current input from element 0 of "in1".
                if(!motorCharacteristics.isNull("in1"))
                {
                    // Only the first current is shown; the user enters a single current and voltage.
                    currentInput.setText(motorCharacteristics.getJSONArray("in1")
                            .getString(0));
                    currentLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ currentLabel.setTextColor(Color.RED);  }


                // Voltage comes from element 0 of "v1", which confirm writes alongside the empty
                // "v2" and "v3".
                if(!motorCharacteristics.isNull("v1"))
                {
                    voltageInput.setText(motorCharacteristics.getJSONArray("v1")
                            .getString(0));
                    voltageLabel.setTextColor(getResources().getColor(R.color.weg));
                }else{ voltageLabel.setTextColor(Color.RED); }

            } catch (JSONException e) {
                // The error is only printed. Fields handled before the failing key keep their new
                // values, and later ones keep their old values.
                e.printStackTrace();
            }
        }
    }



    /**
     * Checks the fields, then saves them. Required fields are checked as a nested chain:
     * manufacturer, frame, frequency, voltage, line, poles, power, speed. The first empty one is
     * marked red and focused, and nothing after it is examined. Values from branches that passed
     * are already written into motorCharacteristics even when a later check fails. Optional inputs
     * are copied whatever they hold, so an empty optional field is stored as [""].
     */
    public void confirm (View view) {

        // Holds the label of the single missing required field. At most one branch assigns it,
        // because each failure stops the nesting.
        View firstNullView = null;

        //The first null field's view is catched and then focused.

        //REQUIRED INFO:
        if(manufacturerInput.getText().length() == 0){
            // A plain label does not take focus by default. Making it focusable in touch mode lets
            // the requestFocus call at the end move the view to it.
            firstNullView = manufacturerLabel;
            manufacturerLabel.setTextColor(Color.RED);
            manufacturerLabel.setFocusableInTouchMode(true);
        }else{
            {// With this empty brackets the tab is more legible.
                manufacturerLabel.setTextColor(getResources().getColor(R.color.weg));
                try { motorCharacteristics.put("manufacturer", manufacturerInput.getText().toString());
                } catch (JSONException e) { e.printStackTrace(); }

                // Efficiency is optional, so its label is reset and the value stored without a
                // check. Replacing the comma with a dot turns "0,93" into "0.93", giving one
                // decimal format whatever keyboard locale was used.
                efficiencyLabel.setTextColor(getResources().getColor(R.color.weg));
                try {
                    JSONArray efficiency = new JSONArray();
                    String value = efficiencyInput.getText().toString();
                    value = value.replace(",",".");
                    efficiency.put(value);
                    motorCharacteristics.put("efficiency", efficiency);
                } catch (JSONException e) { e.printStackTrace(); }

                // The enclosure value is already in motorCharacteristics from enclosureButton, so
                // only the label colour is reset here.
                enclosureLabel.setTextColor(getResources().getColor(R.color.weg));

                // Frame is checked by its displayed text; the stored value was written by
                // frameButton.
                if(frameValue.getText().length() == 0){
                    firstNullView = frameLabel;
                    frameLabel.setTextColor(Color.RED);
                    frameLabel.setFocusableInTouchMode(true);
                }else{
                    {
                        frameLabel.setTextColor(getResources().getColor(R.color.weg));

                        // Frequency is required, and it is later parsed to compute the synchronous
                        // speed.
                        if(frequencyInput.getText().length() == 0){
                            firstNullView = frequencyLabel;
                            frequencyLabel.setTextColor(Color.RED);
                            frequencyLabel.setFocusableInTouchMode(true);
                        }else{
                            {
                                frequencyLabel.setTextColor(getResources().getColor(R.color.weg));
                                try {
                                    JSONArray frequency = new JSONArray();
                                    String value = frequencyInput.getText().toString();
                                    value = value.replace(",",".");
                                    frequency.put(value);
                                    motorCharacteristics.put("frequency", frequency);
                                } catch (JSONException e) { e.printStackTrace(); }


                                // Optional, stored under the same "ilIn" key that onResume reads.
                                ilinLabel.setTextColor(getResources().getColor(R.color.weg));
                                try {
                                    JSONArray ilin = new JSONArray();
                                    String value = ilinInput.getText().toString();
                                    value = value.replace(",",".");
                                    ilin.put(value);
                                    motorCharacteristics.put("ilIn", ilin);
                                } catch (JSONException e) { e.printStackTrace(); }

                                // Only the first phase current is entered. "in1" gets the value,
                                // while "in2" and "in3" are both set to the same empty JSONArray
                                // instance.
                                currentLabel.setTextColor(getResources().getColor(R.color.weg));
                                try {
                                    JSONArray current1 = new JSONArray();
                                    JSONArray current2 = new JSONArray();
                                    String value = currentInput.getText().toString();
                                    value = value.replace(",", ".");
                                    current1.put(value);
                                    motorCharacteristics.put("in1", current1);
                                    motorCharacteristics.put("in2", current2);
                                    motorCharacteristics.put("in3", current2);
                                } catch (JSONException e) { e.printStackTrace(); }

                                // Voltage is required and follows the same layout as current: "v1"
                                // holds the entry, and "v2" and "v3" get one shared empty array.
                                if(voltageInput.getText().length() == 0){
                                    firstNullView = voltageLabel;
                                    voltageLabel.setTextColor(Color.RED);
                                    voltageLabel.setFocusableInTouchMode(true);
                                }else{
                                    {
                                        voltageLabel.setTextColor(getResources().getColor(R.color.weg));
                                        try {
                                            JSONArray voltage1 = new JSONArray();
                                            JSONArray voltage2 = new JSONArray();
                                            String value = voltageInput.getText().toString();
                                            value = value.replace(",",".");
                                            voltage1.put(value);
                                            motorCharacteristics.put("v1", voltage1);
                                            motorCharacteristics.put("v2", voltage2);
                                            motorCharacteristics.put("v3", voltage2);
                                        } catch (JSONException e) { e.printStackTrace(); }


                                        // Only the displayed text is checked; the code under
                                        // "line" was stored by lineButton or loaded in onResume.
                                        if(lineValue.getText().length() == 0){
                                            firstNullView = lineLabel;
                                            lineLabel.setTextColor(Color.RED);
                                            lineLabel.setFocusableInTouchMode(true);
                                        }else{
                                            {
                                                lineLabel.setTextColor(getResources().getColor(R.color.weg));


                                                // Poles must be chosen before power is checked. The
                                                // speed check below divides by this value.
                                                if(polesValue.getText().length() == 0){
                                                    firstNullView = polesLabel;
                                                    polesLabel.setTextColor(Color.RED);
                                                    polesLabel.setFocusableInTouchMode(true);
                                                }else{
                                                    {
                                                        polesLabel.setTextColor(getResources().getColor(R.color.weg));


                                                        // Power is required; power factor and service factor
                                                        // after it are optional and stored whatever they
                                                        // hold.
                                                        if (powerInput.getText().length() == 0) {
                                                            firstNullView = powerLabel;
                                                            powerLabel.setTextColor(Color.RED);
                                                            powerLabel.setFocusableInTouchMode(true);
                                                        } else {
                                                            {
                                                                powerLabel.setTextColor(getResources().getColor(R.color.weg));
                                                                try {
                                                                    JSONArray power = new JSONArray();
                                                                    String value = powerInput.getText().toString();
                                                                    value = value.replace(",",".");
                                                                    power.put(value);
                                                                    motorCharacteristics.put("power", power);
                                                                } catch (JSONException e) { e.printStackTrace(); }


                                                                // Optional, comma normalised like the others.
                                                                powerFactorLabel.setTextColor(getResources().getColor(R.color.weg));
                                                                try {
                                                                    JSONArray powerFactor = new JSONArray();
                                                                    String value = powerFactorInput.getText().toString();
                                                                    value = value.replace(",",".");
                                                                    powerFactor.put(value);
                                                                    motorCharacteristics.put("powerFactor", powerFactor);
                                                                } catch (JSONException e) { e.printStackTrace(); }


                                                                // Optional, comma normalised like the others.
                                                                serviceFactorLabel.setTextColor(getResources().getColor(R.color.weg));
                                                                try {
                                                                    JSONArray serviceFactor = new JSONArray();
                                                                    String value = serviceFactorInput.getText().toString();
                                                                    value = value.replace(",",".");
                                                                    serviceFactor.put(value);
                                                                    motorCharacteristics.put("serviceFactor", serviceFactor);
                                                                } catch (JSONException e) { e.printStackTrace(); }


                                                                // Speed is the last required field. When it is
                                                                // present, the speed check runs before anything is
                                                                // saved.
                                                                if (speedInput.getText().length() == 0) {
                                                                    firstNullView = speedLabel;
                                                                    speedLabel.setTextColor(Color.RED);
                                                                    speedLabel.setFocusableInTouchMode(true);
                                                                } else {
                                                                    {

                                                                        // Check if speed is bounded on the 20% interval around the
                                                                        // synchronous speed, except for WMAGNET and SYNCHRONOUS lines.

                                                                        float synchronousSpeed = (120 * Float.valueOf(frequencyInput.getText().toString().replace(",","."))) / Float.valueOf(polesValue.getText().toString());
                                                                        // Synchronous speed in rpm is 120 × frequency /
                                                                        // poles. With 60 and 4 it is 120·60/4 = 1800, so
                                                                        // accepted speeds lie between 1440 and 2160. The
                                                                        // typed speed gets the same comma-to-dot
                                                                        // normalisation before parsing.
                                                                        float speedValue = Float.valueOf(speedInput.getText().toString().replace(",","."));

                                                                        try {

                                                                            // Rejects a speed outside ±20% of synchronous unless
                                                                            // the stored line code is WMAGNET or SYNCHRONOUS.
                                                                            // For example, 1000 against 1800 is below 1440 and
                                                                            // fails. If motorCharacteristics has no "line" key,
                                                                            // getString throws, the catch below prints it, and
                                                                            // the speed is accepted without the check.
                                                                            if( (speedValue > synchronousSpeed*1.2F || speedValue < synchronousSpeed*0.8F) && !(motorCharacteristics.getString("line").equals("WMAGNET") || motorCharacteristics.getString("line").equals("SYNCHRONOUS")) ){
                                                                                speedLabel.setTextColor(Color.RED);
                                                                                speedLabel.setFocusableInTouchMode(true);
                                                                                speedLabel.requestFocus();
                                                                                // Shows the message through the application object.
                                                                                // The return then leaves speed, the fixed fields and
                                                                                // "machine" unsaved, and no navigation happens.
                                                                                appState.showErrorDialog(addserialnumber.this,getString(R.string.addserialnumber_wrongspeed));
                                                                                return;
                                                                            }


                                                                        }catch (Exception e){
                                                                            e.printStackTrace();
                                                                        }



                                                                        // From here on the speed has passed, or the check
                                                                        // was skipped, and it is stored as a one-element
                                                                        // array.
                                                                        speedLabel.setTextColor(getResources().getColor(R.color.weg));
                                                                        try {
                                                                            JSONArray speed = new JSONArray();
                                                                            String value = speedInput.getText().toString();
                                                                            value = value.replace(",",".");
                                                                            speed.put(value);
                                                                            motorCharacteristics.put("speed", speed);
                                                                        } catch (JSONException e) { e.printStackTrace(); }



                                                                        // The insulation class was already stored by
                                                                        // thermalclassButton or loaded in onResume, so only
                                                                        // the label colour is reset.
                                                                        thermalClassLabel.setTextColor(getResources().getColor(R.color.weg));
                                                                        try {

                                                                            // Both keys are always written as the string "0" on
                                                                            // each save.
                                                                            motorCharacteristics.put("motorModelId", "0");
                                                                            motorCharacteristics.put("material", "0");

                                                                            JSONObject machine = new JSONObject();

                                                                            // has() is true even for a JSON null value.
                                                                            // getJSONObject then throws, which goes to the
                                                                            // reportError branch, so nothing is stored and the
                                                                            // parameters screen is not started.
                                                                            if(appState.getJsonData().has("machine")){
                                                                                // Keep the rest of the existing machine tree.
                                                                                 machine = appState.getJsonData().getJSONObject("machine");
                                                                            }

                                                                            // Store the characteristics under "machine".
                                                                            machine.put("characteristics",motorCharacteristics);
                                                                            // Writes the updated machine tree back through the
                                                                            // application state, replacing any "machine" entry
                                                                            // already there.
                                                                            appState.putObject("machine",machine);
                                                                            // Logs the full characteristics object at error
                                                                            // level under the tag "car".
                                                                            Log.e("car","MotorCharacteristics: "+motorCharacteristics);
                                                                            // Finally go to parameters activity;

                                                                            startActivity( new Intent(this,parameters.class) );

                                                                        }catch(JSONException e) { appState.reportError(this,e.toString());
                                                                            e.printStackTrace(); }

                                                                        // This runs after the save attempt whether it
                                                                        // succeeded or not, so "hasBearing" is set to
                                                                        // "false" on each pass that reaches this point.
                                                                        try {
                                                                            appState.putString("hasBearing", "false");
                                                                        } catch (Exception e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                        // Returning here skips the focus step below; after a
                                                                        // full pass no field is missing.
                                                                        return;
                                                                    }
                                                                    }
                                                            }}
                                                    }}
                                            }}

                                    }}
                            }}
                    }}
            }}


        // Reached only when a required field was empty, and it moves focus to that field's label.
        if(firstNullView != null){ firstNullView.requestFocus(); }

    }

    /**
     * Opens a wheel of the 30 enclosure codes in a dialog. The change listener stores each value
     * as the wheel turns, so the last position scrolled to is kept even if the dialog is closed
     * without pressing OK.
     */
    public void enclosureButton(View view) {
        NumberPicker myNumberPicker = new NumberPicker(this);
        final String [] displayedValues = {"IP00","IP01","IP02","IP10","IP11","IP12","IP13","IP20",
                "IP21","IP22","IP23","IP30","IP31","IP32","IP33","IP34","IP40","IP41","IP42",
                "IP43","IP44","IP45","IP46","IP54","IP55","IP56","IP65","IP66","IP67","IP68"};
        // The picker is 1-based while the array is 0-based, so listener value n maps to index n-1.
        // Value 1 gives "IP00" and 30 gives "IP68". The max must stay equal to the array length.
        myNumberPicker.setMinValue(1);
        myNumberPicker.setMaxValue(30);
        myNumberPicker.setDisplayedValues(displayedValues);
        myNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                enclosureValue.setText(displayedValues[newVal-1]);
                try {
                    motorCharacteristics.put("enclosure",displayedValues[newVal-1]);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
        .setView(myNumberPicker);
        alertDialog.setTitle(getString(R.string.addserialnumber_enclosure));
        // OK only dismisses. The selection was already stored by the change listener.
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // A change event fires only after scrolling, so pressing OK straight away leaves
                // the text empty. In that case the first code is stored and the frame picker is
                // opened next. If a value already existed, it is kept and no chain follows.
                if(enclosureValue.getText().length() == 0){
                    enclosureValue.setText(displayedValues[0]);
                    try {
                        motorCharacteristics.put("enclosure",displayedValues[0]);
                    } catch (JSONException e) { e.printStackTrace(); }
                    frameValue.performClick();
                }
            }
        }); alertDialog.show();
    }

    /**
     * Builds the frame picker from the motor code records held by the application state, using
     * each record's "description" as its label. The JSONException from reading a record without a
     * description propagates out of this method.
     */
    public void frameButton(View view) throws JSONException {
        NumberPicker myNumberPicker = new NumberPicker(this);

        final JSONArray frames = appState.getMotorCodes();


        // The labels are in the same order as frames, so picker value n refers to both frames[n-1]
        // and displayedValues[n-1].
        final String[] displayedValues = new String[frames.length()];

        for (int i = 0; i < frames.length(); i++) {
            displayedValues[i]= frames.getJSONObject(i).getString("description");
        }

        // The range 1..length gives one wheel position per record.
        myNumberPicker.setMinValue(1);
        myNumberPicker.setMaxValue(displayedValues.length);

        myNumberPicker.setDisplayedValues(displayedValues);
        myNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){

                try {
                    JSONObject frame = frames.getJSONObject(newVal-1);
                    frameValue.setText(displayedValues[newVal-1]);
                    // Shows the list entry's description, but stores the description of the record
                    // that findMotorRecord returns for that entry's "code".
                    motorCharacteristics.put("frame",appState.findMotorRecord("code",frame.getString("code")).getString("description"));
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setView(myNumberPicker);
        alertDialog.setTitle(getString(R.string.addserialnumber_frame));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // If OK is pressed without scrolling, the first record is chosen the same way as
                // in the listener. No other picker is opened afterwards.
                if(frameValue.getText().length() == 0){
                    try {
                        JSONObject frame = frames.getJSONObject(0);
                        frameValue.setText(displayedValues[0]);
                        motorCharacteristics.put("frame",appState.findMotorRecord("code",frame.getString("code")).getString("description"));
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        }); alertDialog.show();
    }

    /**
     * Hides the soft keyboard of the window that holds the given view. Flag 0 means no extra hide
     * conditions.
     */
    public void hideKeyboard (View view) {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);


        inputManager.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    /**
     * The wheel size follows lineNames, which has 7 entries. Picking value 5 shows "WMagnet" and
     * stores "WMAGNET", because the two arrays share an index.
     */
    public void lineButton(View view) {
        NumberPicker myNumberPicker = new NumberPicker(this);
        myNumberPicker.setMinValue(1);
        myNumberPicker.setMaxValue(lineNames.length);
        myNumberPicker.setDisplayedValues(lineNames);
        myNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                lineValue.setText(lineNames[newVal-1]);
                try {
                    // Only the code is stored, so the name shown can be translated while the saved
                    // value stays the same in every language.
                    motorCharacteristics.put("line",lineCodes[newVal-1]);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setView(myNumberPicker);
        alertDialog.setTitle(getString(R.string.addserialnumber_line));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no selection made, the first line ("W22") is stored and the poles picker is
                // opened next, continuing the guided sequence.
                if(lineValue.getText().length() == 0){
                    lineValue.setText(lineNames[0]);
                    try {
                        motorCharacteristics.put("line",lineCodes[0]);
                    } catch (JSONException e) { e.printStackTrace(); }
                    polesValue.performClick();
                }
            }
        }); alertDialog.show();
    }

    /**
     * super finishes the activity first, then a screen is picked from flags in the configuration.
     * The flags are checked in order: a non-null "editDevice" leads to tab; else a present
     * "isReplace" (even if null) leads to wegnology_plants. Else a missing or null
     * "editDeviceNewGen" just finishes; otherwise motor_asset_name opens.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent i;

        // configuration was set in onResume, which always runs before the user can press back.
        if(!configuration.isNull("editDevice")) { i = new Intent(this, tab.class); }
        else if (configuration.has("isReplace")) { i = new Intent(this, wegnology_plants.class); }
        else if(configuration.isNull("editDeviceNewGen")) {return;}
        else { i = new Intent(this, motor_asset_name.class); }

        startActivity(i);
    }

    /**
     * Routes the action bar home arrow through the same logic as the back key. Other items return
     * false, so they are left to other handlers.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Offers the even pole counts 2 to 16. The choice is stored as a one-element array such as
     * ["4"], matching what onResume reads and what the speed check parses.
     */
    public void polesButton(View view) {
        NumberPicker myNumberPicker = new NumberPicker(this);
        final String [] displayedValues = {"2","4","6","8","10","12","14","16"};
        myNumberPicker.setMinValue(1);
        myNumberPicker.setMaxValue(8);
        myNumberPicker.setDisplayedValues(displayedValues);
        myNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                // Value n maps to index n-1, so position 2 gives "4" poles.
                polesValue.setText(displayedValues[newVal-1]);
                try {
                    JSONArray poles = new JSONArray();
                    poles.put(displayedValues[newVal-1]);
                    motorCharacteristics.put("poles",poles);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
        .setView(myNumberPicker);
        alertDialog.setTitle(getString(R.string.addserialnumber_poles));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Pressing OK without scrolling stores "2". No picker is opened afterwards.
                if(polesValue.getText().length() == 0){
                    polesValue.setText(displayedValues[0]);
                    try {
                        JSONArray poles = new JSONArray();
                        poles.put(displayedValues[0]);
                        motorCharacteristics.put("poles",poles);
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        }); alertDialog.show();
    }

    /**
     * Offers the four classes A, B, F and H and stores the choice under "insulationClass", the key
     * onResume reads back.
     */
    public void thermalclassButton(View view) {
        NumberPicker myNumberPicker = new NumberPicker(this);
        final String [] displayedValues = {"A","B","F","H"};
        myNumberPicker.setMinValue(1);
        myNumberPicker.setMaxValue(4);
        myNumberPicker.setDisplayedValues(displayedValues);
        myNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal){
                thermalClassValue.setText(displayedValues[newVal-1]);
                try {
                    motorCharacteristics.put("insulationClass",displayedValues[newVal-1]);
                } catch (JSONException e) { e.printStackTrace(); }
            }
        });

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this)
                .setView(myNumberPicker);
        alertDialog.setTitle(getString(R.string.addserialnumber_thermalclass));
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // With no selection made, "A" is stored; the thermal class is the end of the
                // picker sequence.
                if(thermalClassValue.getText().length() == 0){
                    thermalClassValue.setText(displayedValues[0]);
                    try {
                        motorCharacteristics.put("insulationClass",displayedValues[0]);
                    } catch (JSONException e) { e.printStackTrace(); }
                }
            }
        }); alertDialog.show();
    }
}
