/*
 * Drives one sensor-configuration session: binds the bluetooth service, connects to the address
 * stored in the application's JSON data, and walks a fixed BLE handshake where each device reply,
 * delivered as a local broadcast to gattReceiver, triggers the next write on writeCharacteristic
 * (firmware version, random-token challenge, device id, nickname, UTC time). Once the time is
 * acknowledged, syncDevice builds a device record with four threshold attributes and uploads it;
 * SensorCreateCallback, UpdateCallback or disableDevice then write the status-config command, and
 * its acknowledgement opens the finish screen. Three Timers guard connecting, service discovery
 * and syncing, each posting its work to mainHandler.
 */
package net.pelmevia.iot.app.wegnology.configuration;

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
import android.os.IBinder;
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

/**
 * Fields are package-visible so the callback classes in this package can update progress, timers
 * and BLE state directly.
 */
public class send_wegnology_generic extends AppCompatActivity {

    global_variables globals;

    /**
     * Loaded from globals in onResume; supplies "device", "deviceAddress" and, in disableDevice,
     * the record id under "disableDevice".
     */
    org.json.JSONObject deviceInfo;
    org.json.JSONObject deviceJson;
    String deviceAddress;
    /**
     * connectTimer warns after 60 s without a connection; syncTimer sets fwTimedOut every 20 s
     * after syncDevice; servicesTimer forces a disconnect if services are not discovered within 3
     * s of connecting.
     */
    Timer connectTimer;
    TimerTask connectTimeoutTask;
    Timer syncTimer;
    TimerTask syncTimeoutTask;
    Timer servicesTimer;
    TimerTask servicesTimeoutTask;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Set from the device's firmware reply and passed to globals when building every later command
     * code.
     */
    String firmwareVersion;
    String hardwareVersion;

    @Override
    public void onBackPressed() {
        // Back opens the thresholds screen instead of the default finish.
        Intent intent = new Intent(this, wegnology_generic_thresholds.class);
        startActivity(intent);
    }

