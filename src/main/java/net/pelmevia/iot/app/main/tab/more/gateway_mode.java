/*
 * Runs a screen that switches one Bluetooth LE device into gateway mode: when the user confirms,
 * it connects to the device or reuses a link already open, asks for the device id, checks through
 * the API that the signed-in account owns that id, tags the device record as GATEWAY and then
 * writes a change-mode command to the device. Requests go out through one write characteristic,
 * and the device's replies come back as local broadcasts that gattReceiver handles. Each reply
 * picks the next command to send, so the exchange is a chain of callbacks, not one linear method.
 * Fields such as writeCharacteristic, bluetoothService, refreshTimer and connectPending are shared
 * by the receiver, the API callbacks and the lifecycle methods, and each teardown path resets
 * them.
 */
package net.pelmevia.iot.app.main.tab.more;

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
import net.pelmevia.iot.app.main.tab.tab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gateway_mode extends AppCompatActivity {

    ProgressBar progressBar;
    TextView statusText;
    org.json.JSONObject jsonData;
    global_variables globals;
    String deviceType;
    String fwVersion;
    String deviceAddress;
    public bluetooth bluetoothService;
    /**
     * Characteristic that every command is written to; it is null until setupCharacteristics finds
     * its UUID, and changeConfirm uses that null to decide whether a connection is still needed.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Characteristic whose notifications are switched on in setupCharacteristics; the service's
     * NOTIFICATIONS_AVAILABLE broadcast then starts the request sequence.
     */
    BluetoothGattCharacteristic notificationCharacteristic;
    /**
     * Timer that runs refreshTask; every exit and disconnect path cancels it and sets it to null,
     * so a null value means no ping is scheduled.
     */
    Timer refreshTimer;
    TimerTask refreshTask;
    /**
     * Created while the activity is built on the main thread, so the runnables the ping task posts
     * here touch the write characteristic on the UI thread and not on the Timer thread.
     */
    final Handler handler = new Handler();
    /**
     * Starts true; changeConfirm sets it false, and only then does a NOTIFICATIONS_AVAILABLE
     * broadcast start the device-id request.
     */
    boolean sendEnabled = true;
    /**
     * Counts every ACTION_GATT_DISCONNECTED since the activity was created and is shown in the
     * status text, e.g. "(3)" after the third drop; it is never reset.
     */
    int reconnectCount = 0;
    /**
     * Set by changeConfirm when it has to open a new connection, so that onServiceConnected
     * connects once the service binds; the success, ownership-failure and 401 paths set it false.
     */
    boolean connectPending;
    /**
     * First device record the ownership lookup returns; its "id" selects the record that
     * updateGatewayMode changes.
     */
    org.json.JSONObject device;
    /**
     * Binding to the bluetooth service gives access to its instance; onCreate binds on every
     * launch, so this replaces any instance taken from globals there.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // From here on, every write and connect in this activity goes through the service
            // instance from this binder.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // perform device connection
            if (connectPending) {
                bluetoothService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // After this, the code paths that call bluetoothService without a null check will
            // throw; only the disconnect branch of the receiver checks for null.
            bluetoothService = null;
        }
    };


    /**
     * Walks every characteristic of every discovered service and keeps the two this screen needs,
     * matched by UUID; a null list leaves both fields unchanged. It is called from onCreate for a
     * link already open and again on ACTION_GATT_SERVICES_DISCOVERED.
     */
    private void setupCharacteristics(List<BluetoothGattService> gattServices) {
        String uuid = null;
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                final int charaProp = gattCharacteristic.getProperties();
                // UUID.fromString parses the hex digits, so the equals checks match regardless of
                // letter case, as the lower-case and upper-case strings here show.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    // The matched characteristic is also handed to globals.
                    globals.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Turning on notifications is what later leads the service to broadcast
                    // NOTIFICATIONS_AVAILABLE, which this activity answers in gattReceiver.
                    bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
                }
            }
        }
    }


    /**
     * Turns each pair of hex digits into one byte, high digit first, e.g. "0A1F" gives {0x0A,
     * 0x1F} and "FF" gives (15<<4)+15 = 255, stored as the byte -1. The input is expected to have
     * an even length: with an odd length the last charAt(i + 1) is out of range and throws
     * StringIndexOutOfBoundsException.
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < str.length(); i += 2) {
            // Character.digit returns -1 for a character that is not hex, and the arithmetic is
            // not checked, so such input silently gives a wrong byte.
            bytes[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i + 1), 16));
        }
        return bytes;
    }

    /**
     * Get a filter to receive GATT events.
     *
     * @return an intent filter
     */
    private static IntentFilter createGattFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        // These are plain action strings that onReceive compares with equals, so the service must
        // broadcast exactly these names.
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }

    /* Handles events from the Bluetooth service including establishing connection
     * and receiving data.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers to this receiver on the main thread, so the sleeps in
            // the branches below pause the UI.
            final String action = intent.getAction();
            String receivedRandomToken;
            String deviceId;
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // On every drop the count goes up and is shown, e.g. the second drop shows the
                // connecting text followed by " (2)".
                reconnectCount += 1;
                final String status = getString(R.string.connecting) + " (" + reconnectCount + ")";
                statusText.setText(status);
                // The ping is stopped so that no write is attempted while there is no link;
                // nothing in this branch schedules it again.
                if (refreshTimer != null) {
                    refreshTimer.cancel();
                    refreshTimer = null;
                }
                try {
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }
                    // Unregister and then register again, so the receiver is registered once
                    // before the new connect call, even if it had been removed earlier.
                    LocalBroadcastManager.getInstance(gateway_mode.this).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(gateway_mode.this).registerReceiver(gattReceiver, createGattFilter());
                    bluetoothService.connect(deviceAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Log.e("CONNECTION", "RECONNECT");
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery finished, so the write and notify characteristics can now be picked
                // out of the service's list.
                setupCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // ACTION_DATA_AVAILABLE carries one reply kind per intent, tested in this order:
                // deviceId, then randomToken, then recievedRandomToken, then sendChangeMode. Only
                // the first extra found is handled.
                if (intent.getStringExtra("deviceId") != null) {
                    deviceId = intent.getStringExtra("deviceId");
                    checkDeviceOwnership(deviceId);
                } else if (intent.getStringExtra("randomToken") != null) {
                    // Handshake step: the device's random token is joined after the value from
                    // globals.getNativeValue(), hashed with globals.md5Hex, and the hash is sent
                    // back through sendRandomToken.
                    final String keyMask = globals.getNativeValue();
                    receivedRandomToken = intent.getStringExtra("randomToken");
                    String encryptRandomToken = keyMask + receivedRandomToken;

                    // sendRandomToken appends this hash to a command and parses it with
                    // hexToBytes, so md5Hex must return hex digits.
                    encryptRandomToken = globals.md5Hex(encryptRandomToken);
                    sendRandomToken(encryptRandomToken);
                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    byte[] bytes;
                    // Once the device acknowledges the token, the device id is requested. The
                    // command table depends on the device type: MCS001 uses getCommandCode with
                    // the firmware version, MCS005 uses getGearboxCommandCode with an empty
                    // version, and any other type uses getShortCommandCode.
                    if (deviceType.equals("MCS001")) {
                        String command = globals.getCommandCode("getDeviceId", fwVersion);
                        bytes = hexToBytes(command);
                    } else if (deviceType.equals("MCS005")) {
                        String command = globals.getGearboxCommandCode("getDeviceId", "");
                        bytes = hexToBytes(command);
                    } else {
                        String command = globals.getShortCommandCode("getDeviceId", fwVersion);
                        bytes = hexToBytes(command);
                    }
                    // The shared write characteristic takes the new bytes just before each write,
                    // so a later write overwrites them.
                    writeCharacteristic.setValue(bytes);
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                }else if (intent.getStringExtra("sendChangeMode") != null){
                    // This reply means the device accepted the mode change. The dialog's OK button
                    // tears the link down and opens the connect screen.
                    progressBar.setVisibility(View.INVISIBLE);
                    statusText.setVisibility(View.INVISIBLE);
                    android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(gateway_mode.this);
                    alert.setTitle(getString(R.string.more_success)); //Set Alert dialog title here
                    alert.setMessage(getString(R.string.more_gateway_mode_turned_on)); //Message here
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss(); // Dialog close
                            // Teardown order: close the GATT link, stop the ping, unregister, then
                            // clear connectPending so that a late service binding does not
                            // reconnect.
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            if (refreshTimer != null) {
                                refreshTimer.cancel();
                                refreshTimer = null;
                            }
                            LocalBroadcastManager.getInstance(gateway_mode.this).unregisterReceiver(gattReceiver);
                            connectPending = false;
                            Intent intent = new Intent(gateway_mode.this, connect.class);
                            startActivity(intent);
                        }
                    });
                    alert.create().show();
                }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                try {
                    // Waits 300 ms on the main thread before the first request after notifications
                    // are enabled.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // This runs only after the user has pressed confirm; a notification event on a
                // link that was already open when the screen started sends nothing.
                if (!sendEnabled) {
                    sendDeviceIdRequest();
                }
            }
        }
    };

    /**
     * First step for firmware whose tier is not 0: asks the device for a random token, and its
     * reply arrives as the randomToken extra in gattReceiver.
     */
    public void sendRandomTokenRequest() {
        byte[] bytes;
        if (deviceType.equals("MCS001")) {
            String command = globals.getCommandCode("getRandomToken", fwVersion);
            bytes = hexToBytes(command);
        } else if (deviceType.equals("MCS005")) {
            String command = globals.getGearboxCommandCode("getRandomToken", "");
            bytes = hexToBytes(command);
        } else {
            String command = globals.getShortCommandCode("getRandomToken", fwVersion);
            bytes = hexToBytes(command);
        }
        writeCharacteristic.setValue(bytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks the device up by its serialNumber tag. If no record matches, the link is closed and an
     * error is shown; if at least one matches, the first record is stored and the GATEWAY tag
     * update starts.
     */
    public void checkDeviceOwnership(final String deviceId) {
        // The lookup runs only when globals.checkTokenExpired returns true; otherwise the method
        // does nothing and the progress UI stays as it is.
        if (globals.checkTokenExpired(this)) {
            API.getInstance2().getDevicesByTag("serialNumber", deviceId, new API.ResponseCallback<org.json.JSONObject>() {
                @Override
                public void onResult(org.json.JSONObject value) {
                    try {
                        int responseCode = value.getInt("statusCode");
                        if (responseCode == 200) {
                            JSONObject data = value.getJSONObject("data");
                            JSONObject devices = data.getJSONObject("devices");
                            int count = devices.getInt("count");
                            // A count of 0 means the signed-in account sees no device with this
                            // serial number. The message includes the id and the stored login, or
                            // "NOONE" if none is stored.
                            if (count == 0) {
                                String user = getSharedPreferences("User", Context.MODE_PRIVATE).getString("User", "NOONE");
                                globals.showErrorDialog(gateway_mode.this, getString(R.string.finish_error_permission) + " DeviceId: " + deviceId + " Login: " + user);
                                // The unregister can throw if the receiver is already gone, which
                                // is why this teardown sits in its own try block.
                                try {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                    LocalBroadcastManager.getInstance(gateway_mode.this).unregisterReceiver(gattReceiver);
                                    connectPending = false;
                                } catch (Exception e) {
                                    Log.i("", "broadcastReceiver is already unregistered");
                                }
                                if (refreshTimer != null) {
                                    refreshTimer.cancel();
                                    refreshTimer = null;
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                            } else {
                                JSONObject devices2 = data.getJSONObject("devices");
                                JSONArray jsonArray = devices2.getJSONArray("items");
                                // Only the first item is used when the search returns more than
                                // one record.
                                device = jsonArray.getJSONObject(0);
                                globals.putObject("device", device);
                                progressBar.setVisibility(View.VISIBLE);
                                JSONObject data2 = new JSONObject();
                                JSONObject tags = new JSONObject();
                                // The update body is {"tags":{"deviceMode":"GATEWAY"}}, sent for
                                // the record's id.
                                tags.put("deviceMode", "GATEWAY");
                                data2.put("tags", tags);
                                updateGatewayMode(data2, device.getString("id"));
                            }
                        } else if (responseCode == 401) {
                            // A 401 closes the link and asks the user to renew the token; the
                            // dialog's OK button opens the connect screen.
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(gateway_mode.this).unregisterReceiver(gattReceiver);
                            connectPending = false;
                            showTokenDialog();
                        } else {
                            // Other status codes close the link and show the status code and the
                            // API's "function" field in the error, e.g. "<error> 500-<function>:
                            // <erroriot>".
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            String errorMessage = getString(R.string.error) + " " + value.getString("statusCode") + "-" + value.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(gateway_mode.this, errorMessage);
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globals.reportError(gateway_mode.this, e.toString());
                    }
                }
            });
        }
    }

    /**
     * Builds, but does not schedule, a task that writes a firmware-version query on the main
     * thread; onCreate schedules it when the link is already connected. The write is skipped while
     * writeCharacteristic is null.
     */
    public void createPingTask() {
        refreshTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        Log.e("Ping GTWMode", "bluetooth");
                        if (writeCharacteristic != null) {
                            byte[] bytes;
                            // The query's name differs by type: getFwVersion for MCS001 and the
                            // default types, getFirmware for the MCS005 gearbox table, all with an
                            // empty version argument.
                            if (deviceType.equals("MCS001")) {
                                String command = globals.getCommandCode("getFwVersion", "");
                                bytes = hexToBytes(command);
                            } else if (deviceType.equals("MCS005")) {
                                String command = globals.getGearboxCommandCode("getFirmware", "");
                                bytes = hexToBytes(command);
                            } else {
                                String command = globals.getShortCommandCode("getFwVersion", "");
                                bytes = hexToBytes(command);
                            }
                            writeCharacteristic.setValue(bytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                    }
                });
            }
        };
    }

    /**
     * Picks the start of the sequence by firmware tier: a tier other than 0 starts the token
     * handshake, while tier 0 asks for the device id straight away.
     */
    public void sendDeviceIdRequest() {
        int tier = 0;
        try {
            // If the device info has no fwVersion, the JSONException is logged and tier stays 0,
            // so the direct device-id path is taken.
            tier = globals.getVersionTier(jsonData.getString("fwVersion"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (tier != 0) {
            sendRandomTokenRequest();
        } else {
            // If reading fwVersion below fails, bytes stays this empty array and an empty value is
            // still written.
            byte[] bytes = new byte[0];
            try {
                if (deviceType.equals("MCS001")) {
                    String command = globals.getCommandCode("getDeviceId", globals.getDeviceInfo().getString("fwVersion"));
                    bytes = hexToBytes(command);
                } else if (deviceType.equals("MCS005")) {
                    String command = globals.getGearboxCommandCode("getDeviceId", "");
                    bytes = hexToBytes(command);
                } else {
                    String command = globals.getShortCommandCode("getDeviceId", globals.getDeviceInfo().getString("fwVersion"));
                    bytes = hexToBytes(command);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            writeCharacteristic.setValue(bytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }

    }

    /**
     * Sends the hashed token after the command code for the device type and then blocks the
     * calling thread for 100 ms; from the receiver, that is the main thread.
     */
    public void sendRandomToken(String random) {
        byte[] bytes = new byte[0];
        if (deviceType.equals("MCS001")) {
            // The whole string, command plus hash, goes through hexToBytes, so together they must
            // have an even number of hex digits.
            String command = globals.getCommandCode("sendRandomToken", fwVersion) + random;
            bytes = hexToBytes(command);
        } else if (deviceType.equals("MCS005")) {
            String command = globals.getGearboxCommandCode("sendRandomToken", "") + random;
            bytes = hexToBytes(command);
        } else {
            String command = globals.getShortCommandCode("sendRandomToken", fwVersion) + random;
            bytes = hexToBytes(command);
        }
        writeCharacteristic.setValue(bytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the user the session token needs renewing; its only button opens the connect screen.
     */
    public void showTokenDialog() {
        android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(this);
        alert.setTitle(R.string.more_token_title); //Set Alert dialog title here
        alert.setMessage(getText(R.string.more_token_message)); //Message here
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                Intent intent = new Intent(gateway_mode.this, connect.class);
                startActivity(intent);

            }
        });
        alert.create().show();
    }


    /**
     * Handler for the "no" button: stops the ping, removes the receiver and opens the tab screen,
     * without closing the Bluetooth link.
     */
    public void cancelChange(View v) {
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        try {
            // If the receiver was never registered, the exception is caught and logged, so this
            // stays harmless.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        Intent intent = new Intent(this, tab.class);
        startActivity(intent);
    }


    /**
     * Handler for the "yes" button: shows progress and clears sendEnabled so that notification
     * events start the sequence.
     */
    public void changeConfirm(View v) {
        Log.e("BUTTON", "PRESSED");
        progressBar.setVisibility(View.VISIBLE);
        statusText.setVisibility(View.VISIBLE);
        statusText.setText(R.string.gateway_conecting);
        sendEnabled = false;
        // With the write characteristic already found, the request goes out at once; otherwise a
        // connection is started, and the chain continues through service discovery and
        // notifications.
        if (writeCharacteristic != null) {
            sendDeviceIdRequest();
        } else {
            // Registering before connect means the connect and discovery broadcasts reach this
            // receiver.
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createGattFilter());
            connectPending = true;
            bluetoothService.connect(deviceAddress);
        }
    }


    /**
     * Writes the tag update to the device record. On 200, the device is told to switch mode; its
     * acknowledgment comes back as the sendChangeMode extra.
     */
    public void updateGatewayMode(final JSONObject record, String iD) {
        // As in checkDeviceOwnership, the request is sent only when checkTokenExpired returns
        // true.
        if (globals.checkTokenExpired(this)) {
            API.getInstance2().updateDeviceRecord(record, iD, new API.ResponseCallback<org.json.JSONObject>() {

                @Override
                public void onResult(org.json.JSONObject value) {
                    String errorMessage;
                    try {
                        int responseCode = value.getInt("statusCode");
                        if (responseCode == 200) {
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                            byte[] bytes;
                            if (deviceType.equals("MCS001")) {
                                // The mode value "02" is appended to the sendChangeMode command
                                // for every device type before the hex is parsed.
                                String command = globals.getCommandCode("sendChangeMode", globals.getDeviceInfo().getString("fwVersion")) + "02";
                                bytes = hexToBytes(command);
                            } else if (deviceType.equals("MCS005")) {
                                String command = globals.getGearboxCommandCode("sendChangeMode", "") + "02";
                                bytes = hexToBytes(command);
                            } else {
                                String command = globals.getShortCommandCode("sendChangeMode", globals.getDeviceInfo().getString("fwVersion")) + "02";
                                bytes = hexToBytes(command);
                            }
                            writeCharacteristic.setValue(bytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } else if (responseCode == 401) {
                            // Unlike the 401 path in checkDeviceOwnership, this one leaves the
                            // Bluetooth link and receiver as they are.
                            showTokenDialog();
                        } else {
                            errorMessage = getString(R.string.error) + " " + value.getString("statusCode") + "-" + value.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(gateway_mode.this, errorMessage);
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        globals.reportError(gateway_mode.this, e.toString());
                    }
                }
            });

        }
    }

    @Override
    public void onBackPressed() {
        // Leaves through a new tab screen and does not call super.onBackPressed, so this activity
        // is not finished here.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
        Intent intent = new Intent(this, tab.class);
        startActivity(intent);
    }

    /**
     * Sets up the action bar and views, reads the device info from globals, reuses an existing
     * Bluetooth link if globals holds one, and binds the bluetooth service. Any exception is
     * reported through globals.reportError.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            this.getSupportActionBar().setElevation(0F);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));
            // The mask drops the alpha byte, so a colour of 0xFF336699 becomes "#336699", which
            // fits the font tag below.
            String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
            this.getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.gateway_tittle) + "</font>"));

            setContentView(R.layout.gateway_mode);
            API.setContext(this);
            final Button yesButton = findViewById(R.id.btn_gateway_yes);
            final Button noButton = findViewById(R.id.btn_gateway_no);
            progressBar = findViewById(R.id.spinner);
            progressBar.setVisibility(View.INVISIBLE);
            statusText = findViewById(R.id.spinnerText);
            statusText.setVisibility(View.INVISIBLE);
            // The Application object is cast to global_variables; the device info, command tables
            // and shared Bluetooth service all come from it.
            globals = (global_variables) getApplication();
            jsonData = globals.getDeviceInfo();
            fwVersion = jsonData.getString("fwVersion");
            // The result is not kept, but getString throws if deviceName is missing, which sends
            // control to the catch block.
            jsonData.getString("deviceName");
            deviceAddress = jsonData.getString("deviceAddress");
            deviceType = jsonData.getString("deviceType");
            WegnologyUploader.getInstance(this);
            // A link opened earlier in the app is reused: the characteristics are taken from its
            // services, which were already discovered, and no new connect is made.
            if (globals.getBluetoothDevice() != null) {
                bluetoothService = globals.getBluetoothDevice();
                sendEnabled = true;
                setupCharacteristics(bluetoothService.getSupportedGattServices());
                LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createGattFilter());
                // Only a live connection gets the ping.
                if(bluetoothService.connectionState == BluetoothProfile.STATE_CONNECTED){
                    createPingTask();
                    refreshTimer = new Timer();
                    // The first ping runs 10 s after start, then every 10 s until a teardown path
                    // cancels the timer.
                    refreshTimer.schedule(refreshTask, 10000, 10000);
                }
            }
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // connects only if connectPending is set.
            Intent gattServiceIntent = new Intent(this, bluetooth.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

        } catch (Exception e) {
            globals.reportError(this, e.toString());
        }
    }

    /**
     * Stops the ping and removes the receiver; the bluetooth service stays bound, and the GATT
     * link is not closed here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }


    /**
     * Only the Up/Home item is handled, in the same way as the back button; every other item
     * returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;

        }
        return false;
    }

    /**
     * While paused, no GATT broadcast reaches this screen and no ping runs.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.e("Exception", e.toString());
        }
    }

    @Override
    public void onResume() {
        // The ping stopped in onPause is not rescheduled here; only the receiver is restored.
        super.onResume();
        // The receiver that onPause removed is registered again (once, hence the unregister).
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createGattFilter());
    }
}
