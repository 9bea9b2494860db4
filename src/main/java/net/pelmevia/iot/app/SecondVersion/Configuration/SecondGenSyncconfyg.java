/*
 * Runs a Bluetooth LE configuration session with one sensor, then registers or updates that sensor
 * through the API. onResume starts an LE scan, and the scan callback looks for the address stored
 * in the global_variables config JSON. On a match it binds the bluetooth service and registers
 * gattReceiver, which reacts to each broadcast action the service sends. After service discovery
 * the write and notify characteristics are picked out, and each reply extra from the device
 * triggers the next two-packet write: token, time sync, activation, name, then the general and
 * specific configuration fetched from the API. The specific-configuration acknowledgement calls
 * createDevice or updateDevice, and a 200 reply from either closes the link and opens
 * SecondGenFinish.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every exchange with the sensor goes through the one writeCharacteristic object. Each step writes
 * its packets in order with a pause between them, and the next step starts only when gattReceiver
 * sees the matching reply extra.
 */
public class SecondGenSyncconfyg extends AppCompatActivity {

    /**
     * Taken from the system BluetoothManager in onCreate and used only to start and stop the LE
     * scan.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Targets the bluetooth service class; built in onCreate and bound only once the scan finds
     * the configured address.
     */
    Intent bluetoothIntent;
    private global_variables globalVars;
    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected, onPause and
     * onDestroy. The send methods dereference it without a null check, so a call while it is null
     * throws inside that method's own catch.
     */
    public bluetooth bluetoothService;
    /**
     * Assigned in setupCharacteristics. Every packet to the sensor is set on and written through
     * this object, so each setValue replaces the previous packet's bytes.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The characteristic on which setupCharacteristics enables notifications; it is also stored in
     * global_variables.
     */
    BluetoothGattCharacteristic notificationCharacteristic;
    public boolean deviceFound;
    /**
     * Replaced with an empty array on each disconnect-driven reconnect.
     */
    JSONArray pendingArray;
    /**
     * Created with the activity, so it posts to the thread that built the activity. The services
     * timeout runs through it, and several API error paths clear every pending post on it.
     */
    final Handler handler = new Handler();
    TextView statusText;
    /**
     * Read from the config in onCreate and read again on every scan result; used for both the
     * address match and each connect call.
     */
    String deviceAddress;
    /**
     * Cancelled and set to null both when the sensor is found and when the GATT link comes up, so
     * either event stops it.
     */
    Timer scanTimer;
    /**
     * Rebuilt by startServicesTimeout on every ACTION_GATT_CONNECTED; a timer only picks it up
     * when servicesTimer is null at that moment.
     */
    TimerTask servicesTimeoutTask;
    /**
     * Filled from the fwVersion reply before the time sync is sent, and later written into the
     * fwVersion tag by createDevice.
     */
    String firmwareVersion;
    /**
     * Increases by one for each disconnect handled while stopped is false and is shown in the
     * status text; no shown code lowers it.
     */
    int reconnectCount = 0;
    /**
     * Set from globalConfigSensor in a successful configuration response; createDevice copies it
     * into tags.config.
     */
    String globalConfig;
    /**
     * Non-null only while a services-discovery deadline is armed. Discovery, or the timeout task
     * itself, cancels it and sets it back to null.
     */
    Timer servicesTimer;

    /**
     * Scan results are ignored unless this is true. onResume sets it and a match clears it, so
     * results already queued on the UI thread after the match do nothing.
     */
    boolean scanActive = false;
    /**
     * While true, ACTION_GATT_DISCONNECTED does not trigger a reconnect.
     */
    boolean stopped = false;
    /**
     * Records a bindService call, so that onPause calls unbindService only for a binding this
     * activity made.
     */
    boolean serviceBound = false;


