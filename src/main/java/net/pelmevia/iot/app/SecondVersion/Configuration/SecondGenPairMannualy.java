/*
 * Scans for Bluetooth LE devices, lists those whose raw advertisement matches fixed byte tests,
 * and passes the tapped one to the QR-code configuration screen. The scan callback does its work
 * on the UI thread. It fills parallel lists that share one index per device (names, icons, flags,
 * hex records, lengths, devices), and a ConnectAdapter shows them. onResume replaces those lists,
 * binds a fresh adapter, and starts the scan and a two-second menu refresh timer; onPause stops
 * both. Scanning is gated by permissionGranted. A tap stores the device address, serial and scan
 * record in the application state before moving on.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenSerial;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.ConnectAdapter;
import net.pelmevia.iot.app.wegnology.configuration.qrcodemain;

import org.json.JSONException;

public class SecondGenPairMannualy extends AppCompatActivity {
    private ListView listView;
    global_variables appState;
    /**
     * Icon resource per row, at the same index as devices.
     */
    ArrayList<Integer> signalIcons;
    /**
     * Per-row flag kept as text; this class only ever writes "false".
     */
    ArrayList<String> connectedFlags;
    ArrayList<String> deviceNames = new ArrayList<String>();
    ArrayList<Integer> dataLengths = new ArrayList<Integer>();
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    /**
     * Whole scan record as hex, one entry per row; it is passed on as productId when the row is
     * tapped.
     */
    ArrayList<String> productIds = new ArrayList<String>();
    ConnectAdapter deviceAdapter;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * True while a scan started in onResume is running, so a tap knows to stop it.
     */
    public boolean scanning;
    Timer timer;
    TimerTask refreshTask;
    boolean permissionGranted = false;
    /**
     * Built during construction on the main thread, so posted runnables run there.
     */
    final android.os.Handler uiHandler = new android.os.Handler();
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results arrive off the main thread; the lists and views are only touched inside
            // this posted runnable.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // New devices are added only when the record passes the first test below:
                        // byte 21 is 0xC0 with byte 14 zero, or bytes 14–16 formatted as lowercase
                        // hex read "270606" while byte 25 or byte 20 is not 0x02. A record too
                        // short for the indices read throws, and the catch at the end skips that
                        // device.
                        if (!isKnownDevice(device)) {
                            //If not already in our devices arraylist, check if it is the right type and add to the list

                            if ((scanRecord[21] & 0xFF) == 0xC0 && scanRecord[14] == 0x00
                            || (String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270606") && !String.format("%02x", scanRecord[25]).equalsIgnoreCase("02"))
                            || (String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270606") && !String.format("%02x", scanRecord[20]).equalsIgnoreCase("02")))
                            {
                                // A null name falls back to a fixed label so each list still gets
                                // one entry per device.
                                if (device.getName() != null)deviceNames.add(device.getName());
                                else deviceNames.add("WEGScan");
                                // Two lowercase hex characters per byte, so bytes 0x02,0x01 give
                                // "0201".
                                final StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                                for (byte byteChar : scanRecord) {
                                    stringBuilder.append(String.format("%02x", byteChar));
                                }
                                productIds.add(stringBuilder.toString() );

                                dataLengths.add(25);



                                devices.add(device);
                                int signalStrength = rssi;

                                // Bands are -1 to -60 good, -61 to -70 ok, -71 to -90 poor, -91
                                // and below bad; for example -75 passes only the third test and
                                // adds poorsignal.
                                if (signalStrength < 0 && signalStrength > -61)
                                    signalIcons.add(R.drawable.goodsignal);
                                if (signalStrength < -60 && signalStrength > -71)
                                    signalIcons.add(R.drawable.oksignal);
                                if (signalStrength < -70 && signalStrength > -91)
                                    signalIcons.add(R.drawable.poorsignal);
                                if (signalStrength < -90) {
                                    signalIcons.add(R.drawable.badsignal);
                                }


                                connectedFlags.add("false");
                                // The first match creates the adapter over these same list
                                // objects; later matches only notify it.
                                if (deviceAdapter == null) {
                                    deviceAdapter = new ConnectAdapter(SecondGenPairMannualy.this, deviceNames, signalIcons, connectedFlags, productIds);
                                    listView.setAdapter(deviceAdapter);
                                } else {
                                    deviceAdapter.notifyDataSetChanged();
                                }
                            }
                        } else {
                            //If already in our devices arraylist update the signal and fix the device length
                            if ((scanRecord[21] & 0xFF) == 0xC0 && scanRecord[14] == 0x00
                                    || String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270601") && String.format("%02x", scanRecord[25]).equalsIgnoreCase("FF")
                                    || String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270602") && String.format("%02x", scanRecord[25]).equalsIgnoreCase("FF")
                                    || String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270605") && String.format("%02x", scanRecord[25]).equalsIgnoreCase("FF")
                                    || String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270606") && !String.format("%02x", scanRecord[25]).equalsIgnoreCase("02")
                                    || String.format("%02x%02x%02x", scanRecord[14], scanRecord[15], scanRecord[16]).equals("270606") && !String.format("%02x", scanRecord[20]).equalsIgnoreCase("02"))
                            {
                                // Known devices are refreshed under a wider test that also accepts
                                // 270601, 270602 and 270605 when byte 25 is 0xFF. The loop finds
                                // the entry by MAC address and overwrites its fields in place, so
                                // row order never changes.
                                for (int i = 0; i < dataLengths.size(); i++) {
                                    BluetoothDevice device1 = devices.get(i);
                                    if (device.getAddress().equals(device1.getAddress())) {
                                        dataLengths.set(i, 25);

                                        final StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                                        for (byte byteChar : scanRecord) {
                                            stringBuilder.append(String.format("%02x", byteChar));
                                        }
                                        productIds.set(i, stringBuilder.toString());


                                        int signalStrength = rssi;
                                        // signalIcon only drives the single-row redraw. It is
                                        // goodsignal unless the ok band matches, and the poor and
                                        // bad tests then overwrite it; for example -95 gives
                                        // goodsignal, then badsignal.
                                        int signalIcon;
                                        if (signalStrength < 0 && signalStrength > -61)
                                            signalIcons.set(i, R.drawable.goodsignal);
                                        if (signalStrength < -60 && signalStrength > -71) {
                                            signalIcons.set(i, R.drawable.oksignal);
                                            signalIcon = R.drawable.oksignal;
                                        } else signalIcon = R.drawable.goodsignal;
                                        if (signalStrength < -70 && signalStrength > -91) {
                                            signalIcons.set(i, R.drawable.poorsignal);
                                            signalIcon = R.drawable.poorsignal;
                                        }
                                        if (signalStrength < -90) {
                                            signalIcons.set(i, R.drawable.badsignal);
                                            signalIcon = R.drawable.badsignal;
                                        }
                                        connectedFlags.set(i, "false");
                                        // Redraws just this row instead of notifying the whole
                                        // adapter.
                                        updateItemView(i, deviceNames.get(i), signalIcon);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any exception drops only this scan result; scanning goes on.
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * This is for optimization when adding devices to the ListView;
     * Only the view that received an update is redrawn,
     * not actually the entire list of views;
     */
    private void updateItemView(int position, String name, int drawableRes) {
        // getChildAt counts only attached views, so the adapter position is shifted by the first
        // visible one; for example position 7 with first visible 5 is child 2.
        View v = listView.getChildAt(position - listView.getFirstVisiblePosition());
        // Rows scrolled out of view have no child view and are skipped.
        if (v == null)
            return;

        TextView deviceName = (TextView) v.findViewById(R.id.text);
        deviceName.setText(name);

        ImageView rssi = (ImageView) v.findViewById(R.id.deviceImg);
        rssi.setImageResource(drawableRes);
    }

    /**
     * A new TimerTask is built each time because a scheduled TimerTask cannot be scheduled again;
     * onResume calls this before scheduling.
     */
    public void createRefreshTask() {
        refreshTask = new TimerTask() {
            @Override
            public void run() {
                // Timer runs tasks on its own thread, so the menu invalidation is posted to the
                // main-thread handler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        //To call onPrepareOptionsMenu and refresh action bar
                        invalidateOptionsMenu();
                    }
                });
            }
        };
    }

    /**
     * Matches by MAC address with a linear pass over devices.
     */
    public boolean isKnownDevice(BluetoothDevice device) {
        if (devices != null) {
            for (BluetoothDevice dev : devices) {
                if (dev.getAddress().equals(device.getAddress()))
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // super is not called, so this activity stays on the back stack under the new
        // SecondGenSerial.
        Intent intent = new Intent(this, SecondGenSerial.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_pair_mannualy);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Keeps the low 24 bits of the font color as #RRGGBB for the HTML font tag; for example
        // 0xFF336699 gives "#336699".
        String colorX = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorX + "  face=\"Times New Roman\">"+  getString(R.string.connect_devices) +"</font>"));

        listView = (ListView) findViewById(R.id.list);

        final Handler handler = new Handler();


        signalIcons = new ArrayList<Integer>();
        connectedFlags = new ArrayList<String>();

        // On API 31 and later, scanning here needs BLUETOOTH_SCAN, BLUETOOTH_CONNECT and fine
        // location. Below that, only fine location is requested, and permissionGranted is set
        // regardless. permissionGranted is set here and after a permission result; it gates every startLeScan and
        // stopLeScan call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) ==
                    PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionGranted = true;
            } else if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
            else ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}, 1);
        } else {
            permissionGranted = true;
            if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }



        // Application object used as the shared store for errors and for handing device data to
        // the next screen.
        appState = ((global_variables) this.getApplication());

        bluetooth bluetooth = new bluetooth();
        // Enables Bluetooth.


        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Asks the user to turn Bluetooth on when there is no adapter or it is off.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                try {
                    // Ignores taps on positions past the end of devices.
                    if (i < devices.size()) {
                        Intent calibrationactivity = new Intent(SecondGenPairMannualy.this, qrcodemain.class);
                        appState.putString("deviceAddress", devices.get(i).getAddress());
                        appState.putString("deviceType", "MCS006");
                        appState.putString("productId", productIds.get(i));
                        String[] address = devices.get(i).getAddress().split(":");
                        // The serial is the MAC's six octets in reverse order, lowercased:
                        // "AA:BB:CC:DD:EE:FF" becomes "ffeeddccbbaa".
                        String deviceAddressframe = address[5] + address[4] + address[3] + address[2] + address[1] + address[0];
                        appState.putString("deviceSerial", deviceAddressframe.toLowerCase(Locale.ROOT));
                        System.out.println(devices.get(i).getAddress());
                        // The scan is stopped before leaving so the callback stops changing the
                        // lists; stopLeScan is only reached with permission granted.
                        if (scanning && permissionGranted) {
                            bluetoothAdapter.stopLeScan(scanCallback);
                            scanning = false;
                        }

                        startActivity(calibrationactivity);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Recomputed only on API 31 and later; below that, onCreate already set permissionGranted
        // to true.
        if (requestCode == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled Timer cannot be reused, so it is nulled and onResume builds a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (permissionGranted) {
            scanning = false;
            if (bluetoothAdapter != null) bluetoothAdapter.stopLeScan(scanCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (permissionGranted) {
            createRefreshTask();
            timer = new Timer();
            // First refresh after 2000 ms, then every 2000 ms.
            timer.schedule(refreshTask, 2000, 2000);
            // The lists are replaced, not cleared, so each resume starts empty. The adapter below
            // wraps these new objects, so the callback's null check does not create another.
            deviceNames = new ArrayList<String>();
            devices = new ArrayList<BluetoothDevice>();
            dataLengths = new ArrayList<Integer>();
            signalIcons = new ArrayList<Integer>();
            connectedFlags = new ArrayList<String>();
            productIds = new ArrayList<String>();

            deviceAdapter = new ConnectAdapter(this, deviceNames, signalIcons,connectedFlags, productIds);
            listView.setAdapter(deviceAdapter);
            if (bluetoothAdapter != null) {
                // scanning is set before startLeScan so a tap during the scan stops it.
                scanning = true;
                bluetoothAdapter.startLeScan(scanCallback);
            }
        } else {
            // Without permission, no scan or timer starts, and the error dialog shows on every
            // resume.
            appState.showErrorDialog(this,getString(R.string.connect_permissionerror));
        }
    }
}
