/*
 * Runs an over-the-air firmware update to a Bluetooth LE device from an Android screen. The
 * activity binds the bluetooth service, connects to the address stored in the shared JSON data,
 * and steps one broadcast receiver through a fixed handshake: find characteristics and enable
 * notifications, query the firmware version, request and answer a random token, read the device
 * id, announce the image size and checksum, then stream chunks while showing progress. Every
 * command is hex text from one of three globals lookups, chosen by currentDeviceType, and is
 * written to the write characteristic. Three timers guard the stages, each cancelling itself on
 * its first run: a 3 s connection watchdog, a 2 s transfer watchdog and a 10 s restart delay.
 */
package net.pelmevia.iot.app.configuration;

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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.Checksum;

import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.libraries.Crc32Checksum;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;
import org.json.JSONObject;

public class update_config extends AppCompatActivity {

    /**
     * Replaced in onCreate by globals.getJsonData(); its currentDeviceType entry picks the command
     * set in every sender, and getString throws JSONException if that key is absent.
     */
    JSONObject deviceConfig = new JSONObject();
    String currentDeviceType;
    String firmwareVersion;
    String lastFwVersion;
    String hardwareVersion;
    /**
     * Created while the activity is constructed on the main thread, so Timer callbacks posted here
     * touch views on that thread.
     */
    final Handler uiHandler = new Handler();
    private global_variables globals;
    public bluetooth bluetoothService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic firmwareCharacteristic;
    BluetoothGattCharacteristic notificationCharacteristic;
    Timer connectionTimer;
    TimerTask connectionTimeoutTask;
    DonutProgress progressView;
    String deviceAddress;
    TextView statusText;
    int packetCount;
    /**
     * Decoded image set by sendFirmwareUpgradeCommand; the PACKAGE_RECIEVED branch divides by its
     * length, so that command must run before any package is acknowledged.
     */
    byte[] firmwareBytes;
    /**
     * Counts down 16 per acknowledged package and can go below zero on the last one.
     */
    long remainingBytes;
    int reconnectCount;
    Timer restartTimer;
    TimerTask restartTask;
    boolean restarting;
    int retryCount;
    /**
     * Read by the restart task for newFwVersion; loaded in onResume.
     */
    JSONObject appConfig = new JSONObject();
    Timer transferTimer;
    TimerTask transferTimeoutTask;
    /**
     * Set in onResume and cleared by onPause or the success branch, so unbindService runs at most
     * once per bind.
     */
    boolean serviceBound;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // If initialize fails, finish() is requested, but connect is still called on the same
            // service object.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // Automatically connects to the device upon successful start-up initialization.
            bluetoothService.connect(deviceAddress);

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };
    // Handles various events fired by the Service.
    // ACTION_GATT_CONNECTED: connected to a GATT server.
    // ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
    // ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
    // ACTION_DATA_AVAILABLE: received data from the device. This can be a result of read
    //                        or notification operations.

    private static IntentFilter buildIntentFilter() {
        // Action strings must match exactly what the service broadcasts, including the
        // PACKAGE_RECIEVED spelling.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        intentFilter.addAction("PACKAGE_RECIEVED");

        return intentFilter;
    }


    JSONObject deviceAppConfig = new JSONObject();
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connection alone is not enough; if services are not discovered within 3 s the
            // watchdog forces the disconnect path.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
                // The task field is always replaced, but it is scheduled only when no watchdog is
                // already pending.
                createConnectionTimeoutTask();
                if(connectionTimer == null) {
                    connectionTimer = new Timer();
                    connectionTimer.schedule(connectionTimeoutTask, 3000, 3000);
                }
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // The reconnect counter is only shown to the user, e.g. "Connecting (2)" after the
                // second drop; nothing here limits the retries.
                reconnectCount++;
                String conectando= getString(net.pelmevia.iot.app.R.string.connecting)+" ("+reconnectCount+")";
                statusText.setText(conectando);
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                // Unregistering and registering again leaves exactly one registration of this
                // receiver before the new connect.
                LocalBroadcastManager.getInstance(update_config.this).unregisterReceiver(gattReceiver);
                LocalBroadcastManager.getInstance(update_config.this).registerReceiver(gattReceiver, buildIntentFilter());
                bluetoothService.connect(deviceAddress);
                Log.e("CONNECTION", "RECONNECT");

            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Services were found, so the connection watchdog is stopped before it can force a
                // reconnect.
                if(connectionTimer!=null) {
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
                discoverCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)){
                /*STARTS SENDING THE FIRMWARE AFTER THE HEADER IS OK. ALSO CREATES THE FIRMWARE ERROR TASK
                AND REPORTS THE ERROR IF SOMETHING FAILS */
                if (intent.getStringExtra("firmwareHeader") != null) {
                    Log.e("String", "BeaderOK: ");
                    try {
                        packetCount=0;
                        retryCount=0;
                        createFirmwareErrorTask();
                        transferTimer = new Timer();
                        transferTimer.schedule(transferTimeoutTask, 2000, 2000);
                        // Decoded again only to reset remainingBytes to the full length, e.g. 1000
                        // for a 2000-char hex image.
                        byte[] firmwareData = update_config.hexToBytes(globals.getJsonData().getString("newFirmware"));
                        remainingBytes = firmwareData.length;
                        bluetoothService.sendNextChunk(firmwareCharacteristic);
                    } catch (Exception e) {
                        e.printStackTrace();
                        globals.reportError(update_config.this, e.toString());
                    }
                }
                /*SAVES THE DEVICEID AND SENDS THE FIRMWARE UPGRADE COMMAND*/
                if(intent.getStringExtra("deviceId") != null){
                    try {
                        globals.putString("deviceId",intent.getStringExtra("deviceId"));
                        Log.d("receivedDeviceId: ","ok");
                        sendFirmwareUpgradeCommand();
                    } catch (JSONException e) {
                        e.printStackTrace();
                        globals.reportError(update_config.this, e.toString());
                    }
                }
                /*CONFIRM ERRORS*/
                if(intent.getStringExtra("firmwareError")!= null || intent.getStringExtra("error")!= null){
                    AlertDialog.Builder builder = new AlertDialog.Builder(update_config.this);
                    builder.setTitle("Ops");
                    String msg = getString(net.pelmevia.iot.app.R.string.more_upgrade_firmware_errorfirmware);
                    builder.setMessage(msg);

                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(update_config.this).unregisterReceiver(gattReceiver);
                            Intent intent = new Intent(update_config.this, generic_name.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                /*CONFIRM THE FINISH OF UPDATE FIRMWARE*/
                if(intent.getStringExtra("recievedResetDevice")!= null || intent.getStringExtra("firmwareOk")!= null){
                    try {
                        globals.putString("deviceType", "MCS001");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    statusText.setText(getString(net.pelmevia.iot.app.R.string.more_upgrade_firmware_restarting));
                    if(transferTimer!=null) {
                        transferTimer.cancel();
                        transferTimer = null;
                    }
                    restarting = false;
                    bluetoothService.disconnect();
                    bluetoothService.closeGatt();
                    LocalBroadcastManager.getInstance(update_config.this).unregisterReceiver(gattReceiver);
                    unbindService(serviceConnection);
                    // Clearing serviceBound and bluetoothService keeps onPause and onDestroy from
                    // unbinding or disconnecting a second time.
                    serviceBound = false;
                    bluetoothService = null;
                    createRestartTask();
                    restartTimer = new Timer();
                    restartTimer.schedule(restartTask, 10000, 10000);
                }
                /*CONFIRMS THE VERSION OF FIRMWARE AND HARDWARE BEFORE THE UPGRADE*/
                if (intent.getStringExtra("fwVersion") != null) {
                    firmwareVersion = intent.getStringExtra("fwVersion");
                    hardwareVersion = intent.getStringExtra("hwVersion");
                    Log.d("Firmware Hardware", "fw: " + firmwareVersion + " hw: " + hardwareVersion);
                    sendRandomTokenRequest();
                }
                /*GENERATES THE ACCESS KEY FOR FW AND LAUNCH THE FUNCTION OF SEND THE ACCESS KEY*/
                if (intent.getStringExtra("randomToken") != null) {
                    // The answer is the MD5 hex of globals.getNativeValue() followed by the
                    // device's token, appended to the sendRandomToken command.
                    String toEncrypt = globals.getNativeValue() + intent.getStringExtra("randomToken");
                    String encryptedHex = globals.md5Hex(toEncrypt);
                    sendRandomToken(encryptedHex);
                }
                /*STORES THE LAST VERSION OF FW AND LAUNCHES THE FUNCTION OF GET DEVICE ID*/
                if (intent.getStringExtra("recievedRandomToken") != null) {
                    lastFwVersion = firmwareVersion;

                    try {
                        sendGetDeviceId();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else if("NOTIFICATIONS_AVAILABLE".equals(action)) {
                /*CONFIRM THE NOTIFICATION CHARACTERISTIC*/
                try {
                    // Blocks the main thread 300 ms after notifications are enabled, before the
                    // first query is written.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // The watchdog is cancelled here too, in case it was started again after
                // discovery.
                if(connectionTimer!=null) {
                    connectionTimer.cancel();
                    connectionTimer = null;
                }
                statusText.setText(getString(net.pelmevia.iot.app.R.string.more_upgrade_firmware_formatting));
                sendFirmwareQuery();
            } else if ("PACKAGE_RECIEVED".equals(action)) {
                // Each acknowledged package restarts the 2 s watchdog from zero, so only a 2 s gap
                // between acknowledgements sends the error.
                if(transferTimer!=null) {
                    transferTimer.cancel();
                    transferTimer = null;
                }
                createFirmwareErrorTask();
                if(transferTimer == null) {
                    transferTimer = new Timer();
                    transferTimer.schedule(transferTimeoutTask, 2000, 2000);
                }
                // Every acknowledgement counts as 16 bytes. With a 1000-byte image, after 10
                // packages remaining is 840, percent is 160/1000 = 0.16, the donut shows "16" and
                // the text "16.0%".
                remainingBytes -= 16;
                float percentComplete = (firmwareBytes.length - remainingBytes) / ((float) firmwareBytes.length);
                // On the last package remaining can drop below zero, e.g. 1000 bytes after 63
                // packages gives -8 and 1.008, which this check leaves unshown.
                if (percentComplete <= 1) {
                    progressView.setDonut_progress(String.valueOf(Math.round(percentComplete*100)));
                    statusText.setText(String.format("%.01f%%", percentComplete*100));
                }
            }
        }
    };

    /**
     * Returns the Crc32Checksum value over whole 4-byte groups only, read in order, or -1 if a
     * read throws.
     */
    private int computeChecksum(byte[] data) {
        Checksum calculoCRC32 = new Crc32Checksum();
        int arrayLength = data.length;
        // Trailing bytes are left out: for 10 bytes numBytes is 8, so two groups are summed and
        // the last 2 bytes are not.
        long numBytes = arrayLength-arrayLength%4; // Qtd de múltiplos de 4 bytes menor que o tamanho do array
        byte[] lastNumBytes = new byte[4]; // Buffer para guardar 4 bytes a cada leitura
        InputStream inputStream = new ByteArrayInputStream(data);
        InputStream bufferedInputStream = new BufferedInputStream(inputStream);

        for (long i=0; i < numBytes; i += 4) {
            try {
                int numReadBytes = bufferedInputStream.read(lastNumBytes); // lê 4 bytes
                // A short read skips that group instead of adding a partial one.
                if (numReadBytes == 4) {
                    calculoCRC32.update(lastNumBytes, 0, 4); // calcula checksum dos 4 bytes lidos
                }
            } catch (IOException e) {
                e.printStackTrace(); // em caso de falhas de leitura, retorna -1 (checksum inválido)
                return -1;
            }
        }
        // The long checksum is cut to 32 bits, so the result can be negative, e.g. any value with
        // the high bit set.
        return (int)calculoCRC32.getValue();
    }

    /**
     * Goes through every characteristic of every service and keeps the three matched by fixed
     * UUIDs; UUID.equals compares parsed values, so the mixed case of the literals does not
     * matter.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                int properties = gattCharacteristic.getProperties();
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    // The write characteristic is handed to globals as well as kept here; every
                    // command in this activity is written through it.
                    globals.handleCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(notificationCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fff6-ea3d-11e6-b006-92361f002671"))) {
                    firmwareCharacteristic = gattCharacteristic;
                    Log.d("WRITEFirmwareUUID", "SUCCESS GET WRITE FIRMWARE UUID");
                }
            }
        }
        // Notification enabling runs once after the loop; the handshake continues in the
        // NOTIFICATIONS_AVAILABLE branch.
        bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
    }
    ///////////////////  FUNCOES


    public String padLeftZeros(String inputString) {
        int paddingSize = 8 - inputString.length();
        if (paddingSize > 0) {
            String padding="";
            for(int i=0;i<paddingSize;i++) {
                padding+="0";
            }
            inputString=padding+inputString;
        }
        return inputString;
    }

    //// SEND GET DEVICE ID
    public void sendGetDeviceId() throws JSONException {
        byte[] msg;
        if(deviceConfig.getString("currentDeviceType").equals("MCS002")){
            msg = update_config.hexToBytes((globals.getShortCommandCode("getDeviceId", firmwareVersion)));
        }
        else if(deviceConfig.getString("currentDeviceType").equals("MCS001")) {
            msg = update_config.hexToBytes((globals.getCommandCode("getDeviceId", firmwareVersion)));
        }
        else{
            msg = update_config.hexToBytes((globals.getGearboxCommandCode("getDeviceId", firmwareVersion)));
        }

        writeCharacteristic.setValue(msg);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /////// SEND FIRMWARE QUERY
    public void sendFirmwareQuery() {
        byte[] firmwareVersionMessage;
        Log.e("FindFW", "Rotina do update");
        try {
            if(deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                firmwareVersionMessage = update_config.hexToBytes(globals.getShortCommandCode("getFwVersion", ""));
            }
            else if(deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                firmwareVersionMessage = update_config.hexToBytes(globals.getCommandCode("getFwVersion", ""));
            }else {
                firmwareVersionMessage = update_config.hexToBytes(globals.getGearboxCommandCode("getFirmware", ""));
            }
            writeCharacteristic.setValue(firmwareVersionMessage);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (JSONException e) {
            e.printStackTrace();
            globals.reportError(update_config.this, e.toString());
        }
    }

    ///// SEND RANDOM TOKEN REQUEST
    public void sendRandomTokenRequest() {
        byte[] randomTokenMessage;
        try {
            if(deviceConfig.getString("currentDeviceType").equals("MCS002")){
                randomTokenMessage = update_config.hexToBytes(globals.getShortCommandCode("getRandomToken", firmwareVersion));
            }
            else if(deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                randomTokenMessage = update_config.hexToBytes(globals.getCommandCode("getRandomToken", firmwareVersion));
            }
            else{
                randomTokenMessage = update_config.hexToBytes(globals.getGearboxCommandCode("getRandomToken", firmwareVersion));
            }
            writeCharacteristic.setValue(randomTokenMessage);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(update_config.this, e.toString());
        }

    }

    //////////// CREATE RESTART TASK
    public void createRestartTask() {
        restartTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cancelling here makes the periodic schedule fire once.
                        if(restartTimer!=null) {
                            restartTimer.cancel();
                            restartTimer = null;
                        }
                        try {
                            firmwareVersion = appConfig.getString ("newFwVersion");
                            globals.putString("fwVersion",firmwareVersion);
                            globals.putString("currentDeviceType", "MCS001");
                            Intent intent = new Intent(update_config.this, finding_device.class);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    //////////// CREATE FIRMWARE ERROR TASK
    public void createFirmwareErrorTask() {
        transferTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (transferTimer != null) {
                                transferTimer.cancel();
                                transferTimer = null;
                            }
                            // Only sets the reconnect counter to 5; nothing in this activity reads
                            // it as a limit.
                            reconnectCount=5;
                           statusText.setText("Ops");
                            if(deviceConfig.getString("currentDeviceType").equals("MCS002")){
                                writeCharacteristic.setValue(update_config.hexToBytes(globals.getShortCommandCode("sendFirmwareError",firmwareVersion)));

                            }
                            else if(deviceConfig.getString("currentDeviceType").equals("MCS001")){
                                writeCharacteristic.setValue(update_config.hexToBytes(globals.getCommandCode("sendFirmwareError",firmwareVersion)));
                            }else{
                                writeCharacteristic.setValue(update_config.hexToBytes(globals.getGearboxCommandCode("sendFirmwareError",firmwareVersion)));
                            }
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }
    /**
     * Each pair of hex digits becomes one byte, high digit first: "0a1F" gives {0x0A, 0x1F}. An
     * odd length throws StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexToBytes(String hex) {
        int l = hex.length();
        byte[] data = new byte[l/2];
        for (int i = 0; i < l; i += 2) {
            data[i/2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        return data;
    }
    /////// SEND FIRMWARE UPGRADE COMMAND
    public void sendFirmwareUpgradeCommand() {
        String firmwareUpgradeString;
        byte[] firmwareUpgradeMessage;
        try {
            firmwareBytes = update_config.hexToBytes(globals.getJsonData().getString("newFirmware"));
            remainingBytes = firmwareBytes.length;
            int checksum = computeChecksum(firmwareBytes);

            // %04x only sets a minimum width; padLeftZeros then makes it 8 digits so the field
            // width is fixed.
            String packetSize = String.format("%04x", remainingBytes);
            // %x on a negative int prints its two's-complement digits, e.g. -1 gives "ffffffff",
            // so this is already 8 characters.
            String checksumStr = String.format("%08x", checksum);
            packetSize = padLeftZeros(packetSize);
            checksumStr = padLeftZeros(checksumStr);
            if(deviceConfig.getString("currentDeviceType").equals("MCS002")){
                firmwareUpgradeString = globals.getShortCommandCode("sendFirmwareUpgrade", firmwareVersion) + packetSize + checksumStr;
            }
            else if(deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                firmwareUpgradeString = globals.getCommandCode("sendFirmwareUpgrade", firmwareVersion) + packetSize + checksumStr;
            }
            else{
                firmwareUpgradeString = globals.getGearboxCommandCode("sendFirmwareUpgrade", firmwareVersion) + packetSize + checksumStr;
            }
            Log.e("String", "Command: " + firmwareUpgradeString);
            firmwareUpgradeMessage = update_config.hexToBytes(firmwareUpgradeString);
            writeCharacteristic.setValue(firmwareUpgradeMessage);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(update_config.this, e.toString());
        }

    }

    /////// SEND RANDOM TOKEN
    public void sendRandomToken(String encryptedHex) {
        byte[] randomTokenMessage;
        String sendRandomTokenString;
        try {
            if(deviceConfig.getString("currentDeviceType").equals("MCS002")){
                sendRandomTokenString = globals.getShortCommandCode("sendRandomToken", firmwareVersion) + encryptedHex;
            }
            else if(deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                sendRandomTokenString = globals.getCommandCode("sendRandomToken", firmwareVersion) + encryptedHex;
            }
            else{
                sendRandomTokenString = globals.getGearboxCommandCode("sendRandomToken", firmwareVersion) + encryptedHex;
            }
            randomTokenMessage = update_config.hexToBytes(sendRandomTokenString);
            writeCharacteristic.setValue(randomTokenMessage);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (JSONException e) {
            e.printStackTrace();
            globals.reportError(update_config.this, e.toString());
        }
        // Blocks the calling thread for 100 ms after the write, whether or not the write threw.
        try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
    }

    //////////// CREATE CONNECTION TIMEOUT TASK
    public void createConnectionTimeoutTask() {
        connectionTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(connectionTimer!=null) {
                                connectionTimer.cancel();
                                connectionTimer = null;
                            }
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

    @Override
    public void onBackPressed() {
        // The receiver is unregistered only when a service is held; it stays registered when the
        // service is already null.
        if(bluetoothService!=null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            LocalBroadcastManager.getInstance(update_config.this).unregisterReceiver(gattReceiver);
        }
        if (transferTimer != null) {
            transferTimer.cancel();
            transferTimer = null;
        }
        Intent intent = new Intent(update_config.this, generic_name.class);
        startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.pelmevia.iot.app.R.layout.update_config);

        // getSupportActionBar assumes the theme supplies an action bar; a null bar would throw
        // here.
        getSupportActionBar().setElevation(0);
        String mudarfonte = getString(net.pelmevia.iot.app.R.string.more_upgrade_firmware_upgrade);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">"+mudarfonte+"</font>"));

        globals = (global_variables) this.getApplication();

        API.initialize(this);

        statusText = findViewById(net.pelmevia.iot.app.R.id.textProgresBar);

        progressView = findViewById(net.pelmevia.iot.app.R.id.donut_progress);
        progressView.setDonut_progress("0");
        statusText.setText(getString(net.pelmevia.iot.app.R.string.more_upgrade_firmware_connecting));

        // Reassigns the same application object already stored above.
        globals = (global_variables)this.getApplication();
        deviceConfig = globals.getJsonData();

        getSharedPreferences("User", Context.MODE_PRIVATE);

        // A missing deviceAddress is only logged, leaving the address null for the later connect
        // calls.
        try{
            deviceAddress = deviceConfig.getString("deviceAddress");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbind from the Service when closing the application
        if(bluetoothService!=null) {
            unbindService(serviceConnection);
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService=null;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // calls the onBackPressed() method when the button is clicked.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unbind from the Service when closing the application
        if(serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if(bluetoothService!=null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService=null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
    }

    /*onResume() - Chamado depois que a Activity foi iniciada ou reiniciada, chamado antes de ficar visivel para o usuário*/
    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so the restart task sees the newest newFwVersion.
        appConfig = globals.getJsonData();
        try {
            currentDeviceType = deviceConfig.getString("currentDeviceType");
            // Copies currentDeviceType into deviceType; a missing key skips this and is only
            // logged.
            deviceConfig.put("deviceType", currentDeviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        reconnectCount=0;
        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        // Binding is asynchronous; the first connect comes from onServiceConnected, not from the
        // check below.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE); //inicia o service
        serviceBound = true;

        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildIntentFilter());
        // Only true when a service is still held from earlier; in the usual flow onPause has
        // cleared it.
        if (bluetoothService != null) {
            final boolean result = bluetoothService.connect(deviceAddress);
            Log.d("connection", "Connect request result=" + result);
        }
    }
}
