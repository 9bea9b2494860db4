/*
 * Lets the user pick where a sensor sits (center, front bearing, rear bearing or typed text for
 * other) and stores that position and a device type in the shared globals before opening the
 * naming step. onResume builds the four options and restores a stored devicePosition;
 * positionButton shows them in a NumberPicker dialog, and selectPosition records the pick in
 * selectedIndex, a 1-based index into positionOptions. confirm sends a center pick through
 * loadMotorscanDevices, which lets it through only when the asset has no enabled default motorscan
 * device, and every other pick straight to proceedToNextScreen. That method chooses the device
 * type from the position and from whether isConfigNewGen is present, then opens SecondGenName,
 * ActivatedSensors or generic_name.
 */
package net.pelmevia.iot.app.wegnology.configuration;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Configuration.ActivatedSensors;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_sensor_position extends AppCompatActivity {

    //global variables
    global_variables globals;

    /**
     * Shown while loadMotorscanDevices waits for its reply and hidden when a 200 or error reply is
     * handled.
     */
    public ProgressBar spinner;
    TextView spinnerText;
    /**
     * Set false each time the picker dialog opens and true once the wheel moves, so OK knows
     * whether the shown value was already applied.
     */
    boolean positionChanged;
    TextView positionLabel;
    EditText otherPositionInput;
    /**
     * Shown, together with the free-text input, only when other is picked.
     */
    Button confirmButton;
    /**
     * Shown for every pick except other; selectPosition swaps the two confirm buttons.
     */
    Button confirmOtherButton;
    ImageView sensorImage;
    /**
     * Four options in fixed order: center, front_bearing, rear_bearing, other; each has a key that
     * gets stored and a localised name that gets shown. Rebuilt in onResume and in positionButton.
     */
    JSONArray positionOptions;
    TextView positionText;
    /**
     * 1-based index of the picked option, so the option index is selectedIndex - 1 and the picker
     * value equals it; 0 means nothing picked yet.
     */
    int selectedIndex;

    /**
     * Used for a center pick: fetches the asset's child devices and counts those that are enabled
     * and whose DeviceRecipe is sensor_motorscan_default.
     */
    public void loadMotorscanDevices(){
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setVisibility(View.VISIBLE);
        try {
            API.getInstance2().getDevicesByParentId(globals.getJsonData().getJSONObject("asset").getString("id"), new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        int statusCode = response.getInt("statusCode");
                        if (statusCode == 200){
                            JSONArray items = response.getJSONObject("data").getJSONObject("devices").getJSONArray("items");
                            JSONArray devices = new JSONArray();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject newItem = items.getJSONObject(i);
                                JSONObject prop = newItem.getJSONObject("tags");
                                String isEnable = prop.getJSONArray("enabled").getString(0);
                                String deviceRecipe = prop.getJSONArray("DeviceRecipe").getString(0);
                                // Both tags are read before the check, so a device lacking either
                                // one throws, and the reply is reported instead of counted.
                                if (isEnable.equals("true") && deviceRecipe.equals("sensor_motorscan_default")) {
                                    devices.put(newItem);
                                }
                            }
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                            // Center goes ahead only when no such device exists; e.g. one matching
                            // device brings the error dialog and the user stays here.
                            if(devices.length() == 0) {
                                proceedToNextScreen();
                            } else {
                                globals.showErrorDialog(wegnology_sensor_position.this,getString(R.string.wegnology_sensor_position_errordevices));
                            }

                        } else if (statusCode == 401) {
                            Intent act = new Intent(wegnology_sensor_position.this, welcome.class);
                            startActivity(act);
                        } else {
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                            // Error text, status code, failing function name, then the erroriot
                            // string, as on the device list screen.
                            String erroriot = getString(R.string.error)+" "+response.getString("statusCode")+"-"+response.getString("function")+": "+getString(R.string.erroriot);
                            globals.showErrorDialog(wegnology_sensor_position.this, erroriot);
                        }
                    } catch (Exception e) {
                        globals.reportError(wegnology_sensor_position.this, e.toString());
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            globals.reportError(this, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Validates the current pick, writes devicePosition and deviceType, and starts the next
     * screen. It relies on selectedIndex being 1 or more whenever positionText holds a name.
     */
    public void proceedToNextScreen(){
        try {
            Intent act;
            // An empty position text means nothing was picked: the label turns red and nothing
            // opens.
            if (positionText.getText().length() == 0) {
                if (positionText.getText().toString().matches("")) {
                    positionLabel.setTextColor(Color.RED);
                }
            } else {
                String positionKey = null;
                // selectedIndex - 1 turns the 1-based pick into the option index; e.g.
                // selectedIndex 2 reads front_bearing.
                positionKey = positionOptions.getJSONObject(selectedIndex - 1).getString("key");
                // Device types: a new-gen config gives MCS007 off center and MCS006 at center;
                // otherwise MCS002 off center and MCS001 at center.
                if(!positionKey.equals("center")){
                    if(globals.getJsonData().has("isConfigNewGen")){
                        globals.putString("devicePosition", positionOptions.getJSONObject(selectedIndex - 1).getString("key"));
                        globals.putString("deviceType", "MCS007");
                        // The new-gen flow opens SecondGenName when a deviceSerial is already
                        // stored, otherwise ActivatedSensors.
                        act = new Intent(wegnology_sensor_position.this, globals.getJsonData().has("deviceSerial") ? SecondGenName.class : ActivatedSensors.class);
                    }else {
                        // Written before the other check, so deviceType stays MCS002 even when
                        // that check stops the flow.
                        globals.putString("deviceType", "MCS002");
                        if (positionOptions.getJSONObject(selectedIndex - 1).getString("key").equals("other")) {
                            // Other needs typed text: empty input turns the label red and returns
                            // without opening anything; typed text becomes devicePosition as is,
                            // e.g. "fan end".
                            if (otherPositionInput.getText().toString().matches("")) {
                                positionLabel.setTextColor(Color.RED);
                                return;
                            } else {
                                // Restores the label colour after an earlier red warning.
                                positionLabel.setTextColor(getResources().getColor(R.color.weg));
                                globals.putString("devicePosition", otherPositionInput.getText().toString());
                            }
                        } else {
                            globals.putString("devicePosition", positionOptions.getJSONObject(selectedIndex - 1).getString("key"));
                        }
                        act = new Intent(wegnology_sensor_position.this, generic_name.class);
                    }
                    startActivity(act);
                } else {
                    if(globals.getJsonData().has("isConfigNewGen")){
                        globals.putString("devicePosition", positionOptions.getJSONObject(selectedIndex - 1).getString("key"));
                        globals.putString("deviceType", "MCS006");
                        act = new Intent(wegnology_sensor_position.this, globals.getJsonData().has("deviceSerial") ? SecondGenName.class : ActivatedSensors.class);
                    }else {
                        globals.putString("devicePosition", positionOptions.getJSONObject(selectedIndex - 1).getString("key"));
                        globals.putString("deviceType", "MCS001");
                        act = new Intent(wegnology_sensor_position.this, generic_name.class);
                    }
                    startActivity(act);

                }
            }
        } catch (Exception e) {
            // Failures are reported through globals and no screen opens.
            globals.reportError(this, e.toString());
        }
    }

    /**
     * Takes a 0-based option index, e.g. 3 for other, stores selectedIndex = 4, shows that
     * option's name and swaps which confirm button is visible; other also shows the free-text
     * input.
     */
    public void selectPosition(int value){
        try{
            selectedIndex = value + 1;
            JSONObject position = positionOptions.getJSONObject(value);
            positionText.setText(position.getString("name"));
            if(position.getString("key").matches("other")){
                otherPositionInput.setVisibility(View.VISIBLE);
                confirmButton.setVisibility(View.VISIBLE);
                confirmOtherButton.setVisibility(View.INVISIBLE);
            } else {
                otherPositionInput.setVisibility(View.INVISIBLE);
                confirmButton.setVisibility(View.INVISIBLE);
                confirmOtherButton.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e) {
            globals.reportError(this, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * A selectedIndex of 0 makes this lookup fail with an out-of-range JSONException, which is
     * reported below.
     */
    public void confirm(View view){
        try {
            String positionKey = null;
            positionKey = positionOptions.getJSONObject(selectedIndex - 1).getString("key");
            if(positionKey.equals("center")){
                loadMotorscanDevices();
            } else {
                proceedToNextScreen();
            }
        } catch (Exception e) {
            globals.reportError(this, e.toString());
            e.printStackTrace();
        }
    }
    /**
     * Hides the soft keyboard for the window holding the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    //go back to the assets screen
    @Override
    public void onBackPressed() {
        // Starts a new assets screen without calling super, so this activity is not finished and
        // stays in the back stack.
        Intent act = new Intent(wegnology_sensor_position.this, wegnology_assets.class);
        startActivity(act);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //assign all objects
        setContentView(R.layout.wenology_sensor_position);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String hexColor3 = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The title is an empty font tag, so the action bar shows no text.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor3 + "  face=\"Times New Roman\">" + "" + "</font>"));
        positionText = (TextView) findViewById(R.id.positionText);
        positionLabel = (TextView) findViewById(R.id.positionLabel);
        otherPositionInput = (EditText) findViewById(R.id.otherPositionText);
        confirmOtherButton = (Button) findViewById(R.id.confirmPosition2);
        confirmButton = (Button) findViewById(R.id.confirmPosition);
        sensorImage = (ImageView) findViewById(R.id.imageSensor);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        spinnerText = (TextView) findViewById(R.id.spinnerText);
        globals = (global_variables) getApplication();

        // The free-text input and its confirm button start hidden; selectPosition shows them for
        // other.
        otherPositionInput.setVisibility(View.INVISIBLE);
        confirmButton.setVisibility(View.INVISIBLE);

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

    }

    //handle the back button in the action bar
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button; any other item returns false
        // without calling super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onResume(){
        super.onResume();
        try {
            //Create the new array options
            positionOptions = new JSONArray();

            JSONObject positionOption1 = new JSONObject();
            positionOption1.put("key", "center");
            positionOption1.put("name", getString(R.string.wegnology_sensor_position_center));
            positionOptions.put(positionOption1);

            JSONObject positionOption2 = new JSONObject();
            positionOption2.put("key", "front_bearing");
            positionOption2.put("name", getString(R.string.wegnology_sensor_position_front));
            positionOptions.put(positionOption2);

            JSONObject positionOption3 = new JSONObject();
            positionOption3.put("key", "rear_bearing");
            positionOption3.put("name", getString(R.string.wegnology_sensor_position_rear));
            positionOptions.put(positionOption3);

            JSONObject positionOption4 = new JSONObject();
            positionOption4.put("key", "other");
            positionOption4.put("name", getString(R.string.application_other));
            positionOptions.put(positionOption4);

            // A stored position is restored by matching its key. A value that matches no key, such
            // as text typed for "other", is restored as "other" with its text in the free-text
            // input when nothing is selected yet.
            if(globals.getJsonData().has("devicePosition")) {
                String tmpDevPosition = globals.getJsonData().getString("devicePosition");
                for (int index = 0; index < positionOptions.length(); index++) {
                    if (tmpDevPosition.equals(positionOptions.getJSONObject(index).getString("key"))) {
                        positionText.setText(positionOptions.getJSONObject(index).getString("name"));
                        // A matching key sets the pick, e.g. a stored rear_bearing gives
                        // selectedIndex 3.
                        selectedIndex = index + 1;
                    }
                }
                if (selectedIndex == 0) {
                    // length() is 4, so this selects other, the last option.
                    selectedIndex = positionOptions.length();
                    positionText.setText(positionOptions.getJSONObject(selectedIndex - 1).getString("name"));
                    otherPositionInput.setText(tmpDevPosition);
                }
            } else {
                // No stored position: center is selected by default, making selectedIndex 1.
                selectPosition(0);
            }
            // Runs after restoring, so the free-text input and its button are hidden even when
            // other was restored; they show again only when selectPosition picks other.
            otherPositionInput.setVisibility(View.INVISIBLE);
            confirmButton.setVisibility(View.INVISIBLE);
            if(!globals.getJsonData().isNull("isConfigNewGen")){
                // isNull is true when the key is missing or holds JSON null, so this image is used
                // only when isConfigNewGen holds a value.
                sensorImage.setImageDrawable(getDrawable(R.drawable.motorscanv2position));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Error", "Error");
        }
    }

    //action when selecting option
    public void positionButton(View view){
        try {
            positionChanged = false;

            final NumberPicker picker = new NumberPicker(this);

            positionOptions = new JSONArray();

            JSONObject positionOption1 = new JSONObject();
            positionOption1.put("key", "center");
            positionOption1.put("name", getString(R.string.wegnology_sensor_position_center));
            positionOptions.put(positionOption1);

            JSONObject positionOption2 = new JSONObject();
            positionOption2.put("key", "front_bearing");
            positionOption2.put("name", getString(R.string.wegnology_sensor_position_front));
            positionOptions.put(positionOption2);

            JSONObject positionOption3 = new JSONObject();
            positionOption3.put("key", "rear_bearing");
            positionOption3.put("name", getString(R.string.wegnology_sensor_position_rear));
            positionOptions.put(positionOption3);

            JSONObject positionOption4 = new JSONObject();
            positionOption4.put("key", "other");
            positionOption4.put("name", getString(R.string.application_other));
            positionOptions.put(positionOption4);

            int positionLen = positionOptions.length();
            String[] positionNameArray = new String[positionLen];

            for (int i = 0; i < positionOptions.length(); i++) {
                positionNameArray[i] = positionOptions.getJSONObject(i).getString("name");
            }

            // Picker values run from 1 to 4 so they line up with selectedIndex; the option names
            // are shown in place of the numbers.
            picker.setMinValue(1);
            picker.setMaxValue(positionLen);
            picker.setDisplayedValues(positionNameArray);
            picker.setValue(selectedIndex);
            //listener for value change
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Each wheel move applies the pick at once, turning the 1-based picker value
                    // into a 0-based option index.
                    positionChanged = true;
                    selectPosition(newVal - 1);
                }
            });
            picker.setValue(selectedIndex);
            //create alert to show options picker view
            AlertDialog.Builder alert = new AlertDialog.Builder(this).setView(picker);
            alert.setTitle(getString(R.string.wegnology_sensor_position));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    //if the user didn't change the value on the picker, select the option it shows
                    if(!positionChanged)
                        selectPosition(picker.getValue() - 1);
                }
            });
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(this, e.toString());
        }
    }
}
