/*
 * Drives a firmware upgrade of a Bluetooth LE device from an Android screen. onResume binds the
 * bluetooth service and registers gattReceiver, which turns the service's local broadcasts into a
 * fixed handshake: connect, discover characteristics, request the firmware version, answer a
 * random token with an MD5 hash built from it, request the device id, announce image size and CRC,
 * then stream the image while a progress donut tracks acknowledged packets. Three Timers act as
 * watchdogs for connecting, packet acknowledgements and the post-upgrade restart, and their
 * TimerTasks move to the main thread through a shared Handler. Each command's hex prefix comes
 * from one of three global_variables builders, chosen by the stored device type string.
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
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.widget.TextView;

import com.github.lzyzsd.circleprogress.DonutProgress;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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

public class gearbox_update extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Application object shared across screens; supplies the device JSON, the command-code
     * builders, the hashing helper and error reporting.
     */
    private global_variables globals;

    public bluetooth bluetoothService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notificationCharacteristic;
    BluetoothGattCharacteristic firmwareCharacteristic;
    String deviceAddress;
    TextView statusText;

    String deviceType;
    /**
     * Reloaded from globals.getJsonData() in onResume; the restart task reads "newFwVersion" from
     * it once the upgrade has finished.
     */
    JSONObject firmwareInfo = new JSONObject();

    /**
     * Set from the "fwVersion" notification extra and passed to every command builder, so all
     * commands after the version reply depend on it.
     */
    String fwVersion;

    String hwVersion;

    String savedFwVersion;

    /**
     * Decoded image set by sendFirmwareUpgrade; PACKAGE_RECIEVED divides by its length, so
     * sendFirmwareUpgrade must run before any packet acknowledgement arrives.
     */
    byte[] firmwareBytes;

    /**
     * Bytes not yet acknowledged; reset from the decoded image size and lowered by 16 for each
     * PACKAGE_RECIEVED broadcast.
     */
    long remainingBytes;

    int errorCount;

    /**
     * Created while the activity is being built, so runnables posted from Timer threads run on the
     * thread that owns the views.
     */
    final android.os.Handler handler = new android.os.Handler();

    /**
     * Device description from globals; its "currentDeviceType" picks the command builder and
     * "deviceAddress" is the BLE target.
     */
    JSONObject deviceInfo = new JSONObject();

    /**
     * Counts reconnect attempts for the status text; reset to 0 on each onResume and set to 5 when
     * the packet watchdog fires.
     */
    int retryCount;

    Timer connectTimer;

    TimerTask connectTimeoutTask;

    DonutProgress progressView;

    /**
     * Set to 1 once the version request has been sent, so a repeated NOTIFICATIONS_AVAILABLE
     * broadcast does not restart the handshake.
     */
    int formatStarted = 0;

    int packetIndex;

    boolean restarting;

    Timer restartTimer;

    Timer firmwareTimer;

    TimerTask firmwareTimeoutTask;

    TimerTask restartTimeoutTask;


    // Checksum over whole 4-byte words; trailing bytes are ignored
    private int computeChecksum(byte[] arr) {
        // Bytes are fed in 4-byte blocks. For 10 input bytes, padding is 2 and length is 8, so the
        // loop runs twice and only bytes 0 to 7 reach the CRC.
        Checksum crc = new Crc32Checksum();
        long warnings = 0;
        int padding = arr.length % 4;
        long length = arr.length - padding;
        byte[] buffer = new byte[4];
        ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(arr);
        BufferedInputStream st = new BufferedInputStream(byteArrayInputStream);
        try {
            while (warnings < length) {
                // A read shorter than 4 bytes is left out of the CRC, but the counter still
                // advances, so the loop always ends after length / 4 passes.
                if (st.read(buffer) == 4) {
                    crc.update(buffer, 0, 4);
                }
                warnings += 4;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // -1 signals a read failure; the caller formats whatever int it gets into the upgrade
            // command without checking for it.
            return -1;
        }
        return (int) crc.getValue();
    }

    /**
     * Scans every characteristic of every discovered service and keeps three by UUID: one for
     * commands, one for notifications, one for firmware data.
     */
    private void setupCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<>();

                String uuid = gattCharacteristic.getUuid().toString();
                String name = "Device";

                currentCharaData.put("NAME", name);
                currentCharaData.put("UUID", uuid);
                final int charaProp = gattCharacteristic.getProperties();

                // UUID.equals compares the parsed 128-bit values, so the upper-case literal below
                // matches a characteristic whatever the case of its string form.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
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
        // Runs after the loop, so notifications are switched on for the last matching
        // characteristic found, and the notification broadcasts that start the handshake follow
        // from it.
        bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
    }

    /**
     * Reads the string as pairs of hex digits, high nibble first: "1aF0" gives {0x1A, (byte)
     * 0xF0}. An odd length makes the final charAt(i+1) throw StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the library's LocalBinder to reach the service object; the
            // first connect of each bind happens here, because onResume only connects when the
            // service is already bound.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }

            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Routes the service's broadcasts through the upgrade steps. The connect, discovery and
     * notification actions drive setup, while ACTION_DATA_AVAILABLE carries the device replies as
     * string extras.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected","CONNECTED TO THE DEVICE");
                if (connectTimer != null) {
                    connectTimer.cancel();
                }
                connectTimer = new Timer();
                createConnectTimeoutTask();
                // Starts the connect watchdog: if services are not discovered within 3 seconds,
                // the timeout task fakes a disconnect, and that disconnect triggers a reconnect.
                connectTimer.schedule(connectTimeoutTask, 3000, 3000);
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Handles a real or faked disconnect: closes the GATT, re-registers this receiver
                // with the same filter and connects to deviceAddress again, showing the attempt
                // count.
                retryCount++;
                String text = getString(R.string.connecting) + " (" + retryCount + ")";
                statusText.setText(text);
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                LocalBroadcastManager.getInstance(gearbox_update.this).unregisterReceiver(gattReceiver);
                LocalBroadcastManager.getInstance(gearbox_update.this).registerReceiver(gattReceiver, createIntentFilter());
                bluetoothService.connect(deviceAddress);
                Log.e("CONNECTION", "RECONNECT");
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery finished in time, so the connect watchdog is stopped before the
                // characteristics are picked.
                if (connectTimer != null) {
                    connectTimer.cancel();
                    connectTimer = null;
                }
                setupCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {

                // Each extra below is tested in its own if, not else-if, so one intent carrying
                // several extras runs several steps in this order.
                if(intent.getStringExtra("firmwareHeader") != null)
                {
                    Log.e("String", "BeaderOK: ");
                    try {
                        // Device accepted the upgrade header: counters reset, the 2-second packet
                        // watchdog is armed, and only the first chunk is sent from here, on the
                        // firmware characteristic.
                        packetIndex = 0;
                        errorCount = 0;

                        if (firmwareTimer != null) {
                            firmwareTimer.cancel();
                        }
                        createFirmwareErrorTask();
                        firmwareTimer = new Timer();
                        firmwareTimer.schedule(firmwareTimeoutTask, 2000, 2000);

                        byte[] firmware = gearbox_update.hexToBytes(globals.getJsonData().getString("newFirmware"));
                        // remainingBytes is reset from a fresh decode of the same "newFirmware"
                        // hex; firmwareBytes itself is not updated here.
                        remainingBytes = firmware.length;

                        bluetoothService.sendNextChunk(firmwareCharacteristic);
                    } catch (Exception exception) {
                        globals.reportError(gearbox_update.this, exception.toString());
                    }
                }

                // Step after the token exchange: the device id is stored in globals, then the
                // upgrade header is sent.
                if (intent.getStringExtra("deviceId") != null) {
                    try {
                        globals.putString("deviceId", intent.getStringExtra("deviceId"));
                        Log.d("receivedDeviceId: ", "ok");

                        sendFirmwareUpgrade();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        globals.reportError(gearbox_update.this, ex.toString());
                    }

                }

                // Either error extra stops the flow with a dialog; pressing Ok disconnects,
                // unregisters this receiver and opens wegnology_generic_thresholds.
                if(intent.getStringExtra("firmwareError") != null || intent.getStringExtra("error") != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(gearbox_update.this);
                    builder.setTitle("Ops");
                    builder.setMessage(getString(R.string.more_upgrade_firmware_errorfirmware));
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // Dismiss the dialog
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(gearbox_update.this).unregisterReceiver(gattReceiver);
                            Intent intent = new Intent(gearbox_update.this, wegnology_generic_thresholds.class);
                            startActivity(intent);

                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }

                // Upgrade finished: the device type is stored as "MCS005", the packet watchdog
                // stops, the link is torn down and the restart timer is armed for 10 seconds.
                if(intent.getStringExtra("recievedResetDevice") != null || intent.getStringExtra("firmwareOk") != null) {
                    try {
                        globals.putString("deviceType", "MCS005");
                        statusText.setText(getString(R.string.more_upgrade_firmware_restarting));

                        if (firmwareTimer != null) {
                            firmwareTimer.cancel();
                            firmwareTimer = null;
                        }

                        restarting = false;

                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                        LocalBroadcastManager.getInstance(gearbox_update.this).unregisterReceiver(gattReceiver);
                        // Nulling the service makes onBackPressed and onDestroy skip their own
                        // disconnect and unregister for the link that was just closed.
                        bluetoothService = null;
                        createRestartTask();
                        restartTimer = new Timer();
                        restartTimer.schedule(restartTimeoutTask, 10000, 10000);
                    } catch (Exception exception) {
                        globals.reportError(gearbox_update.this, exception.toString());
                    }
                }

                // Step 1 reply: keeps the firmware and hardware versions, then asks for a random
                // token.
                if (intent.getStringExtra("fwVersion") != null) {
                    fwVersion = intent.getStringExtra("fwVersion");
                    hwVersion = intent.getStringExtra("hwVersion");
                    Log.d("Firmware Hardware", "fw: " + fwVersion + " hw: " + hwVersion);
                    sendRandomTokenRequest();
                }

                if (intent.getStringExtra("randomToken") != null) {
                    // Step 2 reply: globals.getNativeValue() is prefixed to the device token, and
                    // the MD5 hex of that string is sent back.
                    String randomToken = globals.getNativeValue() + intent.getStringExtra("randomToken");
                    sendRandomToken(globals.md5Hex(randomToken));
                }

                // Step 3 reply: the token was accepted, so the version is saved and the device id
                // is requested.
                if(intent.getStringExtra("recievedRandomToken") != null) {
                    savedFwVersion = fwVersion;
                    sendDeviceId();
                }
            } else if("NOTIFICATIONS_AVAILABLE".equals(action)) {
                try {
                    // Waits 300 ms on the receiving thread before the first write after
                    // notifications are enabled.
                    Thread.sleep(300);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                statusText.setText(getString(R.string.more_upgrade_firmware_formatting));

                if(formatStarted == 0) {
                    formatStarted = 1;
                    sendFwVersionRequest();
                }
            } else if("PACKAGE_RECIEVED".equals(action)) {
                if (firmwareTimer != null) {
                    firmwareTimer.cancel();
                    firmwareTimer = null;
                }

                // A scheduled TimerTask cannot be scheduled again and a cancelled Timer takes no
                // new tasks, so both are recreated for every packet.
                createFirmwareErrorTask();
                firmwareTimer = new Timer();
                firmwareTimer.schedule(firmwareTimeoutTask, 2000, 2000);

                remainingBytes -= 16;

                // With 1000 bytes and 3 packets acknowledged, remainingBytes is 952, so progress
                // is 48 / 1000 = 0.048, which shows as donut 5 and "4.8%".
                float progress = (float) (firmwareBytes.length - remainingBytes) / firmwareBytes.length;
                // A last partial packet can push remainingBytes below zero: after 63 packets of a
                // 1000-byte image it is -8 and progress is 1.008, so the display is left
                // unchanged.
                if (progress <= 1) {
                    progressView.setDonut_progress(String.valueOf(Math.round(progress * 100)));
                    statusText.setText(String.format("%.01f%%", progress * 100));
                }

            }
        }
    };

    /**
     * Left-pads with '0' to 8 characters: "3e8" becomes "000003e8". Strings of 8 or more
     * characters come back unchanged.
     */
    public String padLeftZeros(String inputString) {
        int length = 8 - inputString.length();
        if (length > 0) {
            String right = "";
            for(int i = 0; i < length; ++i) {
                right = "0" + right;
            }
            inputString = right + inputString;
        }
        return inputString;
    }

    /**
     * Asks for the device id. "MCS001" uses getCommandCode, "MCS002" uses getShortCommandCode and
     * any other type uses getGearboxCommandCode, the same split as the other senders.
     */
    public void sendDeviceId() {
        try {
            byte[] cmdValue;
            if (deviceInfo.getString("currentDeviceType").equals("MCS001")) {
                cmdValue = gearbox_update.hexToBytes(globals.getCommandCode("getDeviceId", fwVersion));
            } else if (deviceInfo.getString("currentDeviceType").equals("MCS002")) {
                cmdValue = gearbox_update.hexToBytes(globals.getShortCommandCode("getDeviceId", fwVersion));
            } else {
                cmdValue = gearbox_update.hexToBytes(globals.getGearboxCommandCode("getDeviceId", fwVersion));
            }

            writeCharacteristic.setValue(cmdValue);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception exception) {
            globals.reportError(gearbox_update.this, exception.toString());
        }
    }

    /**
     * Starts the handshake. For types other than MCS001 and MCS002 the builder key is
     * "getFirmware" rather than "getFwVersion", and no version is passed because none is known
     * yet.
     */
    public void sendFwVersionRequest() {
        try {
            byte[] cmdValue;
            if (deviceInfo.getString("currentDeviceType").equals("MCS002")) {
                cmdValue = gearbox_update.hexToBytes(globals.getShortCommandCode("getFwVersion", ""));
            } else  if (deviceInfo.getString("currentDeviceType").equals("MCS001")){
                cmdValue = gearbox_update.hexToBytes(globals.getCommandCode("getFwVersion", ""));
            } else {
                cmdValue = gearbox_update.hexToBytes((globals.getGearboxCommandCode("getFirmware", "")));
            }
            writeCharacteristic.setValue(cmdValue);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception ex) {
            ex.printStackTrace();
            globals.reportError(gearbox_update.this, ex.toString());
        }
    }

    public void sendRandomTokenRequest() {
        try {
            byte[] cmdValue;
            if (deviceInfo.getString("currentDeviceType").equals("MCS002")) {
                cmdValue = gearbox_update.hexToBytes(globals.getShortCommandCode("getRandomToken", fwVersion));
            } else if (deviceInfo.getString("currentDeviceType").equals("MCS001")){
                cmdValue = gearbox_update.hexToBytes(globals.getCommandCode("getRandomToken", fwVersion));
            } else {
                cmdValue = gearbox_update.hexToBytes(globals.getGearboxCommandCode("getRandomToken", fwVersion));
            }
            writeCharacteristic.setValue(cmdValue);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception exception) {
            exception.printStackTrace();
            globals.reportError(gearbox_update.this, exception.toString());
        }
    }

    /**
     * Builds the 10-second restart task, which fires once: it cancels its own timer, records the
     * new version and device type in globals, and opens finding_device so the user can reconnect.
     */
    public void createRestartTask() {
        restartTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run () {
                        if (restartTimer != null) {
                            restartTimer.cancel();
                            restartTimer = null;
                        }
                        try {

                            fwVersion = firmwareInfo.getString("newFwVersion");
                            globals.putString("fwVersion", fwVersion);
                            globals.putString("currentDeviceType", "MCS005");
                            Intent intent_ble = new Intent(gearbox_update.this, finding_device.class);
                            startActivity(intent_ble);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Builds the packet watchdog task, which runs only when 2 seconds pass without an
     * acknowledgement. It shows "Ops", stops the timer and sends the device the firmware-error
     * command.
     */
    public void createFirmwareErrorTask() {

        firmwareTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (firmwareTimer != null) {
                            firmwareTimer.cancel();
                            firmwareTimer = null;
                        }
                        retryCount = 5;
                        statusText.setText("Ops");

                        try {
                            if (deviceInfo.getString("currentDeviceType").equals("MCS002")) {
                                writeCharacteristic.setValue(gearbox_update.hexToBytes(globals.getShortCommandCode("sendFirmwareError", fwVersion)));
                            } else if(deviceInfo.getString("currentDeviceType").equals("MCS001")) {
                                writeCharacteristic.setValue(gearbox_update.hexToBytes((globals.getCommandCode("sendFirmwareError", fwVersion))));
                            } else {
                                writeCharacteristic.setValue(gearbox_update.hexToBytes((globals.getGearboxCommandCode("sendFirmwareError", fwVersion))));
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
     * Sends the upgrade header: the command prefix, the image length as 8 hex digits and the CRC
     * as 8 hex digits. For a 1000-byte image the length part is "000003e8".
     */
    public void sendFirmwareUpgrade() {
        try {
            //Send Firmware Command
            firmwareBytes = gearbox_update.hexToBytes(globals.getJsonData().getString("newFirmware"));
            remainingBytes = firmwareBytes.length;

            int checksum = computeChecksum(firmwareBytes);
            String packets = "";
            String chk = "";

            packets = padLeftZeros(String.format("%04x", remainingBytes));
            // "%08x" already gives 8 digits for any int, including negatives in two's complement,
            // so the padding here never adds anything.
            chk = padLeftZeros(String.format("%08x", checksum));
            String command;

            if (deviceInfo.getString("currentDeviceType").equals("MCS002")) {
                command = globals.getShortCommandCode("sendFirmwareUpgrade", fwVersion) + packets + chk;
            } else if(deviceInfo.getString("currentDeviceType").equals("MCS001")){
                command = globals.getCommandCode("sendFirmwareUpgrade", fwVersion) + packets + chk;
            } else {
                command = globals.getGearboxCommandCode("sendFirmwareUpgrade", fwVersion) + packets + chk;
            }

            Log.e("String", "Command: " + command);

            // The builder's prefix must have an even number of hex digits, because the whole
            // string is converted in pairs.
            byte[] cmdValue = hexToBytes(command);
            writeCharacteristic.setValue(cmdValue);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception ex) {
            ex.printStackTrace();
            globals.reportError(gearbox_update.this, ex.toString());
        }
    }

    /**
     * Appends the 32-character MD5 hex to the command prefix. The 100 ms sleep after the write
     * runs even when building or writing the command failed.
     */
    public void sendRandomToken(String randomToken) {
        try {
            String command;
            if (deviceInfo.getString("currentDeviceType").equals("MCS002")) {
                command = globals.getShortCommandCode("sendRandomToken", fwVersion) + randomToken;
            } else if(deviceInfo.getString("currentDeviceType").equals("MCS001")) {
                command = globals.getCommandCode("sendRandomToken", fwVersion) + randomToken;
            } else {
                command = globals.getGearboxCommandCode("sendRandomToken", fwVersion) + randomToken;
            }

            byte[] cmdValue = hexToBytes(command);
            writeCharacteristic.setValue(cmdValue);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception ex) {
            ex.printStackTrace();
            globals.reportError(gearbox_update.this, ex.toString());
        }
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the connect watchdog task; it stops its own timer on the first run and broadcasts
     * ACTION_GATT_DISCONNECTED through the service, so gattReceiver's reconnect branch handles the
     * timeout.
     */
    public void createConnectTimeoutTask() {

        connectTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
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

    /**
     * Lists the six actions gattReceiver handles; both registration sites use it, so a new action
     * must be added here to be received.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        intentFilter.addAction("PACKAGE_RECIEVED");
        return intentFilter;
    }

    @Override
    public void onBackPressed() {
        if(bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }

        if(firmwareTimer != null)
        {
            firmwareTimer.cancel();
            firmwareTimer = null;
        }
        Intent intent = new Intent(gearbox_update.this, wegnology_gearbox_thesholds.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gearbox_update);

        // getSupportActionBar() relies on the theme providing an action bar; the title is white
        // HTML-styled text.
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.more_upgrade_firmware_upgrade) + "</font>"));

        globals = ((global_variables) getApplication());
        API.initialize(this);

        statusText = findViewById(R.id.textProgresBar);
        progressView = findViewById(R.id.donut_progress);
        progressView.setDonut_progress("0");
        statusText.setText(getString(R.string.more_upgrade_firmware_connecting));

        globals = ((global_variables) getApplication());

        // Holds the same JSON object returned by globals, so the put in onResume also changes the
        // shared copy.
        deviceInfo = globals.getJsonData();
        getSharedPreferences("User", Context.MODE_PRIVATE);

        // A missing "deviceAddress" leaves deviceAddress null; the exception is only printed.
        try {
            deviceAddress = deviceInfo.getString("deviceAddress");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (firmwareTimer != null) {
            firmwareTimer.cancel();
            firmwareTimer = null;
        }
        if (connectTimer != null) {
            connectTimer.cancel();
            connectTimer = null;
        }
        unbindService(serviceConnection);
        if(bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            bluetoothService = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, so the restart task sees the latest "newFwVersion" stored in
        // globals.
        firmwareInfo = globals.getJsonData();
        try {
            deviceType = deviceInfo.getString("currentDeviceType");
            deviceInfo.put("deviceType", deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        retryCount = 0;

        Intent gatServiceIntent = new Intent(gearbox_update.this, bluetooth.class);
        bindService(gatServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        // Unregistering first keeps a second resume from registering gattReceiver twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createIntentFilter());
        // The service is null on the first resume, so that connect comes from onServiceConnected;
        // this branch only reconnects when an earlier bind is still in place.
        if (bluetoothService != null) {
            final boolean result = bluetoothService.connect(deviceAddress);
            Log.d("connection", "Connect request result=" + result);
        }
    }
}
