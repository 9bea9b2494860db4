/*
 * Pushes a machine's gearbox configuration to the backend in chained asynchronous requests while a
 * donut progress view shows the stage. onCreate takes the "machine" object from the application's
 * shared JSON data, sets its "parent" to the plant id and calls syncBearings. The bearing callback
 * calls syncPinionGearTags, and its callback calls syncGroupGearbox, so each request starts only
 * after the previous one returned 200. syncGroupGearbox falls back to updateMachine when the
 * server answers 520 or 521. Both final steps show a success dialog leading to the asset list on
 * 200, open the welcome screen on 401 and show an error dialog otherwise.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.Iterator;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Progress runs 0 while connecting, 50 while sending, 75 only on the 520/521 fallback, and 100
 * when the device update succeeds.
 */
public class wegnology_syncconfig extends AppCompatActivity {

    /**
     * Progress view whose value and text are updated from onCreate and the device update
     * callbacks.
     */
    DonutProgress donutProgress;
    /**
     * Application object that supplies the shared JSON data and the error dialog and error report
     * helpers.
     */
    global_variables appState;
    /**
     * Machine object from the shared data; it is the payload of both device update requests.
     */
    org.json.JSONObject machineJson;
    /**
     * The "tags" object inside machineJson; the bearing callback writes frequency values into it.
     */
    org.json.JSONObject tagsJson;

