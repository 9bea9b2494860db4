/*
 * Runs one vibration measurement from a Bluetooth LE sensor and shows the result as a plot of
 * acceleration in g against time. Pressing the measure button binds the Bluetooth service and
 * registers gattReceiver. The receiver then steps through connection, characteristic discovery, an
 * optional random-token handshake and the single-waveform command, each step started by the
 * broadcast that the previous step produces. The raw waveform hex is stored locally and passed to
 * the uploader. parseWaveform decodes it into three axis arrays with RMS values, and showFft draws
 * it and fills the list built by refreshList. Shared state lives in the application-wide settings
 * JSON held by globals, which onResume reads again so axis choices and a stored waveform are
 * reapplied.
 */
package net.pelmevia.iot.app.main.tab.dashboard;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.tab.tab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class gearbox_vibmeasure extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Application object cast in onCreate; it supplies the settings JSON, the command hex codes
     * per firmware version, the version tier and the shared Bluetooth device slot.
     */
    global_variables globals;
    public bluetooth bluetoothService;
    /**
     * Set only by discoverCharacteristics; every command write goes through it, so it is null
     * until services have been discovered.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notificationCharacteristic;
    /**
     * Shared settings JSON from globals; this screen reads fwVersion, hwVersion, deviceAddress,
     * deviceId, fftVariable and measureAxis from it and writes fftPoints and the raw waveform and
     * memory strings back.
     */
    JSONObject settings;
    /**
     * Decoded waveform from parseWaveform with keys timex, timey, timez and Xrms, Yrms, Zrms;
     * stays null until a parse succeeds, and showFft and the export row do nothing while it is
     * null.
     */
    JSONObject measurement;

    String measurementSystem;


    int connectState;
    /**
     * Set false by the measure button and back to true by the first NOTIFICATIONS_AVAILABLE
     * broadcast, so one press sends the measure sequence only once.
     */
    boolean idle = true;
    boolean measureRequested;

    String measureAxisLabel;
    /**
     * Two hex digits, "01" for high and "00" for low, appended to the getSingleFFT command code
     * before it is written.
     */
    String measureAxisCode;

    /**
     * One of "axial", "radialx" or "radialy"; showFft uses it to choose which decoded array to
     * plot.
     */
    String fftAxis;

    boolean measuring = false;
    boolean imperial;
    String deviceId;
    String deviceAddress;
    String hardwareVersion;
    String firmwareVersion;
    LineChart fftChart;
    ListView listView;

    /**
     * Filled by showFft with the peak amplitude of the plotted axis, not an RMS value, and shown
     * in the first list row.
     */
    String rmsValueText = "-";
    String amplitudeText = "-";

    TextView variableSubLabel;
    TextView rmsLabel;
    ProgressBar spinner;
    TextView spinnerText;
    TextView accelRmsLabel;

    Timer pingTimer;
    /**
     * Reset to 0 by the measure button and incremented on each disconnect broadcast; the count is
     * shown next to the connecting text.
     */
    int reconnectAttempts = 0;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    final Handler uiHandler = new Handler();

    /**
     * Defines callbacks for service binding, passed to bindService()
     **/
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // Gets the service instance through the local binder. This runs after the measure
            // button calls bindService, so bluetoothService stays null until the first press.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();

            // When initialization fails the activity is finished; the connect below is still
            // reached in that case.
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }

            // Connecting starts the GATT callbacks that reach gattReceiver as broadcasts,
            // beginning with connected and services discovered.
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Drives the measurement as a chain of broadcasts: services discovered leads to characteristic
     * lookup, notifications available sends the first command, and each data reply sends the next
     * step. LocalBroadcastManager delivers on the main thread, so UI updates here need no posting.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Action strings have to match the ones added in createGattIntentFilter, or the
            // broadcast never reaches this method.
            String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            }
            else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Each disconnect closes the old GATT, registers the receiver again and connects
                // once more. This handler sets no limit on attempts; the count only feeds the
                // spinner text.
                reconnectAttempts++;
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                }
                try {
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }
                    // Re-register the receiver before reconnecting
                    LocalBroadcastManager.getInstance(gearbox_vibmeasure.this).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(gearbox_vibmeasure.this).registerReceiver(gattReceiver, createGattIntentFilter());
                    // Sits outside the null check above, so with no service reference the call
                    // throws and the catch below only logs it.
                    bluetoothService.connect(deviceAddress);
                    String text = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                    spinnerText.setText(text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery is followed by the characteristic lookup, which also enables
                // notifications on the notify characteristic.
                discoverCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // A data broadcast carries one of several extras; they are tested in this order
                // and only the first one present is handled.
                if (intent.getStringExtra("fwVersion") != null) {
                    try {
                        firmwareVersion = intent.getStringExtra("fwVersion");
                        hardwareVersion = intent.getStringExtra("hwVersion");

                        globals.putString("fwVersion", intent.getStringExtra("fwVersion"));
                        globals.putString("hwVersion", intent.getStringExtra("hwVersion"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("randomToken") != null) {
                    // Handshake: the app secret from getNativeValue is joined with the device's
                    // random token, hashed with md5Hex, and the hex digest is written back by
                    // sendTokenResponse.
                    String token = globals.getNativeValue() + intent.getStringExtra("randomToken");
                    sendTokenResponse(globals.md5Hex(token));
                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    // Arrives once the device has accepted the token; the single-waveform command
                    // plus the axis code is sent now, as the tier 0 path does without a handshake.
                    String code = globals.getGearboxCommandCode("getSingleFFT", firmwareVersion);
                    byte[] valueSendA = hexToBytes(code + measureAxisCode);
                    writeCharacteristic.setValue(valueSendA);
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                } else if (intent.getStringExtra("rawTimeWaveform") != null) {
                    // The full waveform has arrived, so the measuring flag is cleared, the raw hex
                    // is stored and queued for upload, the connection is torn down, and the data
                    // is decoded and drawn.
                    measuring = false;
                    MeasureStore measureStore = new MeasureStore(getBaseContext() );
                    // Timestamp in GMT, with milliseconds and a literal Z suffix, formatted with
                    // the default locale.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.getDefault());
                    sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
                    String date = sdf.format(new Date());

                    measureStore.insertMeasure("Measure", deviceId, firmwareVersion, hardwareVersion, date, null, intent.getStringExtra("rawTimeWaveform"), "waveForm");
                    WegnologyUploader uploader = WegnologyUploader.getInstance();
                    // Fetched without a context; onCreate has already called getInstance with this
                    // activity.
                    uploader.checkVersionAndSend();

                    // The device link, receiver and service binding are all released before
                    // parsing, so one button press yields one waveform and a new press has to bind
                    // and register again.
                    bluetoothService.disconnect();
                    bluetoothService.closeGatt();
                    LocalBroadcastManager.getInstance(gearbox_vibmeasure.this).unregisterReceiver(gattReceiver);
                    unbindService(serviceConnection);

                    // A parse failure leaves measurement null, and showFft then returns without
                    // drawing.
                    measurement = parseWaveform(intent.getStringExtra("rawTimeWaveform"));
                    try {
                        // The raw hex is kept in settings so onResume can parse and draw it again.
                        settings.put("rawTimeWaveform",intent.getStringExtra("rawTimeWaveform"));
                        showFft();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("getMinutelyMem") != null) {
                    JSONObject measureObj  = new JSONObject();
                    try {
                        measureObj.put("type", "Measure");

                        // Firmware in tier 3 gets the type "minutely"; every other tier gets
                        // "minutely2".
                        String measureType = "minutely2";
                        if(globals.getVersionTier(firmwareVersion) == 3)
                            measureType = "minutely";
                        else
                            measureType = "minutely2";

                        measureObj.put("deviceId",  deviceId);
                        measureObj.put("deviceName", "");

                        // The first six hex characters (three bytes) are dropped before storing; a
                        // reply shorter than six characters makes substring throw, and the catch
                        // below logs it.
                        String data = intent.getStringExtra("getMinutelyMem").substring(6, intent.getStringExtra("getMinutelyMem").length());

                        MeasureStore measureStore = new MeasureStore(getBaseContext());
                        measureStore.insertMeasure("Measure", deviceId, firmwareVersion, hardwareVersion, null, null, data, measureType);

                        settings.put("rawMinutely", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else if (intent.getStringExtra("getHourlyMem") != null) {
                    try {
                        Log.e("BEFORE", "BEFORE: " + intent.getStringExtra("getHourlyMem"));
                        // Same framing as the minutely reply: six leading hex characters are
                        // stripped and the rest is stored as "hourly".
                        String data = intent.getStringExtra("getHourlyMem").substring(6, intent.getStringExtra("getHourlyMem").length());

                        Log.e("AFTER", "AFTER: " + data);

                        MeasureStore measureStore = new MeasureStore(getBaseContext() );
                        measureStore.insertMeasure("Measure", deviceId, firmwareVersion, hardwareVersion, null, null, data, "hourly");
                        settings.put("rawHourly", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {

                try {
                    // Blocks the main thread for 300 ms before the first command is written.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only the first notification after a measure request starts the measurement
                if(!idle)
                {
                    // idle is set back to true before anything is written, so notification
                    // broadcasts that follow for the same press skip this block.
                    idle = true;
                    startPingTimer();

                    spinnerText.setText(R.string.vibmeasure_measuring);

                    // Tier 0 firmware takes the waveform command at once; other tiers first get a
                    // random token and finish the handshake through the data branches above.
                    if(globals.getVersionTier(firmwareVersion) == 0)
                    {
                        String code = globals.getGearboxCommandCode("getSingleFFT", firmwareVersion);
                        byte[] valueSendA = hexToBytes(code + measureAxisCode);
                        writeCharacteristic.setValue(valueSendA);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                    }
                    else
                    {
                        requestRandomToken();
                    }

                }
            }

        }
    };

    /**
     * Decodes the hex reply into g values per axis. Layout: byte 7 selects the amplitude range,
     * bytes 8 to 11 hold the sample rate as a little-endian float, and three blocks of 2048
     * little-endian signed 16-bit samples (4096 bytes each) follow from byte 12. Any exception
     * returns null.
     */
    public JSONObject parseWaveform(String channels)
    {
        String cleanedHexString = channels;
        byte[] data = hexToBytes(cleanedHexString);

        try {
            // Read headers
            byte header0 = data[7];
            // Sample rate is stored as a little-endian float
            float sampleRate = Float.intBitsToFloat((data[11] & 0xFF) << 24 | (data[10] & 0xFF) << 16 | (data[9] & 0xFF) << 8 | (data[8] & 0xFF));

            // Read arrays X, Y and Z
            JSONArray arrayX = new JSONArray();
            JSONArray arrayY = new JSONArray();
            JSONArray arrayZ = new JSONArray();

            // Convert bytes to shorts
            byte[] shortArrayX = Arrays.copyOfRange(data, 12, 4108);
            // Each block is 2048 samples of two bytes, hence the 4096-byte ranges 12–4108,
            // 4108–8204 and 8204–12300. copyOfRange pads with zeros when the end runs past the
            // data but throws when the start does. For example, 5000 bytes of data yields a
            // zero-padded Y block, then an exception on Z, so null is returned.
            for (int i = 0; i < 2048; i++) {
                int index = i * 2;
                // Low byte first, and the short cast keeps the sign. For example, bytes 0x10 0x27
                // give 0x2710 = 10000, and bytes 0x00 0x80 give -32768.
                short value = (short) ((shortArrayX[index + 1] & 0xFF) << 8 | (shortArrayX[index] & 0xFF));
                arrayX.put(value);
            }

            byte[] shortArrayY = Arrays.copyOfRange(data, 4108, 8204);
            for (int i = 0; i < 2048; i++) {
                int index = i * 2;
                short value = (short) ((shortArrayY[index + 1] & 0xFF) << 8 | (shortArrayY[index] & 0xFF));
                arrayY.put(value);
            }

            byte[] shortArrayZ = Arrays.copyOfRange(data, 8204, 12300);
            for (int i = 0; i < 2048; i++) {
                int index = i * 2;
                short value = (short) ((shortArrayZ[index + 1] & 0xFF) << 8 | (shortArrayZ[index] & 0xFF));
                arrayZ.put(value);
            }

            // Convert amplitudes to 'g' unit
            int amplitudeRange = 2; // by default
            // Header values 4, 8 and 12 select ±16, ±4 and ±8 g; any other value keeps ±2 g.
            if (header0 == 4) {
                amplitudeRange = 16;
            } else if (header0 == 8) {
                amplitudeRange = 4;
            } else if (header0 == 12) {
                amplitudeRange = 8;
            }
            // Full scale divided by 32768 counts. With header 4 this is 16/32768 = 0.00048828125 g
            // per count, so a raw 2048 becomes 1.0 g; with the default, 16384 counts become 0.5 g.
            float gConversion = amplitudeRange / 32768.0f;
            // Seconds per sample. At 1000 samples per second the step is 0.001, so sample 500 is
            // placed at 0.5 s.
            float timeStep = 1.0f / sampleRate;

            JSONObject x_y_z = new JSONObject();
            // Save arrayX in x_y_z
            JSONArray arrayTimeX = new JSONArray();
            for (int i = 0; i < arrayX.length(); i++) {
                JSONObject point = new JSONObject();
                float amplitude = arrayX.getInt(i) * gConversion;
                point.put("time", i * timeStep);
                point.put("amplitude", amplitude);
                arrayTimeX.put(point);
            }
            x_y_z.put("timex", arrayTimeX);
            // computeRms subtracts the mean from every amplitude in arrayTimeX in place, so the
            // stored timex points are mean-removed from here on; the same holds for Y and Z below.
            double x = computeRms(arrayTimeX);
            x_y_z.put("Xrms", x);

            // Save arrayY in x_y_z
            JSONArray arrayTimeY = new JSONArray();
            for (int i = 0; i < arrayY.length(); i++) {
                JSONObject point = new JSONObject();
                point.put("time", i * timeStep);
                point.put("amplitude", arrayY.getInt(i) * gConversion);
                arrayTimeY.put(point);
            }
            x_y_z.put("timey", arrayTimeY);
            double y = computeRms(arrayTimeY);
            x_y_z.put("Yrms", y);

            // Save arrayZ in x_y_z
            JSONArray arrayTimeZ = new JSONArray();
            for (int i = 0; i < arrayZ.length(); i++) {
                JSONObject point = new JSONObject();
                point.put("time", i * timeStep);
                point.put("amplitude", arrayZ.getInt(i) * gConversion);
                arrayTimeZ.put(point);
            }
            x_y_z.put("timez", arrayTimeZ);
            double z = computeRms(arrayTimeZ);
            x_y_z.put("Zrms", z);

            return x_y_z;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first point with the largest amplitude, with time as the stored string and
     * amplitude as a double. Because the maximum starts at 0, an array whose amplitudes are all
     * zero or negative gives time "" and amplitude 0. A JSON error returns null.
     */
    public JSONObject findPeak(JSONArray fft) {
        try {
            double currentMax = 0;
            String peakTime = "";
            for (int i = 0; i < fft.length(); i++) {
                JSONObject object = fft.getJSONObject(i);
                // A comma used as decimal separator is replaced by a dot before parsing
                double amplitude = Double.parseDouble(object.getString("amplitude").replaceAll(",", "."));
                // A strict comparison keeps the earliest index on ties; for amplitudes -0.2, 0.5,
                // 0.5 the second point wins.
                if (currentMax < amplitude) {
                    peakTime = object.getString("time");
                    currentMax = amplitude;
                }
            }

            JSONObject maxElement = new JSONObject();
            maxElement.put("time", peakTime);
            maxElement.put("amplitude", currentMax);

            return maxElement;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Population RMS about the mean, which is the standard deviation: first pass takes the mean,
     * second pass rewrites each amplitude minus the mean into the caller's objects, third pass
     * sums the squares.
     */
    public double computeRms(JSONArray arrayFFT) throws JSONException
    {
        double sum = 0;
        double rms = 0;
        double average = 0;

        for(int i = 0; i < arrayFFT.length(); i++)
        {
            sum += arrayFFT.getJSONObject(i).getDouble("amplitude");
        }
        // An empty array gives 0/0, so the average and the returned RMS are both NaN.
        average = sum / arrayFFT.length();
        for(int i = 0; i < arrayFFT.length(); i++)
        {
            JSONObject object = arrayFFT.getJSONObject(i);
            // This changes the caller's array; parseWaveform relies on it, since the plotted and
            // exported points are the mean-removed values.
            object.put("amplitude", object.getDouble("amplitude") - average);
            arrayFFT.put(i, object);
        }
        sum = 0;
        for(int i = 0; i < arrayFFT.length(); i++)
        {
            double amplitude = arrayFFT.getJSONObject(i).getDouble("amplitude");
            sum += (amplitude * amplitude);
        }
        // Example: amplitudes 1 and 3 have mean 2, become -1 and 1, sum of squares 2, so the
        // result is sqrt(2/2) = 1.
        rms = Math.sqrt( (sum/arrayFFT.length()) );
        return rms;
    }

    /**
     * Builds a new filter each time, both for the first registration and for registration again
     * after a disconnect.
     */
    private static IntentFilter createGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        // Registered, but onReceive has no branch for this action, so it is ignored.
        intentFilter.addAction("PACKAGE_RECIEVED");

        return intentFilter;
    }

    /**
     * Two hex characters per byte, high nibble first; for example "0A1F" gives {0x0A, 0x1F}. An
     * odd-length string makes charAt(i+1) throw on the last character, and Character.digit returns
     * -1 for a non-hex character, which is added into the byte unchecked.
     */
    public static byte[] hexToBytes(String hexStr) {
        int len = hexStr.length();
        byte[] dataBytes = new byte[len / 2];
        for(int i = 0; i < len; i += 2){
            dataBytes[i / 2] = (byte) ((Character.digit(hexStr.charAt(i), 16) << 4)
                    + Character.digit(hexStr.charAt(i+1), 16));
        }
        return dataBytes;
    }

    /**
     * Scans every characteristic of every service and keeps the two it knows by UUID: one for
     * command writes and one for notifications. Both are also handed to globals.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {

        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);

                gattCharacteristic.getProperties();

                // UUID.equals compares the 128-bit value, so letter case in the literal string
                // does not matter.
                if(gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671")) )
                {
                    writeCharacteristic = gattCharacteristic;
                    globals.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if(gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671")) )
                {
                    notificationCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // After this, the receiver's NOTIFICATIONS_AVAILABLE branch is what sends the
                    // first command of the measurement.
                    bluetoothService.setCharacteristicNotification(
                            notificationCharacteristic, true);
                }


            }
        }
    }

    /**
     * First step of the handshake; the device's reply reaches gattReceiver as a randomToken extra.
     */
    public void requestRandomToken()
    {
        //get token from BLUETOOTH DEVICE
        String code = globals.getGearboxCommandCode("getRandomToken", firmwareVersion);
        byte[] hexToBytes = hexToBytes(code);
        writeCharacteristic.setValue(hexToBytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Builds a task that, when run on the Timer thread, posts its work to uiHandler so the write
     * happens on the main thread.
     */
    public void startPingTimer()
    {
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Ping VibMeasure", "bluetooth");

                        // Writes a firmware-version request only while no waveform is in progress
                        // and a write characteristic is known; an empty version string is passed
                        // for the code lookup.
                        if (!measuring && writeCharacteristic != null) {
                            String code = globals.getGearboxCommandCode("getFwVersion", "");
                            byte[] valueSendA = hexToBytes(code);
                            writeCharacteristic.setValue(valueSendA);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                    }
                });
            }
        };
    }

    /**
     * Only MEDIA_MOUNTED counts; a read-only mount or any other state returns false.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * Plots the decoded array for the axis chosen in fftAxis, with time on the x axis and g on the
     * y axis. It sets the RMS label and the peak text, hides the progress views and rebuilds the
     * list. It returns at once when measurement is null.
     */
    public void showFft() throws JSONException
    {
        if (measurement == null) {
            return;
        }
        JSONArray points = new JSONArray();
        String unit = "";

        // radialx plots timez and radialy plots timey. Any other value leaves points empty and the
        // label blank.
        switch(fftAxis)
        {
            case "axial":
                points = measurement.getJSONArray("timex");
                // RMS is formatted with three decimals in the default locale, e.g. 0.12345 becomes
                // "0.123 g", or "0,123 g" where the locale uses a comma.
                unit = String.format(Locale.getDefault(), "%.3f", measurement.getDouble("Xrms")) + " g";
                break;

            case "radialx":
                points = measurement.getJSONArray("timez");
                unit = String.format(Locale.getDefault(), "%.3f", measurement.getDouble("Zrms")) + " g";
                break;

            case "radialy":
                points = measurement.getJSONArray("timey");
                unit = String.format(Locale.getDefault(), "%.3f", measurement.getDouble("Yrms")) + " g";
                break;
        }
        /***setting label text with the RMS value***/
        rmsLabel.setText(unit);
        accelRmsLabel.setText("");

        // The plotted points are stored in shared settings under fftPoints.
        settings.put("fftPoints",points);

        List<Entry> entries = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            // Values are read back as strings, and any comma is changed to a dot so parseFloat
            // accepts them.
            float frequency =  Float.parseFloat(points.getJSONObject(i).getString("time").replaceAll(",", "."));
            float x_axis = Float.parseFloat(points.getJSONObject(i).getString("amplitude").replaceAll(",", "."));
            entries.add(new Entry(frequency, x_axis));
        }

        LineDataSet dataSet = new LineDataSet(entries, "Plot");
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setColor(Color.WHITE);
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setDrawFilled(true);
        dataSet.setFillAlpha(30);
        dataSet.setDrawHighlightIndicators(false);

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        LineData data = new LineData(dataSets);
        fftChart.setData(data);

        /***gets peak amplitude***/
        JSONObject peakAmplitude = findPeak(points);
        // The peak comes from the mean-removed points of the plotted axis.
        double amplitude = peakAmplitude.getDouble("amplitude");
        String amplitudeStr = String.format(Locale.getDefault(),"%.3f", amplitude);
        getString(R.string.vibmeasure_frequency);
        // Stored for refreshList, which shows it in the first row.
        rmsValueText = amplitudeStr + " g";

        /***refreshing chart***/
        fftChart.invalidate();
        Log.e("REFRESH","REFRESH");

        // Hides the progress spinner and text that the measure button made visible.
        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        refreshList();
    }

    /**
     * Writes all three axes as CSV to fft.csv in the external cache directory and offers it
     * through an email chooser. It reads the measurement field, and any failure along the way is
     * only logged.
     */
    public void exportFftReport(JSONObject measure) {
        if(isExternalStorageMounted())
        {

            try {
                JSONArray axialArray = measurement.getJSONArray("timex");
                JSONArray radialyArray = measurement.getJSONArray("timey");
                JSONArray radialxArray = measurement.getJSONArray("timez");
                String xString = "";
                String zString = "";
                String yString = "";

                String cabecalhoMetrico =  getString(R.string.vibmeasure_axialrms) + "," +
                                            getString(R.string.vibmeasure_radialxrms) + "," +
                                            getString(R.string.vibmeasure_radialyrms) + "," +
                                            getString(R.string.vibmeasure_axial_amplitude) + "," +
                                            getString(R.string.vibmeasure_axial_frequency) + "," +
                                            getString(R.string.vibmeasure_radialx_amplitude) + "," +
                                            getString(R.string.vibmeasure_radialx_frequency) + "," +
                                            getString(R.string.vibmeasure_radialy_amplitude) + "," +
                                            getString(R.string.vibmeasure_radialy_frequency);

                String cabecalhoImperial = getString(R.string.vibmeasure_axialrms_imperial) + "," +
                                            getString(R.string.vibmeasure_radialxrms_imperial) + "," +
                                            getString(R.string.vibmeasure_radialyrms_imperial) + ","+
                                            getString(R.string.vibmeasure_axial_amplitude_imperial) + "," +
                                            getString(R.string.vibmeasure_axial_frequency) + "," +
                                            getString(R.string.vibmeasure_radialx_amplitude_imperial) + "," +
                                            getString(R.string.vibmeasure_radialx_frequency) + "," +
                                            getString(R.string.vibmeasure_radialy_amplitude_imperial) + "," +
                                            getString(R.string.vibmeasure_radialy_frequency);

                // The imperial header is used when the "User" preference systemOfMeasurement is
                // IMPERIAL; otherwise the metric header is used.
                String cabecalho = cabecalhoMetrico;

                if (imperial) {
                    cabecalho = cabecalhoImperial;
                }

                // One row per sample index of the axial array. The other two arrays are read at
                // the same index, which works because parseWaveform makes all three 2048 long. The
                // three RMS columns are filled only in the first data row.
                for (int i = 0; i < axialArray.length(); i++) {
                    if(i == 0)
                    {
                        xString = measurement.getString("Xrms");
                        zString = measurement.getString("Zrms");
                        yString = measurement.getString("Yrms");
                    }
                    else
                    {
                        xString = "";
                        zString = "";
                        yString = "";
                    }

                    // Columns: Xrms, Zrms, Yrms, then amplitude and time pairs for timex, timez
                    // and timey, matching the header order axial, radialx, radialy.
                    cabecalho += "\n"+xString +","+ zString + ","+ yString + "," + axialArray.getJSONObject(i).getString("amplitude") + "," +
                            axialArray.getJSONObject(i).getString("time") + "," +
                            radialxArray.getJSONObject(i).getString("amplitude") + "," +
                            radialxArray.getJSONObject(i).getString("time") + "," +
                            radialyArray.getJSONObject(i).getString("amplitude") + "," +
                            radialyArray.getJSONObject(i).getString("time") ;
                }

                // A fixed name, so each export overwrites the previous file.
                File file = new File (this.getExternalCacheDir(), "fft.csv");
                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                myOutWriter.append(cabecalho + "\n\n");

                myOutWriter.close();

                fOut.flush();
                fOut.close();

                try {
                    Uri u1  =  null;
                    // The authority is the package name plus ".fileprovider", which has to match
                    // the provider declared for the app, or getUriForFile throws.
                    u1  =  FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);

                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setType("message/rfc822");
                    emailIntent.setData(Uri.parse("mailto:"));
                    emailIntent.putExtra(Intent.EXTRA_STREAM, u1);
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FFT Report");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.vibmeasure_emailbody));

                    try {
                        // The spinner is hidden only when the chooser starts.
                        startActivity(Intent.createChooser(emailIntent, ""));
                        spinner.setVisibility(View.INVISIBLE);

                    } catch (ActivityNotFoundException e) {
                        // cannot send email for some reason
                        e.printStackTrace();

                        Log.e("Sem emails ", "man :(");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the sendRandomToken command code followed by the hashed token as hex, then pauses.
     */
    public void sendTokenResponse(String token)
    {
        //generate hex buffer for response
        String code = globals.getGearboxCommandCode("sendRandomToken", firmwareVersion);
        byte[] valueSend = hexToBytes(code + token);
        writeCharacteristic.setValue(valueSend);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            // Blocks the calling thread, here the main thread, for 100 ms after the write.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the six-row list from three parallel lists of labels, values and units; an entry at
     * one index in each list makes up one row, so the lists must stay the same length and order.
     */
    public void refreshList() throws JSONException {
        ArrayList<String> types = new ArrayList<>();
        ArrayList<String> measurements = new ArrayList<>();
        ArrayList<String> units = new ArrayList<>();
        // Throws when fwVersion is missing from settings; the tier is passed on to
        // VibMeasureAdapter.
        int tier = globals.getVersionTier(settings.getString("fwVersion"));

        types.add(getString(R.string.datahistory_maximum));
        types.add(getString(R.string.vibmeasure_showvalues));
        types.add(getString(R.string.vibmeasure_unit));
        types.add(getString(R.string.vibmeasure_axis));
        types.add(getString(R.string.vibmeasure_send_email));
        types.add(getString(R.string.gearbox_measuring_axis));

        // Row values in order: peak text, blank, unit label, current axis label, blank for the
        // email row, measure-axis label.
        measurements.add(rmsValueText);
        measurements.add("");
        measurements.add(getString(R.string.mms));
        measurements.add(variableSubLabel.getText().toString());
        measurements.add("");
        measurements.add(measureAxisLabel);

        units.add(amplitudeText);
        units.add("");
        units.add("");
        units.add("");
        units.add("");
        units.add("");

        // The click listener in onCreate acts on row positions, so row order here and there has to
        // stay in step.
        VibMeasureAdapter adapter = new VibMeasureAdapter(this, types, measurements, units, tier, false);
        listView.setAdapter(adapter);
    }

    /**
     * Closes the link and unregisters before opening the tab screen; it does not call the
     * superclass, so the default back handling does not run.
     */
    @Override
    public void onBackPressed() {
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            globals.setBluetoothDevice(null);
        }
        try {
            LocalBroadcastManager.getInstance(gearbox_vibmeasure.this).unregisterReceiver(gattReceiver);
        }
        catch (Exception e)
        {
            Log.i("", "broadcastReceiver is already unregistered");
        }
        // Opens the tab activity as a new start.
        startActivity(new Intent(this, tab.class));
    }

    /**
     * Sets up the action bar, the chart style, the unit system, the axis choices from settings and
     * the list. It drops any Bluetooth device left in globals, so a connection is made only when
     * the measure button is pressed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gearbox_vibmeasure);

        getSupportActionBar().setElevation(0);
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#F0F0F0"));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);

        String title = "<font color=#595959  face=\"Times New Roman\">"+getString(R.string.vibmeasure_detail)+"</font>";
        getSupportActionBar().setTitle(Html.fromHtml(title));

        listView = (ListView) findViewById(R.id.list);
        spinner = findViewById(R.id.spinner);
        spinnerText = findViewById(R.id.spinnerText);
        rmsLabel = (TextView)findViewById(R.id.rmsLabel);
        variableSubLabel = (TextView)findViewById(R.id.variableSubLabel);
        accelRmsLabel = (TextView)findViewById(R.id.accelrmsLabel);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        // The Application must be global_variables, or this cast throws.
        globals = (global_variables) getApplication();
        settings = globals.getJsonData();

        // A device still held in globals from another screen is disconnected, closed and cleared
        // here.
        if(globals.getBluetoothDevice() != null)
        {
            bluetoothService = globals.getBluetoothDevice();
            bluetoothService.disconnect();
            globals.setBluetoothDevice(null);
            bluetoothService.closeGatt();
            bluetoothService = null;
            writeCharacteristic = null;
        }

        rmsLabel.setText("-");
        accelRmsLabel.setText("-");

        /***Plot Settings***/
        fftChart = findViewById(R.id.plot);
        fftChart.getDescription().setText("");
        Legend l_fft = fftChart.getLegend();
        l_fft.setEnabled(false);
        fftChart.getAxisLeft().setEnabled(false);
        fftChart.getAxisLeft().setDrawGridLines(false);
        fftChart.getAxisLeft().setDrawGridLines(false);
        fftChart.getXAxis().setDrawGridLines(false);
        fftChart.setNoDataText("");

        XAxis x_fft = fftChart.getXAxis();
        x_fft.setPosition(XAxis.XAxisPosition.BOTTOM);
        x_fft.setAxisLineColor(Color.parseColor("#00a5d9"));
        x_fft.setTextColor(Color.parseColor("#73e2ff"));

        YAxis Yaxis_fft = fftChart.getAxisRight();
        Yaxis_fft.setGridColor(Color.parseColor("#00a5d9"));
        Yaxis_fft.setAxisLineColor(Color.parseColor("#00579d"));
        Yaxis_fft.setTextColor(Color.parseColor("#73e2ff"));
        Yaxis_fft.setXOffset(-10f);
        Yaxis_fft.setYOffset(-10f);

        SharedPreferences prefs = getSharedPreferences("User", MODE_PRIVATE);
        // Any stored value other than "IMPERIAL", or no stored value, counts as metric.
        measurementSystem = prefs.getString("systemOfMeasurement", "METRIC");
        if(measurementSystem.equals("IMPERIAL"))
        {
            imperial = true;
        }
        else
        {
            imperial = false;
        }

        try {
            // getString throws if any of these keys is missing; the catch below then skips the
            // axis setup and the first refreshList.
            firmwareVersion = settings.getString("fwVersion");
            hardwareVersion = settings.getString("hwVersion");
            deviceAddress = settings.getString("deviceAddress");
            deviceId = settings.getString("deviceId");

            // A present fftVariable sets both fftAxis and its label. An unknown value maps to -1
            // and leaves the layout's label text unchanged.
            if(!settings.isNull("fftVariable"))
            {
                fftAxis = settings.getString("fftVariable");
                int fftAxisCode = 0;
                switch (fftAxis)
                {
                    case "axial":
                        fftAxisCode = 0;
                        break;

                    case "radialx":
                        fftAxisCode = 1;
                        break;

                    case "radialy":
                        fftAxisCode = 2;
                        break;

                    default:
                        fftAxisCode = -1;
                        break;
                }

                switch (fftAxisCode)
                {
                    case 0:
                        variableSubLabel.setText(getString(R.string.vibmeasure_axial));
                        break;
                    case 1:
                        variableSubLabel.setText(getString(R.string.vibmeasure_radialx));
                        break;
                    case 2:
                        variableSubLabel.setText(getString(R.string.vibmeasure_radialy));
                        break;
                }
            }
            else
            {
                // With no stored choice the axial axis is used and written back into settings.
                fftAxis = "axial";
                settings.put("fftVariable", "axial");
                variableSubLabel.setText(getString(R.string.vibmeasure_axial));
            }

            // "high" gives code "01"; any other stored value gives "00".
            if(!settings.isNull("measureAxis"))
            {
                String axis = settings.getString("measureAxis");
                if(axis.equals("high"))
                {
                    measureAxisLabel = getString(R.string.gearbox_high_frequencies);
                    measureAxisCode = "01";
                }
                else
                {
                    measureAxisLabel = getString(R.string.gearbox_low_frequencies);
                    measureAxisCode = "00";
                }
            }
            else
            {
                measureAxisLabel = getString(R.string.gearbox_high_frequencies);
                measureAxisCode = "01";
                // The default is written through globals.putString rather than settings.put.
                globals.putString("measureAxis", "high");
            }

            refreshList();
        } catch (Exception e1) {
            e1.printStackTrace();
        }


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent, View view, int position, long id) {
                int tier;
                try {
                    // If fwVersion cannot be read, tier 0 row positions are used.
                    tier = globals.getVersionTier(settings.getString("fwVersion"));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    tier = 0;
                }

                // Tiers 0 to 2 use positions 1, 3, 4 and 5 for show values, axis, email export and
                // scale. Every other tier uses 3, 5, 6 and 7.
                if(tier == 0 || tier == 1 || tier == 2)
                {
                    if (position == 3) {
                        Intent myIntent = new Intent(gearbox_vibmeasure.this, vibselectaxis.class);
                        startActivity(myIntent);
                    }

                    if (position == 1) {
                        Intent myIntent = new Intent(gearbox_vibmeasure.this, vibshowvalues.class);
                        startActivity(myIntent);
                    }

                    if (position == 4) {
                        if (measurement != null) {
                            exportFftReport(measurement);
                        }
                    }

                    if (position == 5) {
                        Intent myIntent = new Intent(gearbox_vibmeasure.this, gearbox_choose_scale.class);
                        startActivity(myIntent);
                    }
                }
                else
                {
                    if (position == 5) {
                        Intent myIntent = new Intent(gearbox_vibmeasure.this, vibselectaxis.class);
                        startActivity(myIntent);
                    }

                    if (position == 3) {
                        Intent myIntent = new Intent(gearbox_vibmeasure.this, vibshowvalues.class);
                        startActivity(myIntent);
                    }

                    if (position == 6) {
                        if (measurement != null) {
                            exportFftReport(measurement);
                        }
                    }

                    if (position == 7) {
                        Intent myIntent = new Intent(gearbox_vibmeasure.this, gearbox_choose_scale.class);
                        startActivity(myIntent);
                    }
                }
            }
        });

        FloatingActionButton makeMeasure = findViewById(R.id.makeMeasure);
        // Starts a measurement: shows progress, binds the service and registers the receiver. Each
        // later step then runs from broadcasts.
        makeMeasure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Arms the NOTIFICATIONS_AVAILABLE branch so it sends the measure sequence once.
                idle = false;
                reconnectAttempts = 0;
                spinner.setVisibility(View.VISIBLE);
                spinnerText.setVisibility(View.VISIBLE);
                spinnerText.setText(R.string.vibmeasure_connecting);
                connectState = 0;

                Intent gattServiceIntent = new Intent(gearbox_vibmeasure.this, net.pelmevia.iot.app.libraries.bluetooth.class);
                // BIND_AUTO_CREATE starts the service if needed; onServiceConnected then
                // initializes it and connects.
                bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);

                LocalBroadcastManager.getInstance(gearbox_vibmeasure.this).registerReceiver(gattReceiver, createGattIntentFilter());

                measureRequested = true;

                // When a service reference is already held from an earlier press, it connects
                // directly as well.
                if (bluetoothService != null) {
                    boolean result = bluetoothService.connect(deviceAddress);
                    Log.d("connection", "Connect request result=" + result);
                }
            }
        });

        // Called with this activity once; the waveform branch later gets the same uploader through
        // the no-argument getInstance.
        WegnologyUploader.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.vibmeasuremenu, menu);
        return true;
    }

    /**
     * Releases the receiver, the binding and any ping timer. Each release is wrapped in its own
     * try, since the waveform branch may already have unregistered and unbound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            LocalBroadcastManager.getInstance(gearbox_vibmeasure.this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.i("", "broadcastReceiver is already unregistered");
        }
        try {
            // unbindService throws IllegalArgumentException when the connection is not bound; this
            // catch logs it.
            unbindService(serviceConnection);
        } catch (Exception e) {
            Log.i("", "service is already unbound");
        }

        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * The action bar home button goes through onBackPressed, so it does the same teardown.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles only request code 1. On a grant it exports the current measurement; on a denial or a
     * cancelled request (empty result arrays) it calls onDestroy directly.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        exportFftReport(measurement);

                } else {
                    // permission denied
                    onDestroy();
                }
                return;
            }
        }
    }

    /**
     * Runs each time the screen comes back to the front. It reapplies the measure-axis choice from
     * settings and redraws a stored waveform, or just rebuilds the list.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            // The value is not used, but a missing deviceType throws and skips the rest of this
            // method.
            settings.getString("deviceType");
            if(!settings.isNull("measureAxis"))
            {
                String axis = settings.getString("measureAxis");
                if(axis.equals("high"))
                {
                    measureAxisLabel = getString(R.string.gearbox_high_frequencies);
                    measureAxisCode = "01";
                }
                else
                {
                    measureAxisLabel = getString(R.string.gearbox_low_frequencies);
                    measureAxisCode = "00";
                }
            }
            else
            {
                measureAxisLabel = getString(R.string.gearbox_high_frequencies);
                measureAxisCode = "01";
                globals.putString("measureAxis", "high");
            }

            if(!settings.isNull("fftVariable"))
            {
                // Parses the stored raw hex again, which rebuilds the mean-removed arrays from the
                // raw samples, then redraws with the current fftAxis.
                if(settings.has("rawTimeWaveform"))
                {
                    measurement = parseWaveform(settings.getString("rawTimeWaveform"));
                    showFft();
                }
                else
                {
                    refreshList();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