    DonutProgress progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_wegnology_device);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(android.text.Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) + "</font>"));

        API.initialize(this);
        progressView = findViewById(R.id.donut_progress);
        progressView.setDonut_progress("0");
        progressView.setText(getString(R.string.syncconfig_connecting));
        // The Application must be a global_variables instance or this cast throws.
        globals = (global_variables) this.getApplication();

        Intent updateIntent = new Intent(this, bluetooth.class);

        // Binding is asynchronous: bluetoothService stays null until onServiceConnected, which
        // then issues its own connect.
        this.bindService(updateIntent, serviceConnection, android.content.Context.BIND_AUTO_CREATE);

        syncStarted = false;

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Registered on each resume and unregistered in onStop, so broadcasts are handled only
        // while the screen is in the foreground.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattIntentFilter());
        // Clearing syncStarted allows one upload per resume; onStop and onDestroy set it back to
        // true.
        syncStarted = false;
        deviceInfo = globals.getJsonData();
        // A missing key is ignored, leaving the earlier values (null on first resume); a null
        // address skips the connect below.
        try {
            deviceJson = deviceInfo.getJSONObject("device");
            deviceAddress = deviceInfo.getString("deviceAddress");
        } catch (org.json.JSONException ex) {
        }


        connectTimer = new Timer();
        this.createBluetoothLostTask();

        // Period equals delay, but the task cancels connectTimer after showing its dialog, so it
        // fires at most once; ACTION_GATT_CONNECTED cancels it sooner.
        connectTimer.schedule(connectTimeoutTask, 60000, 60000);

        // When the service is not bound yet, the first connect is left to onServiceConnected.
        if (bluetoothService != null && deviceAddress != null) {
            final boolean result = bluetoothService.connect(deviceAddress);

            Log.d("connection", "Connect request result=" + result);
        }

        progressView.setDonut_progress("30");
        progressView.setText(getString(R.string.syncconfig_connecting));
    }

    @Override
    public void onStop() {
        super.onStop();
        // connectPending true marks the link as closed, so a later successful server reply
        // reconnects before writing the status command.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            connectPending = true;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);

        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }

        if (servicesTimer != null) {
            servicesTimer.cancel();
            servicesTimer = null;
        }

        // Stops syncDevice from uploading again until onResume clears the flag.
        syncStarted = true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes the link and unbinds; connectPending and syncStarted are left true.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
        }
        unbindService(serviceConnection);
        connectPending = true;

        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }

        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }

        syncStarted = true;
    }

    public bluetooth bluetoothService;


    boolean connectPending = true;
    boolean syncStarted = false;
    int reconnectAttempts = 0;


    /**
     * Scans every characteristic of every service and keeps the last match for each UUID.
     * UUID.equals compares values, so the upper- and lower-case literals match regardless of
     * letter case.
     */
    private void discoverCharacteristics(List<BluetoothGattService> bluetoothGattServices) {
        if (bluetoothGattServices == null) return;

        for (BluetoothGattService service : bluetoothGattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notifyCharacteristic = gattCharacteristic;

                    // Notifications are enabled only on the second characteristic; the first is
                    // used for writes.
                    bluetoothService.setCharacteristicNotification(gattCharacteristic, true);
                }
            }
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder must be the app's LocalBinder; when initialize returns false the activity
            // is finished.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                finish();
            }
            // This local shadows the field and is read again from deviceInfo as loaded in
            // onResume; a missing key passes null to connect.
            String deviceAddress = null;
            try {
                deviceAddress = deviceInfo.getString("deviceAddress");
            } catch (org.json.JSONException ex) {
            }

            // connectPending false records that a connect request is now in flight for this
            // binding.
            connectPending = false;
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Created with the activity on the main thread, so Timer tasks post through it to change flags
     * and views on the UI thread; error paths call removeCallbacksAndMessages(null) to drop queued
     * timeout work.
     */
    final android.os.Handler mainHandler = new android.os.Handler();

    /**
     * Set by the sync timeout; while true, the next firmware-version reply is ignored and the flag
     * is cleared instead.
     */
    boolean fwTimedOut = false;

    /**
     * Cleared while syncDevice builds its request; when false a GATT disconnect only logs instead
     * of reconnecting.
     */
    boolean reconnectEnabled = true;


    final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Connection made: start the 3 s service-discovery watchdog and drop the 60 s connect
            // watchdog.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                if (servicesTimer != null) {
                    servicesTimer.cancel();
                }
                servicesTimer = new Timer();
                createServicesTimeoutTask();
                servicesTimer.schedule(servicesTimeoutTask, 3000, 3000);

                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Each disconnect counts one attempt shown in the progress text, e.g. "(3)" on the
                // third; the receiver is unregistered and registered again around the reconnect.
                reconnectAttempts++;
                connectPending = true;
                bluetoothService.disconnect();
                bluetoothService.close();

                LocalBroadcastManager.getInstance(send_wegnology_generic.this).unregisterReceiver(gattReceiver);


                if (reconnectEnabled) {
                    String progressText = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                    progressView.setText(progressText);
                    LocalBroadcastManager.getInstance(send_wegnology_generic.this).registerReceiver(gattReceiver, gattIntentFilter());
                    bluetoothService.connect(deviceAddress);
                    Log.e("CONNECTION", "RECONNECT");
                    connectPending = false;
                } else {
                    Log.e("CONNECTION", "DICONNECTED");
                }


            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery finished within 3 s, so the watchdog is cancelled before the
                // characteristics are looked up.
                if (servicesTimer != null) {
                    servicesTimer.cancel();
                    servicesTimer = null;
                }
                discoverCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // Device replies arrive as extras tested in this order, and only the first
                // non-null key is handled, so each broadcast advances the handshake by one step.
                if (intent.getStringExtra("deviceId") != null) {
                    try {
                        // The id is stored in globals before the nickname is sent; syncDevice
                        // later reads "deviceId" from the application JSON.
                        globals.putString("deviceId", intent.getStringExtra("deviceId"));
                        Log.e("receivedDeviceId: ", "ok");
                        sendNickname();
                    } catch (org.json.JSONException ex) {
                        ex.printStackTrace();
                    }
                } else if (intent.getStringExtra("randomToken") != null) {
                    // Challenge response: MD5 hex of the app's native value followed by the
                    // device's token, sent back with sendRandomToken.
                    String toBeCrypted = globals.getNativeValue() + intent.getStringExtra("randomToken");
                    Log.d("randomToken: ", "ok");
                    sendRandomToken(globals.md5Hex(toBeCrypted));
                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    Log.d("receivedRandomToken: ", "ok");
                    // Token accepted; the device-id reply then triggers sendNickname, its
                    // acknowledgement sendUtcDate, and the time acknowledgement syncDevice.
                    requestDeviceId();
                } else if (intent.getStringExtra("recievedNickname") != null) {

                    sendUtcDate();
                } else if (intent.getStringExtra("recievedUTCDate") != null) {
                    Log.d("receivedUTCDate: ", "ok");
                    syncDevice();
                } else if (intent.getStringExtra("fwVersion") != null) {
                    // A reply arriving after the sync timeout is dropped once and the flag reset,
                    // so the next reply is processed.
                    if (!fwTimedOut) {
                        firmwareVersion = intent.getStringExtra("fwVersion");
                        hardwareVersion = intent.getStringExtra("hwVersion");
                        try {
                            Log.d("fwVersion: ", firmwareVersion);
                            globals.putString("fwVersion", firmwareVersion);
                        } catch (org.json.JSONException ex) {
                            ex.printStackTrace();
                        }
                        // The handshake continues only when isOlderThan21 returns true; otherwise
                        // a compatibility error is shown and progress returns to zero.
                        if (globals.isOlderThan21(intent.getStringExtra("fwVersion"))) {
                            Log.e("Entrei", "Entrei para randontoken");
                            requestRandomToken();
                        } else {
                            globals.showErrorDialog(send_wegnology_generic.this, getString(R.string.synchronize_error_compatibility));
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                        }
                    } else {
                        fwTimedOut = false;
                    }

                } else if (intent.getStringExtra("recievedStatusConfig") != null) {
                    // Status-config acknowledged: the session ends on the finish screen.
                    Intent intent2 = new Intent(send_wegnology_generic.this, generic_finish.class);
                    startActivity(intent2);
                }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                try {
                    // The receiver runs on the main thread, so this sleep blocks the UI for half a
                    // second before the first command is written.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestFwVersion();
            }
        }
    };

    /**
     * Turns a hex string into bytes two digits at a time, high nibble first, e.g. "0A1f" gives
     * {0x0A, 0x1F}. The length must be even; an odd length makes charAt(i + 1) throw
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String str) {
        int len = str.length();
        byte[] buffer = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            buffer[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return buffer;
    }


    /**
     * The action names match the strings tested in gattReceiver; the callback classes reuse this
     * filter when they register the receiver again.
     */
    static IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    /**
     * Builds the four threshold attributes from device.thresholds; a missing key is reported and
     * null returned, and putting null into the request removes its "attributes" key.
     */
    private JSONArray buildAttributes() {
        try {
            org.json.JSONObject thresholds = deviceInfo.getJSONObject("device").getJSONObject("thresholds");

            JSONArray attributes = new JSONArray();

            attributes.put(buildThresholdAttribute("velX", thresholds.getString("axialVibrationAlert"), thresholds.getString("axialVibrationCritical"), "35", "0", getString(R.string.mms)));
            attributes.put(buildThresholdAttribute("velY", thresholds.getString("radialYVibrationAlert"), thresholds.getString("radialYVibrationCritical"), "35", "0", getString(R.string.mms)));
            attributes.put(buildThresholdAttribute("velZ", thresholds.getString("radialXVibrationAlert"), thresholds.getString("radialXVibrationCritical"), "35", "0", getString(R.string.mms)));
            attributes.put(buildThresholdAttribute("motorTemperature", thresholds.getString("maximumTemperatureAlertCondition"), thresholds.getString("maximumTemperatureCriticalCondition"), "135", "-40", "ºC"));

            return attributes;

        } catch (Exception ex) {
            globals.reportError(this, ex.toString());
            return null;
        }
    }

    /**
     * Returns {name, attributeTags}; a critical value of "NOCRITICAL" omits thldCUP, so only the
     * alert threshold is set.
     */
    private org.json.JSONObject buildThresholdAttribute(String name, String alert, String critical, String minRange, String maxRange, String unit) {
        try {
            org.json.JSONObject thld = new org.json.JSONObject();
            org.json.JSONObject tags = new org.json.JSONObject();
            thld.put("name", name);
            tags.put("thldWUP", alert);
            if (!critical.equals("NOCRITICAL")) {
                tags.put("thldCUP", critical);
            }
            tags.put("unit", unit);
            tags.put("thldEna", "true");
            tags.put("thldRegEve", "false");
            tags.put("thldResAleCriGen", "false");
            tags.put("thldSam", "1");
            thld.put("attributeTags", tags);
            return thld;
        } catch (Exception ex) {
            globals.reportError(this, ex.toString());
            return null;
        }
    }

    /**
     * Each time syncTimer fires the task only sets fwTimedOut through mainHandler; a 200 reply
     * clears the flag and cancels the timer.
     */
    public void createFwTimeoutTask() {

        syncTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        fwTimedOut = true;
                    }
                });
            }
        };
    }

    public void createServicesTimeoutTask() {

        servicesTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (servicesTimer != null) {
                            servicesTimer.cancel();
                            servicesTimer = null;
                        }

                        // Broadcasts ACTION_GATT_DISCONNECTED, the action gattReceiver handles by
                        // closing and reconnecting, so a stalled discovery becomes a new
                        // connection attempt.
                        bluetoothService.broadcastUpdate("ACTION_GATT_DISCONNECTED");

                        Log.e("Erro", "Erro ao buscar serviços e características");
                    }
                });

            }
        };

    }

    public void createBluetoothLostTask() {

        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shown when 60 s pass without a connection; the timer is then cancelled
                        // so the dialog does not repeat.
                        AlertDialog.Builder builder = new AlertDialog.Builder(send_wegnology_generic.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getString(R.string.syncconfig_lostbluetooth));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();

                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                    }
                });
            }
        };
    }

    public void requestFwVersion() {
        Log.e("Entrei", "Entrei para enviar o fw");
        // Uses the long command form from getCommandCode; the 100 ms sleep afterwards pauses the
        // calling main thread after the write.
        byte[] hexValue = hexToBytes(globals.getCommandCode("getFwVersion", firmwareVersion));
        writeCharacteristic.setValue(hexValue);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    public void requestDeviceId() {
        // Short command code with no payload; the device answers with a "deviceId" extra.
        byte[] hexValue = hexToBytes(globals.getShortCommandCode("getDeviceId", firmwareVersion));
        writeCharacteristic.setValue(hexValue);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    public void requestRandomToken() {
        // Short command code with no payload; the device answers with a "randomToken" extra.
        byte[] hexValue = hexToBytes(globals.getShortCommandCode("getRandomToken", firmwareVersion));
        writeCharacteristic.setValue(hexValue);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    public void sendNickname() {

        try {
            String nickname = deviceJson.getString("name");
            // Payload is command + one-byte length + UTF-8 name bytes in hex, e.g. "Pump" gives
            // "50756d70", 4 bytes, so "04" follows the command code. BigInteger drops a leading
            // zero nibble, so odd-length hex gets "0" prepended; an empty name becomes "00" with
            // count 01.
            String hex = String.format("%x", new BigInteger(1, nickname.getBytes("UTF8")));
            if (hex.length() % 2 != 0) {
                hex = 0 + hex;
            }

            int tamanho = (hex.length() / 2);
            String hexaqtd = String.format("%02x", tamanho);
            byte[] hexValue = hexToBytes(globals.getCommandCode("sendNickname", firmwareVersion) + hexaqtd + hex);
            writeCharacteristic.setValue(hexValue);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } catch (Exception ex) {
            // Any failure, including a missing "name", is passed to reportError and nothing is
            // written.
            globals.reportError(this, ex.toString());
        }
    }


    public void sendRandomToken(String token) {
        // The hashed token is appended as-is after the short command code.
        byte[] hexValue = hexToBytes(globals.getShortCommandCode("sendRandomToken", firmwareVersion) + token);
        writeCharacteristic.setValue(hexValue);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void sendUtcDate() {
        // Each field is formatted separately in GMT as two digits and sent as hour, minute,
        // second, day, month, year, then "0" plus the weekday digit; e.g. 14:05:09 on a Wednesday
        // gives "140509", then day, month and year, then "03".
        SimpleDateFormat sy = new SimpleDateFormat("yy");
        sy.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String y = sy.format(now);
        SimpleDateFormat sm = new SimpleDateFormat("MM");
        sm.setTimeZone(TimeZone.getTimeZone("gmt"));
        String M = sm.format(now);
        SimpleDateFormat sd = new SimpleDateFormat("dd");
        sd.setTimeZone(TimeZone.getTimeZone("gmt"));
        String d = sd.format(now);
        SimpleDateFormat sh = new SimpleDateFormat("HH");
        sh.setTimeZone(TimeZone.getTimeZone("gmt"));
        String h = sh.format(now);
        SimpleDateFormat sM = new SimpleDateFormat("mm");
        sM.setTimeZone(TimeZone.getTimeZone("gmt"));
        String m = sM.format(now);
        SimpleDateFormat ss = new SimpleDateFormat("ss");
        ss.setTimeZone(TimeZone.getTimeZone("gmt"));
        String s = ss.format(now);
        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("gmt"));
        // Map Calendar's Sunday=1..Saturday=7 to Monday=1..Sunday=7
        int daynum = c.get(Calendar.DAY_OF_WEEK);
        if (daynum == 1) {
            daynum = 7;
        } else {
            daynum -= 1;
        }

        byte[] hexValue = hexToBytes(globals.getShortCommandCode("sendUTCDate", firmwareVersion) + h + m + s + d + M + y + "0" + Integer.toString(daynum));

        writeCharacteristic.setValue(hexValue);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * The 20 s watchdog starts even when syncStarted blocks a second upload; the upload itself
     * runs at most once per resume.
     */
    public void syncDevice() {
        reconnectEnabled = false;
        syncTimer = new Timer();
        createFwTimeoutTask();
        syncTimer.schedule(syncTimeoutTask, 20000, 20000);
        globals.checkTokenExpired(this);
        if (!syncStarted) {
            try {

                syncStarted = true;
                global_variables application = (global_variables) this.getApplication();
                org.json.JSONObject jsonData = application.getJsonData();
                org.json.JSONObject objectUpdate = new org.json.JSONObject();
                // Needs asset.id as parent plus deviceId and fwVersion stored earlier in the
                // handshake; any missing key lands in the catch and is reported.
                String parent = jsonData.getJSONObject("asset").getString("id");
                String deviceId = jsonData.getString("deviceId");
                String fwVersion = jsonData.getString("fwVersion");

                org.json.JSONObject devInfo = jsonData.getJSONObject("device");
                org.json.JSONObject deviceTags = new org.json.JSONObject();
                deviceTags.put("deviceMode", "STANDARD");
                deviceTags.put("fwVersion", fwVersion);
                deviceTags.put("hwVersion", "1.0.0");
                deviceTags.put("manufacturer", "ACME");
                deviceTags.put("productModelId", "MCS002");
                deviceTags.put("productTypeId", "machine-condition-sensor");
                deviceTags.put("serialNumber", deviceId);
                deviceTags.put("enabled", "true");

                // The position tag is added only when devicePosition is present and non-null.
                if (!globals.getJsonData().isNull("devicePosition")) {
                    deviceTags.put("position", globals.getJsonData().getString("devicePosition"));
                }

                objectUpdate.put("attributes", buildAttributes());

                objectUpdate.put("name", devInfo.getString("name"));
                objectUpdate.put("parent", parent);
                objectUpdate.put("tags", deviceTags);

                progressView.setDonut_progress("70");
                progressView.setText(getString(R.string.syncconfig_sending));
                SensorCreateCallback cb = new SensorCreateCallback(this, jsonData, fwVersion, objectUpdate, deviceId);
                // Sent with updateDeviceById under the fixed type "sensor_motorscan_generic";
                // SensorCreateCallback handles the reply by status code.
                API.getInstance2().updateDeviceById(objectUpdate, "sensor_motorscan_generic", cb);


                // Reconnect is re-enabled once the request is handed to the API, not when the
                // reply comes back.
                reconnectEnabled = true;
            } catch (Exception e) {
                e.printStackTrace();
                globals.reportError(this, e.toString());
            }
        }
    }

    /**
     * Disables the record whose id is under deviceInfo "disableDevice" by setting tag
     * enabled=false; on 200 it writes the same status-config 01 command as the normal path, but
     * without the reconnect step.
     */
    public void disableDevice() {

        try {
            org.json.JSONObject objectUpdate = new org.json.JSONObject();
            org.json.JSONObject tags = new org.json.JSONObject();

            tags.put("enabled", "false");
            objectUpdate.put("tags", tags);

            API.getInstance2().updateDeviceRecord(objectUpdate, deviceInfo.getString("disableDevice"), new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject result1) {
                    try {

                        final int statusCode = result1.getInt("statusCode");

                        if (statusCode == 200) {

                            progressView.setDonut_progress("100");
                            fwTimedOut = false;

                            if (syncTimer != null) {
                                syncTimer.cancel();
                                syncTimer = null;
                            }

                            byte[] value = hexToBytes(globals.getShortCommandCode("sendStatusConfig", firmwareVersion) + "01");
                            writeCharacteristic.setValue(value);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                        } else if (statusCode == 401) {
                            Intent intent = new Intent(send_wegnology_generic.this, welcome.class);
                            startActivity(intent);
                        } else {

                            mainHandler.removeCallbacksAndMessages(null);
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                            // Same message format as the callback classes' generic error, using
                            // deviceInfo's "deviceId".
                            String msg = getString(R.string.error) + " " + result1.getString("statusCode") + "-" + result1.getString("function") + ": " + getString(R.string.erroriot) + " DeviceId: " + deviceInfo.getString("deviceId");
                            globals.showErrorDialog(send_wegnology_generic.this, msg);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        globals.reportError(send_wegnology_generic.this, ex.toString());
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            globals.reportError(this, ex.toString());
        }
    }
}