    /**
     * Sends the bearing tags in fixed slots and writes the returned BPFI, BPFO, BSF and FTF values
     * back into the machine tags. If machineJson has no "tags" object, the error is reported and
     * nothing is sent.
     */
    public void syncBearings() {
        try {
            // getJSONObject returns the nested object itself, so puts into tagsJson change
            // machineJson's tags directly.
            tagsJson = machineJson.getJSONObject("tags");
            JSONArray bearingsList = new JSONArray();

            // put(index, value) pads the array with nulls up to index, so each bearing keeps its
            // slot when earlier ones are absent. For example, only shaft2bearingA set gives [null,
            // null, value], and response index 2 then lands in the shaft2 A tags. isNull is true
            // both for a missing key and for a JSON null.
            if (!tagsJson.isNull("shaft1bearingA")) bearingsList.put(0, tagsJson.getString("shaft1bearingA"));
            if (!tagsJson.isNull("shaft1bearingB")) bearingsList.put(1, tagsJson.getString("shaft1bearingB"));
            if (!tagsJson.isNull("shaft2bearingA")) bearingsList.put(2, tagsJson.getString("shaft2bearingA"));
            if (!tagsJson.isNull("shaft2bearingB")) bearingsList.put(3, tagsJson.getString("shaft2bearingB"));
            if (!tagsJson.isNull("shaft3bearingA")) bearingsList.put(4, tagsJson.getString("shaft3bearingA"));
            if (!tagsJson.isNull("shaft3bearingB")) bearingsList.put(5, tagsJson.getString("shaft3bearingB"));

            org.json.JSONObject bearings2Send = new org.json.JSONObject();
            // Request body has the form {"bearings": [...]}; with no bearing tags the array is
            // empty.
            bearings2Send.put("bearings", bearingsList);

            API.getInstance2().getMotorscanBearings(bearings2Send, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject response) {
                    try {
                        // A missing statusCode throws JSONException, which the catch below reports
                        // without a dialog, and the chain stops.
                        int statusCode = response.getInt("statusCode");
                        Log.d("StatusCode: ", String.valueOf(statusCode));
                        if (statusCode == 200) {
                            // Only a 200 carries data.bearings; its order must match the slot
                            // order used in the request.
                            JSONArray data = response.getJSONObject("data").getJSONArray("bearings");

                            // Index i maps to shaft i/2 + 1, with even indexes for side A and odd
                            // ones for side B. For example, i = 3 writes shaft2BPFIB and the other
                            // shaft2 B tags. Entries past index 5 are ignored. Values are stored
                            // as decimal strings, so 4.5 becomes "4.5".
                            for (int i = 0; i < data.length(); i++) {
                                org.json.JSONObject dataObj = data.getJSONObject(i);

                                // Each slot has its own try. A missing or non-numeric field skips
                                // the rest of that slot only; puts made before it stay, and the
                                // other slots are still written.
                                if(i == 0){
                                    try{
                                        // Double.toString gives the same text as the
                                        // String.valueOf calls in the other slots.
                                        tagsJson.put("shaft1BPFIA", Double.toString(dataObj.getDouble("BPFI")));
                                        tagsJson.put("shaft1BPFOA", String.valueOf(dataObj.getDouble("BPFO")));
                                        tagsJson.put("shaft1BSFA", String.valueOf(dataObj.getDouble("BSF")));
                                        tagsJson.put("shaft1FTFA", String.valueOf(dataObj.getDouble("FTF")));
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if(i == 1){
                                    try{
                                        tagsJson.put("shaft1BPFIB", String.valueOf(dataObj.getDouble("BPFI")));
                                        tagsJson.put("shaft1BPFOB", String.valueOf(dataObj.getDouble("BPFO")));
                                        tagsJson.put("shaft1BSFB", String.valueOf(dataObj.getDouble("BSF")));
                                        tagsJson.put("shaft1FTFB", String.valueOf(dataObj.getDouble("FTF")));
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if(i == 2){
                                    try{
                                        tagsJson.put("shaft2BPFIA", String.valueOf(dataObj.getDouble("BPFI")));
                                        tagsJson.put("shaft2BPFOA", String.valueOf(dataObj.getDouble("BPFO")));
                                        tagsJson.put("shaft2BSFA", String.valueOf(dataObj.getDouble("BSF")));
                                        tagsJson.put("shaft2FTFA", String.valueOf(dataObj.getDouble("FTF")));
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if(i == 3) {
                                    try{
                                        tagsJson.put("shaft2BPFIB", String.valueOf(dataObj.getDouble("BPFI")));
                                        tagsJson.put("shaft2BPFOB", String.valueOf(dataObj.getDouble("BPFO")));
                                        tagsJson.put("shaft2BSFB", String.valueOf(dataObj.getDouble("BSF")));
                                        tagsJson.put("shaft2FTFB", String.valueOf(dataObj.getDouble("FTF")));
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if(i == 4) {
                                    try{
                                        tagsJson.put("shaft3BPFIA", String.valueOf(dataObj.getDouble("BPFI")));
                                        tagsJson.put("shaft3BPFOA", String.valueOf(dataObj.getDouble("BPFO")));
                                        tagsJson.put("shaft3BSFA", String.valueOf(dataObj.getDouble("BSF")));
                                        tagsJson.put("shaft3FTFA", String.valueOf(dataObj.getDouble("FTF")));
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if(i == 5) {
                                    try{
                                        tagsJson.put("shaft3BPFIB", String.valueOf(dataObj.getDouble("BPFI")));
                                        tagsJson.put("shaft3BPFOB", String.valueOf(dataObj.getDouble("BPFO")));
                                        tagsJson.put("shaft3BSFB", String.valueOf(dataObj.getDouble("BSF")));
                                        tagsJson.put("shaft3FTFB", String.valueOf(dataObj.getDouble("FTF")));
                                    } catch(Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // tagsJson is already the object under "tags", so this put stores the
                            // same object again.
                            machineJson.put("tags", tagsJson);

                            // API call to calc GearBox Frequencies
                            syncPinionGearTags();

                        } else {
                            // A 404 shows the status and the response's "function" field; any
                            // other non-200 status is reported as a bearing not found.
                            if(statusCode == 404) {
                                String errormessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                appState.showErrorDialog(wegnology_syncconfig.this, errormessage);
                            } else {
                                String errormessage = getString(R.string.select_bearing_notfound);
                                appState.showErrorDialog(wegnology_syncconfig.this, errormessage);
                            }
                        }
                    } catch (JSONException e) {
                        // Also catches the JSONException that syncPinionGearTags throws if the
                        // shared data has no machine tags, so the chain stops with only a report.
                        appState.reportError(wegnology_syncconfig.this, e.toString());
                    }
                }
            });

        } catch(Exception e) {
            // Reached when the request cannot be built, such as when machineJson has no "tags";
            // the error is logged, reported and shown.
            e.printStackTrace();
            appState.reportError(wegnology_syncconfig.this, e.toString());
            appState.showErrorDialog(wegnology_syncconfig.this, getString(R.string.error) + ": " + getString(R.string.erroriot));
        }
    }


    /**
     * Sends the pinion1-3 and gear1-3 tags that are present and merges every key of the response's
     * "data" object into the machine tags. A JSONException before the request propagates to the
     * caller; the callback handles its own errors.
     */
    void syncPinionGearTags() throws JSONException {
        // Reads the tags from the shared app data on each call rather than from the tagsJson
        // field.
        org.json.JSONObject tagsObject = appState.getJsonData().getJSONObject("machine").getJSONObject("tags");

        org.json.JSONObject pinionGearTags = new org.json.JSONObject();
        // has() is used here, so a key is sent whenever it exists, unlike the isNull checks for
        // bearings.
        if(tagsObject.has("pinion1")) pinionGearTags.put("pinion1", tagsObject.getString("pinion1"));
        if(tagsObject.has("pinion2")) pinionGearTags.put("pinion2", tagsObject.getString("pinion2"));
        if(tagsObject.has("pinion3")) pinionGearTags.put("pinion3", tagsObject.getString("pinion3"));
        if(tagsObject.has("gear1")) pinionGearTags.put("gear1", tagsObject.getString("gear1"));
        if(tagsObject.has("gear2")) pinionGearTags.put("gear2", tagsObject.getString("gear2"));
        if(tagsObject.has("gear3")) pinionGearTags.put("gear3", tagsObject.getString("gear3"));


        API.getInstance2().getGearboxBandsFrequencies(pinionGearTags, new API.ResponseCallback<org.json.JSONObject>() {
            @Override
            public void onResult(org.json.JSONObject response) {
                try {
                    int statusCode = response.getInt("statusCode");
                    Log.d("StatusCode: ", String.valueOf(statusCode));
                    if(statusCode == 200){

                        // Tags are read again when the response arrives. Response keys overwrite
                        // tags of the same name, and all other tags stay as they are.
                        org.json.JSONObject tagsObject = appState.getJsonData().getJSONObject("machine").getJSONObject("tags");
                        org.json.JSONObject data = response.getJSONObject("data");
                        Iterator<String> keys = data.keys();
                        while(keys.hasNext()) {
                            String key = keys.next();
                            // getString stores each response value as text, whatever its JSON
                            // type.
                            tagsObject.put(key, data.getString(key));
                        }

                        org.json.JSONObject machineObject = appState.getJsonData().getJSONObject("machine");
                        machineObject.put("tags", tagsObject);
                        // The updated machine object is stored back into the shared data before
                        // the device update is sent.
                        appState.putObject("machine", machineObject);

                        // The next step sends the machineJson field, not the object written back
                        // just above.
                        syncGroupGearbox();

                    } else {

                        // Any non-200 status, including 401, only shows the status and function
                        // here.
                        String errormessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        appState.showErrorDialog(wegnology_syncconfig.this, errormessage);

                    }
                } catch (JSONException e) {
                    appState.reportError(wegnology_syncconfig.this, e.toString());
                }
            }
        });
    }


    /**
     * Sends machineJson as a device update tagged "group_gearbox". A 520 or 521 response is the
     * case that switches to updateMachine with the id the server returns.
     */
    public void syncGroupGearbox() {

        API.getInstance2().updateDeviceById(machineJson, "group_gearbox", new API.ResponseCallback<org.json.JSONObject>() {
            @Override
            public void onResult(org.json.JSONObject response) {
                try {

                    int statusCode = response.getInt("statusCode");
                    if (statusCode == 200) {

                        // 100 marks the end of the chain; the dialog then offers the way forward.
                        donutProgress.setDonut_progress("100");
                        // Setting Dialog Message
                        AlertDialog.Builder builder = new AlertDialog.Builder(wegnology_syncconfig.this);
                        builder.setTitle(getString(R.string.more_success));
                        builder.setMessage(getString(R.string.new_generic_asset_info_message));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the dialog opens the asset list.
                                Intent intent = new Intent(wegnology_syncconfig.this, wegnology_assets.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();

                    } else if (statusCode == 401) {
                        // 401 leaves the sync and opens the welcome screen.
                        Intent intent = new Intent(wegnology_syncconfig.this, welcome.class);
                        startActivity(intent);
                    } else if (statusCode == 520 || statusCode == 521) {
                        // The fallback needs data.id in the response; if it is missing, the
                        // exception goes to the catch below and the progress is not moved to 75.
                        updateMachine(machineJson, response.getJSONObject("data").getString("id"));
                        donutProgress.setDonut_progress("75");
                        donutProgress.setText(getString(R.string.wegnology_syncconfig_updating));
                    } else {
                        // Any other status shows the status and function in an error dialog.
                        String errormessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        appState.showErrorDialog(wegnology_syncconfig.this, errormessage);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    appState.reportError(wegnology_syncconfig.this, e.toString());
                }
            }
        });
    }

    /**
     * Updates an existing device record by id, with the same 200 and 401 handling as
     * syncGroupGearbox but no fallback, so every other status ends in the error dialog. The
     * parameter shadows the field; the one caller passes the field.
     */
    public void updateMachine(org.json.JSONObject machineJson, String machineId) {
        API.getInstance2().updateDeviceRecord(machineJson, machineId, new API.ResponseCallback<org.json.JSONObject>() {
            @Override
            public void onResult(org.json.JSONObject response) {
                try {

                    int statusCode = response.getInt("statusCode");
                    if (statusCode == 200) {

                        // Success here has the same result as success in syncGroupGearbox.
                        donutProgress.setDonut_progress("100");
                        // Setting Dialog Message
                        AlertDialog.Builder builder = new AlertDialog.Builder(wegnology_syncconfig.this);
                        builder.setTitle(getString(R.string.more_success));
                        builder.setMessage(getString(R.string.new_generic_asset_info_message));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(wegnology_syncconfig.this, wegnology_assets.class);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    } else if (statusCode == 401) {
                        // A 401 opens the welcome screen, as in syncGroupGearbox.
                        Intent intent = new Intent(wegnology_syncconfig.this, welcome.class);
                        startActivity(intent);
                    } else {
                        String errormessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        appState.showErrorDialog(wegnology_syncconfig.this, errormessage);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    appState.reportError(wegnology_syncconfig.this, e.toString());
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        try{
            // Back opens the inverter gearbox screen instead of finishing; super is not called, so
            // this activity stays on the stack.
            Intent mIntent = new Intent(this, wegnology_gearbox_fed_by_inverter.class);
            startActivity(mIntent);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_syncconfig);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) + "</font>"));

        // The API is initialized before syncBearings issues the first request.
        API.initialize(this);
        this.donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        donutProgress.setDonut_progress("0");
        donutProgress.setText(getString(R.string.syncconfig_connecting));

        // appState must be set before syncBearings, whose callbacks and error paths use it.
        appState = ((global_variables)this.getApplication());

        try {
            donutProgress.setDonut_progress("50");
            donutProgress.setText(getString(R.string.syncconfig_sending));

            // If "machine" or "plantId" is missing, the catch below is empty, so nothing is sent
            // and the progress stays at 50.
            machineJson = appState.getJsonData().getJSONObject("machine");
            // The plant id becomes the machine's "parent" field, which both device update requests
            // send.
            machineJson.put("parent", appState.getJsonData().getString("plantId"));
            // Starts the chain; the rest runs in the API callbacks.
            syncBearings();
        } catch (JSONException e) {

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home button acts like back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Other menu items are left unhandled.
        return false;
    }
}
