/*
 * Runs a Bluetooth LE session over every device listed in the shared "jsonImage" array, one
 * address at a time. The bound bluetooth service reports each stage as a local broadcast, and
 * gattReceiver turns each one into the next step: find the write and notify characteristics,
 * answer the token exchange, check the firmware, then write a command chosen by the syncMode and
 * masterMode flags and by deviceIndex. A run makes three passes: every device is activated, device
 * 0 is told to measure, then every device is downloaded. Between devices the connection is closed
 * and a scan restarts for the next address. After the last download the collected values are
 * merged with "wegSyncInfo" into "apiBodySync", and ODSView opens only if every device reported
 * the same tick.
 */
package net.pelmevia.iot.app.WEGSync;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.connect.connect;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All run state lives in these fields, shared by callbacks that run on the main thread. The
 * receiver is driven by LocalBroadcastManager, scan results are moved over with runOnUiThread, and
 * timer work is posted through uiHandler.
 */
public class GetMeasures extends AppCompatActivity {
    private global_variables globalVariables;
    private BluetoothAdapter bluetoothAdapter;
    public boolean scanEnabled;
    /**
     * While waitingForConnection is true, a GATT disconnect triggers an automatic reconnect. It is
     * cleared before every deliberate disconnect so that the resulting broadcast is ignored. It is
     * set again when the scan finds the target address.
     */
    boolean waitingForConnection, disconnectRequested = false;
    TextView statusLabel;
    /**
     * Set by showCurrentDevice from jsonImage[deviceIndex]. The scan callback and every connect
     * call use it.
     */
    String deviceAddress;
    /**
     * Filled by setupCharacteristics. writeCharacteristic must be set before any of the send
     * methods run, because each command is written through it.
     */
    BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    TimerTask discoveryTimeoutTask;
    /**
     * discoveryTimer exists only between a GATT connect and either service discovery or the
     * timeout firing.
     */
    Timer discoveryTimer, connectionTimer;
    DonutProgress progressView;

    Menu optionsMenu;
    JSONArray syncResults;
    /**
     * syncPayload holds one entry per device under "id0", "id1" and so on, plus "points", and gets
     * the run-level settings added at the end. onResume recreates it.
     */
    JSONObject syncPayload;

    int measureCount;
    /**
     * Denominator for the download progress, taken from the "allpackages" extra. Zero means no
     * total has been reported yet.
     */
    int totalPackages = 0;
    /**
     * odrValues and tickValues get one entry per device, appended in arrival order. The final step
     * pairs index i with payload entry "id"+i.
     */
    ArrayList<String> odrValues;
    ArrayList<String> tickValues;
    String lastTick;
    /**
     * When syncMode and masterMode are both false, the run is in the activation pass. masterMode
     * marks the measure step on device 0, and syncMode marks the download pass.
     */
    boolean syncMode, masterMode, finishedSync, connecting;
    /**
     * Position in the "jsonImage" array of the device currently being handled.
     */
    int deviceIndex;
    public bluetooth bluetoothService;
    /**
     * Set by onPause after unbinding, so that onResume binds again. On the first resume after
     * onCreate it is false, which avoids a second bind.
     */
    boolean serviceUnbound = false;
    /**
     * Scan results are ignored unless scanning is true. It is set just before each startLeScan and
     * cleared once the target is found.
     */
    boolean scanning = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from timer
     * threads run on the main thread.
     */
    final Handler uiHandler = new Handler();

