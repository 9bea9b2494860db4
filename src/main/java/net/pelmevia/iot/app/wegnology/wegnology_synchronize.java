/*
 * Runs one sync session with a BLE device and pulls its stored hourly and FFT records into the
 * local MeasureStore. On start the activity binds the bluetooth service. It then either connects
 * directly or, when the stored mode is 1, scans until advertisement byte 5 reads zero. Replies
 * arrive as ACTION_DATA_AVAILABLE broadcasts, and the extra key each one carries picks the next
 * write on the single write characteristic: firmware check, token answer, UTC clock, device id,
 * hourly header, record counts, then counted records and an acknowledgement. Dialogs let the user
 * fetch records, switch the cloud record and device out of mode 1 through the API, or skip ahead.
 * Each exit to the tab screen hands the service to globalVars and unregisters gattReceiver.
 */
package net.pelmevia.iot.app.wegnology;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Handles the data synchronization routine between WEGnology devices and the mobile
 * application. Manages Bluetooth Low Energy connections, performs the token
 * handshake, and pulls the FFT and Hourly historical data
 * into the local database.
 */
public class wegnology_synchronize extends AppCompatActivity {

    /** Bluetooth Low Energy adapter reference */
    private BluetoothAdapter bluetoothAdapter;

    /** Core BLE service for device communication */
    public bluetooth bluetoothService;

    // --- UI Elements ---
    /** Global application settings and state */
    private global_variables globalVars;
    /** The circular progress indicator for data transfer */
    DonutProgress donutProgress;
    /** Label showing current synchronization status */
    TextView statusText;
    /** Options menu kept from onCreateOptionsMenu */
    Menu optionsMenu;

    // /////////// Activity Globals

    /** Number of reconnect attempts after a disconnect */
    int reconnectCount = 0;
    /** Cleared when the scanned device advertises standard mode */
    public boolean connecting;

    // --- Device Metadata ---
    // HW / FWversion
    /** Target device id, name and address */
    String deviceId, deviceName, deviceAddress;
    /** Cached firmware/hardware version strings */
    String fwVersion, hwVersion;
    /** Complete JSON representation of the connected device */
    org.json.JSONObject deviceJson = new org.json.JSONObject();

    // Timers / transfer state tracking
    /** Drives the elapsed-seconds progress ring while waiting in gateway mode */
    Timer scanTimer;
    /** Watchdog timer for service discovery */
    Timer discoveryTimer;
    /** Tasks run by the progress and discovery timers */
    TimerTask progressTask, discoveryTimeoutTask;
    /** Posts timer work to the UI thread */
    final Handler handler = new Handler();

    /** Transfer counters and expected totals */
    int receivedCount = 0;
    /**
     * Seconds shown on the ring while onResume's gateway-mode timer waits for the device to show
     * up in a scan; it only counts up and is never reset.
     */
    int elapsedSeconds = 0;
    /**
     * Tick counter for the ring's fill, wrapped back to 0 by createProgressTimer once it passes
     * progressMax.
     */
    int progressCounter = 0;
    /**
     * Ticks per full ring in gateway-mode waiting; with one tick per second the ring fills roughly
     * once a minute.
     */
    int progressMax = 60;
    /**
     * Denominator for advanceProgress: set to hourlyCount for the hourly phase, then to fftCount
     * once that phase ends or the device reports an hourly error.
     */
    int expectedTotal = 0;
    /**
     * Record counts parsed from the getAllMeasures reply; both are echoed back as four hex digits
     * each in every sendAllMeasuresOk acknowledgement.
     */
    int hourlyCount, fftCount;

    /** JSON accumulator for captured measurements before database commit */
    JSONArray measuresArray = new JSONArray();
    /**
     * Gate for leScanCallback: set true only in onResume's mode-1 branch just before startLeScan,
     * and cleared once the wanted device is seen in standard mode.
     */
    boolean scanActive = false;
    /**
     * Set only in the sendAllMeasuresOk branch; while false, every disconnect broadcast triggers a
     * reconnect.
     */
    boolean transferDone = false;
    /**
     * Set by onPause when it unbound the service, so onResume knows to bind again; bindService in
     * onCreate covers the first start.
     */
    private boolean needsRebind = false;

    // ///////////BLUETOOTH STUFF/////////////////////

    /** Hardware-specific BLE characteristics for bi-directional data flow */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Characteristic the device replies on; findCharacteristics enables notifications on it so
     * replies reach the bluetooth service.
     */
    BluetoothGattCharacteristic notifyCharacteristic;

    /** System-level handlers for BLE service lifecycle events */
    private final ServiceConnection serviceConnection;
    /**
     * Created in the constructor and passed as the same instance to startLeScan and stopLeScan,
     * which stop a scan by callback identity.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Single receiver for all six actions of buildGattIntentFilter; it is registered in onResume
     * and on reconnect, and unregistered in onPause and on each exit.
     */
    private final BroadcastReceiver gattReceiver;

