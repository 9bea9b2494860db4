/*
 * Upgrades a Bluetooth LE sensor's firmware. The API's latest version is compared with the
 * sensor's, a newer package is downloaded to the cache directory, and the sensor is then driven
 * through the bound bluetooth service. GATT broadcasts handled by gattReceiver pick each next
 * step, from characteristic discovery through the start, token and acknowledgement commands. When
 * the sensor reports a DFU start the link drops, a scan finds it again and DfuServiceInitiator
 * sends the zip. After completion a second scan reconnects, sends date and time, and reports the
 * new version. The flags dfuInProgress and reconnectAfterDfu, shared by the receiver, scan
 * callback and DFU listener, choose the branches.
 */
package net.pelmevia.iot.app.SecondVersion.main.FirmwareUpgrade;

import android.app.AlertDialog;
import android.app.NotificationManager;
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
import android.os.AsyncTask;
import android.os.Build;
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
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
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
import net.pelmevia.iot.app.SecondVersion.SecondGenNoInternetError;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.DfuService;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.welcome;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuProgressListenerAdapter;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that keeps the whole upgrade state in fields, read and written by the receiver, the
 * scan callback, the download task and the DFU listener.
 */
public class FirmwareUpgrade extends AppCompatActivity {
    TextView progressText;
    DonutProgress donutProgress;
    private global_variables globals;
    /**
     * Version string reported by the sensor. It is first read from the shared settings in onCreate
     * and replaced when the sensor sends a fwVersion reply. It is compared with the server version
     * and later sent to the API.
     */
    String firmwareVersion;
    /**
     * Filled by findCharacteristics. Every send method writes its frames through
     * writeCharacteristic, so a command issued before discovery fails on the null field and the
     * exception is only printed by that method's catch.
     */
    BluetoothGattCharacteristic writeCharacteristic, notificationCharacteristic;
    /**
     * Counts disconnects seen while no DFU is running and is shown in the progress text; it is
     * reset to zero when a download finishes.
     */
    int reconnectAttempts;
    /**
     * Device record taken from the serial-number lookup; its id is what reportFirmwareVersion
     * updates.
     */
    JSONObject deviceJson = new JSONObject();
    /**
     * Non-null only while the three-second watchdog started on GATT connect is pending; it is
     * cleared when services are discovered or when the watchdog fires.
     */
    Timer reconnectTimer;
    /**
     * Set true after DFU completes, so the next received-token reply sends the date and time
     * instead of the acknowledgement; onResume resets it to false.
     */
    boolean reconnectAfterDfu;
    String deviceId;
    String deviceType;
    /**
     * Last path segment of the firmware URL. The same name is used to write the download, to hand
     * the zip to the DFU initiator and to delete the file afterwards.
     */
    String firmwareFileName;
    /**
     * Sensor address in colon-separated form. It is compared as a string against scanned device
     * addresses and split to build the serial number.
     */
    String deviceAddress;
    Timer pendingTimer;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created together with the activity on the main thread, so runnables posted to it from the
     * Timer thread run on the UI thread.
     */
    final Handler mainHandler = new Handler();
    /**
     * True from the sensor's DFU start reply until DFU completes or aborts. On disconnect it makes
     * the receiver scan for the sensor, and in the scan callback it starts the DFU service.
     */
    boolean dfuInProgress;
    /**
     * JSON settings from the global application object; they supply fwVersion, deviceAddress and
     * currentDeviceType.
     */
    JSONObject settings = new JSONObject();
    boolean serviceBound;

