/*
 * Scans for Bluetooth LE sensors only while the screen is in front: the scan starts in onResume
 * and stops in onPause. Sensors whose scan record matches a known company id go into five parallel
 * lists that feed ConnectAdapter. Each advertisement reaches addDevice on the UI thread, which
 * either adds a new sensor or refreshes the flags and record of one already listed under the same
 * address. A tap writes the chosen sensor into the shared JSON store of global_variables and opens
 * the sync screen of its generation. A long press on a second-generation sensor asks the cloud for
 * it by serial number. The handlers read the kept hex record back by character offsets, two
 * characters per byte.
 */
package net.pelmevia.iot.app.main.connect;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;
import android.os.Build;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.WEGSync.WegSyncTip;
import net.pelmevia.iot.app.SecondVersion.SecondGenSynchronize;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.presentation;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.generic_synchronize;
import net.pelmevia.iot.app.main.mfm.mfm_tab;
import net.pelmevia.iot.app.main.settings.settings;
import net.pelmevia.iot.app.main.synchronize;
import net.pelmevia.iot.app.wegnology.wegnology_synchronize;

/**
 * The device list every flow returns to. It lists the sensors that a Bluetooth LE scan finds:
 * first-generation ones by the company id 270601/270602/270605 at bytes 2 to 4 of the scan
 * record, second-generation ones by 270606 at bytes 14 to 16. A second-generation sensor's flags
 * (bytes 23 and 24) say whether it holds measures not yet synchronised (the clock) or is in
 * synchronised-measurement mode (the sync icon). Index i of every list below is the same sensor.
 */
public class connect extends AppCompatActivity {
    global_variables globals;
    BluetoothAdapter bluetoothAdapter;
    ListView deviceList;
    ConnectAdapter deviceAdapter;

    ArrayList<String> deviceNames = new ArrayList<>();
    List<Integer> deviceImages = new ArrayList<>();
    List<String> clockStates = new ArrayList<>();
    List<String> scanRecords = new ArrayList<>();
    List<BluetoothDevice> devices = new ArrayList<>();

    /**
     * The scan may call this off the main thread, while the lists and the adapter must only change
     * on the UI thread, so each result is posted there.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, scanRecord);
                }
            });
        }
    };

    void addDevice(BluetoothDevice device, byte[] scanRecord) {
        // Shorter records are dropped before any byte is indexed; this method reads bytes up to
        // 16.
        if (scanRecord == null || scanRecord.length < 22)
            return;
        // %02x on a Java byte always gives two characters, even for negative values (0xff prints
        // as ff), so byte n starts at character 2n of the hex; isSecondGen and both open methods
        // rely on this.
        String companyId = String.format("%02x%02x%02x", scanRecord[2], scanRecord[3], scanRecord[4]);
        // Both places are checked independently: a record with 270606 at bytes 14 to 16 is kept
        // whatever bytes 2 to 4 hold.
        boolean secondGen = String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270606");
        if (!secondGen && !companyId.equals("270601") && !companyId.equals("270602") && !companyId.equals("270605"))
            return;

        // The whole record is kept as hex so the click handlers can read type, mode and flags
        // later without the raw bytes.
        StringBuilder hexData = new StringBuilder(scanRecord.length * 2);
        for (byte b : scanRecord)
            hexData.append(String.format("%02x", b));

        // Sensors are matched by MAC address; a repeated advertisement updates its row instead of
        // adding a duplicate.
        int index = -1;
        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).getAddress().equals(device.getAddress()))
                index = i;
        // All five lists grow together, which keeps index i pointing at the same sensor in each;
        // the name falls back to the address when the device has none.
        if (index < 0) {
            devices.add(device);
            deviceNames.add(device.getName() != null ? device.getName() : device.getAddress());
            deviceImages.add(secondGen ? R.drawable.sensor_second_gen : R.drawable.motorscan);
            clockStates.add(clockState(secondGen, scanRecord));
            scanRecords.add(hexData.toString());
        } else {
            // The name, image and device object stay as first seen; only the flags and the record
            // change.
            clockStates.set(index, clockState(secondGen, scanRecord));
            scanRecords.set(index, hexData.toString());
        }
        // Redraws after every advertisement, repeats included.
        deviceAdapter.notifyDataSetChanged();
    }

    /**
     * Byte 24 wins over byte 23: a record with both set gives "trueSync". A first-generation
     * sensor is always "false".
     */
    static String clockState(boolean secondGen, byte[] scanRecord) {
        if (secondGen && scanRecord[24] != 0)
            return "trueSync";
        return secondGen && scanRecord[23] != 0 ? "true" : "false";
    }

