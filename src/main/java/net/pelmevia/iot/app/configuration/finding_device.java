/*
 * Scans for Bluetooth LE advertisements until it sees the device whose address, bytes reversed,
 * appears in the configured deviceId. It then saves that device's address and name into the shared
 * configuration and opens the send screen chosen by deviceType. Scanning runs between onResume and
 * onPause, with the scanning flag set and cleared around startLeScan and stopLeScan; the callback
 * also stops the scan itself on a match. Results are handled on the UI thread. The callback relies
 * on globals and bluetoothAdapter, which onCreate assigns before onResume starts the scan.
 */
package net.pelmevia.iot.app.configuration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.send_wegnology_generic;
import net.pelmevia.iot.app.wegnology.configuration.send_wegnology_motorscan;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_generic_thresholds;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.send_wegnology_gearbox;

import org.json.JSONException;
import org.json.JSONObject;

public class finding_device extends AppCompatActivity {

    /**
     * True only while a scan is running; the callback checks it so results delivered after a stop
     * or a match are ignored.
     */
    public boolean scanning;
    public boolean deviceFound;
    private BluetoothAdapter bluetoothAdapter;
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();

    global_variables globals;

    private BluetoothAdapter.LeScanCallback scanCallback;

    public finding_device(){

        new Handler();

        // Built once in the constructor so the same instance reaches both startLeScan and
        // stopLeScan; stopping needs the callback object that started the scan.
        scanCallback =  new BluetoothAdapter.LeScanCallback(){

            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // Moves all handling onto the UI thread, where startActivity is called and where
                // onPause and onResume also change scanning.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        try{
                            if(!isKnownDevice(device)){
                                // Reverse the MAC address byte order to match the device id format
                                String macEncontrado = device.getAddress();
                                String[] macNumbers = macEncontrado.split(":");
                                // Example: an address "AA:BB:CC:DD:EE:FF" becomes "FFEEDDCCBBAA".
                                String macFinal = macNumbers[5] + macNumbers[4] + macNumbers[3] + macNumbers[2] + macNumbers[1] + macNumbers[0];
                                String deviceId = null;

                                try {
                                    // A missing deviceId leaves it null, so the toUpperCase below
                                    // throws and the outer catch skips this advertisement.
                                    JSONObject configurationJSON = globals.getJsonData();
                                    deviceId = configurationJSON.getString("deviceId");

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // Uppercased because getAddress reports hex digits in uppercase
                                // and the contains check below is case-sensitive.
                                deviceId = deviceId.toUpperCase();

                                Log.e("deviceScanned", "DeviceId: " + deviceId + " MacEncontrado: " + macFinal + " Name: " + device.getName());

                                // A substring match, so deviceId may carry other characters around
                                // the 12 address digits.
                                if (deviceId.contains(macFinal) && scanning) {
                                    deviceFound = true;

                                    if(scanning){
                                        // Stopped before navigating so no further results arrive
                                        // while the next screen opens.
                                        bluetoothAdapter.stopLeScan(scanCallback);
                                        scanning = false;
                                    }
                                    try {
                                        // A failure to save is ignored and navigation still goes
                                        // ahead.
                                        globals.putString("deviceAddress", device.getAddress());
                                        globals.putString("deviceName", device.getName());
                                    }catch (JSONException e){

                                    }
                                    try {
                                        JSONObject configurationJSON = globals.getJsonData();
                                        String deviceType = configurationJSON.getString("deviceType");

                                        Intent next;
                                        // MCS002 opens the generic sender, MCS001 the motorscan
                                        // sender, and any other type the gearbox sender.
                                        if (deviceType.equals("MCS002")) {
                                            next = new Intent(finding_device.this, send_wegnology_generic.class);
                                            startActivity(next);

                                        } else if (deviceType.equals("MCS001")) {
                                            next = new Intent(finding_device.this, send_wegnology_motorscan.class);
                                            startActivity(next);
                                        } else {
                                            next = new Intent(finding_device.this, send_wegnology_gearbox.class);
                                            startActivity(next);
                                        }
                                    }catch (JSONException e){
                                        e.printStackTrace();
                                    }
                                }

                            }
                        }catch(Exception e){
                            e.printStackTrace();

                        }

                    }
                });
            }
        };
    }

    /**
     * Compares devices by address string; a null list counts as no known devices.
     */
    public boolean isKnownDevice(BluetoothDevice device){
        if(foundDevices!=null) {
            for (BluetoothDevice knownDevice : foundDevices) {
                if (knownDevice.getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Goes back by deviceType: MCS001 returns to generic_name, while MCS002 and every other
        // type return to the generic thresholds screen. Errors, including a missing deviceType,
        // are reported through globals and leave this screen open.
        try {
            JSONObject configurationJSON = globals.getJsonData();
            String deviceType = configurationJSON.getString("deviceType");

            Intent backpage;
            if (deviceType.equals("MCS002")) {
                backpage = new Intent(finding_device.this, wegnology_generic_thresholds.class);
            } else if (deviceType.equals("MCS001")) {
                backpage = new Intent(finding_device.this, generic_name.class);
            } else {
                backpage = new Intent(finding_device.this, wegnology_generic_thresholds.class);
            }
            startActivity(backpage);
        }catch (Exception e) {
            e.printStackTrace();
            globals.reportError(this, e.toString());
        }
    }

    //Return button
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finding_device);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle((Html.fromHtml("<font color="+hexColor+"  face=\"Times New Roman\">"+getString(R.string.finding_device_title)+"</font>")));

        globals = (global_variables) getApplication();

        // Held for onResume and onPause and for the callback's stop on a match.
        this.bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        new Handler();
        getSharedPreferences("User", MODE_PRIVATE);
    }




    @Override
    protected void onPause(){
        super.onPause();

        // Cleared first so a callback already queued on the UI thread sees the scan as stopped.
        scanning = false;
        this.bluetoothAdapter.stopLeScan(this.scanCallback);
    }

    @Override
    protected void onResume(){
        super.onResume();

        // Set before startLeScan so the earliest results are accepted; this runs each time the
        // screen returns, restarting the search.
        scanning = true;
        this.bluetoothAdapter.startLeScan(this.scanCallback);
    }
}
