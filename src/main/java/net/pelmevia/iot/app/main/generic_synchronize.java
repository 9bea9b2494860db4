/*
 * Runs one synchronization session with a BLE device. It binds the bluetooth service, then either
 * connects straight to the stored address or, when the stored mode is 1, scans until that address
 * advertises with byte 5 of its scan record at zero. Once connected, gattReceiver drives a fixed
 * exchange over one write characteristic and one notification characteristic: firmware version,
 * random-token answer, UTC time, device id, a minutely reading and, if the user agrees, the
 * device's stored measure table, which is saved locally before the tab screen opens. Each command
 * is sent only when the broadcast reply to the one before arrives, so the order is fixed. The
 * counters, the measures array and the timers are shared by the receiver, the timer tasks (posted
 * through uiHandler), the scan callback (posted through runOnUiThread) and the lifecycle methods.
 */
package net.pelmevia.iot.app.main;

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
import android.view.Menu;
import android.view.MenuItem;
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
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.tab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class generic_synchronize extends AppCompatActivity {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, onPause and onDestroy. Code
     * that runs after onPause and before the next binding finds it null.
     */
    public bluetooth bluetoothService;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Filled by findCharacteristics. Every command reuses this one object: setValue puts the
     * command bytes in place, then writeCharacteristic sends them. Some branches set the value
     * first and write later.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Notifications are enabled on this characteristic once services are found, and the device's
     * replies come back as ACTION_DATA_AVAILABLE broadcasts.
     */
    BluetoothGattCharacteristic notificationCharacteristic;
    String deviceName, deviceId, fwVersion, hwVersion;
    String deviceAddress;
    /**
     * Only the scan callback writes this field, setting it to false when it hands the match to
     * connect.
     */
    public boolean connecting;
    Menu menu;
    /**
     * Created on the main thread, so the Runnables the two TimerTasks post here run on the main
     * thread and can touch the views.
     */
    final Handler uiHandler = new Handler();
    /**
     * Replaced by the first item that fetchDeviceBySerial finds, and also stored in globals under
     * "device".
     */
    JSONObject device = new JSONObject();
    /**
     * progressTask advances the donut each second while scanning. discoveryTimeoutTask forces a
     * disconnect if services are not found in time.
     */
    TimerTask progressTask, discoveryTimeoutTask;
    /**
     * scanTimer runs progressTask, not the scan itself. Cancelling it, as a match or a connection
     * does, stops the seconds counter.
     */
    Timer scanTimer, serviceDiscoveryTimer;
    TextView statusText;
    DonutProgress progressView;
    /**
     * measuresTotal comes from the count in the getAllMeasures reply. measuresDone counts received
     * records and is reset to 0 when the final acknowledgement goes out. progressMax is the number
     * of ticks in one full turn of the waiting donut.
     */
    int measuresDone = 0, elapsedSeconds = 0, progressTicks = 0, progressMax = 60, measureCount, measuresTotal = 0;

    /**
     * Collects the measure records kept during the table transfer. A disconnect before the end
     * empties it, and the sendAllMeasuresOk reply saves it.
     */
    JSONArray measures = new JSONArray();
    /**
     * Guards the scan callback, because results can still arrive after stopLeScan. Only onResume
     * in mode 1 sets it to true.
     */
    boolean scanning = false;
    /**
     * Set once the measures are saved, so a later disconnect does not start another reconnect.
     */
    boolean syncFinished = false;
    /**
     * Shown in the "connecting (n)" label. Only the disconnect branch changes it, so it keeps
     * counting for the life of this activity instance.
     */
    int reconnectAttempts = 0;
    private global_variables globals;
    /**
     * Tracks whether onPause unbound the service, so that onResume binds it again only once.
     */
    private boolean serviceBound = false;

    // ==================== SERVICE CONNECTION ====================

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to LocalBinder to reach the service instance directly.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            // Stays 0 if the stored device info has no "mode", and 0 counts as a direct
            // connection.
            int getMode = 0;
            try {
                getMode = globals.getDeviceInfo().getInt("mode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // In mode 1 the connection starts from the scan callback once the device is seen, not
            // here.
            if (getMode != 1) {
                bluetoothService.connect(deviceAddress);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    // ==================== BLUETOOTH SCAN CALLBACK ====================

    private BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
            // Scan results arrive on a Bluetooth thread, so all field access and view updates are
            // moved to the main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!scanning) {
                            return;
                        }

                        // The hex dump is built for the log only. Each byte gives two lowercase
                        // digits, so a 62-byte record gives 124 characters.
                        StringBuilder sb = new StringBuilder(scanRecord.length * 2);
                        for (byte b : scanRecord) {
                            sb.append(String.format("%02x", b));
                        }

                        try {
                            // The address is read again from globals on every result. A
                            // JSONException leaves the previous value in place.
                            deviceAddress = globals.getDeviceInfo().getString("deviceAddress");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (device.getAddress() == null) {
                            return;
                        }

                        // Advertisements from any other device are dropped, so the scan keeps
                        // running until the stored address appears.
                        if (!deviceAddress.equals(device.getAddress())) {
                            return;
                        }

                        Log.d("SCANRECORD: ", sb.toString());

                        // The raw record is indexed directly, so a record shorter than six bytes
                        // throws, and the outer catch just logs it.
                        int modeDevice = scanRecord[5] != 0 ? 1 : 0;
                        Log.e("MODE", String.valueOf(modeDevice));

                        // While byte 5 is nonzero the device is ignored and scanning goes on. Only
                        // a zero there leads to a connection.
                        if (modeDevice == 1) {
                            return;
                        }

                        // Stops the seconds counter started in onResume, because the waiting phase
                        // is over.
                        if (scanTimer != null) {
                            scanTimer.cancel();
                            scanTimer = null;
                        }

                        progressView.setDonut_progress("0");
                        progressView.setText(getString(R.string.synchronize_connecting));
                        // Scanning stops before connect is called, and clearing the flag makes any
                        // late callback return at once.
                        bluetoothAdapter.stopLeScan(leScanCallback);
                        scanning = false;
                        connecting = false;
                        bluetoothService.connect(deviceAddress);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    };

    // ==================== FIND CHARACTERISTICS ====================

    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        // A null list returns before notifications are enabled, so the handshake does not start.
        if (gattServices == null) return;

        String uuid;
        // Every characteristic of every service is checked. If a UUID occurs more than once, the
        // last match wins.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> gattCharacteristicData = new HashMap<>();

                uuid = gattCharacteristic.getUuid().toString();
                gattCharacteristicData.put("NAME", "Device");
                gattCharacteristicData.put("UUID", uuid);

                gattCharacteristic.getProperties();

                // UUID.equals compares values, so the lowercase and uppercase strings match
                // regardless of case. Both characteristics are also handed to globals for other
                // screens.
                if (gattCharacteristic.getUuid().equals(
                        UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    globals.setWriteCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if (gattCharacteristic.getUuid().equals(
                        UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globals.setNotificationCharacteristic(notificationCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                }
            }
        }
        // Runs after the loop even if no notification characteristic matched. When it succeeds,
        // the service's NOTIFICATIONS_AVAILABLE broadcast starts the command chain.
        bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);
    }

    // ==================== PROTOCOL METHODS ====================

    public static byte[] hexToBytes(String str) {
        // Turns each pair of hex digits into one byte. For example "1aff" gives {0x1a, (byte)
        // 0xff}, which is -1 as a Java byte. An odd-length string throws
        // StringIndexOutOfBoundsException on its last digit. A non-hex character makes
        // Character.digit return -1, which changes the byte.
        int len = str.length();
        byte[] b = new byte[len / 2];
        int commandVector = 0;
        for (int i = 0; i < len; i += 2) {
            int hi = Character.digit(str.charAt(i), 16);
            int lo = Character.digit(str.charAt(i + 1), 16);
            commandVector = (hi << 4) + lo;
            b[i / 2] = (byte) commandVector;
        }
        return b;
    }

    /**
     * These action strings must match the ones the service broadcasts. The receiver is registered
     * with this filter in onResume and again after each disconnect.
     */
    private static IntentFilter createIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        intentFilter.addAction("PACKAGE_RECIEVED");
        return intentFilter;
    }

    public void requestRandomToken() {
        // Second step of the handshake, sent after a compatible firmware version is stored. The
        // command text depends on fwVersion, so fwVersion must already be set.
        byte[] initiateRandomToken = hexToBytes(globals.getCommand("getRandomToken", fwVersion));
        writeCharacteristic.setValue(initiateRandomToken);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    public void fetchDeviceBySerial(String serialNumber) {
        progressView.setText(getString(R.string.more_upgrade_firmware_wait));
        // With no network nothing happens: the label keeps the wait text and no dialog is shown.
        if (globals.isInternetAvailable(this)) {
            API.getInstance().findDevices("serialNumber", serialNumber, new API.Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject object) {
                    try {
                        int statusCode = object.getInt("statusCode");
                        if (statusCode == 200) {
                            JSONObject devices = object.getJSONObject("data").getJSONObject("devices");
                            int count = devices.getInt("count");

                            // No device matches this serial for the logged-in account. The error
                            // names the serial and the "User" preference, or "NOONE" if it is
                            // unset, and the donut is reset.
                            if (count == 0) {
                                String user = getSharedPreferences("User", MODE_PRIVATE).getString("User", "NOONE");
                                globals.showErrorDialog(generic_synchronize.this,
                                        (getString(R.string.finish_error_permission) + " DeviceId: " + serialNumber
                                                + " Login: " + user));

                                progressView.setProgress(0.0F);
                                progressView.setText(getString(R.string.error));
                                return;
                            }

                            JSONArray items;
                            items = object.getJSONObject("data").getJSONObject("devices").getJSONArray("items");
                            // Only the first match is used. Its id is then sent to
                            // changeDeviceMode with tags {"deviceMode": "STANDARD"}.
                            device = items.getJSONObject(0);
                            globals.putObject("device", device);
                            try {
                                JSONObject jsonObject = new JSONObject();
                                JSONObject tags = new JSONObject();
                                tags.put("deviceMode", "STANDARD");
                                jsonObject.put("tags", tags);
                                changeDeviceMode(jsonObject, device.getString("id"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (statusCode == 401) {
                            // A 401 reply sends the user to the welcome screen through
                            // showTokenDialog.
                            showTokenDialog();
                        } else {
                            String error = object.getString("statusCode");
                            String function = object.getString("function");
                            String message = (getString(R.string.error) + " " + error + "-" + function +
                                    ": " + getString(R.string.erroriot));
                            globals.showErrorDialog(generic_synchronize.this, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        globals.showExceptionDialog(generic_synchronize.this, e.toString());
                    }
                }
            });
        }
    }

    public void requestFirmwareVersion() {
        // Starts as an empty array so that, if building the command throws, an empty value is
        // written instead of failing here.
        byte[] initiateFwVersion = {};
        try {
            // This is the only command built with an empty firmware string, because the version is
            // not known until the device answers this request.
            initiateFwVersion = hexToBytes(globals.getCommand("getFwVersion", ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
        writeCharacteristic.setValue(initiateFwVersion);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    public void createProgressTimer() {
        // Each tick adds one second to the label and one step to the donut. progress is
        // progressTicks / progressMax, so tick 30 of 60 shows 50. At tick 61 progress is about
        // 1.017, so the donut shows 102 and the ticks restart from 0. elapsedSeconds never
        // restarts.
        progressTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the timer's own thread, so the view updates are posted to
                // uiHandler.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        elapsedSeconds++;
                        progressTicks++;
                        float progress = progressTicks;
                        progress = (progress / progressMax);
                        if (progress > 1) {
                            progressTicks = 0;
                        }
                        progressView.setText(String.valueOf(elapsedSeconds) + " " + getResources().getString(R.string.synchronize_seconds));
                        progressView.setDonut_progress(String.valueOf(Math.round(progress * 100)));
                    }
                });
            }
        };
    }

    /**
     * Reads the first five bytes as day, month, year, hour and minute, each printed as two hex
     * digits, so byte 0x24 gives "24". The result comes from comparing two strings character by
     * character, not from parsed dates. It is true when the string for now minus one month sorts
     * before the built lastLogin string. Any exception, including input shorter than five bytes,
     * returns true, so the measure is kept.
     */
    public boolean isTimestampOld(String minutelyString) {
        try {
            byte[] minutelyBytes = hexToBytes(minutelyString);
            int result = 0;
            // Each field keeps the hex digits of its byte, which match the decimal digits the
            // device sends. For example 0x15 0x08 gives "15" and "08".
            String day = String.format("%02x", minutelyBytes[0]);
            String month = String.format("%02x", minutelyBytes[1]);
            String year = String.format("%02x", minutelyBytes[2]);
            String hour = String.format("%02x", minutelyBytes[3]);
            String minute = String.format("%02x", minutelyBytes[4]);
            // lastLogin ends with ".000Z" but currentGMT does not. So when the date and time
            // fields are equal, currentGMT is a prefix of lastLogin, sorts first, and the measure
            // is kept.
            String lastLogin = year + "-" + month + "-" + day + " " + hour + ":" + minute + ":" + "00" + ".000Z";

            SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("gmt"));
            Date date = new Date();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // The month is subtracted in the default time zone, but the result is formatted in
            // GMT.
            calendar.add(Calendar.MONTH, -1);

            Date time = calendar.getTime();
            String currentGMT = dateFormat.format(time);
            Log.e("DATES", "Current: " + currentGMT + " LastLogin: " + lastLogin);
            result = currentGMT.compareTo(lastLogin);
            return (result < 0);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    public void updateMeasureProgress() {
        // The counter goes up before the division, so the first record of 200 shows 1 / 200 =
        // 0.5%. At record 50 the donut shows 25 and the label "25.0%".
        float progress = ++measuresDone;
        try {
            // Float division by a zero measuresTotal gives Infinity rather than throwing, so the
            // donut shows 100 and the save text.
            progress = progress / (measuresTotal * 1.0f);
            if (progress >= 1) {
                progressView.setDonut_progress(String.valueOf(100));
                progressView.setText(getString(R.string.synchronize_save));
            } else {
                progressView.setDonut_progress(String.valueOf(Math.round(progress * 100)));
                progressView.setText(String.format("%.01f%%", progress * 100));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* This is for when sending the random token response to the device */
    public void sendRandomToken(String randomTokenKey) {
        // The encrypted token is appended as hex text after the command prefix, so the command and
        // the token go out in one write.
        byte[] sendKey = hexToBytes(globals.getCommand("sendRandomToken", fwVersion) +
                randomTokenKey);
        writeCharacteristic.setValue(sendKey);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            // The main thread is blocked for 100 ms after the write.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* This one sends the UTC time to the device */
    public void sendUtcDate() {
        // Each field is formatted separately in GMT from the same Date, so all six describe the
        // same instant.
        SimpleDateFormat formatYear = new SimpleDateFormat("yy");
        formatYear.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String year = (formatYear.format(now));
        SimpleDateFormat formatMonth = new SimpleDateFormat("MM");
        formatMonth.setTimeZone(TimeZone.getTimeZone("gmt"));
        String month = (formatMonth.format(now));
        SimpleDateFormat formatDay = new SimpleDateFormat("dd");
        formatDay.setTimeZone(TimeZone.getTimeZone("gmt"));
        String day = (formatDay.format(now));
        SimpleDateFormat formatHour = new SimpleDateFormat("HH");
        formatHour.setTimeZone(TimeZone.getTimeZone("gmt"));
        String hour = (formatHour.format(now));
        SimpleDateFormat formatMin = new SimpleDateFormat("mm");
        formatMin.setTimeZone(TimeZone.getTimeZone("gmt"));
        String min = (formatMin.format(now));
        SimpleDateFormat formatSec = new SimpleDateFormat("ss");
        formatSec.setTimeZone(TimeZone.getTimeZone("gmt"));
        String second = (formatSec.format(now));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("gmt"));
        // Calendar counts Sunday as 1 and Saturday as 7. This maps Monday to 1 through Saturday to
        // 6 and Sunday to 7, so a Wednesday (4) is sent as "03".
        int day_of_week = calendar.get(Calendar.DAY_OF_WEEK);
        if (day_of_week == 1) {
            day_of_week = 7;
        } else {
            day_of_week = day_of_week - 1;
        }
        // The decimal digits are placed into a hex string, so each field becomes one byte whose
        // hex digits equal the decimal value. For example 14:05:09 becomes 0x14 0x05 0x09,
        // followed by the day, month and year bytes and the weekday byte.
        byte[] sendUTCDate = hexToBytes(globals.getCommand("sendUTCDate", fwVersion)
                + hour + min + second + day + month + year + "0" + Integer.toString(day_of_week));
        writeCharacteristic.setValue(sendUTCDate);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void showTokenDialog() {
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));

        // OK opens the welcome screen. This activity stays on the back stack.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(generic_synchronize.this, welcome.class);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void createDiscoveryTimeoutTask() {
        // The first run cancels its own timer, so although it is scheduled to repeat, it fires at
        // most once per connection.
        discoveryTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (serviceDiscoveryTimer != null) {
                                serviceDiscoveryTimer.cancel();
                                serviceDiscoveryTimer = null;
                            }
                            // Asks the service to broadcast a disconnect. When that reaches
                            // gattReceiver, its disconnect branch closes the link and reconnects.
                            bluetoothService.broadcastUpdate("ACTION_GATT_DISCONNECTED");
                            Log.e("Erro", "Erro ao buscar servi\u00e7os e caracter\u00edsticas");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    public void changeDeviceMode(JSONObject tags, String id) {
        // With no network the mode change is silently skipped.
        if (globals.isInternetAvailable(this)) {
            API.getInstance().updateDevice(tags, id, new API.Callback<JSONObject>() {
                @Override
                public void onResult(JSONObject object) {
                    try {
                        int statusCode = object.getInt("statusCode");
                        if (statusCode == 200) {
                            // Once the server accepts the new tags, the device gets sendChangeMode
                            // with "01" appended, built with the firmware version stored in
                            // globals. Its reply arrives as the "sendChangeMode" extra.
                            byte[] sendChangeMode = hexToBytes(globals.getCommand("sendChangeMode", globals.getDeviceInfo().getString("fwVersion")) + "01");
                            writeCharacteristic.setValue(sendChangeMode);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } else if (statusCode == 401) {
                            showTokenDialog();
                        } else {
                            String error = object.getString("statusCode");
                            String function = object.getString("function");
                            String message = (getString(R.string.error) + " " + error + "-" + function +
                                    ": " + getString(R.string.erroriot));
                            globals.showErrorDialog(generic_synchronize.this, message);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        globals.showExceptionDialog(generic_synchronize.this, e.toString());
                    }
                }
            });
        }
    }

    // ==================== BROADCAST RECEIVER ====================

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String actionContext = intent.getAction();
            // A connection only starts a 3-second watch for service discovery. The
            // discovered-services branch cancels it.
            if ("ACTION_GATT_CONNECTED".equals(actionContext)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
                createDiscoveryTimeoutTask();
                // A watch timer that is already running is kept. The new task made just above is
                // used only when a timer is created.
                if (serviceDiscoveryTimer == null) {
                    serviceDiscoveryTimer = new Timer();
                    serviceDiscoveryTimer.schedule(discoveryTimeoutTask, 3000, 3000);
                }

                if (scanTimer != null) {
                    scanTimer.cancel();
                    scanTimer = null;
                }

            } else if ("ACTION_GATT_DISCONNECTED".equals(actionContext)) {
                // Before the measures are saved, each drop closes the link, empties the partly
                // collected measures and connects again. The exchange then restarts from the
                // firmware version request once notifications are back.
                if (!syncFinished) {
                    reconnectAttempts++;
                    bluetoothService.disconnect();
                    bluetoothService.close();
                    measures = new JSONArray();
                    // The receiver is unregistered and registered again with the same filter, and
                    // this happens while it is handling a broadcast.
                    LocalBroadcastManager.getInstance(generic_synchronize.this).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(generic_synchronize.this).registerReceiver(gattReceiver, createIntentFilter());
                    bluetoothService.connect(deviceAddress);

                    try {
                        if (!globals.getDeviceInfo().getString("mode").equals("1")) {
                            String connecting = getText(R.string.connecting) + " (" + reconnectAttempts + ")";
                            progressView.setText(connecting);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Log.e("CONNECTION", "RECONNECT");
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(actionContext)) {
                if (serviceDiscoveryTimer != null) {
                    serviceDiscoveryTimer.cancel();
                    serviceDiscoveryTimer = null;
                }
                findCharacteristics(bluetoothService.getSupportedGattServices());

            } else if ("ACTION_DATA_AVAILABLE".equals(actionContext)) {

                // Replies are told apart by which string extra is present, checked in this order,
                // and the first non-null extra decides. Branches that only set the command value
                // fall through to the write at the end.
                if (intent.getStringExtra("deviceId") != null) {
                    deviceId = intent.getStringExtra("deviceId");
                    Log.d("Got deviceID", "Device Id: " + deviceId);

                    try {
                        globals.putValue("deviceId", deviceId);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // A 15 ms pause on the main thread comes before the getMinutely command is
                        // queued.
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    byte[] getMinutely = hexToBytes(globals.getCommand("getMinutely", fwVersion));
                    writeCharacteristic.setValue(getMinutely);
                } else if (intent.getStringExtra("fwVersion") != null) {
                    // An incompatible version stops the exchange here. No token is requested and
                    // the donut is reset.
                    if (globals.isFirmwareCompatible(intent.getStringExtra("fwVersion"))) {
                        try {
                            Log.d("gotFwVersion:", "ok");
                            fwVersion = intent.getStringExtra("fwVersion");
                            hwVersion = intent.getStringExtra("hwVersion");
                            globals.putValue("fwVersion", intent.getStringExtra("fwVersion"));
                            globals.putValue("hwVersion", intent.getStringExtra("hwVersion"));
                            Log.e("Version:", globals.getDeviceInfo().getString("fwVersion"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        requestRandomToken();
                    } else {
                        globals.showErrorDialog(generic_synchronize.this, getString(R.string.synchronize_error_compatibility));
                        progressView.setText("Ops");
                        progressView.setDonut_progress("0");
                        return;
                    }
                    return;
                } else if (intent.getStringExtra("randomToken") != null) {
                    Log.d("gotRandomTokem:", "ok");
                    String s = intent.getStringExtra("randomToken");
                    // The device's random value, prefixed by globals.getTokenPrefix, is encrypted
                    // by globals and sent back as hex. The device answers with
                    // "recievedRandomToken".
                    String concat = globals.getTokenPrefix() + s;
                    String encryptedToken = globals.encryptToken(concat);
                    sendRandomToken(encryptedToken);
                    return;
                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    Log.d("gotRecievedRandomToken:", "ok");
                    // After the device accepts the token, the current UTC time is sent. Its
                    // "recievedUTCDate" reply leads to the device id request.
                    sendUtcDate();
                    return;
                } else if (intent.getStringExtra("recievedUTCDate") != null) {
                    Log.d("receivedUTCDate: ", "ok");
                    byte[] getDeviceId = hexToBytes(globals.getCommand("getDeviceId", fwVersion));
                    writeCharacteristic.setValue(getDeviceId);
                } else if (intent.getStringExtra("sendChangeMode") != null) {
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(generic_synchronize.this);
                    builder.setTitle(getString(R.string.more_success));
                    builder.setMessage(getString(R.string.more_gateway_mode_turned_off));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The mode is saved as "0" only when the user confirms the success
                                // dialog, and then the tab screen opens with the service kept in
                                // globals.
                                globals.putValue("mode", "0");
                                globals.setBluetoothService(bluetoothService);
                                LocalBroadcastManager.getInstance(generic_synchronize.this).unregisterReceiver(gattReceiver);
                                Intent tabIntent = new Intent(generic_synchronize.this, tab.class);
                                tabIntent.putExtra("deviceName", deviceName);
                                startActivity(tabIntent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return;
                } else if (intent.getStringExtra("getMinutely") != null) {
                    String getMinutely = intent.getStringExtra("getMinutely");
                    try {
                        // The minutely reply is stored as "generic" before the user chooses
                        // whether to download the stored measure table.
                        globals.putValue("generic", getMinutely);
                        AlertDialog dialog;
                        // In mode 1 the dialog has three choices: download the table, switch the
                        // device's mode through fetchDeviceBySerial, or skip to the tab screen. In
                        // any other mode there are two choices: download, or skip after starting
                        // an upload.
                        if (globals.getDeviceInfo().getInt("mode") == 1) {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(generic_synchronize.this);
                            builder.setTitle(R.string.synchronize_gateway_title1);
                            builder.setMessage(getText(R.string.synchronize_gateway_desc1));
                            builder.setPositiveButton(getString(R.string.synchronize_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    byte[] initiateTableTransfer = hexToBytes(globals.getCommand("getAllMeasures", fwVersion));
                                    writeCharacteristic.setValue(initiateTableTransfer);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.synchronize_gatewaymode), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    fetchDeviceBySerial(deviceId);
                                    dialog.dismiss();
                                }
                            });
                            builder.setNeutralButton(getString(R.string.synchronize_not_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    globals.setBluetoothService(bluetoothService);
                                    LocalBroadcastManager.getInstance(generic_synchronize.this).unregisterReceiver(gattReceiver);
                                    Intent tabIntent = new Intent(generic_synchronize.this, tab.class);
                                    tabIntent.putExtra("deviceName", deviceName);
                                    startActivity(tabIntent);
                                }
                            });
                            dialog = builder.create();
                        } else {
                            AlertDialog.Builder builder;
                            builder = new AlertDialog.Builder(generic_synchronize.this);
                            builder.setTitle(R.string.synchronize_gateway_title);
                            builder.setMessage(getText(R.string.synchronize_gateway_desc));
                            builder.setPositiveButton(getString(R.string.synchronize_yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    byte[] getSensor1Config = hexToBytes(globals.getCommand("getAllMeasures", fwVersion));
                                    writeCharacteristic.setValue(getSensor1Config);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }
                            });
                            builder.setNegativeButton(getString(R.string.synchronize_not_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    WegnologyUploader.getInstance().checkVersionAndSend();
                                    globals.setBluetoothService(bluetoothService);
                                    LocalBroadcastManager.getInstance(generic_synchronize.this).unregisterReceiver(gattReceiver);
                                    Intent tabIntent = new Intent(generic_synchronize.this, tab.class);
                                    tabIntent.putExtra("deviceName", deviceName);
                                    startActivity(tabIntent);
                                }
                            });
                            dialog = builder.create();
                        }
                        dialog.show();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                } else if (intent.getStringExtra("sendAllMeasuresOk") != null) {
                    globals.setBluetoothService(bluetoothService);
                    LocalBroadcastManager.getInstance(generic_synchronize.this).unregisterReceiver(gattReceiver);
                    // Set before the saving starts, so a disconnect from here on does not
                    // reconnect and does not empty measures.
                    syncFinished = true;
                    statusText.setText(getResources().getString(R.string.synchronize_saving));
                    // Only the records that passed isTimestampOld are in measures. Then the upload
                    // starts and the tab screen opens.
                    new MeasureStore(getBaseContext()).insertMeasures(measures);
                    WegnologyUploader.getInstance().checkVersionAndSend();
                    Intent tabIntent = new Intent(generic_synchronize.this, tab.class);
                    tabIntent.putExtra("deviceName", deviceName);
                    startActivity(tabIntent);
                    return;
                } else if (intent.getStringExtra("getAllMeasures") != null) {
                    byte[] recTransferIna = hexToBytes(intent.getStringExtra("getAllMeasures"));
                    // The record count is little-endian in bytes 3 and 4, so 0x2c then 0x01 gives
                    // 0x012c = 300. A reply shorter than five bytes throws here.
                    measureCount = ((recTransferIna[4] & 0xff) << 8) | (recTransferIna[3] & 0xff);
                    if (measureCount != 0) {
                        measuresTotal = measureCount;
                        statusText.setText(getResources().getString(R.string.synchronize_descriptionMinute));
                    } else {
                        globals.setBluetoothService(bluetoothService);
                        LocalBroadcastManager.getInstance(generic_synchronize.this).unregisterReceiver(gattReceiver);
                        WegnologyUploader.getInstance().checkVersionAndSend();
                        Intent tabIntent = new Intent(generic_synchronize.this, tab.class);
                        tabIntent.putExtra("deviceName", deviceName);
                        startActivity(tabIntent);
                        return;
                    }
                    return;
                } else if (intent.getStringExtra("getMinutelyMem") != null) {
                    // Every record advances the counter, including records that are later dropped
                    // as too new.
                    updateMeasureProgress();

                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("type", "Measure");
                        jsonObject.put("subtype", "generic");
                        jsonObject.put("deviceId", deviceId);
                        jsonObject.put("deviceName", deviceName);

                        // The first six hex characters, three bytes, are dropped. The rest is
                        // stored as rawData, and its first five bytes are the timestamp that
                        // isTimestampOld reads.
                        String rawData = intent.getStringExtra("getMinutelyMem").substring(6, intent.getStringExtra("getMinutelyMem").length());
                        jsonObject.put("rawData", rawData);
                        jsonObject.put("fwVersion", globals.getDeviceInfo().getString("fwVersion"));
                        jsonObject.put("hwVersion", globals.getDeviceInfo().getString("hwVersion"));
                        jsonObject.put("latitude", "");
                        jsonObject.put("longitude", "");

                        if (isTimestampOld(rawData)) {
                            measures.put(jsonObject);
                        }

                        // The final acknowledgement carries the count as four big-endian hex
                        // digits, so 300 becomes "012c". measuresDone is also advanced by
                        // PACKAGE_RECIEVED, so both paths count toward this equality.
                        if (measuresDone == measuresTotal) {
                            statusText.setText(getResources().getString(R.string.synchronize_descriptionHour));
                            statusText.setText(getResources().getString(R.string.synchronize_saving));
                            byte[] sendAllMeasuresOk = hexToBytes(globals.getCommand("sendAllMeasuresOk", fwVersion) + String.format("%04x", measureCount));
                            writeCharacteristic.setValue(sendAllMeasuresOk);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                            measuresDone = 0;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else if (intent.getStringExtra("error") != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(intent.getStringExtra("error"));
                        int errorCode = jsonObject.getInt("command");

                        // Error command 0x11 (logged as "minutely not found") acknowledges with no
                        // count. Command 0xb with component 5 resets the counter and acknowledges
                        // with the full count. Every other error is ignored.
                        if (errorCode != 0x11) {
                            if (errorCode == 0xb) {
                                int componentCode = jsonObject.getInt("component");

                                if (componentCode != 5) {
                                    return;
                                }

                                Log.e("error:", "MinutelyMem Error");
                                statusText.setText(getResources().getString(R.string.synchronize_descriptionHour));
                                measuresDone = 0;
                                byte[] recoverySendAllMeasures = hexToBytes(globals.getCommand("sendAllMeasuresOk", fwVersion) + String.format("%04x", measureCount));
                                writeCharacteristic.setValue(recoverySendAllMeasures);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                                return;
                            }
                        } else {
                            Log.e("error:", "minutely not found");
                            byte[] minutelyNotFound = hexToBytes(globals.getCommand("sendAllMeasuresOk", fwVersion));
                            writeCharacteristic.setValue(minutelyNotFound);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                            return;
                        }
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        return;
                    }
                } else {
                    return;
                }
                // Only the deviceId and recievedUTCDate replies get here, with the next command already set
                bluetoothService.writeCharacteristic(writeCharacteristic);
            } else if ("NOTIFICATIONS_AVAILABLE".equals(actionContext)) {
                try {
                    // The main thread waits 300 ms after notifications are enabled before the
                    // first command, the firmware version request, is sent.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressView.setText(getString(R.string.synchronize_initializing));
                requestFirmwareVersion();
            } else if ("PACKAGE_RECIEVED".equals(actionContext)) {
                // Each package broadcast advances the same counter as the getMinutelyMem records.
                updateMeasureProgress();
            }
        }
    };

    // ==================== NAVIGATION ====================

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so Back does not just finish this screen. With a
        // bound service it closes the link and opens the connect screen. Without one, Back does
        // nothing.
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.close();
                LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
                Intent proceedIntent = new Intent(this, connect.class);
                startActivity(proceedIntent);
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    // ==================== LIFECYCLE ====================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_synchronize);
        getSupportActionBar().setElevation(0.0F);
        // The Application object is the global_variables store, which holds the device info,
        // commands and crypto helpers used throughout.
        globals = (global_variables) getApplication();

        API.init(this);

        statusText = (TextView) findViewById(R.id.downloadDetailsLabel);
        progressView = (DonutProgress) findViewById(R.id.donut_progress);
        progressView.setDonut_progress("0");
        progressView.setText(getString(R.string.synchronize_connecting));
        // The name and address come from the device info that the earlier screens stored. A
        // missing key leaves the field null.
        JSONObject jsonObject = globals.getDeviceInfo();
        try {
            deviceName = jsonObject.getString("deviceName");
            deviceAddress = jsonObject.getString("deviceAddress");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        new Handler();
        WegnologyUploader.getInstance(this);

        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        // Binding is asynchronous. The connection for modes other than 1 is made in
        // onServiceConnected if the service is not yet available when onResume runs.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        serviceBound = true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        getMenuInflater().inflate(R.menu.synchronize_menu, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Because onPause already clears bluetoothService, this block runs only if the activity is
        // destroyed without a pause that went through onPause's cleanup.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Skipping sync still starts the upload and hands the service to the tab screen. The
        // method returns false even when the item is handled.
        if (item.getItemId() == R.id.skipsync) {
            WegnologyUploader.getInstance().checkVersionAndSend();
            globals.setBluetoothService(bluetoothService);
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            Intent tabIntent = new Intent(this, tab.class);
            tabIntent.putExtra("deviceName", deviceName);
            startActivity(tabIntent);
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The receiver is always unregistered here, and onResume registers it again with a fresh
        // filter.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        // Pausing closes the link and unbinds, so returning to this screen starts a new binding
        // and a new connection.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.close();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(leScanCallback);
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This binds again only after onPause has unbound. The first resume after onCreate is
        // already bound.
        if (!serviceBound) {
            bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
            serviceBound = true;
        }
        try {
            // In mode 1 the one-second progress timer runs until a matching scan result or a
            // connection cancels it.
            if (globals.getDeviceInfo().getString("mode").equals("1")) {
                statusText.setText(getResources().getString(R.string.synchronize_description_gateway));
                createProgressTimer();
                scanTimer = new Timer();
                scanTimer.schedule(progressTask, 1000, 1000);
            }

            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, createIntentFilter());

            // The same mode is read here as an int and above as a string. The value 1 picks the
            // scan path and any other value connects directly, if the service is already bound.
            if (globals.getDeviceInfo().getInt("mode") != 1) {
                if (bluetoothService != null) {
                    boolean result = bluetoothService.connect(deviceAddress);
                    Log.d("connection", "Connect request result=" + result);
                }
            } else {
                scanning = true;
                bluetoothAdapter.startLeScan(leScanCallback);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
