/*
 * Runs one vibration spectrum measurement over Bluetooth LE and shows it as a line chart and a
 * list of values and actions. measure binds the bluetooth service and registers gattReceiver,
 * which then leads the device through connection, characteristic discovery, notification setup, a
 * token exchange for most firmware, and the spectrum request. Each hex record the device returns
 * is saved to MeasureStore and to deviceSettings before the connection is released. One of three
 * parsers then fills results and the RMS labels, and updateChart plots the selected axis, finds
 * its peak and rebuilds the list. deviceSettings carries device identity, the chosen axis and the
 * raw records, so onResume can parse a stored record again without reconnecting.
 */
package net.pelmevia.iot.app.main.tab.dashboard;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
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

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.mikephil.charting.charts.LineChart;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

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
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.tab.tab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vibmeasure extends androidx.appcompat.app.AppCompatActivity {

    /**
     * The application object cast to global_variables. It supplies deviceSettings, command hex
     * codes, firmware version tiers, the stored Bluetooth device and helper lookups.
     */
    global_variables globals;
    /**
     * Last parsed measurement. It holds the arrays "axial", "radialy" and "radialx", each made of
     * {frequency, amplitude} points, plus Xrms/Yrms/Zrms. It stays null until a record is parsed,
     * and a failed parse sets it back to null because callers assign the parser's return value to
     * it.
     */
    JSONObject results;
    LineChart chart;
    String measurementSystem;
    /**
     * Derived once in onCreate from the "systemOfMeasurement" preference. It switches every
     * amplitude and RMS value to inches (value / 25.4) and temperatures to Fahrenheit.
     */
    boolean isImperial;
    /**
     * Set only in onResume from deviceType, and never cleared afterwards. It selects short command
     * codes, the minutely parser and the six-row list layout.
     */
    boolean isMcs002;
    /**
     * JSON object taken from the application object in onCreate. This screen reads fwVersion,
     * hwVersion, deviceAddress, deviceId, deviceType and fftVariable from it. It writes
     * rawSingleFFT, rawMinutely, rawHourly and fftPoints into it, which onResume and updateChart
     * read back.
     */
    JSONObject deviceSettings;

    ListView listView;
    ProgressBar spinner;
    TextView spinnerText, rmsText, accelRmsText, variableLabel;
    /**
     * fftVariable is expected to be "axial", "radialx" or "radialy". It picks the array
     * updateChart plots and the RMS value shown. Any other value leaves the chart empty and the
     * RMS label blank.
     */
    String fwVersion, hwVersion, deviceAddress, deviceId, fftVariable;

    /**
     * Axis naming is crossed: xRms/xAccel belong to "axial", yRms/yAccel to "radialy", and
     * zRms/zAccel to "radialx". Only parseMinutelyData and parseHourlyData set the accel fields.
     */
    double xRms, yRms, zRms, xAccel, yAccel, zAccel;

    boolean fftInProgress = false, isRunning;
    /**
     * Peak labels for the list's first row. They show "-" until updateChart has found a peak.
     */
    String amplitudeText = "-", frequencyText = "-";

    Timer pingTimer;

    public bluetooth bluetoothService;
    BluetoothGattCharacteristic writeCharacteristic, notificationCharacteristic;
    /**
     * Counts disconnects since the last measure() call. gattReceiver uses it to show "(n)" while
     * reconnecting and to give up at six.
     */
    int connectAttempts;

    /**
     * Holds the display strings "temperature" (set by updateTemperature) and "speed" (set by
     * updateChart) that updateListAdapter reads. Keys stay missing until those records have
     * arrived.
     */
    JSONObject sensorData = new JSONObject();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vibmeasure);

        //Action bar
        getSupportActionBar().setElevation((float) 0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        //Change action bar font color
        String name = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + name + "  face=\"Times New Roman\">" + getString(R.string.vibmeasure_detail) + "</font>"));

        listView = (ListView) findViewById(R.id.list);
        spinner = findViewById(R.id.spinner);
        spinnerText = findViewById(R.id.spinnerText);
        rmsText = findViewById(R.id.rmsLabel);
        variableLabel = findViewById(R.id.variableSubLabel);
        accelRmsText = findViewById(R.id.accelrmsLabel);

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        globals = (global_variables) getApplication();
        deviceSettings = globals.getJsonData();

        // Any Bluetooth connection left on the application object is disconnected, its GATT is
        // closed and the object is cleared. The screen therefore starts unconnected, and measure
        // opens its own connection through a freshly bound service.
        if (globals.getBluetoothDevice() != null) {
            bluetoothService = globals.getBluetoothDevice();
            bluetoothService.disconnect();
            globals.setBluetoothDevice(null);
            bluetoothService.closeGatt();
            bluetoothService = null;
            writeCharacteristic = null;
        }

        rmsText.setText("-");
        accelRmsText.setText("-");

        //Plot initialize
        chart = (LineChart) findViewById(R.id.plot);
        chart.getDescription().setText("");
        Legend legend = chart.getLegend();
        legend.setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.setNoDataText("");

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setAxisLineColor(Color.parseColor("#00a5d9"));
        xAxis.setTextColor(Color.parseColor("#73e2ff"));


        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setGridColor(Color.parseColor("#00a5d9"));
        rightAxis.setAxisLineColor(Color.parseColor("#00579d"));
        rightAxis.setTextColor(Color.parseColor("#73e2ff"));
        rightAxis.setXOffset(-10f);
        rightAxis.setYOffset(-10f);

        // Any stored value other than exactly "IMPERIAL" counts as metric, including the default
        // "METRIC".
        SharedPreferences sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
        measurementSystem = sharedPreferences.getString("systemOfMeasurement", "METRIC");
        if (measurementSystem.equals("IMPERIAL")) {
            isImperial = true;
        } else {
            isImperial = false;
        }

        // getString throws JSONException when one of these keys is missing. The catch then skips
        // the axis label and updateListAdapter, so the list stays empty.
        try {
            fwVersion = deviceSettings.getString("fwVersion");
            hwVersion = deviceSettings.getString("hwVersion");
            deviceAddress = deviceSettings.getString("deviceAddress");
            deviceId = deviceSettings.getString("deviceId");

            // A stored fftVariable only sets the sub-label. An unrecognised value leaves the
            // layout's default text. With no value, "axial" is chosen and written back so later
            // reads of deviceSettings see it.
            if (!deviceSettings.isNull("fftVariable")) {
                fftVariable = deviceSettings.getString("fftVariable");
                switch (fftVariable) {
                    case "axial":
                        variableLabel.setText(getString(R.string.vibmeasure_axial));
                        break;
                    case "radialx":
                        variableLabel.setText(getString(R.string.vibmeasure_radialx));
                        break;
                    case "radialy":
                        variableLabel.setText(getString(R.string.vibmeasure_radialy));
                        break;
                }
            } else {
                fftVariable = "axial";
                deviceSettings.put("fftVariable", fftVariable);
                variableLabel.setText(getString(R.string.vibmeasure_axial));
            }
            // First build of the list, with "-" placeholders, before any measurement exists.
            updateListAdapter();

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Row positions depend on which of the three layouts updateListAdapter built. isMcs002 has
        // six rows (values 2, axis 4, e-mail 5). Tiers 0–2 have five rows (values 1, axis 3,
        // e-mail 4). Other tiers have seven rows (values 3, axis 5, e-mail 6). Any change to the
        // row order there must be repeated here.
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // If fwVersion is missing, version stays 0 and the five-row mapping applies to
                // devices that are not isMcs002.
                int version = 0;
                try {
                    version = globals.getVersionTier(deviceSettings.getString("fwVersion"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (isMcs002) {
                    //MCS002
                    if (pos == 4) {
                        Intent intent = new Intent(vibmeasure.this, vibselectaxis.class);
                        startActivity(intent);
                    }
                    if (pos == 2) {
                        Intent intent = new Intent(vibmeasure.this, vibshowvalues.class);
                        startActivity(intent);
                    }
                    if (pos == 5) {
                        // Export only runs after a record has been parsed. Before that, the e-mail
                        // row does nothing.
                        if (results != null) {
                            exportCsv(results);
                        }

                    }
                } else if (version == 0 || version == 1 || version == 2) {
                    //Legacy
                    if (pos == 3) {
                        Intent intent = new Intent(vibmeasure.this, vibselectaxis.class);
                        startActivity(intent);
                    }
                    if (pos == 1) {
                        Intent intent = new Intent(vibmeasure.this, vibshowvalues.class);
                        startActivity(intent);
                    }
                    if (pos == 4) {
                        if (results != null) {
                            exportCsv(results);
                        }

                    }
                } else {
                    //Other firmware tiers
                    if (pos == 5) {
                        Intent intent = new Intent(vibmeasure.this, vibselectaxis.class);
                        startActivity(intent);
                    }
                    if (pos == 3) {
                        Intent intent = new Intent(vibmeasure.this, vibshowvalues.class);
                        startActivity(intent);
                    }
                    if (pos == 6) {
                        if (results != null) {
                            exportCsv(results);
                        }

                    }
                }
            }
        });

        // Creates or fetches the uploader singleton with this activity as context. The
        // argument-less getInstance().checkVersionAndSend() calls in gattReceiver run after this.
        WegnologyUploader.getInstance(vibmeasure.this);
    }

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
        // Wrapped so that a problem unregistering the receiver does not stop the unbind and
        // navigation that follow.
        try {
            LocalBroadcastManager.getInstance(vibmeasure.this).unregisterReceiver(gattReceiver);
        } catch (Exception e) {
            Log.i("", "broadcastReceiver is already unregistered");
        }
        try {
            // unbindService throws IllegalArgumentException when the service was never bound,
            // which is the case if measure was never pressed.
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.i("", "service is already unbound");
        }
        Intent intent = new Intent(vibmeasure.this, tab.class);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
        LocalBroadcastManager.getInstance(vibmeasure.this).unregisterReceiver(gattReceiver);
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
            Log.i("", "service is already unbound");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 is the only one handled. An empty grantResults array, which is what a
        // cancelled request returns, goes the same way as a denial.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportCsv(results);
                } else {
                    onDestroy();
                }
                return;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Missing deviceType throws JSONException, which skips the rest of this method.
            // isMcs002 is only ever set to true here.
            if (deviceSettings.getString("deviceType").equals("MCS002")) {
                isMcs002 = true;
            }
            if (!deviceSettings.isNull("fftVariable")) {
                // The parser must match the record's layout. isMcs002 records use
                // parseMinutelyData, tiers 0–2 use parseRawFft, and other tiers use
                // parseHourlyData. The minutely and hourly parsers also need rawMinutely or
                // rawHourly already in deviceSettings.
                if (deviceSettings.has("rawSingleFFT")) {
                    String rawSingleFFT = deviceSettings.getString("rawSingleFFT");
                    if (isMcs002) {
                        results = parseMinutelyData(rawSingleFFT);
                    } else {
                        int version = globals.getVersionTier(deviceSettings.getString("fwVersion"));
                        if (version != 0 && version != 1 && version != 2) {
                            results = parseHourlyData(rawSingleFFT);
                        } else {
                            results = parseRawFft(rawSingleFFT);
                        }
                    }
                    updateChart();
                } else {
                    updateListAdapter();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static IntentFilter createGattFilter() {
        // Action names are plain strings, so they must match the bluetooth service's broadcasts
        // exactly, including spelling.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        intentFilter.addAction("PACKAGE_RECIEVED");
        return intentFilter;
    }

    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        // Drives the measurement as a chain of events. Services discovered leads to
        // characteristics; notifications enabled leads to the first command. Each data reply, told
        // apart by which extra it carries, either triggers the next write or delivers a record.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // On every disconnect the ping is stopped and a reconnect is tried. For example,
                // attempts 1–5 show "Connecting (1)" through "Connecting (5)". The sixth resets
                // the counter to 0 and shows the lost-connection dialog instead.
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                }
                connectAttempts++;
                if (connectAttempts >= 6) {
                    connectAttempts = 0;
                    AlertDialog.Builder builder = new AlertDialog.Builder(vibmeasure.this);
                    builder.setTitle("Ops");
                    builder.setMessage(getResources().getString(R.string.more_lostbluetooth));
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Confirming the dialog releases the connection, the binding
                                    // and the receiver. It then calls recreate(), which rebuilds
                                    // the activity through onCreate, leaving it idle and
                                    // unconnected.
                                    globals.setBluetoothDevice(null);
                                    bluetoothService.closeGatt();
                                    bluetoothService = null;
                                    writeCharacteristic = null;
                                    unbindService(serviceConnection);
                                    LocalBroadcastManager.getInstance(vibmeasure.this).unregisterReceiver(gattReceiver);
                                    isRunning = false;
                                    spinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);
                                    recreate();
                                }
                            });
                    builder.show();
                } else {
                    // Before reconnecting, the old GATT is closed and the receiver is registered
                    // again with a fresh filter. The reconnect uses the deviceAddress read in
                    // onCreate.
                    String connecting = getString(R.string.connecting) + " (" + connectAttempts + ")";
                    try {
                        if (bluetoothService != null) {
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                        }
                        LocalBroadcastManager.getInstance(vibmeasure.this).unregisterReceiver(gattReceiver);
                        LocalBroadcastManager.getInstance(vibmeasure.this).registerReceiver(gattReceiver, createGattFilter());
                        bluetoothService.connect(deviceAddress);
                        spinnerText.setText(connecting);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Once the GATT services are known, discoverCharacteristics stores the write
                // characteristic and turns on notifications. That leads to the
                // NOTIFICATIONS_AVAILABLE step.
                discoverCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                //Receiving data
                if (intent.getStringExtra("fwVersion") != null) {
                    try {
                        fwVersion = intent.getStringExtra("fwVersion");
                        hwVersion = intent.getStringExtra("hwVersion");
                        globals.putString("fwVersion", intent.getStringExtra("fwVersion"));
                        globals.putString("hwVersion", intent.getStringExtra("hwVersion"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("randomToken") != null) {
                    // Token step: the value from globals.getNativeValue() is prepended to the
                    // device's randomToken. The MD5 hex digest of that string from globals.md5Hex
                    // is sent back through sendToken.
                    String tokenHex = globals.getNativeValue() + intent.getStringExtra("randomToken");
                    String md5Encrypted = globals.md5Hex(tokenHex);
                    sendToken(md5Encrypted);
                } else if (intent.getStringExtra("recievedRandomToken") != null) {
                    // The device accepted the token, so the spectrum request is written next.
                    // isMcs002 uses the short command table.
                    byte[] data;
                    if (isMcs002) {
                        data = hexToBytes(globals.getShortCommandCode("getSingleFFT", fwVersion));
                    } else {
                        data = hexToBytes(globals.getCommandCode("getSingleFFT", fwVersion));
                    }
                    writeCharacteristic.setValue(data);
                    bluetoothService.writeCharacteristic(writeCharacteristic);

                } else if (intent.getStringExtra("rawSingleFFT") != null) {
                    fftInProgress = false;
                    MeasureStore measure = new MeasureStore(getBaseContext());
                    measure.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null, null, intent.getStringExtra("rawSingleFFT"), "fft");
                    WegnologyUploader.getInstance().checkVersionAndSend();

                    bluetoothService.disconnect();
                    bluetoothService.closeGatt();
                    LocalBroadcastManager.getInstance(vibmeasure.this).unregisterReceiver(gattReceiver);
                    unbindService(serviceConnection);

                    results = parseRawFft(intent.getStringExtra("rawSingleFFT"));

                    try {
                        deviceSettings.put("rawSingleFFT", intent.getStringExtra("rawSingleFFT"));
                        updateChart();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("getMinutelyMem") != null) {
                    try {
                        JSONObject message = new JSONObject();
                        message.put("type", "Measure");
                        String measurement;
                        if (isMcs002) {
                            measurement = "generic";
                        } else if (globals.getVersionTier(fwVersion) == 3) {
                            measurement = "minutely";
                        } else {
                            measurement = "minutely2";
                        }
                        message.put("deviceId", deviceId);
                        message.put("deviceName", "");

                        // substring(6, length) keeps everything after the sixth character. A
                        // 20-character extra leaves 14 characters, and an extra shorter than 6
                        // characters throws, which the catch below absorbs.
                        String rawMinutely = intent.getStringExtra("getMinutelyMem").substring(6, intent.getStringExtra("getMinutelyMem").length());
                        MeasureStore measure = new MeasureStore(getBaseContext());
                        measure.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null, null, rawMinutely, measurement);

                        deviceSettings.put("rawMinutely", rawMinutely);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("getHourlyMem") != null) {
                    try {
                        Log.e("BEFORE", "BEFORE: " + intent.getStringExtra("getHourlyMem"));
                        String rawHourly = intent.getStringExtra("getHourlyMem").substring(6, intent.getStringExtra("getHourlyMem").length());

                        Log.e("AFTER", "AFTER: " + rawHourly);
                        MeasureStore measure = new MeasureStore(getBaseContext());
                        measure.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null, null, rawHourly, "hourly");

                        deviceSettings.put("rawHourly", rawHourly);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (intent.getStringExtra("getFFTMem") != null) {
                    try {
                        fftInProgress = false;

                        String rawMinutely = intent.getStringExtra("getFFTMem");
                        MeasureStore measure = new MeasureStore(getBaseContext());
                        String measurement = "advanced";
                        if (isMcs002) {
                            measurement = "advancedGeneric";
                            // copyOfRange keeps bytes 0–6150, 6151 bytes in total. It pads with
                            // zero bytes if the record is shorter and drops anything beyond.
                            byte[] rawMinutelyBytes = Arrays.copyOfRange(hexToBytes(rawMinutely), 0, 6151);

                            // All five formatters use the same `now` in GMT, so the date and time
                            // fields match each other. Each one produces two digits.
                            SimpleDateFormat sdfDay = new SimpleDateFormat("yy");
                            sdfDay.setTimeZone(TimeZone.getTimeZone("gmt"));
                            Date now = new Date();
                            String year = sdfDay.format(now);

                            SimpleDateFormat sdfMonth = new SimpleDateFormat("MM");
                            sdfMonth.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String month = sdfMonth.format(now);

                            SimpleDateFormat sdfHourly = new SimpleDateFormat("dd");
                            sdfHourly.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String day = sdfHourly.format(now);

                            SimpleDateFormat sdfHour = new SimpleDateFormat("HH");
                            sdfHour.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String hour = sdfHour.format(now);

                            SimpleDateFormat sdfMinute = new SimpleDateFormat("mm");
                            sdfMinute.setTimeZone(TimeZone.getTimeZone("gmt"));
                            String minute = sdfMinute.format(now);

                            // Re-encode as hex and append a GMT timestamp (ddMMyyHHmm)
                            StringBuilder sb = new StringBuilder(rawMinutelyBytes.length * 2);
                            for (byte b : rawMinutelyBytes)
                                sb.append(String.format("%02x", b));
                            // 6151 bytes re-encode to 12302 lowercase hex characters. Adding "00"
                            // and the ten timestamp digits gives 12314 characters, and that
                            // stamped string is what gets stored and saved as rawSingleFFT.
                            rawMinutely = sb.toString() + "00" + day + month + year + hour + minute;

                        }
                        measure.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null, null, rawMinutely, measurement);
                        deviceSettings.put("rawSingleFFT", rawMinutely);

                        WegnologyUploader.getInstance().checkVersionAndSend();

                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                        LocalBroadcastManager.getInstance(vibmeasure.this).unregisterReceiver(gattReceiver);
                        unbindService(serviceConnection);

                        // The parser receives the unmodified extra, not the stamped string saved
                        // above. parseMinutelyData reads bytes up to 6151 and parseHourlyData up
                        // to 6208.
                        if (isMcs002) {
                            results = parseMinutelyData(intent.getStringExtra("getFFTMem"));
                        } else {
                            results = parseHourlyData(intent.getStringExtra("getFFTMem"));
                        }
                        updateChart();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                // Waits 300 ms on the main thread before sending the first command after
                // notifications are enabled.
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // measure() clears idle, and this sets it again. The command sequence therefore
                // starts once per measure() press, even if notifications are reported again.
                if (!idle) {
                    idle = true;
                    byte[] data;

                    startPingTimer();
                    spinnerText.setText(R.string.vibmeasure_measuring);
                    // isMcs002 devices and any firmware tier other than 0 go through the token
                    // exchange first. Tier 0 devices that are not isMcs002 get getSingleFFT
                    // immediately.
                    if (isMcs002) {
                        requestRandomToken();
                    }
                    else if (globals.getVersionTier(fwVersion) != 0) {
                        requestRandomToken();
                    } else {
                        data = hexToBytes(globals.getCommandCode("getSingleFFT", fwVersion));
                        writeCharacteristic.setValue(data);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                    }
                }
            }
        }
    };

    /**
     * Writes the getRandomToken command, whose reply comes back as the "randomToken" extra. It
     * requires writeCharacteristic to have been found by discoverCharacteristics.
     */
    public void requestRandomToken() {
        byte[] data;
        if (isMcs002) {
            data = hexToBytes(globals.getShortCommandCode("getRandomToken", fwVersion));
        } else {
            data = hexToBytes(globals.getCommandCode("getRandomToken", fwVersion));
        }
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * True while no measurement is starting. measure() sets it false, and the first
     * NOTIFICATIONS_AVAILABLE event sets it true again.
     */
    boolean idle = true;

    /**
     * Scans every characteristic of every service for two fixed UUIDs. UUID.fromString ignores
     * letter case, so the differently cased literals still compare by value. If a UUID appears
     * more than once, the last match wins.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null)
            return;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                gattCharacteristic.getProperties();
                //Write UUID
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                    globals.handleCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                //Notification UUID
                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notificationCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Enabling notifications here is what eventually produces the
                    // NOTIFICATIONS_AVAILABLE broadcast that starts the commands.
                    bluetoothService.setCharacteristicNotification(notificationCharacteristic, true);


                }
            }
        }
    }

    /**
     * Starts a measurement: it shows the spinner, resets the reconnect counter, binds the service
     * (creating it if needed) and registers the receiver. If a service is already held it connects
     * now. Otherwise onServiceConnected does the connect.
     */
    public void measure(View view) {
        idle = false;
        spinner.setVisibility(View.VISIBLE);
        spinnerText.setVisibility(View.VISIBLE);
        spinnerText.setText(R.string.vibmeasure_connecting);
        connectAttempts = 0;
        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        LocalBroadcastManager.getInstance(vibmeasure.this).registerReceiver(gattReceiver, createGattFilter());
        if (bluetoothService != null) {
            final boolean result = bluetoothService.connect(deviceAddress);
            Log.d("connection", "Connect request result=" + result);
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to LocalBinder to get the bluetooth service. If initialize()
            // fails, the activity is finished.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                finish();
            }
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the reference when the service process goes away, so the null checks
            // elsewhere apply.
            bluetoothService = null;
        }
    };

    /**
     * Turns each pair of hex digits into one byte, high nibble first. For example, "0aff" gives
     * {0x0A, (byte)0xFF}, that is {10, -1}. An odd-length string throws
     * StringIndexOutOfBoundsException on its last character.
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


    /**
     * Layout for tier 0–2 records: bytes 8–10 hold a big-endian 24-bit range, and byte 11 holds
     * the scale selector. Three 2060-byte blocks start at 40, 2100 and 4160 for axial, radial y
     * and radial x. Each block stores a big-endian byte count at offsets 1–2, followed by that
     * many sample bytes from offset 3.
     */
    public JSONObject parseRawFft(String data) {
        byte[] byteArray = hexToBytes(data);
        try {
            // For example, bytes 0x00 0x27 0x10 give 10000, which becomes 100.0 after the division
            // below.
            float range = (byteArray[8] & 0xff) << 16 |
                    (byteArray[9] & 0xff) << 8 |
                    (byteArray[10] & 0xff);
            range = range / 100;
            // Reads as a signed byte, but only the values 4, 8 and 12 are tested below.
            int temp = byteArray[11];


            //Axial
            JSONArray axialRaw = new JSONArray();
            JSONArray radialyRaw = new JSONArray();
            JSONArray radialxRaw = new JSONArray();

            byte[] axialByte = Arrays.copyOfRange(byteArray, 40, 2100);

            // Block length in bytes: offset 1 is the high byte and offset 2 the low byte. For
            // example, 0x08 0x00 gives 2048 bytes, which is 1024 samples.
            int dados = ((axialByte[2] & 0xff) | ((axialByte[1] & 0xff) << 8));

            axialByte = Arrays.copyOfRange(byteArray, 43, dados + 43);

            for (int i = 0; i < dados / 2; i++) {
                // Each sample is an unsigned little-endian 16-bit value, so it ranges from 0 to
                // 65535.
                int x = (axialByte[i * 2] & 0xff | (axialByte[i * 2 + 1] & 0xff) << 8);
                axialRaw.put(x);
            }

            //Radial y
            byte[] radialyByte = Arrays.copyOfRange(byteArray, 2100, 4160);
            dados = ((radialyByte[2] & 0xff) | ((radialyByte[1] & 0xff) << 8));

            radialyByte = Arrays.copyOfRange(byteArray, 2103, dados + 2103);


            for (int i = 0; i < dados / 2; i++) {
                int x = (radialyByte[i * 2] & 0xff | (radialyByte[i * 2 + 1] & 0xff) << 8);
                radialyRaw.put(x);
            }

            //Radial x
            byte[] radialxByte = Arrays.copyOfRange(byteArray, 4160, 6220);
            dados = ((radialxByte[2] & 0xff) | ((radialxByte[1] & 0xff) << 8));

            radialxByte = Arrays.copyOfRange(byteArray, 4163, dados + 4163);

            for (int i = 0; i < dados / 2; i++) {
                int x = (radialxByte[i * 2] & 0xff | (radialxByte[i * 2 + 1] & 0xff) << 8);
                radialxRaw.put(x);
            }
            // Selector mapping: 4 gives 16, 8 gives 4, 12 gives 8, and any other value, including
            // 0, keeps 2.
            int accelValue = 2;
            if (temp == 4) {
                accelValue = 16;
            } else if (temp == 8) {
                accelValue = 4;

            } else if (temp == 12) {
                accelValue = 8;
            }


            // For example, accelValue 2 gives 2·9810/32768 ≈ 0.59875, and 16 gives ≈ 4.79. With
            // range 100, fs = 100/2048 ≈ 0.0488, and point i sits at frequency fs·i.
            double ganho = accelValue * 9810.0F / 32768.0F;
            double fs = range / 2048;

            JSONArray axial = new JSONArray();

            for (int i = 0; i < axialRaw.length(); i++) {
                JSONObject point = new JSONObject();
                point.put("frequency", (fs * i));
                double velocity = axialRaw.getInt(i) * ganho;
                // Divides the scaled sample by 2π·f. At i = 0, f is 0, so 1 is used in its place.
                // For example, sample 1000, gain 0.59875 and f = 5 give 598.75 / 31.416 ≈ 19.06.
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                axial.put(point);
            }


            // Drops the first ten points (bins 0–9) before the RMS and the chart, so the data
            // starts at fs·10. If an array has fewer than ten points, JSONArray.remove returns
            // null for missing indexes, and the array simply ends up empty.
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);

            //Compute RMS value (mmS)
            xRms = computeRms(axial);

            JSONArray plotdata = new JSONArray();
            JSONObject point;

            for (int i = 0; i < radialyRaw.length(); i++) {
                point = new JSONObject();

                point.put("frequency", (fs * i));
                double velocity = radialyRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                plotdata.put(point);
            }

            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);

            //Compute RMS value (mmS)
            yRms = computeRms(plotdata);

            JSONArray plotData2 = new JSONArray();

            for (int i = 0; i < radialxRaw.length(); i++) {
                point = new JSONObject();

                point.put("frequency", (fs * i));
                double velocity = radialxRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                plotData2.put(point);
            }

            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);

            //Compute RMS value (mmS)
            zRms = computeRms(plotData2);

            // Builds a new object each time, so values from an earlier record never mix in. The
            // same object is stored in the field and also returned.
            results = new JSONObject();
            results.put("axial", axial);
            results.put("radialy", plotdata);
            results.put("radialx", plotData2);
            results.put("Xrms", xRms);
            results.put("Yrms", yRms);
            results.put("Zrms", zRms);

            String rms = "";

            // Formats the selected axis's RMS with the default locale: six decimals for imperial,
            // two for metric. An unrecognised fftVariable leaves the label blank.
            switch (fftVariable) {
                case "axial":
                    if (isImperial) {
                        rms = String.format("%.6f", xRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", xRms) + " " + getString(R.string.mms);
                    }
                    break;
                case "radialx":
                    if (isImperial) {
                        rms = String.format("%.6f", zRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", zRms) + " " + getString(R.string.mms);
                    }
                    break;
                case "radialy":
                    if (isImperial) {
                        rms = String.format("%.6f", yRms) + " " + getString(R.string.ins);

                    } else {
                        rms = String.format("%.2f", yRms) + " " + getString(R.string.mms);

                    }
                    break;
            }
            rmsText.setText(rms);
            // This record type has no acceleration values, so the acceleration label is cleared.
            accelRmsText.setText("");
            return results;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Layout for isMcs002 spectra: three fixed 2048-byte blocks at 3, 2051 and 4099, with 1024
     * little-endian samples each. The range is a little-endian 32-bit value at bytes 6147–6150,
     * and the scale selector is byte 6151. The RMS and acceleration values come from rawMinutely,
     * not from the spectrum.
     */
    public JSONObject parseMinutelyData(String data) {
        byte[] byteArray = hexToBytes(data);
        String rms = "";
        String accel = "";
        try {
            // Missing rawMinutely throws JSONException here, which ends the method and returns
            // null.
            String minuteRaw = deviceSettings.getString("rawMinutely");
            byte[] rawMinute = hexToBytes(minuteRaw);

            float range = (byteArray[6150] & 0xff) << 24 |
                    (byteArray[6149] & 0xff) << 16 |
                    (byteArray[6148] & 0xff) << 8 |
                    (byteArray[6147] & 0xff);
            range = range / 100;
            int temp = byteArray[6151];


            //Axial
            JSONArray axialRaw = new JSONArray();
            JSONArray radialyRaw = new JSONArray();
            JSONArray radialxRaw = new JSONArray();

            byte[] axialByte = Arrays.copyOfRange(byteArray, 3, 2051);

            // The fixed block length of 2048 bytes is also used as the loop bound for the two
            // radial blocks, since all three are the same size.
            int dados = axialByte.length;
            for (int i = 0; i < dados / 2; i++) {
                int x = (axialByte[i * 2] & 0xff | (axialByte[i * 2 + 1] & 0xff) << 8);
                axialRaw.put(x);
            }

            //Radial y
            byte[] radialyByte = Arrays.copyOfRange(byteArray, 2051, 4099);


            for (int i = 0; i < dados / 2; i++) {
                int x = (radialyByte[i * 2] & 0xff | (radialyByte[i * 2 + 1] & 0xff) << 8);
                radialyRaw.put(x);
            }

            //Radial x
            byte[] radialxByte = Arrays.copyOfRange(byteArray, 4099, 6147);

            for (int i = 0; i < dados / 2; i++) {
                int x = (radialxByte[i * 2] & 0xff | (radialxByte[i * 2 + 1] & 0xff) << 8);
                radialxRaw.put(x);
            }
            int accelValue = 2;
            if (temp == 4) {
                accelValue = 16;
            } else if (temp == 8) {
                accelValue = 4;

            } else if (temp == 12) {
                accelValue = 8;
            }


            double ganho = accelValue * 9810.0F / 32768.0F;
            double fs = range / 2048;

            JSONArray axial = new JSONArray();

            for (int i = 0; i < axialRaw.length(); i++) {
                JSONObject point = new JSONObject();
                point.put("frequency", (fs * i));
                double velocity = axialRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;

                }
                point.put("amplitude", ampl);

                axial.put(point);
            }


            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);

            //RMS value (mmS) from the minutely record
            xRms = ((rawMinute[12] & 0xff) << 8 | (rawMinute[11] & 0xff)) * 650 / 65535.0F;
            if (isImperial) {
                xRms = xRms / 25.4f;
            }
            // Scaled by 11.3137/65535, so the largest raw value, 65535, gives 11.3137, shown later
            // with a " g" suffix.
            xAccel = ((rawMinute[6] & 0xff) << 8 | (rawMinute[5] & 0xff)) * 11.3137 / 65535.0;

            JSONArray plotdata = new JSONArray();
            JSONObject point;

            for (int i = 0; i < radialyRaw.length(); i++) {
                point = new JSONObject();

                point.put("frequency", (fs * i));
                double velocity = radialyRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                plotdata.put(point);
            }

            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);

            //RMS value (mmS) from the minutely record
            yRms = ((rawMinute[14] & 0xff) << 8 | (rawMinute[13] & 0xff)) * 650 / 65535.0F;
            if (isImperial) {
                yRms = yRms / 25.4f;
            }
            yAccel = ((rawMinute[8] & 0xff) << 8 | (rawMinute[7] & 0xff)) * 11.3137 / 65535.0;


            JSONArray plotData2 = new JSONArray();

            for (int i = 0; i < radialxRaw.length(); i++) {
                point = new JSONObject();

                point.put("frequency", (fs * i));
                double velocity = radialxRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                plotData2.put(point);
            }

            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);

            //RMS value (mmS) from the minutely record
            zRms = ((rawMinute[16] & 0xff) << 8 | (rawMinute[15] & 0xff)) * 650 / 65535.0F;
            if (isImperial) {
                zRms = zRms / 25.4f;
            }
            zAccel = ((rawMinute[10] & 0xff) << 8 | (rawMinute[9] & 0xff)) * 11.3137 / 65535.0;


            // Unlike parseHourlyData, the acceleration values are not stored in results; they only
            // reach the label.
            results = new JSONObject();
            results.put("axial", axial);
            results.put("radialy", plotdata);
            results.put("radialx", plotData2);
            results.put("Xrms", xRms);
            results.put("Yrms", yRms);
            results.put("Zrms", zRms);

            switch (fftVariable) {
                case "axial":
                    if (isImperial) {
                        rms = String.format("%.6f", xRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", xRms) + " " + getString(R.string.mms);
                    }
                    // Each axis case also sets the acceleration label with two decimals and " g",
                    // whatever the unit system.
                    accel = String.format("%.2f", xAccel) + " g";
                    break;
                case "radialx":
                    if (isImperial) {
                        rms = String.format("%.6f", zRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", zRms) + " " + getString(R.string.mms);
                    }
                    accel = String.format("%.2f", zAccel) + " g";
                    break;
                case "radialy":

                    if (isImperial) {
                        rms = String.format("%.6f", yRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", yRms) + " " + getString(R.string.mms);

                    }
                    accel = String.format("%.2f", yAccel) + " g";
                    break;
            }
            rmsText.setText(rms);
            accelRmsText.setText(accel);

            return results;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Uses the same three 2048-byte spectrum blocks as parseMinutelyData. The range is
     * little-endian at bytes 6204–6207 and the selector is byte 6208. The RMS and acceleration
     * come from single bytes of rawHourly.
     */
    public JSONObject parseHourlyData(String data) {
        byte[] byteArray = hexToBytes(data);
        String rms = "";
        String accel = "";
        try {
            // Missing rawHourly throws JSONException here, so the method returns null.
            String hourlyRaw = deviceSettings.getString("rawHourly");
            byte[] rawHourly = hexToBytes(hourlyRaw);
            float range = (byteArray[6207] & 0xff) << 24 |
                    (byteArray[6206] & 0xff) << 16 |
                    (byteArray[6205] & 0xff) << 8 |
                    (byteArray[6204] & 0xff);
            range = range / 100;
            int temp = byteArray[6208];


            //Axial
            JSONArray axialRaw = new JSONArray();
            JSONArray radialyRaw = new JSONArray();
            JSONArray radialxRaw = new JSONArray();

            byte[] axialByte = Arrays.copyOfRange(byteArray, 3, 2051);

            int dados = axialByte.length;
            for (int i = 0; i < dados / 2; i++) {
                int x = (axialByte[i * 2] & 0xff | (axialByte[i * 2 + 1] & 0xff) << 8);
                axialRaw.put(x);
            }

            //Radial y
            byte[] radialyByte = Arrays.copyOfRange(byteArray, 2051, 4099);


            for (int i = 0; i < dados / 2; i++) {
                int x = (radialyByte[i * 2] & 0xff | (radialyByte[i * 2 + 1] & 0xff) << 8);
                radialyRaw.put(x);
            }

            //Radial x
            byte[] radialxByte = Arrays.copyOfRange(byteArray, 4099, 6147);

            for (int i = 0; i < dados / 2; i++) {
                int x = (radialxByte[i * 2] & 0xff | (radialxByte[i * 2 + 1] & 0xff) << 8);
                radialxRaw.put(x);
            }
            int accelValue = 2;
            if (temp == 4) {
                accelValue = 16;
            } else if (temp == 8) {
                accelValue = 4;

            } else if (temp == 12) {
                accelValue = 8;
            }


            double ganho = accelValue * 9810.0F / 32768.0F;
            double fs = range / 2048;

            JSONArray axial = new JSONArray();

            for (int i = 0; i < axialRaw.length(); i++) {
                JSONObject point = new JSONObject();
                point.put("frequency", (fs * i));
                double velocity = axialRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;

                }
                point.put("amplitude", ampl);

                axial.put(point);
            }


            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);
            axial.remove(0);

            //RMS value (mmS) from the hourly record
            xRms = (rawHourly[8] & 0xff) * 35.0F / 255.0F;
            if (isImperial) {
                xRms = xRms / 25.4f;

            }
            // One byte scaled by 11.31/255, so 255 gives 11.31.
            xAccel = (rawHourly[5] & 0xff) * 11.31F / 255.0F;

            JSONArray plotdata = new JSONArray();
            JSONObject point;

            for (int i = 0; i < radialyRaw.length(); i++) {
                point = new JSONObject();

                point.put("frequency", (fs * i));
                double velocity = radialyRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                plotdata.put(point);
            }

            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);
            plotdata.remove(0);

            //RMS value (mmS) from the hourly record
            yRms = (rawHourly[9] & 0xff) * 35.0F / 255.0F;
            if (isImperial) {
                yRms = yRms / 25.4f;
            }
            yAccel = (rawHourly[6] & 0xff) * 11.31F / 255.0F;


            JSONArray plotData2 = new JSONArray();

            for (int i = 0; i < radialxRaw.length(); i++) {
                point = new JSONObject();

                point.put("frequency", (fs * i));
                double velocity = radialxRaw.getInt(i) * ganho;
                double ampl = (velocity / (((fs * i) != 0 ? (fs * i) : 1) * 2 * Math.PI));
                if (isImperial) {
                    ampl = ampl / 25.4f;
                }
                point.put("amplitude", ampl);

                plotData2.put(point);
            }

            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);
            plotData2.remove(0);

            //RMS value (mmS) from the hourly record
            zRms = (rawHourly[10] & 0xff) * 35.0F / 255.0F;
            if (isImperial) {
                zRms = zRms / 25.4f;
            }
            zAccel = (rawHourly[7] & 0xff) * 11.31F / 255.0F;


            results = new JSONObject();
            results.put("axial", axial);
            results.put("radialy", plotdata);
            results.put("radialx", plotData2);
            results.put("Xrms", xRms);
            results.put("Yrms", yRms);
            results.put("Zrms", zRms);
            // Only this parser adds AXrms/AYrms/AZrms to results, in the same crossed axis order
            // as the RMS keys.
            results.put("AXrms", xAccel);
            results.put("AYrms", yAccel);
            results.put("AZrms", zAccel);

            switch (fftVariable) {
                case "axial":

                    if (isImperial) {
                        rms = String.format("%.6f", xRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", xRms) + " " + getString(R.string.mms);
                    }
                    accel = String.format("%.2f", xAccel) + " g";
                    break;
                case "radialx":
                    if (isImperial) {
                        rms = String.format("%.6f", zRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", zRms) + " " + getString(R.string.mms);
                    }
                    accel = String.format("%.2f", zAccel) + " g";
                    break;
                case "radialy":
                    if (isImperial) {
                        rms = String.format("%.6f", yRms) + " " + getString(R.string.ins);
                    } else {
                        rms = String.format("%.2f", yRms) + " " + getString(R.string.mms);
                    }
                    accel = String.format("%.2f", yAccel) + " g";
                    break;
            }
            rmsText.setText(rms);
            accelRmsText.setText(accel);

            return results;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Scans for the highest amplitude, and on a tie the first point wins. Because ampl starts at
     * 0, an empty array or one without a positive amplitude returns frequency "" and amplitude 0.
     * Amplitudes pass through Float, so they lose double precision.
     */
    public JSONObject findPeak(JSONArray data) {
        String freq = "";
        float ampl = 0;
        try {
            for (int i = 0; i < data.length(); i++) {
                JSONObject point = data.getJSONObject(i);
                float amp = Float.parseFloat(point.getString("amplitude"));
                if (ampl < amp) {
                    ampl = amp;
                    freq = point.getString("frequency");
                }
            }

            JSONObject report = new JSONObject();
            report.put("frequency", freq);
            report.put("amplitude", ampl);
            return report;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Square root of the sum of squared amplitudes, divided by √2. For example, amplitudes 3 and 4
     * give √25 / 1.414 ≈ 3.536, and an empty array gives 0. Every point must have a numeric
     * "amplitude" and "frequency", or JSONException is thrown.
     */
    public double computeRms(JSONArray fftPoints) throws JSONException {
        double rmsVal = 0;

        for (int i = 0; i < fftPoints.length(); i++) {
            JSONObject point = fftPoints.getJSONObject(i);

            double amp = point.getDouble("amplitude");
            point.getDouble("frequency");

            rmsVal = rmsVal + amp * amp;
        }

        rmsVal = Math.sqrt(rmsVal) / Math.sqrt(2);
        return rmsVal;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar's home button runs the same teardown and navigation as the back key.
            case android.R.id.home:
                this.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vibmeasuremenu, menu);
        return true;
    }

    /**
     * Builds a task that, on the main thread through handler, writes getFwVersion using the full
     * command table. It does nothing while fftInProgress is set or before the write characteristic
     * is known. Its reply arrives as the fwVersion extra.
     */
    public void startPingTimer() {
        TimerTask pingTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Ping VibMeasure", "bluetooth");
                        if (fftInProgress) {
                            return;
                        }

                        if (writeCharacteristic == null) {
                            return;
                        }

                        byte[] data = hexToBytes(globals.getCommandCode("getFwVersion", ""));
                        writeCharacteristic.setValue(data);
                        bluetoothService.writeCharacteristic(writeCharacteristic);

                    }
                });
            }
        };
    }


    /**
     * Created during field initialisation on the thread constructing the activity, the main
     * thread. Runnables posted to it can therefore touch views and GATT objects.
     */
    final Handler handler = new Handler();

    /**
     * exportCsv does nothing at all unless this returns true.
     */
    public boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state));
    }

    /**
     * Requires results to be set. An unrecognised fftVariable leaves data as an empty array, which
     * produces an empty chart. The selected points are also saved as fftPoints in deviceSettings.
     */
    public void updateChart() throws JSONException {
        JSONArray data = new JSONArray();
        switch (fftVariable) {
            case "axial":
                data = results.getJSONArray("axial");
                break;
            case "radialx":
                data = results.getJSONArray("radialx");
                break;
            case "radialy":
                data = results.getJSONArray("radialy");
                break;
        }
        deviceSettings.put("fftPoints", data);

        List<Entry> plot = new ArrayList<>();
        for (int i = 0; i < data.length(); i++) {
            // Values pass through their JSON string form, which always uses "." for decimals, so
            // parseFloat does not depend on locale.
            float frequency = Float.parseFloat(data.getJSONObject(i).getString("frequency"));
            float amplitude = Float.parseFloat(data.getJSONObject(i).getString("amplitude"));
            plot.add(new Entry(frequency, amplitude));
        }
        LineDataSet dataSet = new LineDataSet(plot, "Plot");
        dataSet.setDrawValues(false);
        dataSet.setDrawCircles(false);
        dataSet.setColor(Color.WHITE);
        dataSet.setValueTextColor(Color.WHITE);
        dataSet.setDrawFilled(true);
        dataSet.setFillAlpha(30);
        dataSet.setDrawHighlightIndicators(false);
        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(dataSet);

        LineData lineData = new LineData(dataSets);
        chart.setData(lineData);

        // findPeak returns frequency "" for an empty array, and getDouble on that throws a
        // JSONException that propagates out of this method.
        JSONObject peak = findPeak(data);
        double pAmplitude = peak.getDouble("amplitude");
        double pFrequency = peak.getDouble("frequency");

        String units = getString(R.string.mms);
        String amplitudePeak = String.format("%.2f", pAmplitude);
        if (isImperial) {
            units = getString(R.string.ins);
            amplitudePeak = String.format("%.6f", pAmplitude);
        }
        // For example, a peak of 19.0591 at 24.4140625 Hz shows "19.06 mm/s" as metric and
        // "Frequency: 24.4 Hz", with units and labels taken from string resources.
        String frequencyPeak = String.format("%.1f", pFrequency);
        String frequencyLabel = getString(R.string.vibmeasure_frequency);

        amplitudeText = amplitudePeak + " " + units;
        frequencyText = frequencyLabel + ": " + frequencyPeak + " Hz";

        chart.invalidate();
        Log.e("REFRESH", "REFRESH");

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);
        // isNull is also true for a missing key, so temperature is only updated once a minutely
        // record exists. For devices other than isMcs002, this path also needs getMotorData1 and
        // getMotorData3, or JSONException propagates.
        if (!deviceSettings.isNull("rawMinutely")) {
            if (isMcs002) {
                updateTemperature("","","");
            }
            else {
                byte[] signals1 = hexToBytes(deviceSettings.getString("getMotorData1"));
                byte[] signals3 = hexToBytes(deviceSettings.getString("getMotorData3"));
                // The frame code is big-endian bytes 8–9 of the first motor-data record, for
                // example 0x01 0x2C gives "300". Frequency and polarity are single unsigned bytes
                // 3 and 4 of the third.
                String frame = String.valueOf(((signals1[8] & 0xff) << 8 | (signals1[9] & 0xff)));
                String frequency = String.valueOf(signals3[3] & 0xff);
                String polarity = String.valueOf(signals3[4] & 0xff);
                updateTemperature(polarity,frame,frequency);
            }
        }
        if (!deviceSettings.isNull("rawHourly")) {
            byte[] hourlyData = hexToBytes(deviceSettings.getString("rawHourly"));
            // Little-endian bytes 11–12 of the hourly record in tenths. For example, 0x4A 0x0E
            // gives 3658, then 365.8, shown as "366".
            float rawSpeed = (hourlyData[11] & 0xff | (hourlyData[12] & 0xff) << 8);
            rawSpeed = rawSpeed / 10.0f;
            sensorData.put("speed", String.format("%.0f",rawSpeed));
        }
        updateListAdapter();
    }


    /**
     * Writes the CSV from the results field rather than the report argument. The header has nine
     * columns: three RMS values, then amplitude/frequency pairs for axial, radial x and radial y.
     */
    public void exportCsv(JSONObject report) {
        if (isExternalStorageMounted()) {
            try {
                JSONArray axial = results.getJSONArray("axial");
                JSONArray radialy = results.getJSONArray("radialy");
                JSONArray radialx = results.getJSONArray("radialx");

                String reportString = getString(R.string.vibmeasure_axialrms) + "," + getString(R.string.vibmeasure_radialxrms) + "," + getString(R.string.vibmeasure_radialyrms) + "," + getString(R.string.vibmeasure_axial_amplitude) + "," + getString(R.string.vibmeasure_axial_frequency) + "," + getString(R.string.vibmeasure_radialx_amplitude) + "," + getString(R.string.vibmeasure_radialx_frequency) + "," + getString(R.string.vibmeasure_radialy_amplitude) + "," + getString(R.string.vibmeasure_radialy_frequency);

                if (isImperial) {
                    reportString = getString(R.string.vibmeasure_axialrms_imperial) + "," + getString(R.string.vibmeasure_radialxrms_imperial) + "," + getString(R.string.vibmeasure_radialyrms_imperial) + "," + getString(R.string.vibmeasure_axial_amplitude_imperial) + "," + getString(R.string.vibmeasure_axial_frequency) + "," + getString(R.string.vibmeasure_radialx_amplitude_imperial) + "," + getString(R.string.vibmeasure_radialx_frequency) + "," + getString(R.string.vibmeasure_radialy_amplitude_imperial) + "," + getString(R.string.vibmeasure_radialy_frequency);
                }

                String newLine;
                // One row per axial point, and radialx and radialy are read at the same index. If
                // either is shorter, getJSONObject throws, the outer catch ends the export, and no
                // file or e-mail is produced.
                for (int i = 0; i < axial.length(); i++) {

                    newLine = "";
                    if (i == 0) {
                        // Only the first row carries the RMS values, in header order: Xrms
                        // (axial), Zrms (radial x), Yrms (radial y). Later rows start with three
                        // empty cells to keep the columns aligned.
                        newLine = newLine + results.getString("Xrms") + "," + results.getString("Zrms") + "," + results.getString("Yrms") + ",";
                    } else {
                        newLine = newLine + "," + "," + ",";
                    }

                    newLine = newLine + axial.getJSONObject(i).getString("amplitude") + "," + axial.getJSONObject(i).getString("frequency") + "," + radialx.getJSONObject(i).getString("amplitude") + "," + radialx.getJSONObject(i).getString("frequency") + "," + radialy.getJSONObject(i).getString("amplitude") + "," + radialy.getJSONObject(i).getString("frequency");

                    reportString = reportString + "\n" + newLine;
                }
                // Always the same file name in the external cache directory, so each export
                // replaces the previous file.
                File file = new File(this.getExternalCacheDir(), "fft.csv");
                FileOutputStream fOut = new FileOutputStream(file);
                OutputStreamWriter osw = new OutputStreamWriter(fOut);
                osw.append(reportString + "\n\n");

                osw.close();
                fOut.flush();
                fOut.close();


                Intent emailIntent = null;
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

                } else {
                    emailIntent = new Intent(Intent.ACTION_SEND);
                    Uri uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
                    emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

                }
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                    emailIntent.setData(Uri.parse("mailto:"));
                } else {
                    emailIntent.setType("message/rfc822");
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, "FFT Report");
                emailIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.vibmeasure_emailbody));
                try {
                    // If no app can handle the intent, the exception is logged and the spinner's
                    // visibility is left as it was.
                    startActivity(Intent.createChooser(emailIntent, ""));
                    spinner.setVisibility(View.INVISIBLE);

                } catch (ActivityNotFoundException ex) {
                    ex.printStackTrace();
                    Log.e("Sem emails ", "man :(");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses both readings before the try block, so a non-numeric string throws
     * NumberFormatException to the caller. isMcs002 returns cju directly. Otherwise a motor-table
     * row matching frame, frequency and polarity, together with a zero signal byte, selects the
     * corrected formula, and any other case falls back to cju.
     */
    public String resolveTemperature(String polarity, String frame, String frequency, String t_cju, String t_cjv) {
        float cju = Float.parseFloat(t_cju);
        float cjv = Float.parseFloat(t_cjv);
        try {
            if (isMcs002) {
                return String.format("%.1f", cju);
            }
            JSONArray motorPerformance = new JSONArray(globals.getMotorPerformanceTable());
            JSONArray selected_performance = new JSONArray();
            for (int i = 0; i < motorPerformance.length(); i++) {
                JSONObject motor = motorPerformance.getJSONObject(i);
                if (motor.getString("frame").equals(frame) && motor.getString("frequency").equals(frequency) && motor.getString("polarity").equals(polarity)) {
                    selected_performance.put(motor);
                }
            }
            byte signalsBytes;
            String fwVersion = deviceSettings.getString("fwVersion");

            int tier = globals.getVersionTier(fwVersion);
            // The signal byte comes from getMotorData1 byte 23 for tiers 0–2 and from
            // getMotorData3 byte 10 for the others. A missing record throws JSONException, which
            // falls back to cju.
            if (tier == 0 || tier == 1 || tier == 2) {
                byte[] signals = hexToBytes(deviceSettings.getString("getMotorData1"));
                signalsBytes = signals[23];
            } else {
                byte[] signals = hexToBytes(deviceSettings.getString("getMotorData3"));
                signalsBytes = signals[10];
            }

            if (selected_performance.length() != 0 && signalsBytes == 0) {
                float U = Float.parseFloat(selected_performance.getJSONObject(0).getString("U"));
                float Usup = Float.parseFloat(selected_performance.getJSONObject(0).getString("Usup"));
                // Uses only the first matching row. For example, cju 40, cjv 50, U 0.5 and Usup 2
                // give (40 − (0.5·10 + 50)) / 2 + 40 = 32.5.
                float temp_final = (cju - (U * (cjv - cju) + cjv)) / Usup + cju;
                Log.e("temp", "temp: " + String.format("%.1f", temp_final));

                return String.format("%.1f", temp_final);
            }
            return String.format("%.1f", cju);
        } catch (JSONException e) {
            e.printStackTrace();
            return String.format("%.1f", cju);
        }
    }

    /**
     * The command code and the 32-character digest are joined before decoding, so the command code
     * must also have an even number of hex digits. The 100 ms sleep blocks the calling thread,
     * which is the main thread when called from gattReceiver.
     */
    public void sendToken(String md5Encrypted) {
        byte[] data;
        if (isMcs002) {
            data = hexToBytes(globals.getShortCommandCode("sendRandomToken", fwVersion) + md5Encrypted);
        }
        else {
            data = hexToBytes(globals.getCommandCode("sendRandomToken", fwVersion) + md5Encrypted);
        }
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads rawMinutely and stores the result under "temperature" in sensorData. Any exception
     * leaves the previous value in place.
     */
    public void updateTemperature(String polarity, String frame, String frequency) {
        try {
            String temperature = "";

            byte[] hourlyData = hexToBytes(deviceSettings.getString("rawMinutely"));
            if (isMcs002) {
                // Signed little-endian 16-bit value in tenths. For example, 0x06 0xFF gives 65286,
                // then −250, then −25.0.
                float rawTemp = (hourlyData[18] & 0xff) << 8 | (hourlyData[17] & 0xff);
                if (rawTemp >= 32768f) {
                    rawTemp = rawTemp - 65536f;
                }
                rawTemp = rawTemp / 10;
                temperature = String.format("%.1f", rawTemp);
            }
            else {
                float t_cju = (hourlyData[6] & 0xff) << 8 | (hourlyData[5] & 0xff);
                if (t_cju >= 32768f) {
                    t_cju = t_cju - 65536f;
                }
                float t_cjv = (hourlyData[8] & 0xff) << 8 | (hourlyData[7] & 0xff);
                if (t_cjv >= 32768f) {
                    t_cjv = t_cjv - 65536f;
                }

                // "%2f" sets a minimum width of 2 and keeps six decimals, so 235 tenths gives
                // "23.500000". Locale.US guarantees a "." decimal separator for parseFloat in
                // resolveTemperature.
                String t_formatted_cju = String.format(Locale.US, "%2f", (t_cju / 10));
                String t_formatted_cjv = String.format(Locale.US, "%2f", (t_cjv / 10));


                // Turns the numeric frame code into the table's frame name through
                // globals.findMotorRecord. A failed lookup throws and skips the update.
                String fullFrame = globals.findMotorRecord("code", frame).getString("frame");

                temperature = resolveTemperature(polarity, fullFrame, frequency, t_formatted_cju.replace(",", "."), t_formatted_cjv.replace(",", "."));
            }
            sensorData.put("temperature", temperature);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The three layouts must keep the row positions that the click listener in onCreate expects.
     * The four trailing empty units bring the units list up to the row count: 6, 5 or 7.
     */
    public void updateListAdapter() throws JSONException {
        ArrayList<String> name = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> units = new ArrayList<>();

        // A missing fwVersion throws JSONException out of this method before the list is built.
        int version = globals.getVersionTier(deviceSettings.getString("fwVersion"));

        if (isMcs002) {
            String temperature = "-";
            if (sensorData.has("temperature")) {
                temperature = sensorData.getString("temperature");
            }
            SharedPreferences sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
            sharedPreferences.getString("systemOfMeasurement", "METRIC");

            name.add(getString(R.string.datahistory_maximum));
            name.add(getString(R.string.vibmeasure_temperature));
            name.add(getString(R.string.vibmeasure_showvalues));
            name.add(getString(R.string.vibmeasure_unit));
            name.add(getString(R.string.vibmeasure_axis));
            name.add(getString(R.string.vibmeasure_send_email));

            data.add(amplitudeText);
            if (isImperial && sensorData.has("temperature")) {
                // The comma is replaced because the temperature string may have been formatted in
                // a locale that uses one. For example, "25,0" becomes 25.0, which converts to 77.0
                // °F.
                float temperatureValue = Float.parseFloat(temperature.replace(",","."));
                temperatureValue = (temperatureValue*9/5) + 32;

                data.add(String.format("%.1f", temperatureValue));
            }
            else {
                data.add(temperature);
            }
            data.add("");
            data.add(getString(isImperial ? R.string.ins : R.string.mms));
            data.add(variableLabel.getText().toString());
            data.add("");

            units.add(frequencyText);
            if (isImperial) {
                units.add("\u00baF");
            }
            else {
                units.add("\u00baC");
            }
        }
        else if (version == 0 || version == 1 || version == 2) {
            name.add(getString(R.string.datahistory_maximum));
            name.add(getString(R.string.vibmeasure_showvalues));
            name.add(getString(R.string.vibmeasure_unit));
            name.add(getString(R.string.vibmeasure_axis));
            name.add(getString(R.string.vibmeasure_send_email));

            data.add(amplitudeText);
            data.add("");
            data.add(getString(isImperial ? R.string.ins : R.string.mms));
            data.add(variableLabel.getText().toString());
            data.add("");
            units.add(frequencyText);
        }
        else {
            String temperature = "-";
            if (sensorData.has("temperature")) {
                temperature = sensorData.getString("temperature");
            }
            SharedPreferences sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
            sharedPreferences.getString("systemOfMeasurement", "METRIC");

            name.add(getString(R.string.datahistory_maximum));
            name.add(getString(R.string.vibmeasure_temperature));
            name.add(getString(R.string.vibmeasure_speed));
            name.add(getString(R.string.vibmeasure_showvalues));
            name.add(getString(R.string.vibmeasure_unit));
            name.add(getString(R.string.vibmeasure_axis));
            name.add(getString(R.string.vibmeasure_send_email));

            data.add(amplitudeText);
            if (isImperial && sensorData.has("temperature")) {
                float temperatureValue = Float.parseFloat(temperature.replace(",","."));
                temperatureValue = (temperatureValue*9/5) + 32;

                data.add(String.format("%.1f", temperatureValue));
            }
            else {
                data.add(temperature);
            }
            if (sensorData.has("speed")) {
                data.add(sensorData.getString("speed"));
            }
            else {
                data.add("-");
            }
            data.add("");
            data.add(getString(isImperial ? R.string.ins : R.string.mms));
            data.add(variableLabel.getText().toString());
            data.add("");

            units.add(frequencyText);
            units.add(isImperial ? "\u00baF": "\u00baC");
            // The unit shows "rpm" only once updateChart has stored a speed, matching the value
            // column's "-" fallback.
            if (sensorData.isNull("speed")) {
                units.add("");
            }
            else {
                units.add("rpm");
            }
        }
        units.add("");
        units.add("");
        units.add("");
        units.add("");
        // The adapter also receives version and isMcs002 along with the three parallel lists.
        VibMeasureAdapter adapter = new VibMeasureAdapter(this, name, data, units, version, isMcs002);
        listView.setAdapter(adapter);
    }

}
