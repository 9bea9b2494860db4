/*
 * Runs a firmware upgrade of a Bluetooth LE device from a screen with a donut progress ring and a
 * status line. It binds the bluetooth service, connects to the address held in the shared JSON
 * configuration, and lets gattReceiver drive a chain of writes: read the firmware version, answer
 * a random-token challenge, read the device id, send a header with the image length and CRC-32,
 * then follow the image transfer as PACKAGE_RECIEVED acknowledgements arrive. Each command comes
 * from one of three globals builders, chosen by the currentDeviceType string, and is written as
 * bytes to writeCharacteristic. Three Timers guard the steps: 3 s to find services after
 * connecting, 2 s per packet acknowledgement, and 10 s before moving on to device search after
 * success.
 */
package net.pelmevia.iot.app.generic_configuration;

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
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.zip.Checksum;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.finding_device;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.Crc32Checksum;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_generic_thresholds;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are shared by the lifecycle methods, gattReceiver and the timer tasks; the tasks post
 * through mainHandler, so they change these fields on the main thread.
 */
public class generic_update extends AppCompatActivity {
    private global_variables globals;
    String deviceType;
    String fwVersion;
    String hwVersion;
    /**
     * Snapshot of the globals JSON taken in onResume; the restart task reads newFwVersion from it.
     */
    JSONObject firmwareInfo = new JSONObject();
    public bluetooth bluetoothService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notificationCharacteristic;
    BluetoothGattCharacteristic firmwareCharacteristic;
    String deviceAddress;
    DonutProgress progressDonut;
    TextView statusText;
    int reconnectCount;
    Timer errorTimer;
    Timer connectTimer;
    Timer packetTimer;
    TimerTask connectTimeoutTask;
    TimerTask packetTimeoutTask;
    TimerTask restartTimeoutTask;
    private static final String ACTION_GATT_CONNECTED = "ACTION_GATT_CONNECTED";
    private static final String ACTION_GATT_DISCONNECTED = "ACTION_GATT_DISCONNECTED";
    private static final String ACTION_GATT_SERVICES_DISCOVERED = "ACTION_GATT_SERVICES_DISCOVERED";
    private static final String ACTION_DATA_AVAILABLE = "ACTION_DATA_AVAILABLE";
    private static final String NOTIFICATIONS_AVAILABLE = "NOTIFICATIONS_AVAILABLE";
    private static final String PACKAGE_RECIEVED = "PACKAGE_RECIEVED";
    String previousFwVersion;

    /**
     * Replaced in onCreate by the globals JSON; every command method branches on its
     * currentDeviceType, so a missing key throws JSONException, which each method catches.
     */
    JSONObject deviceConfig = new JSONObject();
    boolean restarting;

    /**
     * Set by sendFirmwareHeader; the PACKAGE_RECIEVED branch divides by its length, so the header
     * must have been sent before acknowledgements are counted.
     */
    byte[] firmwareBytes;
    int transferIndex;
    int retryCount;

    /**
     * Starts at the image length and drops by PACKET_SIZE per acknowledgement, so it can go below
     * zero on a final partial packet.
     */
    long remainingBytes;

    /**
     * Created while the activity is built on the main thread, so runnables posted from Timer
     * threads run on the UI thread.
     */
    final Handler mainHandler = new Handler();

