/*
 * Screen where the user picks a bearing manufacturer, types front and rear bearing codes with
 * suggestions taken from a code list held by the application object, and then saves the motor
 * asset. onResume reads the machine characteristics from the shared JSON data and fills in both
 * fields. confirm checks the inputs and starts loadBearingData for the front bearing. A front
 * match starts the rear lookup, and a rear match calls saveAsset. Each lookup writes the returned
 * BPFI, BPFO and BSF values into the characteristics and stores the machine back into the shared
 * data, so saveAsset has to run after both lookups to see them. saveAsset turns the
 * characteristics into tags and either updates an existing record through updateAsset or creates a
 * device, falling back to updateAsset for some status codes.
 */
package net.pelmevia.iot.app.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.plants.PlantAdapter;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity holding the view references and lookup state shared by the listeners set up in onCreate
 * and by the request callbacks.
 */
public class select_bearing_advanced extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Bearing code inputs, read by the suggestion watchers, by confirm for checking, by
     * loadBearingData for the lookup and by saveAsset for the tags.
     */
    EditText frontBearingEdit, rearBearingEdit;
    /**
     * Holds the chosen manufacturer name; it is set through the picker dialog in
     * manufacturerButton and used as the code prefix when filtering suggestions and in each lookup
     * request.
     */
    TextView manufacturerText;
    /**
     * Labels turned red by confirm or by a failed lookup to mark which input is wrong, and set
     * back to the theme colour when that input passes.
     */
    TextView manufacturerLabel;
    TextView frontBearingLabel;
    TextView rearBearingLabel;
    /**
     * Suggestion lists under each bearing field, shown while that field has focus and matches
     * exist.
     */
    ListView frontList;
    ListView rearList;
    /**
     * Busy indicator and its caption, made visible when a lookup or save starts and hidden by the
     * callbacks on most outcomes.
     */
    ProgressBar spinner;
    TextView spinnerText;
    /**
     * Application object cast in onCreate; it carries the shared JSON data and the code list, and
     * it shows the error dialogs and reports errors.
     */
    global_variables globalVariables;
    /**
     * Characteristics of the machine being edited, loaded in onResume and filled with bearing
     * frequencies by loadBearingData; saveAsset reads the values back from the shared data rather
     * than from this field.
     */
    JSONObject characteristics;
    /**
     * Set by the focus listeners so that each text watcher only reveals the list of the field the
     * user is in.
     */
    boolean frontFocused = false;
    boolean rearFocused = false;
    /**
     * Shared by both lists: each watcher clears and refills it, so it holds the matches for
     * whichever field changed last, and both item click handlers index into it by position.
     */
    ArrayList <String> suggestions = new ArrayList<>();

    /**
     * Builds the asset JSON from the typed bearings and the machine characteristics in the shared
     * data, then sends it as an update when editDevice is set or as a new device otherwise. A JSON
     * failure while building, such as a missing newAsset, plantId, machine or speedValue entry,
     * jumps to the outer catch, which reports the error and sends nothing.
     */
    private void saveAsset() {
        // The spinner stays up until a callback below hides it or the success dialog leads away
        // from this screen.
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setVisibility(View.VISIBLE);

        try{
            String frontBearing = frontBearingEdit.getText().toString();
            String rearBearing = rearBearingEdit.getText().toString();
            JSONObject jsonData = globalVariables.getJsonData();
            JSONObject asset = new JSONObject();
            JSONObject newAsset = jsonData.getJSONObject("newAsset");
            String parent = jsonData.getString("plantId");

            // This local name shadows the field: here it holds the whole machine object, whose id
            // is used when editing and whose characteristics child supplies the tags.
            JSONObject characteristics = globalVariables.getJsonData().getJSONObject("machine");

            // The asset carries an empty attribute array, the name chosen earlier in the flow and
            // the plant id as its parent.
            asset.put("attributes", new JSONArray());
            asset.put("name", newAsset.getString("name"));
            asset.put("parent", parent);

            //Tags
            JSONObject tags = new JSONObject();

            // Typed codes are added only when not empty; later puts in this method that use the
            // same key replace these values.
            if (!frontBearing.equals("")){
                tags.put("frontBearingSize", frontBearing);
            }
            if (!rearBearing.equals("")){
                tags.put("rearBearingSize", rearBearing);
            }
            tags.put("rearBearingSize", rearBearing);

            // Frequency values written by loadBearingData, with front keys ending in f and rear
            // keys in r; each is copied only when present and not null.
            JSONObject machineCharacteristics = characteristics.getJSONObject("characteristics");

            if(!machineCharacteristics.isNull("BPFIf")){
                tags.put("BPFIf",machineCharacteristics.getString("BPFIf"));
            }
            if(!machineCharacteristics.isNull("BPFIr")){
                tags.put("BPFIr",machineCharacteristics.getString("BPFIr"));
            }
            if(!machineCharacteristics.isNull("BPFOf")){
                tags.put("BPFOf",machineCharacteristics.getString("BPFOf"));
            }
            if(!machineCharacteristics.isNull("BPFOr")){
                tags.put("BPFOr",machineCharacteristics.getString("BPFOr"));
            }
            if(!machineCharacteristics.isNull("BSFf")){
                tags.put("BSFf",machineCharacteristics.getString("BSFf"));
            }
            if(!machineCharacteristics.isNull("BSFr")){
                tags.put("BSFr",machineCharacteristics.getString("BSFr"));
            }
            // From here each characteristic is copied only when present and not empty. Some keys
            // lose their Value suffix, so efficiencyValue becomes the efficiency tag, while others
            // keep their names.
            if(!machineCharacteristics.isNull("efficiencyValue") &&
                    !machineCharacteristics.getString("efficiencyValue").equals("")){
                tags.put("efficiency",machineCharacteristics.getString("efficiencyValue"));
            }
            if(!machineCharacteristics.isNull("enclosure") &&
                    !machineCharacteristics.getString("enclosure").equals("")){
                tags.put("enclosure",machineCharacteristics.getString("enclosure"));
            }
            if(!machineCharacteristics.isNull("fedByInverter") &&
                    !machineCharacteristics.getString("fedByInverter").equals("")){
                tags.put("fedByInverter",machineCharacteristics.getString("fedByInverter"));
            }
            if(!machineCharacteristics.isNull("frame") &&
                    !machineCharacteristics.getString("frame").equals("")){
                tags.put("frame",machineCharacteristics.getString("frame"));
            }
            if(!machineCharacteristics.isNull("frequencyValue") &&
                    !machineCharacteristics.getString("frequencyValue").equals("")){
                tags.put("frequency",machineCharacteristics.getString("frequencyValue"));
            }
            // This put comes after the typed value, so a non-empty stored frontBearingSize wins;
            // after a successful lookup both hold the same text, because loadBearingData stores
            // the field text under this key.
            if(!machineCharacteristics.isNull("frontBearingSize") &&
                    !machineCharacteristics.getString("frontBearingSize").equals("")){
                tags.put("frontBearingSize",machineCharacteristics.getString("frontBearingSize"));
            }
            if(!machineCharacteristics.isNull("ilInValue") &&
                    !machineCharacteristics.getString("ilInValue").equals("")){
                tags.put("ilIn",machineCharacteristics.getString("ilInValue"));
            }
            if(!machineCharacteristics.isNull("in") &&
                    !machineCharacteristics.getString("in").equals("")){
                tags.put("in",machineCharacteristics.getString("in"));
            }
            if(!machineCharacteristics.isNull("insulationClass") &&
                    !machineCharacteristics.getString("insulationClass").equals("")){
                tags.put("insulationClass",machineCharacteristics.getString("insulationClass"));
            }
            if(!machineCharacteristics.isNull("line") &&
                    !machineCharacteristics.getString("line").equals("")){
                tags.put("line",machineCharacteristics.getString("line"));
            }
            if(!machineCharacteristics.isNull("manufacturer") &&
                    !machineCharacteristics.getString("manufacturer").equals("")){
                tags.put("manufacturer",machineCharacteristics.getString("manufacturer"));
            }
            if(!machineCharacteristics.isNull("material") &&
                    !machineCharacteristics.getString("material").equals("")){
                tags.put("material",machineCharacteristics.getString("material"));
            }
            if(!machineCharacteristics.isNull("motorVoltage") &&
                    !machineCharacteristics.getString("motorVoltage").equals("")){
                tags.put("motorVoltage",machineCharacteristics.getString("motorVoltage"));
            }
            if(!machineCharacteristics.isNull("polesValue") &&
                    !machineCharacteristics.getString("polesValue").equals("")){
                tags.put("poles",machineCharacteristics.getString("polesValue"));
            }
            if(!machineCharacteristics.isNull("powerValue") &&
                    !machineCharacteristics.getString("powerValue").equals("")){
                tags.put("power",machineCharacteristics.getString("powerValue"));
            }
            if(!machineCharacteristics.isNull("powerFactorValue") &&
                    !machineCharacteristics.getString("powerFactorValue").equals("")){
                tags.put("powerFactor",machineCharacteristics.getString("powerFactorValue"));
            }
            if(!machineCharacteristics.isNull("serviceFactorValue") &&
                    !machineCharacteristics.getString("serviceFactorValue").equals("")){
                tags.put("serviceFactor",machineCharacteristics.getString("serviceFactorValue"));
            }
            if(!machineCharacteristics.isNull("speedValue") &&
                    !machineCharacteristics.getString("speedValue").equals("")){
                tags.put("speed",machineCharacteristics.getString("speedValue"));
            }
            if(!machineCharacteristics.isNull("serialNumber") &&
                    !machineCharacteristics.getString("serialNumber").equals("")){
                tags.put("serialNumber",machineCharacteristics.getString("serialNumber"));
            }
            if(!machineCharacteristics.isNull("stator") &&
                    !machineCharacteristics.getString("stator").equals("")){
                tags.put("stator",machineCharacteristics.getString("stator"));
            }
            if(!machineCharacteristics.isNull("rearBearingShieldingValue") &&
                    !machineCharacteristics.getString("rearBearingShieldingValue").equals("")){
                tags.put("rearBearingShieldingValue",machineCharacteristics.getString("rearBearingShieldingValue"));
            }
            if(!machineCharacteristics.isNull("greaseCupValue") &&
                    !machineCharacteristics.getString("greaseCupValue").equals("")){
                tags.put("greaseCupValue",machineCharacteristics.getString("greaseCupValue"));
            }
            if(!machineCharacteristics.isNull("frontBearingTypeValue") &&
                    !machineCharacteristics.getString("frontBearingTypeValue").equals("")){
                tags.put("frontBearingTypeValue",machineCharacteristics.getString("frontBearingTypeValue"));
            }
            if(!machineCharacteristics.isNull("greaseTypeValue") &&
                    !machineCharacteristics.getString("greaseTypeValue").equals("")){
                tags.put("greaseTypeValue",machineCharacteristics.getString("greaseTypeValue"));
            }
            if(!machineCharacteristics.isNull("totalCoreLength") &&
                    !machineCharacteristics.getString("totalCoreLength").equals("")){
                tags.put("totalCoreLength",machineCharacteristics.getString("totalCoreLength"));
            }
            if(!machineCharacteristics.isNull("frontBearingShieldingValue") &&
                    !machineCharacteristics.getString("frontBearingShieldingValue").equals("")){
                tags.put("frontBearingShieldingValue",machineCharacteristics.getString("frontBearingShieldingValue"));
            }
            if(!machineCharacteristics.isNull("constructionForm") &&
                    !machineCharacteristics.getString("constructionForm").equals("")){
                tags.put("constructionForm",machineCharacteristics.getString("constructionForm"));
            }
            if(!machineCharacteristics.isNull("rearBearingTypeValue") &&
                    !machineCharacteristics.getString("rearBearingTypeValue").equals("")){
                tags.put("rearBearingTypeValue",machineCharacteristics.getString("rearBearingTypeValue"));
            }
            if(!machineCharacteristics.isNull("frontBearingInsulationValue") &&
                    !machineCharacteristics.getString("frontBearingInsulationValue").equals("")){
                tags.put("frontBearingInsulationValue",machineCharacteristics.getString("frontBearingInsulationValue"));
            }
            if(!machineCharacteristics.isNull("rearBearingInsulationValue") &&
                    !machineCharacteristics.getString("rearBearingInsulationValue").equals("")){
                tags.put("rearBearingInsulationValue",machineCharacteristics.getString("rearBearingInsulationValue"));
            }
            if(!machineCharacteristics.isNull("statorExternalDiameter") &&
                    !machineCharacteristics.getString("statorExternalDiameter").equals("")){
                tags.put("statorExternalDiameter",machineCharacteristics.getString("statorExternalDiameter"));
            }
            if(!machineCharacteristics.isNull("statorQuantitySlots") &&
                    !machineCharacteristics.getString("statorQuantitySlots").equals("")){
                tags.put("statorQuantitySlots",machineCharacteristics.getString("statorQuantitySlots"));
            }
            if(!machineCharacteristics.isNull("coolerExternalDiameter") &&
                    !machineCharacteristics.getString("coolerExternalDiameter").equals("")){
                tags.put("coolerExternalDiameter",machineCharacteristics.getString("coolerExternalDiameter"));
            }
            // insulationFilmThickness is preferred, and the branch below only runs when it is
            // missing or empty.
            if(!machineCharacteristics.isNull("insulationFilmThickness") &&
                    !machineCharacteristics.getString("insulationFilmThickness").equals("")){
                String value = machineCharacteristics.getString("insulationFilmThickness");
                tags.put("insulationFilmThickness",value);
            }
            //fall back to the filmThickness tag, stored as insulationFilmThickness
            else if(!machineCharacteristics.isNull("filmThickness") &&
                    !machineCharacteristics.getString("filmThickness").equals("")){
                String value = machineCharacteristics.getString("filmThickness");
                tags.put("insulationFilmThickness",value);
            }
            //set in minSpeed and maxSpeed the value of selected speed in case no value was set
            String minSpeed = !machineCharacteristics.isNull("minSpeed") && !machineCharacteristics.getString("minSpeed").equals("") ?
                                machineCharacteristics.getString("minSpeed")
                                :
                                machineCharacteristics.getString("speedValue");
            // Both speed tags are always written. With minSpeed empty and speedValue "1750",
            // minSpeed becomes "1750". If speedValue is also absent, getString throws and the save
            // ends in the outer catch.
            tags.put("minSpeed",minSpeed);

            //set in minSpeed and maxSpeed the value of selected speed in case no value was set
            String maxSpeed = !machineCharacteristics.isNull("maxSpeed") && !machineCharacteristics.getString("maxSpeed").equals("") ?
                                machineCharacteristics.getString("maxSpeed")
                                :
                                machineCharacteristics.getString("speedValue");
            // Same rule as minSpeed, so a motor with only speedValue gets equal min and max tags.
            tags.put("maxSpeed",maxSpeed);

            //means the motor have a application set
            if(!globalVariables.getJsonData().isNull("motorApplication")){
                // motorApplication is read from the top level of the shared data, not from the
                // characteristics.
                tags.put("application", globalVariables.getJsonData().getString("motorApplication"));
            }

            //Save tags to the asset
            asset.put("tags", tags);

            // editDevice only has to be present and not null; its value is never read. The record
            // id comes from the machine object, so that object must carry an id when editing.
            if(!globalVariables.getJsonData().isNull("editDevice")){
                updateAsset(asset, characteristics.getString("id"));
            }
            else {
                // Creates the device under the type string passed here; the callback handles each
                // status code on its own.
                API.getInstance2().updateDeviceById(asset, "group_motor ", new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {

                            int statusCode = response.getInt("statusCode");
                            // Success shows a dialog whose OK button opens the asset list; the
                            // spinner is not hidden on this path.
                            if(statusCode == 200){
                                AlertDialog.Builder builder = new AlertDialog.Builder( select_bearing_advanced.this);
                                builder.setTitle(getString(R.string.more_success));
                                builder.setMessage(getString(R.string.new_generic_asset_info_message));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent plantIntent = new Intent(select_bearing_advanced.this, wegnology_assets.class);
                                        startActivity(plantIntent);
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alertDialog = builder.create();
                                alertDialog.show();
                            }else if(statusCode == 401){
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }
                            else if(statusCode == 520 || statusCode == 521){
                                updateAsset(asset, response.getJSONObject("data").getString("id"));
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }
                            else if(statusCode == 528){
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }
                            else {
                                // The error text is the status code, a dash and the response's
                                // function name, then the generic IoT error string, all after the
                                // error label. For example, status 500 from function x gives the
                                // error label, then " 500-x: " and that string.
                                String error = " "+response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                error = getString(R.string.error) + error;
                                globalVariables.showErrorDialog(select_bearing_advanced.this, error);
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }
                        }
                        catch (Exception e) {
                            // A response without a statusCode or function field lands here and is
                            // reported.
                            e.printStackTrace();
                            globalVariables.reportError(select_bearing_advanced.this, e.toString());
                        }

                    }
                });
            }

        }catch (Exception e){
            e.printStackTrace();
            globalVariables.reportError(this, e.toString());
        }
    }

    /**
     * Looks up one bearing code for the chosen manufacturer; type 1 means the front bearing and
     * any other value means the rear. A front match stores its frequencies and starts the rear
     * lookup, and a rear match stores its frequencies and calls saveAsset, so confirm only has to
     * start the chain with type 1. A miss or an error colours the matching label red, shows a
     * dialog and ends the chain.
     */
    public void loadBearingData(String bearing, int type){
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setText(getString(R.string.select_bearing_getbearing));
        spinnerText.setVisibility(View.VISIBLE);
        // Request body with the bearing code and the manufacturer name; a failure while filling it
        // is only logged, and the request still goes out.
        JSONObject data = new JSONObject();
        try{
            data.put("bearing",bearing);
            data.put("manufacturer",manufacturerText.getText().toString());
        }catch (Exception e){
            e.printStackTrace();
        }
        API.getInstance2().getMotorscanBearings(data, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject response) {
                try{
                    int statuscode = response.getInt("statusCode");
                    Log.d("StatusCode: ", String.valueOf(statuscode));
                    if(statuscode == 200){
                        JSONObject resp = response.getJSONObject("data");
                        // A 200 response counts as a match only when its data has a BPFI entry.
                        // BPFO and BSF are then read with getString, so a reply missing either of
                        // them throws into the catch below.
                        if(!resp.isNull("BPFI")){
                            if(type == 1){
                                frontBearingLabel.setTextColor(getResources().getColor(R.color.weg));
                                // Front values get the f suffix and rear values the r suffix;
                                // these are the names saveAsset copies into tags.
                                characteristics.put("BPFIf", resp.getString("BPFI"));
                                characteristics.put("BPFOf", resp.getString("BPFO"));
                                characteristics.put("BSFf", resp.getString("BSF"));
                                characteristics.put("frontBearingSize", frontBearingEdit.getText().toString());
                                new JSONObject();
                                // The rear lookup is started from inside the front callback, so
                                // the rear request only starts after the front one has matched.
                                loadBearingData(rearBearingEdit.getText().toString(), 2);
                            }else{
                                rearBearingLabel.setTextColor(getResources().getColor(R.color.weg));
                                characteristics.put("BPFIr", resp.getString("BPFI"));
                                characteristics.put("BPFOr", resp.getString("BPFO"));
                                characteristics.put("BSFr", resp.getString("BSF"));
                                characteristics.put("rearBearingSize", rearBearingEdit.getText().toString());
                            }

                            // The characteristics are put back into the machine object, and the
                            // machine into the shared data, which is where saveAsset reads them.
                            JSONObject deviceData = globalVariables.getJsonData().getJSONObject("machine");
                            deviceData.put("characteristics", characteristics);
                            globalVariables.putObject("machine", deviceData);

                            // Only the rear step saves, so the asset is written once, after both
                            // bearings have been resolved.
                            if(type == 2){
                                saveAsset();
                            }
                            // Returning here skips the caption hiding below, so the spinner stays
                            // up while the next request or the save runs.
                            return;
                        }
                        else {
                            // No BPFI in the data means the code was not found for this
                            // manufacturer.
                            String error = getString(R.string.select_bearing_notfound);
                            globalVariables.showErrorDialog(select_bearing_advanced.this, error);
                            if(type == 1){
                                frontBearingLabel.setTextColor(Color.RED);
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }else{
                                rearBearingLabel.setTextColor(Color.RED);
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                    else if(statuscode == 404){
                        String error = " "+response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        error = getString(R.string.error) + error;
                        globalVariables.showErrorDialog(select_bearing_advanced.this, error);
                        if(type == 1){
                            frontBearingLabel.setTextColor(Color.RED);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                        else{
                            rearBearingLabel.setTextColor(Color.RED);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        spinner.setVisibility(View.INVISIBLE);
                        String error = " "+response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        error = getString(R.string.error) + error;
                        globalVariables.showErrorDialog(select_bearing_advanced.this, error);
                        if(type == 1){
                            frontBearingLabel.setTextColor(Color.RED);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                        else{
                            rearBearingLabel.setTextColor(Color.RED);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Reached after every failure branch, because the match branch returned
                    // earlier.
                    spinnerText.setVisibility(View.INVISIBLE);
                }catch (JSONException e) {
                    // On a parse failure the spinner is left as it was and the error is reported.
                    e.printStackTrace();
                    globalVariables.reportError(select_bearing_advanced.this, e.toString());
                }
            }
        });
    }

    /**
     * Sends the asset as an update of the record with the given id. It is used for edits and as
     * the fallback when creation returns 520 or 521. 200 shows the success dialog that opens the
     * asset list, 401 opens the welcome screen, and other codes show the code-and-function error
     * dialog.
     */
    public void updateAsset(JSONObject asset, String assetid){
        API.getInstance2().updateDeviceRecord(asset,assetid,new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    int statuscode  = response.getInt("statusCode");
                    if(statuscode == 200){
                        AlertDialog.Builder builder = new AlertDialog.Builder( select_bearing_advanced.this);
                        builder.setTitle(getString(R.string.more_success));
                        builder.setMessage(getString(R.string.new_generic_asset_info_message));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                Intent plantIntent = new Intent(select_bearing_advanced.this, wegnology_assets.class);
                                startActivity(plantIntent);
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    else if(statuscode == 401){
                        Intent intent = new Intent(select_bearing_advanced.this, welcome.class);
                        startActivity(intent);
                    }
                    else{
                        String error = " "+response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        error = getString(R.string.error) + error;
                        globalVariables.showErrorDialog(select_bearing_advanced.this, error);
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerText.setVisibility(View.INVISIBLE);
                    }
                    // Hides the spinner for every status code, including after the success dialog
                    // or the welcome screen is opened.
                    spinner.setVisibility(View.INVISIBLE);
                    spinnerText.setVisibility(View.INVISIBLE);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    globalVariables.reportError(select_bearing_advanced.this, e.toString());
                }
            }
        });
    }
    /**
     * Checks the inputs in order, manufacturer, then front code, then rear code, and stops at the
     * first one that fails, turning only its label red. A code fails when it is empty or contains
     * a space, so "6205 2RS" marks its label and no lookup is sent. When all inputs pass, the
     * lookup chain starts with the front bearing.
     */
    public void confirm(View view){
        ScrollView sv = (ScrollView) findViewById(R.id.scrl);
        // Scrolls to the top so the labels that may have turned red are in view.
        sv.scrollTo(0, 0);
        if (manufacturerText.getText().toString().length() == 0) {
            manufacturerLabel.setTextColor(Color.RED);
        }
        else {
            manufacturerLabel.setTextColor(getResources().getColor(R.color.weg));
            // matches("") is true only for the empty string.
            if (frontBearingEdit.getText().toString().matches("") || frontBearingEdit.getText().toString().contains(" ")) {
                frontBearingLabel.setTextColor(Color.RED);
            }
            else {
                frontBearingLabel.setTextColor(getResources().getColor(R.color.weg));
                if (rearBearingEdit.getText().toString().matches("") || rearBearingEdit.getText().toString().contains(" ")) {
                    rearBearingLabel.setTextColor(Color.RED);
                }
                else{
                    rearBearingLabel.setTextColor(getResources().getColor(R.color.weg));
                    frontBearingLabel.setTextColor(getResources().getColor(R.color.weg));
                    rearBearingLabel.setTextColor(getResources().getColor(R.color.weg));

                    // Starts the chain; the rear lookup and the save follow from the callbacks in
                    // loadBearingData.
                    loadBearingData(frontBearingEdit.getText().toString(), 1);
                }
            }
        }
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; it takes a View so the
     * layout can bind it as a click handler.
     */
    public void hideKeyboard (View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Lets the user pick a manufacturer from four fixed names in a picker dialog.
     */
    public void manufacturerButton(View view){
        try{
            final NumberPicker numberPicker = new NumberPicker(this);
            final String[] manufacturers = {"NSK", "SKF", "INA", "FAG"};

            // Picker values run from 1 to 4 while the array index runs from 0 to 3, hence newVal-1
            // below; picker value 3 selects the third name.
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(4);
            numberPicker.setDisplayedValues(manufacturers);

            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    String value = manufacturers[newVal-1];
                    manufacturerText.setText(value);
                }
            });

            AlertDialog.Builder manufacturerDialog = new AlertDialog.Builder( this).setView(numberPicker);
            manufacturerDialog.setTitle(getString(R.string.select_bearing_advanced_manufacturer));
            manufacturerDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The change listener only fires when the picker moves, so confirming without
                    // moving it leaves the field unchanged; if the field is still empty, the first
                    // name is filled in.
                    if(manufacturerText.getText().toString().length() == 0){
                        String value = manufacturers[0];
                        manufacturerText.setText(value);
                    }
                    dialog.dismiss();
                }
            });
            manufacturerDialog.show();
        }catch (Exception e){
            // Failures while building the dialog are reported through the application object.
            globalVariables.reportError(this, e.toString());
        }
    }

    /**
     * Opens the select_bearing screen instead of running the default back handling, so this
     * activity is not finished here.
     */
    @Override
    public void onBackPressed(){
        Intent plantsIntent = new Intent(this, select_bearing.class);
        startActivity(plantsIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_bearing_advanced);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte so the colour fits an HTML font tag;
        // 0xFF336699 becomes "#336699".
        String strColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The action bar title is rendered from that HTML so that it takes the font colour.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + strColor + "  face=\"Times New Roman\">" + getString(R.string.select_bearing_advanced) +"</font>"));

        manufacturerText = findViewById(R.id.manufacturer);
        manufacturerLabel = findViewById(R.id.manufacturerLabel);
        frontBearingEdit = findViewById(R.id.txtFrontBearing);
        rearBearingEdit = findViewById(R.id.txtRearBearing);
        frontBearingLabel = findViewById(R.id.frontBearingLabel);
        rearBearingLabel = findViewById(R.id.rearBearingLabel);
        frontList = findViewById(R.id.frontList);
        rearList = findViewById(R.id.rearList);
        Button confirm = findViewById(R.id.btnConfirm);
        spinner = findViewById(R.id.spinner);

        // Initialises the API helper with this activity before any request is sent from this
        // screen.
        API.initialize(this);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText = findViewById(R.id.spinnerText);
        spinnerText.setVisibility(View.INVISIBLE);

        // Both suggestion lists start hidden and are shown only by the text watchers.
        frontList.setVisibility(View.INVISIBLE);
        rearList.setVisibility(View.INVISIBLE);

        // The application object must be a global_variables instance for this cast to succeed.
        globalVariables = (global_variables) getApplication();

        // Rebuilds the front suggestions after every edit, including text set by onResume or by
        // picking a suggestion.
        frontBearingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                try{
                    if(frontFocused)
                        frontList.setVisibility(View.VISIBLE);
                    // Filters by substring. With manufacturer "SKF" and text "62", each code
                    // containing "SKF_62" is kept and listed with "SKF_" removed. An empty
                    // manufacturer turns the filter into "_" followed by the text.
                    String type = manufacturerText.getText().toString() + "_" + editable.toString();
                    JSONArray codes = globalVariables.getNskCodes();
                    suggestions.clear();
                    int i = 0;
                    String code;
                    while(i<codes.length()){
                        code = codes.getString(i);
                        if(code.contains(type)){
                            suggestions.add(code.replace(manufacturerText.getText().toString()+"_", ""));
                        }
                        i++;
                    }
                    // The list is hidden again when nothing matches or the field is empty, even if
                    // it was just shown for the focused field.
                    if(suggestions.size() == 0 || editable.toString().length() == 0)
                        frontList.setVisibility(View.INVISIBLE);

                    // A new adapter over the shared list is attached after each edit.
                    PlantAdapter adapter =
                            new PlantAdapter(select_bearing_advanced.this, suggestions);
                    frontList.setAdapter(adapter);
                }catch (Exception e){
                    e.printStackTrace();
                    frontList.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Leaving the field hides its list and scrolls to the top. Entering it scrolls the view to
        // the label's position and lets the watcher show suggestions.
        frontBearingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    frontFocused = false;
                    frontList.setVisibility(View.INVISIBLE);
                    ScrollView sv = (ScrollView) findViewById(R.id.scrl);
                    sv.scrollTo(0, 0);
                }
                else{
                    ScrollView sv = (ScrollView) findViewById(R.id.scrl);
                    sv.scrollTo(0,frontBearingLabel.getTop());
                    frontFocused = true;
                }
            }
        });

        // Picking a suggestion writes it into the field, which runs the watcher again and refills
        // the shared list.
        frontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                frontBearingEdit.setText(suggestions.get(position));
                frontList.setVisibility(View.INVISIBLE);
            }
        });

        // Same suggestion logic as the front field, driving the rear list and using rearFocused.
        rearBearingEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable editable) {
                try{
                    if(rearFocused)
                        rearList.setVisibility(View.VISIBLE);
                    String type = manufacturerText.getText().toString() + "_" + editable.toString();
                    JSONArray codes = globalVariables.getNskCodes();
                    suggestions.clear();
                    int i = 0;
                    String code;
                    while(i<codes.length()){
                        code = codes.getString(i);
                        if(code.contains(type)){
                            suggestions.add(code.replace(manufacturerText.getText().toString()+"_", ""));
                        }
                        i++;
                    }
                    if(suggestions.size() == 0 || editable.toString().length() == 0)
                        rearList.setVisibility(View.INVISIBLE);

                    PlantAdapter adapter =
                            new PlantAdapter(select_bearing_advanced.this, suggestions);
                    rearList.setAdapter(adapter);
                }catch (Exception e){
                    e.printStackTrace();
                    rearList.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Same focus handling as the front field, for the rear label and rearFocused.
        rearBearingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View view, boolean b) {
                if(!b){
                    rearFocused = false;
                    rearList.setVisibility(View.INVISIBLE);
                    ScrollView sv = (ScrollView) findViewById(R.id.scrl);
                    sv.scrollTo(0, 0);
                }
                else{
                    ScrollView sv = (ScrollView) findViewById(R.id.scrl);
                    sv.scrollTo(0,rearBearingLabel.getTop());
                    rearFocused = true;
                }
            }
        });

        // Same as the front list: the chosen code goes into the rear field, and the watcher runs
        // again.
        rearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                rearBearingEdit.setText(suggestions.get(position));
                rearList.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The action bar home button takes the same path as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Other menu items are left unhandled.
        return false;
    }

    /**
     * Runs each time this screen is shown again, so the characteristics field is reloaded from the
     * shared data every time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears any spinner left over from an earlier request.
        spinner.setVisibility(View.INVISIBLE);
        try{
            // Points the field at the characteristics object inside the shared machine data, which
            // loadBearingData later fills.
            characteristics = globalVariables.getJsonData().getJSONObject("machine").getJSONObject("characteristics");
            Log.e("charct", "c: " + characteristics);

            // Filling in the codes also runs the text watchers. If either key is missing,
            // getString throws, the empty catch ignores it, and the remaining field keeps its
            // text.
            frontBearingEdit.setText(characteristics.getString("frontBearingSize"));
            rearBearingEdit.setText(characteristics.getString("rearBearingSize"));
        }catch (Exception e){
        }
    }
}