    /**
     * On Android 12 (S) and later both BLUETOOTH_SCAN and BLUETOOTH_CONNECT are needed; before
     * that fine location stands for both. When one is missing, the request starts with code 1 and
     * false is returned, so the caller skips this scan; the next onResume after the answer checks
     * again.
     */
    boolean hasScanPermission() {
        String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.ACCESS_FINE_LOCATION;
        String connectPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? Manifest.permission.BLUETOOTH_CONNECT : permission;
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, connectPermission) == PackageManager.PERMISSION_GRANTED)
            return true;
        ActivityCompat.requestPermissions(this, new String[]{permission, connectPermission, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect);
        setTitle(R.string.connect_title);

        globals = (global_variables) getApplication();
        // getAdapter can give null on a phone without Bluetooth; onResume and onPause test for
        // that.
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();

        deviceList = findViewById(R.id.deviceList);
        // The adapter gets these same list objects, so what addDevice changes shows after
        // notifyDataSetChanged.
        deviceAdapter = new ConnectAdapter(this, deviceNames, deviceImages, clockStates, scanRecords);
        deviceList.setAdapter(deviceAdapter);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (isSecondGen(position))
                    openSecondGen(position);
                else
                    openFirstGen(position);
            }
        });
        // For a first-generation sensor the press is not consumed; only second-generation sensors
        // have a cloud view.
        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isSecondGen(position))
                    return false;
                openCloudDevice(position);
                return true;
            }
        });
    }

    /** A second-generation sensor has 270606 at bytes 14 to 16 of its record. */
    boolean isSecondGen(int position) {
        // Characters 28 to 34 of the hex record are bytes 14 to 16.
        return scanRecords.get(position).substring(28, 34).equals("270606");
    }

    /** The sensor's address with its bytes reversed: a second-generation sensor's id and serial number. */
    String reversedAddress(int position) {
        // Splits the colon-separated MAC: AA:BB:CC:DD:EE:FF gives FFEEDDCCBBAA, with letters in
        // the case getAddress returns.
        String[] address = devices.get(position).getAddress().split(":");
        return address[5] + address[4] + address[3] + address[2] + address[1] + address[0];
    }

    /**
     * A first-generation sensor opens the sync screen of its type (27 06 0t): MCS001 the motor sync,
     * MCS002 the generic one, MCS005 the gearbox one; byte 5 of the record is its mode.
     */
    void openFirstGen(int position) {
        String record = scanRecords.get(position);
        // Characters 4 to 10 are bytes 2 to 4, the company id.
        String companyId = record.substring(4, 10);
        Class<?> screen = companyId.equals("270601") ? synchronize.class
                : companyId.equals("270602") ? generic_synchronize.class
                : companyId.equals("270605") ? wegnology_synchronize.class : null;
        if (screen == null)
            return;
        try {
            globals.putString("deviceName", deviceNames.get(position));
            globals.putString("deviceAddress", devices.get(position).getAddress());
            // The last digit of the company id names the type: 270605 gives MCS005.
            globals.putString("deviceType", "MCS00" + companyId.charAt(5));
            // the firmware family More checks for updates (getLatestFirmware)
            globals.putString("deviceRecipe", companyId.equals("270601") ? "sensor_motorscan_default"
                    : companyId.equals("270602") ? "sensor_motorscan_generic" : "sensor_motorscan_gearbox");
            // Characters 10 to 12 are byte 5: any non-zero value stores mode "1", zero stores "0".
            globals.putString("mode", Integer.parseInt(record.substring(10, 12), 16) != 0 ? "1" : "0");
            // Removes measures and settings that an earlier first-generation sensor left in the
            // shared store, so the sync screen starts without them.
            for (String key : new String[]{"minutely", "hourly", "lastTemperature", "lastAmbient", "lastFFT", "generic", "gearbox"})
                globals.removeJsonKey(key);
        } catch (Exception e) {
            // A store failure is only printed; the screen still opens with whatever was written.
            e.printStackTrace();
        }
        startActivity(new Intent(this, screen));
    }

    /**
     * A second-generation sensor opens its sync: its id is its address with the bytes reversed,
     * byte 22 of the record its type (6: MCS006); the clock asks to download its stored measures,
     * the sync icon its synchronised measure. The cloud device and measures the device screens keep
     * are another device's until the sync and the screens load this one's.
     */
    void openSecondGen(int position) {
        String record = scanRecords.get(position);
        try {
            globals.putString("deviceName", deviceNames.get(position));
            globals.putString("deviceAddress", devices.get(position).getAddress());
            globals.putString("deviceId", reversedAddress(position));
            // Characters 44 to 46 are byte 22; 06 parses to 6 and is zero-padded to MCS006.
            globals.putString("deviceType", String.format("MCS%03d", Integer.parseInt(record.substring(44, 46), 16)));
            globals.removeJsonKey("newMeasures");
            globals.removeJsonKey("isSync");
            globals.removeJsonKey("mfmMeasures");
            globals.removeJsonKey("mfmDevice");
            // The two flags were just cleared, so at most one of them is set and a missing key
            // means off; clockState gives only one state per sensor.
            if (clockStates.get(position).equals("true"))
                globals.putString("newMeasures", "ok");
            else if (clockStates.get(position).equals("trueSync"))
                globals.putString("isSync", "ok");
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivity(new Intent(this, SecondGenSynchronize.class));
    }

    /** A long press on a second-generation sensor shows what the cloud holds for it (mfm_tab), found by its serial. */
    void openCloudDevice(final int position) {
        API.initialize(this);
        // The reversed address in lower case is the serial the cloud is searched by.
        API.getInstance2().getDevicesByTag("serialNumber", reversedAddress(position).toLowerCase(), new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    // A status other than 200, or a count of zero, shows the not-found dialog and
                    // opens nothing.
                    if (response.getInt("statusCode") != 200 || response.getJSONObject("data").getJSONObject("devices").getInt("count") == 0) {
                        globals.showErrorDialog(connect.this, getString(R.string.serial_number_not_found));
                        return;
                    }
                    globals.putString("deviceName", deviceNames.get(position));
                    // Only the first matching item is used; the measures are cleared so mfm_tab
                    // starts from this device.
                    globals.putObject("mfmDevice", response.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0));
                    globals.removeJsonKey("mfmMeasures");
                    startActivity(new Intent(connect.this, mfm_tab.class));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume starts the scan again. Without an adapter or permission the error dialog
        // shows instead, also the first time, while the permission request is still open.
        if (bluetoothAdapter != null && hasScanPermission())
            bluetoothAdapter.startLeScan(scanCallback);
        else
            globals.showErrorDialog(this, getString(R.string.connect_permissionerror));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.connect_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, settings.class));
            return true;
        }
        if (item.getItemId() == R.id.add_device) {
            // "do not show again" on presentation skips it, as choose_device's back does.
            boolean skip = !getSharedPreferences("User", 0).getString("dontPresentation", "no").equals("no");
            startActivity(new Intent(this, skip ? choose_device.class : presentation.class));
            return true;
        }
        if (item.getItemId() == R.id.wegsync) {
            startActivity(new Intent(this, WegSyncTip.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The permission test mirrors onResume, so the scan is stopped only where it could have
        // been started.
        if (bluetoothAdapter != null && hasScanPermission())
            bluetoothAdapter.stopLeScan(scanCallback);
    }
}
