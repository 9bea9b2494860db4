/*
 * Lets the user enter front and rear bearing codes for a motor, with suggestions from the global
 * bearing list, looks both codes up through the API, and then creates or updates the motor asset
 * with the bearing frequencies and the machine characteristics held in global data. confirm
 * validates both fields and starts loadBearing for the front bearing. Its callback stores the
 * front frequencies and chains the rear lookup, whose callback writes the machine back to global
 * data and calls saveAsset. saveAsset builds a payload of name, parent and tags, then either edits
 * the existing asset or creates a new one, switching to an edit when creation answers 520 or 521.
 * The characteristics field, filled in onResume from the global machine object, is the state the
 * lookups write into, so onResume must have run before a lookup.
 */
package net.pelmevia.iot.app.configuration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.configuration.plants.PlantAdapter;
import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class select_bearing extends AppCompatActivity {


    /**
     * Inputs for the two bearing codes; their text feeds the suggestion lists, the validation in
     * confirm, the lookups in loadBearing and the payload in saveAsset.
     */
    EditText frontBearingEdit, rearBearingEdit;
    /**
     * Labels double as validation markers: confirm and loadBearing turn them red on a bad or
     * unknown code and back to R.color.weg when the code is accepted.
     */
    TextView frontBearingLabel, rearBearingLabel;
    ProgressBar progressBar;
    global_variables globals;
    /**
     * Caption shown beside the progress bar; loadBearing swaps its text to the bearing lookup
     * message while a request is running.
     */
    TextView spinnerText;
    /**
     * The "characteristics" object of the global "machine" entry, loaded in onResume; loadBearing
     * adds bearing frequencies to it and onBackPressed reads its "v1" array, so both need onResume
     * to have set it first.
     */
    JSONObject characteristics;
    /**
     * True only while the matching edit field has focus, so text set from code before the user
     * taps a field does not pop its suggestion list open.
     */
    boolean frontFocused=false, rearFocused=false;
    /**
     * One list shared by both fields: each text watcher clears and refills it, and both item click
     * handlers read from it, so a click uses the list as last filled by whichever field changed
     * most recently.
     */
    ArrayList<String> suggestions = new ArrayList<>();
    ListView frontList,rearList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_bearing);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte so the colour fits a six-digit HTML hex code;
        // for example 0xFF1A2B3C becomes "#1A2B3C", which is then set into the font tag of the
        // action bar title.
        String colorHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+colorHex+"  face=\"Times New Roman\">" +getString(R.string.select_bearing_tittle)+"</font>"));

        this.frontBearingEdit = (EditText) findViewById(R.id.txtFrontBearing);
        this.rearBearingEdit = (EditText) findViewById(R.id.txtRearBearing);
        this.frontBearingLabel = (TextView) findViewById(R.id.frontBearingLabel);
        this.rearBearingLabel = (TextView) findViewById(R.id.rearBearingLabel);
        this.frontList = (ListView) findViewById(R.id.frontList);
        this.rearList = (ListView) findViewById(R.id.rearList);
        Button btnConfirm = (Button) findViewById(R.id.btnConfirm);

        this.progressBar = (ProgressBar) findViewById(R.id.spinner);
        // Initialised here with this activity, ahead of the API.getInstance2 calls made later by
        // loadBearing, saveAsset and updateAsset.
        API .initialize(this);
        // Progress bar and caption start hidden and are shown only while a lookup or save is in
        // flight.
        this.progressBar.setVisibility(View.INVISIBLE);
        this.spinnerText = (TextView) findViewById(R.id.spinnerText);
        this.spinnerText.setVisibility(View.INVISIBLE);

        // Suggestion lists stay hidden until the matching field is focused and its typed text has
        // at least one match.
        this.frontList.setVisibility(View.INVISIBLE);
        this.rearList.setVisibility(View.INVISIBLE);

        // The application object must be a global_variables instance; it holds the shared JSON
        // data (machine, newAsset, plantId and the edit and replace flags) this screen reads and
        // writes.
        globals = ((global_variables)this.getApplication());

        this.frontBearingEdit.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(Editable editable) {
                try {
                    // The list becomes visible only when the field is focused; lines further down
                    // can hide it again when nothing matches.
                    if(frontFocused){
                        frontList.setVisibility(View.VISIBLE);
                    }
                    // Entries in the bearing list carry an "NSK_" prefix, so the typed text is
                    // prefixed before matching. For example, typing "620" gives "NSK_620", which
                    // the entry "NSK_6205" contains, so "6205" is offered.
                    String value = "NSK_"+editable.toString();
                    JSONArray bearings = globals.getBearingList();

                    // Clearing first means the adapter only ever shows matches for the current
                    // text.
                    suggestions.clear();

                    for(int i = 0; i<(bearings.length()); i++){
                        String actualItem = bearings.getString(i);
                        // A substring match, so the typed text can match anywhere after an "NSK_"
                        // in the entry; every "NSK_" is then removed before the entry is shown.
                        if(actualItem.contains(value)){
                            actualItem = actualItem.replace("NSK_","");
                            suggestions.add(actualItem);
                        }
                    }
                    // With empty text, "NSK_" alone matches every prefixed entry, so the list is
                    // hidden explicitly rather than showing the whole catalogue.
                    if(suggestions.size()==0 || editable.toString().length()==0)
                        frontList.setVisibility(View.INVISIBLE);

                    // A fresh adapter is built on each keystroke, wrapping the shared suggestions
                    // list.
                    PlantAdapter adapter = new PlantAdapter(select_bearing.this, suggestions);
                    frontList.setAdapter(adapter);
                } catch (Exception e) {
                    // Any failure while reading the bearing list, such as a JSON error, only hides
                    // the list and leaves the typed text untouched.
                    e.printStackTrace();
                    frontList.setVisibility(View.INVISIBLE);
                }

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        this.frontBearingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                // When focus leaves, the flag is cleared and the list hidden, and the scroll view
                // goes back to the top.
                if (!hasFocus){
                    frontFocused = false;
                    frontList.setVisibility(View.INVISIBLE);
                    findViewById(R.id.scrl).scrollTo(0,0);
                }else {
                    // When focus arrives, the scroll view with id scrl is scrolled so the front
                    // label's top edge sits at the top of the visible area.
                    findViewById(R.id.scrl).scrollTo(0,frontBearingLabel.getTop());
                    frontFocused = true;
                }

            }
        });

        this.frontList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText runs the text watcher again while the field still has focus, which can
                // make the list visible again; hiding it on the next line, after setText returns,
                // is what keeps it closed.
                frontBearingEdit.setText(suggestions.get(position));
                frontList.setVisibility(View.INVISIBLE);
            }
        });

        // Mirrors the front watcher for the rear field, filling the same shared suggestions list
        // and driving rearList.
        this.rearBearingEdit.addTextChangedListener(new android.text.TextWatcher() {
            public void afterTextChanged(Editable editable) {
                try {
                    // Visibility depends on rearFocused, so text put in by onResume does not open
                    // the rear list.
                    if(rearFocused){
                        rearList.setVisibility(View.VISIBLE);
                    }
                    // Same "NSK_" prefix matching as the front field: "30" becomes "NSK_30", which
                    // the entry "NSK_3008" contains.
                    String value = "NSK_"+editable.toString();
                    JSONArray bearings = globals.getBearingList();

                    suggestions.clear();

                    for(int i = 0; i<(bearings.length()); i++){
                        String actualItem = bearings.getString(i);
                        if(actualItem.contains(value)){
                            actualItem = actualItem.replace("NSK_","");
                            suggestions.add(actualItem);
                        }
                    }
                    // Hidden on empty input or no match, as for the front field.
                    if(suggestions.size()==0 || editable.toString().length()==0)
                        rearList.setVisibility(View.INVISIBLE);

                    PlantAdapter adapter = new PlantAdapter(select_bearing.this, suggestions);
                    rearList.setAdapter(adapter);
                } catch (Exception e) {
                    e.printStackTrace();
                    rearList.setVisibility(View.INVISIBLE);
                }

            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        // Keeps rearFocused in step with the field's focus and scrolls the rear label to the top
        // while the field is being edited.
        this.rearBearingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus){
                    rearFocused = false;
                    rearList.setVisibility(View.INVISIBLE);
                    findViewById(R.id.scrl).scrollTo(0,0);
                }else {
                    findViewById(R.id.scrl).scrollTo(0,rearBearingLabel.getTop());
                    rearFocused = true;
                }
            }
        });

        this.rearList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hiding after setText is needed because the text change it fires can reopen the
                // list while the field has focus.
                rearBearingEdit.setText(suggestions.get(position));
                rearList.setVisibility(View.INVISIBLE);
            }
        });

    }

    /**
     * Builds the asset payload from the typed bearing sizes and the global machine
     * characteristics, then either edits or creates the asset. It expects loadBearing to have
     * stored the bearing frequencies first, and any missing required key throws into the catch at
     * the end, which shows the exception.
     */
    private void saveAsset(){
        progressBar.setVisibility(View.VISIBLE);
        spinnerText.setVisibility(View.VISIBLE);
        try {
            String frontBearing = this.frontBearingEdit.getText().toString();
            String rearBearing = this.rearBearingEdit.getText().toString();

            JSONObject persist = new JSONObject();

            // Global data must hold "newAsset" with a "name", a "plantId" and a "machine" object;
            // a missing key raises JSONException here.
            JSONObject msg = globals.getData();
            JSONObject currentdevice = msg.getJSONObject("newAsset");
            String parentId = msg.getString("plantId");
            JSONObject machine = globals.getData().getJSONObject("machine");

            // The payload keeps an empty "attributes" array, while the values themselves go into
            // the "tags" object put further down.
            persist.put("attributes", new JSONArray());
            persist.put("name", currentdevice.getString("name"));
            persist.put("parent", parentId);

            JSONObject attributes = new JSONObject();
            // Typed sizes are added only when the fields are not empty.
            if(!frontBearing.equals("")) attributes.put("frontBearingSize", frontBearing);
            if(!rearBearing.equals("")) attributes.put("rearBearingSize", rearBearing);
            attributes.put("rearBearingSize",rearBearing);

            // A local that shadows the field of the same name, read fresh from the global machine
            // object so it includes what loadBearing just wrote back.
            JSONObject characteristics = machine.getJSONObject("characteristics");
            // The six bearing frequency keys (BPFI, BPFO and BSF, each with an f suffix for front
            // and an r suffix for rear) come from loadBearing and are copied whenever they are not
            // null, with no empty-string check.
            if(!characteristics.isNull("BPFIf"))  attributes.put("BPFIf",characteristics.getString("BPFIf"));
            if(!characteristics.isNull("BPFIr"))  attributes.put("BPFIr",characteristics.getString("BPFIr"));
            if(!characteristics.isNull("BPFOf"))  attributes.put("BPFOf",characteristics.getString("BPFOf"));
            if(!characteristics.isNull("BPFOr"))  attributes.put("BPFOr",characteristics.getString("BPFOr"));
            if(!characteristics.isNull("BSFf"))  attributes.put("BSFf",characteristics.getString("BSFf"));
            if(!characteristics.isNull("BSFr"))  attributes.put("BSFr",characteristics.getString("BSFr"));
            // Keys stored with a "Value" suffix are sent without it, for example efficiencyValue
            // becomes efficiency and polesValue becomes poles; each one is skipped when it is null
            // or an empty string.
            if(!characteristics.isNull("efficiencyValue") && !characteristics.getString("efficiencyValue").equals(""))  attributes.put("efficiency",characteristics.getString("efficiencyValue"));
            if(!characteristics.isNull("enclosure") && !characteristics.getString("enclosure").equals(""))  attributes.put("enclosure",characteristics.getString("enclosure"));
            if(!characteristics.isNull("fedByInverter") && !characteristics.getString("fedByInverter").equals(""))  attributes.put("fedByInverter",characteristics.getString("fedByInverter"));
            if(!characteristics.isNull("frame") && !characteristics.getString("frame").equals(""))  attributes.put("frame",characteristics.getString("frame"));
            if(!characteristics.isNull("frequencyValue") && !characteristics.getString("frequencyValue").equals(""))  attributes.put("frequency",characteristics.getString("frequencyValue"));
            if(!characteristics.isNull("frontBearingSize") && !characteristics.getString("frontBearingSize").equals(""))  attributes.put("frontBearingSize",characteristics.getString("frontBearingSize"));
            if(!characteristics.isNull("ilInValue") && !characteristics.getString("ilInValue").equals(""))  attributes.put("ilIn",characteristics.getString("ilInValue"));
            if(!characteristics.isNull("in") && !characteristics.getString("in").equals(""))  attributes.put("in",characteristics.getString("in"));
            if(!characteristics.isNull("insulationClass") && !characteristics.getString("insulationClass").equals(""))  attributes.put("insulationClass",characteristics.getString("insulationClass"));
            if(!characteristics.isNull("line") && !characteristics.getString("line").equals(""))  attributes.put("line",characteristics.getString("line"));
            if(!characteristics.isNull("manufacturer") && !characteristics.getString("manufacturer").equals(""))  attributes.put("manufacturer",characteristics.getString("manufacturer"));
            if(!characteristics.isNull("material") && !characteristics.getString("material").equals(""))  attributes.put("material",characteristics.getString("material"));
            if(!characteristics.isNull("motorVoltage") && !characteristics.getString("motorVoltage").equals(""))  attributes.put("motorVoltage",characteristics.getString("motorVoltage"));
            if(!characteristics.isNull("polesValue") && !characteristics.getString("polesValue").equals(""))  attributes.put("poles",characteristics.getString("polesValue"));
            if(!characteristics.isNull("powerValue") && !characteristics.getString("powerValue").equals(""))  attributes.put("power",characteristics.getString("powerValue"));
            if(!characteristics.isNull("powerFactorValue") && !characteristics.getString("powerFactorValue").equals(""))  attributes.put("powerFactor",characteristics.getString("powerFactorValue"));
            if(!characteristics.isNull("serviceFactorValue") && !characteristics.getString("serviceFactorValue").equals(""))  attributes.put("serviceFactor",characteristics.getString("serviceFactorValue"));
            if(!characteristics.isNull("speedValue") && !characteristics.getString("speedValue").equals(""))  attributes.put("speed",characteristics.getString("speedValue"));
            if(!characteristics.isNull("serialNumber") && !characteristics.getString("serialNumber").equals(""))  attributes.put("serialNumber",characteristics.getString("serialNumber"));
            if(!characteristics.isNull("stator") && !characteristics.getString("stator").equals(""))  attributes.put("stator",characteristics.getString("stator"));
            // Shielding, grease, bearing type and insulation keys keep their "Value" suffix in the
            // tags, unlike the electrical values above.
            if(!characteristics.isNull("rearBearingShieldingValue") && !characteristics.getString("rearBearingShieldingValue").equals(""))  attributes.put("rearBearingShieldingValue",characteristics.getString("rearBearingShieldingValue"));
            if(!characteristics.isNull("greaseCupValue") && !characteristics.getString("greaseCupValue").equals(""))  attributes.put("greaseCupValue",characteristics.getString("greaseCupValue"));
            if(!characteristics.isNull("frontBearingTypeValue") && !characteristics.getString("frontBearingTypeValue").equals(""))  attributes.put("frontBearingTypeValue",characteristics.getString("frontBearingTypeValue"));
            if(!characteristics.isNull("greaseTypeValue") && !characteristics.getString("greaseTypeValue").equals(""))  attributes.put("greaseTypeValue",characteristics.getString("greaseTypeValue"));

            if(!characteristics.isNull("totalCoreLength") && !characteristics.getString("totalCoreLength").equals(""))  attributes.put("totalCoreLength",characteristics.getString("totalCoreLength"));
            if(!characteristics.isNull("frontBearingShieldingValue") && !characteristics.getString("frontBearingShieldingValue").equals(""))  attributes.put("frontBearingShieldingValue",characteristics.getString("frontBearingShieldingValue"));
            if(!characteristics.isNull("constructionForm") && !characteristics.getString("constructionForm").equals(""))  attributes.put("constructionForm",characteristics.getString("constructionForm"));
            if(!characteristics.isNull("rearBearingTypeValue") && !characteristics.getString("rearBearingTypeValue").equals(""))  attributes.put("rearBearingTypeValue",characteristics.getString("rearBearingTypeValue"));
            if(!characteristics.isNull("frontBearingInsulationValue") && !characteristics.getString("frontBearingInsulationValue").equals(""))  attributes.put("frontBearingInsulationValue",characteristics.getString("frontBearingInsulationValue"));
            if(!characteristics.isNull("rearBearingInsulationValue") && !characteristics.getString("rearBearingInsulationValue").equals(""))  attributes.put("rearBearingInsulationValue",characteristics.getString("rearBearingInsulationValue"));
            if(!characteristics.isNull("statorExternalDiameter") && !characteristics.getString("statorExternalDiameter").equals(""))  attributes.put("statorExternalDiameter",characteristics.getString("statorExternalDiameter"));
            if(!characteristics.isNull("statorQuantitySlots") && !characteristics.getString("statorQuantitySlots").equals(""))  attributes.put("statorQuantitySlots",characteristics.getString("statorQuantitySlots"));
            if(!characteristics.isNull("coolerExternalDiameter") && !characteristics.getString("coolerExternalDiameter").equals(""))  attributes.put("coolerExternalDiameter",characteristics.getString("coolerExternalDiameter"));

            // An empty or missing minSpeed falls back to speedValue. If speedValue is missing too,
            // getString throws and the whole save stops in the outer catch.
            String minSpeed =  !(characteristics.isNull("minSpeed") || characteristics.getString("minSpeed").equals(""))?characteristics.getString("minSpeed") : characteristics.getString("speedValue");
            attributes.put("minSpeed",minSpeed);
            // Same fallback for maxSpeed: with maxSpeed "" and speedValue "1750", the tag becomes
            // "1750".
            String maxSpeed =  !(characteristics.isNull("maxSpeed") || characteristics.getString("maxSpeed").equals(""))?characteristics.getString("maxSpeed") : characteristics.getString("speedValue");
            attributes.put("maxSpeed",maxSpeed);

            String iftExtra = "";
            // insulationFilmThickness wins over filmThickness; the tag is written only when one of
            // them holds a non-empty value.
            if(!characteristics.isNull("insulationFilmThickness") && !characteristics.getString("insulationFilmThickness").equals(""))
                iftExtra = characteristics.getString("insulationFilmThickness");
            else if(!characteristics.isNull("filmThickness") && !characteristics.getString("filmThickness").equals(""))
                iftExtra = characteristics.getString("filmThickness");

            if(!iftExtra.isEmpty())
                attributes.put("insulationFilmThickness",iftExtra);

            // The application tag comes from the top level of global data, not from the machine
            // characteristics.
            if (!globals.getData().isNull("motorApplication")) {
                String motorApplication = globals.getData().getString("motorApplication");
                attributes.put("application",motorApplication);
            }


            persist.put("tags", attributes);

            // In edit mode (either edit key present with a non-null value), the existing machine
            // asset is updated by its id, and no create call is made.
            if(!globals.getData().isNull("editDevice") || !globals.getData().isNull("editDeviceNewGen")){
                updateAsset(persist, machine.getString("id"));
                return;
            }

            // Create path. The callback branches on statusCode: 200 shows a success dialog, 401
            // and 528 only hide the spinner, 520 and 521 turn into an edit of the id the server
            // returns, and any other code shows an error.
            API.getInstance2().createAsset(persist, "group_motor ", new API.ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject msg) {
                    try {
                        int code = msg.getInt("statusCode");
                        if(code== 200){

                            AlertDialog.Builder alert = new AlertDialog.Builder(select_bearing.this);
                            alert.setTitle(select_bearing.this.getString(R.string.more_success));
                            alert.setMessage(select_bearing.this.getString(R.string.new_generic_asset_info_message));

                            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Confirming the success dialog moves to the asset list
                                    // screen.
                                    Intent intent = new Intent(select_bearing.this, wegnology_assets.class);
                                    select_bearing.this.startActivity(intent);
                                    dialog.dismiss();
                                }
                            });
                            alert.create().show();

                        }else if(code== 401){
                            select_bearing.this.progressBar.setVisibility(View.INVISIBLE);
                            select_bearing.this.spinnerText.setVisibility(View.INVISIBLE);
                        }else if(code== 520 || code== 521){

                            // For these two codes the response carries "data.id", and the same
                            // payload is resent as an edit of that asset.
                            updateAsset(persist, msg.getJSONObject("data").getString("id"));
                            select_bearing.this.progressBar.setVisibility(View.INVISIBLE);
                            select_bearing.this.spinnerText.setVisibility(View.INVISIBLE);

                        }else if(code== 528){
                            select_bearing.this.progressBar.setVisibility(View.INVISIBLE);
                            select_bearing.this.spinnerText.setVisibility(View.INVISIBLE);
                        }else {
                            // Error text is built as the error string, then "code-function: ",
                            // then the generic IoT error string, for example "<error>
                            // 500-createAsset: <erroriot>".
                            String erro = select_bearing.this.getString(R.string.error)+" "+msg.getString("statusCode")+"-"+msg.getString("function")+": "+select_bearing.this.getString(R.string.erroriot);
                            globals.showError(select_bearing.this, erro);
                            select_bearing.this.progressBar.setVisibility(View.INVISIBLE);
                            select_bearing.this.spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }  catch (Exception e){
                        e.printStackTrace();
                        globals.showException(select_bearing.this, e.toString());
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            globals.showException(this, e.toString());
        }
    }

    /**
     * Selects one voltage from the candidate list "v1" and copies the entries at the same position
     * from each parallel array (efficiency, frequency, ilIn, power, powerFactor, serviceFactor,
     * poles, speed) into the matching "Value" keys. For example, with v1 ["220","380"] and voltage
     * "380" the index is 1, so efficiencyValue becomes efficiency[1]. An array shorter than the
     * index throws, and the catch shows the exception.
     */
    public void setMotorVoltage(String voltage) {
        try {
            JSONObject device = globals.getData().getJSONObject("machine");
            JSONObject h = device.getJSONObject("characteristics");

            JSONArray y = h.getJSONArray("v1");
            ArrayList<String> s = new ArrayList<>();
            for (int i = 0; i < y.length(); i++)
                s.add(y.getString(i));

            JSONArray ilInArray = h.getJSONArray("in1");
            int index = 0;
            String ilIn = "";
            // A voltage that is not in v1 leaves the index at 0 and "in" empty, so the first entry
            // of every array is used.
            if (s.contains(voltage)) {
                index = s.indexOf(voltage);
                // "in1" runs parallel to "v1"; its value at the same position becomes the "in" key
                // below.
                ilIn = ilInArray.getString(index);
                Log.e("in1", ilIn);
            }

            JSONArray efficiency = h.getJSONArray("efficiency");
            h.put("efficiencyValue", efficiency.getString(index));

            JSONArray frequency = h.getJSONArray("frequency");
            h.put("frequencyValue", frequency.getString(index));

            JSONArray ilInJSON = h.getJSONArray("ilIn");
            h.put("ilInValue", ilInJSON.getString(index));

            JSONArray power = h.getJSONArray("power");
            h.put("powerValue", power.getString(index));

            JSONArray powerFactor = h.getJSONArray("powerFactor");
            h.put("powerFactorValue", powerFactor.getString(index));

            JSONArray serviceFactor = h.getJSONArray("serviceFactor");
            h.put("serviceFactorValue", serviceFactor.getString(index));

            JSONArray poles = h.getJSONArray("poles");
            h.put("polesValue", poles.getString(index));

            JSONArray speed = h.getJSONArray("speed");
            h.put("speedValue", speed.getString(index));

            h.put("in", ilIn);
            h.put("motorVoltage", voltage);

            device.put("characteristics", h);
            globals.putData("device", device);
        } catch (Exception e) {
            e.printStackTrace();
            globals.showException(this, e.toString());
        }
    }

    /**
     * Looks up one bearing code; x is 1 for the front bearing and any other value, in practice 2,
     * for the rear. The front success path calls this method again for the rear code, and the rear
     * success path calls saveAsset, so the two lookups always run in order and a failure stops the
     * chain.
     */
    public void loadBearing(String bearing, int x){
        this.progressBar.setVisibility(View.VISIBLE);
        this.spinnerText.setText(getString(R.string.select_bearing_getbearing));
        this.spinnerText.setVisibility(View.VISIBLE);
        JSONObject sendingMessage = new JSONObject();
        try{
            // A failure building the request is only printed, and the request is still sent.
            sendingMessage.put("bearing",bearing);
        }catch(Exception ex){
            ex.printStackTrace();
        }

        API.getInstance2().getBearing(sendingMessage, new API.ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject msg) {
                try {
                    int code = Integer.valueOf(msg.getInt("statusCode"));
                    if(code == 200){
                        JSONObject bearing = msg.getJSONObject("data");

                        // A response without BPFI counts as an unknown bearing, even with status
                        // 200.
                        if (!bearing.isNull("BPFI")){
                            if (x == 1){
                                // Front accepted: its label goes back to the normal colour and its
                                // frequencies are stored with an f suffix in the shared
                                // characteristics object.
                                frontBearingLabel.setTextColor(getResources().getColor(R.color.weg));

                                if(!bearing.isNull("BPFI"))
                                    characteristics.put("BPFIf",bearing.getString("BPFI"));
                                if(!bearing.isNull("BPFO"))
                                    characteristics.put("BPFOf",bearing.getString("BPFO"));
                                if(!bearing.isNull("BSF"))
                                    characteristics.put("BSFf",bearing.getString("BSF"));
                                // The typed front code is stored as frontBearingSize, which
                                // saveAsset reads back from characteristics.
                                characteristics.put("frontBearingSize",frontBearingEdit.getText().toString());

                                bearing = new JSONObject();
                                // Starts the rear lookup from inside the front callback; the
                                // progress bar stays visible across both requests.
                                loadBearing(rearBearingEdit.getText().toString(), 2);

                            }else {
                                // Rear accepted: its frequencies are stored with an r suffix.
                                rearBearingLabel.setTextColor(getResources().getColor(R.color.weg));

                                if(!bearing.isNull("BPFI"))
                                    characteristics.put("BPFIr",bearing.getString("BPFI"));
                                if(!bearing.isNull("BPFO"))
                                    characteristics.put("BPFOr",bearing.getString("BPFO"));
                                if(!bearing.isNull("BSF"))
                                    characteristics.put("BSFr",bearing.getString("BSF"));
                                characteristics.put("rearBearingSize",rearBearingEdit.getText().toString());

                            }
                            // Writes the updated characteristics back into the global machine
                            // entry, so saveAsset, which reads from global data, sees the new
                            // frequencies.
                            JSONObject device = globals.getData().getJSONObject("machine");
                            device.put("characteristics",characteristics);
                            globals.putData("machine", device);

                            // Only the rear lookup, which always runs after the front one,
                            // triggers the save.
                            if(x==2){
                                saveAsset();
                            }
                            // Returning here skips the caption hide at the end, so the spinner
                            // stays up while the chained lookup or the save runs.
                            return;

                        } else {
                            // Not found: the error is shown, the label of the side being looked up
                            // turns red, and the spinner is hidden, so the chain stops here.
                            String erro =  select_bearing.this.getString(R.string.select_bearing_notfound);
                            globals.showError(select_bearing.this, erro);
                            if (x == 1){
                                frontBearingLabel.setTextColor(Color.RED);
                                progressBar.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            } else {
                                rearBearingLabel.setTextColor(Color.RED);
                                progressBar.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            }
                        }
                    }else if(code== 404){
                        // A 404 is handled like a missing bearing but with the generic status-code
                        // message.
                        String erro = select_bearing.this.getString(R.string.error)+" "+msg.getString("statusCode")+"-"+msg.getString("function")+": "+select_bearing.this.getString(R.string.erroriot);
                        globals.showError(select_bearing.this, erro);
                        if (x == 1){
                            frontBearingLabel.setTextColor(Color.RED);
                            progressBar.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        } else {
                            rearBearingLabel.setTextColor(Color.RED);
                            progressBar.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }else{
                        // Any other status shows the generic error, marks the side red and hides
                        // the spinner.
                        progressBar.setVisibility(View.INVISIBLE);
                        String erro = select_bearing.this.getString(R.string.error)+" "+msg.getString("statusCode")+"-"+msg.getString("function")+": "+select_bearing.this.getString(R.string.erroriot);
                        globals.showError(select_bearing.this, erro);
                        if (x == 1){
                            frontBearingLabel.setTextColor(Color.RED);
                            progressBar.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        } else {
                            rearBearingLabel.setTextColor(Color.RED);
                            progressBar.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Reached only by the failure branches, since the success branch returns
                    // earlier.
                    spinnerText.setVisibility(View.INVISIBLE);
                }  catch (Exception e){
                    e.printStackTrace();
                    globals.showException(select_bearing.this, e.toString());
                }
            }
        });
    }


    /**
     * Sends the payload as an edit of the asset with idDevice. It is used by saveAsset in edit
     * mode and after a 520 or 521 create response. A 200 shows a success dialog, a 401 opens the
     * welcome screen, and any other code shows an error.
     */
    public void updateAsset(JSONObject persist, String idDevice){

        API.getInstance2().editAsset(persist,idDevice,new API.ResultCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject msg) {
                try {
                    int code = msg.getInt("statusCode");
                    if(code== 200){

                        AlertDialog.Builder alert = new AlertDialog.Builder(select_bearing.this);
                        alert.setTitle(select_bearing.this.getString(R.string.more_success));
                        alert.setMessage(select_bearing.this.getString(R.string.new_generic_asset_info_message));

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // A present editDeviceNewGen key sends the user to the
                                // SecondGenName screen; otherwise they go to the asset list.
                                Intent intent = globals.getData().has("editDeviceNewGen")?new Intent(select_bearing.this, SecondGenName.class):new Intent(select_bearing.this,wegnology_assets.class);
                                select_bearing.this.startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        alert.create().show();

                    }else if(code== 401){

                        Intent intent = new Intent(select_bearing.this, welcome.class);
                        select_bearing.this.startActivity(intent);

                    }else{
                        String erro = select_bearing.this.getString(R.string.error)+" "+msg.getString("statusCode")+"-"+msg.getString("function")+": "+select_bearing.this.getString(R.string.erroriot);
                        globals.showError(select_bearing.this, erro);
                        select_bearing.this.progressBar.setVisibility(View.INVISIBLE);
                        select_bearing.this.spinnerText.setVisibility(View.INVISIBLE);
                    }
                    // Runs for every status code handled above, so the spinner is hidden once the
                    // edit request has been answered.
                    select_bearing.this.progressBar.setVisibility(View.INVISIBLE);
                    select_bearing.this.spinnerText.setVisibility(View.INVISIBLE);
                }  catch (Exception e){
                    e.printStackTrace();
                    globals.showException(select_bearing.this, e.toString());
                }
            }
        });
    }


    /**
     * Validates both codes before any network call: each must be non-empty and contain no space.
     * The front field is checked first, so when it fails the rear label is left as it was. When
     * both pass, the front lookup starts and the rest follows from its callback.
     */
    public void confirm(View v ){
        findViewById(R.id.scrl).scrollTo(0,0);
        // matches("") is true only for an empty string, so "6205" passes while "62 05" and "" turn
        // the label red.
        if(this.frontBearingEdit.getText().toString().matches("") || this.frontBearingEdit.getText().toString().contains(" ")){
            frontBearingLabel.setTextColor(Color.RED);
            return;
        }
        frontBearingLabel.setTextColor(getResources().getColor(R.color.weg));
        if(this.rearBearingEdit.getText().toString().matches("") || this.rearBearingEdit.getText().toString().contains(" ")){
            rearBearingLabel.setTextColor(Color.RED);
            return;
        }
        rearBearingLabel.setTextColor(getResources().getColor(R.color.weg));

        frontBearingLabel.setTextColor(getResources().getColor(R.color.weg));
        rearBearingLabel.setTextColor(getResources().getColor(R.color.weg));
        // Only the front lookup is started here; the rear lookup and the save are chained from its
        // callback.
        loadBearing(frontBearingEdit.getText().toString(), 1);

    }

    /**
     * Hides the soft keyboard for the window the given view belongs to.
     */
    public void hideKeyboard(View view){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(),0);
    }

    @Override
    public void onBackPressed() {
        // Without the replace flag, the user goes back to the parameters screen. super is not
        // called, so the only navigation is this explicit start.
        if(!globals.getData().has("isReplace"))
        {
            Intent b = new Intent(this, parameters.class);
            startActivity(b);
        } else {
            try{
                // Set the motor voltage to the first of the candidate voltages
                globals.putString("fromReplace","ok");
                // Uses the characteristics field, which needs onResume to have run; any failure
                // here is only printed and no screen is started.
                setMotorVoltage(this.characteristics.getJSONArray("v1").getString(0));
                Intent intent = new Intent(this, addserialnumber.class);
                startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates this screen's menu; returning true makes it shown.
        getSharedPreferences("User", 0);
        getMenuInflater().inflate(R.menu.select_bearing_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home button follows the same routing as the back button.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        }

        // The advanced item opens the advanced bearing screen; when that screen returns, onResume
        // reloads the stored sizes.
        if(item.getItemId() == R.id.advanced){
            Intent i = new Intent(this, select_bearing_advanced.class);
            startActivity(i);

            return true;
        }

        // False lets the system handle any other item.
        return false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears a spinner that may have been left showing before the activity went to the
        // background.
        this.progressBar.setVisibility(View.INVISIBLE);
        try{
            getSharedPreferences("User", 0);
            // Reloaded on every resume, so changes written to global data by other screens appear
            // in the shared characteristics object and in the two fields.
            JSONObject device = globals.getData().getJSONObject("machine");
            this.characteristics = device.getJSONObject("characteristics");
            Log.e("charct", "c: " + this.characteristics);

            // A missing frontBearingSize throws before the rear field is set, and the empty catch
            // leaves both fields as they were; setText here does not open the lists unless a field
            // already has focus.
            frontBearingEdit.setText(characteristics.getString("frontBearingSize"));
            rearBearingEdit.setText(characteristics.getString("rearBearingSize"));
        }catch(Exception e){

        }
    }
}