    /**
     * Intent for the bluetooth service, used when the scan callback binds again after a
     * disconnect.
     */
    Intent bindIntent;
    /**
     * Recreated on every GATT connect by createTimeoutTask, because a TimerTask that has once been
     * scheduled cannot be scheduled again.
     */
    TimerTask timeoutTask;
    public bluetooth bluetoothService;
    public boolean connecting;
    /**
     * Connects to deviceAddress as soon as the service binds, so every bindService call in this
     * screen also opens the GATT link. A failed initialize logs the error and finishes the
     * activity.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) iBinder).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Called only when the service connection is lost unexpectedly; the reference is
            // dropped so the null checks in the lifecycle methods skip teardown.
            bluetoothService = null;
        }
    };

    /**
     * Sends two frames over writeCharacteristic with a 100 ms pause before each, in reply to the
     * sensor's UtcOk extra. The pauses block the calling thread, and any failure, including a
     * missing characteristic or service, is only printed.
     */
    public void sendUtcCommand() {
        try {
            Thread.sleep(100);
            byte[] data;
            // hexToBytes turns each two-character pair into one byte, so this 16-character string
            // becomes an 8-byte frame and the second string a 4-byte frame.
            String dataString = "000e010001000000";
            data = hexToBytes(dataString);
            // Send the data
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            dataString = "0e010001";
            data = hexToBytes(dataString);
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Follows the same two-frame pattern as sendUtcCommand. The receiver calls it when
     * notifications become available and no DFU is running, which opens the exchange with the
     * sensor.
     */
    public void sendStartCommand() {
        try {
            Thread.sleep(100);
            byte[] data;
            // 18 hex characters give a 9-byte first frame; the second frame is 4 bytes.
            String dataString = "000501000100000000";
            data = hexToBytes(dataString);
            // Send the data
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            dataString = "05010001";
            data = hexToBytes(dataString);
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Derives the serial number from the address and looks the device up in the API. Success leads
     * to reportFirmwareVersion, so this is the closing step after the upgraded sensor reports its
     * version.
     */
    public void lookupDeviceBySerial() {
        this.progressText.setText(getString(R.string.syncconfig_sending));
        String uuid = this.deviceAddress;
        String[] parts = uuid.toLowerCase().split(":");
        // The six address groups are joined in reverse order without separators, so groups
        // g0:g1:g2:g3:g4:g5 give g5g4g3g2g1g0 in lower case. An address with fewer than six groups
        // throws ArrayIndexOutOfBoundsException here, before any API call.
        String serialNumber = parts[5] + parts[4] + parts[3] + parts[2] + parts[1] + parts[0];
        API.getInstance().findDevices("serialNumber", serialNumber, new API.ResponseCallback<JSONObject>() {
            public void onResult(JSONObject result) {
                try {
                    int statusCode = result.getInt("statusCode");

                    if (statusCode == 200) {

                        // Only the first item of the result list is used. An empty list throws a
                        // JSONException, and the catch then shows the generic error dialog.
                        deviceJson = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                        deviceId = deviceJson.getString("id");
                        reportFirmwareVersion();
                    }else if(statusCode==401){

                        // A 401 sends the user to the welcome screen through the token dialog; a
                        // 404 opens the no-internet screen instead.
                        showTokenDialog();
                    }else if(statusCode==404){
                        Intent intent = new Intent(FirmwareUpgrade.this,SecondGenNoInternetError.class);
                        startActivity(intent);
                    } else {
                        //API RETURN ERROR
                        String errorMessageShow = getString(R.string.error) + " "+
                                result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);

                        globals.showErrorDialog(FirmwareUpgrade.this, errorMessageShow);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globals.showErrorDialog(FirmwareUpgrade.this, getString(R.string.erroriot));
                }

            }
        });
    }

    /**
     * Dispatches the bluetooth service's local broadcasts, and each action moves the upgrade one
     * step. ACTION_DATA_AVAILABLE carries the sensor's replies as string extras, and the presence
     * of each extra picks the next command.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                //Creating the timeoutTask to fire every 3 seconds in case we don't proceed past the service discovery
                Log.d("Connected","CONNECTED TO THE DEVICE");
                // A fresh task is made on every connect, but the timer is created only when none
                // exists, so a connect while the watchdog is pending leaves the earlier task
                // scheduled. The watchdog first runs after 3000 ms; its own task cancels the timer
                // on that first run.
                createTimeoutTask();
                if(reconnectTimer==null){
                    reconnectTimer = new Timer();
                    //shedule the task
                    reconnectTimer.schedule(timeoutTask, 3000, 3000);
                }
            }else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // After closing the link the receiver unregisters itself. Later broadcasts are
                // ignored until the scan callback or the download task registers it again.
                bluetoothService.disconnect();
                bluetoothService.close();
                LocalBroadcastManager.getInstance(FirmwareUpgrade.this).unregisterReceiver(gattReceiver);
                // During DFU the disconnect is expected, and scanning starts so the scan callback
                // can find the sensor and launch the DFU service. Otherwise only the attempt
                // counter shown to the user increases; this branch starts no reconnect.
                if(dfuInProgress){
                    bluetoothAdapter.startLeScan(scanCallback);
                }else{
                    reconnectAttempts++;
                    String reconnectText = getString(R.string.connecting)+" ("+reconnectAttempts+")";
                    progressText.setText(reconnectText);

                }
                Log.e("CONNECTION","RECONNECT");
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery has finished, so the watchdog is stopped before the characteristics
                // are looked up.
                if(reconnectTimer!=null){
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                findCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // A dfuStarted extra sets the flag before disconnecting, so the disconnect
                // broadcast that follows takes the scanning branch.
                String sStart = intent.getStringExtra("dfuStarted");
                if(sStart!=null){
                    dfuInProgress = true;
                    bluetoothService.disconnect();
                }
                // The random token gets the global prefix, is encoded by globals and is sent back
                // with sendTokenCommand.
                String randomToken = intent.getStringExtra("randomToken");
                if(randomToken!=null){
                    //procedd to register
                    randomToken = globals.getTokenPrefix()+randomToken;
                    sendTokenCommand(globals.encodeToken(randomToken));
                }
                // The reply that follows a token is answered with the date and time once DFU is
                // done, or with the acknowledgement otherwise. The acknowledgement path also marks
                // DFU as in progress.
                String recivedRandomToken = intent.getStringExtra("recievedRandomToken");
                if(recivedRandomToken!=null){
                    if(reconnectAfterDfu){
                        //probably was a registration
                        try {
                            sendDateTime();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else {
                        //likely a firmware upgrade and the sensor is ready to be updated
                        //we are ready to send the dfu start and get connected backup to proceed
                        sendReceivedAck();
                        dfuInProgress = true;
                    }
                }else {
                    // UtcOk and fwVersion are read only when no received-token extra is present,
                    // so a broadcast carrying both takes only the token branch.
                    String utcOk = intent.getStringExtra("UtcOk");
                    if (utcOk != null) {
                        sendUtcCommand();

                    }else {
                        String fwVersion = intent.getStringExtra("fwVersion");
                        if (fwVersion != null) {
                            // A version reply stores the sensor's version and starts the API
                            // lookup that ends in reportFirmwareVersion.
                            firmwareVersion = fwVersion;
                        lookupDeviceBySerial();
                        }
                    }
                }
            }else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                // Waits 300 ms before the start command, and sendStartCommand adds its own 100 ms
                // pauses on top.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // While a DFU is running no start command is sent, so a reconnect made for the
                // transfer does not begin the command exchange again.
                if(!dfuInProgress){
                    sendStartCommand();
                }
            } else if ("PACKAGE_RECIEVED".equals(action)) {

            }
        }
    };
    /**
     * Scan callback that finds the sensor again after a disconnect or a finished DFU. Matching is
     * done by address string, and all work is moved to the UI thread.
     */
    private BluetoothAdapter.LeScanCallback scanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            try {
                                System.out.println("lendo");
                                // Builds a hex dump of the advertisement record, which is logged
                                // only when the address matches.
                                final StringBuilder sb = new StringBuilder(scanRecord.length * 2);
                                for(byte b: scanRecord)
                                    sb.append(String.format("%02x", b));

                                try {
                                    // Re-reads the address from the global settings on every
                                    // result; if that fails, the previous deviceAddress stays in
                                    // use.
                                    deviceAddress = globals.getJsonData().getString("deviceAddress");
                                    System.out.println(deviceAddress);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }


                                // On a match the scan is stopped first, and only then are the
                                // service bound, the receiver registered and a connect requested.
                                if (device.getAddress() != null && deviceAddress.equals(device.getAddress())) {

                                    Log.d("SCANRECORD: ", sb.toString());
                                    bluetoothAdapter.stopLeScan(scanCallback);
                                    serviceBound = false;
                                    connecting = false;
                                    bindService(bindIntent, serviceConnection, BIND_AUTO_CREATE);
                                    LocalBroadcastManager.getInstance(FirmwareUpgrade.this).registerReceiver(gattReceiver, createGattIntentFilter());

                                    // connect is called at once on the current bluetoothService
                                    // reference; serviceConnection also connects once the new bind
                                    // completes.
                                    bluetoothService.connect(deviceAddress);
                                    // In DFU mode the DFU library's initiator targets the same
                                    // device, keeps the bond and sends the downloaded zip from the
                                    // cache directory by path. Progress and the outcome arrive
                                    // through dfuListener.
                                    if(dfuInProgress){
                                        DfuServiceInitiator starter = new DfuServiceInitiator(device.getAddress())
                                                .setDeviceName(device.getName())
                                                .setKeepBond(true);


                                        starter.setZip(null, new File(getCacheDir(), firmwareFileName).getPath());
                                        starter.start(FirmwareUpgrade.this, DfuService.class);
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
     * Lists every action gattReceiver handles; it is built afresh each time the receiver is
     * registered.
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
     * Walks every characteristic of every discovered service and keeps the two matched by UUID,
     * handing each to globals as well. Notifications are then enabled on the notification
     * characteristic, and gattReceiver sends the start command when NOTIFICATIONS_AVAILABLE
     * arrives. A null list returns early without enabling anything.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid = null;


        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                HashMap<String, String> currentServiceData = new HashMap<String, String>();
                uuid = gattCharacteristic.getUuid().toString();
                currentServiceData.put("NAME", "Device");
                currentServiceData.put("UUID", uuid);
                // check characteristic property
                final int properties = gattCharacteristic.getProperties();

                // This becomes the write characteristic that every command frame goes through.
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {

                    writeCharacteristic = gattCharacteristic;

                    // Para fazer parte do singleton GLOBAL_VARIABLES usar globals.    o ID do characteristic do write
                    globals.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notificationCharacteristic = gattCharacteristic;

                    globals.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                }

                  // This third UUID is only logged when present; nothing is stored for it.
                  if (gattCharacteristic.getUuid().equals(UUID.fromString("8ec90001-f315-4f60-9fb8-838830daea50"))) {

                Log.d("WRITEFirmwareUUID", "SUCCESS GET WRITE FIRMWARE UUID");
                }
            }

        }

        bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
    }

    /**
     * Parses a hex string two characters at a time, high nibble first, so "0e01" gives bytes 0x0e
     * and 0x01. An odd length makes charAt(i + 1) throw StringIndexOutOfBoundsException. A
     * character that is not a hex digit makes Character.digit return -1, which is combined without
     * a check.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] =
                    (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Compares dot-separated numeric versions part by part and returns -1, 0 or 1. Missing
     * trailing parts count as zero, so "1.2" and "1.2.0" give 0. "1.10" against "1.9" gives 1
     * because 10 > 9 numerically. A part that is not an integer throws NumberFormatException to
     * the caller.
     */
    public int compareVersions(String version1, String version2) {
        String[] arr1 = version1.split("\\.");
        String[] arr2 = version2.split("\\.");

        for (int i = 0; i < arr1.length || i < arr2.length; i++) {
            // Compare each part of the versions
            if (i < arr1.length && i < arr2.length) {
                if (Integer.parseInt(arr1[i]) < Integer.parseInt(arr2[i])) {
                    return -1;
                } else if (Integer.parseInt(arr1[i]) > Integer.parseInt(arr2[i])) {
                    return 1;
                }
            } else if (i < arr1.length) {
                // Only the first version still has parts here, and any nonzero extra part makes it
                // the larger one.
                if (Integer.parseInt(arr1[i]) != 0) {
                    return 1;
                }
            } else if (i < arr2.length) {
                // Only the second version still has parts here, and any nonzero extra part makes
                // it the larger one.
                if (Integer.parseInt(arr2[i]) != 0) {
                    return -1;
                }
            }
        }

        return 0;
    }

    /**
     * Starts the asynchronous firmware info request and returns false at once in every case. The
     * real outcome is handled in the callback, which either downloads a newer package or shows a
     * dialog that returns to the connect screen.
     */
    public boolean checkFirmwareVersion() {

        API.getInstance().getFirmwareInfo(new API.ResponseCallback<JSONObject>() {
            public void onResult(JSONObject result) {
                try {
                    if (result.getInt("statusCode") == 200) {
                        JSONObject service = result.getJSONObject("data").getJSONObject("metadata");

                        // This local settings shadows the field, so the server metadata never
                        // replaces the activity's settings.
                        JSONObject settings = service.getJSONObject("Metadata");
                        String currentVersion = settings.getString("version");
                        // The server version is passed first, so n > 0 means the server is newer:
                        // server 2.1 against sensor 2.0.9 gives 1 and starts the download. A null
                        // firmwareVersion throws on split, and the catch shows the generic error.
                        int n = compareVersions(currentVersion, firmwareVersion);
                        if (n > 0) {
                            //procedd to download the file
                            String url = result.getJSONObject("data").getString("value");
                            URL x = new URL(url);
                            String fileName = x.getPath();
                            // The file name is the text after the last slash of the URL path;
                            // getPath leaves out any query string.
                            firmwareFileName = fileName.substring(fileName.lastIndexOf("/") + 1);
                            new FirmwareUpgrade.DownloadFirmwareTask().execute(url);
                            progressText.setText(R.string.more_upgrade_firmware_formatting);

                        } else {
                            //Alert dialog
                            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgrade.this);
                            // The dialog title uses the cancel string. Pressing Ok clears
                            // dfuInProgress and returns to the connect screen.
                            builder.setTitle(R.string.more_cancel);
                            builder.setMessage(getText(R.string.more_firmware_ok));
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // GO BACK TO CONNECT
                                    dfuInProgress = false;
                                    Intent intent = new Intent(FirmwareUpgrade.this, connect.class);
                                    startActivity(intent);
                                }
                            });
                            AlertDialog dialog = builder.create();
                            dialog.show();
                        }
                    } else {
                        // For non-200 responses the message is built from the statusCode and
                        // function fields. If either field is missing, getString throws and the
                        // catch shows the generic error instead.
                        String errorMessageShow = getString(R.string.error) + " "+
                                result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);


                        AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgrade.this);
                        // Set the title and message for the dialog
                        builder.setTitle(R.string.error);
                        builder.setMessage(errorMessageShow);
                        // Add a positive button and its click listener
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // GO BACK TO CONNECT
                                dfuInProgress = false;
                                Intent intent = new Intent(FirmwareUpgrade.this, connect.class);
                                startActivity(intent);
                            }
                        });

                        // Create and show the dialog
                        AlertDialog dialog = builder.create();

                        dialog.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globals.showErrorDialog(FirmwareUpgrade.this, getString(R.string.erroriot));
                }
            }
        });
        return false;
    }

    /**
     * Downloads the firmware package into the cache directory under firmwareFileName and publishes
     * percent progress. It returns null on success or the exception text on failure, and
     * onPostExecute uses that to choose between an error dialog and connecting to the sensor.
     */
    class DownloadFirmwareTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                System.out.println(url);
                // This first connection is opened only to read the content length; the data is
                // read from a second stream opened by url.openStream.
                URLConnection connection = url.openConnection();
                connection.connect();
                // this will be useful so that you can show a tipical 0-100%
                // progress bar
                int lenghtOfFile = connection.getContentLength();
                // The content length is -1 when the server sends none; progress is then not
                // published, but the file is still written.
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                // download the file
                try (InputStream input = new BufferedInputStream(url.openStream());
                     OutputStream output = new FileOutputStream(getCacheDir().getAbsolutePath() + "/" + firmwareFileName)) {
                System.out.println(getCacheDir().getAbsolutePath() + "/" + firmwareFileName);
                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    if (lenghtOfFile > 0) {
                        // The percent is computed in long arithmetic before the int cast, so 512
                        // of 2048 bytes gives (512 * 100) / 2048 = 25.
                        publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    }

                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, from parsing the URL to writing the file, becomes a non-null
                // result; the method deletes nothing that was already written.
                return e.toString();
            }

            return null;
        }

        /**
         * Updating progress bar
         */
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            donutProgress.setDonut_progress(progress[0]);

            // progress[0] is the decimal percent string published by doInBackground.
            Log.d("ANDRO_ASYNC", progress[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            FirmwareUpgrade.this.progressText.setText(getString(R.string.second_gen_firmware_upgrade_searching));

        }

        @Override
        protected void onPostExecute(String response) {
            // The donut is reset before either outcome, so later DFU progress starts from zero.
            donutProgress.setDonut_progress("0");
            if (response != null) {
                globals.showErrorDialog(FirmwareUpgrade.this, getString(R.string.erroriot));
                return;
            }
           // On success the attempt counter restarts, the service is bound and the receiver is
           // registered. connect is called here only when a service is already held; otherwise
           // serviceConnection connects once binding completes.
           reconnectAttempts=0;

            Intent gattServiceIntent = new Intent(FirmwareUpgrade.this, bluetooth.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(FirmwareUpgrade.this).registerReceiver(gattReceiver, createGattIntentFilter());

            if (FirmwareUpgrade.this.bluetoothService != null) {
                final boolean result = FirmwareUpgrade.this.bluetoothService.connect(FirmwareUpgrade.this.deviceAddress);
                Log.d("connection", "Connect request result=" + result);
            }
        }
    }
    /**
     * Reacts to the DFU library's events. Progress updates the text and the donut, completion
     * starts the reconnect that leads to the date and time and the version report, and an abort
     * tears down the link and offers a new scan.
     */
    private final DfuProgressListener dfuListener = new DfuProgressListenerAdapter() {

        @Override
        public void onDeviceConnecting(final String deviceAddress) {
            System.out.println("conectando");
        }

        @Override
        public void onDfuProcessStarting(final String deviceAddress) {
            System.out.println("começamndo");
        }

        @Override
        public void onProgressChanged(final String deviceAddress, final int percent, final float speed, final float avgSpeed, final int currentPart, final int partsTotal) {
            FirmwareUpgrade.this.progressText.setText(getString(R.string.more_sending_sensor)+"\n"+percent + "%");
            donutProgress.setDonut_progress(String.valueOf(percent));
        }

        @Override
        public void onDfuCompleted(final String deviceAddress) {
            // Runs after 200 ms on a new Handler. Clearing dfuInProgress and setting
            // reconnectAfterDfu before scanning makes the scan callback connect without starting
            // DFU again, and makes the next received-token reply send the date and time.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.out.println("foi");
                    progressText.setText(getString(R.string.reboot_sensor));
                    dfuInProgress = false;
                    reconnectAfterDfu = true;
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    // Removes any notification with this id, then scans for the rebooted sensor.
                    manager.cancel(283);
                    bluetoothAdapter.startLeScan(scanCallback);
                }
            }, 200);

        }

        // After 200 ms the link is closed and the receiver unregistered before the error dialog
        // appears. Ok starts a new scan, and since dfuInProgress is now false a match only
        // reconnects.
        @Override
        public void onDfuAborted(final String deviceAddress) {

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(283);
                    dfuInProgress = false;
                    bluetoothService.disconnect();
                    bluetoothService.close();
                    LocalBroadcastManager.getInstance(FirmwareUpgrade.this).unregisterReceiver(gattReceiver);
                    //ERROR UPGRADING
                    AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgrade.this);

                    // Set the title and message for the dialog
                    builder.setTitle(R.string.error);
                    builder.setMessage(getText(R.string.more_upgrade_firmware_errorfirmware));

                    // Add a positive button and its click listener
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // scan for the sensor again
                            bluetoothAdapter.startLeScan(scanCallback);
                        }
                    });
                    // Create and show the dialog
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }, 200);
        }
    };



    /**
     * Closes the link and unregisters the receiver only when a service is held, cancels the
     * pending timer and opens the connect screen. super.onBackPressed is not called, so navigation
     * happens only through that new activity.
     */
    @Override
    public void onBackPressed() {
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
        if ( pendingTimer != null ) {
            pendingTimer.cancel();
            pendingTimer = null;
        }
        Intent intent = new Intent(this, connect.class);

        startActivity(intent);

    }

    /**
     * Sets up the views, reads the sensor's version and address from the global settings, and
     * prepares the Bluetooth adapter and the service intent. No connection is made here; it waits
     * until onResume has checked the firmware and the download has finished.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firmware_upgrade);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.more_upgrade_firmware_upgrade) + "</font>"));

//get global vars
        globals = ((global_variables) getApplication());
        API.initialize(this);
        this.progressText = (TextView) findViewById(R.id.textProgresBar);
        this.donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        donutProgress.setDonut_progress("0");
        progressText.setText(getString(R.string.more_upgrade_firmware_connecting));
        globals = ((global_variables) getApplication());
        settings = globals.getJsonData();
        getSharedPreferences("User", MODE_PRIVATE);
        dfuInProgress = false;
        bindIntent = new Intent(FirmwareUpgrade.this, bluetooth.class);
        bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        final Handler handler = new Handler();
        bindIntent = new Intent(FirmwareUpgrade.this, bluetooth.class);
        // Creates the DFU library's notification channel; notification channels exist only from
        // Android 8.0 (API 26).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(FirmwareUpgrade.this);
        }
        // If either key is missing, the exception is printed and the remaining field stays null; a
        // null deviceAddress later fails the serial split.
        try {
            firmwareVersion = settings.getString("fwVersion");
            deviceAddress = settings.getString("deviceAddress");

        } catch (Exception e) {
            e.printStackTrace();
        }




    }

    /**
     * Releases the binding, the link, the scan and the receiver only when a service reference is
     * held. onPause already clears that reference, so this runs only if a service was bound again
     * after the last pause.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothService != null) {
            unbindService(serviceConnection);
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(scanCallback);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
            return true;
        }
        return false;
    }

    /**
     * Leaving the screen stops DFU progress events and tears down the link, the scan and the
     * receiver. onResume registers the listener again and restarts from the firmware check.
     */
    @Override
    public void onPause() {
        super.onPause();

        DfuServiceListenerHelper.unregisterProgressListener(FirmwareUpgrade.this, dfuListener);
        if (bluetoothService != null) {
            unbindService(serviceConnection);
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(scanCallback);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        globals.getJsonData();
        DfuServiceListenerHelper.registerProgressListener(FirmwareUpgrade.this, dfuListener);

        try {
            // Copies currentDeviceType into deviceType in the settings; a missing key only prints
            // the exception.
            deviceType = settings.getString("currentDeviceType");
            settings.put("deviceType",deviceType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Each resume restarts the flow from the firmware check with reconnectAfterDfu cleared.
        reconnectAfterDfu = false;
        progressText.setText(R.string.generic_tags_getfw);
        checkFirmwareVersion();
    }
    /**
     * Sends the sensor's version to the API as a fwVersion tag for deviceId. Success closes the
     * link and shows a dialog whose Ok deletes the cached firmware file and returns to the connect
     * screen; any other status code shows an error dialog.
     */
    public void reportFirmwareVersion() {
        try {
            JSONObject config = new JSONObject();
            JSONObject devices = new JSONObject();

            devices.put("fwVersion", firmwareVersion);

            config.put("tags", devices);

            API.getInstance().updateDevice(config, deviceId, new API.ResponseCallback<JSONObject>() {
                public void onResult(JSONObject result) {
                    try {

                        if (result.getInt("statusCode") == 200) {
                            // The link is closed and the receiver unregistered before the dialog
                            // appears, so no further sensor events reach this screen.
                            bluetoothService.disconnect();
                            bluetoothService.close();
                            LocalBroadcastManager.getInstance(FirmwareUpgrade.this).unregisterReceiver(gattReceiver);
                            AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgrade.this);

                            // Set the title and message for the dialog
                            builder.setTitle(R.string.more_upgrade_firmware_success);
                            builder.setMessage(getText(R.string.more_upgrade_firmware_successdesc));
                            // Add a positive button and its click listener
                            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String fileName = getCacheDir().getAbsolutePath() + "/" + firmwareFileName;
                                    File file = new File(fileName);

                                    if (file.exists()) {
                                        file.delete();
                                    }
                                    // GO BACK TO CONNECT
                                    Intent intent = new Intent(FirmwareUpgrade.this, connect.class);

                                    startActivity(intent);
                                }
                            });

                            // Create and show the dialog
                            AlertDialog dialog = builder.create();
                            dialog.show();

                        } else {
                            //API RETURN ERROR
                            String errorMessageShow = getString(R.string.error) + " "+
                                    result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(FirmwareUpgrade.this, errorMessageShow);
                        }

                    }  catch (Exception e) {
                        // Exceptions inside the callback, such as a missing statusCode, are only
                        // printed and no dialog is shown.
                        e.printStackTrace();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Builds the watchdog, which runs on the Timer thread and posts its work to the main thread.
     * It stops the timer and has the service broadcast ACTION_GATT_DISCONNECTED, so a connection
     * that has not reached service discovery within 3 seconds gets the same disconnect handling as
     * a real drop.
     */
    public void createTimeoutTask() {
        timeoutTask = new TimerTask() {
            public void run() {
                // post a runnable to the Handler that will get the Runnable executed
                // on the main UI thread where it is safe to manipulate widgets

                mainHandler.post(new Runnable() {
                    public void run() {
                        try {
                            if (reconnectTimer != null) {
                                reconnectTimer.cancel();
                                reconnectTimer = null;
                            }

                            // If bluetoothService is already null, the resulting exception is
                            // caught and only printed.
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
     * Two-frame acknowledgement, sent when the sensor answers the token outside the post-DFU
     * phase; gattReceiver marks DFU as in progress right after it.
     */
    public void sendReceivedAck() {
        try {
            Thread.sleep(100);
            byte[] data;
            String dataString = "000D010001000000";
            data = hexToBytes(dataString);
            // Send the data
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            dataString = "0D010001";
            data = hexToBytes(dataString);
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends a fixed first frame, then a second frame made of a fixed prefix followed by the
     * encoded token. The token is joined as text, so it must consist of hex digits with an even
     * total length for hexToBytes to parse it.
     */
    public void sendTokenCommand(String token) {
        try {
            Thread.sleep(100);
            byte[] data;
            String dataString = "000610000100000000";
            data = hexToBytes(dataString);
            // Send the data
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            dataString = "060100"+token;
            data = hexToBytes(dataString);
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the current UTC date and time to the sensor after a fixed header frame. All fields
     * come from one Date instant, each formatted separately in GMT and converted to hex. Frames
     * are separated by 100 ms pauses, and the method ends with another 100 ms pause.
     */
    public void sendDateTime() throws InterruptedException {
        SimpleDateFormat sdfYear = new SimpleDateFormat("yy");

        sdfYear.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String year = sdfYear.format(now);
        // The two-digit year is prefixed with 20 to rebuild the full year, so the value always
        // lies between 2000 and 2099.
        int yearInt = Integer.parseInt("20"+year);
        // %04x pads the year to four hex digits, so it always fills two bytes.
        String yearHex = String.format("%04x",yearInt);

        SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
        sdfMonth.setTimeZone(TimeZone.getTimeZone("gmt"));
        String month = sdfMonth.format(now);
        int monthInt = Integer.parseInt(month);
        // Each one-byte field is two hex digits: month 9 gives "09", and an hour of 13 formats as
        // "0d" in the same way.
        String monthHex = String.format("%02x",monthInt);

        SimpleDateFormat sdfDay = new SimpleDateFormat("dd");
        sdfDay.setTimeZone(TimeZone.getTimeZone("gmt"));
        String day = sdfDay.format(now);
        int dayInt = Integer.parseInt(day);
        String dayHex = String.format("%02x",dayInt);


        SimpleDateFormat sdfHour = new SimpleDateFormat("HH");
        sdfHour.setTimeZone(TimeZone.getTimeZone("gmt"));
        String hour = sdfHour.format(now);
        System.out.println(hour);
        int hourInt = Integer.parseInt(hour);
        String hourHex = String.format("%02x",hourInt);

        SimpleDateFormat sdfMinute = new SimpleDateFormat("mm");
        sdfMinute.setTimeZone(TimeZone.getTimeZone("gmt"));
        String minute = sdfMinute.format(now);
        System.out.println(minute);
        int minuteInt = Integer.parseInt(minute);
        String minuteHex = String.format("%02x",minuteInt);
        SimpleDateFormat sdfSecond = new SimpleDateFormat("ss");
        sdfSecond.setTimeZone(TimeZone.getTimeZone("gmt"));
        String second = sdfSecond.format(now);
        System.out.println(second);
        int secondInt = Integer.parseInt(second);
        String secondHex = String.format("%02x",secondInt);


        Calendar cal = Calendar.getInstance();


        cal.setTimeZone(TimeZone.getTimeZone("gmt"));
        //wait 100ms

        Thread.sleep(100);


        byte[] data;
        String dataString = "000408000100000000";
        data = hexToBytes(dataString);
        // Send the data
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        //wait 100ms
        Thread.sleep(100);



        System.out.println(year);
        System.out.println(yearHex);
        // the year is sent low byte first
        String yearHI = yearHex.substring(2,3);
        String yearLO = yearHex.substring(3);
        String dayLO = yearHex.substring(0,1);
        String dayHI = yearHex.substring(1,2);
        String yearHexNew = yearHI+yearLO+dayLO+dayHI;
        System.out.println(yearHexNew);
        // The frame is the fixed four-byte prefix, then day, month, the two year bytes, hour,
        // minute and second, eleven bytes in all.
        String fullresult = "04010001"+dayHex+monthHex+yearHexNew+hourHex+minuteHex+secondHex;
        data = hexToBytes(fullresult);
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            //wait 100ms
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


    }

    /**
     * Shown when the serial lookup returns 401; Ok opens the welcome screen.
     */
    public void showTokenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(FirmwareUpgrade.this);

        // Set the title and message for the dialog
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));

        // Add a positive button and its click listener
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // GO BACK TO WELCOME
                Intent intent = new Intent(FirmwareUpgrade.this, welcome.class);
                startActivity(intent);
            }
        });
        // Create and show the dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