    /**
     * Initializes listeners for BLE services, connections, and GATT events.
     */
    public wegnology_synchronize() {
        /**
         * Scans for the target device while it is in gateway mode and connects
         * once it advertises standard mode.
         */
        leScanCallback = new BluetoothAdapter.LeScanCallback() {
            // Each advertisement seen while scanning lands here; the work is moved to the UI
            // thread because it touches the donut view and shared fields.
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // Runs on UI thread as user interface components are updated
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Callbacks that arrive when no gateway-mode scan was started by
                            // onResume, or after a match already stopped the scan, are ignored.
                            if (scanActive) {
                                // Builds a hex dump of the whole scan record only for the debug
                                // log below, two characters per byte, so bytes 0x02,0x01 become
                                // "0201".
                                final StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                                for (byte byteChar : scanRecord) {
                                    stringBuilder.append(String.format("%02x", byteChar));
                                }

                                // Compare current scanned address with target
                                try {
                                    // Reloads the target address on every advertisement; if the
                                    // lookup throws, the address read in onCreate stays in place.
                                    deviceAddress = globalVars.getJsonData().getString("deviceAddress");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Advertisements from other devices fall through here; the target
                                // address must match exactly.
                                if (null != device.getAddress() && deviceAddress.equals(device.getAddress())) {
                                    Log.d("SCANRECORD: ", stringBuilder.toString());
                                    // Extract and check current device mode from advertisement packet
                                    int mode = scanRecord[5] != 0 ? 1 : 0;
                                    Log.e("MODE", String.valueOf(mode));
                                    // Only a standard-mode advertisement proceeds; while the
                                    // device still reports mode 1 the scan and the elapsed-seconds
                                    // ring keep running.
                                    if (mode != 1) {
                                        // Stopping the one-second timer here keeps its ticks from
                                        // overwriting the "connecting" text set just below.
                                        if (scanTimer != null) {
                                            scanTimer.cancel();
                                            scanTimer = null;
                                        }

                                        // Device is in standard mode, proceed with synchronization
                                        donutProgress.setDonut_progress("0");
                                        donutProgress.setText(getString(R.string.synchronize_connecting));
                                        // Scanning is stopped before the connect and scanActive is
                                        // cleared, so late callbacks cannot start a second
                                        // connect.
                                        bluetoothAdapter.stopLeScan(leScanCallback);
                                        scanActive = false;
                                        connecting = false;
                                        // From here the session continues in gattReceiver,
                                        // starting with ACTION_GATT_CONNECTED.
                                        bluetoothService.connect(deviceAddress);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        // Links the bound bluetooth service to this activity; onCreate binds it the first time and
        // onResume binds it again after onPause unbinds it.
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // Initialize the bluetooth service reference
                bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) iBinder).getService();
                // finish() does not return from this method, so the mode check and connect below
                // still run after a failed initialize.
                if (!bluetoothService.initialize()) {
                    Log.e("BLE", "Unable to initialize Bluetooth");
                    finish();
                }

                // Connect directly unless the device is in gateway mode (mode 1)
                int mode = 0;
                try {
                    mode = globalVars.getJsonData().getInt("mode");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // In mode 1 nothing connects here; onResume's scan and leScanCallback connect once
                // the device shows standard mode.
                if (mode != 1) {
                    bluetoothService.connect(deviceAddress);
                }

            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // A null service makes onPause, onDestroy and onBackPressed skip their disconnect
                // and unbind steps.
                bluetoothService = null;
            }
        };

        /**
         * Main event handler for BLE gatt interactions, data reception,
         * and state machine management.
         */
        gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action picks the branch; ACTION_DATA_AVAILABLE is then split again by which
                // string extra the intent carries.
                final String action = intent.getAction();
                try {
                    // The connection is up but service discovery has not finished yet, so a
                    // watchdog is started before anything is written.
                    if ("ACTION_GATT_CONNECTED".equals(action)) {
                        Log.d("Connected", "CONNECTED TO THE DEVICE");
                        // Watchdog for service discovery
                        createDiscoveryTimeout();
                        if (discoveryTimer == null) {
                            discoveryTimer = new Timer();
                            discoveryTimer.schedule(discoveryTimeoutTask, 3000, 3000);
                        }
                        // Stops the gateway-mode elapsed-seconds ticks once any connection is
                        // made, including connects started by onServiceConnected or onResume.
                        if (scanTimer != null) {
                            scanTimer.cancel();
                            scanTimer = null;
                        }
                    } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                        // Every disconnect before the final acknowledgement is treated as a drop,
                        // whether from the link or from the discovery watchdog. Each drop bumps
                        // reconnectCount, tears the link down and connects again.
                        if (!transferDone) {
                            reconnectCount++;
                            // Attempt to re-establish connection during active transfer
                            try {
                                if (bluetoothService != null) {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                }
                                // Clear collected measures, re-register the receiver and reconnect
                                measuresArray = new JSONArray();

                                // LocalBroadcastManager ignores unregistering a receiver that is
                                // not registered. Unregistering before registering leaves
                                // gattReceiver registered exactly once.
                                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);
                                LocalBroadcastManager.getInstance(wegnology_synchronize.this)
                                        .registerReceiver(gattReceiver, buildGattIntentFilter());

                                bluetoothService.connect(deviceAddress);
                                // Show the reconnect count unless mode is 1
                                if (!globalVars.getJsonData().getString("mode").equals("1")) {
                                    final String STR = getString(R.string.connecting) + " (" + String.valueOf(reconnectCount) + ")";
                                    donutProgress.setText(STR);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Log.e("CONNECTION", "RECONNECT");
                        }

                    } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                        // Discovery finished in time, so the watchdog is cancelled before it can
                        // fire a synthetic disconnect.
                        if (discoveryTimer != null) {
                            discoveryTimer.cancel();
                            discoveryTimer = null;

                        }
                        // Locate and configure BLE characteristics
                        findCharacteristics(
                                bluetoothService.getSupportedGattServices());

                    } else if ("ACTION_DATA_AVAILABLE".equals(action)) {

                        // ///////////////CASE DEVICE ID

                        if (intent.getStringExtra("deviceId") != null) {
                            try {
                                deviceId = intent.getStringExtra("deviceId");
                                Log.d("Got deviceID", ("Device Id: " + deviceId));
                                // Save the device ID
                                globalVars.putString("deviceId", deviceId);

                                try {
                                    // A 15 ms pause on the thread delivering the broadcast, which
                                    // for LocalBroadcastManager receivers is the main thread,
                                    // before the next write goes out.
                                    Thread.sleep(15);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                // Send the command to get hourly measures
                                byte[] gethouy = hexToBytes(globalVars.getGearboxCommandCode("getHourly",
                                        fwVersion));
                                writeCharacteristic.setValue(gethouy);
                                bluetoothService.writeCharacteristic(
                                        writeCharacteristic);

                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                            }

                            // ////////CASE Firmware Version
                        } else if (intent.getStringExtra(
                                "fwVersion") != null) {
                            // Only compatible firmware versions continue
                            if (globalVars.isOlderThan21(intent.getStringExtra(
                                    "fwVersion"))) {
                                try {
                                    Log.d("gotFwVersion:", "ok");
                                    fwVersion = intent
                                            .getStringExtra("fwVersion");
                                    // The hwVersion field keeps the device's value, but globalVars
                                    // stores "1.0.0", and every record built below also uses
                                    // "1.0.0".
                                    hwVersion = intent
                                            .getStringExtra("hwVersion");
                                    // Default hardwareVersion to 1.0.0
                                    globalVars.putString("fwVersion", intent
                                            .getStringExtra("fwVersion"));
                                    globalVars.putString("hwVersion", "1.0.0");
                                    Log.e("Version:",
                                            globalVars.getJsonData().getString("fwVersion"));
                                    // Initiate the token handshake
                                    requestRandomToken();

                                } catch (Exception e) {
                                    globalVars.reportError(wegnology_synchronize.this, e.toString());
                                    e.printStackTrace();
                                }
                            } else {
                                globalVars.showErrorDialog(wegnology_synchronize.this,
                                        getString(R.string.synchronize_error_compatibility));
                                donutProgress.setText("Ops");
                                donutProgress.setDonut_progress(String.valueOf("0"));
                            }

                        } else if (intent.getStringExtra("randomToken") != null) {
                            try {
                                Log.d("gotRandomTokem:", "ok");
                                // The answer is md5Hex of the native value followed by the
                                // device's token, in that order. sendRandomToken appends the
                                // result to its command code.
                                String md5Raw = (globalVars.getNativeValue()
                                        + intent.getStringExtra("randomToken"));
                                String md5 = globalVars.md5Hex(md5Raw);

                                sendRandomToken(md5);

                            } catch (Exception e) {
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                                e.printStackTrace();
                            }
                        } else if (intent.getStringExtra(
                                "recievedRandomToken") != null) {
                            // The device accepted the token answer; the clock is sent next, and
                            // its recievedUTCDate reply leads on to the device id request.
                            Log.d("gotRecievedRandomToken:", "ok");
                            // Send UTC timestamp for time synchronization for
                            // data measurements
                            try {
                                sendUtcDate();
                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                            }

                        } else if (intent.getStringExtra(
                                "recievedUTCDate") != null) {
                            // After the clock is set, request the device id
                            try {
                                // getDeviceId takes an empty version argument, unlike getHourly
                                // and getAllMeasures, which use fwVersion.
                                byte[] readack = hexToBytes(globalVars.getGearboxCommandCode("getDeviceId",
                                        ""));
                                writeCharacteristic.setValue(readack);
                                bluetoothService.writeCharacteristic(
                                        writeCharacteristic);

                            } catch (Exception e) {
                                e.printStackTrace();
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                            }

                        } else if (intent.getStringExtra(
                                "sendChangeMode") != null) {
                            // Reply to the sendChangeMode write made by updateDeviceMode. The
                            // session ends here with a success dialog instead of a record
                            // transfer.
                            AlertDialog.Builder build = new AlertDialog.Builder(
                                    wegnology_synchronize.this);
                            build.setTitle(getString(R.string.more_success));
                            build.setMessage(
                                    getString(R.string.more_gateway_mode_turned_off));
                            build.setPositiveButton("OK",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                int which) {

                                            // Save state and return to main activity
                                            try {
                                                // Storing mode "0" makes later onResume and
                                                // onServiceConnected calls connect directly instead
                                                // of scanning.
                                                globalVars.putString("mode", "0");

                                                // Pending data is passed to the uploader singleton
                                                // before the connection is handed over and the tab
                                                // screen opens.
                                                WegnologyUploader.getInstance().checkVersionAndSend();

                                                // Hand the BLE connection over to the global state
                                                globalVars.setBluetoothDevice(bluetoothService);

                                                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);
                                                Intent intent2 = new Intent(
                                                        wegnology_synchronize.this,
                                                        tab.class);
                                                intent2.putExtra("deviceName", deviceName);
                                                startActivity(intent2);

                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                            build.create().show();
                        } else if (intent.getStringExtra("getHourly") != null) {
                            // The raw hourly reply is stored under "gearbox" before either dialog
                            // is shown; the record transfer itself only starts if the user picks
                            // the fetch button.
                            final String stringExtra = intent.getStringExtra("getHourly");

                            try {

                                globalVars.putString("gearbox", stringExtra);

                                AlertDialog alertDialog = null;
                                // Mode 1 gets three choices: fetch records, switch to standard
                                // through fetchDeviceInfo, or leave. Other modes get only fetch or
                                // leave.
                                if (globalVars.getJsonData().getInt("mode") == 1) {
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            wegnology_synchronize.this);
                                    alertDialogBuilder.setTitle(R.string.synchronize_gateway_title1);
                                    alertDialogBuilder.setMessage(getText(R.string.synchronize_gateway_desc1));
                                    alertDialogBuilder
                                            .setPositiveButton(
                                                    getString(R.string.synchronize_yes),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                // getAllMeasures asks for the record counts; the
                                                                // reply arrives as a getAllMeasures extra and starts
                                                                // the hourly or FFT phase.
                                                                byte[] getAllMeasures = hexToBytes(
                                                                                globalVars.getGearboxCommandCode("getAllMeasures",
                                                                                        fwVersion));
                                                                writeCharacteristic
                                                                        .setValue(
                                                                                getAllMeasures);
                                                                bluetoothService.writeCharacteristic(
                                                                        writeCharacteristic);

                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }
                                                        }
                                                    });

                                    alertDialogBuilder
                                            .setNegativeButton(
                                                    getString(R.string.synchronize_gatewaymode),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int id) {
                                                            try {

                                                                // Starts the chain fetchDeviceInfo, then
                                                                // updateDeviceMode, then the sendChangeMode write,
                                                                // then the sendChangeMode reply dialog. If the token
                                                                // check fails, only the ring text changes.
                                                                fetchDeviceInfo(
                                                                        deviceId);

                                                                dialog.dismiss();
                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }

                                                        }
                                                    });

                                    alertDialogBuilder
                                            .setNeutralButton(
                                                    getString(R.string.synchronize_not_now),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {

                                                            try {
                                                                // Leaving without a transfer hands over the service
                                                                // and opens the tab screen, but unlike returnToTab
                                                                // it does not call the uploader.
                                                                globalVars.setBluetoothDevice(bluetoothService);
                                                                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);

                                                                Intent intent = new Intent(
                                                                        wegnology_synchronize.this,
                                                                        tab.class);
                                                                intent.putExtra("deviceName", deviceName);
                                                                startActivity(intent);
                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }
                                                        }
                                                    });

                                    alertDialog = alertDialogBuilder.create();

                                } else {
                                    Log.d("Got getHourly",
                                            ("getHourly: " + stringExtra));

                                    // Ask if the user want to start gateway mode
                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
                                            wegnology_synchronize.this);

