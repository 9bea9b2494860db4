/*
 * Scans for a Bluetooth LE device whose MAC address, read backwards byte by byte, equals the
 * stored serial, connects to it through the bound bluetooth service and runs an activation
 * exchange with it before registering the device through the API. When the scan callback finds a
 * match, it registers gattReceiver and starts the connection. From then on, broadcasts from the
 * service drive each step: a connection starts a service-discovery timeout, discovery finds the
 * write and notify characteristics, and data broadcasts carrying different extras trigger the
 * token, date-time and follow-up packets or the activation call. A status of 200 from the API
 * moves on to SecondGenReady. Pausing drops the connection, scan and binding, and resuming binds
 * again and restarts the scan.
 */
package net.pelmevia.iot.app.SecondVersion.Activation;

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
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenFindMac extends AppCompatActivity {
    /**
     * Set by findCharacteristics from the fixed write UUID; every packet this activity sends goes
     * through it, so the send methods depend on service discovery having finished.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Set by findCharacteristics from the fixed notify UUID, and notifications are enabled on it
     * at once.
     */
    BluetoothGattCharacteristic notificationCharacteristic;

    public bluetooth bluetoothService;
    private BluetoothAdapter bluetoothAdapter;

    private global_variables globalVariables;
    public boolean connecting;
    /**
     * Cancelled and cleared when the connection succeeds.
     */
    Timer connectTimer;
    /**
     * Created on connection and cancelled when services are discovered, so its task runs only if
     * discovery takes longer than 3 seconds.
     */
    Timer serviceDiscoveryTimer;
    TimerTask serviceDiscoveryTimeoutTask;
    /**
     * Created with the activity, so work posted here leaves the Timer's background thread and runs
     * on the thread that built the activity.
     */
    final Handler mainHandler = new Handler();

    JSONArray jsonBuffer;
    /**
     * Guards the scan callback: results already posted to the UI thread are ignored once a match
     * or a wrong-version device has cleared this.
     */
    boolean scanning = false;
    /**
     * Address of the matched device, reused for every reconnect attempt.
     */
    String deviceAddress;
    String deviceSerial;
    /**
     * While false, every disconnect broadcast is treated as unexpected and starts a reconnect.
     */
    boolean intentionalDisconnect = false;
    /**
     * Set when onPause unbinds the service, so onResume knows it must bind again.
     */
    private boolean needsRebind = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_find_mac);

        // The application object doubles as the shared store that earlier screens wrote into.
        globalVariables = (global_variables) getApplication();
        API.initialize(this);

        TextView textView = (TextView) findViewById(R.id.downloadDetailsLabel);

        try {
            // SecondGenSerial stores the looked-up serial under this key through putString; if the
            // key is absent, deviceSerial stays null and each scan result fails inside the
            // callback's catch.
            deviceSerial = globalVariables.getJsonData().getString("deviceSerial");
            System.out.println(deviceSerial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        Handler mHandler = new Handler();

        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        // Binding is asynchronous, so bluetoothService stays null until onServiceConnected runs,
        // while onResume starts scanning on its own.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Gets the service instance by casting the binder; if initialize reports failure, the activity
     * closes.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                SecondGenFindMac.this.finish();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that the lifecycle methods skip their teardown once the service is gone.
            bluetoothService = null;
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }


    /**
     * Closes the GATT connection, stops listening and opens SecondGenSerial; when the service is
     * not bound nothing happens, and super is never called, so the activity is not finished by
     * back.
     */
    @Override
    public void onBackPressed() {
        try {

            if (bluetoothService != null) {
                // Desconectar do dispositivo BLE
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
                Intent intent = new Intent(this, SecondGenSerial.class);
                SecondGenFindMac.this.startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
        }
    }

    /**
     * Runs every time the activity leaves the foreground; the receiver stays registered, and
     * needsRebind tells onResume to restore the binding.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
            needsRebind = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The binding made in onCreate is not repeated here; only one that onPause undid is
        // restored.
        if (needsRebind) {
            needsRebind = false;
            bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
        }
        try {
            // The flag is raised before the scan starts so the first result is accepted; a new
            // scan starts on every resume, even after a device was already found.
            scanning = true;
            bluetoothAdapter.startLeScan(leScanCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Each result is handled on the UI thread, where the activity's fields, the service
            // and the dialogs are touched.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (scanning) {
                            // Bytes 11 and 12 of the raw advertisement are read as a major and
                            // minor version; a record shorter than 13 bytes throws, and the catch
                            // drops that result.
                            byte deviceMajorVersion = scanRecord[11];
                            byte deviceMinorVersion = scanRecord[12];
                            // Example: address AA:BB:CC:DD:EE:FF splits into six parts, which are
                            // joined in reverse as FFEEDDCCBBAA and compared with deviceSerial,
                            // ignoring case.
                            String[] macArray = device.getAddress().split(":");

                            // The serial is the MAC address with its bytes in reverse order
                            String formatedSerial = macArray[5] + macArray[4] + macArray[3] + macArray[2] + macArray[1] + macArray[0];

                            if (device.getAddress() != null && deviceSerial.equalsIgnoreCase(formatedSerial)) {

                                System.out.println(deviceMajorVersion + ", " + deviceMinorVersion);

                                // Only a device that reports version 0.0 is activated; any other
                                // version stops the scan and shows an error whose OK button leads
                                // to choose_device.
                                if (deviceMajorVersion == 0 && deviceMinorVersion == 0) {
                                    deviceAddress = device.getAddress();
                                    System.out.println("ACHOU");

                                    // The receiver is registered only at this point, so no GATT
                                    // broadcast is handled before a match.
                                    LocalBroadcastManager.getInstance(SecondGenFindMac.this).registerReceiver(gattReceiver, buildGattIntentFilter());

                                    // The scan is stopped before connecting, and scanning is
                                    // cleared so that results already queued are ignored.
                                    bluetoothAdapter.stopLeScan(leScanCallback);
                                    scanning = false;
                                    connecting = false;
                                    bluetoothService.connect(deviceAddress);

                                } else {
                                    bluetoothAdapter.stopLeScan(leScanCallback);
                                    scanning = false;
                                    AlertDialog.Builder alert = new AlertDialog.Builder(SecondGenFindMac.this);
                                    alert.setTitle("Ops");
                                    alert.setMessage(getString(R.string.second_gen_activate_error));
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            Intent intent = new Intent(SecondGenFindMac.this, choose_device.class);
                                            SecondGenFindMac.this.startActivity(intent);
                                        }
                                    });
                                    alert.create().show();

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
     * Moves the activation forward on each broadcast from the service; an exception from any
     * branch goes to reportError.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try {
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("Connected","CONNECTED TO THE DEVICE");

                    // A fresh task is built for each connection, because a TimerTask can be
                    // scheduled only once.
                    createServiceDiscoveryTimeout();

                    // The task is scheduled only when no timer is pending; its first run comes
                    // after 3000 ms, and it cancels the timer itself, so it normally fires once.
                    if (serviceDiscoveryTimer == null) {
                        serviceDiscoveryTimer = new Timer();

                        serviceDiscoveryTimer.schedule(serviceDiscoveryTimeoutTask, 3000, 3000);
                    }

                    if (connectTimer != null) {
                        connectTimer.cancel();
                        connectTimer = null;
                    }

                }

                else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // Unless the disconnect was intentional, the old GATT is closed, the receiver
                    // is registered again and the same address is retried; the discovery timeout
                    // also lands here by broadcasting this action.
                    if (!intentionalDisconnect) {
                        try {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }

                            jsonBuffer = new JSONArray();

                            // Unregistering before registering again leaves exactly one
                            // registration of the receiver.
                            LocalBroadcastManager.getInstance(SecondGenFindMac.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(SecondGenFindMac.this).registerReceiver(gattReceiver, buildGattIntentFilter());

                            bluetoothService.connect(deviceAddress);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Log.e("CONNECTION","RECONNECT");
                    }
                }

                else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Discovery finished in time, so the pending timeout is dropped before it can
                    // force a reconnect.
                    if (serviceDiscoveryTimer != null) {
                        serviceDiscoveryTimer.cancel();
                        serviceDiscoveryTimer = null;
                    }

                    findCharacteristics(bluetoothService.getSupportedGattServices());
                }

                else if ("ACTION_DATA_AVAILABLE".equals(action)) {

                    // Each data broadcast is dispatched on the extra it carries, checked in this
                    // order, and only the first extra present is handled.
                    if (intent.getStringExtra("UtcOk") != null) {

                        try {
                            // Removing the extra changes only this Intent object.
                            intent.removeExtra("UtcOk");

                            // Each step writes two fixed packets 100 ms apart; the sleeps block
                            // the thread delivering the broadcast.
                            Thread.sleep(100);

                            byte[] packet = hexStringToBytes("000101000100000000");
                            writeCharacteristic.setValue(packet);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                            Thread.sleep(100);

                            packet = hexStringToBytes("01010001");
                            writeCharacteristic.setValue(packet);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed write is both printed and reported through the shared
                            // store.
                            globalVariables.reportError(SecondGenFindMac.this, e.toString());
                        }


                    } else if (intent.getStringExtra("activationOk") != null) {

                        System.out.println("ativou");

                        intent.removeExtra("activationOk");

                        try {
                            JSONObject data = new JSONObject();
                            JSONObject localData = globalVariables.getJsonData();

                            // Both values come from the shared JSON data; a missing key throws,
                            // and the catch below skips the API call.
                            data.put("productId", localData.getString("productId"));
                            data.put("customerId", localData.getString("customerId"));
                            data.put("gatewayId", "602eba75e6d9730007bd7523");

                            API.getInstance2().activatePoolDevice(data, new API.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(JSONObject response) {
                                    try {

                                        int statusCode = response.getInt("statusCode");

                                        System.out.println(response);
                                        // 200 finishes activation, 401 returns to welcome, and any
                                        // other code shows a dialog built from the response's
                                        // statusCode and function fields.
                                        if (statusCode == 200) {

                                            goToReady();

                                        } else if (statusCode == 401) {
                                            Intent intent = new Intent(SecondGenFindMac.this, welcome.class);
                                            SecondGenFindMac.this.startActivity(intent);
                                        } else {
                                            String errorMessage = getString(R.string.error) + " "  + response.getString("statusCode") + "-" + response.getString("function")
                                                    + ": " + getString(R.string.erroriot);

                                            globalVariables.showErrorDialog(SecondGenFindMac.this, errorMessage);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (intent.getStringExtra("randomToken") != null) {

                        // The native value is joined with the device's random token, hashed by
                        // md5Hex and sent; the result is appended to a hex packet, so it must be
                        // an even-length hex string.
                        String token = globalVariables.getNativeValue() + intent.getStringExtra("randomToken");
                        Log.d("randomToken: ", "ok");
                        sendToken(globalVariables.md5Hex(token));

                    } else if (intent.getStringExtra("recievedRandomToken") != null) {
                        // This extra triggers the date-time packets.
                        sendDateTime();
                    }

                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {

                    try {
                        // Waits 300 ms before writing the packets that switch notifications on.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    enableNotifications();

                } else if ("PACKAGE_RECIEVED".equals(action)) {

                }
            } catch (Exception e) {
                // Any exception escaping a branch is reported with its localized message.
                globalVariables.reportError(SecondGenFindMac.this, e.getLocalizedMessage());
            }
        }
    };




    /**
     * Walks every characteristic of every discovered service and keeps the two with the fixed
     * UUIDs; if a UUID appears more than once, the last one found wins.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        // A null list leaves both characteristic fields as they were.
        if (gattServices == null) return;

        String uuid;

        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<String, String>();

                uuid = gattCharacteristic.getUuid().toString();

                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);

                Log.d("Characteristics", "Characteristic found: " + uuid);

                int charaProp = gattCharacteristic.getProperties();



                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    writeCharacteristic = gattCharacteristic;
                    globalVariables.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globalVariables.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");

                    // Notifications are switched on through the service as soon as the notify
                    // characteristic is found.
                    bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
                }



            }
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, so "0a1F" gives 0x0A, 0x1F.
     * An odd length throws on the last pair. A non-hex character gives -1 from Character.digit, so
     * "zz" becomes (byte)(-16 + -1) = 0xEF.
     */
    public static byte[] hexStringToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * These action strings must match the ones the service broadcasts; every registration in this
     * activity builds its filter here.
     */
    private static IntentFilter buildGattIntentFilter() {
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
     * Runs on NOTIFICATIONS_AVAILABLE and writes two fixed packets 100 ms apart; any exception is
     * only printed.
     */
    public void enableNotifications() {
        try {
            byte[] packet = hexStringToBytes("000501000100000000");
            writeCharacteristic.setValue(packet);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            packet = hexStringToBytes("05010001");
            writeCharacteristic.setValue(packet);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregistering the receiver right after the disconnect keeps the resulting disconnect
     * broadcast from reaching the reconnect branch.
     */
    public void goToReady() {
        bluetoothService.disconnect();
        bluetoothService.closeGatt();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);

        Intent myIntent = new Intent(this, SecondGenReady.class);
        this.startActivity(myIntent);
    }

    /**
     * The token is appended to a fixed three-byte prefix; a 32-digit hex token makes the second
     * packet 3 + 16 = 19 bytes.
     */
    public void sendToken(String token) {
        try {
            byte[] packet = hexStringToBytes("000610000100000000");
            writeCharacteristic.setValue(packet);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);

            packet = hexStringToBytes("060100" + token);
            writeCharacteristic.setValue(packet);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDateTime() throws InterruptedException {
        //DD+MM+YY 07 HH+MM+SS

        SimpleDateFormat year = new SimpleDateFormat("yy");
        year.setTimeZone(TimeZone.getTimeZone("gmt"));
        // All six formatters read the same Date, so the fields describe one instant.
        Date now = new Date();
        String yearText = year.format(now);
        // Each field is formatted as decimal in GMT and then written as two hex digits: year 24
        // becomes "18", hour 23 becomes "17", minute 59 becomes "3b".
        String currentYear = String.format("%02x", Integer.parseInt(yearText));

        SimpleDateFormat month = new SimpleDateFormat("MM");
        month.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentMonth = String.format("%02x", Integer.parseInt(month.format(now)));

        SimpleDateFormat day = new SimpleDateFormat("dd");
        day.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentDay = String.format("%02x", Integer.parseInt(day.format(now)));

        SimpleDateFormat hour = new SimpleDateFormat("HH");
        hour.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentHour = String.format("%02x", Integer.parseInt(hour.format(now)));

        SimpleDateFormat minutes = new SimpleDateFormat("mm");
        minutes.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentMinute = String.format("%02x", Integer.parseInt(minutes.format(now)));

        SimpleDateFormat seconds = new SimpleDateFormat("ss");
        seconds.setTimeZone(TimeZone.getTimeZone("gmt"));
        String currentSecond = String.format("%02x", Integer.parseInt(seconds.format(now)));

        Calendar c = Calendar.getInstance();
        c.setTimeZone(TimeZone.getTimeZone("gmt"));

        Thread.sleep(100);

        byte[] packet = hexStringToBytes("000408000100000000");
        writeCharacteristic.setValue(packet);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        Thread.sleep(100);

        System.out.println(yearText);

        // The four-byte prefix plus seven field bytes gives an 11-byte packet, in the order the
        // comment above lists.
        packet = hexStringToBytes("04010001" + currentDay + currentMonth + currentYear + "07" + currentHour + currentMinute + currentSecond);
        writeCharacteristic.setValue(packet);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only builds the task; the connect branch schedules it. When it fires, it moves to
     * mainHandler, cancels the timer and broadcasts ACTION_GATT_DISCONNECTED through the service,
     * so gattReceiver retries the connection.
     */
    public void createServiceDiscoveryTimeout() {
        serviceDiscoveryTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (serviceDiscoveryTimer != null) {
                                serviceDiscoveryTimer.cancel();
                                serviceDiscoveryTimer = null;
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
}
