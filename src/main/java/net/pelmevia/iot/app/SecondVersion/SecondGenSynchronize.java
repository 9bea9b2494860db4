/*
 * Runs a Bluetooth LE synchronization screen for the device whose address, id and type come from
 * the application's global JSON. onCreate binds the bluetooth service, onServiceConnected connects
 * to the device, and gattReceiver then reacts to each broadcast action and data extra by writing
 * the next frame through writeCharacteristic. Measures received that way are stored in
 * MeasureStore and handed to WegnologyUploader. The device's serial number is then looked up
 * through the API before one of the tab screens opens. findCharacteristics must have run before
 * any write helper, because every helper writes through writeCharacteristic. The receiver, the
 * service binding and the timers are shared state that the lifecycle methods register and release
 * in pairs.
 */
package net.pelmevia.iot.app.SecondVersion;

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
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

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
import net.pelmevia.iot.app.SecondVersion.main.SecondGenTab;
import net.pelmevia.iot.app.SecondVersion.main_generic.sg_generic_tab;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenSynchronize extends AppCompatActivity {


    /**
     * The Application object cast to global_variables; it holds the shared JSON data (device
     * address, id, type, flags) that this screen reads and writes.
     */
    private global_variables globals;
    /**
     * Used here only to stop an LE scan; connecting goes through bluetoothService.
     */
    private BluetoothAdapter bluetoothAdapter;
    public bluetooth bluetoothService;
    /**
     * Null until findCharacteristics sees the write UUID; every send helper sets its value and
     * writes it, so they must not run before services are discovered.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * The characteristic on which notifications are enabled in findCharacteristics.
     */
    BluetoothGattCharacteristic notifyCharacteristic;
    DonutProgress progressView;
    TextView descriptionLabel;
    /**
     * Holds the first registered device item returned by the serial-number lookup once
     * checkDeviceRegistration finds one.
     */
    JSONObject deviceJson = new JSONObject();
    /**
     * Replaced with an empty array on each disconnect broadcast.
     */
    JSONArray pendingItems;
    /**
     * Package count taken from the first "package" extra; it is the denominator for the progress
     * percentage.
     */
    int totalPackages = 0;
    /**
     * firmwareVersion is filled from the "fwVersion" extra and is used both for the firmware
     * comparison and when storing measures.
     */
    String deviceId, firmwareVersion, deviceAddress;
    /**
     * Gates leScanCallback: scan results are ignored unless this is true.
     */
    boolean scanning = false;
    /**
     * While true, a disconnect broadcast does not trigger the reconnect sequence.
     */
    boolean closing = false;
    /**
     * scanTimer is cancelled whenever a connection or matching scan result arrives; reconnectTimer
     * runs reconnectTask every 3 s until services are discovered.
     */
    Timer scanTimer, reconnectTimer;
    TimerTask reconnectTask;
    /**
     * Shown to the user in the "connecting (n)" text; reset to zero in onResume.
     */
    int reconnectAttempts = 0;
    public boolean busy;
    /**
     * Set in onPause when the service was unbound, so onResume knows it must bind again.
     */
    private boolean needsRebind = false;
    /**
     * Created when the activity is constructed, so posts from the reconnect timer thread run on
     * the main thread.
     */
    final Handler handler = new Handler();


    /**
     * Receives the bound bluetooth service; connecting is started here because the binding
     * requested in onCreate and onResume completes later through this callback.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to LocalBinder to reach the service instance in the same process.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // Starts the connection; the outcome arrives later as an ACTION_GATT_CONNECTED or
            // ACTION_GATT_DISCONNECTED broadcast handled by gattReceiver.
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }


    };

    /**
     * Walks every service and characteristic of the connected device and keeps the two whose UUIDs
     * match the fixed write and notify UUIDs; a null list leaves both fields unchanged.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) { return;}
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic obj_characteristic : gattCharacteristics) {
                HashMap<String, String> data = new HashMap<String, String>();
                String uuid = obj_characteristic.getUuid().toString();
                data.put("NAME", "Device");
                data.put("UUID", uuid);

                Log.d("Characteristics", "Characteristic found: " + uuid);
                final int properties = obj_characteristic.getProperties();
                // The matching characteristic becomes the target for every frame this activity
                // sends and is also passed to globals.
                if (obj_characteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    writeCharacteristic = obj_characteristic;
                    globals.handleCharacteristic(obj_characteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                // For the notify characteristic, notifications are switched on through the service
                // right away, so replies can reach gattReceiver as broadcasts.
                if (obj_characteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notifyCharacteristic = obj_characteristic;
                    globals.handleCharacteristicWrite(obj_characteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }

            }

        }
    }

    /**
     * Scan results are posted to the UI thread so fields and views are touched only there; any
     * exception inside is printed and the result dropped.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (scanning) {
                            // Builds a two-hex-digit-per-byte dump of the scan record, used only
                            // for logging.
                            StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                            for (byte byteChar : scanRecord) {
                                stringBuilder.append(String.format("%02x", byteChar));
                            }
                            try {
                                // The target address is re-read from globals on every result; if
                                // that read fails, the previous deviceAddress is kept.
                                deviceAddress = globals.getJsonData().getString("deviceAddress");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Only the device whose address equals the stored one stops the scan,
                            // resets the progress view and starts the GATT connection.
                            if (device.getAddress() != null && deviceAddress.equals(device.getAddress())) {
                                System.out.println(device.getAddress());
                                Log.d("SCANRECORD: ", stringBuilder.toString());
                                if (scanTimer != null) {
                                    scanTimer.cancel();
                                    scanTimer = null;

                                }
                                progressView.setDonut_progress("0");
                                progressView.setText(getString(R.string.synchronize_connecting));
                                bluetoothAdapter.stopLeScan(leScanCallback);
                                scanning = false;
                                busy = false;
                                bluetoothService.connect(deviceAddress);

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
     * The action strings here must equal those the bluetooth service broadcasts; the same filter
     * is used when registering in onResume and when re-registering after a disconnect.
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

    /**
     * Turns each pair of hex digits into one byte, high digit shifted left 4 bits. For example,
     * "0a1f" gives {0x0a, 0x1f}, and "ff" gives (15<<4)+15 = 255, stored as byte -1. An odd-length
     * string throws StringIndexOutOfBoundsException on the last pair.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                                  + Character.digit(hexString.charAt(i+1), 16));
        }
        return data;
    }


    /**
     * Compares dotted numeric versions part by part and returns -1, 0 or 1. For "1.10" vs "1.9",
     * 10 > 9 gives 1. For "1.2" vs "1.2.0", the extra part is zero, so the result is 0. A
     * non-numeric part throws NumberFormatException.
     */
    public int compareVersions(String version1, String version2) {
        String[] version1Parts = version1.split("\\.");
        String[] version2Parts = version2.split("\\.");

        int partIndex = 0;

        while (partIndex < version1Parts.length || partIndex < version2Parts.length) {
            if (partIndex < version1Parts.length && partIndex < version2Parts.length) {
                int part1 = Integer.parseInt(version1Parts[partIndex]);
                int part2 = Integer.parseInt(version2Parts[partIndex]);

                if (part1 < part2) {
                    return -1; // version1 < version2
                } else if (part1 > part2) {
                    return 1;  // version1 > version2
                }
            } else if (partIndex < version1Parts.length) {
                // version1 has more sub-versions than version2; a non-zero one makes it greater
                if (Integer.parseInt(version1Parts[partIndex]) != 0) {
                    return 1;
                }
            } else {
                // version2 has more sub-versions than version1; a non-zero one makes it greater
                if (Integer.parseInt(version2Parts[partIndex]) != 0) {
                    return -1;
                }
            }

            partIndex++;
        }

        return 0; // Both versions are equal
    }

    /**
     * Writes two frames through writeCharacteristic, pausing 100 ms before each; it runs instead
     * of sendDateTime when the "isSync" flag is present at the firmware-version reply.
     */
    public void requestFwUpdate() {
        try {
            // The pauses block the calling thread and space the writes; any exception, such as a
            // null writeCharacteristic, is only printed.
            Thread.sleep(100);
            byte[] objData = hexToBytes("001101000100" + "00" + "000000");
            writeCharacteristic.setValue(objData);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            byte[] measure1Data = hexToBytes("11010001");
            writeCharacteristic.setValue(measure1Data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Asks the API for the latest firmware and stores "yes" or "no" under "mustUpdateFw" depending
     * on whether that version is newer than firmwareVersion.
     */
    public void checkFirmwareVersion(){
        API.getInstance2().getLatestFirmware(new API.ResponseCallback<JSONObject>()  {
            @Override
            public void onResult(JSONObject jsonObject)  {
                //Obter status code da resposta
                try {
                    int statusCode = jsonObject.getInt("statusCode");

                    if (statusCode == 200) {
                        // The version is read from data.metadata.Metadata.version; if any level is
                        // missing, the exception falls into the empty catch below and
                        // "mustUpdateFw" stays unchanged.
                        String newVersion = jsonObject.getJSONObject("data").getJSONObject("metadata").getJSONObject("Metadata").getString("version");
                        System.out.println("newversion " + newVersion);
                        System.out.println("current version: "+firmwareVersion);
                        System.out.println(compareVersions(newVersion, firmwareVersion));
                        // The call order puts the server version first, so only a strictly newer
                        // server version gives a positive result and sets "yes".
                        if (compareVersions(newVersion, firmwareVersion) > 0) {
                            globals.putString("mustUpdateFw", "yes");
                        } else {
                            globals.putString("mustUpdateFw", "no");
                        }
                    } else {
                        // For a non-200 status, the message combines the status code and the
                        // "function" field; dismissing the dialog records "no" so no update is
                        // requested.
                        String statusString = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + getString(R.string.erroriot);
                        AlertDialog.Builder builder = new AlertDialog.Builder(SecondGenSynchronize.this);
                        builder.setTitle(R.string.error);
                        builder.setMessage(statusString);
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    globals.putString("mustUpdateFw", "no");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    }
                } catch (Exception ex) {
                }

            }
        });
    }

    /**
     * Sends the two-frame acknowledgement that follows the "recievedRandomToken" reply, with the
     * same 100 ms spacing as the other send helpers.
     */
    public void sendTokenReceived() {
        try {
            Thread.sleep(100);
            byte[] objData = hexToBytes("000e010001" + "000000");
            writeCharacteristic.setValue(objData);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            byte[] measureData = hexToBytes("0e010001");
            writeCharacteristic.setValue(measureData);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the two-frame sequence issued when the NOTIFICATIONS_AVAILABLE broadcast arrives; it
     * needs writeCharacteristic already set.
     */
    public void enableNotifications() {
        try {
            Thread.sleep(100);
            byte[] objData = hexToBytes("000501000100" + "00" + "000000");
            writeCharacteristic.setValue(objData);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            byte[] measure1Data = hexToBytes("05010001");
            writeCharacteristic.setValue(measure1Data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks the device up on the API by a serial number derived from its address, then disconnects
     * and opens the tab screen that matches the stored device type.
     */
    public void checkDeviceRegistration() {
        descriptionLabel.setText(getString(R.string.secong_gen_finding_desc));
        progressView.setText(getString(R.string.secong_gen_finding));

        String serialNumber = deviceAddress.toLowerCase();
        String[] serialNumberParts = serialNumber.split(":");
        // The six colon-separated address parts are joined in reverse order, so
        // "p0:p1:p2:p3:p4:p5" becomes "p5p4p3p2p1p0" in lowercase; an address with fewer than six
        // parts throws ArrayIndexOutOfBoundsException.
        String serialNumberInverted = serialNumberParts[5] + serialNumberParts[4] + serialNumberParts[3] + serialNumberParts[2] + serialNumberParts[1] + serialNumberParts[0];
        serialNumber = serialNumberInverted;

        API.getInstance2().getDevicesByTag("serialNumber", serialNumber, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject jsonObject) {
                try {
                    int statusCode = jsonObject.getInt("statusCode");
                    if(statusCode == 200){
                        // The firmware check is started on every successful lookup, whether or not
                        // the device is registered.
                        checkFirmwareVersion();

                            // A count of zero means no device carries this serial number; both
                            // branches still close the GATT connection and unregister the receiver
                            // before opening the next screen.
                            int total = jsonObject.getJSONObject("data").getJSONObject("devices").getInt("count");

                            if (total == 0) {
                                //Device is not registered on IoT
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                                LocalBroadcastManager.getInstance(SecondGenSynchronize.this).unregisterReceiver(gattReceiver);

                                // Only the device type "MCS006" opens SecondGenTab; any other type
                                // opens sg_generic_tab.
                                if(globals.getJsonData().getString("deviceType").equals("MCS006")){
                                    Intent intent = new Intent(SecondGenSynchronize.this, SecondGenTab.class);
                                    startActivity(intent);
                                }else{
                                    Intent intent = new Intent(SecondGenSynchronize.this, sg_generic_tab.class);
                                    startActivity(intent);
                                }

                            } else {
                                // Only the first matching item is used; each axis tag must be an
                                // array with at least one entry, or the JSONException stops here,
                                // is printed by the catch below, and no screen opens.
                                deviceJson = jsonObject.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                                globals.putString("conf_AxisX", deviceJson.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0));
                                globals.putString("conf_AxisY", deviceJson.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0));
                                globals.putString("conf_AxisZ", deviceJson.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0));
                                //Device is registered on IoT
                                globals.putObject("mfmDevice", deviceJson);
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                                LocalBroadcastManager.getInstance(SecondGenSynchronize.this).unregisterReceiver(gattReceiver);
                                if (globals.getJsonData().getString("deviceType").equals("MCS006")) {
                                    Intent intent = new Intent(SecondGenSynchronize.this, SecondGenTab.class);
                                    startActivity(intent);
                                } else {
                                    Intent intent = new Intent(SecondGenSynchronize.this, sg_generic_tab.class);
                                    startActivity(intent);
                                }
                            }
                    }else{
                        // A 401 status leads to the token dialog, which returns to the welcome
                        // screen; 404 opens the no-internet screen; any other status shows a
                        // generic error dialog.
                        if(statusCode == 401){
                            showMoreTokenDialog();
                        }else if (statusCode == 404) {
                            Intent intent = new Intent(SecondGenSynchronize.this, SecondGenNoInternetError.class);
                            startActivity(intent);
                        }else {
                            String statusString = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + getString(R.string.erroriot);

                            globals.showErrorDialog(SecondGenSynchronize.this,statusString);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        });
    }

    /**
     * Sends a fixed first frame and then a second frame ending with the salt; the salt is parsed
     * as hex pairs, so it must be an even-length hex string.
     */
    public void sendRandomToken(String salt) {
        try {
            Thread.sleep(100);
            byte[] objData = hexToBytes("000610000100" + "00" + "000000");
            writeCharacteristic.setValue(objData);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);

            byte[] randomTokenData = hexToBytes("060100" + salt);
            writeCharacteristic.setValue(randomTokenData);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the current time as a fixed first frame followed by one frame with day, month,
     * two-byte year, hour, minute and second.
     */
    public void sendDateTime() throws InterruptedException {
        // Every field is formatted in GMT, so the device gets UTC whatever the phone's own time
        // zone is. All fields are taken from the same Date.
        Date now = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yy");

        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateYear = sdf.format(now);
        // The two-digit year is prefixed with "20" and formatted as four hex digits, so the later
        // byte swap always has four characters to work with.
        String hexYear = String.format("%04x", Integer.parseInt("20" + dateYear));

        sdf = new SimpleDateFormat("MM");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateMonth = sdf.format(now);
        // Each one-byte field is two hex digits; for example, hour "13" becomes "0d" and minute
        // "05" becomes "05".
        String hexMonth = String.format("%02x", Integer.parseInt(dateMonth));

        sdf = new SimpleDateFormat("dd");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateDay = sdf.format(now);
        String hexDay = String.format("%02x", Integer.parseInt(dateDay));

        sdf = new SimpleDateFormat("HH");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateHour = sdf.format(now);
        System.out.println(dateHour);
        String hexHour = String.format("%02x", Integer.parseInt(dateHour));

        sdf = new SimpleDateFormat("mm");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateMinute = sdf.format(now);
        System.out.println(dateMinute);
        String hexMinute = String.format("%02x", Integer.parseInt(dateMinute));

        sdf = new SimpleDateFormat("ss");
        sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dateSecond = sdf.format(now);
        System.out.println(dateSecond);
        String hexSecond = String.format("%02x", Integer.parseInt(dateSecond));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("gmt"));

        Thread.sleep(100);
        byte[] dataTerm = hexToBytes("000408000100" + "00" + "000000");
        writeCharacteristic.setValue(dataTerm);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        Thread.sleep(100);

        // Year is sent with its two bytes swapped (little-endian)
        System.out.println(dateYear);
        System.out.println(hexYear);
        // The four hex digits are reordered from positions 0123 to 2301; for example, "abcd"
        // becomes "cdab".
        hexYear = hexYear.substring(2, 3) + hexYear.substring(3) + hexYear.substring(0, 1) + hexYear.substring(1, 2);
        System.out.println(hexYear);

        // The payload is 4 prefix bytes plus day, month, year (2 bytes), hour, minute and second,
        // 11 bytes in all.
        byte[] data = hexToBytes("04010001" + hexDay + hexMonth + hexYear + hexHour + hexMinute + hexSecond);
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Asks the device for measures: an 8-byte frame assembled from the named parts, then a 6-byte
     * frame, each preceded by a 100 ms pause. It is called again after every stored batch.
     */
    private void requestMeasures() throws InterruptedException {
        String synchType = "0300";
        String measureCount = "0100";
        String size = "00";
        String idTA = "00";

        String token = "0C" + "0100" + "01" + "0000";
        String gotPackages = "00" + "0C" + synchType + measureCount + size + idTA;

        Thread.sleep(100);
        byte[] objData = hexToBytes(gotPackages);
        writeCharacteristic.setValue(objData);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        Thread.sleep(100);
        byte[] measure1Data = hexToBytes(token);
        writeCharacteristic.setValue(measure1Data);
        bluetoothService.writeCharacteristic(writeCharacteristic);

    }

    /**
     * Releases the GATT connection and returns to the connect screen; when the service is not
     * bound, a back press does nothing.
     */
    @Override
    public void onBackPressed() {
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
                startActivity(new Intent(this, connect.class));
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    /**
     * Sets up the views and reads the device address and id from globals. A missing key leaves
     * those fields unset and only prints the exception. The activity then binds the service so
     * that onServiceConnected can start the connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_synchronize);
        //Remove action bar elevation
        getSupportActionBar().setElevation(0.0f);

        globals = (global_variables) getApplication();

        //Initialize helpers from IoT
        API.initialize(SecondGenSynchronize.this);

        descriptionLabel = (TextView) findViewById(R.id.downloadDetailsLabel);
        progressView = (DonutProgress) findViewById(R.id.donut_progress);

        progressView.setDonut_progress("0");
        progressView.setText("");
        progressView.setText(getString(R.string.synchronize_connecting));
        JSONObject jsonData = globals.getJsonData();
        try {
            String deviceName = jsonData.getString("deviceName");
            deviceAddress = jsonData.getString("deviceAddress");
            // The id is lowercased before being stored with each measure.
            deviceId = jsonData.getString("deviceId").toLowerCase();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        //Initialize bluetooth Adapter
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        new Handler();

        //Initialize uploader
        WegnologyUploader.getInstance(SecondGenSynchronize.this);

        //connect to bluetoothService
        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        // Binding is asynchronous; the service reference and the first connect call come through
        // serviceConnection.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

    }

    /**
     * Shown when the registration lookup returns 401; pressing OK opens the welcome screen.
     */
    public void showMoreTokenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SecondGenSynchronize.this);
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(SecondGenSynchronize.this, welcome.class);
                startActivity(intent);
            }
        });
        builder.create().show();
    }

    /**
     * Central state machine: each broadcast action from the bluetooth service advances the
     * connect, discovery, handshake and measure-transfer steps. Any exception is printed and
     * reported through globals.reportError.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            try {


                // On connect, a fresh reconnectTask is created each time because a TimerTask
                // cannot be scheduled twice. A new timer starts only when none is running, and it
                // forces a reconnect if discovery has not finished within 3 s.
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("Connected", "CONNECTED TO THE DEVICE");
                    createReconnectTask();
                    if (reconnectTimer==null){
                        reconnectTimer = new Timer();
                        reconnectTimer.schedule(reconnectTask, 3000, 3000); // Check every 3 seconds
                    }

                    if (scanTimer != null) {
                        scanTimer.cancel();
                        scanTimer = null;
                    }
                }else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // Unless closing, the connection is torn down and started again.
                    // Re-registering the receiver keeps it listening with the same filter, and the
                    // attempt count is shown on the progress view.
                    if (!closing){
                        try {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            pendingItems = new JSONArray();
                            //Unregister and register again the GATT receiver
                            LocalBroadcastManager.getInstance(SecondGenSynchronize.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(SecondGenSynchronize.this).registerReceiver(gattReceiver, createIntentFilter());
                            bluetoothService.connect(deviceAddress);
                            reconnectAttempts++;
                            String reconnectionMessage = getString(R.string.connecting)+" ("+reconnectAttempts+")";
                            progressView.setText(reconnectionMessage);
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        Log.e("CONNECTION", "RECONNECT");
                    }
                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // Discovery cancels the reconnect timer before any frame is written. The 500
                    // ms pause above runs first.
                    if (reconnectTimer != null){
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    findCharacteristics(bluetoothService.getSupportedGattServices());
                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {

                    // DATA_AVAILABLE carries one meaningful extra. The nested checks take the
                    // first non-null in the order UtcOk, allmeasures, nomeasures, randomToken,
                    // recievedRandomToken, fwVersion, package, allpackages.
                    String utcOK = intent.getStringExtra("UtcOk");

                    if (utcOK != null) {

                        // isNull is true both when "newMeasures" is absent and when it holds JSON
                        // null; only a real value asks the user whether to download measures.
                        if (!globals.getJsonData().isNull("newMeasures")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(SecondGenSynchronize.this);
                            builder.setTitle(R.string.measures_title);
                            builder.setMessage(getText(R.string.new_measures_v2));
                            builder.setPositiveButton(getString(R.string.synchronize_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        requestMeasures();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                        globals.reportError(SecondGenSynchronize.this, e.toString());
                                    }
                                    dialog.dismiss();
                                }
                            });

                            // Declining skips the measure transfer and goes straight to the
                            // registration lookup.
                            builder.setNegativeButton(getString(R.string.synchronize_not_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    checkDeviceRegistration();
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create();
                            dialog.show();
                        } else {
                            checkDeviceRegistration();
                        }
                        //Device synch
                    } else {
                        String allMeasures = intent.getStringExtra("allmeasures");
                        if (allMeasures != null) {
                            //SEND THE ACK
                            Thread.sleep(100);
                            // Every received batch is acknowledged with the same fixed 8-byte
                            // frame before it is stored.
                            byte[] objData = hexToBytes("000c" + "00000000000000");
                            writeCharacteristic.setValue(objData);
                            bluetoothService.writeCharacteristic(writeCharacteristic);

                            Thread.sleep(100);

                            MeasureStore db = new MeasureStore(getBaseContext());
                            // The raw measure string is stored with the device id and firmware
                            // version under the "globalV2" label; requestMeasures then repeats the
                            // request for the next batch.
                            db.insertMeasure("Measure", deviceId, firmwareVersion, "", null, null, allMeasures,"globalV2");
                            intent.removeExtra("allmeasures");
                            //Check for new measures
                            requestMeasures();


                        } else {

                            String noMeasures = intent.getStringExtra("nomeasures");
                            // A "nomeasures" reply ends the transfer. It is acknowledged, progress
                            // is set to 100%, stored measures are handed to the uploader, and the
                            // registration lookup follows.
                            if (noMeasures != null) {
                                Thread.sleep(100);
                                byte[] objData = hexToBytes("000c" + "00000000000000");
                                writeCharacteristic.setValue(objData);
                                bluetoothService.writeCharacteristic(writeCharacteristic);

                                Thread.sleep(100);
                                progressView.setDonut_progress("100");
                                progressView.setText("100%");

                                //If got from store upload filtered objects
                                WegnologyUploader dataSend = WegnologyUploader.getInstance();
                                dataSend.checkVersionAndSend();

                                // The "ack" extra defaults to 0 when absent. Only the value 4
                                // shows the dialog first, and the registration lookup then waits
                                // for its OK button.
                                int ack = intent.getIntExtra("ack", 0);

                                if (ack == 4) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(SecondGenSynchronize.this);
                                    builder.setTitle("Ops");
                                    builder.setMessage(getString(R.string.already_measure));
                                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            //Check if device has IoT Register
                                            checkDeviceRegistration();
                                            dialog.dismiss();
                                        }
                                    });


                                    AlertDialog dialog = builder.create();
                                    dialog.show();
                                    // Leaves onReceive after showing the dialog; the rest of the
                                    // method has nothing left to run for this broadcast.
                                    return;
                                } else {
                                    checkDeviceRegistration();
                                }

                            } else {
                                String randomToken = intent.getStringExtra("randomToken");
                                // The token sent back is the MD5 hex of the native value followed
                                // by the device's random token, so its characters fit the hex
                                // parsing in sendRandomToken.
                                if (randomToken != null) {
                                    //Gerar o token nativo
                                    String source = globals.getNativeValue() + randomToken;
                                    String nativeToken = globals.md5Hex(source);
                                    Log.d("randomToken: ", "ok");
                                    sendRandomToken(nativeToken);
                                } else {
                                    String recievedRandomToken = intent.getStringExtra("recievedRandomToken");
                                    if (recievedRandomToken != null) {
                                        sendTokenReceived();
                                    } else {
                                        String fwVersion = intent.getStringExtra("fwVersion");
                                        if (fwVersion != null) {
                                            // The version is stored both in globals and in
                                            // firmwareVersion. The "isSync" flag is removed before
                                            // the firmware update request, so a later version
                                            // reply goes to sendDateTime.
                                            globals.putString("fwVersion", fwVersion);
                                            firmwareVersion = intent.getStringExtra("fwVersion");
                                            if (globals.getJsonData().has("isSync")) {
                                                globals.removeJsonKey("isSync");
                                                requestFwUpdate();
                                            } else {
                                                sendDateTime();
                                            }
                                        } else {
                                            String packageCount = intent.getStringExtra("package");
                                            if (packageCount != null) {
                                                //UPDATE GUI
                                                int pendingPackages = Integer.parseInt(packageCount);
                                                System.out.println("AllPackages: " + totalPackages);
                                                // The first package count becomes the total. For
                                                // example, a first count of 10 and a later count of
                                                // 4 give 1 - 4/10 = 0.6, shown as 60 on the donut
                                                // and as "60.0%".
                                                if (totalPackages == 0) {
                                                    totalPackages = pendingPackages;
                                                }

                                                float porcentage = 1 - ((float) pendingPackages / totalPackages);
                                                System.out.println("Porcentegm " + String.format("%.01f%%", porcentage * 100));

                                                //Atualiza o handler
                                                progressView.setDonut_progress(String.valueOf(Math.round(porcentage * 100)));
                                                progressView.setText(String.format("%.01f%%", porcentage * 100));

                                            } else {
                                                String allPackages = intent.getStringExtra("allpackages");
                                                // An "allpackages" reply is answered with the time
                                                // frames, the same step taken after a version reply
                                                // without "isSync".
                                                if (allPackages != null) {
                                                    //Send datetime request
                                                    sendDateTime();

                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    }

                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {

                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    progressView.setText(getString(R.string.synchronize_initializing));
                    // Notifications enabled on the device side are followed by the
                    // enableNotifications frames, which need writeCharacteristic already set.
                    enableNotifications();

                } else if("PACKAGE_RECIEVED".equals(action)){

                }
            }catch (Exception ex){
                ex.printStackTrace();
                globals.reportError(SecondGenSynchronize.this,ex.getLocalizedMessage());
            }
        }
    };

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Releases only when the service is still bound; after onPause has unbound it, the
        // reference is null and no second unbind happens.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
        }

    }

    @Override
    public void onPause() {

        super.onPause();
        // Unregistering here pairs with registering in onResume, so broadcasts are not handled
        // while the screen is paused.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
            // The binding was dropped above, so onResume must bind again before any reconnect can
            // happen.
            needsRebind = true;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

        try {


            // The receiver is registered before binding, so connect broadcasts that follow the
            // bind are not missed.
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createIntentFilter());

            if (needsRebind) {
                needsRebind = false;
                reconnectAttempts = 0;
                bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
            }

            // Right after a rebind, bluetoothService is still null, so the connect call is left to
            // onServiceConnected; this branch only runs when the service stayed bound.
            if (bluetoothService != null) {
                reconnectAttempts = 0;

                final boolean result = bluetoothService.connect(deviceAddress);
                Log.d("connection", "Connect request result=" + result);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Builds the task run by reconnectTimer. The timer thread posts to the main-thread handler,
     * which cancels the timer and makes the service broadcast ACTION_GATT_DISCONNECTED, so
     * gattReceiver runs its usual reconnect path.
     */
    public void createReconnectTask(){
        reconnectTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Services were not discovered in time: force a reconnection
                            try {
                                if (reconnectTimer != null){
                                    reconnectTimer.cancel();
                                    reconnectTimer = null;
                                }
                                bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");

                                Log.e("Erro", "Erro ao buscar serviços e características");
                            }catch (Exception ex){
                                ex.printStackTrace();
                            }
                        }
                    });
                }
            };
    }
}
