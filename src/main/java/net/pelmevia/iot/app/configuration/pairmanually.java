/*
 * Lists nearby Bluetooth LE devices whose advertisement matches a set of known byte patterns, and
 * lets the user pick one to set up. onCreate checks permissions, asks for Bluetooth to be turned
 * on and installs the click handler. onResume resets six index-aligned lists and a fresh
 * ConnectAdapter, then starts the LE scan and a menu-refresh timer; onPause stops both. Scan
 * results reach scanCallback on the UI thread, which either appends a new device or refreshes that
 * device's existing row in place. A click decodes the stored scan record into a device type and
 * firmware string, saves them with the device address in the application's global_variables, stops
 * scanning and opens wakeup_sync.
 */
package net.pelmevia.iot.app.configuration;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_back;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_sync;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.ConnectAdapter;

import org.json.JSONException;

public class pairmanually extends AppCompatActivity
{
    private BluetoothAdapter bluetoothAdapter;
    private ListView deviceList;
    /**
     * deviceNames, rssiValues, signalIcons, devices, scanRecords and connectFlags are parallel
     * lists: entry i of each describes the same device, so every add or set must touch all of them
     * at the same index.
     */
    ArrayList<String> deviceNames = new ArrayList<>();
    ArrayList<Integer> rssiValues = new ArrayList<>();
    ArrayList<Integer> signalIcons;
    ConnectAdapter deviceAdapter;
    ArrayList<BluetoothDevice> devices = new ArrayList<>();
    /**
     * Each entry is the full raw advertisement of the device as lowercase hex, two characters per
     * byte, decoded again by hexToBytes when the row is clicked.
     */
    ArrayList<String> scanRecords = new ArrayList<>();
    /**
     * True only between a successful startLeScan in onResume and a stop in onPause or the click
     * handler, so the scan is not stopped twice.
     */
    public boolean isScanning;
    boolean hasPermission = false;
    /**
     * Created in a field initializer, so it is bound to the thread that builds the activity; timer
     * callbacks post through it to reach that thread.
     */
    final Handler handler = new Handler();
    Timer refreshTimer;
    TimerTask refreshTask;
    global_variables globals;
    ArrayList<String> connectFlags;

