/*
 * Lets the user pick a motor supply voltage and, when the motor is fed by an inverter, enter
 * maximum and minimum speeds, storing the results under machine.characteristics in the
 * application-wide JSON data. onCreate and onResume build the voltages list from the v1, v2 and v3
 * arrays with " V" appended. The picker and onResume call selectVoltage, which finds the voltage's
 * position inside its own array and copies the entries at that position from the per-rating arrays
 * into single-value keys. confirm re-reads characteristics, checks the inputs against the nominal
 * speed that selectVoltage left in the speed field, saves, and moves on to the application screen.
 */
package net.pelmevia.iot.app.configuration;

import android.app.Activity;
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
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.configuration.serialnumber.serialnumber;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONObject;

public class parameters extends AppCompatActivity {

    TextView voltageLabel, voltageText, maxSpeedLabel, minSpeedLabel;
    EditText maxSpeedText, minSpeedText;
    Button confirmButton, confirmInverterButton;
    Switch hasInverterSwitch;
    ProgressBar progressBar;

    global_variables globalVariables;

    /**
     * Display strings, each a raw v1, v2 or v3 entry with " V" appended, in that group order; the
     * picker shows them and selectVoltage indexes into them.
     */
    ArrayList<String> voltages;
    /**
     * The characteristics object being edited; onCreate loads it from device, while onResume and
     * confirm reassign it from machine.
     */
    JSONObject characteristics;
    /**
     * Nominal speed copied by selectVoltage from the speed array; confirm parses it, so an empty
     * value makes an inverter confirm fail with a reported error.
     */
    String speed = "";

    /**
     * One-based picker position of the last selected voltage (index + 1), matching the picker
     * range 1..size; stays 0 until selectVoltage runs.
     */
    int selectedIndex;


//opens the list of electrical voltages as a picker dialog
    public void supplyButton(View v) {

        try {

            final NumberPicker picker1 = new NumberPicker(this);

            final String[] displayedValues = new String[voltages.size()];

        for (int i = 0; i < voltages.size(); i++) {

            displayedValues[i] = voltages.get(i);
        }

        // Picker values run 1..size, so value n shows displayedValues[n-1], and the listener
        // subtracts 1 to get the voltages index.
        picker1.setMinValue(1);
        picker1.setMaxValue(displayedValues.length);
        picker1.setDisplayedValues(displayedValues);

        picker1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // Each scroll step selects at once, so the derived values are already saved before
                // OK is pressed.
                selectVoltage(newVal - 1);
            }
        });

        picker1.setValue(selectedIndex);//set the value in the picker so that it is the same one that the user selected

        android.app.AlertDialog.Builder builder1 = new android.app.AlertDialog.Builder(this).setView(picker1);
        builder1.setTitle(getString(R.string.parameters_supply));
        builder1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

                // Only scrolling calls selectVoltage here, so pressing OK without moving the
                // picker while the field is empty selects the first voltage explicitly.
                if (voltageText.getText().length() == 0) {
                    selectVoltage(0);
                }
            }
        });

        builder1.show();

        } catch (Exception ex) {
            // Failures such as voltages still being null after a failed load are reported, not
            // thrown.
            globalVariables.reportError(this, ex.toString());
        }

    }

