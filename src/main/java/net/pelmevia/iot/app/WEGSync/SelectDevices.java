/*
 * Scans for Bluetooth LE advertisers, keeps those whose raw advertisement passes a fixed
 * byte-pattern test and a flag test, and lists them with a signal-strength icon so the user can
 * pick two to seven devices. Five parallel lists share one index per device. The scan callback
 * adds to them or patches them on the UI thread, and the click handler reads them back by row
 * position. Each resume and each swipe refresh empties the lists and the selection, attaches a new
 * adapter and runs a five-second scan, while a timer redraws the options menu every two seconds
 * until onPause. syncMes passes the selection to the application object and opens TakeImage.
 */
package net.pelmevia.iot.app.WEGSync;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectDevices extends AppCompatActivity {

    /**
     * Replaced on every resume, on every refresh and after filtering, so code must read this field
     * each time rather than keep its own reference.
     */
    SelectDevicesAdapter adapter;
    private ListView listView;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * When true, each accepted scan result prunes all five lists to the entries whose name
     * contains filterText, ignoring case.
     */
    boolean filterActive = false;
    String filterText = "";
    /**
     * Selected devices as JSON objects holding "address" and "name". It is emptied on every resume
     * and swipe refresh, and the click handler stops adding at seven entries.
     */
    JSONArray selectedDevices;
    SwipeRefreshLayout swipeRefresh;
    global_variables globals;
    Timer refreshTimer;
    /**
     * deviceNames, foundDevices, deviceTypes, deviceData and signalIcons are parallel: index i in
     * each describes the same device and list row i, so any add, removal or filter must touch all
     * five together.
     */
    ArrayList<String> deviceNames = new ArrayList<String>();
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<BluetoothDevice>();
    ArrayList<Integer> deviceTypes = new ArrayList<Integer>();
    ArrayList<String> deviceData = new ArrayList<String>();
    /**
     * Drawable ids chosen from the RSSI bands. It is created in onCreate, before any scan can add
     * to it.
     */
    ArrayList<Integer> signalIcons;
    /**
     * Created while the activity is being constructed on the main thread, so it posts to the main
     * looper; the Timer thread uses it to reach the UI.
     */
    final Handler mainHandler = new Handler();
    TimerTask refreshTask;
    public Handler uiHandler;
    public LocationManager locationManager;
    /**
     * Set when a scan starts and cleared only in onPause and syncMes, not when the five-second
     * timeout stops the scan.
     */
    public boolean scanning;


    /**
     * Turns each pair of hex digits into one byte, high nibble first: "0aff" gives {0x0a, (byte)
     * 0xff}. This reverses the %02x encoding that the scan callback stores in deviceData, and it
     * expects an even-length string.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Patches one row in place instead of rebuilding the list. ListView only holds child views for
     * visible rows, so the position is shifted by the first visible position: row 5 with row 3 at
     * the top is child 2. The deviceType argument is applied as a drawable resource id.
     */
    private void updateListItem(int position, String deviceName, int deviceType) {
        // Get the row view of that position, without an adapter.getView() call
        View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // A row that is not on screen has no view, so there is nothing to patch.
        if (view == null) {
            return;
        }

        TextView deviceNameTextView = view.findViewById(R.id.text);
        deviceNameTextView.setText(deviceName);

        ImageView deviceIcon = view.findViewById(R.id.deviceImg);

        deviceIcon.setImageResource(deviceType);
    }

    public boolean refreshRequested;

    /**
     * Returns false only for the exact combination "01", "00", "00"; a different value in any of
     * the three gives true, so ("01", "00", "01") is accepted. The inputs are lower-case two-digit
     * hex, as %02x produces them.
     */
    public boolean isAcceptedFlags(String flag1, String flag21, String flag22) {
        if (!flag1.equals("01") || !flag21.equals("00") || !flag22.equals("00")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * TimerTask.run executes on the Timer thread, so it posts to mainHandler to redraw the menu on
     * the UI thread. onResume builds a new task each time because a TimerTask that was scheduled
     * and then cancelled cannot be scheduled again.
     */
    public void createRefreshTask() {
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        invalidateOptionsMenu();
                    }
                });
            }
        };
    }

    /**
     * Matches by address string, so repeated advertisements from one device map to a single row. A
     * null list gives false.
     */
    public boolean containsDevice(BluetoothDevice device) {
        if (foundDevices != null) {
            for (BluetoothDevice dev : foundDevices) {
                if (dev.getAddress().equals(device.getAddress())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Scan results can arrive off the main thread, so all handling is moved onto the UI thread,
     * where the lists and the ListView are touched.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reads fixed offsets in the raw advertisement. Bytes 14 to 16 must read
                    // "270606", and bytes 22 to 24 go to isAcceptedFlags; both the new-device
                    // branch and the known-device branch require both tests to pass.
                    String data3 = String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]);
                    String data5 = String.format("%02x", scanRecord[8]);
                    //FLAGS ATTRIBUTE
                    String data6 = String.format("%02x", scanRecord[22]);
                    String data7 = String.format("%02x", scanRecord[23]);
                    String data8 = String.format("%02x", scanRecord[24]);

                    System.out.println(device.getName() + " " + data3);

                    if (!containsDevice(device)) {
                        if (data3.equals("270606") && isAcceptedFlags(data6, data7, data8)) {

                            // A device without a name gets a placeholder string, which keeps the
                            // name list aligned and gives filtering a string to lower-case.
                            if (device.getName() != null) {
                                deviceNames.add(device.getName());
                            } else {
                                deviceNames.add(getResources().getString(R.string.connect_waiting_name));
                            }
                            // Stores the whole scan record as lower-case hex, two characters per
                            // byte. %02x on a negative Byte prints its unsigned value, so -1
                            // becomes "ff", and hexToBytes restores the bytes exactly.
                            StringBuilder sb = new StringBuilder(scanRecord.length * 2);
                            for (byte b : scanRecord)
                                sb.append(String.format("%02x", b));

                            deviceData.add(sb.toString());
                            deviceTypes.add(25);
                            foundDevices.add(device);

                            // RSSI bands in dBm: -1 to -60 is good, -61 to -70 ok, -71 to -90 poor
                            // and below -90 bad. For example, -65 passes only the second test and
                            // adds oksignal.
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

                            // Removes every entry whose name lacks filterText from all five lists
                            // at once. A removed device stays out of the lists, so its next
                            // advertisement is handled as a new device.
                            if (filterActive) {
                                ArrayList<String> filteredNames = new ArrayList<>();
                                ArrayList<Integer> filteredTypes = new ArrayList<>();
                                ArrayList<BluetoothDevice> filteredDevices = new ArrayList<>();
                                ArrayList<String> filteredData = new ArrayList<>();
                                ArrayList<Integer> filteredSignalIcons = new ArrayList<>();

                                for (int i = 0; i < foundDevices.size(); i++) {
                                    if (deviceNames.get(i).toLowerCase().contains(filterText.toLowerCase())) {
                                        filteredNames.add(deviceNames.get(i));
                                        filteredTypes.add(deviceTypes.get(i));
                                        filteredDevices.add(foundDevices.get(i));
                                        filteredData.add(deviceData.get(i));
                                        filteredSignalIcons.add(signalIcons.get(i));
                                    }
                                }

                                deviceNames = filteredNames;
                                deviceTypes = filteredTypes;
                                foundDevices = filteredDevices;
                                deviceData = filteredData;
                                signalIcons = filteredSignalIcons;
                            }

                            // Filtering replaced the list fields, so in that case a new adapter is
                            // built over the new lists; otherwise the existing adapter is told
                            // that its data changed.
                            if (adapter != null && !filterActive) {
                                adapter.notifyDataSetChanged();
                            } else {
                                adapter = new SelectDevicesAdapter(SelectDevices.this, deviceNames, signalIcons, deviceData);
                                listView.setAdapter(adapter);
                            }

                        }
                    } else {  // refresh data and signal of a device already in the list
                        if (data3.equals("270606") && isAcceptedFlags(data6, data7, data8)) {

                            // The same pruning as for a new device, done before the address search
                            // so that the indexes below match the filtered lists.
                            if (filterActive) {
                                ArrayList<String> filteredNames = new ArrayList<>();
                                ArrayList<Integer> filteredTypes = new ArrayList<>();
                                ArrayList<BluetoothDevice> filteredDevices = new ArrayList<>();
                                ArrayList<String> filteredData = new ArrayList<>();
                                ArrayList<Integer> filteredSignalIcons = new ArrayList<>();

                                for (int i = 0; i < foundDevices.size(); i++) {
                                    if (deviceNames.get(i).toLowerCase().contains(filterText.toLowerCase())) {
                                        filteredNames.add(deviceNames.get(i));
                                        filteredTypes.add(deviceTypes.get(i));
                                        filteredDevices.add(foundDevices.get(i));
                                        filteredData.add(deviceData.get(i));
                                        filteredSignalIcons.add(signalIcons.get(i));
                                    }
                                }

                                deviceNames = filteredNames;
                                deviceTypes = filteredTypes;
                                foundDevices = filteredDevices;
                                deviceData = filteredData;
                                signalIcons = filteredSignalIcons;
                            }

                            // Finds the device's index by address, then refreshes its type, stored
                            // record and signal icon at that index.
                            for (int i = 0; i < deviceTypes.size(); i++) {
                                BluetoothDevice dev = foundDevices.get(i);
                                if (device.getAddress().equals(dev.getAddress())) {
                                    deviceTypes.set(i, 25);
                                    StringBuilder sb = new StringBuilder(scanRecord.length * 2);
                                    for (byte b : scanRecord)
                                        sb.append(String.format("%02x", b));
                                    deviceData.set(i, sb.toString());

                                    // The default keeps the row image set even when rssi is 0 or
                                    // above and no band matches.
                                    int currentDeviceImg = R.drawable.goodsignal;

                                    if (rssi < 0 && rssi > -61) {
                                        currentDeviceImg = R.drawable.goodsignal;
                                        signalIcons.set(i, R.drawable.goodsignal);
                                    }
                                    if (rssi < -60 && rssi > -71) {
                                        currentDeviceImg = R.drawable.oksignal;
                                        signalIcons.set(i, R.drawable.oksignal);
                                    }
                                    if (rssi < -70 && rssi > -91) {
                                        currentDeviceImg = R.drawable.poorsignal;
                                        signalIcons.set(i, R.drawable.poorsignal);
                                    }
                                    if (rssi < -90) {
                                        currentDeviceImg = R.drawable.badsignal;
                                        signalIcons.set(i, R.drawable.badsignal);
                                    }
                                    // When an adapter is already attached, only the visible row is
                                    // patched, which avoids a full notify for every repeated
                                    // advertisement.
                                    if (adapter == null) {
                                        adapter = new SelectDevicesAdapter(SelectDevices.this, deviceNames, signalIcons, deviceData);
                                        listView.setAdapter(adapter);
                                    } else {
                                        updateListItem(i, deviceNames.get(i), currentDeviceImg);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onBackPressed() {
        // Stops the scan before opening WegSyncTip. super is not called, so this activity is not
        // finished and stays under the new one.
        bluetoothAdapter.stopLeScan(scanCallback);
        Intent intent = new Intent(SelectDevices.this, WegSyncTip.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_devices);

        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Keeps only the RGB bits for the HTML colour, so 0xFF336699 becomes "#336699".
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor + "  face=\"Times New Roman\">" + getString(R.string.connect_devices_mfm) + "</font>"));

        SharedPreferences pref = getSharedPreferences("User", MODE_PRIVATE);
        String level = pref.getString("Platform", "NOPLATFORM");

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefreshOds);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00579D"));

        final TextView nearby = (TextView) findViewById(R.id.nearby);

        listView = (ListView) findViewById(R.id.list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        uiHandler = new Handler();
        signalIcons = new ArrayList<>();

        final TextView noDevices = (TextView) findViewById(R.id.never);

        API.initialize(SelectDevices.this);
        globals = (global_variables) getApplication();

        bluetooth blue = new bluetooth();

        bluetoothAdapter = ((BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();

        // Collects every runtime permission that is still missing and asks for all of them in one
        // request with code 1.
        ArrayList<String> missingPermissions = new ArrayList<String>();
        if (PermissionChecker.checkSelfPermission(SelectDevices.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.BLUETOOTH_CONNECT);
        }

        if (!missingPermissions.isEmpty()) {
            ActivityCompat.requestPermissions(SelectDevices.this, missingPermissions.toArray(new String[0]), 1);
        }

        // Asks the user to turn Bluetooth on when there is no adapter or the adapter is off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap toggles selection. The first step checks whether the tapped device's
                // address is already in selectedDevices.
                boolean deviceSelected = false;
                for (int i = 0; i < selectedDevices.length(); i++) {
                    try {
                        if ((foundDevices.get(position).getAddress().equals(selectedDevices.getJSONObject(i).getString("address")))) {
                            deviceSelected = true;
                            break;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (!deviceSelected) {
                    try {
                        // Decodes the stored record and reads byte 15. A value of 2 shows the
                        // connect_measuring error instead of selecting, and records of 15 bytes or
                        // fewer are ignored.
                        byte[] bytes = hexToBytes(deviceData.get(position));
                        byte flags = 0;
                        if (bytes.length > 15) {
                            flags = bytes[15];
                            if (flags != 2) {
                                try {
                                    // Adds the device only while fewer than seven are selected, so
                                    // an eighth tap does nothing. The adapter is then told to mark
                                    // the row.
                                    if (position < foundDevices.size() && selectedDevices.length() < 7) {
                                        JSONObject dev = new JSONObject();
                                        dev.put("address", foundDevices.get(position).getAddress());
                                        dev.put("name", foundDevices.get(position).getName());
                                        selectedDevices.put(dev);
                                        adapter.markPosition(position);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                globals.showErrorDialog(SelectDevices.this, getString(R.string.connect_measuring));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    // For a device that is already selected, the row is marked through the adapter
                    // and the JSON entry with the same address is removed.
                    adapter.markPosition(position);
                    for (int i = 0; i < selectedDevices.length(); i++) {
                        try {
                            if ((foundDevices.get(position).getAddress().equals(selectedDevices.getJSONObject(i).getString("address")))) {
                                selectedDevices.remove(i);
                                break;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh discards the selection and every found device, attaches a new
                // adapter over the empty lists and scans again.
                selectedDevices = new JSONArray();
                deviceNames = new ArrayList<String>();
                foundDevices = new ArrayList<BluetoothDevice>();
                deviceTypes = new ArrayList<Integer>();
                signalIcons = new ArrayList<Integer>();
                deviceData = new ArrayList<String>();

                scanning = true;
                refreshRequested = true;

                adapter = new SelectDevicesAdapter(SelectDevices.this, deviceNames, signalIcons, deviceData);
                listView.setAdapter(adapter);
                bluetoothAdapter.startLeScan(scanCallback);

                // Ends the refresh scan after five seconds and hides the spinner.
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }
                }, 5000);
            }
        });

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // If the GPS provider is off, a dialog offers to open the location settings; Cancel just
        // closes it.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setMessage(getResources().getString(R.string.presentation_alertgps));
            dialog.setPositiveButton(getResources().getString(R.string.presentation_settings), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {

                    // Open location settings
                    Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);

                }
            });
            dialog.setNegativeButton(getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface paramDialogInterface, int paramInt) {
                }
            });
            dialog.show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Runs again every two seconds while the refresh timer is active, through
        // invalidateOptionsMenu.
        MenuInflater inflater = getMenuInflater();
        SharedPreferences prefs = getSharedPreferences("User", MODE_PRIVATE);
        String Platform = prefs.getString("Platform", "NOPLATFORM");
        inflater.inflate(R.menu.select_devices_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button follows the same path as Back, so it stops the scan as well.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            Log.d("Pause", "PAUSE");
            // Pairs with onResume, which restarts both the timer and the scan. Setting the field
            // to null makes a second pause skip the cancel.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Each resume starts over: it clears the selection and the shared JSON data, restarts
            // the menu timer, empties the lists and runs a five-second scan with the spinner
            // showing.
            swipeRefresh.setRefreshing(true);
            selectedDevices = new JSONArray();
            JSONObject jsonData = new JSONObject();

            global_variables globals = ((global_variables) getApplication());
            globals.setJsonData(jsonData);

            // createRefreshTask must run before schedule so that the new Timer gets a task that
            // has never been scheduled.
            createRefreshTask();
            refreshTimer = new Timer();
            refreshTimer.schedule(refreshTask, 2000, 2000);

            deviceNames = new ArrayList<String>();
            foundDevices = new ArrayList<BluetoothDevice>();
            deviceTypes = new ArrayList<Integer>();
            signalIcons = new ArrayList<Integer>();
            deviceData = new ArrayList<String>();

            scanning = true;

            adapter = new SelectDevicesAdapter(this, deviceNames, signalIcons, deviceData);
            listView.setAdapter(adapter);

            bluetoothAdapter.startLeScan(scanCallback);

            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(false);
                    bluetoothAdapter.stopLeScan(scanCallback);
                }
            }, 5000);
        } catch (Exception e) {
            e.printStackTrace();
            // Hides the spinner on failure, because the delayed stop may never have been posted.
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Takes a View, as a layout click handler does. If the scanning flag is still set, it stores
     * "MCS006" as deviceType and stops the scan. It then needs at least two selected devices
     * before storing them as "jsonImage" and opening TakeImage.
     */
    public void syncMes(View v) {
        if (scanning) {
            try {
                globals.putString("deviceType", "MCS006");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
        }

        try {
            // With zero or one device selected, the select_devices_error dialog is shown and the
            // activity stays on this screen.
            if (selectedDevices.length()>=2){
                globals.putArray("jsonImage", selectedDevices);
                System.out.println(selectedDevices);
                Intent intent = new Intent(SelectDevices.this, TakeImage.class);
                startActivity(intent);
            }else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Ops");
                builder.setMessage(getString(R.string.select_devices_error));
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }});
                AlertDialog alert = builder.create();
                alert.show();
                return;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