    @Override
    public void onBackPressed() {
        Intent activityChange;
        // Routing on back depends on the shared JSON data: a non-null "activate" entry returns to
        // wakeup_back, otherwise to choose_device.
        if (!globals.getJsonData().isNull("activate"))
            activityChange = new Intent(this, wakeup_back.class);
        else
            activityChange = new Intent(this, choose_device.class);
        startActivity(activityChange);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pairmanually);


        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte so the color fits the HTML font tag; for example a resource
        // color of 0xFF123456 becomes "#123456".
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.connect_devices) + "</font>"));
        deviceList = (ListView) findViewById(R.id.list);

        new Handler();
        //SCAN FOR BLUETOOTH DEVICES
        //Checking bluetooth permission on Android 31 or newer

        signalIcons = new ArrayList<>();
        connectFlags = new ArrayList<>();

        // From Android 12 (S), scanning needs BLUETOOTH_SCAN and BLUETOOTH_CONNECT as well as fine
        // location. hasPermission is set only when all of them are granted, here or in the
        // permission result, and onResume and onPause rely on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                hasPermission = true;
            else
            {
                // Fine location is asked for again only when it is still missing, so the dialog
                // lists only the permissions that are needed.
                if(androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                else
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
            }
        } else {
            //On older than Android 31, we request for necessary permissions
            hasPermission = true;
            // Below Android 12 scanning is let through right away, and fine location is requested
            // here if it has not been granted yet.
            if(androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        globals = ((global_variables) getApplication());
        new bluetooth();
        // The adapter can be null when the device has no Bluetooth; the check below and the null
        // checks in onResume and onPause cover that case.
        bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        //If bluetooth is not on, we ask the user to turn it on
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                try {
                    // Guards against a click on a row that has no matching entry in devices, for
                    // example during a list reset.
                    if(position < devices.size()) {
                        Intent activityChange = new Intent(pairmanually.this, wakeup_sync.class);
                        // The index tests below read bytes 2 to 5 and 21, so a record shorter than
                        // 22 bytes throws here and the click does nothing useful.
                        byte[] manufacturerData = hexToBytes(scanRecords.get(position));
                        // Bytes 2, 3 and 4 become six hex characters; String.format with %02x
                        // prints a negative byte as its unsigned value, so -1 gives "ff".
                        String decodedCompanyId = String.format("%02x%02x%02x", manufacturerData[2], manufacturerData[3],manufacturerData[4]);
                        String deviceType = "MCS001";
                        // The first test has priority: a record with byte 21 equal to 0xC0 counts
                        // as MCS001 1.0.0 even if its three-byte id matches a later branch. An
                        // unknown record leaves deviceType empty and fwversion empty.
                        String fwversion="";

                        //Detecting type of device
                        if ((manufacturerData[21] & 0xff) == 0xC0) { //MCS001 fw 1.0.0
                            deviceType = "MCS001";
                            fwversion = "1.0.0";
                        }
                        //If that was not #1.0.0, determine if it was #2.0.0
                        else if(decodedCompanyId.equals("270601")) { //MCS001 fw 2.0.0
                            deviceType = "MCS001";
                            fwversion = "2.0.0";
                        }
                        //If that was not #1.0.0 or #2.0.0, determine if it was MCS002
                        else if(decodedCompanyId.equals("270602")) { //MCS002 fw 1.0.0
                            deviceType = "MCS002";
                            fwversion = "1.0.0";
                        }
                        //Otherwise determine if it was MCS005
                        else if(decodedCompanyId.equals("270605") ) { //MCS005 fw 1.0.0
                            deviceType = "MCS005";
                            fwversion = "1.0.0";
                        }
                        //Unknown device type
                        else {
                            deviceType = "";
                        }


                        // These three keys are what the next screen reads; globals.putString can
                        // throw JSONException, which is caught below and stops the change of
                        // screen.
                        globals.putString("deviceAddress", devices.get(position).getAddress());
                        globals.putString("fwVersion", fwversion);
                        globals.putString("currentDeviceType", deviceType);
                        //We stop scanning before moving on
                        if (isScanning && hasPermission) {
                            bluetoothAdapter.stopLeScan(scanCallback);
                            isScanning = false;
                        }
                        //The user just clicked a element in the device list, he intends to proceed setting up that device
                        startActivity(activityChange);
                    }
                }
                catch(JSONException e){
                    e.printStackTrace();
                }
            }

        });

    }

    /**
     * Expects an even-length hex string; each pair of characters forms one byte, for example
     * "1aff" gives (1<<4)+10 = 26 and (15<<4)+15 = 255, stored as the byte -1. An odd length
     * throws when reading the character past the end.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * index is a position in the adapter data, while getChildAt works only on rows on screen; with
     * index 7 and first visible position 5 the child is 2.
     */
    private void updateDeviceView(int index,String deviceName,int goodsignal) {
        // Get the view of the item in the ListView
        View listItemView = deviceList.getChildAt(index - deviceList.getFirstVisiblePosition());
        // Rows scrolled off screen have no view, so nothing is drawn now; the adapter shows the
        // updated lists when the row is rebuilt.
        if (listItemView == null) {
            return;
        }

        // Update the views in the ListView layout
        TextView text = (TextView) listItemView.findViewById(R.id.text);
        text.setText(deviceName);
        ImageView signal = (ImageView) listItemView.findViewById(R.id.deviceImg);
        signal.setImageResource(goodsignal);
    }

    /**
     * Matches by MAC address rather than by object, since each scan callback can hand over a
     * different BluetoothDevice instance for the same device.
     */
    public boolean containsDevice(BluetoothDevice device) {
        if(devices!=null){
            for (BluetoothDevice dev : devices) {
                if (dev.getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
            return false;}
        return false;
    }
    /**
     * Only builds the task; onResume schedules it. A TimerTask can be scheduled just once, so a
     * new one is made on every resume.
     */
    public void scheduleMenuRefresh() {
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread, so the menu refresh is posted to the handler's
                // thread instead of being done here.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Call invalidateOptionsMenu() to refresh the menu
                        invalidateOptionsMenu();
                    }
                });
            }
        };
    }

    /**
     * Called by the platform for each advertisement received while scanning, often many times for
     * the same device.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice scannedDevice, final int rssi, final byte[] scanRecord) {
            // Every change to the lists and the adapter is done on the UI thread, which keeps them
            // in step with the ListView.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        byte[] manufacturerData = scanRecord;
                        // Byte 5 is used as a flag and bytes 2 to 4 as a three-byte id; records
                        // too short for these indexes throw and end up in the catch below.
                        String flag = String.format("%02x",manufacturerData[5]);
                        String decodedCompanyId = String.format("%02x%02x%02x", manufacturerData[2], manufacturerData[3],manufacturerData[4]);

                        if(!containsDevice(scannedDevice)) {

                            // && binds tighter than ||, so a record is accepted when byte 21 is
                            // 0xC0 and byte 14 is zero, or when the id is one of the three listed
                            // values and the flag byte is ff.
                            if((((manufacturerData[21] & 0xff) == 0xC0) && (manufacturerData[14] == 0x00)) ||
                                    (decodedCompanyId.equals("270601")) && (flag.toLowerCase().equalsIgnoreCase("ff")) || (decodedCompanyId.equals("270602")) && (flag.toLowerCase().equalsIgnoreCase("ff")) ||
                                    (decodedCompanyId.equals("270605")) && (flag.toLowerCase().equalsIgnoreCase("ff"))
                            )
                            {
                                // A device that advertises no name is listed under the fixed label
                                // "MOTOR SCAN2".
                                if(scannedDevice.getName() !=null)
                                    deviceNames.add(scannedDevice.getName());
                                else
                                    deviceNames.add("MOTOR SCAN2");

                                    StringBuilder hexData = new StringBuilder(scanRecord.length * 2);
                                    for (byte b : scanRecord) {
                                        hexData.append(String.format("%02x", b));
                                    }
                                    scanRecords.add(hexData.toString());
                                    // Stores a fixed 25 rather than the measured rssi; the update
                                    // loop below iterates over rssiValues.size(), so this list
                                    // must grow with devices.
                                    rssiValues.add(25);
                                    devices.add(scannedDevice);
                                    // Worked ranges: -1 to -60 gives goodsignal, -61 to -70
                                    // oksignal, -71 to -90 poorsignal, and anything below -90
                                    // badsignal; for example -65 falls in the second test only.
                                    if (rssi < 0 && rssi > -61) {
                                        signalIcons.add(R.drawable.goodsignal);
                                    }
                                    if (rssi < -60 && rssi > -71) {
                                        signalIcons.add(R.drawable.oksignal);
                                    }
                                    if (rssi < -70 && rssi > -91) {
                                        signalIcons.add(R.drawable.poorsignal);
                                    }
                                    if (rssi < -90) {
                                        signalIcons.add(R.drawable.badsignal);
                                    }
                                    // Every newly found device is listed as not connected.
                                    connectFlags.add("false");

                                    // onResume already sets an adapter, so the creation branch
                                    // runs only when deviceAdapter is still null; otherwise the
                                    // adapter is told its shared lists grew.
                                    if (deviceAdapter
                                            == null) {
                                        deviceAdapter
                                                = new ConnectAdapter(pairmanually.this, deviceNames, signalIcons, connectFlags,scanRecords);
                                        deviceList.setAdapter(deviceAdapter);
                                    } else {
                                        deviceAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                            else
                        {
                            // The same match test as for new devices, applied again to a repeat
                            // advertisement before its row is refreshed.
                            if((((manufacturerData[21] & 0xff) == 0xC0) && (manufacturerData[14] == 0x00)) ||
                                    (decodedCompanyId.equals("270601")) && (flag.equalsIgnoreCase("FF")) || (decodedCompanyId.equals("270602")) && (flag.equalsIgnoreCase("FF")) ||
                                    (decodedCompanyId.equals("270605")) && (flag.equalsIgnoreCase("FF"))
                            )
                                for (int i = 0; i < rssiValues.size(); i++) {
                                    // A linear search by address finds the index of the known
                                    // device, and that index is then used in each parallel list.
                                    BluetoothDevice existingDevice = devices.get(i);
                                    if (scannedDevice.getAddress().equals(existingDevice.getAddress())) {
                                        // Refresh the stored entry of the device
                                        rssiValues.set(i, 25);
                                        StringBuilder hexData = new StringBuilder(scanRecord.length * 2);
                                        for (byte b : scanRecord) {
                                            hexData.append(String.format("%02x", b));
                                        }
                                        scanRecords.set(i,hexData.toString());

                                        // Update the device's entry in the ListView layout with the new signal icon
                                        int goodsignal = R.drawable.goodsignal;
                                        // The later tests overwrite the earlier ones, so
                                        // goodsignal ends up holding the icon of the last range
                                        // that matched, and that icon is passed to
                                        // updateDeviceView.
                                        if (rssi < 0 && rssi > -61) {
                                            signalIcons.set(i,goodsignal);
                                            goodsignal = R.drawable.goodsignal;
                                        }
                                        if (rssi < -60 && rssi > -71) {
                                            signalIcons.set(i,R.drawable.oksignal);
                                            goodsignal = R.drawable.oksignal;
                                        }
                                        if (rssi < -70 && rssi > -91) {
                                            signalIcons.set(i,R.drawable.poorsignal);
                                            goodsignal = R.drawable.poorsignal;
                                        }
                                        if (rssi < -90) {
                                            signalIcons.set(i,R.drawable.badsignal);
                                            goodsignal = R.drawable.badsignal;
                                        }
                                        connectFlags.set(i,"false");
                                        // Redraws only this device's visible row instead of
                                        // calling notifyDataSetChanged for the whole list.
                                        updateDeviceView(i,deviceNames.get(i),goodsignal);
                                    }
                                }

                        }
                    }
                    catch(Exception e){
                        // Any failure while parsing one advertisement is logged and that
                        // advertisement is skipped; scanning goes on.
                        e.printStackTrace();
                    }
                }
            });
        }
    };
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 is shared by all permission requests here; on Android 12 and newer the
        // actual permission state is checked again instead of reading grantResults.
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            hasPermission = androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow takes the same route as the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer cannot be scheduled again, so the field is cleared and onResume
        // creates a new one.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        // Scanning was started in onResume only when hasPermission was true, so the stop is done
        // under the same condition.
        if (hasPermission) {
            // Stop scanning for new devices if permission is granted
            isScanning = false;
            // Stop scanning for new devices
            if (bluetoothAdapter != null)
                bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if permission is granted
        if (hasPermission) {
            // Refresh the options menu every 2 seconds
            scheduleMenuRefresh();
            // First refresh after 2000 ms, then one every 2000 ms until onPause cancels the timer.
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 2000, 2000);
            // Clear the existing device list and instantiate the data structures
            deviceNames = new ArrayList<>();
            // New lists drop every device from an earlier scan, so each resume starts with an
            // empty list; the adapter below is built on these same lists, so the callback's
            // additions show up in it.
            devices = new ArrayList<>();
            rssiValues = new ArrayList<>();
            signalIcons = new ArrayList<>();
            connectFlags = new ArrayList<>();
            scanRecords = new ArrayList<>();


            // Instantiate the adapter and set it to the device list view
            deviceAdapter = new ConnectAdapter(pairmanually.this, deviceNames, signalIcons, connectFlags,scanRecords);
            deviceList.setAdapter(deviceAdapter);

            // Start scanning for new devices
            isScanning = bluetoothAdapter != null;
            // With no Bluetooth adapter, isScanning stays false and no scan is started.
            if (isScanning)
                bluetoothAdapter.startLeScan(scanCallback);
        } else {
            // Show an error message if permission is not granted
            globals.showErrorDialog(this, getString(R.string.connect_permissionerror));
        }
    }
}