//executed when the user selected a new voltage. Sets the appropriate values for every given voltage
    public void selectVoltage(int index) {

        // This call is outside the try, so an index outside voltages throws to the caller before
        // anything is saved.
        voltageText.setText(voltages.get(index));
        selectedIndex = index + 1;

        //PUT THE CORRECT IN VALUE
        try {

            // The JSON arrays hold bare numbers as strings, so the display suffix is removed
            // before matching; "380 V" becomes "380".
            String strVoltage = voltages.get(index).replace(" V", "");

            JSONArray v1 = characteristics.getJSONArray("v1");
            
            // Each group is copied into a string list so that contains and indexOf can match it
            // against strVoltage.
            ArrayList<String> v1Float = new ArrayList<>();

            int listIndex = 0;
            String inValue = "";

            for (int i = 0; i < v1.length(); i++) {

                v1Float.add( v1.getString(i) );

            }

            JSONArray v2 = characteristics.getJSONArray("v2");
            ArrayList<String> v2Float = new ArrayList<>();

            for (int i = 0; i < v2.length(); i++) {

                v2Float.add( v2.getString(i) );

            }

            JSONArray v3 = characteristics.getJSONArray("v3");
            ArrayList<String> v3Float = new ArrayList<>();

            for (int i = 0; i < v3.length(); i++) {

                v3Float.add( v3.getString(i) );

            }


            JSONArray in1 = characteristics.getJSONArray("in1");//IN
            JSONArray in2 = characteristics.getJSONArray("in2");
            JSONArray in3 = characteristics.getJSONArray("in3");

            // Groups are searched in v1, v2, v3 order and the first match wins; listIndex is the
            // position inside that group, not in voltages. Example: v1 = [220, 380] and v2 =
            // [440]; picking "440 V" (voltages index 2) gives listIndex 0 and reads in2[0]. With
            // no match, listIndex stays 0 and inValue stays empty.
            if(v1Float.contains(strVoltage)) {
                listIndex = v1Float.indexOf(strVoltage);
                inValue = in1.getString(listIndex);
                Log.e("in1", inValue);

            } else if(v2Float.contains(strVoltage)) {
                listIndex = v2Float.indexOf(strVoltage);
                inValue = in2.getString(listIndex);
                Log.e("in2", inValue);

            } else if(v3Float.contains(strVoltage)) {
                listIndex = v3Float.indexOf(strVoltage);
                inValue = in3.getString(listIndex);
                Log.e("in3", inValue);

            }
            Log.e("index", "index: " + index);

            // The remaining per-rating arrays are all read at listIndex whatever group matched, so
            // entry 0 serves the first v1 voltage and the first v2 voltage alike. Each value is
            // written back as a single key next to its array.
            JSONArray eff = characteristics.getJSONArray("efficiency");
            String effValue = eff.getString(listIndex);
            characteristics.put("efficiencyValue", effValue );
            
            JSONArray freq = characteristics.getJSONArray("frequency");
            String freqValue = freq.getString(listIndex);
            characteristics.put("frequencyValue", freqValue );

            JSONArray ilIn = characteristics.getJSONArray("ilIn");
            String ilInValue = ilIn.getString(listIndex);
            characteristics.put("ilInValue", ilInValue );

            JSONArray power = characteristics.getJSONArray("power");
            String powerValue = power.getString(listIndex);
            characteristics.put("powerValue", powerValue );

            JSONArray powerFactor = characteristics.getJSONArray("powerFactor");
            String powerFactorValue = powerFactor.getString(listIndex);
            characteristics.put("powerFactorValue", powerFactorValue );

            JSONArray serviceFactor = characteristics.getJSONArray("serviceFactor");
            String serviceFactorValue = serviceFactor.getString(listIndex);
            characteristics.put("serviceFactorValue", serviceFactorValue );
            
            JSONArray poles = characteristics.getJSONArray("poles");
            String polesValue = poles.getString(listIndex);
            characteristics.put("polesValue", polesValue );

            System.out.println(characteristics.getJSONArray("speed"));
            JSONArray speed1 = characteristics.getJSONArray("speed");
            // Kept in the speed field as well, which confirm uses as the nominal speed.
            speed = speed1.getString(listIndex);
            characteristics.put("speedValue", speed );

                // motorVoltage is stored without the " V" suffix; onResume appends it again to
                // find the saved entry in voltages.
                characteristics.put("in", inValue);
                characteristics.put("motorVoltage", strVoltage);

                // The edited characteristics replace machine.characteristics and the machine is
                // written back through putObject, so each selection is saved right away, before
                // confirm.
                JSONObject machine = globalVariables.getJsonData().getJSONObject("machine");
                machine.put("characteristics", characteristics);

                globalVariables.putObject("machine", machine);

        } catch (Exception e) {
            // A missing or too-short array throws here; keys written before that point stay in
            // characteristics.
            e.printStackTrace();
            globalVariables.reportError(this, e.toString());
        }

    }


    /**
     * Saves characteristics into machine and opens the application screen only when every check
     * passes; a failing field gets a red label or an error dialog, and the later checks still run.
     */
    public void confirm(View v) {
        try {

            boolean allOK = true;

            // Reloaded from machine so the checks use the values that selectVoltage last saved.
            characteristics = globalVariables.getJsonData().getJSONObject("machine").getJSONObject("characteristics");

            if(!globalVariables.getJsonData().isNull("device")) {
                if(globalVariables.getJsonData().getJSONObject("device").has("tags")) {
                    if(!globalVariables.getJsonData().getJSONObject("device").getJSONObject("tags").isNull("subscription_specialist")) {
                        // the value is read but not used
                        globalVariables.getJsonData().getJSONObject("device").getJSONObject("tags").getString("subscription_specialist");
                    }
                }
            }

            // An empty voltage skips the inverter checks entirely, and nothing is saved.
            if (voltageText.getText().length() == 0) {

                if (voltageText.getText().toString().matches("")) {
                    voltageLabel.setTextColor(Color.RED);
                    allOK = false;
                }

            } else {

                // Resets the label colour that an earlier failed attempt may have turned red.
                voltageLabel.setTextColor(getResources().getColor(R.color.weg));

                if (hasInverterSwitch.isChecked()) {

                    // fedByInverter is set before the speed checks, so it is already in
                    // characteristics even when they fail.
                    characteristics.put("fedByInverter", 1);

                    // Stays 0 when the max field is empty, which makes any minimum fail the range
                    // check below.
                    int maxSpeedNumber = 0;

                    if(maxSpeedText.getText().length() != 0) {
                        maxSpeedNumber = Integer.parseInt( maxSpeedText.getText().toString() );
                    }

                    // Parses the nominal speed from the last selectVoltage; an empty or
                    // non-numeric value throws and is reported by the catch below.
                    int nominalSpeed = Integer.parseInt(speed);

                    if (maxSpeedText.getText().length() == 0) {

                        if (maxSpeedText.getText().toString().matches("")) {
                            maxSpeedLabel.setTextColor(Color.RED);
                        }
                        allOK = false;

                    }else if( maxSpeedNumber > nominalSpeed ){

                        // The maximum must be strictly above the nominal speed: with a nominal
                        // speed of 1750, 1800 is stored and 1750 shows the speed error.
                        characteristics.put("maxSpeed", maxSpeedText.getText().toString());

                    } else {
                        allOK = false;
                        maxSpeedLabel.setTextColor(Color.RED);
                        globalVariables.showErrorDialog(this, getString(R.string.parameters_speed_error));
                    }


                    // A lone "-" is rejected here because Integer.parseInt would throw on it.
                    if (minSpeedText.getText().length() == 0 || minSpeedText.getText().toString().equals("-")) {
                        allOK = false;
                        minSpeedLabel.setTextColor(Color.RED);
                    } else {

                        int minSpeedNumber = Integer.parseInt( minSpeedText.getText().toString() );

                        // The minimum must lie in 60..max inclusive: with a max of 1800, 60 and
                        // 1800 pass, while 59 and 1801 fail. Only the dialog is shown here, with
                        // no red label.
                        if(minSpeedNumber > maxSpeedNumber || minSpeedNumber < 60) {
                            allOK = false;
                            globalVariables.showErrorDialog(this, getString(R.string.parameters_speedmin_error));
                        } else {

                            characteristics.put("minSpeed", minSpeedText.getText().toString());
                        }

                    }

                } else {
                    // Switching the inverter off only sets the flag; maxSpeed and minSpeed from an
                    // earlier save stay in characteristics.
                    characteristics.put("fedByInverter", 0);
                }

            }

            if (allOK) {

                Log.d("caracteristicas", characteristics.toString());
                JSONObject machine = globalVariables.getJsonData().getJSONObject("machine");
                machine.put("characteristics", characteristics);
                globalVariables.putObject("machine", machine);

                startActivity(new Intent(this, application.class));
            }

        } catch (Exception ex) {
            // Parse and JSON errors end here, without saving or moving to another screen.
            ex.printStackTrace();
            globalVariables.reportError(this, ex.toString());
        }
    }

    /**
     * Takes a View so it can be wired as a click handler, and hides the soft keyboard for that
     * view's window.
     */
    public void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    /**
     * Picks the previous screen from the data: addserialnumber when editDeviceNewGen is set,
     * serialnumber otherwise. super is not called, so the back press itself does not finish this
     * activity.
     */
    @Override
    public void onBackPressed() {

        Intent intent;

        if(!globalVariables.getJsonData().isNull("editDeviceNewGen")) {
            intent = new Intent(this, addserialnumber.class);
        } else {
            intent = new Intent(this, serialnumber.class);
        }

        startActivity(intent);
    }

    /**
     * Binds the views and hides the inverter inputs and the second confirm button until the switch
     * is on. Here the voltage list is built only when a motorVoltage is already saved; onResume
     * rebuilds it either way.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.parameters);

        //actionbar customization
        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        int colorfont = getResources().getColor(R.color.font);
        // The mask drops the alpha byte so the colour formats as #RRGGBB; 0xFF336699 becomes
        // "#336699".
        String hexcolorfont = String.format("#%06X", 0xFFFFFF & colorfont);
        String textoTituloFirst = "<font color=" + hexcolorfont + "  face=\"Times New Roman\">" + getString(R.string.parameters_title) + "</font>";

        getSupportActionBar().setTitle(Html.fromHtml(textoTituloFirst));

        voltageText = findViewById(R.id.txtSupplyVoltage);
        voltageLabel = findViewById(R.id.supplyVoltageLabel);

        confirmButton = findViewById(R.id.btnConfirm);
        confirmInverterButton = findViewById(R.id.btnConfirmWithInverter);

        hasInverterSwitch = findViewById(R.id.switchHasInverter);

        progressBar = findViewById(R.id.spinner);

        maxSpeedText = findViewById(R.id.txtMaxSpeed);
        maxSpeedLabel = findViewById(R.id.maxSpeedLabel);

        minSpeedText = findViewById(R.id.txtMinSpeed);
        minSpeedLabel = findViewById(R.id.minSpeedLabel);

        maxSpeedText.setVisibility(View.INVISIBLE);
        maxSpeedLabel.setVisibility(View.INVISIBLE);

        minSpeedText.setVisibility(View.INVISIBLE);
        minSpeedLabel.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.INVISIBLE);

        confirmInverterButton.setVisibility(View.INVISIBLE);

        //LOAD VOLTAGE LIST AND DATA
        globalVariables = (global_variables) getApplication();

        try {

            // With no saved motorVoltage, voltages stays null here.
            if (globalVariables.getJsonData().getJSONObject("machine").getJSONObject("characteristics").isNull("motorVoltage")) {

            } else {

                voltages = new ArrayList<>();

                // Read from device.characteristics, whereas onResume reads
                // machine.characteristics.
                characteristics = globalVariables.getJsonData().getJSONObject("device").getJSONObject("characteristics");

                JSONArray v1 = characteristics.getJSONArray("v1");
                for (int i = 0; i < v1.length(); i++) {
                    voltages.add(v1.getString(i));
                }

                JSONArray v2 = characteristics.getJSONArray("v2");
                for (int i = 0; i < v2.length(); i++) {
                    voltages.add(v2.getString(i));
                }

                JSONArray v3 = characteristics.getJSONArray("v3");
                for (int i = 0; i < v3.length(); i++) {
                    voltages.add(v3.getString(i));
                }

                // Appends the unit so each entry matches the picker text and the form that
                // onResume searches for.
                for (int i = 0; i < voltages.size(); i++) {
                    String newString = voltages.get(i) + " V";
                    voltages.set(i, newString);
                }

            }

        } catch (Exception ex) {
            // Failures are only printed; the screen still opens.
            ex.printStackTrace();

        }

    }

    //checks for pressing the action bar back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The action bar Up button acts like the back key; for other items, returning false leaves
        // them to default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else  {
            return false;
        }
    }

    /**
     * Rebuilds the voltage list from machine.characteristics, restores the inverter fields, then
     * derives values for the saved voltage, or the first one when none is saved or it is not in
     * the list. Any exception, including a missing fedByInverter or
     * maxSpeed, silently ends the method before the final selectVoltage.
     */
    @Override
    public void onResume() {
        super.onResume();

        JSONObject jsonData = globalVariables.getJsonData();

        try {

            voltages = new ArrayList<>();

            JSONObject machine = globalVariables.getJsonData().getJSONObject("machine");
            characteristics = machine.getJSONObject("characteristics");

            JSONArray v1 = characteristics.getJSONArray("v1");
            for (int i = 0; i < v1.length(); i++) {
                voltages.add(v1.getString(i));
            }

            JSONArray v2 = characteristics.getJSONArray("v2");
            for (int i = 0; i < v2.length(); i++) {
                voltages.add(v2.getString(i));
            }

            JSONArray v3 = characteristics.getJSONArray("v3");
            for (int i = 0; i < v3.length(); i++) {
                voltages.add(v3.getString(i));
            }

            for (int i = 0; i < voltages.size(); i++) {
                String newString = voltages.get(i) + " V";
                voltages.set(i, newString);
            }


            JSONObject charac = jsonData.getJSONObject("machine").getJSONObject("characteristics");

            if (!charac.isNull("motorVoltage")) {
                // The format puts a space before " V", which gives "380  V" with two spaces; the
                // final selectVoltage replaces this text when the method completes.
                voltageText.setText(String.format("%s %s",  charac.getString("motorVoltage"), " V"));
            }

            // editDevice with a v1 array shows the first v1 entry. newFwVersion below does the same
            // through the combined list.
            if (!jsonData.isNull("editDevice")){
                if(!charac.isNull("v1")) {
                    voltageText.setText(String.format("%s %s", charac.getJSONArray("v1").get(0), " V"));
                    selectVoltage(0);
                }
            }

            if(!jsonData.isNull("newFwVersion")) {
                voltageText.setText(voltages.get(0));
                selectVoltage(0);
            }

            if(charac.getInt("fedByInverter") == 1) {

                hasInverterSwitch.setChecked(true);

                confirmButton.setVisibility(View.INVISIBLE);

                confirmInverterButton.setVisibility(View.VISIBLE);
                maxSpeedText.setVisibility(View.VISIBLE);
                maxSpeedLabel.setVisibility(View.VISIBLE);
                minSpeedText.setVisibility(View.VISIBLE);
                minSpeedLabel.setVisibility(View.VISIBLE);

                maxSpeedText.setText( jsonData.getJSONObject("machine").getJSONObject("characteristics").getString("maxSpeed") );

                // minSpeed is optional here, unlike maxSpeed.
                if(!jsonData.getJSONObject("machine").getJSONObject("characteristics").isNull("minSpeed")) {
                    minSpeedText.setText( jsonData.getJSONObject("machine").getJSONObject("characteristics").getString("minSpeed") );
                }

            }

            // Runs on every successful resume. The shown voltage and derived values end at the
            // saved voltage, or at the first list entry when it is absent from the list.
            int savedIndex = charac.isNull("motorVoltage") ? -1 : voltages.indexOf(charac.getString("motorVoltage") + " V");
            selectVoltage(Math.max(0, savedIndex));

        } catch (Exception ex) {
        }

    }


    /**
     * Switch handler: the switch state decides which confirm button shows and whether the speed
     * inputs are visible. INVISIBLE keeps their layout space, and hidden fields keep their text.
     */
    public void showHiddenButtons(View v) {

        if(hasInverterSwitch.isChecked()) {

            confirmButton.setVisibility(View.INVISIBLE);

            confirmInverterButton.setVisibility(View.VISIBLE);
            maxSpeedText.setVisibility(View.VISIBLE);
            maxSpeedLabel.setVisibility(View.VISIBLE);
            minSpeedText.setVisibility(View.VISIBLE);
            minSpeedLabel.setVisibility(View.VISIBLE);

        } else {

            confirmInverterButton.setVisibility(View.INVISIBLE);
            maxSpeedText.setVisibility(View.INVISIBLE);
            maxSpeedLabel.setVisibility(View.INVISIBLE);

            confirmButton.setVisibility(View.VISIBLE);
            minSpeedText.setVisibility(View.INVISIBLE);
            minSpeedLabel.setVisibility(View.INVISIBLE);
        }

    }

}
