/*
 * Runs a Bluetooth temperature-adjust session for the device stored in the app-wide
 * global_variables: the user confirms, the activity connects or reuses a GATT link, trades a
 * random token with the device, reads back its device id, checks that id with the backend, stamps
 * a lastAdjust tag, and finally writes the calibrate command. Every step is driven by local
 * broadcasts handled in gattReceiver, which calls requestRandomToken, sendRandomToken,
 * verifyDevice and updateDeviceTags in that order as replies come in. The activity fields
 * (bluetoothService, writeCharacteristic, deviceType, firmwareVersion) are shared by all of these
 * steps and must be set before the first write. A Timer pings the device every 10 seconds while it
 * is connected, and lifecycle callbacks cancel it and unregister the receiver.
 */
package net.pelmevia.iot.app.main.tab.more;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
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

public class adjust_temperature extends AppCompatActivity {

    /**
     * Created on the main thread with the activity, so the ping task posts its write through it to
     * run back on the main thread.
     */
    final Handler handler = new Handler();
    public bluetooth bluetoothService;
    org.json.JSONObject deviceInfo;
    global_variables globalVariables;
    String deviceAddress, firmwareVersion, deviceType;
    boolean calibrating;
    TextView spinnerText;
    ProgressBar spinner;
    /**
     * Counts GATT disconnects in this activity; it is only increased and shown in the spinner
     * text, e.g. "(3)" after the third drop.
     */
    int reconnectAttempts = 0;
    /**
     * Runs pingTask; every disconnect, pause, back press or destroy cancels it and nulls it, and
     * it is only created again in onCreate.
     */
    Timer reconnectTimer;
    TimerTask pingTask;
    BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;
    org.json.JSONObject deviceJson;
    /**
     * True when onCreate reused an already connected service; while true, a
     * NOTIFICATIONS_AVAILABLE broadcast does not start the token handshake on its own.
     */
    boolean gattReady = false;
    /**
     * Binding replaces bluetoothService with the bound service instance, even when onCreate
     * already took one from global_variables.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();

            // If initialize returns false the activity closes, because every later step writes
            // through this service.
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
     * Single state machine for the whole session: each ACTION_DATA_AVAILABLE extra it sees
     * (randomToken, recievedRandomToken, deviceId, sendCalibrate) triggers the next write or
     * check.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) { //CONNECTED TO REMOTE DEVICE SUCCESSFULLY
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            }
            else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // The attempt number is shown to the user, e.g. "Connecting (2)" on the second
                // disconnect.
                reconnectAttempts ++;
                String message = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                spinnerText.setText(message);
                // Stops the ping so that no writes are sent to a characteristic whose link has
                // just dropped.
                if(reconnectTimer != null){
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                try {
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }
                    // Unregister then register keeps exactly one registration of this receiver
                    // before connect is called again.
                    LocalBroadcastManager.getInstance(adjust_temperature.this).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(adjust_temperature.this).registerReceiver(gattReceiver, buildGattFilter());
                    bluetoothService.connect(deviceAddress);
                }catch (Exception e){
                    e.printStackTrace();
                }
                Log.e("CONNECTION", "RECONNECT");
            }
            else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {//DISCOVERED SUCCESSFULLY

                // Service discovery finished; the write and notify characteristics are picked from
                // the list now available.
                setupCharacteristics(bluetoothService.getSupportedGattServices());
            }

            else if ("ACTION_DATA_AVAILABLE".equals(action)) {

                // The id that is checked comes from the stored device info, not from the value
                // carried by the broadcast; the extra only marks that the id reply arrived.
                if (intent.getStringExtra("deviceId") != null) {
                    Log.e("DataRecieved", "DataRecievedTemperature: " + intent.getStringExtra("deviceId"));
                    try {
                        verifyDevice(globalVariables.getDeviceInfo().getString("deviceId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else if (intent.getStringExtra("randomToken") != null) {
                    // The token sent back is the app prefix joined to the device's token, then
                    // encoded by global_variables before writing.
                    String tokenSearch = globalVariables.getTokenPrefix() + intent.getStringExtra("randomToken");
                    sendRandomToken(globalVariables.encodeToken(tokenSearch));

                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    String command;

                    // MCS001 devices use their own command table; all other types use the generic
                    // one, both chosen by firmware version.
                    if (deviceType.equals("MCS001")) command = globalVariables.getMcs001Command("getDeviceId", firmwareVersion);
                    else command = globalVariables.getCommand("getDeviceId", firmwareVersion);
                    final byte[] data = hexToBytes(command);
                    writeCharacteristic.setValue(data);
                    bluetoothService.writeCharacteristic(writeCharacteristic);

                } else if (intent.getStringExtra("sendCalibrate") != null) {
                    // A sendCalibrate reply ends the session with a success dialog; OK closes the
                    // link and opens the connect screen.
                    spinner.setVisibility(View.INVISIBLE);
                    spinnerText.setVisibility(View.INVISIBLE);

                    AlertDialog.Builder builderSingle = new AlertDialog.Builder(adjust_temperature.this);
                    builderSingle.setTitle(getString(R.string.more_success));
                    builderSingle.setMessage(getString(R.string.adjust_temperature_success));
                    builderSingle.setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                    LocalBroadcastManager.getInstance(adjust_temperature.this).unregisterReceiver(gattReceiver);
                                    calibrating = false;
                                    Intent tab = new Intent(adjust_temperature.this, connect.class);
                                    startActivity(tab);
                                }
                            });
                    builderSingle.create().show();
                }
            }
            else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                try {
                    // Waits 300 ms on the receiving thread before the first write after
                    // notifications are ready.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Only a fresh connection (gattReady false, as set by changeConfirm) starts the
                // handshake here; a reused link starts it from changeConfirm instead.
                if (!gattReady) requestRandomToken();
            }
        }
    };

    /**
     * First step of the handshake: asks the device for a random token. writeCharacteristic,
     * deviceType and bluetoothService must already be set, or this throws.
     */
    public void requestRandomToken() {
        String command;
        if (deviceType.equals("MCS001")) command = globalVariables.getMcs001Command("getRandomToken", firmwareVersion);
        else command = globalVariables.getCommand("getRandomToken", firmwareVersion);

        final byte[] data = hexToBytes(command);
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks the id up as a serialNumber on the backend. When the phone is offline no request is
     * made and the spinner stays as it is.
     */
    public void verifyDevice(String deviceId) {
        if (globalVariables.isOnline(this)) {
            API.getInstance().findDevices("serialNumber", deviceId, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject result) {
                    try {
                        int statuscode = result.getInt("statusCode");
                        if (statuscode == 200) {
                            // Zero matches means this login has no access to the device: an error
                            // naming the id and login is shown, and the link, receiver and ping
                            // timer are all closed.
                            if (result.getJSONObject("data").getJSONObject("devices").getInt("count") == 0) {
                                SharedPreferences sharedPref = getSharedPreferences("User", Context.MODE_PRIVATE);
                                // "NOONE" is only the fallback text shown when no login has been
                                // saved.
                                String login = sharedPref.getString("User", "NOONE" );

                                globalVariables.showError(adjust_temperature.this, getString(R.string.finish_error_permission) + " DeviceId: " + deviceId + " Login: " + login);
                                try {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                    LocalBroadcastManager.getInstance(adjust_temperature.this).unregisterReceiver(gattReceiver);
                                    calibrating = false;
                                }
                                catch (Exception e) {
                                    Log.i("", "broadcastReceiver is already unregistered");
                                }

                                if(reconnectTimer != null){
                                    reconnectTimer.cancel();
                                    reconnectTimer = null;
                                }
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                            } else {
                                // With one or more matches, only the first returned item is used
                                // and stored in global_variables under "device".
                                deviceJson = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                                globalVariables.putJson("device", deviceJson);

                                // Current time as an ISO-style string with milliseconds and a
                                // literal 'Z', formatted in the zone set on the next line.
                                SimpleDateFormat timeZone = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                                timeZone.setTimeZone(TimeZone.getTimeZone("gmt"));
                                String date = timeZone.format(new Date());

                                spinner.setVisibility(View.VISIBLE);

                                // Builds the nested body {"tags": {"lastAdjust": date}} that
                                // updateDeviceTags sends for the device's backend id.
                                org.json.JSONObject tags = new org.json.JSONObject();
                                org.json.JSONObject tags2 = new org.json.JSONObject();
                                tags.put("lastAdjust", date);
                                tags2.put("tags", tags);
                                updateDeviceTags(tags2, deviceJson.getString("id"));
                            }
                        }
                        else if (statuscode == 401) {
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(adjust_temperature.this).unregisterReceiver(gattReceiver);
                            calibrating = false;
                            showTokenDialog();
                        }
                        else {
                            // Any other status closes the link but leaves the receiver registered,
                            // and shows status code and function name.
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            String errorMessage = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globalVariables.showError(adjust_temperature.this, errorMessage);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        globalVariables.showException(adjust_temperature.this, e.toString());
                    }
                }
            });
        }
    }

