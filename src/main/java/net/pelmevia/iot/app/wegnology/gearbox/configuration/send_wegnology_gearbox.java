/*
 * Runs the Bluetooth LE setup of a gearbox sensor and then registers it with the cloud API,
 * showing progress on a donut view. onCreate binds the local bluetooth service, and onResume
 * registers a local broadcast receiver and loads the shared JSON with the device and asset data.
 * The service connection connects to the stored address. GATT events drive a chain of commands,
 * each written only after the previous reply arrives: firmware, then an optional random token,
 * device id, nickname, UTC date and four gearbox data blocks. The last reply starts
 * syncConfiguration, which uploads the device record, and a status-config command ends the flow on
 * a success screen. Three timers watch service discovery, a lost connection and firmware polling,
 * and boolean fields shared by the receiver, the API callbacks and the lifecycle methods decide
 * whether to reconnect, re-register or upload again.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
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
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.generic_configuration.generic_finish;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class send_wegnology_gearbox extends AppCompatActivity {

    /**
     * Set by findCharacteristics once services are discovered; every request and send method
     * writes its command through it, so none of them can run before discovery has completed.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The characteristic on which notifications are enabled; replies from the device reach this
     * activity only as ACTION_DATA_AVAILABLE broadcasts with extras.
     */
    BluetoothGattCharacteristic notifyCharacteristic;
    public bluetooth bluetoothService;
    /**
     * discoveryTimer repeats every 3 s after a connection until services are found,
     * lostBluetoothTimer fires after 60 s without a connection, and firmwareTimer polls the
     * firmware every 20 s during the upload. Every cancel site also nulls the field so the null
     * checks stay accurate.
     */
    Timer discoveryTimer, lostBluetoothTimer, firmwareTimer;
    String firmwareVersion, hardwareVersion;
    /**
     * Created on the UI thread, so TimerTask bodies, which run on timer threads, post their work
     * here to touch views, dialogs and the Bluetooth fields on the UI thread.
     */
    final Handler handler = new Handler();
    TimerTask discoveryTask, lostBluetoothTask, firmwareTask;
    /**
     * Set just before each periodic firmware poll so that the receiver drops the next fwVersion
     * reply instead of restarting the whole command chain; it is cleared when that reply arrives
     * or when an upload succeeds.
     */
    boolean firmwareRequested = false;
    /**
     * Checked by the disconnect branch of the receiver. syncConfiguration clears it while it
     * builds and issues the upload request, so a disconnect during that time closes the link
     * without reconnecting.
     */
    boolean reconnectEnabled = true;
    /**
     * True whenever the receiver has been unregistered or the GATT closed. A successful upload
     * then registers the receiver again and reconnects before writing the final command.
     */
    boolean receiverNeedsRegistration = true;
    /**
     * Counts disconnect events for the whole life of the activity and is shown in the progress
     * text; it is never reset.
     */
    int reconnectCount = 0;
    /**
     * Ensures that syncConfiguration uploads only once per visible session. onResume clears it,
     * and onStop and onDestroy set it so that a late reply cannot start an upload.
     */
    boolean syncStarted = false;
    DonutProgress donutProgress;
    global_variables globalVariables;
    /**
     * The application-wide JSON returned by globalVariables.getJsonData(), reloaded on every
     * onResume; it holds the device, its thresholds, the address and the optional edit, replace
     * and disable keys.
     */
    JSONObject deviceJson;
    /**
     * The "asset" object of deviceJson; its "tags" hold the gearbox geometry and motor data read
     * by the four sendGearboxData methods.
     */
    JSONObject assetJson;
    String deviceAddress;

    /**
     * Gets the bluetooth service once bindService in onCreate completes and starts the first
     * connection; the receiver then takes over on GATT events.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            // If initialize reports false, the activity is asked to finish.
            if (!bluetoothService.initialize()) {
                finish();
            }

            // The address comes from deviceJson, which onResume fills. If the key is missing, the
            // JSONException is swallowed and null is passed to connect.
            String address = null;
            try {
                address = deviceJson.getString("deviceAddress");
            } catch (JSONException e) {
            }
            bluetoothService.connect(address);
            // The receiver was registered in onResume and a connection is now pending, so a later
            // successful upload must not register it a second time.
            receiverNeedsRegistration = false;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Dispatches every GATT and data event of the bluetooth service. Each ACTION_DATA_AVAILABLE
     * reply triggers the next command, which makes the chain fully event-driven: no step runs
     * unless the device answered the previous one.
     */
    private final BroadcastReceiver gattEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connected: a fresh 3 s discovery watchdog replaces any old one, so only one can run.
            // The lost-connection timer is stopped because a link was reached.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                if (discoveryTimer != null) {
                    discoveryTimer.cancel();
                }
                discoveryTimer = new Timer();
                createDiscoveryTimeoutTask();
                discoveryTimer.schedule(discoveryTask, 3000, 3000);
                if (lostBluetoothTimer != null) {
                    lostBluetoothTimer.cancel();
                    lostBluetoothTimer = null;
                }
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Disconnected: the GATT is closed and the receiver is unregistered. If
                // reconnecting is allowed, the receiver is registered again and a new connect is
                // issued. The discovery watchdog also ends up here, through a synthetic disconnect
                // broadcast.
                receiverNeedsRegistration = true;
                reconnectCount++;
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                LocalBroadcastManager.getInstance(send_wegnology_gearbox.this).unregisterReceiver(gattEventReceiver);
                if (reconnectEnabled) {
                    // For example, the third disconnect shows the connecting text followed by "
                    // (3)".
                    String txt = getString(R.string.connecting) + " (" + reconnectCount + ")";
                    donutProgress.setText(txt);
                    LocalBroadcastManager.getInstance(send_wegnology_gearbox.this).registerReceiver(gattEventReceiver, createGattIntentFilter());
                    bluetoothService.connect(deviceAddress);
                    Log.e("CONNECTION", "RECONNECT");
                    receiverNeedsRegistration = false;

                } else {
                    Log.e("CONNECTION", "DICONNECTED");
                }

            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Services found in time, so the watchdog is stopped before the characteristics
                // are looked up.
                if (discoveryTimer != null) {
                    discoveryTimer.cancel();
                    discoveryTimer = null;
                }

                findCharacteristics(bluetoothService.getSupportedGattServices());

            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // Each reply carries one identifying extra, and the branches test them in order,
                // so the first non-null one wins. The chain is: fwVersion, then randomToken and
                // recievedRandomToken when the tier is non-zero, then deviceId, recievedNickname,
                // recievedUTCDate, recievedGearboxData1 to 4 and finally recievedStatusConfig.
                if (intent.getStringExtra("deviceId") != null) {
                    try {
                        // The device id is stored in the shared JSON, where syncConfiguration
                        // later reads it as the serial number.
                        globalVariables.putString("deviceId", intent.getStringExtra("deviceId"));
                        Log.d("receivedDeviceId: ", "ok");
                        sendNickname();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("randomToken") != null) {
                    // Challenge response: the native value and the device's random token are
                    // concatenated, hashed with md5Hex and written back with sendRandomToken.
                    String token = globalVariables.getNativeValue() + intent.getStringExtra("randomToken");
                    Log.d("randomToken: ", "ok");
                    sendRandomToken(globalVariables.md5Hex(token));

                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    Log.d("receivedRandomToken: ", "ok");
                    requestDeviceId();
                } else if (intent.getStringExtra("recievedNickname") != null) {
                    Log.d("receivedNickname: ", "sendUTC");
                    sendUtcDate();

                } else if (intent.getStringExtra("recievedUTCDate") != null) {
                    Log.d("receivedUTCDate: ", "ok");
                    sendGearboxData1();
                } else if (intent.getStringExtra("recievedGearboxData1") != null) {
                    Log.d("receivedMotordata1: ", "sendGearboxData2");
                    sendGearboxData2();
                } else if (intent.getStringExtra("recievedGearboxData2") != null) {
                    sendGearboxData3();
                } else if (intent.getStringExtra("recievedGearboxData3") != null) {
                    sendGearboxData4();
                } else if (intent.getStringExtra("recievedGearboxData4") != null) {
                    syncConfiguration();

                } else if (intent.getStringExtra("fwVersion") != null) {
                    // A reply to the 20 s firmware poll is consumed here and does not restart the
                    // chain; the flag is cleared so that the next unsolicited reply is processed.
                    if (firmwareRequested == true) {
                        // Ignora
                        firmwareRequested = false;
                        return;
                    } else { // Caso contrário, processa o firmware
                        firmwareVersion = intent.getStringExtra("fwVersion");
                        hardwareVersion = intent.getStringExtra("hwVersion");
                        try {
                            Log.d("fwVersion: ", firmwareVersion);
                            globalVariables.putString("fwVersion", firmwareVersion);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // isOlderThan21 must return true for the chain to continue. Otherwise a
                        // compatibility error dialog is shown, the progress view is reset, and no
                        // further command is written.
                        boolean isOlder = globalVariables.isOlderThan21(intent.getStringExtra("fwVersion"));
                        if (!isOlder) {
                            globalVariables.showErrorDialog(
                                    send_wegnology_gearbox.this,
                                    getString(R.string.synchronize_error_compatibility)
                            );
                            donutProgress.setText("Ops");
                            donutProgress.setDonut_progress("0");
                            return;
                        }

                        // A non-zero tier makes the device require the token exchange before it
                        // hands out its id; tier 0 asks for the id straight away.
                        int tier = globalVariables.getVersionTier(firmwareVersion);
                        if (tier != 0) {
                            // Se tier diferente 0 solicita token
                            requestRandomToken();
                        } else {
                            // Se tier igual a 0 solicita device id
                            requestDeviceId();
                        }
                    }

                } else if (intent.getStringExtra("recievedStatusConfig") != null) {
                    // Final acknowledgement of the status-config command. Either branch opens
                    // generic_finish.
                    Intent intent2;
                    if (deviceJson.isNull("editDevice")) {
                        intent2 = new Intent(send_wegnology_gearbox.this, generic_finish.class);
                    } else {
                        intent2 = new Intent(send_wegnology_gearbox.this, generic_finish.class);
                    }
                    startActivity(intent2);
                }

            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                // Notifications are now active. The UI thread pauses for 500 ms before the first
                // command of the chain, the firmware request, is written.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                requestFirmware();
            }
        }
    };

    /**
     * Scans every characteristic of every discovered service and keeps the ones whose UUID equals
     * the write or the notify constant. UUID.fromString parses hex in either case, so the
     * differing letter case of the two literals does not affect matching. If no match is found,
     * the fields keep their previous values.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        List<BluetoothGattCharacteristic> gattCharacteristics;

        // A null service list leaves both characteristics untouched.
        if (gattServices == null) {
            return;
        }
        for (BluetoothGattService gattService : gattServices) {
            gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notifyCharacteristic = gattCharacteristic;
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }

    // Helper method to create a threshold attribute
    private JSONObject buildThresholdAttribute(String code, String thldWUP, String thldCUP, String maxLimit, String minLimit, String unit) {
        // Builds {"name": code, "attributeTags": {...}}, with all tag values stored as strings. If
        // anything throws, the error is reported and null is returned.
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject attributeTags = new JSONObject();

            // Basic attribute data
            jsonObject.put("name", code);

            // Attribute tags
            attributeTags.put("thldWUP", thldWUP);

            // If not "NOCRITICAL" then add critical condition
            if (!thldCUP.equals("NOCRITICAL")) {
                // The "NOCRITICAL" value means that the attribute has only a warning threshold, so
                // the thldCUP tag is left out entirely.
                attributeTags.put("thldCUP", thldCUP);
            }
            attributeTags.put("unit", unit);
            // These tags are the same for every attribute: thresholds enabled, a sample count of
            // "1", and event registration and critical alert reset off.
            attributeTags.put("thldEna", "true");
            attributeTags.put("thldRegEve", "false");
            attributeTags.put("thldResAleCriGen", "false");
            attributeTags.put("thldSam", "1");

            // Add the tags to JSON
            jsonObject.put("attributeTags", attributeTags);

            return jsonObject;
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString());
        }
        return null;
    }

    // Helper method to build the array based on the input and maintain the current order
    private JSONArray buildThresholdArray() {
        // Produces the four threshold attributes in a fixed order: velX, velY, velZ and
        // temperatureB. velY reads the radialY keys and velZ the radialX keys. A missing key in
        // device.thresholds throws, so the error is reported and null is returned.
        try {
            JSONObject jsonObject = deviceJson.getJSONObject("device");

            JSONObject thresholds = jsonObject.getJSONObject("thresholds");
            JSONArray result = new JSONArray();

            result.put(buildThresholdAttribute(
                    "velX",
                    thresholds.getString("axialVibrationAlert"),
                    thresholds.getString("axialVibrationCritical"),
                    "35",
                    "0",
                    this.getString(R.string.mms)
            ));
            result.put(buildThresholdAttribute(
                    "velY",
                    thresholds.getString("radialYVibrationAlert"),
                    thresholds.getString("radialYVibrationCritical"),
                    "35",
                    "0",
                    this.getString(R.string.mms)
            ));
            result.put(buildThresholdAttribute(
                    "velZ",
                    thresholds.getString("radialXVibrationAlert"),
                    thresholds.getString("radialXVibrationCritical"),
                    "35",
                    "0",
                    this.getString(R.string.mms)
            ));
            result.put(buildThresholdAttribute(
                    "temperatureB",
                    thresholds.getString("maximumTemperatureAlertCondition"),
                    thresholds.getString("maximumTemperatureCriticalCondition"),
                    "135",
                    "-40",
                    "ºC"
            ));

            return result;
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString());
        }
        return null;
    }

    /**
     * Convert Hex String to byte Array
     *
     * @param s String
     * @return the decoded bytes
     */
    public static byte[] hexToBytes(String s) {
        // Turns each pair of hex characters into one byte, for example "0aff" into {0x0A, 0xFF}.
        // An odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException. A non-hex
        // character gives -1 from Character.digit and silently produces a wrong byte: "g0" becomes
        // (-1 << 4) + 0 = -16, which is 0xF0.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // For "a5": (10 << 4) + 5 = 165, which the cast turns into the byte -91 (0xA5).
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * The actions listed here must match the branches in gattEventReceiver; an event not listed is
     * never delivered.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");

        return intentFilter;
    }

    /**
     * Used instead of the direct status-config write when the shared JSON has "isReplace". The
     * record whose id is stored under "disableDevice" gets the tag enabled="false". Only a 200
     * response goes on to send the final status-config command.
     */
    public void disableDevice() {
        try {
            final JSONObject parameters = new JSONObject();
            JSONObject tags = new JSONObject();

            tags.put("enabled", "false");
            parameters.put("tags", tags);

            API.getInstance2().updateDeviceRecord(parameters, deviceJson.getString("disableDevice"), new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        int status = response.getInt("statusCode");

                        if (status == 200) {
                            donutProgress.setDonut_progress("100");

                            firmwareRequested = false;

                            if (firmwareTimer != null) {
                                firmwareTimer.cancel();
                                firmwareTimer = null;
                            }

                            // The status-config command is the command code plus one byte 01; its
                            // acknowledgement, recievedStatusConfig, opens the finish screen.
                            byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("sendStatusConfig", "") + "01");
                            writeCharacteristic.setValue(command);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } else if (status == 401) {
                            // A 401 status sends the user back to the welcome screen.
                            Intent i = new Intent(send_wegnology_gearbox.this, welcome.class);
                            startActivity(i);
                        } else {
                            handler.removeCallbacksAndMessages(null);

                            donutProgress.setText("Ops");
                            donutProgress.setDonut_progress("0");

                            String error = getString(R.string.error) + " " +
                                    response.getString("statusCode") + "-" +
                                    response.getString("function") + ": " +
                                    getString(R.string.erroriot) + " DeviceId: " + deviceJson.getString("deviceId");
                            globalVariables.showErrorDialog(send_wegnology_gearbox.this, error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariables.reportError(send_wegnology_gearbox.this, e.toString());
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            globalVariables.reportError(this, e.toString());
        }
    }

    /**
     * Writes only the command code. The reply arrives later as a deviceId extra, which leads to
     * sendNickname.
     */
    public void requestDeviceId() {
        byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("getDeviceId", ""));
        writeCharacteristic.setValue(command);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Also called by the firmware poll through the handler. The 100 ms sleep blocks whichever
     * thread calls it, which is the UI thread in both cases.
     */
    public void requestFirmware() {
        byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("getFirmware", ""));
        writeCharacteristic.setValue(command);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * The device answers with a randomToken extra, which the receiver hashes and returns through
     * sendRandomToken.
     */
    public void requestRandomToken() {
        byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("getRandomToken", ""));
        writeCharacteristic.setValue(command);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Scheduled by onResume to run after 60 s and cancelled when a connection is reached. If it
     * fires, an error dialog is shown, and its OK button returns to the thresholds screen. The
     * timer is cancelled inside the task, so the dialog appears at most once per timer.
     */
    public void createLostBluetoothTask() {
        lostBluetoothTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(send_wegnology_gearbox.this);
                        alertDialogBuilder.setTitle("Ops");
                        alertDialogBuilder
                                .setMessage(getString(R.string.syncconfig_lostbluetooth));
                        alertDialogBuilder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        Intent intent2 = new Intent(send_wegnology_gearbox.this,
                                                wegnology_gearbox_thesholds.class);
                                        startActivity(intent2);

                                    }
                                }
                        );
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();

                        if (lostBluetoothTimer != null) {
                            lostBluetoothTimer.cancel();
                            lostBluetoothTimer = null;
                        }
                    }
                });
            }
        };
    }

    public void syncConfiguration() {
        // Only clears the flag for the synchronous part below; it is set back to true once the
        // request has been issued, or it stays false if building the body throws.
        reconnectEnabled = false;

        // From now on the firmware is polled every 20 s, and firmwareRequested makes the receiver
        // ignore those replies. The timer stops when the upload succeeds or the activity stops.
        firmwareTimer = new Timer();
        createFirmwareTask();
        firmwareTimer.schedule(firmwareTask, 20000, 20000);
        globalVariables.checkTokenExpired(this);
        // A repeated data-4 acknowledgement still restarts the timer above, but it cannot start a
        // second upload.
        if (syncStarted == false) {
            syncStarted = true;




            try {
                // The same application JSON as deviceJson. deviceId and fwVersion were stored in
                // it earlier in the chain by the receiver.
                final JSONObject data = ((global_variables) getApplication()).getJsonData();

                final JSONObject params = new JSONObject();

                // Get parent
                JSONObject asset = data.getJSONObject("asset");
                String parentId = asset.getString("id");

                // Get basic info from data
                String deviceId = data.getString("deviceId");
                String fwVersion = data.getString("fwVersion");

                JSONObject jsonObject = data.getJSONObject("device");

                JSONObject tags = new JSONObject();

                // Do these not changes
                tags.put("deviceMode", "STANDARD");

                // These tags are fixed values. serialNumber takes the id that the device reported
                // during the chain.
                tags.put("fwVersion", fwVersion);
                tags.put("hwVersion", "1.0.0");
                tags.put("manufacturer", "ACME");
                tags.put("productModelId", "MCS005");
                tags.put("serialNumber", deviceId);
                tags.put("enabled", "true");

                // The position tag is sent only when the shared JSON holds a non-null
                // devicePosition.
                if (!globalVariables.getJsonData().isNull("devicePosition")) {
                    tags.put("position", globalVariables.getJsonData().getString("devicePosition"));
                }

                // If buildThresholdArray returned null, Android's JSONObject.put removes the key,
                // so the body is sent without attributes.
                params.put("attributes", buildThresholdArray());
                params.put("name", jsonObject.getString("name"));
                params.put("parent", parentId);
                params.put("tags", tags);

                donutProgress.setDonut_progress("70");
                donutProgress.setText(getString(R.string.syncconfig_sending));

                Log.e("body:", params.toString());
                // Response handling: 200 finishes the device step; 401 goes to the welcome screen;
                // 520 or 521 retry as a record update using the id in data.id; 528 shows a
                // customer error; any other status shows a generic error with the progress reset
                // to 0.
                API.getInstance2().updateDeviceById(params, "sensor_motorscan_gearbox ", new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject response) {
                        try {
                            int status = response.getInt("statusCode");
                            Log.e("code", "status:" + status);
                            if (status == 200) {

                                donutProgress.setDonut_progress("100");

                                // Reset flag to allow future firmware requests
                                firmwareRequested = false;


                                // Also stop the firmware timer
                                if (firmwareTimer != null) {
                                    firmwareTimer.cancel();
                                    firmwareTimer = null;
                                }

                                // A disconnect during the upload unregistered the receiver and
                                // closed the GATT, so both are restored before the final command
                                // is written.
                                if (receiverNeedsRegistration) {
                                    // Re-register receiver and reconnect Bluetooth
                                    LocalBroadcastManager.getInstance(send_wegnology_gearbox.this).registerReceiver(gattEventReceiver, createGattIntentFilter());
                                    bluetoothService.connect(deviceAddress);
                                }

                                // Without "isReplace", the status-config command goes out
                                // immediately. With it, disableDevice first disables the record
                                // stored under "disableDevice" and then sends the same command
                                // itself.
                                if (data.isNull("isReplace")) {
                                    byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("sendStatusConfig", "") + "01");
                                    writeCharacteristic.setValue(command);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                } else {
                                    disableDevice();
                                }

                            } else if (status == 401) {
                                Intent i = new Intent(send_wegnology_gearbox.this, welcome.class);
                                startActivity(i);
                            } else if ((status == 520) || (status == 521)) {

                                try {
                                    // For 520 and 521, the response carries the id of an existing
                                    // record, and the same params are sent to it with
                                    // updateDeviceRecord. Its callback mirrors the 200 and 401
                                    // handling of the first request.
                                    String id = response.getJSONObject("data").getString("id");

                                    API.getInstance2().updateDeviceRecord(params, id, new API.ResponseCallback<JSONObject>() {
                                        @Override
                                        public void onResult(JSONObject response) {
                                            try {
                                                int status = response.getInt("statusCode");

                                                if (status == 200) {
                                                    donutProgress.setDonut_progress("100");

                                                    // Reset flag to allow future firmware requests
                                                    firmwareRequested = false;


                                                    // Also stop the firmware timer
                                                    if (firmwareTimer != null) {
                                                        firmwareTimer.cancel();
                                                        firmwareTimer = null;
                                                    }

                                                    if (receiverNeedsRegistration) {
                                                        // Re-register receiver and reconnect Bluetooth
                                                        LocalBroadcastManager.getInstance(send_wegnology_gearbox.this).registerReceiver(gattEventReceiver, createGattIntentFilter());
                                                        bluetoothService.connect(deviceAddress);
                                                    }

                                                    if (data.isNull("isReplace")) {
                                                        byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("sendStatusConfig", "") + "01");
                                                        writeCharacteristic.setValue(command);
                                                        bluetoothService.writeCharacteristic(writeCharacteristic);
                                                    } else {
                                                        disableDevice();
                                                    }
                                                } else if (status == 401) {
                                                    Intent i = new Intent(send_wegnology_gearbox.this, welcome.class);
                                                    startActivity(i);
                                                } else {
                                                    handler.removeCallbacksAndMessages(null);

                                                    donutProgress.setText("Ops");
                                                    donutProgress.setDonut_progress("0");

                                                    // Here we show the device id (use data.getString("deviceId"))
                                                    String error = getString(R.string.error) + " " +
                                                            response.getString("statusCode") + "-" +
                                                            response.getString("function") + ": " +
                                                            getString(R.string.erroriot) + " DeviceId: " + data.getString("deviceId");
                                                    globalVariables.showErrorDialog(send_wegnology_gearbox.this, error);
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                                globalVariables.reportError(send_wegnology_gearbox.this, e.toString());
                                            }
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();

                                    // If data.id is missing or the retry cannot be issued, posted
                                    // handler work is dropped and the progress view shows the
                                    // failure.
                                    handler.removeCallbacksAndMessages(null);

                                    donutProgress.setText("Ops");
                                    donutProgress.setDonut_progress("0");

                                    globalVariables.reportError(send_wegnology_gearbox.this, e.toString());
                                }

                            } else if (status == 528) {
                                // The 528 error text uses the customer error string and includes
                                // the device id reported by the device.
                                handler.removeCallbacksAndMessages(null);

                                // Here we show the device id
                                String error = getString(R.string.error) + " " +
                                        response.getString("statusCode") + "-" +
                                        response.getString("function") + ": " +
                                        getString(R.string.syncconfig_errorcustomer) + " DeviceId: " + deviceId;
                                globalVariables.showErrorDialog(send_wegnology_gearbox.this, error);

                                donutProgress.setText("Ops");
                                donutProgress.setDonut_progress("0");
                            } else {
                                handler.removeCallbacksAndMessages(null);

                                donutProgress.setText("Ops");
                                donutProgress.setDonut_progress("0");

                                String error = getString(R.string.error) + " " +
                                        response.getString("statusCode") + "-" +
                                        response.getString("function") + ": " +
                                        getString(R.string.erroriot);
                                globalVariables.showErrorDialog(send_wegnology_gearbox.this, error);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globalVariables.reportError(send_wegnology_gearbox.this, e.toString());
                        }
                    }
                });
                // Reconnection is allowed again once the request has been issued.
                reconnectEnabled = true;
            } catch (Exception e) {
                e.printStackTrace();

                globalVariables.reportError(this, e.toString());
            }
        }
    }


    /**
     * Builds one frame: command code, stages, pinion1, gear1, pinion2, gear2, pinion3, gear3,
     * type, frame, motorSpeed and motorMaxSpeed (two bytes each), motorFedByInverter,
     * motorFrequency and motorPoles. Each tag is an array whose first element is used, and "-"
     * means unset, which is usually encoded as 0. Any parse failure is reported with " data1", and
     * nothing is written.
     */
    public void sendGearboxData1() {
        try {
            JSONObject tags = assetJson.getJSONObject("tags");

            String stages = "";
            String pinion1 = "";
            String gear1 = "";
            String pinion2 = "";
            String gear2 = "";
            String pinion3 = "";
            String gear3 = "";
            String type = "";
            String frame = "";
            String motorSpeed = "";
            String motorMaxSpeed = "";
            String motorFedByInverter = "";
            String motorFrequency = "";
            String motorPoles = "";

            // "%02x" pads to two digits, but a value above 255 yields three or more digits and
            // shifts every later field of the frame.
            stages = String.format("%02x", tags.getJSONArray("stages").getInt(0));

            // Convert to hex
            pinion1 = String.format("%02x", (tags.getJSONArray("pinion1").getString(0).equals("-") ? 0 : tags.getJSONArray("pinion1").getInt(0)));
            gear1 = String.format("%02x", (tags.getJSONArray("gear1").getString(0).equals("-") ? 0 : tags.getJSONArray("gear1").getInt(0)));
            pinion2 = String.format("%02x", (tags.getJSONArray("pinion2").getString(0).equals("-") ? 0 : tags.getJSONArray("pinion2").getInt(0)));
            gear2 = String.format("%02x", (tags.getJSONArray("gear2").getString(0).equals("-") ? 0 : tags.getJSONArray("gear2").getInt(0)));
            pinion3 = String.format("%02x", (tags.getJSONArray("pinion3").getString(0).equals("-") ? 0 : tags.getJSONArray("pinion3").getInt(0)));
            gear3 = String.format("%02x", (tags.getJSONArray("gear3").getString(0).equals("-") ? 0 : tags.getJSONArray("gear3").getInt(0)));
            // The type is sent as the hex of its UTF-8 bytes, so "A" becomes "41" and "AB" becomes
            // "4142"; a "-" becomes "00".
            type = tags.getJSONArray("type").getString(0).equals("-") ? "00" : String.format("%02x", new BigInteger(1, tags.getJSONArray("type").getString(0).getBytes("UTF8")));
            // The frame is parsed without a "-" check, so "-" throws NumberFormatException and the
            // frame is not sent.
            frame = String.format("%02x", Integer.parseInt(tags.getJSONArray("frame").getString(0)));
            // Four hex digits make two bytes; for example, 1750 becomes "06d6".
            motorSpeed = String.format("%04x", tags.getJSONArray("motorSpeed").getInt(0));
            // When the maximum speed is "-", the motor speed is sent in its place.
            motorMaxSpeed = String.format("%04x", (!tags.getJSONArray("motorMaxSpeed").getString(0).equals("-") ? Integer.parseInt(tags.getJSONArray("motorMaxSpeed").getString(0)) : Integer.parseInt(tags.getJSONArray("motorSpeed").getString(0))));
            motorFedByInverter = String.format("%02x", (tags.getJSONArray("motorFedByInverter").getString(0).equals("-") ? 0 : Integer.parseInt(tags.getJSONArray("motorFedByInverter").getString(0))));
            // Frequency and poles are sent only when motorFedByInverter is 0 or "-"; with an
            // inverter (for example "1"), both are sent as "00".
            motorFrequency = (tags.getJSONArray("motorFedByInverter").getString(0).equals("-") ? 0 : Integer.parseInt(tags.getJSONArray("motorFedByInverter").getString(0))) == 0 ? String.format("%02x", Integer.parseInt(tags.getJSONArray("motorFrequency").getString(0))) : "00";
            motorPoles = (tags.getJSONArray("motorFedByInverter").getString(0).equals("-") ? 0 : Integer.parseInt(tags.getJSONArray("motorFedByInverter").getString(0))) == 0 ? String.format("%02x", Integer.parseInt(tags.getJSONArray("motorPoles").getString(0))) : "00";

            // Concatenate text
            String text = globalVariables.getGearboxCommandCode("sendGearboxData1", "") +
                    stages + pinion1 + gear1 + pinion2 + gear2 + pinion3 + gear3 +
                    type + frame + motorSpeed +
                    motorMaxSpeed + motorFedByInverter + motorFrequency + motorPoles;

            byte[] command = hexToBytes(text);
            Log.d("gearboxData1: ", text);
            writeCharacteristic.setValue(command);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            // A 100 ms pause on the UI thread after the write.
            Thread.sleep(100);
        } catch (Exception e) {
            e.printStackTrace();
            globalVariables.reportError(this, e.toString() + " data1");
        }
    }

    /**
     * Eight gearmesh limits, each multiplied by 100, truncated by the int cast and written as two
     * bytes: "2.5" becomes 250, which is "00fa", and "0.019" becomes 1.9, which truncates to 1. A
     * value of 655.36 or more needs five hex digits and shifts the later fields.
     */
    public void sendGearboxData2() {
        try {
            JSONObject tags = assetJson.getJSONObject("tags");

            String gearmesh1Min = "";
            String gearmesh1Max = "";
            String gearmesh12Min = "";
            String gearmesh12Max = "";
            String gearmesh13Min = "";
            String gearmesh13Max = "";
            String gearmesh2Min = "";
            String gearmesh2Max = "";

            gearmesh1Min = String.format("%04x", (tags.getJSONArray("gearmesh1Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh1Min").getString(0)) * 100)));
            gearmesh1Max = String.format("%04x", (tags.getJSONArray("gearmesh1Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh1Max").getString(0)) * 100)));
            gearmesh12Min = String.format("%04x", (tags.getJSONArray("gearmesh12Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh12Min").getString(0)) * 100)));
            gearmesh12Max = String.format("%04x", (tags.getJSONArray("gearmesh12Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh12Max").getString(0)) * 100)));
            gearmesh13Min = String.format("%04x", (tags.getJSONArray("gearmesh13Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh13Min").getString(0)) * 100)));
            gearmesh13Max = String.format("%04x", (tags.getJSONArray("gearmesh13Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh13Max").getString(0)) * 100)));
            gearmesh2Min = String.format("%04x", (tags.getJSONArray("gearmesh2Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh2Min").getString(0)) * 100)));
            gearmesh2Max = String.format("%04x", (tags.getJSONArray("gearmesh2Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh2Max").getString(0)) * 100)));

            // Concatenate text
            String text = globalVariables.getGearboxCommandCode("sendGearboxData2", "") +
                    gearmesh1Min + gearmesh1Max + gearmesh12Min + gearmesh12Max +
                    gearmesh13Min + gearmesh13Max + gearmesh2Min + gearmesh2Max;

            byte[] command = hexToBytes(text);
            Log.d("gearboxData2: ", text);
            writeCharacteristic.setValue(command);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString() + " data2");
        }
    }

    /**
     * Same encoding as sendGearboxData2, for the next eight gearmesh limits. Its acknowledgement
     * leads to sendGearboxData4.
     */
    public void sendGearboxData3() {
        try {
            JSONObject tags = assetJson.getJSONObject("tags");

            String gearmesh22Min = "";
            String gearmesh22Max = "";
            String gearmesh23Min = "";
            String gearmesh23Max = "";
            String gearmesh3Min = "";
            String gearmesh3Max = "";
            String gearmesh32Min = "";
            String gearmesh32Max = "";

            gearmesh22Min = String.format("%04x", (tags.getJSONArray("gearmesh22Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh22Min").getString(0)) * 100)));
            gearmesh22Max = String.format("%04x", (tags.getJSONArray("gearmesh22Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh22Max").getString(0)) * 100)));
            gearmesh23Min = String.format("%04x", (tags.getJSONArray("gearmesh23Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh23Min").getString(0)) * 100)));
            gearmesh23Max = String.format("%04x", (tags.getJSONArray("gearmesh23Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh23Max").getString(0)) * 100)));
            gearmesh3Min = String.format("%04x", (tags.getJSONArray("gearmesh3Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh3Min").getString(0)) * 100)));
            gearmesh3Max = String.format("%04x", (tags.getJSONArray("gearmesh3Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh3Max").getString(0)) * 100)));
            gearmesh32Min = String.format("%04x", (tags.getJSONArray("gearmesh32Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh32Min").getString(0)) * 100)));
            gearmesh32Max = String.format("%04x", (tags.getJSONArray("gearmesh32Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh32Max").getString(0)) * 100)));

            // Concatenate text
            String text = globalVariables.getGearboxCommandCode("sendGearboxData3", "") +
                    gearmesh22Min + gearmesh22Max + gearmesh23Min + gearmesh23Max +
                    gearmesh3Min + gearmesh3Max + gearmesh32Min + gearmesh32Max;

            byte[] command = hexToBytes(text);
            Log.d("gearboxData3: ", text);
            writeCharacteristic.setValue(command);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString() + " data3");
        }
    }

    /**
     * Last block, with the two gearmesh33 limits. Its acknowledgement starts syncConfiguration.
     */
    public void sendGearboxData4() {
        try {
            JSONObject tags = assetJson.getJSONObject("tags");

            String gearmesh33Min = "";
            String gearmesh33Max = "";

            gearmesh33Min = String.format("%04x", (tags.getJSONArray("gearmesh33Min").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh33Min").getString(0)) * 100)));
            gearmesh33Max = String.format("%04x", (tags.getJSONArray("gearmesh33Max").getString(0).equals("-") ? 0 : (int) (Double.parseDouble(tags.getJSONArray("gearmesh33Max").getString(0)) * 100)));

            // Concatenate text
            String text = globalVariables.getGearboxCommandCode("sendGearboxData4", "") + gearmesh33Min + gearmesh33Max;

            byte[] command = hexToBytes(text);
            Log.d("gearboxData1: ", text);
            writeCharacteristic.setValue(command);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString() + " data4");
        }
    }


    /**
     * Sends the device name as a length byte followed by its UTF-8 bytes. For example, "Pump"
     * gives "50756d70" with length "04". An empty name makes BigInteger print "0", which is padded
     * to "00", so one zero byte is sent with length 1. A name over 255 bytes gives a three-digit
     * length.
     */
    public void sendNickname() {
        try {
            JSONObject jsonObject = deviceJson.getJSONObject("device");

            String deviceName = jsonObject.getString("name");

            String bString = String.format("%x", new BigInteger(1, deviceName.getBytes("UTF8")));

            // Pad to a whole number of bytes
            if (bString.length() % 2 != 0) {
                // BigInteger drops a leading zero nibble (for example, a first byte 0x09 prints as
                // "9"), so one "0" is added back to keep whole bytes.
                bString = "0" + bString;
            }

            int nameSize = (bString.length() / 2);
            byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("sendNickname", "") + String.format("%02x", nameSize) + bString);
            writeCharacteristic.setValue(command);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString() + " function nickname");
        }
    }

    public void sendRandomToken(String token) {
        // The token is the hex digest computed by the receiver and is appended after the command
        // code.
        byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("sendRandomToken", "") + token);
        writeCharacteristic.setValue(command);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the current GMT time as hour, minute, second, day, month, two-digit year and weekday.
     * The decimal digits are written as hex digits, so 14:05:09 becomes the bytes 0x14 0x05 0x09.
     */
    public void sendUtcDate() {
        // Get date
        // Gmt 0
        SimpleDateFormat simpleDateFormatYear = new SimpleDateFormat("yy");
        simpleDateFormatYear.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String yy = simpleDateFormatYear.format(now);

        SimpleDateFormat simpleDateFormatMonth = new SimpleDateFormat("MM");
        simpleDateFormatMonth.setTimeZone(TimeZone.getTimeZone("gmt"));
        String mm = simpleDateFormatMonth.format(now);

        SimpleDateFormat simpleDateFormatDay = new SimpleDateFormat("dd");
        simpleDateFormatDay.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dd = simpleDateFormatDay.format(now);

        SimpleDateFormat simpleDateFormatHour = new SimpleDateFormat("HH");
        simpleDateFormatHour.setTimeZone(TimeZone.getTimeZone("gmt"));
        String lloras = simpleDateFormatHour.format(now);

        SimpleDateFormat simpleDateFormatMinute = new SimpleDateFormat("mm");
        simpleDateFormatMinute.setTimeZone(TimeZone.getTimeZone("gmt"));
        String llminutes = simpleDateFormatMinute.format(now);

        SimpleDateFormat simpleDateFormatSecond = new SimpleDateFormat("ss");
        simpleDateFormatSecond.setTimeZone(TimeZone.getTimeZone("gmt"));
        String llseconds = simpleDateFormatSecond.format(now);

        // Gets day of week using the calendar so it considers the GMT locale
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("gmt"));

        // Calendar numbers Sunday 1 to Saturday 7. Sunday is remapped to 8 before subtracting 1,
        // so Monday becomes 1, Saturday 6 and Sunday 7.
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == 1) day = 8; // Sunday is number 8 and not number 1;
        day = day - 1; // Monday is 1 and Sunday is 7

        // The weekday is a single digit after "0", so it fills exactly one byte, 01 to 07.
        byte[] command = hexToBytes(globalVariables.getGearboxCommandCode("sendUTCDate", "") + lloras + llminutes + llseconds + dd + mm + yy + "0" + Integer.toString(day));
        writeCharacteristic.setValue(command);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each run marks the next fwVersion reply as a poll and then requests it, both on the UI
     * thread through the handler.
     */
    public void createFirmwareTask() {
        firmwareTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        firmwareRequested = true;
                        requestFirmware();  // Request firmware
                    }
                });
            }
        };
    }

    /**
     * If services are still undiscovered when it fires, the watchdog stops itself and asks the
     * service to broadcast ACTION_GATT_DISCONNECTED. The receiver's disconnect branch then closes
     * the GATT and reconnects if allowed.
     */
    public void createDiscoveryTimeoutTask() {
        discoveryTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (discoveryTimer != null) {
                            discoveryTimer.cancel();
                            discoveryTimer = null;
                        }

                        bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");

                        Log.e("Erro", "Erro ao buscar serviços e características");
                    }
                });
            }
        };
    }

    @Override
    public void onBackPressed() {

        // Every path opens the thresholds screen instead of the default back behavior.
        Intent intent = new Intent();

        try {
            if (globalVariables.getJsonData().has("isReplace")) {
                intent = new Intent(send_wegnology_gearbox.this, wegnology_gearbox_thesholds.class);
                startActivity(intent);
            } else {
                intent = new Intent(send_wegnology_gearbox.this, wegnology_gearbox_thesholds.class);
            }
            startActivity(intent);
        } catch (Exception e) {
            intent = new Intent(send_wegnology_gearbox.this, wegnology_gearbox_thesholds.class);
            startActivity(intent);
            e.printStackTrace();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only sets up the view and binds the service; the connection itself starts in
        // onServiceConnected or onResume.
        setContentView(R.layout.send_wegnology_gearbox);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) + "</font>"));

        // API must be initialized before syncConfiguration or disableDevice use getInstance2.
        API.initialize(this);

        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        donutProgress.setDonut_progress("0");
        donutProgress.setText(getString(R.string.syncconfig_connecting));

        globalVariables = ((global_variables) getApplication());

        // Bind to local service
        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        // BIND_AUTO_CREATE starts the service if needed; onServiceConnected arrives later and
        // issues the first connect.
        bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        syncStarted = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // bluetoothService is null if the binding never completed or the service disconnected, so
        // the GATT is closed only when it exists.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
        }

        unbindService(serviceConnection);

        receiverNeedsRegistration = true;

        if (lostBluetoothTimer != null) {
            lostBluetoothTimer.cancel();
            lostBluetoothTimer = null;
        }

        if (firmwareTimer != null) {
            firmwareTimer.cancel();
            firmwareTimer = null;
        }

        // Blocks any upload from a reply that arrives after destruction.
        syncStarted = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        int id = item.getItemId();
        // The action bar's Up button behaves like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on every resume and unregistered in onStop, so the receiver is active only
        // while the activity is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattEventReceiver, createGattIntentFilter());
        syncStarted = false;

        // The shared JSON is reloaded on every resume, so changes made by other screens are picked
        // up before reconnecting.
        deviceJson = globalVariables.getJsonData();

        try {
            // Only the device type checked here runs the Bluetooth flow; any other type is sent to
            // gearbox_update. A missing "currentDeviceType" throws and is only printed.
            if (deviceJson.getString("currentDeviceType").equals("MCS005")) {
                try {
                    assetJson = deviceJson.getJSONObject("asset");
                    deviceAddress = deviceJson.getString("deviceAddress");
                } catch (JSONException e) {

                }

                lostBluetoothTimer = new Timer();
                createLostBluetoothTask();
                // The first run comes 60 s after resume unless a GATT connection cancels it first.
                lostBluetoothTimer.schedule(lostBluetoothTask, 60000, 60000);

                // On the first resume the service is usually not bound yet, and onServiceConnected
                // connects instead; later resumes reconnect here directly.
                if (bluetoothService != null && deviceAddress != null) {
                    final boolean result = bluetoothService.connect(deviceAddress);
                    Log.d("connection", "Connect request result=" + result);
                }

                donutProgress.setDonut_progress("30");
                donutProgress.setText(getString(R.string.syncconfig_connecting));
            } else {
                Intent intent = new Intent(send_wegnology_gearbox.this, gearbox_update.class);
                startActivity(intent);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Mirrors onResume: the link is closed and the receiver unregistered, and
        // receiverNeedsRegistration tells a later successful upload to restore both.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();

            receiverNeedsRegistration = true;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattEventReceiver);

        if (lostBluetoothTimer != null) {
            lostBluetoothTimer.cancel();
            lostBluetoothTimer = null;
        }

        if (firmwareTimer != null) {
            firmwareTimer.cancel();
            firmwareTimer = null;
        }

        // Stops a late data-4 reply from starting an upload while the activity is hidden; onResume
        // clears the flag again.
        syncStarted = true;
    }
}
