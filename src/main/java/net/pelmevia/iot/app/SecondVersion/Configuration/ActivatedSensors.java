/*
 * Lists the customer's devices fetched from the server and lets the user pick one to configure.
 * loadSensors reads "customerId" from the shared data and asks the API for the device pool. On
 * status 200, each item becomes a device object with a name, an id, a serial, and a
 * colon-separated address derived from the serial. sensors and sensorNames are filled in the same
 * order, so one list position indexes both. onResume and the swipe gesture both reload the list,
 * and tapping a row stores the device in the shared data and opens SecondGenName.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Locale;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenFindCostumer;
import net.pelmevia.iot.app.configuration.plants.PlantAdapter;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_sensor_position;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivatedSensors extends AppCompatActivity {

    private ListView sensorList;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Device objects in list order; item clicks read from it by position, so it must stay aligned
     * with sensorNames.
     */
    public JSONArray sensors=new JSONArray();
    /**
     * Names shown by the adapter, one for each entry in sensors.
     */
    ArrayList<String> sensorNames=new ArrayList<>();
    global_variables globalVars;

    /**
     * A null waterFilter clears both lists before fetching, and every shown caller passes null;
     * any other value keeps the earlier entries and appends the new ones.
     */
    public void loadSensors(String waterFilter){
        try{
            //If sensors have been listed before, wipe them to reobtain them from the server.
            if (waterFilter==null){sensors=new JSONArray(); sensorNames = new ArrayList<>();}

            // A missing "customerId" throws JSONException here, which the outer catch prints, and
            // no request is sent, so the refresh spinner set in onResume stays on.
            String customerId = globalVars.getJsonData().getString("customerId");

            API.getInstance2().getDevicePool(customerId, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        // The statusCode in the response body selects the branch: 200 fills the
                        // list, 401 goes to welcome, and any other value shows an error dialog.
                        int success = result.getInt("statusCode");
                        if (success==200){
                            System.out.println(result.toString());
                            JSONArray sensorResult = result.getJSONObject("data").getJSONArray("items");
                            for (int i=0; i<sensorResult.length(); i++){
                                String deviceSerial, devicePrsId, deviceName;
                                deviceName = sensorResult.getJSONObject(i).getString("name");
                                devicePrsId = sensorResult.getJSONObject(i).getString("id");
                                JSONObject device = new JSONObject();
                                device.put("name",deviceName);
                                device.put("id",devicePrsId);

                                // The serial stays empty when no tag has the key "serialNumber".
                                // The substring calls below then throw, and the catch reports the
                                // error, so later items are not added and no adapter is set.
                                deviceSerial = "";
                                //SearchSerial
                                for (int j=0; j<sensorResult.getJSONObject(i).getJSONArray("tags").length(); j++){
                                    // If several tags use the key "serialNumber", the last one
                                    // wins for both the stored serial and the address.
                                    if (sensorResult.getJSONObject(i).getJSONArray("tags").getJSONObject(j).getString("key").equals("serialNumber")){
                                        device.put("serial", sensorResult.getJSONObject(i).getJSONArray("tags").getJSONObject(j).getString("value"));
                                        // Upper-cased with Locale.ROOT so the address is the same
                                        // in any device language, while the "serial" field keeps
                                        // the original case.
                                        deviceSerial = sensorResult.getJSONObject(i).getJSONArray("tags").getJSONObject(j).getString("value").toUpperCase(Locale.ROOT);
                                    }
                                }
                                System.out.println(deviceSerial);
                                // Reverses the serial in two-character groups joined by colons,
                                // and the first group takes everything from index 10 on. For
                                // example, "0123456789AB" gives "AB:89:67:45:23:01". A serial
                                // shorter than 11 characters makes substring throw.
                                String deviceAddress = deviceSerial.substring(10,11)+deviceSerial.substring(11,deviceSerial.length())+":"+deviceSerial.substring(8,9)+deviceSerial.substring(9,10)+":"+deviceSerial.substring(6,7)+deviceSerial.substring(7,8)+":"+deviceSerial.substring(4,5)+deviceSerial.substring(5,6)+":"+deviceSerial.substring(2,3)+deviceSerial.substring(3,4)+":"+deviceSerial.substring(0,1)+deviceSerial.substring(1,2);
                                System.out.println(deviceAddress);
                                device.put("address",deviceAddress);
                                sensors.put(device);
                                sensorNames.add(deviceName);
                            }
                            //Populate ListView
                            PlantAdapter adapter = new PlantAdapter(ActivatedSensors.this, sensorNames);
                            sensorList.setAdapter(adapter);
                            swipeRefresh.setRefreshing(false);
                        }
                        else if (success==401){
                            // On 401 the user is sent to welcome, and the refresh spinner is not
                            // cleared on this path.
                            Intent intent = new Intent(ActivatedSensors.this, welcome.class);
                            startActivity(intent);
                        }
                        else{
                            // The message is the error label, the status code, "-", the response's
                            // "function" field, and the generic IoT error text.
                            String error = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globalVars.showErrorDialog(ActivatedSensors.this, error);
                            swipeRefresh.setRefreshing(false);
                        }
                    }catch (Exception e){
                        // Any parse error in the response lands here, including a missing field in
                        // one item; items before it are already in sensors, but no adapter is set
                        // and the spinner stays on.
                        globalVars.reportError(ActivatedSensors.this, e.toString());
                        e.printStackTrace();
                    }
                }
            });
        }catch (JSONException e){e.printStackTrace();}
    }

    @Override
    public void onBackPressed(){
        Intent intent;
        try {
            // Chooses the back destination: wegnology_sensor_position when "isConfigNewGen" is
            // present, otherwise SecondGenFindCostumer. super is not called, so this screen is not
            // finished.
            if(globalVars.getJsonData().has("isConfigNewGen")) {
                intent = new Intent(ActivatedSensors.this, wegnology_sensor_position.class);
            }
            else{
                intent = new Intent(ActivatedSensors.this, SecondGenFindCostumer.class);
            }
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activated_sensors);

        //Set Screen Style
        getSupportActionBar().setElevation(0);
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.background));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        String colorHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorHex +  "  face=\"Times New Roman\">"+getString(R.string.second_gen_activated_sensor)+"</font>"));

        //Creating the API Instance
        API.createInstance(this);

        //Setup
        globalVars = (global_variables)getApplication();
        sensorList = (ListView)findViewById(R.id.sensorlist);
        swipeRefresh = (SwipeRefreshLayout)findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00579D"));

        //If a sensor is selected
        sensorList.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // The clicked position matches the index in sensors because both lists were
                    // filled together.
                    JSONObject device = sensors.getJSONObject(position);
                    globalVars.putObject("device",device);
                    globalVars.putString("deviceAddress",device.getString("address"));
                    // The address and serial are also stored as separate strings for the following
                    // screens.
                    globalVars.putString("deviceSerial",device.getString("serial"));
                    Intent intent = new Intent(ActivatedSensors.this, SecondGenName.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        //On swipe refresh reload the listview
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe passes null, so the list is rebuilt from scratch instead of appended
                // to.
                loadSensors(null);
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home){
            //Quick Return
            onBackPressed();
            return true;
        }
        else {
            // Items other than home return false without calling super.
            return false;
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume(){
        super.onResume();
        // Shows the spinner before each load; it is cleared only after a status of 200 or a status
        // other than 401.
        swipeRefresh.setRefreshing(true);
        // Reloads on every resume, so returning from a later screen shows the current server list.
        loadSensors(null);
    }
}