                                    alertDialogBuilder
                                            .setTitle(R.string.synchronize_gateway_title);
                                    alertDialogBuilder
                                            .setMessage(getText(R.string.synchronize_gateway_desc));
                                    alertDialogBuilder
                                            .setPositiveButton(
                                                    getString(R.string.synchronize_yes),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                byte[] getAllMeasures = hexToBytes(
                                                                                globalVars.getGearboxCommandCode("getAllMeasures",
                                                                                        fwVersion));
                                                                writeCharacteristic
                                                                        .setValue(
                                                                                getAllMeasures);
                                                                bluetoothService.writeCharacteristic(
                                                                        writeCharacteristic);

                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }
                                                        }
                                                    });
                                    alertDialogBuilder
                                            .setNegativeButton(
                                                    getString(R.string.synchronize_not_now),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(
                                                                DialogInterface dialog,
                                                                int which) {
                                                            try {
                                                                globalVars.setBluetoothDevice(bluetoothService);
                                                                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);

                                                                Intent intent = new Intent(
                                                                        wegnology_synchronize.this,
                                                                        tab.class);
                                                                intent.putExtra("deviceName", deviceName);
                                                                startActivity(intent);
                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }

                                                        }
                                                    });
                                    alertDialog = alertDialogBuilder.create();
                                }
                                // Both branches above assign alertDialog, so it is never null at
                                // this point.
                                alertDialog.show();

                            } catch (Exception e) {
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                                e.printStackTrace();
                            }

                        } else if (intent.getStringExtra(
                                "sendAllMeasuresOk") != null) {
                            // All measures acknowledged: finish and save
                            try {
                                // The device acknowledged the final sendAllMeasuresOk, so the
                                // transfer is complete and the session ends here.
                                donutProgress.setDonut_progress(String.valueOf(100));
                                donutProgress.setText(getString(R.string.synchronize_save));
                                // Hand the BLE connection over to the global state
                                globalVars.setBluetoothDevice(bluetoothService);

                                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);
                                // From now on transferDone keeps disconnects from being treated as
                                // drops, although the receiver has just been unregistered as well.
                                transferDone = true;

                                // Save the collected measures locally
                                statusText.setText(getResources().getString(R.string.synchronize_saving));
                                MeasureStore dbManager = new MeasureStore(getBaseContext());
                                // Each branch that writes sendAllMeasuresOk stores and clears
                                // measuresArray first, so this insert only covers records buffered
                                // after that write.
                                dbManager.insertMeasures(measuresArray);

                                WegnologyUploader.getInstance().checkVersionAndSend();

                                // Return directly to main activity
                                Intent intent2 = new Intent(wegnology_synchronize.this, tab.class);
                                intent2.putExtra("deviceName", deviceName);
                                startActivity(intent2);
                            } catch (Exception e) {
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                                e.printStackTrace();
                            }

                        } else if (intent.getStringExtra(
                                "getAllMeasures") != null) {
                            try {
                                // Header reply for getAllMeasures; bytes 3 and 4 carry the hourly
                                // count and bytes 5 and 6 the FFT count. A reply shorter than
                                // seven bytes throws and is reported.
                                byte[] datat = hexToBytes(
                                                intent.getStringExtra("getAllMeasures"));

                                // Each count is read low byte first. With bytes 3 to 6 equal to 2c
                                // 01 05 00, hourlyCount = 0x012c = 300 and fftCount = 5. The &
                                // 0xff stops sign extension, so byte 0x80 counts as 128 and not
                                // -128.
                                hourlyCount = ((datat[3] & 0xff)
                                        | ((datat[4] & 0xff) << 8));
                                fftCount = ((datat[5] & 0xff) | ((datat[6] & 0xff) << 8));

                                // Hourly records come first when there are any. With 300 and 5,
                                // expectedTotal becomes 300, and the FFT phase starts only after
                                // record 300. With 0 and 5, the hourly phase is skipped.
                                if (hourlyCount != 0) {
                                    expectedTotal = hourlyCount;
                                    statusText.setText(getResources()
                                            .getString(R.string.synchronize_descriptionHour));
                                } else if (fftCount != 0) {
                                    expectedTotal = fftCount;
                                    statusText.setText(getResources()
                                            .getString(R.string.synchronize_descriptionFft));
                                } else {
                                    // Both FFT and Hourly counts are zero: offer gateway mode or close down the sync
                                    if (globalVars.getJsonData().getInt("mode") == 1) {
                                        AlertDialog.Builder build = new AlertDialog.Builder(
                                                wegnology_synchronize.this);
                                        build.setTitle(R.string.wegnology_synchronize_gatewaymode);
                                        build.setMessage(getText(R.string.wegnology_synchronize_gatewaymode_desc));
                                        build.setNegativeButton(
                                                getString(R.string.synchronize_gatewaymode),
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            fetchDeviceInfo(deviceId);

                                                            dialog.dismiss();
                                                        } catch (Exception e) {
                                                            globalVars.reportError(wegnology_synchronize.this,
                                                                    e.getLocalizedMessage());
                                                        }

                                                    }
                                                });

                                        build.setPositiveButton(getString(R.string.synchronize_not_now),
                                                new DialogInterface.OnClickListener() {

                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        try {
                                                            globalVars.setBluetoothDevice(bluetoothService);
                                                            LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);

                                                            Intent intent = new Intent(
                                                                    wegnology_synchronize.this,
                                                                    tab.class);
                                                            intent.putExtra("deviceName", deviceName);
                                                            startActivity(intent);
                                                        } catch (Exception e) {
                                                            globalVars.reportError(wegnology_synchronize.this,
                                                                    e.getLocalizedMessage());
                                                        }
                                                    }
                                                });
                                        build.create().show();
                                    } else {
                                        // returnToTab calls setBluetoothDevice again itself, so
                                        // this earlier call only repeats the handover.
                                        globalVars.setBluetoothDevice(bluetoothService);
                                        returnToTab();

                                    }
                                }

                            } catch (Exception e) {
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                                e.printStackTrace();
                            }
                        } else if (intent.getStringExtra(
                                "getHourlyMem") != null) {
                            // advanceProgress increments receivedCount before the record is
                            // buffered, so the check below sees this record already counted.
                            advanceProgress();
                            // Each record keeps the device's raw hex payload unparsed. It is
                            // tagged with id, name and the stored firmware, and hwVersion is fixed
                            // and coordinates are empty strings.
                            org.json.JSONObject measuresJson = new org.json.JSONObject();
                            try {
                                measuresJson.put("type", "Measure");
                                measuresJson.put("subtype", "hourlyGearbox");
                                measuresJson.put("deviceId", deviceId);
                                measuresJson.put("deviceName", deviceName);
                                measuresJson.put("rawData", intent.getStringExtra("getHourlyMem"));
                                measuresJson.put("fwVersion", globalVars.getJsonData().getString("fwVersion"));
                                measuresJson.put("hwVersion", "1.0.0");
                                measuresJson.put("latitude", "");
                                measuresJson.put("longitude", "");

                                measuresArray.put(measuresJson);

                                // The hourly phase ends when receivedCount reaches expectedTotal,
                                // for example after record 300 of 300. The phase then switches to
                                // FFT and resets the counter. An unexpected PACKAGE_RECIEVED also
                                // bumps receivedCount and shifts this point.
                                if (receivedCount == expectedTotal) {
                                    // Update UI for next payload (FFT data)
                                    statusText.setText(getResources()
                                            .getString(R.string.synchronize_descriptionFft));
                                    expectedTotal = fftCount;
                                    // Without FFT records the transfer ends here: records are
                                    // stored, the buffer is cleared, and the acknowledgement goes
                                    // out at once.
                                    if (expectedTotal == 0) {
                                        // No FFT data to receive, finalize transfer and notify wegnology device
                                        statusText.setText(getResources()
                                                .getString(R.string.synchronize_saving));
                                        MeasureStore dbManager = new MeasureStore(
                                                getBaseContext());
                                        dbManager.insertMeasures(measuresArray);
                                        measuresArray = new JSONArray();

                                        // The acknowledgement is the command code followed by both
                                        // counts as four hex digits each, high digit first. With
                                        // 300 and 5 the tail is "012c0005". Two-byte counts always
                                        // fit in four digits.
                                        byte[] measuresOk = hexToBytes(
                                                        globalVars.getGearboxCommandCode("sendAllMeasuresOk",
                                                                fwVersion)
                                                                + String.format(
                                                                "%04x%04x",
                                                                hourlyCount,
                                                                fftCount));
                                        writeCharacteristic
                                                .setValue(measuresOk);
                                        bluetoothService.writeCharacteristic(
                                                writeCharacteristic);
                                    }
                                    // The counter is reset for the FFT phase whether or not that
                                    // phase has any records.
                                    receivedCount = 0;
                                }
                            } catch (Exception e) {
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                                e.printStackTrace();
                            }

                        } else if (intent.getStringExtra(
                                "getFFTMem") != null) {
                            // FFT records follow the same pattern as hourly ones: count first,
                            // then buffer, with the subtype set to advancedGearbox.
                            advanceProgress();
                            org.json.JSONObject measuresJson = new org.json.JSONObject();
                            try {
                                measuresJson.put("type", "Measure");
                                measuresJson.put("subtype", "advancedGearbox");
                                measuresJson.put("deviceId", deviceId);
                                measuresJson.put("deviceName", deviceName);
                                measuresJson.put("rawData", intent.getStringExtra("getFFTMem"));
                                measuresJson.put("fwVersion",
                                        globalVars.getJsonData().getString("fwVersion"));
                                measuresJson.put("hwVersion", "1.0.0");
                                measuresJson.put("latitude", "");
                                measuresJson.put("longitude", "");

                                measuresArray.put(measuresJson);

                                // The end check uses fftCount directly. When hourlyCount was 0,
                                // expectedTotal already equals fftCount, so the ring and this
                                // check agree. receivedCount is not reset after the
                                // acknowledgement.
                                if (receivedCount == fftCount) {
                                    MeasureStore dbManager = new MeasureStore(
                                            getBaseContext());
                                    dbManager.insertMeasures(measuresArray);
                                    measuresArray = new JSONArray();

                                    Log.e("FIM",
                                            "FIM recieved: " + receivedCount
                                                    + " numberFFT: " + fftCount);
                                    byte[] measuresOk = hexToBytes(
                                                    globalVars.getGearboxCommandCode("sendAllMeasuresOk",
                                                            fwVersion)
                                                            + String.format(
                                                            "%04x%04x",
                                                            hourlyCount,
                                                            fftCount));
                                    writeCharacteristic.setValue(
                                            measuresOk);
                                    bluetoothService.writeCharacteristic(
                                            writeCharacteristic);

                                }

                            } catch (Exception e) {
                                globalVars.reportError(wegnology_synchronize.this, e.toString());
                                e.printStackTrace();
                            }

                        } else if (intent.getStringExtra("error") != null) {
                            try {

                                // Error replies carry JSON with integer "command" and "component"
                                // fields; a missing field throws and is only printed by the catch
                                // at the end of this branch.
                                org.json.JSONObject errorJSON = new org.json.JSONObject(
                                        intent.getStringExtra("error"));
                                switch (errorJSON.getInt("command")) {
                                    // Command 11 has two handled components. Component 6 ends the
                                    // hourly phase early and continues as a normal hourly end
                                    // would. Component 7 stores what arrived and acknowledges with
                                    // the original counts. Other components are ignored.
                                    case 11:
                                        switch (errorJSON.getInt("component")) {
                                            case 6:
                                                Log.e("error:", "HourlyMem Error");

                                                statusText.setText(getResources()
                                                        .getString(R.string.synchronize_descriptionFft));
                                                expectedTotal = fftCount;
                                                receivedCount = 0;
                                                // As in the normal hourly end, an FFT count of zero
                                                // means the transfer is finished and acknowledged
                                                // here.
                                                if (expectedTotal == 0) {
                                                    MeasureStore dbManager = new MeasureStore(
                                                            getBaseContext());
                                                    dbManager.insertMeasures(measuresArray);
                                                    measuresArray = new JSONArray();

                                                    byte[] measuresOk = hexToBytes(
                                                                    globalVars.getGearboxCommandCode(
                                                                            "sendAllMeasuresOk", fwVersion)
                                                                            + String.format(
                                                                            "%04x%04x",
                                                                            hourlyCount,
                                                                            fftCount));
                                                    writeCharacteristic
                                                            .setValue(measuresOk);
                                                    bluetoothService.writeCharacteristic(
                                                            writeCharacteristic);
                                                }
                                                break;
                                            case 7:
                                                Log.e("error:", "FFTMem Error");

                                                MeasureStore dbManager = new MeasureStore(
                                                        getBaseContext());
                                                dbManager.insertMeasures(measuresArray);
                                                measuresArray = new JSONArray();

                                                byte[] measuresOk = hexToBytes(
                                                                globalVars.getGearboxCommandCode("sendAllMeasuresOk",
                                                                        fwVersion)
                                                                        + String.format(
                                                                        "%04x%04x",
                                                                        hourlyCount,
                                                                        fftCount));
                                                writeCharacteristic
                                                        .setValue(measuresOk);
                                                bluetoothService.writeCharacteristic(
                                                        writeCharacteristic);
                                                receivedCount = 0;
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Command 18 is handled like a header with both counts zero:
                                    // in mode 1 a dialog offers the mode switch, otherwise the
                                    // activity returns to the tab screen.
                                    case 18:

                                        // Ask if the user want to start gateway mode
                                        if (globalVars.getJsonData().getInt("mode") == 1) {
                                            AlertDialog.Builder build = new AlertDialog.Builder(
                                                    wegnology_synchronize.this);
                                            build.setTitle(R.string.wegnology_synchronize_gatewaymode);
                                            build.setMessage(getText(R.string.wegnology_synchronize_gatewaymode_desc));
                                            build.setNegativeButton(
                                                    getString(R.string.synchronize_gatewaymode),
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                fetchDeviceInfo(deviceId);

                                                                dialog.dismiss();
                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }

                                                        }
                                                    });

                                            build.setPositiveButton(getString(R.string.synchronize_not_now),
                                                    new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            try {
                                                                globalVars.setBluetoothDevice(bluetoothService);
                                                                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);

                                                                Intent intent = new Intent(
                                                                        wegnology_synchronize.this,
                                                                        tab.class);
                                                                intent.putExtra("deviceName", deviceName);
                                                                startActivity(intent);

                                                            } catch (Exception e) {
                                                                globalVars.reportError(wegnology_synchronize.this,
                                                                        e.getLocalizedMessage());
                                                            }
                                                        }
                                                    });
                                            build.create().show();
                                        } else {
                                            globalVars.setBluetoothDevice(bluetoothService);
                                            returnToTab();

                                        }
                                        break;
                                    default:
                                        break;
                                }

                            } catch (Exception e) {
                                // Errors here are only printed, unlike the other branches, which
                                // also call reportError.
                                e.printStackTrace();
                            }

                        }

                        // //////////////////END OF ACTION DATA AVAILIABLE///

                        // ////NOTIFICATIONS AVAILIABLE//////

                    } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                        // The chain starts once notifications are on. A 300 ms pause on the main
                        // thread comes before the firmware request, so the device's first reply
                        // can reach the receiver.
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        donutProgress.setText(getString(R.string.synchronize_initializing));
                        requestFirmware();

                    } else if ("PACKAGE_RECIEVED".equals(action)) {
                        // Besides moving the ring, this increments receivedCount, the same counter
                        // the hourly and FFT end checks compare against.
                        advanceProgress();

                    }
                } catch (Exception ec) {
                    // Any exception escaping a branch, such as a null characteristic or service,
                    // is reported with its localized message and the receiver carries on.
                    globalVars.reportError(wegnology_synchronize.this,
                            ec.getLocalizedMessage());
                }

            }
        };
    }

    // ///////////////////MY OWN FUNCTIONS///////////

    /**
     * Inspects the connected GATT services to identify and enable
     * the target characteristics for data communication.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        // With a null list both characteristics stay null, and the first write in requestFirmware
        // throws and is reported.
        if (gattServices == null) {
            return;
        }
        String uuid = null;

        // Every characteristic of every service is checked against both UUIDs; if one appears more
        // than once, the last match wins.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService
                    .getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                HashMap<String, String> currentCharaData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);

                Log.d("Characteristics", "Characteristic found: " + uuid);
                gattCharacteristic.getProperties();
                // //////////////////////
                if (gattCharacteristic.getUuid().equals(
                        UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    globalVars.handleCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");

                }
                // /////////////////////
                if (gattCharacteristic.getUuid().equals(
                        UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notifyCharacteristic = gattCharacteristic;
                    globalVars.handleCharacteristicWrite(
                            notifyCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Notifications must be enabled on this characteristic; without them no reply,
                    // and so no NOTIFICATIONS_AVAILABLE or data broadcast, reaches the receiver.
                    bluetoothService
                            .setCharacteristicNotification(
                                    notifyCharacteristic, true);
                }

            }

        }
    }

    /**
     * Utility to convert a hex string representation into a byte array for BLE transmission.
     * @param s The hex string
     * @return Corresponding byte array
     */
    public static byte[] hexToBytes(String s) {
        // Every two characters become one byte, high digit first, so "1a2F" gives {0x1A, 0x2F} and
        // "" gives an empty array. An odd length makes the last pass read past the end and throw
        // StringIndexOutOfBoundsException.
        int len = s.length();
        byte[] data = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Configures the intent filter for various GATT and data events.
     */
    private static IntentFilter buildGattIntentFilter() {
        // These action strings must match, spelling included, the ones the bluetooth service
        // broadcasts; onResume and the reconnect path both register with this filter.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        intentFilter.addAction("PACKAGE_RECIEVED");

        return intentFilter;
    }

    /**
     * Starts the token handshake by requesting a random token from the device.
     */
    public void requestRandomToken() {
        // The command takes an empty version argument; the reply arrives as a randomToken extra.
        byte[] getFirmware = hexToBytes(
                globalVars.getGearboxCommandCode("getRandomToken", ""));
        writeCharacteristic.setValue(getFirmware);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks up the device by serial number at the API and switches its
     * cloud record back to standard mode.
     */
    public void fetchDeviceInfo(final String deviceId) {
        // The ring text changes at once, even when the token check below stops the request.
        donutProgress.setText(getString(R.string.more_upgrade_firmware_wait));
        // The lookup runs only when checkTokenExpired returns true; otherwise the method ends with
        // just the ring text changed.
        if (globalVars.checkTokenExpired(this)) {
            // Retrieve tagged devices
            API.getInstance2().getDevicesByTag("serialNumber", deviceId,
                    new API.ResponseCallback<org.json.JSONObject>() {
                        @Override
                        public void onResult(org.json.JSONObject result) {
                            try {
                                // Dispatch on the API's statusCode: 200 continues the mode switch,
                                // 401 asks for a new login, and any other code shows a generic
                                // error.
                                switch (result.getInt("statusCode")) {
                                    case 200:
                                        final int count = result
                                                .getJSONObject("data")
                                                .getJSONObject("devices")
                                                .getInt("count");
                                        // A count of zero means the API found no device with this
                                        // serial number. The error dialog names the device id and
                                        // the login stored in the "User" preferences, or "NOONE"
                                        // when none is stored.
                                        if (count == 0) {
                                            String User = getSharedPreferences(
                                                    "User",
                                                    Context.MODE_PRIVATE)
                                                    .getString("User", "NOONE");
                                            globalVars.showErrorDialog(wegnology_synchronize.this,
                                                    getString(R.string.finish_error_permission)
                                                            + " DeviceId: " + deviceId + " Login: " + User);
                                            donutProgress.setProgress(0);
                                            donutProgress.setText(getString(R.string.error));
                                        } else {
                                            // Only the first matching item is used; its "id" field
                                            // identifies the record that updateDeviceMode changes.
                                            deviceJson = result.getJSONObject("data")
                                                    .getJSONObject("devices")
                                                    .getJSONArray("items")
                                                    .getJSONObject(0);
                                            // Save the device object to a global variable (JSONObject)
                                            globalVars.putObject("device", deviceJson);

                                            // Switch device off gateway mode
                                            try {
                                                // The request body is
                                                // {"tags":{"deviceMode":"STANDARD"}}; the device
                                                // itself is told to change only after the API
                                                // accepts this update.
                                                org.json.JSONObject tagsJson = new org.json.JSONObject();
                                                org.json.JSONObject dataJson = new org.json.JSONObject();
                                                tagsJson.put("deviceMode", "STANDARD");
                                                dataJson.put("tags", tagsJson);

                                                updateDeviceMode(dataJson, deviceJson.getString("id"));

                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                        break;
                                    case 401:
                                        showTokenExpiredDialog();
                                        break;
                                    default:
                                        // Builds a message such as "<error> 500-<function>:
                                        // <erroriot>" from the response's statusCode and function
                                        // fields.
                                        String toastMessage = getString(
                                                R.string.error)
                                                + " "
                                                + result.getString("statusCode")
                                                + "-"
                                                + result.getString("function")
                                                + ": "
                                                + getString(R.string.erroriot);

                                        globalVars.showErrorDialog(
                                                wegnology_synchronize.this,
                                                toastMessage);
                                        break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                globalVars.reportError(wegnology_synchronize.this,
                                        e.toString());
                            }

                        }

                    });

        }

    }

    /**
     * Requests firmware information from the connected WEGnology device.
     */
    public void requestFirmware() {
        try {
            // First write of the chain. Failures such as a null characteristic are reported and
            // not thrown, so the receiver branch that calls this keeps running.
            byte[] getFirmware = hexToBytes(
                    globalVars.getGearboxCommandCode("getFirmware", ""));
            writeCharacteristic.setValue(getFirmware);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            globalVars.reportError(wegnology_synchronize.this, e.toString());
            e.printStackTrace();
        }

    }

    // ////////special functions

    /**
     * Creates the task that shows the elapsed seconds on the progress ring.
     */
    public void createProgressTimer() {
        // This only builds the task; onResume schedules it on scanTimer every second while the
        // activity waits in gateway mode.
        progressTask = new TimerTask() {
            public void run() {

                // The timer thread cannot touch views, so each tick is posted to the handler
                // created with the activity, which runs it on the main thread.
                handler.post(new Runnable() {
                    public void run() {
                        elapsedSeconds++;
                        progressCounter++;

                        // The fill fraction is ticks over progressMax, so 30 ticks of 60 show 50
                        // percent. After tick 61 the counter goes back to 0 and the next tick
                        // starts near empty again.
                        final float TOTALPROGRESS = (float) progressCounter
                                / progressMax;
                        if (TOTALPROGRESS > 1) {
                            progressCounter = 0;
                        }
                        donutProgress.setText(String.valueOf(elapsedSeconds) + " "
                                + getResources().getString(R.string.synchronize_seconds));
                        donutProgress.setDonut_progress(
                                String.valueOf(Math.round(TOTALPROGRESS * 100)));

                    }
                });
            }
        };
    }

    /**
     * Uploads pending data, hands the BLE connection over and opens the tab screen.
     */
    public void returnToTab() {
        // Same exit as the dialogs: upload pending data, hand over the service, stop listening,
        // then open the tab screen with the device name.
        WegnologyUploader.getInstance().checkVersionAndSend();
        globalVars.setBluetoothDevice(bluetoothService);

        LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);

        Intent intent = new Intent(wegnology_synchronize.this, tab.class);
        intent.putExtra("deviceName", deviceName);
        startActivity(intent);
    }

    /**
     * Increments packet count and updates the UI progress donut percentage.
     */
    public void advanceProgress() {
        try {
            // Progress is receivedCount over expectedTotal, so 150 of 300 shows 50 and "50.0%".
            // With expectedTotal 0 the float division gives Infinity, which counts as at least 1
            // and shows 100 with the save text.
            receivedCount++;
            float totalProgress = (float) receivedCount
                    / (float) expectedTotal;
            if (totalProgress >= 1) {
                donutProgress.setDonut_progress(String.valueOf(100));
                donutProgress.setText(getString(R.string.synchronize_save));
            } else {
                donutProgress.setDonut_progress(String.valueOf(
                        Math.round(totalProgress * 100.0f)));
                donutProgress.setText(String.format("%.01f%%",
                        totalProgress * 100.0f));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // ///////////////IMPORTANT GEARBOX COMMANDS

    public void sendRandomToken(final String MD5) {

        // The MD5 hex string is appended after the command code and converted as one hex string.
        // The 100 ms sleep blocks the broadcast thread after the write.
        byte[] sendRandomToken = hexToBytes(
                globalVars.getGearboxCommandCode("sendRandomToken", "") + MD5);
        writeCharacteristic.setValue(sendRandomToken);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Transmits the current system time to the device to sync its internal clock.
     */
    public void sendUtcDate() {
        // Each field has its own formatter, but all format the same Date, so hour, minute, second,
        // day, month and two-digit year come from one instant in GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("yy");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String currentYearFormated = sdf.format(now);

        sdf = new SimpleDateFormat("MM");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentMonthFormated = sdf.format(now);

        sdf = new SimpleDateFormat("dd");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentDayFormated = sdf.format(now);

        sdf = new SimpleDateFormat("HH");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentHourFormated = sdf.format(now);

        sdf = new SimpleDateFormat("mm");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentMinutesFormated = sdf.format(now);

        sdf = new SimpleDateFormat("ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentSecondsFormated = sdf.format(now);

        // The weekday comes from a separate Calendar read a moment later than now; every field is
        // formatted in GMT.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("gmt"));
        int currentDayOfTheWeek = cal.get(Calendar.DAY_OF_WEEK);
        // Calendar starts the week on Sunday; the device gets Monday = 1 ... Sunday = 7
        switch (currentDayOfTheWeek) {
            case Calendar.SUNDAY:
                currentDayOfTheWeek = 7;
                break;
            default:
                currentDayOfTheWeek = currentDayOfTheWeek - 1;
        }
        // The payload after the command code is HHmmss, then dd, MM, yy, then "0" and the weekday
        // digit, two hex digits per byte. For 14:05:09 on a Wednesday it starts "140509" and ends
        // "03".
        byte[] sendUtcDate = hexToBytes(globalVars.getGearboxCommandCode("sendUTCDate",
                        "") + currentHourFormated + currentMinutesFormated
                        + currentSecondsFormated + currentDayFormated
                        + currentMonthFormated + currentYearFormated + "0"
                        + Integer.toString(currentDayOfTheWeek));
        writeCharacteristic.setValue(sendUtcDate);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    // /methods

    /**
     * Shows a modal dialog (token expired) and forces the user to restart the login flow.
     */
    public void showTokenExpiredDialog() {
        // OK only starts the welcome screen; this activity, its receiver and the BLE connection
        // are not torn down here.
        AlertDialog.Builder build = new AlertDialog.Builder(wegnology_synchronize.this);
        build.setTitle(R.string.more_token_title);
        build.setMessage(getText(R.string.more_token_message));

        build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(wegnology_synchronize.this, welcome.class);
                startActivity(intent);
            }
        });

        build.create().show();
    }

    /**
     * Creates the task that reports a disconnect when service discovery
     * stalls.
     */
    public void createDiscoveryTimeout() {
        // The task is built here and scheduled by the ACTION_GATT_CONNECTED branch. It stops its
        // own timer and rebroadcasts ACTION_GATT_DISCONNECTED through the service, so a stalled
        // discovery goes down the same reconnect path as a real drop.
        discoveryTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (discoveryTimer != null) {
                                discoveryTimer.cancel();
                                discoveryTimer = null;
                            }
                            // With the service gone this throws, and the catch below only prints
                            // the error.
                            bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");
                            Log.e("Erro", "Erro ao buscar serviços e características");

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
        };
    }

    /**
     * Updates the device record at the API and, on success, sends the mode
     * change command to the device.
     */
    public void updateDeviceMode(org.json.JSONObject data, String id) {
        // Same token gate as fetchDeviceInfo: when checkTokenExpired returns false, no request is
        // sent and the device is never told to change mode.
        if (globalVars.checkTokenExpired(this)) {

            API.getInstance2().updateDeviceRecord(data, id,
                    new API.ResponseCallback<org.json.JSONObject>() {
                        @Override
                        public void onResult(org.json.JSONObject result) {
                            try {
                                switch (result.getInt("statusCode")) {
                                    // Only after the API accepts the update is sendChangeMode
                                    // written, with the stored firmware version and the argument
                                    // "01". The device's reply arrives as a sendChangeMode extra.
                                    case 200:

                                        // Send the mode change command to the device
                                        byte[] GatewayMode = hexToBytes(
                                                        globalVars.getGearboxCommandCode(
                                                                "sendChangeMode",
                                                                globalVars.getJsonData().getString("fwVersion"))
                                                                + "01");
                                        writeCharacteristic
                                                .setValue(GatewayMode);
                                        bluetoothService.writeCharacteristic(
                                                writeCharacteristic);

                                        break;

                                    case 401:

                                        showTokenExpiredDialog();

                                        break;
                                    default:
                                        String toastMessage = getString(
                                                R.string.error)
                                                + " "
                                                + result.getString("statusCode")
                                                + "-"
                                                + result.getString("function")
                                                + ": "
                                                + getString(R.string.erroriot);

                                        globalVars.showErrorDialog(
                                                wegnology_synchronize.this,
                                                toastMessage);
                                        break;
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                globalVars.reportError(wegnology_synchronize.this,
                                        e.toString());
                            }

                        }

                    });

        }

    }

    // //////////////// ACCESSORY METHODS ////////////////

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so with no bound service the back key does nothing.
        // Otherwise the link is closed and the connect screen opens.
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.closeGatt();

                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);
                Intent intent = new Intent(wegnology_synchronize.this,
                        connect.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_synchronize);
        getSupportActionBar().setElevation(0);

        // Initialize global state and the API singleton
        globalVars = (global_variables) getApplication();
        API.initialize(this);

        // Show initial UI
        statusText = findViewById(R.id.downloadDetailsLabel);
        donutProgress = findViewById(R.id.donut_progress);
        donutProgress.setDonut_progress("0");
        donutProgress.setText(getString(R.string.synchronize_connecting));

        // Name and address are read once here; if a key is missing the field stays null, and a
        // null deviceAddress makes the later connects fail.
        org.json.JSONObject objectJSON = globalVars.getJsonData();
        try {
            deviceName = objectJSON.getString("deviceName");
            deviceAddress = objectJSON.getString("deviceAddress");
        } catch (Exception e) {
            e.printStackTrace();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(
                Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        final Handler handler = new Handler();
        // The context-taking getInstance is called here, before the no-argument getInstance calls
        // that the exits make.
        WegnologyUploader.getInstance(this);

        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        // Binding is asynchronous; onServiceConnected later sets bluetoothService and, outside
        // mode 1, starts the first connect.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.synchronize_menu, menu);
        // The first menu item is hidden when the menu is built.
        menu.getItem(0).setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // onPause already releases and nulls the service, so after a normal pause this cleanup
        // usually finds nothing left to do.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == R.id.skipsync) {
            try {

                WegnologyUploader.getInstance().checkVersionAndSend();
                globalVars.setBluetoothDevice(bluetoothService);

                LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);
                Intent intent = new Intent(wegnology_synchronize.this, tab.class);
                intent.putExtra("deviceName", deviceName);
                startActivity(intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The link is released every time the activity leaves the foreground, and needsRebind
        // tells onResume to bind and connect again.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
            needsRebind = true;
        }
        // Unregistered unconditionally, paired with the unconditional register in onResume.
        LocalBroadcastManager.getInstance(wegnology_synchronize.this).unregisterReceiver(gattReceiver);

    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Gateway mode shows its own status text and starts the elapsed-seconds ring. The task
            // and the timer are both recreated, because a cancelled Timer or an already scheduled
            // TimerTask cannot be scheduled again.
            if (globalVars.getJsonData().getString("mode").equals("1")) {
                statusText.setText(getResources().getString(R.string.synchronize_description_gateway));
                createProgressTimer();
                if (scanTimer != null) {
                    scanTimer.cancel();
                }
                scanTimer = new Timer();
                scanTimer.schedule(progressTask, 1000, 1000);
            }

            // The receiver must be registered before any connect below, so the connect and data
            // broadcasts are not missed.
            LocalBroadcastManager.getInstance(wegnology_synchronize.this).registerReceiver(gattReceiver, buildGattIntentFilter());
            // After onPause unbound the service, rebinding leads to onServiceConnected, which
            // reconnects outside mode 1.
            if (needsRebind) {
                needsRebind = false;
                bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
            }
            // bindService delivers onServiceConnected asynchronously, so on the first resume
            // bluetoothService is still null and the connect comes from onServiceConnected.
            if (globalVars.getJsonData().getInt("mode") != 1) {
                if (bluetoothService != null) {
                    final boolean result = bluetoothService.connect(deviceAddress);
                    Log.d("connection", "Connect request result=" + result);
                }
            } else {
                // scanActive must be true before startLeScan, or leScanCallback discards the
                // advertisements it receives.
                scanActive = true;
                bluetoothAdapter.startLeScan(leScanCallback);

            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