    /**
     * Receives the bound bluetooth service and starts the connection to deviceAddress as soon as
     * the service is ready.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to LocalBinder to reach the service instance directly; this works
            // only because the service runs in this process.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            bluetoothService.connect(deviceAddress);
        }

        // Called when the service process is lost, not on a normal unbind; later sends then find
        // bluetoothService null.
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };


    /**
     * Called for each advertisement seen during the scan. The work is moved to the UI thread
     * because it touches views and the fields that gattReceiver also uses.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    try {
                        System.out.println("lendo");
                        if (scanActive) {
                            // Builds a hex dump of the raw scan record that is only logged. It
                            // uses two lowercase digits per byte, so bytes 0x02 and 0x1A become
                            // "021a".
                            StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                            for (byte byteChar : scanRecord)
                                stringBuilder.append(String.format("%02x", byteChar));
                            try {
                                // If the config lacks deviceAddress, the exception is only printed
                                // and the previous value of deviceAddress stays in use for the
                                // match.
                                deviceAddress = globalVars.getConfigJSON().getString("deviceAddress");
                                System.out.println(deviceAddress);
                                System.out.println(device.getAddress());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (device.getAddress() != null) {
                                // String.equals compares the addresses exactly, including letter
                                // case, so the configured address must use the same format that
                                // BluetoothDevice.getAddress returns.
                                if (deviceAddress.equals(device.getAddress())) {
                                    String stringScanRecord = stringBuilder.toString();
                                    Log.d("SCANRECORD: ", stringScanRecord);
                                    if (scanTimer != null) {
                                        scanTimer.cancel();
                                        scanTimer = null;
                                    }

                                    statusText.setText(R.string.second_gen_syncconfig_finding_connecting);
                                    // Stops the scan and clears scanActive together, so later
                                    // callbacks cannot bind or register a second time.
                                    bluetoothAdapter.stopLeScan(scanCallback);
                                    scanActive = false;
                                    deviceFound = false;
                                    // BIND_AUTO_CREATE starts the service if it is not running.
                                    // onServiceConnected is delivered later and also calls connect
                                    // with the same address.
                                    bindService(bluetoothIntent, serviceConnection, BIND_AUTO_CREATE);
                                    serviceBound = true;
                                    // The receiver is registered before connect is called, so an
                                    // early ACTION_GATT_CONNECTED is not missed.
                                    LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).registerReceiver(gattReceiver, createGattIntentFilter());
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


    /**
     * Moves the session forward: each broadcast action, and for ACTION_DATA_AVAILABLE each reply
     * extra, starts the next step. Any exception raised here is shown to the user as an error
     * message.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            try {
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("Connected", "CONNECTED TO THE DEVICE");
                    // Builds the task that forces a reconnect if services are not discovered in
                    // time. The task is scheduled only if no services timer is running yet.
                    startServicesTimeout();
                    // The task's first run comes 3000 ms after connecting, and it cancels its own
                    // timer, so it fires at most once per arming. For example, if no
                    // ACTION_GATT_SERVICES_DISCOVERED arrives within 3 s, the task broadcasts a
                    // disconnect and the branch below reconnects with count 1.
                    if (servicesTimer == null) {
                        servicesTimer = new Timer();
                        servicesTimer.schedule(servicesTimeoutTask, 3000, 3000);
                    }
                    if (scanTimer != null) {
                        scanTimer.cancel();
                        scanTimer = null;
                    }
                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // A drop while not stopped leads to a close and a fresh connect; the link is
                    // never handed back to the scan.
                    if (!stopped) {
                        reconnectCount = reconnectCount + 1;
                        try {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.close();
                            }
                            pendingArray = new JSONArray();
                            // LocalBroadcastManager delivers once per registration, so
                            // unregistering before registering again keeps exactly one active
                            // registration of gattReceiver.
                            LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).registerReceiver(gattReceiver, createGattIntentFilter());
                            bluetoothService.connect(deviceAddress);
                            // For a second reconnect this shows the connecting string followed by
                            // " (2)".
                            String statusText = getString(R.string.connecting) + " (" + reconnectCount + ")";
                            SecondGenSyncconfyg.this.statusText.setText(statusText);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Log.e("CONNECTION", "RECONNECT");
                    }

                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Discovery arrived in time, so the pending forced disconnect is cancelled
                    // before the characteristics are searched.
                    if (servicesTimer != null) {
                        servicesTimer.cancel();
                        servicesTimer = null;
                    }
                    setupCharacteristics(bluetoothService.getSupportedGattServices());

                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                    // The extras are tested in this fixed order, and only the first one present is
                    // handled for each intent. The chain runs from fwVersion to time sync, UtcOk
                    // to activation, activationOk to name, nicknameOk to general configuration,
                    // generalConfOk to specific configuration, and specificConfOk to the API.
                    if (intent.getStringExtra("UtcOk") != null) {
                        // Removing the extra changes only this received intent object and has no
                        // effect on the device.
                        intent.removeExtra("UtcOk");
                        sendActivation();
                    } else if (intent.getStringExtra("activationOk") != null) {
                        intent.removeExtra("activationOk");
                        sendDeviceName();
                    } else if (intent.getStringExtra("generalConfOk") != null) {
                        intent.removeExtra("generalConfOk");
                        sendConfiguration("specific");
                    } else if (intent.getStringExtra("specificConfOk") != null) {
                        System.out.println("vai pra api");
                        intent.removeExtra("specificConfOk");
                        // The presence of editDeviceNewGen in the config, whatever its value,
                        // selects the update of an existing device over the creation of a new one.
                        if (globalVars.getConfigJSON().has("editDeviceNewGen")) {
                            updateDevice();
                        } else {
                            createDevice();
                        }
                    } else if (intent.getStringExtra("nicknameOk") != null) {
                        intent.removeExtra("nicknameOk");
                        sendConfiguration("general");

                    } else if (intent.getStringExtra("randomToken") != null) {
                        // The device's random value is appended to the stored token key before
                        // generateToken is called; sendToken then sends the result as hex.
                        String tokenUn = globalVars.getTokenKey() + intent.getStringExtra("randomToken");
                        Log.d("randomToken: ", "ok");
                        String token = globalVars.generateToken(tokenUn);
                        sendToken(token);

                    } else if (intent.getStringExtra("recievedRandomToken") != null) {
                        sendRandomTokenResponse();

                    } else if (intent.getStringExtra("fwVersion") != null) {
                        // Stored before sendTimeSync so that createDevice can tag the device with
                        // the version the sensor reported.
                        firmwareVersion = intent.getStringExtra("fwVersion");
                        sendTimeSync();
                    }
                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                    try {
                        // Waits 300 ms on the receiving thread before the notification request is
                        // written.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendNotificationRequest();

                } else if ("PACKAGE_RECIEVED".equals(action)) {

                }
            } catch (Exception e) {
                globalVars.showError(SecondGenSyncconfyg.this, e.getLocalizedMessage());
            }
        }
    };

    /**
     * The action strings must match, character for character, the actions the bluetooth service
     * broadcasts, including their spelling.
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
     * Scans every characteristic of every discovered service and keeps the two whose full UUIDs
     * match. A null list returns at once; if neither UUID is present, both fields keep their
     * earlier values.
     */
    private void setupCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;
        List<BluetoothGattService> serviceArrayList = gattServices;
        for (BluetoothGattService gattService : serviceArrayList) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                uuid = bluetoothGattCharacteristic.getUuid().toString();
                currentServiceData.put(
                        "NAME", "Device");
                currentServiceData.put(
                        "UUID", uuid);
                Log.d("Characteristics", "Characteristic found: " + uuid);

