/*
 * Runs a confirm-driven Bluetooth LE exchange with a gearbox device, records an adjustment time in
 * the cloud, and then tells the device to calibrate. changeConfirm writes a random-token request.
 * From then on gattReceiver chooses each next step from the extra carried by an
 * ACTION_DATA_AVAILABLE broadcast: it answers the token with an MD5 of the native value plus the
 * token, asks for the device id, looks the device up in fetchDevice, stamps its lastAdjust tag in
 * updateDeviceTags and, on success, writes the calibrate command. Every command is a hex string
 * decoded by hexStringToBytes and written to writeCharacteristic, which setupCharacteristics must
 * find first. The bluetooth service is taken from global_variables when present, and it is also
 * bound in onCreate. A Timer, started only in onCreate, pings the device every ten seconds.
 */
package net.pelmevia.iot.app.wegnology.gearbox.more;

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
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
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
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.tab;

import org.json.JSONException;

public class wegnology_gearbox_adjust_temperature extends AppCompatActivity {
    /**
     * Set from global_variables in onCreate when a connection exists, and replaced by the bound
     * instance once serviceConnection fires. Most steps dereference it without a null check.
     */
    public bluetooth bluetoothService;
    ProgressBar progressBar;
    TextView statusText;
    boolean receiverRegistered;
    /**
     * Command channel: token request, token answer, device-id request, ping and calibrate are all
     * hex-decoded and written here. It stays null until setupCharacteristics matches its UUID.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Notifications are enabled on this characteristic. The code here never reads it; the device's
     * responses come back through gattReceiver broadcasts.
     */
    BluetoothGattCharacteristic notificationCharacteristic;
    global_variables globalVariables;
    /**
     * Snapshot of globalVariables.getJsonData() taken in onCreate. It supplies deviceAddress for
     * every connect call.
     */
    org.json.JSONObject deviceInfo;
    String deviceAddress;
    /**
     * Cloud record of this device: the first item returned by the serial-number lookup in
     * fetchDevice.
     */
    org.json.JSONObject device;

    /**
     * Runs pingTask. It is created only in onCreate, and it is cancelled and nulled on disconnect,
     * pause, destroy, back and the permission-error path.
     */
    Timer timer;
    TimerTask pingTask;
    /**
     * While true, a NOTIFICATIONS_AVAILABLE broadcast does not start the handshake. onCreate sets
     * it when reusing a connection, and changeConfirm clears it before a fresh connect.
     */
    boolean randomTokenSent = false;
    /**
     * Constructed with the activity on the main thread, so its posts run there. pingTask uses it
     * to move the BLE write off the Timer thread.
     */
    final Handler handler = new Handler();
    /**
     * Counts GATT disconnects over this activity's life and is shown in the status text. It is
     * never reset, so "(3)" means the third drop.
     */
    int reconnectAttempts = 0;

    /**
     * When the bind completes, the bound service replaces bluetoothService and is initialized. If
     * initialization fails, the screen closes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {

        }
    };

    /**
     * Scans every characteristic of every discovered service and keeps the two it recognizes by
     * UUID. A null list (services not yet discovered) leaves both fields unchanged. Later matches
     * overwrite earlier ones.
     */
    private void setupCharacteristics(List<BluetoothGattService> gattServices) {

        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();
                int charaProp = gattCharacteristic.getProperties();

                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);