    // Code to manage Service lifecycle.
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to LocalBinder to reach the service instance directly.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // showCurrentDevice must run first, because connect uses the deviceAddress it fills
            // in.
            showCurrentDevice();
            bluetoothService.connect(deviceAddress);


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };


    /**
     * Called for each advertisement seen during a scan. The work is moved to the UI thread because
     * it touches views and the shared flags.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Results that arrive before scanning is set, or after a match has cleared
                        // it, are dropped.
                        if (scanning) {
                            StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                            for (byte byteChar : scanRecord)
                                stringBuilder.append(String.format("%02x", byteChar));

                            // Any result with an address resets the donut to 0 and shows the wait
                            // text.
                            if (device.getAddress() != null) {
                                progressView.setDonut_progress("0");
                                progressView.setText(getString(R.string.wait));

                                // In the download pass a match also clears connecting and
                                // masterMode. Otherwise both branches take the same steps.
                                if (syncMode) {
                                    System.out.println("device: " + device.getAddress());
                                    System.out.println("looking for: " + deviceAddress);

                                    if (deviceAddress.equals(device.getAddress())) {
                                        // Sleeps one second on the main thread, then arms the
                                        // auto-reconnect. The scan is stopped before connecting.
                                        Thread.sleep(1000);
                                        waitingForConnection = true;

                                        connecting = false;
                                        masterMode = false;
                                        statusLabel.setText(getString(R.string.connecting_into) + ": " + device.getName());
                                        bluetoothAdapter.stopLeScan(scanCallback);
                                        scanning = false;
                                        scanEnabled = false;
                                        bluetoothService.connect(deviceAddress);
                                    }
                                } else {
                                    if (deviceAddress.equals(device.getAddress())) {
                                        Thread.sleep(1000);
                                        waitingForConnection = true;

                                        statusLabel.setText(getString(R.string.connecting_into) + ": " + device.getName());
                                        bluetoothAdapter.stopLeScan(scanCallback);
                                        scanning = false;
                                        scanEnabled = false;
                                        bluetoothService.connect(deviceAddress);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, including an interrupted sleep, is printed, and the
                        // callback keeps receiving results.
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    /**
     * Dispatches first on the action. For ACTION_DATA_AVAILABLE it then checks the extras in a
     * fixed order, and the first non-null one wins. Any exception reaches the outer catch, which
     * shows the message through globalVariables.showError.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            try {
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("Connected", "CONNECTED TO THE DEVICE");
                    // A new timeout task is built on every connect. It is only scheduled when no
                    // timer is running, so a leftover timer keeps its older task.
                    createDiscoveryTimeout();
                    if (discoveryTimer == null) {
                        discoveryTimer = new Timer();
                        // The first run comes after 3000 ms. The task cancels its own timer on
                        // that run, so the repeat never fires and the timer acts as a single
                        // timeout.
                        discoveryTimer.schedule(discoveryTimeoutTask, 3000, 3000);
                    }
                    if(connectionTimer != null) {
                        connectionTimer.cancel();
                        connectionTimer = null;
                    }

                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // Reconnects only while the connection is armed. Deliberate disconnects clear
                    // waitingForConnection first, so they never reach here.
                    if(waitingForConnection && !disconnectRequested){
                        try {
                            if(bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.close();
                            }
                            // Resets syncResults, re-registers the receiver with a fresh filter,
                            // and connects again to the same address.
                            syncResults = new JSONArray();
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(GetMeasures.this).registerReceiver(gattReceiver, createGattIntentFilter());
                            bluetoothService.connect(deviceAddress);
                            statusLabel.setText(getString(R.string.synchronize_reconnecting));
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        Log.e("CONNECTION", "RECONNECT");
                    }
                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Services arrived in time, so the discovery timeout is cancelled before the
                    // characteristics are looked up.
                    if(discoveryTimer != null) {
                        discoveryTimer.cancel();
                        discoveryTimer = null;
                    }
                    setupCharacteristics(bluetoothService.getSupportedGattServices());
                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                    // "syncMes" carries the downloaded measurement for the current device.
                    if (intent.getStringExtra("syncMes") != null) {

                        JSONObject object = new JSONObject();
                        // The device name is copied from the same "jsonImage" entry that supplied
                        // the address.
                        object.put("name", globalVariables.getData().getJSONArray("jsonImage").getJSONObject(deviceIndex).getString("name"));
                        int p1 = intent.getStringExtra("syncMes").length()/3;
                        int p2 = p1*2;
                        intent.getStringExtra("syncMes").substring(p1, p2+1);
                        // The whole received string is stored as "y".
                        object.put("y", intent.getStringExtra("syncMes"));
                        // The entry is keyed by index. For example, the third device is stored as
                        // "id2".
                        syncPayload.put("id"+deviceIndex, object);

                        progressView.setDonut_progress(String.valueOf(100));
                        progressView.setText(String.format("100" + "%%"));

                        // With three devices, indices 0 and 1 advance to the next device, and
                        // index 2 takes the final branch.
                        if (deviceIndex < (globalVariables.getData().getJSONArray("jsonImage").length() - 1)) {
                            measureCount = 0;
                            deviceIndex++;

                            showCurrentDevice();
                            // Cleared before the disconnect so that its broadcast is not taken for
                            // a dropped link. syncMode stays true, so the next device is
                            // downloaded too.
                            waitingForConnection = false;
                            syncMode = true;
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(GetMeasures.this).registerReceiver(gattReceiver, createGattIntentFilter());
                            scanning = true;
                            scanEnabled = true;
                            bluetoothAdapter.startLeScan(scanCallback);

                        } else {
                            // Loops over odrValues.size(). Each "id"+i must exist in syncPayload,
                            // and tickValues and "syncPointsPosition" must have at least that many
                            // entries. Otherwise the JSONException or IndexOutOfBoundsException
                            // reaches the outer catch and an error is shown.
                            for (int i = 0; i < odrValues.size(); i++) {
                                syncPayload.getJSONObject("id" + i).put("odr", odrValues.get(i));
                                syncPayload.getJSONObject("id" + i).put("position", globalVariables.getData().getJSONArray("syncPointsPosition").getJSONObject(i));
                                syncPayload.getJSONObject("id" + i).put("tick", tickValues.get(i));
                            }

                            // The run-level settings are copied from "wegSyncInfo" into the
                            // payload.
                            JSONObject objIni = globalVariables.getData().getJSONObject("wegSyncInfo");
                            syncPayload.put("location", objIni.getJSONObject("location"));
                            syncPayload.put("sensors", objIni.getInt("sensors"));
                            syncPayload.put("frequency", objIni.getInt("frequency"));
                            syncPayload.put("amplification", objIni.getInt("amplification"));

                            // The payload is stored in the shared data before the tick check, so
                            // it is kept whichever outcome follows.
                            globalVariables.putData("apiBodySync", syncPayload);

                            waitingForConnection = false;
                            // After this the activity handles no more broadcasts unless onResume
                            // registers the receiver again.
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);

                            Intent intentODS = new Intent(GetMeasures.this, ODSView.class);
                            // Every tick is compared with the first one, and an empty list counts
                            // as all equal. For example, ["5","5","6"] stops at index 2 with
                            // false.
                            boolean listAllTicksEqual = true;

                            for (int i = 0; i < tickValues.size(); i++) {
                                if (!tickValues.get(i).equals(tickValues.get(0))) {
                                    listAllTicksEqual = false;
                                    break;
                                }
                            }

                            if (listAllTicksEqual) {
                                startActivity(intentODS);

                            } else {
                                // On a tick mismatch the donut is reset and a dialog is shown. Its
                                // OK button dismisses the dialog and opens the connect screen.
                                progressView.setText("Ops");
                                progressView.setDonut_progress("0");

                                AlertDialog.Builder builder = new AlertDialog.Builder(GetMeasures.this);
                                builder.setTitle("Ops");
                                builder.setMessage(getString(R.string.wegsync_error));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent intent = new Intent(GetMeasures.this, connect.class);
                                        startActivity(intent);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }

                    } else if (intent.getStringExtra("syncMode") != null) {
                        // A "syncMode" extra means the current device finished its step for the
                        // current pass. What happens next depends on the pass and on deviceIndex.
                        intent.removeExtra("syncMode");

                        if (masterMode) {
                            // Waits 4 seconds, without blocking the main thread, before device 0 is
                            // reconnected for download.
                            new Timer().schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // The download pass restarts at device 0. Setting
                                                // syncMode true makes the next fwVersion reply send
                                                // the download command.
                                                deviceIndex = 0;
                                                showCurrentDevice();
                                                masterMode = false;
                                                waitingForConnection = false;
                                                syncMode = true;
                                                bluetoothService.disconnect();
                                                bluetoothService.close();
                                                LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                                                LocalBroadcastManager.getInstance(GetMeasures.this).registerReceiver(gattReceiver, createGattIntentFilter());
                                                scanning = true;
                                                scanEnabled = true;
                                                bluetoothAdapter.startLeScan(scanCallback);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                globalVariables.showError(GetMeasures.this, e.getLocalizedMessage());
                                            }
                                        }
                                    });
                                }
                            }, 4000);
                        } else if (deviceIndex < globalVariables.getData().getJSONArray("jsonImage").length() - 1) {
                            // Activation pass with more devices left: the next device is handled
                            // with the same flags.
                            deviceIndex++;
                            waitingForConnection = false;
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(GetMeasures.this).registerReceiver(gattReceiver, createGattIntentFilter());
                            showCurrentDevice();
                            scanning = true;
                            scanEnabled = true;
                            bluetoothAdapter.startLeScan(scanCallback);
                        } else {
                            // The last device has been activated, so the run returns to device 0
                            // with masterMode set. Its next fwVersion reply then sends the measure
                            // command. syncMode stays false, so the scan callback leaves
                            // masterMode alone.
                            deviceIndex = 0;
                            showCurrentDevice();
                            finishedSync = false;
                            masterMode = true;
                            waitingForConnection = false;
                            bluetoothService.disconnect();
                            bluetoothService.close();

                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(GetMeasures.this).registerReceiver(gattReceiver, createGattIntentFilter());
                            scanning = true;
                            scanEnabled = true;
                            bluetoothAdapter.startLeScan(scanCallback);
                        }
                    } else if (intent.getStringExtra("odrValue") != null) {
                        // One ODR value is appended per device, in arrival order.
                        odrValues.add(intent.getStringExtra("odrValue"));
                        intent.removeExtra("odrValue");
                    }else if (intent.getStringExtra("syncError") != null) {
                        // A "syncError" extra ends the run: the link is closed, the receiver is
                        // unregistered, and the OK button leads back to the connect screen.
                        intent.removeExtra("syncError");
                        bluetoothService.disconnect();
                        bluetoothService.close();
                        LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                        progressView.setText("Ops");
                        progressView.setDonut_progress("0");
                        AlertDialog.Builder builder = new AlertDialog.Builder(GetMeasures.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getString(R.string.ods_errorconnection));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent intent = new Intent(GetMeasures.this, connect.class);
                                startActivity(intent);
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }else if (intent.getStringExtra("tickValue") != null) {
                        // The tick is kept both as the latest value and in tickValues for the
                        // final equality check.
                        lastTick =  intent.getStringExtra("tickValue");
                        tickValues.add(intent.getStringExtra("tickValue"));
                        intent.removeExtra("tickValue");
                    }else if (intent.getStringExtra("pointsValue") != null) {
                        // Only device 0's point count goes into the payload. Values from later
                        // devices are discarded.
                        if(deviceIndex == 0) {
                            syncPayload.put("points", intent.getStringExtra("pointsValue"));
                        }
                        intent.removeExtra("pointsValue");
                    } else if (intent.getStringExtra("allpackages") != null) {
                        // Replaces the total used as the denominator for package progress. It
                        // carries over to later devices until the next "allpackages" extra
                        // arrives.
                        totalPackages = Integer.parseInt(intent.getStringExtra("allpackages"));
                        intent.removeExtra("allpackages");
                    } else if (intent.getStringExtra("package") != null) {
                        int currentPackage = Integer.parseInt(intent.getStringExtra("package"));
                        System.out.println("AllPackages: "+totalPackages);

                        // With no total known, the first package number becomes the total, so that
                        // first update shows 100%.
                        if(totalPackages == 0){
                            totalPackages = currentPackage;
                        }
                        // Float division keeps the fraction. For example, package 10 of 40 gives
                        // 0.25, so the donut is set to "25" and the text to "25.0%".
                        float proportion = currentPackage/(float)totalPackages;
                        System.out.println("Porcentegm "+String.format("%.01f%%", proportion*100));

                        progressView.setDonut_progress(String.valueOf(Math.round((proportion*100))));
                        progressView.setText(String.format("%.01f%%", proportion*100));

                    } else if (intent.getStringExtra("randomToken") != null) {
                        // The configured prefix is prepended to the device's random token, and the
                        // result is encoded before being sent back.
                        String token = globalVariables.getTokenPrefix() + intent.getStringExtra("randomToken");
                        Log.d("randomToken: ", "ok");

                        sendRandomToken(globalVariables.encodeToken(token));
                    } else if (intent.getStringExtra("recievedRandomToken") != null) {
                        // The device confirmed the token, so the acknowledgement is written.
                        sendReceivedAck();
                    } else if (intent.getStringExtra("fwVersion") != null) {
                        // Reported versions at or below 1.1.0 are rejected. "1.0.9" gives -1 and
                        // "1.1" gives 0, so both are refused. Exactly "1.1.0" gives 1 and
                        // proceeds.
                        if(compareVersions(intent.getStringExtra("fwVersion"), "1.1.0") <= 0) {
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                            AlertDialog.Builder builder = new AlertDialog.Builder(GetMeasures.this);
                            builder.setTitle("Ops");
                            builder.setMessage(getString(R.string.wegsync_wrong_version));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    Intent intent = new Intent(GetMeasures.this, connect.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            try {
                                // Each pass writes a header and then a body through
                                // writeCharacteristic, with 100 ms sleeps on the main thread
                                // before each write.
                                if (syncMode) {
                                    statusLabel.setText(getString(R.string.wegsync_requesting_measure));
                                    Thread.sleep(100);
                                    byte[] downloadCommandHeader = {00, (byte) 17, (byte) 01, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00, (byte) 00};
                                    Log.d("dowloandCommandHeader: ", "001101000100000000");
                                    writeCharacteristic.setValue(downloadCommandHeader);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);

                                    Thread.sleep(100);

                                    byte[] downloadCommandBody = {(byte) 17, (byte) 01, (byte) 00, (byte) 00};
                                    Log.d("downloadCommandBody: ", "11010000");
                                    writeCharacteristic.setValue(downloadCommandBody);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                } else if (masterMode) {
                                    statusLabel.setText(getString(R.string.wegsync_making_measure));
                                    Thread.sleep(100);

                                    byte[] masterCommandHeader = {00, (byte) 16, (byte) 02, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00, (byte) 00};
                                    Log.d("masterCommandMeasure: ", "001002000100000000");
                                    writeCharacteristic.setValue(masterCommandHeader);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);

                                    Thread.sleep(100);

                                    byte[] masterCommandMeasure = {(byte) 16, (byte) 01, (byte) 00, (byte) 01, (byte) 01};
                                    Log.d("masterCommandMeasure: ", "1001000101");
                                    writeCharacteristic.setValue(masterCommandMeasure);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                } else {
                                    // Device 0 gets an activation body that differs from the other
                                    // devices' in one byte. Both bodies use the same header.
                                    if (deviceIndex == 0) {
                                        statusLabel.setText(getString(R.string.wegsync_activating));
                                        Thread.sleep(100);
                                        byte[] slaveCommandHeader = {00, (byte) 16, (byte) 10, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00, (byte) 00};
                                        Log.d("masterCommandMeasure: ", "00100A000100000000");
                                        writeCharacteristic.setValue(slaveCommandHeader);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);

                                        Thread.sleep(100);

                                        byte[] slaveCommandBody = {(byte) 16, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 16, (byte) 00, (byte) 04, (byte) 62, (byte) 03, (byte) 00, (byte) 00, (byte) 00};
                                        Log.d("masterCommandMeasure: ", "10010001001000043E03000000");
                                        writeCharacteristic.setValue(slaveCommandBody);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);
                                    } else {
                                        statusLabel.setText(getString(R.string.wegsync_activating));
                                        Thread.sleep(100);
                                        byte[] slaveCommandHeader = {00, (byte) 16, (byte) 10, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00, (byte) 00};
                                        Log.d("slaveCommandHeader: ", "00100A000100000000");
                                        writeCharacteristic.setValue(slaveCommandHeader);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);

                                        Thread.sleep(100);

                                        byte[] slaveCommandBody = {(byte) 16, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 16, (byte) 00, (byte) 04, (byte) 62, (byte) 03, (byte) 00, (byte) 00, (byte) 00};
                                        Log.d("slaveCommandBody: ", "10010000001000043E03000000");
                                        writeCharacteristic.setValue(slaveCommandBody);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);
                                    }
                                }
                                // A last 100 ms pause follows whichever pair was written.
                                Thread.sleep(100);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (intent.getStringExtra("syncDownloadError") != null) {
                        // "syncDownloadError" is handled like "syncMes", except that the error
                        // text is stored as "y" and no "name" is added. The advance-or-finish
                        // logic is identical.
                        JSONObject object = new JSONObject();
                        object.put("y", intent.getStringExtra("syncDownloadError"));
                        syncPayload.put("id"+deviceIndex, object);

                        // Same advance rule as for a successful download: move to the next device
                        // if one remains, otherwise build the payload.
                        if (deviceIndex < (globalVariables.getData().getJSONArray("jsonImage").length() - 1)) {
                            measureCount = 0;
                            deviceIndex++;

                            showCurrentDevice();
                            waitingForConnection = false;
                            syncMode = true;
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(GetMeasures.this).registerReceiver(gattReceiver, createGattIntentFilter());
                            scanning = true;
                            scanEnabled = true;
                            bluetoothAdapter.startLeScan(scanCallback);

                        } else {
                            boolean listAllTicksEqual = true;

                            // Same payload assembly and index requirements as in the success path.
                            for (int i = 0; i < odrValues.size(); i++) {
                                syncPayload.getJSONObject("id" + i).put("odr", odrValues.get(i));
                                syncPayload.getJSONObject("id" + i).put("position", globalVariables.getData().getJSONArray("syncPointsPosition").getJSONObject(i));
                                syncPayload.getJSONObject("id"+i).put("tick", tickValues.get(i));
                            }

                            JSONObject objIni = globalVariables.getData().getJSONObject("wegSyncInfo");
                            syncPayload.put("location", objIni.getJSONObject("location"));
                            syncPayload.put("sensors", objIni.getInt("sensors"));
                            syncPayload.put("frequency", objIni.getInt("frequency"));
                            syncPayload.put("amplification", objIni.getInt("amplification"));

                            globalVariables.putData("apiBodySync", syncPayload);

                            waitingForConnection = false;
                            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);
                            Intent intentODS = new Intent(GetMeasures.this, ODSView.class);

                            // The same all-ticks-equal check decides between opening ODSView and
                            // showing the error dialog.
                            for (int i = 0; i < tickValues.size(); i++) {
                                if (!tickValues.get(i).equals(tickValues.get(0))) {
                                    listAllTicksEqual = false;
                                    break;
                                }
                            }

                            if (listAllTicksEqual) {
                                startActivity(intentODS);

                            } else {
                                progressView.setText("Ops");
                                progressView.setDonut_progress("0");

                                AlertDialog.Builder builder = new AlertDialog.Builder(GetMeasures.this);
                                builder.setTitle("Ops");
                                builder.setMessage(getString(R.string.wegsync_error));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent intent = new Intent(GetMeasures.this, connect.class);
                                        startActivity(intent);
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        }
                    }
                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {

                    try {
                        // Waits 300 ms on the main thread before writing the notify-enable
                        // command.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    sendNotifyEnable();
                    statusLabel.setText(getString(R.string.synchronize_initializing));
                } else if ("PACKAGE_RECIEVED".equals(action)) {
                    // nothing to do for this action
                }
            } catch (Exception e) {
                e.printStackTrace();
                globalVariables.showError(GetMeasures.this, e.getLocalizedMessage());
            }
        }

    };

    // Returns 1 when both versions are written identically, otherwise -1, 0 or 1 by numeric comparison.
    public int compareVersions(String version1, String version2) {
        // Splits both versions on dots. For example, "1.1" and "1.1.0" give length 3; at i=2 only
        // the second has a part, and it is 0, so the result is 0. A non-numeric part throws
        // NumberFormatException.
        String[] levels1 = version1.split("\\.");
        String[] levels2 = version2.split("\\.");

        int length = Math.max(levels1.length, levels2.length);
        if(version1.equals(version2)){
            return 1;
        } else {
            for (int i = 0; i < length; i++) {
                if (i < levels1.length && i < levels2.length) {
                    if (Integer.parseInt(levels1[i]) < Integer.parseInt(levels2[i]))
                        return -1;
                    if (Integer.parseInt(levels1[i]) > Integer.parseInt(levels2[i]))
                        return 1;
                } else if (i < levels1.length) {
                    if (Integer.parseInt(levels1[i]) != 0)
                        return 1;
                } else if (i < levels2.length) {
                    if (Integer.parseInt(levels2[i]) != 0)
                        return -1;
                }
            }
            return 0;
        }
    }

    /**
     * Writes the token acknowledgement as a header followed by a body. Each write is preceded by a
     * 100 ms sleep, and failures are printed rather than thrown.
     */
    public void sendReceivedAck() {
        try {
            Thread.sleep(100);
            byte[] dowloandRecievedHeader = {00, (byte) 14, (byte) 01, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00};
            writeCharacteristic.setValue(dowloandRecievedHeader);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            byte[] randomTokenBody = {(byte) 14, (byte) 01, (byte) 00, (byte) 01};
            writeCharacteristic.setValue(randomTokenBody);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

     /**
      * Writes the notify-enable command as a header followed by a body, with the same 100 ms
      * spacing. It needs writeCharacteristic to have been found first.
      */
     public void sendNotifyEnable() {
        try {
            Thread.sleep(100);
            byte[] notifyCommandHeader = {00, (byte) 05, (byte) 01, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00, (byte) 00};
            writeCharacteristic.setValue(notifyCommandHeader);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            byte[] notifyCommandBody = {(byte) 05, (byte) 01, (byte) 00, (byte) 01};
            writeCharacteristic.setValue(notifyCommandBody);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called after every change to deviceIndex and before scanning or connecting, since
     * deviceAddress is refreshed only here. An out-of-range index throws JSONException, which is
     * printed and leaves the previous address in place.
     */
    public void showCurrentDevice() {
        try {

            deviceAddress =  globalVariables.getData().getJSONArray("jsonImage").getJSONObject(deviceIndex).getString("address");
            String deviceName = globalVariables.getData().getJSONArray("jsonImage").getJSONObject(deviceIndex).getString("name");

            statusLabel.setText(getString(R.string.wegsync_searching) + ": " + deviceName);
            System.out.println(globalVariables.getData().getJSONArray("jsonImage").getJSONObject(deviceIndex));
            if(syncMode){
                System.out.println("deviceIndex: " + deviceIndex);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }




    /**
     * The body is the hex prefix "060100" followed by the token, so the token must be a hex string
     * of even length.
     */
    public void sendRandomToken(String token) {
        try {
            Thread.sleep(100);
            byte[] randomTokenHeader = {00, (byte) 06, (byte) 16, (byte) 00, (byte) 01, (byte) 00, (byte) 00, (byte) 00, (byte) 00};
            writeCharacteristic.setValue(randomTokenHeader);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            byte[] randomTokenBody = hexToBytes("060100" + token);
            writeCharacteristic.setValue(randomTokenBody);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Converts a hex string into bytes, two characters per byte.
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * These six action strings must match the ones the bluetooth service broadcasts. Any other
     * action never reaches gattReceiver.
     */
    private static IntentFilter createGattIntentFilter() {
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
     * Only builds the task, and the caller schedules it. When it fires it cancels the timer and
     * broadcasts ACTION_GATT_DISCONNECTED through the service, so the reconnect branch runs if the
     * connection is armed.
     */
    public void createDiscoveryTimeout(){
        discoveryTimeoutTask = new TimerTask() {
            @Override
            public void run() {

                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            if (discoveryTimer != null) {
                                discoveryTimer.cancel();
                                discoveryTimer = null;
                            }
                            bluetoothService.broadcastUpdate("ACTION_GATT_DISCONNECTED");
                            Log.e("Erro", "Erro ao buscar servi\u00e7os e caracter\u00edsticas");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Matches every characteristic against two fixed UUIDs. A match is stored in the field and in
     * globalVariables, and notifications are enabled on the notify match. If either is absent, its
     * field keeps its previous value.
     */
    private void setupCharacteristics(List<BluetoothGattService> supportedGattServices) {
        if (supportedGattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : supportedGattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                Log.d("Characteristics", "Characteristic found: " + uuid);

                // If the characteristic is the correct one, set it to be the Write characteristic.
                gattCharacteristic.getProperties();
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    writeCharacteristic = gattCharacteristic;
                    globalVariables.setWriteCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                // If the characteristic is the correct one, set it to be the Notify characteristic.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notifyCharacteristic = gattCharacteristic;
                    globalVariables.setNotifyCharacteristic(notifyCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");

                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }

            }
        }
    }

    /**
     * Both flags start false, so the run begins with the activation pass on device 0.
     * waitingForConnection starts true, so an early drop reconnects.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.get_measures);

        getSupportActionBar().setElevation(0);

        masterMode = false;
        syncMode = false;
        globalVariables = (global_variables) getApplication();
        API.init(this);
        statusLabel = (TextView) findViewById(R.id.downloadDetailsLabel);
        progressView = (DonutProgress) findViewById(R.id.donut_progress);
        progressView.setDonut_progress("0");
        progressView.setText(getString(R.string.synchronize_connecting));

        globalVariables.getData();
        deviceIndex = 0;

        waitingForConnection = true;

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        new Handler();
        WegnologyUploader.getInstance(this);

        // BIND_AUTO_CREATE creates the service if needed. The first connect happens in
        // onServiceConnected.
        bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        optionsMenu = menu;
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.synchronize_menu, menu);

        // The first item of the inflated menu is hidden.
        MenuItem searchItem = menu.getItem(0);
        searchItem.setVisible(false);

        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // After onPause has run, bluetoothService is null, so neither the scan stop nor the unbind
        // happens here.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(scanCallback);

            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        // The action bar's home button goes through the same teardown as the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onBackPressed() {

        // Does not call super: it closes the link, unregisters the receiver, stops scanning and
        // opens SelectDevices. A failure in these steps is only logged.
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.close();
            }
            LocalBroadcastManager.getInstance(GetMeasures.this).unregisterReceiver(gattReceiver);

            bluetoothAdapter.stopLeScan(scanCallback);

            Intent intent = new Intent(GetMeasures.this, SelectDevices.class);
            startActivity(intent);
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The receiver is unregistered first, so no broadcast arrives while the service is being
        // torn down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);

        // Pausing tears down the connection and the binding, and sets bluetoothService to null.
        // onResume binds again.
        if (bluetoothService != null) {
            // After disconnect and close, bluetoothService is set to null before unbinding.
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(scanCallback);
            unbindService(serviceConnection);
            serviceUnbound = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Each resume starts fresh collections while deviceIndex keeps its value, so pausing
            // mid-run discards the values already collected.
            syncPayload = new JSONObject();
            odrValues = new ArrayList<>();
            tickValues = new ArrayList<>();
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createGattIntentFilter());
            // Rebinds only after onPause has unbound. The new binding reconnects to the current
            // deviceIndex through onServiceConnected.
            if (serviceUnbound) {
                serviceUnbound = false;
                bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
