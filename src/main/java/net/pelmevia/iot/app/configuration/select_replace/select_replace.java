/*
 * Lets the user pick an enabled machine-condition sensor to replace and records it in the
 * application's shared data. onResume calls loadDevices, which sorts the device array by display
 * label, collects enabled machine-condition sensors into enabledSensors and builds labels framed
 * by a header and footer string, then binds the labels through SelectReplaceAdapter. A click maps
 * its row back to enabledSensors by subtracting one for the header, clears the previous device
 * entry and stores a new device object plus deviceType. For MCS001 the characteristics are
 * reshaped and addserialnumber opens; other models only store a summary.
 */
package net.pelmevia.iot.app.configuration.select_replace;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONObject;

public class select_replace extends AppCompatActivity{

    global_variables globalVariables;
    ListView selectList;

    JSONArray devices;
    /**
     * Enabled machine-condition sensors in label order; entry k is shown at list position k+1
     * because of the header row.
     */
    JSONArray enabledSensors;
    /**
     * Header string, one label per entry of enabledSensors, then footer string, so a complete
     * build holds enabledSensors.length() + 2 rows.
     */
    ArrayList<String> labels;

    public ProgressBar spinner;
    TextView spinnerText;

    public void loadDevices(){
        try {
            // Both lists are rebuilt on every call, so repeated onResume calls do not duplicate
            // rows.
            labels = new ArrayList<>();
            enabledSensors = new JSONArray();
            labels.add(getString(R.string.select_replace_header));
            devices = globalVariables.getArrayData();
            JSONObject iface, jface;

            // Sort devices by display label, case-insensitive
            for (int i = 0; i < devices.length(); i++) {
                // Exchange sort: each later element whose label sorts before the one now in slot i
                // is swapped into slot i, so slot i ends with the smallest remaining label; labels
                // B, C, A become A, C, B after i = 0 and A, B, C after i = 1.
                for (int j = i+1; j < devices.length(); j++) {
                    iface = devices.getJSONObject(i);
                    // MCS001 devices are labelled by characteristics.motorLabel and all others by
                    // name; a missing key throws and ends loadDevices in the catch.
                    String deviceName = iface.getString("productModelId").equals("MCS001") ?
                                            iface.getJSONObject("characteristics").getString("motorLabel")
                                        :
                                            iface.getString("name");
                    jface = devices.getJSONObject(j);
                    String deviceName2 = jface.getString("productModelId").equals("MCS001") ?
                            jface.getJSONObject("characteristics").getString("motorLabel")
                            :
                            jface.getString("name");

                    // Labels differing only in case compare as 0, so pump and Pump are never
                    // swapped.
                    int compare = deviceName.compareToIgnoreCase(deviceName2);

                    if(compare > 0){
                        JSONObject aux = devices.getJSONObject(i);
                        devices.put(i,devices.getJSONObject(j));
                        devices.put(j,aux);
                    }
                }
            }
            // This pass keeps the sorted order, so sensor rows appear alphabetically.
            for (int i = 0; i < devices.length(); i++) {
                iface = devices.getJSONObject(i);

                String productModelId = iface.getString("productModelId");

                // The label and the device are appended together, so labels index k+1 and
                // enabledSensors index k stay aligned.
                if(iface.getString("productTypeId").equals("machine-condition-sensor") && iface.getBoolean("enabled")) {
                    labels.add(productModelId.equals("MCS001") ?
                            iface.getJSONObject("characteristics").getString("motorLabel")
                            :
                            iface.getString("name"));
                    enabledSensors.put(iface);
                }
            }
            labels.add(getString(R.string.select_replace_footer));
        }catch(Exception e){
            // Lists built before the failure are kept, so labels may lack the footer; the error
            // also goes to reportError.
            e.printStackTrace();
            globalVariables.reportError(this,e.toString());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_replace);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\">" + getString(R.string.select_replace_titlle) + "</font>"));

        globalVariables = (global_variables) getApplication();
        selectList = findViewById(R.id.selectReplaceList);
        spinner = (ProgressBar)findViewById(R.id.spinner);
        // The progress spinner and its text start hidden.
        spinner.setVisibility(View.INVISIBLE);
        spinnerText = (TextView) findViewById(R.id.spinnerText);
        spinnerText.setVisibility(View.INVISIBLE);

        selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Position 0 is the list header and the last position is the footer
                    if (position < 1 || position > enabledSensors.length()) {
                        // With 3 sensors there are 5 rows: positions 0 and 4 are header and footer
                        // and return here, while 1 to 3 map to enabledSensors 0 to 2.
                        return;
                    }
                    JSONObject device = enabledSensors.getJSONObject(position-1);
                    String deviceType = device.getString("productModelId");
                    // The previously chosen device is removed from the shared data before a new
                    // one is written.
                    JSONObject aux = globalVariables.getJsonData();
                    aux.remove("device");
                    globalVariables.setJsonData(aux);

                    if(deviceType.equals("MCS001")){
                        // characteristics is the object held inside enabledSensors, so the edits
                        // below change it in place.
                        JSONObject characteristics = device.getJSONObject("characteristics");

                        // isNull is true for missing or null keys, so only present values are
                        // wrapped; each becomes a one-element array under the same key, so
                        // efficiency "92" turns into ["92"].
                        if(!characteristics.isNull("efficiency")) {
                            JSONArray efficiency = new JSONArray();
                            efficiency.put(characteristics.getString("efficiency"));
                            characteristics.put("efficiency", efficiency);
                        }
                        if(!characteristics.isNull("frequency")) {
                            JSONArray frequency = new JSONArray();
                            frequency.put(characteristics.getString("frequency"));
                            characteristics.put("frequency", frequency);
                        }
                        // ipIn is stored as ilIn and the old key removed; in, polarity and
                        // motorVoltage are likewise moved to in1, poles and v1.
                        if(!characteristics.isNull("ipIn")){
                            JSONArray ilIn = new JSONArray();
                            ilIn.put(characteristics.getString("ipIn"));
                            characteristics.put("ilIn", ilIn);
                            characteristics.remove("ipIn");
                        }
                        if(!characteristics.isNull("in")){
                            JSONArray in1 = new JSONArray();
                            in1.put(characteristics.getString("in"));
                            characteristics.put("in1", in1);
                            characteristics.remove("in");
                        }
                        if(!characteristics.isNull("thermalClass")) {
                            // thermalClass is renamed to insulationClass but stays a plain string
                            // rather than an array.
                            characteristics.put("insulationClass",characteristics.getString("thermalClass"));
                            characteristics.remove("thermalClass");
                        }
                        if(!characteristics.isNull("polarity")){
                            JSONArray poles = new JSONArray();
                            poles.put(characteristics.getString("polarity"));
                            characteristics.put("poles", poles);
                            characteristics.remove("polarity");
                        }
                        if(!characteristics.isNull("power")) {
                            JSONArray power = new JSONArray();
                            power.put(characteristics.getString("power"));
                            characteristics.put("power", power);
                        }
                        if(!characteristics.isNull("powerFactor")) {
                            JSONArray powerFactor = new JSONArray();
                            powerFactor.put(characteristics.getString("powerFactor"));
                            characteristics.put("powerFactor", powerFactor);
                        }
                        if(!characteristics.isNull("serviceFactor")) {
                            JSONArray serviceFactor = new JSONArray();
                            serviceFactor.put(characteristics.getString("serviceFactor"));
                            characteristics.put("serviceFactor", serviceFactor);
                        }
                        if(!characteristics.isNull("motorVoltage")) {
                            JSONArray v1 = new JSONArray();
                            v1.put(characteristics.getString("motorVoltage"));
                            characteristics.put("v1", v1);
                            characteristics.remove("motorVoltage");
                        }
                        if(!characteristics.isNull("speed")) {
                            JSONArray speed = new JSONArray();
                            speed.put(characteristics.getString("speed"));
                            characteristics.put("speed", speed);
                        }

                        // The stored device holds the reshaped characteristics, the tags, the
                        // replaced device's id and the deviceAddress already in shared data;
                        // getString throws if deviceAddress is absent, which lands in the catch.
                        JSONObject sensor = new JSONObject();

                        sensor.put("characteristics", characteristics);

                        sensor.put("tags", device.getJSONArray("tags"));
                        sensor.put("deviceIdReplaced", device.getString("id"));
                        sensor.put("deviceAddress", globalVariables.getJsonData().getString("deviceAddress"));

                        globalVariables.putObject("device", sensor);
                        globalVariables.putString("deviceType", "MCS001");

                        // Only this branch opens addserialnumber; the other branch stores its data
                        // and stays on this screen.
                        Intent intent = new Intent(select_replace.this, addserialnumber.class);
                        startActivity(intent);
                    }else {
                        // Any model other than MCS001 keeps its name instead of characteristics
                        // and is recorded as deviceType MCS002.
                        JSONObject sensor = new JSONObject();
                        sensor.put("name", device.getString("name"));
                        sensor.put("tags", device.getJSONArray("tags"));
                        sensor.put("deviceIdReplaced", device.getString("id"));
                        sensor.put("deviceAddress", globalVariables.getJsonData().getString("deviceAddress"));
                        globalVariables.putObject("device", sensor);
                        globalVariables.putString("deviceType", "MCS002");
                    }
                }catch (Exception e){
                    // An error here is printed and reported; by then the old device entry may
                    // already have been removed from the shared data.
                    e.printStackTrace();
                    globalVariables.reportError(select_replace.this, e.toString());
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt each time the screen returns to the front, so the list follows the
        // shared device data as it is at that moment.
        loadDevices();
        SelectReplaceAdapter adapter = new SelectReplaceAdapter(select_replace.this, labels);
        enabledSensors.length();
        selectList.setAdapter(adapter);

    }

}