                int properties = bluetoothGattCharacteristic.getProperties();
                // UUID.equals compares the full 128-bit value, so a characteristic whose UUID
                // differs only in another part of the value is not picked.
                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    writeCharacteristic = bluetoothGattCharacteristic;
                    globalVars.setWriteCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (bluetoothGattCharacteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notificationCharacteristic = bluetoothGattCharacteristic;
                    globalVars.setNotificationCharacteristic(notificationCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Turns on notifications for this characteristic. The session continues when
                    // the receiver later sees NOTIFICATIONS_AVAILABLE.
                    bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
                }


            }
        }
    }


    /**
     * Called on UtcOk. It writes a header packet and then a short body packet; the device's
     * activationOk reply leads to sendDeviceName. Any failure is only printed, and the chain then
     * waits with no further step.
     */
    public void sendActivation() {
        try {
            statusText.setText(R.string.second_gen_syncconfig_finding_activating);
            // These pauses run on the calling thread, keeping 100 ms between the status update and
            // each of the two writes.
            Thread.sleep(100);
            byte[] one = hexToBytes("000101000100000000");
            writeCharacteristic.setValue(one);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            byte[] two = hexToBytes("01010001");
            writeCharacteristic.setValue(two);
            bluetoothService.writeCharacteristic(writeCharacteristic);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the create request from the config JSON, the reported firmware version and
     * globalConfig, then sends it with a recipe name chosen by device type. A 200 reply ends the
     * session, 520 or 521 falls back to updating the device id in the reply, and other codes show
     * an alert or open the welcome screen.
     */
    public void createDevice() {
        try {
            statusText.setText(getString(R.string.more_sending));
            JSONObject requestJSON = new JSONObject();
            JSONObject deviceJSON = globalVars.getConfigJSON();
            String deviceType = deviceJSON.getString("deviceType");
            requestJSON.put("name", deviceJSON.getString("deviceName"));
            // The asset id is written under both parentId and parent.
            requestJSON.put("parentId", deviceJSON.getJSONObject("asset").getString("id"));
            requestJSON.put("parent", deviceJSON.getJSONObject("asset").getString("id"));
            JSONObject tags = new JSONObject();
            tags.put("deviceMode", "STANDARD");
            tags.put("fwVersion", firmwareVersion);
            tags.put("hwVersion", "2.0.0");
            tags.put("manufacturer", "WEG");
            tags.put("serialNumber", deviceJSON.getString("deviceSerial"));
            tags.put("enabled", "true");
            tags.put("position", deviceJSON.getString("devicePosition"));
            tags.put("conf_AxisX", deviceJSON.getString("conf_AxisX"));
            tags.put("conf_AxisY", deviceJSON.getString("conf_AxisY"));
            tags.put("conf_AxisZ", deviceJSON.getString("conf_AxisZ"));
            // isNull is true for a missing key as well as for JSON null, so productId is optional
            // here.
            if (!deviceJSON.isNull("productId")) {
                tags.put("conf_productSerialNumber", deviceJSON.getString("productId"));
            }
            // The recipe is passed to the API as its own argument, apart from the DeviceRecipe
            // tag; each branch below sets both to the same value.
            String deviceRecipe = "sensor_wegscan100";
            if (deviceType.equals("MCS006")) {
                deviceRecipe = "sensor_wegscan100_motor";
                tags.put("DeviceRecipe", "sensor_wegscan100_motor");
                tags.put("productModelId", "MCS006");
            } else if (deviceType.equals("MCS008")) {
                tags.put("DeviceRecipe", "sensor_wegscan100_bearing");
                tags.put("productModelId", "MCS008");
                deviceRecipe = "sensor_wegscan100_bearing";
            } else {
                tags.put("DeviceRecipe", "sensor_wegscan100");
                tags.put("productModelId", "MCS007");
                if (deviceJSON.has("specificFrequencies")) {
                    if (deviceJSON.getJSONArray("specificFrequencies").length() > 0) {
                        JSONArray frequencies = deviceJSON.getJSONArray("specificFrequencies");
                        List<Integer> intFrequency = new ArrayList<>();
                        List<Integer> intDelta = new ArrayList<>();
                        for (int i = 0; i < (frequencies.length()); i++) {
                            intFrequency.add(frequencies.getJSONObject(i).getInt("frequency"));
                            intDelta.add(frequencies.getJSONObject(i).getInt("delta"));


                        }
                        // List.toString gives the stored format: entries {frequency 100, delta 5}
                        // and {frequency 250, delta 10} produce "[100, 250]" and "[5, 10]".
                        tags.put("vibrationBands", intFrequency + "");
                        tags.put("vibrationBandsDelta", (intDelta + ""));
                    } else {
                        // A present but empty array and a missing key both store the literal "[]".
                        tags.put("vibrationBands", ("[]"));
                        tags.put("vibrationBandsDelta", ("[]"));
                    }
                } else {
                    tags.put("vibrationBands", ("[]"));
                    tags.put("vibrationBandsDelta", ("[]"));
                }

                deviceRecipe = "sensor_wegscan100";
            }
            // If no configuration response carried globalConfigSensor, globalConfig is null;
            // org.json's put with a null value removes the key, so no config tag is sent.
            tags.put("config", globalConfig);
            tags.put("aqRate", deviceJSON.getString("aquisitionRate"));

            // buildAttributes has already shown its error when it returns null, so this only stops
            // the request.
            JSONArray attributes = buildAttributes();
            if (attributes == null) {
                return;
            }
            requestJSON.put("attributes", attributes);
            requestJSON.put("name", deviceJSON.getString("deviceName"));
            requestJSON.put("parent", deviceJSON.getJSONObject("asset").getString("id"));
            requestJSON.put("tags", tags);

            API.getInstance().createDevice(requestJSON, deviceRecipe, new API.ResponseListener<JSONObject>() {
                public void onResponse(JSONObject response) {

                    Intent intent;
                    try {
                        int statusCode = response.getInt("statusCode");
                        Log.e("code", "status:" + statusCode);
                        // On success the link is closed and the receiver removed before
                        // SecondGenFinish starts, so no later broadcast can trigger another step.
                        if (statusCode == 200) {
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).unregisterReceiver(gattReceiver);
                            globalVars.removeKey("isConfigNewGen");
                            intent = new Intent(SecondGenSyncconfyg.this, net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenFinish.class);
                            startActivity(intent);
                        } else if (statusCode == 520 || statusCode == 521) {

                            try {
                                requestJSON.getJSONObject("tags").put("enabled", "true");
                                API.getInstance().updateDevice(requestJSON, response.getJSONObject("data").getString("id"), new API.ResponseListener<JSONObject>() {
                                    public void onResponse(JSONObject response) {

                                        Intent intent;
                                        try {
                                            int statusCode = response.getInt("statusCode");
                                            if (statusCode == 200) {
                                                bluetoothService.disconnect();
                                                bluetoothService.close();
                                                LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).unregisterReceiver(gattReceiver);
                                                globalVars.removeKey("isConfigNewGen");
                                                intent = new Intent(SecondGenSyncconfyg.this, net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenFinish.class);
                                                startActivity(intent);
                                            } else if (statusCode == 401) {
                                                intent = new Intent(SecondGenSyncconfyg.this, welcome.class);
                                                startActivity(intent);
                                            } else {
                                                // Clears every pending post on the handler,
                                                // including a services-timeout runnable, before the
                                                // alert is shown.
                                                handler.removeCallbacksAndMessages(null);
                                                String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                                globalVars.showAlert(SecondGenSyncconfyg.this, message);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            globalVars.showError(SecondGenSyncconfyg.this, e.toString());
                                        }
                                    }
                                });

                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.removeCallbacksAndMessages(null);
                                globalVars.showError(SecondGenSyncconfyg.this, e.toString());

                            }
                        } else if (statusCode == 401) {
                            intent = new Intent(SecondGenSyncconfyg.this, welcome.class);
                            startActivity(intent);
                        } else if (statusCode == 403) {
                            handler.removeCallbacksAndMessages(null);
                            // The message has the form of the error string, the numeric code, a
                            // dash, the reply's function name, then the permission text, for
                            // example "<error> 403-<function>: <permission text>".
                            String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.errorpermission);
                            globalVars.showAlert(SecondGenSyncconfyg.this, message);
                        } else if (statusCode == 528) {
                            handler.removeCallbacksAndMessages(null);
                            String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.syncconfig_errorcustomer);
                            globalVars.showAlert(SecondGenSyncconfyg.this, message);
                        } else {
                            handler.removeCallbacksAndMessages(null);
                            String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                            globalVars.showAlert(SecondGenSyncconfyg.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVars.showError(SecondGenSyncconfyg.this, e.toString());
                    }

                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds five attributes: the three velocity axes, surface temperature and winding
     * temperature. Any exception is shown and returns null, and no device is created.
     */
    private JSONArray buildAttributes() {

        try {
            JSONObject deviceJSON = globalVars.getConfigJSON();
            // power and insulationClass are read from the first element of arrays in the asset's
            // tags; a missing key or empty array throws, which returns null.
            JSONObject tags = globalVars.getConfigJSON().getJSONObject("asset").getJSONObject("tags");
            double power = tags.getJSONArray("power").getDouble(0);
            String insulationClass = tags.getJSONArray("insulationClass").getString(0);
            JSONArray attributes = new JSONArray();
            JSONObject velX;
            JSONObject velY;
            JSONObject velZ;
            JSONObject surfaceTemp;
            JSONObject windingTemp;

            //velX
            String velXThldW = warningThreshold(power);
            String velXThldC = criticalThreshold(power);
            //velY
            String velYThldW = warningThreshold(power);
            String velYThldC = criticalThreshold(power);
            //velZ
            String velZThldW = warningThreshold(power);
            String velZThldC = criticalThreshold(power);

            String surfaceTempThldW = "50.000";
            String surfaceTempThldC = "75.000";


            // When isReplace is set, the previous device's velocity and surface-temperature
            // thresholds are copied by attribute name over the defaults; the winding threshold is
            // always recomputed.
            if (!deviceJSON.isNull("isReplace")) {
                JSONArray attributesOld = deviceJSON.getJSONObject("device").getJSONArray("attributes");
                for (int i = 0; i < attributesOld.length(); i++) {
                    JSONObject attr = attributesOld.getJSONObject(i);
                    String name = attr.getString("name");
                    if (name.equals("velX")) {
                        velXThldW = attr.getJSONObject("attributeTags").getString("thldWUP");
                        velXThldC = attr.getJSONObject("attributeTags").getString("thldCUP");
                    } else if (name.equals("velY")) {
                        velYThldW = attr.getJSONObject("attributeTags").getString("thldWUP");
                        velYThldC = attr.getJSONObject("attributeTags").getString("thldCUP");
                    } else if (name.equals("velZ")) {
                        velZThldW = attr.getJSONObject("attributeTags").getString("thldWUP");
                        velZThldC = attr.getJSONObject("attributeTags").getString("thldCUP");
                    } else if (name.equals("surfaceTemperature")) {
                        surfaceTempThldW = attr.getJSONObject("attributeTags").getString("thldWUP");
                        surfaceTempThldC = attr.getJSONObject("attributeTags").getString("thldCUP");
                    }
                }
            } else {
                surfaceTempThldC = "75.000";
            }

            velX = buildAttributeJson("velX", velXThldW, velXThldC, "35", "0", getString(R.string.mms));
            velY = buildAttributeJson("velY", velYThldW, velYThldC, "35", "0", getString(R.string.mms));
            velZ = buildAttributeJson("velZ", velZThldW, velZThldC, "35", "0", getString(R.string.mms));
            surfaceTemp = buildAttributeJson("surfaceTemperature", surfaceTempThldW, surfaceTempThldC, "135", "-40", "ºC");
            // The winding warning comes from the insulation class as a float, so class "F" gives
            // "155.0". NOCRITICAL makes buildAttributeJson leave out the critical threshold.
            windingTemp = buildAttributeJson("windingTemperature", String.valueOf(insulationClassLimit(insulationClass)), "NOCRITICAL", "200", "0", "ºC");
            attributes.put(velX);
            attributes.put(velY);
            attributes.put(velZ);
            attributes.put(surfaceTemp);
            attributes.put(windingTemp);

            return attributes;

        } catch (Exception e) {
            e.printStackTrace();
            globalVars.showError(SecondGenSyncconfyg.this, e.toString());
            return null;
        }

    }

    /**
     * Wraps one threshold pair in the attribute layout used by the API. thldCUP is left out when
     * it equals NOCRITICAL; the enable, event, reset and sample flags are fixed for every
     * attribute. On a JSON error it shows the error and returns null.
     */
    private JSONObject buildAttributeJson(String name, String thldWUP, String thldCUP, String desvio, String offset, String unit) {
        try {

            JSONObject attr = new JSONObject();
            JSONObject attrTags = new JSONObject();
            attr.put("name", name);
            attrTags.put("thldWUP", thldWUP);
            if (!thldCUP.equals("NOCRITICAL")) {
                attrTags.put("thldCUP", thldCUP);
            }

            attrTags.put("unit", unit);
            attrTags.put("thldEna", "true");
            attrTags.put("thldRegEve", "false");
            attrTags.put("thldResAleCriGen", "false");
            attrTags.put("thldSam", "1");

            attr.put("attributeTags", attrTags);

            return attr;

        } catch (Exception e) {
            globalVars.showError(this, e.toString());

            return null;
        }
    }

    /**
     * Asks the API for configuration bytes and writes them to the sensor. It is called with
     * "general" after nicknameOk and with "specific" after generalConfOk, and the device's reply
     * to each write continues the chain.
     */
    public void sendConfiguration(String type) {

        try {

            JSONObject requestJSON = new JSONObject();
            // A non-numeric acquisition rate makes parseInt throw, which is only printed, so no
            // request is sent and the session stops here.
            requestJSON.put("aquisitionRate", Integer.parseInt(globalVars.getConfigJSON().getString("aquisitionRate")));
            requestJSON.put("vibrationWakeUp", 0);
            requestJSON.put("vibrationWakeUpLimit", 0);
            requestJSON.put("action", type);
            requestJSON.put("assetId", globalVars.getConfigJSON().getJSONObject("asset").getString("id"));
            requestJSON.put("position", globalVars.getConfigJSON().getString("devicePosition"));
            String deviceType = globalVars.getConfigJSON().getString("deviceType");

            // Only a specific request for MCS007 carries kwargs; for other types the specific
            // request differs from the general one only in its action field.
            if (type.equals("specific")) {
                if (deviceType.equals("MCS007")) {
                    requestJSON.put("position", globalVars.getConfigJSON().getString("devicePosition"));
                    JSONObject kwargs = new JSONObject();
                    kwargs.put("vibrationODR", "27000");
                    kwargs.put("vibrationScale", "16");

                    // The advanced setup and banding list are added only when at least one
                    // frequency is configured; otherwise kwargs holds just the fixed vibration
                    // rate and scale.
                    if (globalVars.getConfigJSON().has("specificFrequencies") && globalVars.getConfigJSON().getJSONArray("specificFrequencies").length() > 0) {
                        JSONObject advancedSetup = new JSONObject();
                        advancedSetup.put("rmsAcc", 1);
                        advancedSetup.put("rmsVel", 1);
                        advancedSetup.put("temperature", 1);
                        advancedSetup.put("vibrationBandingIndex", 1);
                        advancedSetup.put("noiseBandingIndex", 0);
                        kwargs.put("advancedSetup", advancedSetup);


                        JSONArray frequencies = globalVars.getConfigJSON().getJSONArray("specificFrequencies");
                        JSONArray bandings = new JSONArray();
                        for (int i = 0; i < (frequencies.length()); i++) {
                            JSONObject obj = new JSONObject();
                            // Frequencies and deltas are sent as decimal strings, so frequency 120
                            // with delta 4 becomes {"freq":"120","delta":"4"}.
                            obj.put("freq", String.valueOf(frequencies.getJSONObject(i).getInt("frequency")));
                            obj.put("delta", String.valueOf(frequencies.getJSONObject(i).getInt("delta")));

                            bandings.put(obj);
                        }
                        kwargs.put("vibrationBanding", bandings);

                    }

                    requestJSON.put("kwargs", kwargs);

                }
            }
            API.getInstance().requestConfiguration(requestJSON, new API.ResponseListener<JSONObject>() {
                @Override
                public void onResponse(JSONObject api) {
                    try {
                        int code = api.getInt("statusCode");
                        if (code == 200) {

                            JSONObject json = api.getJSONObject("data");

                            System.out.println(json);
                            // globalConfig is replaced only when the response contains
                            // globalConfigSensor; otherwise it keeps the value from the earlier
                            // call.
                            if (json.has("globalConfigSensor")) {
                                globalConfig = json.getString("globalConfigSensor");
                            }

                            System.out.println(globalConfig);


                            // The header goes first, then after 100 ms one packet holding
                            // initConfiguration followed by configuration. Their combined hex must
                            // have an even length for hexToBytes.
                            byte[] header = hexToBytes(json.getString("header"));
                            writeCharacteristic.setValue(header);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                            Thread.sleep(100);

                            byte[] config = hexToBytes(json.getString("initConfiguration") + json.getString("configuration"));
                            writeCharacteristic.setValue(config);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } else {
                            String message = getString(R.string.error) + " " + api.getString("statusCode") + "-" + api.getString("function") + ": " + getString(R.string.erroriot);
                            globalVars.showAlert(SecondGenSyncconfyg.this, message);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a hex string into bytes, two digits per byte, high digit first: "0B01" becomes {0x0B,
     * 0x01}. An odd-length string throws StringIndexOutOfBoundsException on its last pair.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // The first digit is shifted four bits left and added to the second, so "e8" gives 14
            // * 16 + 8 = 232, stored as byte -24.
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Called when the recievedRandomToken extra arrives; it writes two fixed packets with a 100 ms
     * pause before each.
     */
    public void sendRandomTokenResponse() {
        try {
            Thread.sleep(100);

            byte[] one = hexToBytes("000e010001000000");
            writeCharacteristic.setValue(one);
            bluetoothService.writeCharacteristic(writeCharacteristic);


            Thread.sleep(100);
            byte[] two = hexToBytes("0e010001");
            writeCharacteristic.setValue(two);
            bluetoothService.writeCharacteristic(writeCharacteristic);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called 300 ms after NOTIFICATIONS_AVAILABLE; it writes two fixed packets 100 ms apart.
     */
    public void sendNotificationRequest() {
        try {
            byte[] one = hexToBytes("000501000100000000");
            writeCharacteristic.setValue(one);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            byte[] two = hexToBytes("05010001");
            writeCharacteristic.setValue(two);
            bluetoothService.writeCharacteristic(writeCharacteristic);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Power up to and including 300 gives 5.625, anything above gives 8.875. The two-decimal
     * format rounds half up, giving "5.63" or "8.88".
     */
    public String warningThreshold(double power) {
        double warning = 5.625;
        if (power <= 300) {
            warning = 5.625;
        } else {
            warning = 8.875;
        }
        // Locale.US keeps the decimal point a dot whatever the phone's locale is.
        return String.format(Locale.US, "%.02f", warning);
    }

    /**
     * Power up to and including 300 gives "8.88" (8.875 rounded half up), anything above gives
     * "13.75".
     */
    public String criticalThreshold(double power) {
        double critical = 8.875;
        if (power <= 300) {
            critical = 8.875;
        } else {
            critical = 13.75;
        }
        return String.format(Locale.US, "%.02f", critical);
    }


    /**
     * Maps the insulation class letters A, E, B, F and H to 105, 120, 130, 155 and 180. The match
     * is case-sensitive, and any other string, such as "f", falls back to 180.
     */
    public float insulationClassLimit(String insulationClass) {
        float windingTemp = 180;
        if (insulationClass.equals("A")) {
            windingTemp = 105;
        } else if (insulationClass.equals("E")) {
            windingTemp = 120;
        } else if (insulationClass.equals("B")) {
            windingTemp = 130;
        } else if (insulationClass.equals("F")) {
            windingTemp = 155;
        } else if (insulationClass.equals("H")) {
            windingTemp = 180;
        }
        return windingTemp;
    }

    /**
     * Called on activationOk. It writes a header packet and then the fixed prefix followed by the
     * UTF-8 name bytes; nicknameOk continues the chain. Errors are shown to the user.
     */
    public void sendDeviceName() {
        try {
            String name = globalVars.getConfigJSON().getString("deviceName");
            // A positive BigInteger prints the name's bytes as hex but drops one leading zero
            // digit, so a name whose first byte is below 0x10 gives an odd length. The check below
            // puts that zero back.
            String strHex = String.format("%x", new BigInteger(1, name.getBytes("UTF8")));
            String size;
            // For example, a first byte of 0x09 prints as "9...", which becomes "09..." and keeps
            // the byte pairs aligned for hexToBytes. An empty name gives "0", which is padded to
            // "00".
            if (strHex.length() % 2 != 0) {
                size = "0" + strHex;
            } else {
                size = strHex;
            }

            byte[] one = hexToBytes("000B0A0001000000");
            writeCharacteristic.setValue(one);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            byte[] two = hexToBytes("0B0100" + size);
            writeCharacteristic.setValue(two);
            bluetoothService.writeCharacteristic(writeCharacteristic);

        } catch (Exception e) {
            globalVars.showError(this, e.toString());

        }
    }

    public void sendToken(String token) {
        try {
            byte[] one = hexToBytes("000610000100000000");
            writeCharacteristic.setValue(one);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            // The token from generateToken is appended as hex, so it must have an even number of
            // digits for hexToBytes.
            byte[] two = hexToBytes("060100" + token);
            writeCharacteristic.setValue(two);
            bluetoothService.writeCharacteristic(writeCharacteristic);

        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * Called after fwVersion arrives; it writes the current UTC time to the sensor in two packets.
     * All fields come from the same Date, so they describe one instant, and UtcOk continues the
     * chain.
     */
    public void sendTimeSync() throws InterruptedException {
        SimpleDateFormat formatted = new SimpleDateFormat("yy");
        formatted.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String year = formatted.format(now);
        // The two-digit year is widened to four digits and written as four hex digits, so year
        // value 2030 becomes "07ee".
        String current2 = String.format("%04x", Integer.parseInt("20" + year));

        SimpleDateFormat formatted2 = new SimpleDateFormat("MM");
        formatted2.setTimeZone(TimeZone.getTimeZone("gmt"));

        String current3 = formatted2.format(now);
        // Each field becomes two hex digits: month "09" becomes "09" and month "12" becomes "0c".
        current3 = String.format("%02x", Integer.parseInt(current3));

        SimpleDateFormat formatted3 = new SimpleDateFormat("dd");
        formatted3.setTimeZone(TimeZone.getTimeZone("gmt"));

        String current4 = formatted3.format(now);
        current4 = String.format("%02x", Integer.parseInt(current4));

        SimpleDateFormat formatted4 = new SimpleDateFormat("HH");
        formatted4.setTimeZone(TimeZone.getTimeZone("gmt"));

        String current5 = formatted4.format(now);
        System.out.println(current5);
        current5 = String.format("%02x", Integer.parseInt(current5));

        SimpleDateFormat formatted5 = new SimpleDateFormat("mm");
        formatted5.setTimeZone(TimeZone.getTimeZone("gmt"));

        String current6 = formatted5.format(now);
        System.out.println(current6);
        current6 = String.format("%02x", Integer.parseInt(current6));

        SimpleDateFormat formatted6 = new SimpleDateFormat("ss");
        formatted6.setTimeZone(TimeZone.getTimeZone("gmt"));

        String current7 = formatted6.format(now);
        System.out.println(current7);
        current7 = String.format("%02x", Integer.parseInt(current7));

        Calendar cal = Calendar.getInstance();
        TimeZone gmt = TimeZone.getTimeZone("gmt");
        cal.setTimeZone(gmt);


        Thread.sleep(100);


        // A fixed header packet, sent 100 ms before the timestamp.
        byte[] firstTime = hexToBytes("000408000100000000");
        writeCharacteristic.setValue(firstTime);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        Thread.sleep(100);

        System.out.println(year);
        System.out.println(current2);

        // year is sent little-endian
        current2 = current2.substring(2, 3) + current2.substring(3) + current2.substring(0, 1) + current2.substring(1, 2);
        System.out.println(current2);

        // After the fixed prefix the order is day, month, two year bytes (so "07ee" is sent as
        // "ee07"), hour, minute, second. For example, day 5 and month 3 begin the fields with
        // "0503".
        byte[] secondTime = hexToBytes("04010001" + current4 + current3 + current2 + current5 + current6 + current7);
        writeCharacteristic.setValue(secondTime);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only builds the timeout task; the caller in the ACTION_GATT_CONNECTED branch decides whether
     * to schedule it.
     */
    public void startServicesTimeout() {
        servicesTimeoutTask = new TimerTask() {
            public void run() {
                // The timer thread hands the work to the handler, so the timer field and the
                // service are touched on the handler's thread.
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (servicesTimer != null) {
                                servicesTimer.cancel();
                                servicesTimer = null;
                            }
                            // The forced disconnect broadcast is handled by gattReceiver like a
                            // real drop, so it closes, reconnects and increases reconnectCount.
                            bluetoothService.broadcastUpdate("ACTION_GATT_DISCONNECTED");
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
     * super is never called: back closes the link when a service is bound, and goes to
     * SecondGenAquisitionRate.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.close();
            }
            // Removed even if the scan never registered it; LocalBroadcastManager ignores a
            // receiver it does not hold.
            LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).unregisterReceiver(gattReceiver);
            intent = new Intent(this, net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenAquisitionRate.class);
            startActivity(intent);
        } catch (Exception error) {
            Log.e("Exception", "Exception: " + error.getMessage());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_syncconfyg);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(0);
        actionBar.setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\"></font>"));
        // The Application object is the shared global_variables instance that holds the config
        // JSON and the tokens used by every step.
        this.globalVars = (global_variables) getApplication();
        // Initializes the API singleton before any request this screen makes through getInstance.
        API.init(this);
        statusText  = findViewById(R.id.spinnerText);
        JSONObject deviceJSON = globalVars.getConfigJSON();
        JSONObject asset = null;
        String deviceName = null;
        try {
            deviceName = deviceJSON.getString("deviceName");
            // A missing key is only printed, and deviceAddress is then taken from the config again
            // on each scan result.
            deviceAddress = deviceJSON.getString("deviceAddress");
            asset = deviceJSON.getJSONObject("device");
        } catch (Exception e) {
            e.printStackTrace();
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        Handler mHandler = new Handler();
        // Only prepared here; binding waits until the scan has found the sensor.
        bluetoothIntent = new Intent(this, bluetooth.class);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver is removed first so that the disconnect below cannot start a reconnect
        // through gattReceiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            // Stopping the scan and unbinding happen only when bluetoothService is still set,
            // which is not the case after onPause has run.
            bluetoothAdapter.stopLeScan(scanCallback);
            unbindService(serviceConnection);
        }

    }

    @Override
    public void onPause() {
        // Tears down the whole session (scan, receiver, link and binding), so returning to this
        // screen starts again from the scan.
        super.onPause();
        bluetoothAdapter.stopLeScan(scanCallback);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
        }
        // The flag is cleared before unbinding, so a second onPause does not unbind again.
        if (serviceBound) {
            serviceBound = false;
            unbindService(serviceConnection);
        }

    }

    /**
     * Each resume shows the finding-sensor status, re-arms scanActive and starts a new LE scan.
     */
    @Override
    protected void onResume() {
        super.onResume();
        statusText.setText(getString(R.string.second_gen_syncconfig_finding_sensor));
        scanActive = true;
        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Edit flow: sends a smaller tag set for the existing device whose id is sensorId in the
     * config. No attributes, recipe or firmware version are sent.
     */
    public void updateDevice() {
        try {
            statusText.setText(getString(R.string.more_sending));
            JSONObject requestJSON = new JSONObject();
            JSONObject deviceJSON = globalVars.getConfigJSON();
            String deviceType = deviceJSON.getString("deviceType");

            requestJSON.put("name", deviceJSON.getString("deviceName"));
            requestJSON.put("parentId", deviceJSON.getJSONObject("asset").getString("id"));
            JSONObject tags = new JSONObject();
            tags.put("aqRate", deviceJSON.getString("aquisitionRate"));
            tags.put("enabled", "true");
            tags.put("conf_AxisX", deviceJSON.getString("conf_AxisX"));
            tags.put("conf_AxisY", deviceJSON.getString("conf_AxisY"));
            tags.put("conf_AxisZ", deviceJSON.getString("conf_AxisZ"));

            // Only MCS007 gets vibration bands; an empty frequency array gives "[]" through
            // List.toString, the same as a missing key.
            if (deviceType.equals("MCS007")) {
                if (deviceJSON.has("specificFrequencies")) {
                    JSONArray frequencies = deviceJSON.getJSONArray("specificFrequencies");
                    List<Integer> intFrequency = new ArrayList<>();
                    List<Integer> intDelta = new ArrayList<>();
                    for (int i = 0; i < (frequencies.length()); i++) {
                        intFrequency.add(frequencies.getJSONObject(i).getInt("frequency"));
                        intDelta.add(frequencies.getJSONObject(i).getInt("delta"));


                    }
                    tags.put("vibrationBands", intFrequency + "");
                    tags.put("vibrationBandsDelta", (intDelta + ""));
                } else {
                    tags.put("vibrationBands", ("[]"));
                    tags.put("vibrationBandsDelta", ("[]"));
                }
            }
            requestJSON.put("tags", tags);
            // A missing sensorId throws here and is only printed, so no update request is sent.
            String sensorId = globalVars.getConfigJSON().getString("sensorId");
            API.getInstance().updateDevice(requestJSON, sensorId, new API.ResponseListener<JSONObject>() {

                public void onResponse(JSONObject response) {

                    Intent intent;
                    try {
                        int statusCode = response.getInt("statusCode");
                        // Success clears the editDeviceNewGen flag, so a later session on this
                        // screen creates a device instead of updating one.
                        if (statusCode == 200) {
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(SecondGenSyncconfyg.this).unregisterReceiver(gattReceiver);
                            globalVars.removeKey("editDeviceNewGen");
                            intent = new Intent(SecondGenSyncconfyg.this, net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenFinish.class);
                            startActivity(intent);
                        } else {
                            String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                            globalVars.showAlert(SecondGenSyncconfyg.this, message);
                        }
                    } catch (Exception e) {


                        e.printStackTrace();
                        globalVars.showError(SecondGenSyncconfyg.this, e.toString());
                    }
                }

            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
