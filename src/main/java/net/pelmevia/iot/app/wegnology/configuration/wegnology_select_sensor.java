/*
 * Lists the enabled devices under the asset held in the shared JSON data and, when one is tapped,
 * stores it as the device to replace and opens the naming screen for its type. onResume shows the
 * spinner and calls loadDevices. loadDevices asks the API for the asset's child devices and fills
 * two parallel collections: listItems for display, framed by a header and a footer row, and
 * devices for the JSON behind each name. The click handler maps the tapped row back into devices,
 * rewrites that device's tags and parent, and writes it with disableDevice, deviceType and
 * devicePosition into the globals before starting the next activity.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.select_replace.SelectReplaceAdapter;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_sensor_name;

import org.json.JSONArray;
import org.json.JSONObject;

public class wegnology_select_sensor extends AppCompatActivity {

    //global variables
    global_variables globals;
    /**
     * Hidden in onCreate, shown by onResume while the device request runs, and hidden again on a
     * 200 or error reply.
     */
    public ProgressBar spinner;
    TextView spinnerText;
    ListView selectList;
    /**
     * Header at position 0, one name per kept device, then the footer; row n for 1 <= n <=
     * devices.length() pairs with devices[n-1].
     */
    ArrayList<String> listItems;
    /**
     * Enabled devices from the last reply, in list order; the click handler indexes into it.
     */
    JSONArray devices;

    public void loadDevices(){
        try {
            // Both collections are replaced before the request is sent, so until the reply arrives
            // devices is empty and the bounds check in the click handler drops every tap, while
            // the old adapter still shows the previous rows.
            listItems = new ArrayList<>();
            devices = new JSONArray();
            listItems.add(getString(R.string.select_replace_header));
            // The asset id comes from the shared JSON; a missing asset or id throws here and goes
            // to the outer catch, with the spinner left showing.
            API.getInstance2().getDevicesByParentId(globals.getJsonData().getJSONObject("asset").getString("id"), new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        int statusCode = response.getInt("statusCode");
                        if (statusCode == 200){
                            JSONArray items = response.getJSONObject("data").getJSONObject("devices").getJSONArray("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject newDev = items.getJSONObject(i);
                                // Only the first entry of the enabled tag is checked; a device
                                // without that tag throws, the whole reply goes to the catch
                                // below, and no list is set.
                                if(newDev.getJSONObject("tags").getJSONArray("enabled").getString(0).equals("true")) {
                                    devices.put(newDev);
                                    listItems.add(newDev.getString("name"));
                                }
                            }
                            // Added after the loop so the footer sits one past the last device
                            // row; e.g. with 3 devices listItems has 5 rows and row 4 is the
                            // footer.
                            listItems.add(getString(R.string.select_replace_footer));
                            SelectReplaceAdapter adapter = new SelectReplaceAdapter(wegnology_select_sensor.this, listItems);
                            int numDev = devices.length();
                            selectList.setAdapter(adapter);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        } else if (statusCode == 401) {
                            Intent act = new Intent(wegnology_select_sensor.this, welcome.class);
                            startActivity(act);
                        } else {
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                            // Built from the reply's statusCode and function fields, e.g. a 500
                            // from function X reads as "<error> 500-X: <erroriot>".
                            String erroriot = getString(R.string.error)+" "+response.getString("statusCode")+"-"+response.getString("function")+": "+getString(R.string.erroriot);
                            globals.showErrorDialog(wegnology_select_sensor.this, erroriot);
                        }
                    } catch (Exception e) {
                        globals.reportError(wegnology_select_sensor.this, e.toString());
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e){
            globals.reportError(this, e.toString());
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //assign all objects
        setContentView(R.layout.wegnology_select_sensor);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte so the font colour becomes a six-digit HTML colour, e.g.
        // 0xFF336699 gives "#336699", which the title's font tag uses.
        String hexColor3 = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor3 + "  face=\"Times New Roman\">" + getString(R.string.select_replace_titlle) + "</font>"));

        globals = (global_variables) getApplication();

        selectList = (ListView) findViewById(R.id.selectReplaceList);

        spinner = (ProgressBar) findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText = (TextView) findViewById(R.id.spinnerText);
        spinnerText.setVisibility(View.INVISIBLE);

        selectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {
                try {
                    // Shifts past the header row: list position 1 is devices[0]. The header and the
                    // footer take no taps.
                    if (position < 1 || position > devices.length()) {
                        return;
                    }
                    JSONObject device = devices.getJSONObject(position - 1);
                    // The first entry of productModelId picks the branch below; a missing tag
                    // throws into the catch and no screen opens.
                    String model = device.getJSONObject("tags").getJSONArray("productModelId").getString(0);
                    Intent act;
                    JSONObject newJson = globals.getJsonData();
                    // Drops any device left in the shared JSON from an earlier pick before a
                    // branch below stores the new one.
                    newJson.remove("device");
                    globals.setJsonData(newJson);
                    // Any model other than the generic MCS002 is routed by its DeviceRecipe tag.
                    // A gearbox recipe gets MCS005 and the gearbox name screen; every other recipe
                    // gets MCS001.
                    if(!model.equals("MCS002")){
                        String deviceRecip = device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0);
                        if(deviceRecip.equals("sensor_motorscan_gearbox")){
                            // Gearbox path: the device's tags are replaced by just
                            // position=center, and parentId is copied into parent, before the
                            // changed device is stored.
                            globals.putString("disableDevice",device.getString("id"));
                            JSONObject tmpJsonObject = new JSONObject();
                            tmpJsonObject.put("position", "center");
                            device.put("tags", tmpJsonObject);
                            device.put("parent", device.getString("parentId"));
                            globals.putObject("device",device);
                            globals.putString("deviceType", "MCS005");
                            globals.putString("devicePosition","center");
                            act = new Intent(wegnology_select_sensor.this, wegnology_gearbox_sensor_name.class);
                        } else {
                            // Motor path: motor is a copy parsed from the device's JSON text, but
                            // its tags are the device's own tags object with position=center
                            // added, so the other tags are kept and the entry in devices gains the
                            // position too.
                            JSONObject motor = new JSONObject(device.toString());
                            globals.putString("disableDevice", device.getString("id"));
                            JSONObject tmpJsonObject = device.getJSONObject("tags");
                            tmpJsonObject.put("position", "center");
                            motor.put("tags", tmpJsonObject);
                            motor.put("parent", device.getString("parentId"));
                            motor.put("attributes", device.getJSONArray("attributes"));
                            Log.e("attributes", "" + motor);
                            globals.putObject("device", motor);
                            globals.putString("deviceType", "MCS001");
                            globals.putString("devicePosition", "center");
                            act = new Intent(wegnology_select_sensor.this, generic_name.class);

                        }
                    } else {
                        // Generic MCS002 path: tags shrink to a single position value, the first
                        // entry of the device's position tag, and that value also becomes
                        // devicePosition.
                        globals.putString("disableDevice",device.getString("id"));

                        JSONObject tmpJsonObject = new JSONObject();
                        tmpJsonObject.put("position", device.getJSONObject("tags").getJSONArray("position").getString(0));
                        device.put("tags", tmpJsonObject);
                        device.put("parent", device.getString("parentId"));
                        if(!device.getJSONObject("tags").isNull("position")){
                            globals.putString("devicePosition",device.getJSONObject("tags").getString("position"));
                        } else {
                            globals.putString("devicePosition","");
                        }
                        globals.putObject("device",device);
                        globals.putString("deviceType", "MCS002");
                        act = new Intent(wegnology_select_sensor.this, generic_name.class);
                    }
                    startActivity(act);
                } catch (Exception e) {
                    globals.reportError(wegnology_select_sensor.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // Runs on every return to this screen, so the list is rebuilt from a fresh request each
        // time.
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setVisibility(View.VISIBLE);
        loadDevices();
    }
}