    /**
     * Shown on 401 replies; OK opens the connect screen. The dialog has no cancel button.
     */
    public void showTokenDialog() {
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(adjust_temperature.this);
        builderSingle.setTitle(R.string.more_token_title);
        builderSingle.setMessage(getText(R.string.more_token_message));
        builderSingle.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent tab = new Intent(adjust_temperature.this, connect.class);
                        startActivity(tab);
                    }
                });
        builderSingle.create().show();
    }

    /**
     * Second backend step: only after a 200 update is the calibrate command written, so the device
     * is not calibrated unless the lastAdjust tag was saved. Does nothing when offline.
     */
    public void updateDeviceTags(org.json.JSONObject tags, String id){
        if(globalVariables.isOnline(this)){
            API.getInstance().updateDevice(tags, id, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject result) {
                    try {
                        int statuscode = result.getInt("statusCode");
                        if (statuscode == 200) {

                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                            // The text is changed while the spinner is hidden, so it only shows
                            // the next time the spinner becomes visible.
                            spinnerText.setText(R.string.gateway_sending_device);

                            String command;

                            // The device's sendCalibrate reply is what gattReceiver turns into the
                            // success dialog.
                            if (deviceType.equals("MCS001")) command = globalVariables.getMcs001Command("sendCalibrate", firmwareVersion);
                            else command = globalVariables.getCommand("sendCalibrate", firmwareVersion);
                            final byte[] data = hexToBytes(command);
                            writeCharacteristic.setValue(data);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                        } else if (statuscode == 401) {
                            showTokenDialog();
                        } else {
                            String errorMessage = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globalVariables.showError(adjust_temperature.this, errorMessage);
                            spinner.setVisibility(View.INVISIBLE);
                            spinnerText.setVisibility(View.INVISIBLE);
                        }
                    }
                    catch(Exception e){
                        e.printStackTrace();
                        globalVariables.showException(adjust_temperature.this, e.toString());
                    }
                }
            });
        }
    }

    /**
     * The token is appended to the command text and the whole string passes through hexToBytes, so
     * command plus token must form an even-length hex string.
     */
    public void sendRandomToken(String token) {
        String command;
        if (deviceType.equals("MCS001")) command = globalVariables.getMcs001Command("sendRandomToken", firmwareVersion) + token;
        else command = globalVariables.getCommand("sendRandomToken", firmwareVersion) + token;
        final byte[] data = hexToBytes(command);
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        // Holds the thread 100 ms after the write before control returns to the receiver.
        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
    }
    /**
     * Button handler that leaves without changing anything, going to the tab screen.
     */
    public void cancelChange(View view){
        Intent tab = new Intent(adjust_temperature.this, tab.class);
        startActivity(tab);
    }
    /**
     * Button handler that starts the adjustment. With a known write characteristic the handshake
     * starts at once; otherwise it binds, registers the receiver and connects, and the handshake
     * starts when notifications are ready.
     */
    public void changeConfirm(View view){
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setVisibility(View.VISIBLE);
        spinnerText.setText(R.string.gateway_conecting);

        if(writeCharacteristic!=null) requestRandomToken();
        else {
            // Clearing gattReady lets the NOTIFICATIONS_AVAILABLE broadcast of the new connection
            // call requestRandomToken.
            gattReady = false;
            Intent bluetoothIntent = new Intent(this, bluetooth.class);
            bindService(bluetoothIntent, serviceConnection, BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildGattFilter());
            bluetoothService.connect(deviceAddress);
        }
    }

    /**
     * Null input, e.g. before discovery, leaves both characteristics as they were.
     */
    private void setupCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        // Stores the write and notify characteristics when their UUIDs match.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                final String uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                gattCharacteristic.getProperties();

                // UUID.equals compares values, so the upper and lower case spellings of the two
                // UUID strings both match the device's UUIDs.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    // Both characteristics are also saved in global_variables so that other
                    // screens can use this link.
                    globalVariables.setWriteCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671")))
                {
                    notifyCharacteristic = gattCharacteristic;
                    globalVariables.setNotifyCharacteristic(notifyCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Notifications are enabled as soon as the notify characteristic is found,
                    // before any command is written.
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }

    // Converts a hex string into its bytes.
    public static byte[] hexToBytes(String hexString) {
        // Example: "0A1F" gives two bytes, (0<<4)+10 = 0x0A and (1<<4)+15 = 0x1F. An odd length
        // makes charAt(i+1) throw on the last character.
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Lists exactly the five actions gattReceiver handles; it is used for every registration so
     * that they all match.
     */
    private static IntentFilter buildGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }

    /**
     * Does not call super: the activity is not finished here, it cancels the ping, drops the
     * receiver and opens the tab screen.
     */
    @Override
    public void onBackPressed() {
        if(reconnectTimer != null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
        catch(Exception e){
            Log.e("Exception", e.toString());
        }
        Intent tab = new Intent(this, tab.class);
        startActivity(tab);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Drops the alpha byte so the color fits the HTML font tag, e.g. 0xFF333333 becomes
        // "#333333".
        String htmlColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + htmlColor + "  face=\"Times New Roman\">" + getString(R.string.title_activity_adjust_temperature) + "</font>"));
        setContentView(R.layout.adjust_temperature);
        try{
            API.initialize(this);
            Button bGatewayYES = findViewById(R.id.btn_gateway_yes);
            Button bGatewayNO = findViewById(R.id.btn_gateway_no);

            spinner = this.findViewById(R.id.spinner);
            spinner.setVisibility(View.INVISIBLE);
            spinnerText = this.findViewById(R.id.spinnerText);
            spinnerText.setVisibility(View.INVISIBLE);

            // The application object is cast to global_variables, which holds the chosen device
            // info and any live Bluetooth service.
            globalVariables = (global_variables) getApplication();

            deviceInfo = globalVariables.getDeviceInfo();

            // getString throws JSONException when a key is missing, which lands in the catch below
            // and stops the rest of setup.
            firmwareVersion = deviceInfo.getString("fwVersion");
            deviceInfo.getString("deviceName");
            deviceAddress = deviceInfo.getString("deviceAddress");

            deviceType = deviceInfo.getString("deviceType");

            WegnologyUploader.getInstance(this);
            if(globalVariables.getBluetoothService() != null) {

                bluetoothService = globalVariables.getBluetoothService();

                // A service left by an earlier screen is reused: its characteristics are read
                // again and the receiver is registered right away.
                gattReady = true;
                setupCharacteristics(bluetoothService.getSupportedGattServices());
                LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildGattFilter());
                if (bluetoothService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                    startPing();
                    reconnectTimer = new Timer();
                    // startPing must run first because it creates pingTask; first ping after 10 s,
                    // then every 10 s. A new task is made each time since a TimerTask cannot be
                    // scheduled twice.
                    reconnectTimer.schedule(pingTask, 10000, 10000);
                }
            }

            Intent bluetoothIntent = new Intent( this, bluetooth.class);
            // Binding always happens, so onServiceConnected later sets bluetoothService whether or
            // not one was reused.
            bindService(bluetoothIntent, serviceConnection, BIND_AUTO_CREATE);

        }catch(Exception e){
            globalVariables.showException(this, e.toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Recoger identificador del elemento pulsado
        int id = item.getItemId();

        // Si el identificador es el del menu superior
        if (id == android.R.id.home) {
            // Se llama a nuestro metodo onBackPressed
            // que es el mismo que cuando se pulsa el atras del sistema
            onBackPressed();

            return true;
        }

        // Returns false for every item other than home.
        return false ;
    }

    /**
     * The timer thread does not touch Bluetooth itself; it posts to the main-thread handler. The
     * ping always uses the MCS001 getFwVersion command with an empty version, whatever the device
     * type.
     */
    public void startPing(){
        pingTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Log.e("Ping adjust_temperature","bluetooth" );
                        // Skips the ping until a write characteristic has been found.
                        if (writeCharacteristic != null) {
                            final byte[] data = hexToBytes(globalVariables.getMcs001Command("getFwVersion", ""));
                            writeCharacteristic.setValue(data);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                    }
                });
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver that onPause removed is registered again (once, hence the unregister).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildGattFilter());
    }

    /**
     * The ping timer is cancelled here, and onResume does not start it again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(reconnectTimer != null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
        catch(Exception e){
            Log.e("Exception", e.toString());
        }
    }

    /**
     * Cancels the timer and unregisters the receiver a last time; the catch covers the case where
     * pause or back already unregistered it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(reconnectTimer != null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
        catch(Exception e){
            Log.e("Exception", e.toString());
        }
    }
}