                // UUID.equals compares the parsed 128-bit values, and fromString accepts either
                // hex case, so both the lowercase and uppercase literals match correctly.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    globalVariables.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globalVariables.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Enables notifications for this characteristic through the service, so
                    // replies can reach this screen.
                    bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
                }

            }

        }

    }

    /**
     * These names must match what the bluetooth service broadcasts. onReceive handles exactly
     * these five actions.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }

    /**
     * Reads two hex characters per byte: the high nibble is shifted left 4 and the low one added.
     * For "A5", 10<<4 = 160, plus 5 gives 165, which casts to byte -91 (0xA5). The string must
     * have even length, or charAt(i + 1) throws on the last pair. A non-hex character gives -1
     * from Character.digit and a wrong byte rather than an exception.
     */
    public static byte[] hexStringToBytes(String hexString) {//formata de hexadecimal para bytes
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Drives the whole flow from the main thread. For ACTION_DATA_AVAILABLE the extras are tested
     * in the order deviceId, randomToken, recievedRandomToken, sendCalibrate, so only the first
     * one present runs.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {//Broadcastreceiver
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();//captura o action
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");

            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {

                // On a drop, the screen shows "connecting (n)", stops pinging, tears down GATT and
                // reconnects to the same address. Nothing here restarts the ping timer after the
                // reconnect.
                reconnectAttempts += 1;
                String connecting = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                statusText.setText(connecting);

                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                try {

                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }

                    // Unregistering and then registering again keeps exactly one registration of
                    // this receiver, even though this runs inside its own onReceive.
                    LocalBroadcastManager.getInstance(wegnology_gearbox_adjust_temperature.this).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(wegnology_gearbox_adjust_temperature.this).registerReceiver(gattReceiver, buildIntentFilter());
                    // This connect call sits outside the null check. Any exception from the
                    // teardown or the reconnect is caught below and only printed.
                    bluetoothService.connect(deviceAddress);

                }catch (Exception e)
                {
                    e.printStackTrace();
                }

            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Characteristics are resolved only after discovery. Until then
                // writeCharacteristic stays null and the write steps cannot run.
                setupCharacteristics(bluetoothService.getSupportedGattServices());//define as caracteristicas do device
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {//se o action for data_av ele vai verificar qual o tipo de requisicao. (Recados informativos gravados na classe) e executar a rotina conforme for.

                // The extra only signals that this step has been reached. The id sent to the cloud
                // is re-read from globalVariables' JSON, not from the intent.
                if (intent.getStringExtra("deviceId") != null) {
                    Log.e("DataRecieved", "DataRecievedTemperature: " + intent.getStringExtra("deviceId"));

                    //Step1(End)**********************************************************************************************************************************************************************************************************************************************************
                    try {
                        fetchDevice(globalVariables.getJsonData().getString("deviceId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("randomToken") != null) {

                    //Step2(End)**********************************************************************************************************************************************************************************************************************************************************
                    String combine = globalVariables.getNativeValue() + intent.getStringExtra("randomToken");
                    // Token answer: the MD5 of the native value concatenated with the device's
                    // token. For native value N and token T, N+T is hashed, and the hex digest is
                    // appended to the command in sendRandomToken.
                    String checksum = globalVariables.md5Hex(combine);
                    sendRandomToken(checksum);

                } else if (intent.getStringExtra("recievedRandomToken") != null) {

                    //Step3(Start)**********************************************************************************************************************************************************************************************************************************************************
                    byte[] valueToWrite = hexStringToBytes(globalVariables.getGearboxCommandCode("getDeviceId", ""));
                    // Token accepted: ask for the device id, whose reply returns as the deviceId
                    // extra.
                    writeCharacteristic.setValue(valueToWrite);
                    bluetoothService.writeCharacteristic(writeCharacteristic);

                }else if (intent.getStringExtra("sendCalibrate") != null) {

                    // The device confirmed calibration, which ends the flow. OK tears down the
                    // link and receiver before opening the connect screen.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);

                    AlertDialog.Builder builder = new AlertDialog.Builder(wegnology_gearbox_adjust_temperature.this);
                    builder.setTitle(getString(R.string.more_success));
                    builder.setMessage(getString(R.string.adjust_temperature_success));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(wegnology_gearbox_adjust_temperature.this).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;

                            Intent intent = new Intent(wegnology_gearbox_adjust_temperature.this, connect.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {//se o action for notification ele vai iniciar a sequencia inicial de requisicao do device.

                try {
                    // LocalBroadcastManager delivers on the main looper, so this blocks the UI for
                    // 300 ms. That gives the device a pause after notifications are enabled before
                    // the first write.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Skipped for a connection reused in onCreate; there, changeConfirm starts the
                // handshake instead.
                if (!randomTokenSent) {
                    requestRandomToken();//Step2(Start)**********************************************************************************************************************************************************************************************************************************************************
                }

            }
        }
    };

    /**
     * First write of the handshake. It requires writeCharacteristic to have been found already.
     */
    public void requestRandomToken() {
        byte[] valueToWrite = hexStringToBytes(globalVariables.getGearboxCommandCode("getRandomToken", ""));
        writeCharacteristic.setValue(valueToWrite);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks up the device by its serialNumber tag. The lookup proceeds only when
     * globalVariables.checkTokenExpired(this) returns true; otherwise nothing happens and the
     * spinner stays as it was. The response is handled on whatever thread API invokes the
     * callback.
     */
    public void fetchDevice(String deviceId) {
        if (globalVariables.checkTokenExpired(this)) {
            API.getInstance2().getDevicesByTag("serialNumber", deviceId, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject result) {
                    try {
                        int code = result.getInt("statusCode");
                        if (code == 200) {
                            // A count of 0 means no device with this serial number was returned
                            // for this user. The error shows the id and the stored login ("NOONE"
                            // if none is saved), and the connection is dropped.
                            int deviceCount = result.getJSONObject("data").getJSONObject("devices").getInt("count");
                            if (deviceCount == 0) {
                                SharedPreferences sp = getSharedPreferences("User", Context.MODE_PRIVATE);
                                String LOGIN = sp.getString("User", "NOONE");
                                globalVariables.showErrorDialog(wegnology_gearbox_adjust_temperature.this, getString(R.string.finish_error_permission) + " DeviceId: " + deviceId + " Login: " + LOGIN);
                                // If any teardown call throws, the rest of this block is skipped
                                // and only a log line is written. The timer and spinner cleanup
                                // below still run.
                                try {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                    LocalBroadcastManager.getInstance(wegnology_gearbox_adjust_temperature.this).unregisterReceiver(gattReceiver);
                                    receiverRegistered = false;
                                } catch (Exception e) {
                                    Log.i("", "broadcastReceiver is already unregistered");
                                }
                                if (timer != null) {
                                    timer.cancel();
                                    timer = null;
                                }

                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);

                            } else {
                                // Takes the first matching item; any others are ignored.
                                device = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                                globalVariables.putObject("device", device);

                                // ISO-8601 timestamp with milliseconds, where 'Z' is a literal, so
                                // it depends on the zone set next. getTimeZone returns GMT for an
                                // unrecognized ID, so the output is GMT either way.
                                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                df.setTimeZone(TimeZone.getTimeZone("gmt"));
                                String dateNow = df.format(new Date());

                                progressBar.setVisibility(View.VISIBLE);

                                org.json.JSONObject tags = new org.json.JSONObject();
                                org.json.JSONObject last = new org.json.JSONObject();

                                // Body sent to updateDeviceRecord:
                                // {"tags":{"lastAdjust":"<timestamp>"}}.
                                last.put("lastAdjust", dateNow);
                                tags.put("tags", last);

                                updateDeviceTags(tags, device.getString("id"));

                            }

                        } else if (code == 401) {

                            // The session is no longer valid: the link and receiver are torn down
                            // before the user is sent to log in again.
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(wegnology_gearbox_adjust_temperature.this).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            showSessionExpiredDialog();

                        } else {
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            // For example, status 500 from function f yields "<error> 500-f:
                            // <erroriot>". A response without "function" throws here and is
                            // handled by the catch below.
                            String message = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globalVariables.showErrorDialog(wegnology_gearbox_adjust_temperature.this, message);
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        // Any mismatch in the response shape ends up here and is reported through
                        // globalVariables.
                        e.printStackTrace();
                        globalVariables.reportError(wegnology_gearbox_adjust_temperature.this, e.toString());
                    }
                }

            });
        }
    }

    /**
     * Builds the periodic keep-alive. The Timer thread only posts, and the getFwVersion write
     * happens on the main thread through handler.
     */
    public void createPingTask(){

        pingTask = new TimerTask(){
            public void run() {
                handler.post(new Runnable() {
                    public void run() {

                        Log.e("Ping adjust_temperature", "bluetooth");

                        // Skips the ping until the write characteristic has been found.
                        if(writeCharacteristic != null) {
                            byte[] valueToWrite = hexStringToBytes(globalVariables.getGearboxCommandCode("getFwVersion", ""));
                            writeCharacteristic.setValue(valueToWrite);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                        }

                    }
                });
            }
        };

    }

    /**
     * Appends the hex checksum to the sendRandomToken command prefix, so md5Hex must return an
     * even-length hex string for hexStringToBytes. Called from gattReceiver, the 100 ms sleep
     * blocks the main thread after the write.
     */
    public void sendRandomToken(String randomToken) {
        String finalString = globalVariables.getGearboxCommandCode("sendRandomToken", "") + randomToken;
        byte[] valueToWrite = hexStringToBytes(finalString);
        writeCharacteristic.setValue(valueToWrite);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try{
            Thread.sleep(100);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }

    /**
     * OK opens the connect screen. This activity is not finished here.
     */
    public void showSessionExpiredDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(wegnology_gearbox_adjust_temperature.this, connect.class);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Records the adjustment time on the cloud device. Only after a 200 does the device get the
     * calibrate command. As in fetchDevice, nothing runs unless checkTokenExpired returns true.
     */
    public void updateDeviceTags(org.json.JSONObject tags, String deviceId){
        if(globalVariables.checkTokenExpired(this)) {

            API.getInstance2().updateDeviceRecord(tags, deviceId, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject result) {

                    try {
                        int code = result.getInt("statusCode");
                        if (code == 200) {

                            // The spinner is hidden before the calibrate write. The success dialog
                            // comes with the device's sendCalibrate reply.
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                            statusText.setText(R.string.gateway_sending_device);
                            byte[] valueToWrite = hexStringToBytes(globalVariables.getGearboxCommandCode("sendCalibrate", ""));
                            writeCharacteristic.setValue(valueToWrite);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                        } else if (code == 401) {

                            // Unlike the 401 path in fetchDevice, the link and receiver are left
                            // in place here.
                            showSessionExpiredDialog();

                        } else {
                            String message = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globalVariables.showErrorDialog(wegnology_gearbox_adjust_temperature.this, message);
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globalVariables.reportError(wegnology_gearbox_adjust_temperature.this, e.toString());
                    }
                }

            });
        }
    }

    /**
     * Leaves for the tab screen without touching the connection, timer or receiver.
     */
    public void cancelChange(View v) {

        Intent intent = new Intent(wegnology_gearbox_adjust_temperature.this, tab.class);
        startActivity(intent);

    }

    /**
     * Entry point of the flow. With a known write characteristic it starts the handshake at once.
     * Otherwise it reconnects and lets the NOTIFICATIONS_AVAILABLE broadcast start it.
     */
    public void changeConfirm(View v) {

        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);

        statusText.setText(R.string.gateway_conecting);

        if (writeCharacteristic != null) {

            requestRandomToken();

        } else {

            // Cleared so that the new connection's NOTIFICATIONS_AVAILABLE broadcast starts the
            // handshake.
            randomTokenSent = false;
            Intent gattServiceIntent = new Intent(this, bluetooth.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildIntentFilter());
            // bindService delivers its service later, so this call relies on the bluetoothService
            // already set in onCreate.
            bluetoothService.connect(deviceAddress);

        }

    }

    /**
     * Does not call super, so Back does not finish this activity. It cleans up the timer and
     * receiver and launches the tab screen on top.
     */
    @Override
    public void onBackPressed() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }

        Intent resumeApp = new Intent(wegnology_gearbox_adjust_temperature.this, tab.class);
        startActivity(resumeApp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte before formatting. For example, color
        // 0xFF336699 becomes "#336699" for the HTML font tag.
        String fCor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        String text = "<font color=" + fCor + "  face=\"Times New Roman\">" + getString(R.string.title_activity_adjust_temperature) + "</font>";
        getSupportActionBar().setTitle(Html.fromHtml(text));

        setContentView(R.layout.wegnology_gearbox_adjust_temperature);

        try {

            API.initialize(this);

            Button gatewayYesButton = (Button) findViewById(R.id.btn_gateway_yes);
            Button gatewayNoButton = (Button) findViewById(R.id.btn_gateway_no);

            progressBar = (ProgressBar) findViewById(R.id.spinner);
            progressBar.setVisibility(View.INVISIBLE);

            statusText = (TextView) findViewById(R.id.spinnerText);
            statusText.setVisibility(View.INVISIBLE);

            globalVariables = (global_variables) getApplication();
            deviceInfo = globalVariables.getJsonData();

            SharedPreferences spt = getSharedPreferences("User", Context.MODE_PRIVATE);

            String fwVersion = deviceInfo.getString("fwVersion");
            String deviceName = deviceInfo.getString("deviceName");
            deviceAddress = deviceInfo.getString("deviceAddress");

            WegnologyUploader.getInstance(this);

            // Reuses the application's existing connection: characteristics are resolved at once
            // from services already discovered, and the handshake is left to changeConfirm.
            if (globalVariables.getBluetoothDevice() != null) {

                bluetoothService = globalVariables.getBluetoothDevice();

                randomTokenSent = true;

                setupCharacteristics(bluetoothService.getSupportedGattServices());
                LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildIntentFilter());

                // Pings start only when the reused service reports connectionState 2. The first
                // ping comes after 10 s, then one every 10 s.
                if (bluetoothService.connectionState == 2) {
                    createPingTask();
                    timer = new Timer();
                    timer.schedule(pingTask, 10000, 10000);
                }
            }

            // Always binds, even when reusing. onServiceConnected then replaces bluetoothService
            // with the bound instance.
            Intent gattServiceIntent = new Intent(this, bluetooth.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        }catch(Exception e){
            // A failure above, such as a missing key in deviceInfo, is reported and leaves the
            // remaining setup undone.
            globalVariables.reportError(wegnology_gearbox_adjust_temperature.this, e.toString());
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver that onPause removed is registered again (once, hence the unregister).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildIntentFilter());
    }

    @Override
    public void onPause() {
        // Stops pinging and listening while the screen is hidden. onResume restores only the
        // receiver, not the timer.
        super.onPause();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    @Override
    public void onDestroy() {
        // Same cleanup as onPause, for when the activity is torn down without a pause having
        // cleared things.
        super.onDestroy();

        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar Up arrow behaves exactly like Back.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

}