    /**
     * Used only to decrement remainingBytes, so the progress shown assumes each acknowledged
     * packet carried 16 bytes.
     */
    private static final int PACKET_SIZE = 16;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_update);
        getSupportActionBar().setElevation(0);
        // The title goes through Html.fromHtml so the font color in the markup is applied.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.more_upgrade_firmware_upgrade) + "</font>"));
        globals = (global_variables) getApplication();
        API.initialize(this);

        statusText = (TextView) findViewById(R.id.textProgresBar);
        progressDonut = (DonutProgress) findViewById(R.id.donut_progress);
        progressDonut.setDonut_progress("0");
        statusText.setText(getString(R.string.more_upgrade_firmware_connecting));

        globals = (global_variables) getApplication();
        deviceConfig = globals.getJsonData();

        getSharedPreferences("User", MODE_PRIVATE);


        // If the key is missing, deviceAddress stays null and later connect calls receive that
        // null.
        try {
            deviceAddress = deviceConfig.getString("deviceAddress");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // GATT teardown and receiver removal happen only while the service is still held;
        // unbindService always runs, pairing with the bindService in onResume.
        super.onDestroy();
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
        unbindService(serviceConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only Up/Home is handled, routed through onBackPressed so it gets the same cleanup and
        // navigation.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }


    /**
     * Computes CRC-32 over whole 4-byte words only, so 1 to 3 trailing bytes are left out: a
     * 10-byte image gives alignedLength 8, two updates, and the last 2 bytes are not covered.
     * Returns -1 on IOException, which the header formats as ffffffff. The long checksum value is
     * cast to int, keeping its low 32 bits.
     */
    private int computeChecksum(byte[] data) {
        Checksum checksum = new Crc32Checksum();
        int length = data.length;
        int alignedLength = length - length % 4; // Garantir que seja múltiplo de 4
        byte[] buffer = new byte[4]; // Buffer de 4 bytes para processar os dados

        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(data);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(byteArrayInputStream);

        try {
            for (long i = 0; i < alignedLength; i += 4) {
                // Reading from a byte array normally fills all 4 bytes while enough remain; the
                // check only skips a short read.
                int bytesRead = bufferedInputStream.read(buffer);
                if (bytesRead == 4) {
                    checksum.update(buffer, 0, bytesRead);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        return (int) checksum.getValue();
    }

    /**
     * Scans every characteristic of every service and keeps three of them by UUID; a later match
     * overwrites an earlier one.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        String uuid = null;

        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentServiceData = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentServiceData.put("NAME", "Device");
                currentServiceData.put("UUID", uuid);
                final int charaProp = gattCharacteristic.getProperties();


                // The write characteristic is also passed to globals and carries every command
                // built in this class.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    globals.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                // UUID.fromString parses hex digits without regard to case, so the upper-case
                // literal matches the same UUID as a lower-case one.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fff6-ea3d-11e6-b006-92361f002671"))) {
                    firmwareCharacteristic = gattCharacteristic;
                    Log.d("WRITEFirmwareUUID", "SUCCESS GET WRITE FIRMWARE UUID");

                }
            }
        }

        // Runs after the scan, so it uses whatever notification characteristic was found (null if
        // none). The handshake starts when a NOTIFICATIONS_AVAILABLE broadcast arrives.
        bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);

    }

    /**
     * Turns two hex digits into one byte, high nibble first: "0A1f" gives {0x0A, 0x1F}. The input
     * must have an even length; with an odd length, charAt(i + 1) throws
     * StringIndexOutOfBoundsException. Every command written here passes through this method.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return bytes;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the library's LocalBinder type to reach the service instance.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }

            // The outcome comes back later as the connected or disconnected broadcasts that
            // gattReceiver listens for.
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clearing the field makes the null checks in onDestroy and onBackPressed skip GATT
            // teardown.
            bluetoothService = null;
        }
    };

    /**
     * Builds a new filter with the six actions this screen handles; intents with any other action
     * are not delivered to gattReceiver.
     */
    private static IntentFilter createActionFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_GATT_CONNECTED);
        intentFilter.addAction(ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(ACTION_DATA_AVAILABLE);
        intentFilter.addAction(NOTIFICATIONS_AVAILABLE);
        intentFilter.addAction(PACKAGE_RECIEVED);
        return intentFilter;
    }

    /**
     * Acts as the upgrade's state machine: each action, or each extra inside
     * ACTION_DATA_AVAILABLE, triggers the next step. LocalBroadcastManager delivers on the main
     * thread, so the sleeps below block the UI.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ACTION_GATT_CONNECTED.equals(action)) {
                // Conexão estabelecida
                Log.d("Connected", "CONNECTED TO THE DEVICE");

                // Iniciar timer de 3 segundos para timeout de erro na busca de serviços e características
                if (connectTimer != null) {
                    // Cancels any earlier connect timer so two timeouts cannot overlap.
                    connectTimer.cancel();
                }
                connectTimer = new Timer();
                prepareConnectTimeoutTask();
                // Scheduled with a 3000 ms period, but the task cancels connectTimer on its first
                // run, so it fires at most once, and not at all if services are found first.
                connectTimer.schedule(connectTimeoutTask, 3000, 3000);

            } else if (ACTION_GATT_DISCONNECTED.equals(action)) {
                // Conexão perdida
                reconnectCount++;
                String connectingText = getString(R.string.connecting) + " (" + reconnectCount + ")";
                statusText.setText(connectingText);
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                LocalBroadcastManager.getInstance(generic_update.this).unregisterReceiver(gattReceiver);
                LocalBroadcastManager.getInstance(generic_update.this).registerReceiver(gattReceiver, createActionFilter());
                bluetoothService.connect(deviceAddress);
                Log.e("CONNECTION","RECONNECT");

            } else if (ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // Serviços e características encontrados
                if (connectTimer != null) {
                    // Services arrived within the window, so the timeout is dropped before
                    // characteristics are read.
                    connectTimer.cancel();
                    connectTimer = null;
                }
                discoverCharacteristics(bluetoothService.getSupportedGattServices());
            } else if (ACTION_DATA_AVAILABLE.equals(action)) {
                // Dados recebidos através da comunicação com o dispositivo
                if (intent.getStringExtra("firmwareHeader") != null) {
                    Log.e("String", "BeaderOK: ");

                    try {

                        // The device accepted the header: counters reset, a 2 s packet timeout is
                        // armed, and the service is asked to send the next chunk. remainingBytes
                        // is reset to the full image length decoded again from newFirmware.
                        transferIndex = 0;
                        retryCount = 0;
                        prepareTransferTimeoutTask();
                        packetTimer = new Timer();
                        packetTimer.schedule(packetTimeoutTask, 2000, 2000);

                        byte[] firmwareBytes = hexToBytes(globals.getJsonData().getString("newFirmware"));
                        remainingBytes = firmwareBytes.length;

                        bluetoothService.sendNextChunk(firmwareCharacteristic);
                    } catch (Exception e) {
                        globals.reportError(generic_update.this, e.toString());
                    }
                }

                // The device id reply is stored in globals, then the firmware header is sent.
                if (intent.getStringExtra("deviceId") != null) {

                    try {
                        globals.putString("deviceId", intent.getStringExtra("deviceId"));
                        Log.d("receivedDeviceId: ", "ok");
                        sendFirmwareHeader();

                    } catch (Exception e) {
                        e.printStackTrace();
                        globals.reportError(generic_update.this, e.toString());
                    }
                }
                // Either error extra opens a dialog; pressing Ok disconnects, removes the receiver
                // and opens the thresholds screen.
                if (intent.getStringExtra("firmwareError") != null || intent.getStringExtra("error") != null) {

                    AlertDialog.Builder dialog = new AlertDialog.Builder(generic_update.this);
                    dialog.setTitle("Ops");
                    dialog.setMessage(getString(R.string.more_upgrade_firmware_errorfirmware));
                    dialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(generic_update.this).unregisterReceiver(gattReceiver);
                            Intent newGen = new Intent(generic_update.this, wegnology_generic_thresholds.class);
                            startActivity(newGen);
                        }
                    });

                    dialog.create().show();
                }

                // Success or reset: the device type is stored in globals and the packet timer is
                // cancelled so no error command follows. The service is then released and nulled,
                // so later teardown in onDestroy or onBackPressed is skipped, and the 10 s restart
                // timer is armed.
                if (intent.getStringExtra("recievedResetDevice") != null || intent.getStringExtra("firmwareOk") != null) {
                    try {
                        String apiType = "MCS002";
                        globals.putString("deviceType", apiType);

                        statusText.setText(getString(R.string.more_upgrade_firmware_restarting));
                        if (packetTimer != null) {
                            packetTimer.cancel();
                            packetTimer = null;
                        }
                        restarting = false;
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                        LocalBroadcastManager.getInstance(generic_update.this).unregisterReceiver(gattReceiver);
                        bluetoothService = null;

                        prepareRestartTask();
                        errorTimer = new Timer();
                        errorTimer.schedule(restartTimeoutTask, 10000, 10000);
                    } catch (Exception e) {
                        globals.reportError(generic_update.this, e.toString());
                    }
                }

                // Records the versions and asks for the random token; fwVersion is passed to every
                // later command builder.
                if (intent.getStringExtra("fwVersion") != null) {
                    fwVersion = intent.getStringExtra("fwVersion");
                    hwVersion = intent.getStringExtra("hwVersion");
                    Log.d("Firmware Hardware", "fw: " + fwVersion + " hw: " + hwVersion);
                    requestRandomToken();
                }
                // Concatenates globals.getNativeValue() with the received token, hashes the result
                // with globals.md5Hex and sends the hash back.
                if (intent.getStringExtra("randomToken") != null) {
                    String nativevalue = globals.getNativeValue();
                    String received_id_cipher = intent.getStringExtra("randomToken");
                    String received_id_cipher_result = (nativevalue + received_id_cipher);
                    sendRandomTokenResponse(globals.md5Hex(received_id_cipher_result));
                }
                // Token accepted: the pre-upgrade version is kept and the device id is requested.
                if (intent.getStringExtra("recievedRandomToken") != null) {
                    previousFwVersion = fwVersion;
                    sendDeviceId();
                }

            } else if (NOTIFICATIONS_AVAILABLE.equals(action)) {
                try {
                    // Waits 300 ms on the main thread after notifications are on, before the first
                    // command is written.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                statusText.setText(getString(R.string.more_upgrade_firmware_formatting));
                requestFwVersion();

            } else if (PACKAGE_RECIEVED.equals(action)) {
                // Each acknowledgement replaces the 2 s timer, so the timeout fires only after 2 s
                // with no acknowledgement.
                if (packetTimer != null) {
                    packetTimer.cancel();
                    packetTimer = null;
                }
                // Pacote anterior recebido com sucesso
                prepareTransferTimeoutTask();
                packetTimer = new Timer();
                packetTimer.schedule(packetTimeoutTask, 2000, 2000);
                remainingBytes -= PACKET_SIZE;
                // For a 1000-byte image, the first acknowledgement leaves 984, so progress is
                // 0.016, the donut shows "2" and the text shows "1.6%". The 63rd acknowledgement
                // takes remainingBytes to -8 and progress to 1.008, which is skipped, so the
                // display keeps its last value of 1 or less.
                float progress = ((float) (firmwareBytes.length - remainingBytes) / firmwareBytes.length);
                if (progress <= 1) {
                    progressDonut.setDonut_progress(String.valueOf(Math.round(progress * 100)));
                    statusText.setText(String.format("%.01f%%", progress * 100));
                }
            }
        }
    };

    /**
     * Left-pads with zeros to 8 characters: "3e8" becomes "000003e8"; input of 8 or more
     * characters is returned unchanged.
     */
    public String padWithZeros(String input) {
        int desiredLength = 8; // Tamanho desejado da string
        int lengthDiff = desiredLength - input.length();
        if (lengthDiff > 0) {
            StringBuilder padZeros = new StringBuilder();
            for (int i = 0; i < lengthDiff; i++) {
                padZeros.insert(0, "0");
            }
            input = padZeros + input;
        }
        return input;
    }

    /**
     * Device type "MCS002" uses the short builder, "MCS001" the full one, and any other value the
     * gearbox builder, each with the current fwVersion. Any exception, including a null
     * writeCharacteristic, goes to globals.reportError.
     */
    public void sendDeviceId() {
        String code = null;
        try {

            if (deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                code = globals.getShortCommandCode(
                        "getDeviceId",
                        fwVersion
                );
            } else if (deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                code = globals.getCommandCode(
                        "getDeviceId",
                        fwVersion
                );
            } else {
                code = globals.getGearboxCommandCode(
                        "getDeviceId",
                        fwVersion

                );
            }
            byte[] commandBytes = hexToBytes(code);
            writeCharacteristic.setValue(commandBytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            globals.reportError(generic_update.this, e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        // Releases the GATT link and receiver only while the service is held; the packet timer is
        // cancelled so no error command is written after leaving.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            LocalBroadcastManager.getInstance(generic_update.this).unregisterReceiver(gattReceiver);
        }
        if (packetTimer != null) {
            packetTimer.cancel();
            packetTimer = null;
        }
        // Opens the thresholds screen and finishes this one, so it leaves the back stack.
        Intent intent = new Intent(generic_update.this, wegnology_generic_thresholds.class);
        startActivity(intent);
        finish();
    }


    @Override
    protected void onResume() {
        // Runs on every resume: takes the JSON snapshot, copies currentDeviceType into deviceType,
        // resets the reconnect counter and binds the service.
        super.onResume();
        firmwareInfo = globals.getJsonData();

        try {
            deviceType = deviceConfig.getString("currentDeviceType");
            deviceConfig.put("deviceType", deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        reconnectCount = 0;
        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Removing the receiver before adding it keeps a repeated resume from registering it
        // twice; LocalBroadcastManager ignores removal of a receiver it does not hold.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createActionFilter());
        // Connects directly only if the service was already bound; on the first resume the connect
        // happens in onServiceConnected.
        if (bluetoothService != null) {
            Log.d("connection", "Connect request result=" + bluetoothService.connect(deviceAddress));
        }
    }

    /**
     * First command of the handshake; no version is known yet, so an empty string is passed, and
     * the gearbox builder uses the command name "getFirmware". The reply arrives as the fwVersion
     * extra.
     */
    public void requestFwVersion() {
        Log.e("FindFW", "Rotina do update");
        try {
            String code = null;
            if (deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                code = globals.getShortCommandCode("getFwVersion", "");
            } else if (deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                code = globals.getCommandCode("getFwVersion", "");
            } else {
                code = globals.getGearboxCommandCode("getFirmware", "");
            }
            byte[] commandBytes = hexToBytes(code);
            writeCharacteristic.setValue(commandBytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(generic_update.this, e.toString());
        }
    }

    /**
     * Sent after the version reply; the device answers with the randomToken extra.
     */
    public void requestRandomToken() {

        try {
            String code = null;
            if (deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                code = globals.getShortCommandCode(
                        "getRandomToken",
                        fwVersion
                );
            } else if (deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                code = globals.getCommandCode(
                        "getRandomToken",
                        fwVersion
                );
            } else {
                code = globals.getGearboxCommandCode(
                        "getRandomToken",
                        fwVersion

                );
            }
            byte[] commandBytes = hexToBytes(code);
            writeCharacteristic.setValue(commandBytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(generic_update.this, e.toString());
        }
    }

    /**
     * Builds a new restart task. When it fires, it posts to the main thread, cancels errorTimer so
     * it runs once, stores newFwVersion and the device type in globals, and opens the device
     * search screen.
     */
    public void prepareRestartTask() {
        restartTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (errorTimer != null) {
                            errorTimer.cancel();
                            errorTimer = null;
                        }
                        try {
                            fwVersion = firmwareInfo.getString("newFwVersion");
                            globals.putString("fwVersion", fwVersion);
                            globals.putString("currentDeviceType", "MCS002");

                            Intent i = new Intent(generic_update.this, finding_device.class);
                            startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * A new task is built each time because a TimerTask cannot be scheduled twice. On timeout it
     * cancels the timer so it fires once, sets reconnectCount to 5, shows "Ops" and writes the
     * firmware error command for the device type. Only JSONException is caught here.
     */
    public void prepareTransferTimeoutTask() {
        packetTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (packetTimer != null) {
                            packetTimer.cancel();
                            packetTimer = null;
                        }

                        reconnectCount = 5;
                        statusText.setText("Ops");
                        try {
                            if (deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                                writeCharacteristic.setValue(hexToBytes(globals.getShortCommandCode(
                                        "sendFirmwareError",
                                        fwVersion
                                )));
                            } else if (deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                                writeCharacteristic.setValue(hexToBytes(globals.getCommandCode(
                                        "sendFirmwareError",
                                        fwVersion
                                )));
                            } else {
                                writeCharacteristic.setValue(hexToBytes(globals.getGearboxCommandCode(
                                        "sendFirmwareError",
                                        fwVersion
                                )));
                            }


                            bluetoothService.writeCharacteristic(writeCharacteristic);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Decodes the image, sets firmwareBytes and remainingBytes, then appends 8 hex digits of
     * length and 8 of CRC to the upgrade command. The device answers with the firmwareHeader
     * extra.
     */
    public void sendFirmwareHeader() {
        try {
            // Defina os bytes do firmware aqui
            firmwareBytes = hexToBytes(globals.getJsonData().getString("newFirmware"));

            long firmwareLength = remainingBytes = firmwareBytes.length;
            int crc32 = computeChecksum(firmwareBytes);

            // %04x gives at least 4 digits: 1000 bytes gives "03e8", padded to "000003e8". An
            // array length fits in 8 hex digits, so the padded field always has exactly 8.
            String hexStringFLength = String.format("%04x", firmwareLength);
            // %08x of an int always yields 8 digits, with negative values in two's complement, so
            // padding leaves this field unchanged.
            String crc32Size = String.format("%08x", crc32);
            String fLength = padWithZeros(hexStringFLength);
            String crc32Result = padWithZeros(crc32Size);

            String code = null;
            if (deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                code = globals.getShortCommandCode(
                        "sendFirmwareUpgrade",
                        fwVersion
                );
                code = code + fLength + crc32Result;

            } else if (deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                code = globals.getCommandCode(
                        "sendFirmwareUpgrade",
                        fwVersion
                );
                code = code + fLength + crc32Result;

            } else {
                code = globals.getGearboxCommandCode(
                        "sendFirmwareUpgrade",
                        fwVersion

                );
                code = code + fLength + crc32Result;

            }

            Log.e("String", "Command: " + code);
            byte[] commandBytes = hexToBytes(code);
            writeCharacteristic.setValue(commandBytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(generic_update.this, e.toString());
        }
    }

    /**
     * The response string is appended to the command and decoded by hexToBytes, so it must be an
     * even-length hex string.
     */
    public void sendRandomTokenResponse(String random) {
        try {
            String code = null;
            if (deviceConfig.getString("currentDeviceType").equals("MCS002")) {
                code = globals.getShortCommandCode("sendRandomToken", fwVersion)
                        + random;
            } else if (deviceConfig.getString("currentDeviceType").equals("MCS001")) {
                code = globals.getCommandCode("sendRandomToken", fwVersion)
                        + random;
            } else {
                code = globals.getGearboxCommandCode("sendRandomToken", fwVersion)
                        + random;
            }
            byte[] commandBytes = hexToBytes(code);
            writeCharacteristic.setValue(commandBytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(generic_update.this, e.toString());
        }

        // Aguardar um breve período
        try {
            // Waits 100 ms on the calling thread, which here is the main thread, even if the write
            // failed.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When it fires, it cancels connectTimer and has the service broadcast
     * ACTION_GATT_DISCONNECTED, which sends gattReceiver through its reconnect branch.
     */
    public void prepareConnectTimeoutTask() {
        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Executar o retorno do erro aqui
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");
                        Log.e("Erro", "Erro ao buscar serviços e características");
                    }
                });
            }
        };
    }
}
