package net.pelmevia.iot.app.SecondVersion.main.InstantMeasure;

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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.SecondGenTab;
import net.pelmevia.iot.app.SecondVersion.main_generic.sg_generic_tab;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.tab.dashboard.vibselectaxis;
import net.pelmevia.iot.app.main.tab.dashboard.vibshowvalues;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstantMeasure extends AppCompatActivity {

    /**
     * Axis shown and requested: "axial", "radialx" or "radialy", read from deviceSettings
     * "fftVariable". axisCode, plotFft and refreshMenu all switch on it, so any other value yields
     * no axis label, an empty plot and axis code "00".
     */
    String selectedAxis;
    public bluetooth bluetoothService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    String deviceAddress;
    String deviceId;
    Timer timeoutTimer;
    /**
     * True from the tap in measure until the API reply, a token error or a list tap clears it. It
     * stops a second tap from binding twice, and the disconnect handler only retries while it is
     * true.
     */
    boolean connecting = false;
    /**
     * Counts reconnect attempts within one measurement. measure resets it to 0, and the disconnect
     * handler resets it again when it gives up.
     */
    int retryCount;
    private final ServiceConnection serviceConnection;
    private final BroadcastReceiver gattReceiver;
    ListView listView;
    ProgressBar spinner;
    TextView spinnerText, rmsText, accelRmsText;
    LineChart chart;
    /**
     * Settings are kept as decimal strings because they come from deviceSettings as strings. They
     * are only turned into numbers when startMeasurement and refreshMenu call Integer.parseInt, so
     * a non-numeric value fails at that point.
     */
    String linesValue = "8192";
    String rateValue = "27000";
    String scaleValue = "16";
    /**
     * Rate text shown in the menu only. It is never sent to the device; the default 13500 is half
     * of the 27000 sent.
     */
    String rateDisplay = "13500";
    /**
     * Present only when deviceSettings has "mfmDevice". Its tags conf_AxisX/Y/Z hold the names
     * used to label the three axes; without it the fixed X/Y/Z strings are used.
     */
    JSONObject mfmDevice;
    /**
     * The JSON returned by globals.getJsonData(). This activity writes defaults, "fftVariable" and
     * "fftPoints" into it with put.
     */
    JSONObject deviceSettings;
    String measurementType;
    global_variables globals;
    boolean isImperial;
    String systemOfMeasurement;
    /**
     * Label of the axis being measured, shown in the spinner text. It starts as the three-axis
     * label and is replaced by axisCode only for the two line counts that select a single axis.
     */
    String axisName;
    Button axisButton;
    String firmwareVersion = "";
    String appVersion = "2.0.0";
    /**
     * Built from the server reply: "axial", "radialy" and "radialx" arrays of {amplitude,
     * frequency} objects, plus Xrms/Yrms/Zrms and their unit keys. It holds only the axes present
     * in the reply.
     */
    org.json.JSONObject fftResult;
    RelativeLayout chartLayout;
    /**
     * Layout params the chart had before it switched to landscape, kept so they can be put back in
     * portrait; null until the first switch to landscape.
     */
    private RelativeLayout.LayoutParams chartLayoutParams;
    boolean isMeasuring;

    /**
     * Both callbacks are built once and kept in final fields because unbindService and
     * unregisterReceiver must be given the same instances that were bound and registered.
     */
    public InstantMeasure() {
        new JSONObject();
        new Handler();
        measurementType = "acceleration";
        serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder service) {
                // Gets the bluetooth service through the LocalBinder handed over by bindService in
                // measure. It then initialises it and connects to deviceAddress, which was read in
                // onCreate.
                bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
                if (!bluetoothService.initialize()) {
                    Log.e("BLE", "Unable to initialize Bluetooth");
                    finish();
                }
                bluetoothService.connect(deviceAddress);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                // Cleared so the null checks elsewhere skip calls on a service that has gone away.
                bluetoothService = null;
            }
        };
        gattReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Dispatches on the action strings listed in gattIntentFilter. Device replies all
                // arrive as ACTION_DATA_AVAILABLE, and the branches below tell them apart by which
                // string extra is non-null, testing them in a fixed order.
                final String action = intent.getAction();
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("Connected", "CONNECTED TO THE DEVICE");
                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // A disconnect that arrives after connecting was cleared, for example after
                    // the API reply or a list tap, is expected and ignored.
                    if (!connecting) {
                        return;
                    }
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                    // The counter is raised before the test, so attempts 1 to 5 reconnect. The
                    // sixth disconnect in a row shows the lost-connection dialog and resets the
                    // counter to 0.
                    retryCount++;
                    if (retryCount < 6) {
                        // Disconnect, close, and reconnect GATT client
                        try {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            // The receiver is unregistered and then registered again with the same
                            // filter while it is still handling this broadcast.
                            LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(InstantMeasure.this).registerReceiver(gattReceiver, gattIntentFilter());
                            bluetoothService.connect(deviceAddress);
                            // Shows the attempt number, for example "Connecting (3)" on the third
                            // retry.
                            String text_value = getString(R.string.connecting) + " (" + retryCount + ")";
                            spinnerText.setVisibility(View.VISIBLE);
                            spinnerText.setText(text_value);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        retryCount = 0;
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstantMeasure.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getResources().getString(R.string.more_lostbluetooth));
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Full teardown: clears the shared device, closes GATT, unbinds
                                // the service and unregisters the receiver, then recreate rebuilds
                                // the screen from the saved settings.
                                globals.setBluetoothDevice(null);
                                bluetoothService.closeGatt();
                                bluetoothService = null;
                                writeCharacteristic = null;
                                unbindService(serviceConnection);
                                LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                isMeasuring = false;
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                                recreate();
                            }
                        });
                        builder.show();
                    }
                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Looks for the write and notify characteristics among the services the link
                    // has just discovered.
                    discoverCharacteristics(bluetoothService.getSupportedGattServices());
                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                    // The "nomeasures" reply is received but triggers nothing.
                    if (intent.getStringExtra("nomeasures") != null) {

                    } else if (intent.getStringExtra("tokenError") != null) {
                        // Token error: the same teardown as on losing the link, plus a disconnect
                        // and clearing connecting, but the dialog only closes and the screen stays
                        // as it is.
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstantMeasure.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getString(R.string.error_sensor_token));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                globals.setBluetoothDevice(null);
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                                connecting = false;
                                bluetoothService = null;
                                writeCharacteristic = null;
                                unbindService(serviceConnection);
                                LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                isMeasuring = false;
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                    } else if (intent.getStringExtra("randomToken") != null) {
                        // The token sent back is globals.md5Hex of the globals.getNativeValue()
                        // string followed by the random token from the device.
                        String rawToken = "";
                        String androidIdHash = globals.getNativeValue();
                        rawToken = androidIdHash + intent.getStringExtra("randomToken");
                        sendAuthToken(globals.md5Hex(rawToken));
                    } else if (intent.getStringExtra("UtcOk") != null) {
                        // "UtcOk" answers the clock write from syncClock; only then is the
                        // measurement config sent.
                        startMeasurement();
                    } else if (intent.getStringExtra("recievedRandomToken") != null) {
                        try {
                            // The device reported receiving the auth token; sendTokenAck replies
                            // with two fixed writes.
                            sendTokenAck();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else if (intent.getStringExtra("fwVersion") != null) {
                        // Kept for the local record and the upload below. The clock is synced only
                        // after the firmware version has arrived.
                        firmwareVersion = intent.getStringExtra("fwVersion");
                        try {
                            syncClock();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else if (intent.getStringExtra("vibration") != null) {
                        try {
                            // The whole waveform has arrived, so the spinner switches from
                            // receiving to calculating.
                            spinnerText.setText(getString(R.string.second_gen_instant_measure_calculating) + " " + axisName);
                            // The raw waveform is stored locally with kind "fftV2" before the API
                            // call, and WegnologyUploader is asked to send what is queued, so the
                            // record exists even if the request below fails.
                            MeasureStore dbAdapter = new MeasureStore(InstantMeasure.this.getBaseContext());
                            dbAdapter.insertMeasure("Measure", deviceId, firmwareVersion, appVersion, null, null, intent.getStringExtra("vibration"), "fftV2");
                            WegnologyUploader.getInstance().checkVersionAndSend();
                            System.out.println(firmwareVersion);
                            // Request body: the raw waveform string as "vibWaveformRaw", the
                            // current measurementType as "integration", and the firmware version.
                            JSONObject json = new JSONObject();
                            json.put("attribute", "vibWaveformRaw");
                            json.put("data", intent.getStringExtra("vibration"));
                            json.put("integration", measurementType);
                            json.put("fwVersion", firmwareVersion);
                            API.getInstance().sendData(json, new API.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(JSONObject response) {
                                    try {
                                        int statusCode = response.getInt("statusCode");
                                        // Cleared before the status check, so a disconnect caused
                                        // by any teardown below does not start a retry.
                                        connecting = false;
                                        if (statusCode == 200) {
                                            JSONObject jsonData = response.getJSONObject("data");

                                            // Server axes map to local keys as X to "axial", Y to
                                            // "radialy" and Z to "radialx". plotFft, refreshMenu
                                            // and shareFftReport use the same mapping.
                                            JSONArray axial_values = new JSONArray();
                                            JSONArray radialy_values = new JSONArray();
                                            JSONArray radialx_values = new JSONArray();
                                            fftResult = new JSONObject();
                                            JSONArray frequencyArray;
                                            JSONArray amplitudeArray;
                                            if (jsonData.has("vibWaveformX")) {
                                                frequencyArray = jsonData.getJSONObject("vibWaveformX").getJSONObject("frequency").getJSONArray("x");
                                                amplitudeArray = jsonData.getJSONObject("vibWaveformX").getJSONObject("frequency").getJSONArray("y");
                                                // Frequency x[i] is paired with amplitude y[i]. The
                                                // loop length comes from x, so y must be at least as
                                                // long or getDouble throws and the whole reply is
                                                // dropped by the catch below.
                                                for (int i = 0; i < frequencyArray.length(); i++) {
                                                    org.json.JSONObject data = new org.json.JSONObject();
                                                    data.put("amplitude", amplitudeArray.getDouble(i));
                                                    data.put("frequency", frequencyArray.getDouble(i));
                                                    axial_values.put(data);
                                                }
                                                fftResult.put("axial", axial_values);
                                                fftResult.put("Xrms", jsonData.getJSONObject("vibWaveformX").getJSONObject("stats").getDouble("rms"));
                                                fftResult.put("XrmsUnit", jsonData.getJSONObject("vibWaveformX").getString("unit"));
                                            }
                                            if (jsonData.has("vibWaveformY")) {
                                                frequencyArray = jsonData.getJSONObject("vibWaveformY").getJSONObject("frequency").getJSONArray("x");
                                                amplitudeArray = jsonData.getJSONObject("vibWaveformY").getJSONObject("frequency").getJSONArray("y");
                                                for (int i = 0; i < frequencyArray.length(); i++) {
                                                    org.json.JSONObject data = new org.json.JSONObject();
                                                    data.put("amplitude", amplitudeArray.getDouble(i));
                                                    data.put("frequency", frequencyArray.getDouble(i));
                                                    radialy_values.put(data);
                                                }
                                                fftResult.put("radialy", radialy_values);
                                                fftResult.put("Yrms", jsonData.getJSONObject("vibWaveformY").getJSONObject("stats").getDouble("rms"));
                                                fftResult.put("YrmsUnit", jsonData.getJSONObject("vibWaveformY").getString("unit"));
                                            }
                                            if (jsonData.has("vibWaveformZ")) {
                                                frequencyArray = jsonData.getJSONObject("vibWaveformZ").getJSONObject("frequency").getJSONArray("x");
                                                amplitudeArray = jsonData.getJSONObject("vibWaveformZ").getJSONObject("frequency").getJSONArray("y");

                                                for (int i = 0; i < frequencyArray.length(); i++) {
                                                    org.json.JSONObject data = new org.json.JSONObject();
                                                    data.put("amplitude", amplitudeArray.getDouble(i));
                                                    data.put("frequency", frequencyArray.getDouble(i));
                                                    radialx_values.put(data);
                                                }
                                                fftResult.put("radialx", radialx_values);
                                                fftResult.put("Zrms", jsonData.getJSONObject("vibWaveformZ").getJSONObject("stats").getDouble("rms"));
                                                fftResult.put("ZrmsUnit", jsonData.getJSONObject("vibWaveformZ").getString("unit"));
                                            }
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                            // The result is also kept in globals under "rawFFT"
                                            // before it is plotted.
                                            globals.putObject("rawFFT", fftResult);
                                            plotFft(fftResult);
                                        } else if (statusCode == 404) {
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                            AlertDialog.Builder builder = new AlertDialog.Builder(InstantMeasure.this);
                                            builder.setTitle(getString(R.string.no_internet));
                                            builder.setMessage(getString(R.string.no_internet_desc));
                                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (timeoutTimer != null) {
                                                        timeoutTimer.cancel();
                                                        timeoutTimer = null;
                                                    }
                                                    if (bluetoothService != null) {
                                                        bluetoothService.disconnect();
                                                        bluetoothService.closeGatt();
                                                        globals.setBluetoothDevice(null);
                                                    }
                                                    LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                                    dialog.dismiss();

                                                }
                                            });
                                            builder.create().show();
                                        } else {
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                            if (timeoutTimer != null) {
                                                timeoutTimer.cancel();
                                                timeoutTimer = null;
                                            }
                                            if (bluetoothService != null) {
                                                bluetoothService.disconnect();
                                                bluetoothService.closeGatt();
                                                globals.setBluetoothDevice(null);
                                            }
                                            LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                            String errormessage = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);

                                            globals.showErrorDialog(InstantMeasure.this, errormessage);
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }
                            });

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else if (intent.getStringExtra("pack") != null) {
                        try {
                            JSONObject jsonData = new JSONObject(intent.getStringExtra("pack"));
                            spinnerText.setText(getString(R.string.second_gen_instant_measure_receiving) + " (" + jsonData.getInt("package") + "/" + jsonData.getInt("lastPackage") + ")");
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else if (intent.getStringExtra("ismeasuring") != null) {
                        // The device is busy with another measurement; the same teardown and
                        // recreate as on losing the link.
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstantMeasure.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getResources().getString(R.string.second_gen_instant_measure_is_measuring));
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                globals.setBluetoothDevice(null);
                                bluetoothService.closeGatt();
                                bluetoothService = null;
                                writeCharacteristic = null;
                                unbindService(serviceConnection);
                                LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                isMeasuring = false;
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                                recreate();
                            }
                        });
                        builder.show();
                    } else if (intent.getStringExtra("accelererror") != null) {
                        // Accelerometer error reported by the device; handled with the same
                        // teardown and recreate.
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstantMeasure.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getResources().getString(R.string.second_gen_accelerror));
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                globals.setBluetoothDevice(null);
                                bluetoothService.closeGatt();
                                bluetoothService = null;
                                writeCharacteristic = null;
                                unbindService(serviceConnection);
                                LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                isMeasuring = false;
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                                recreate();
                            }
                        });
                        builder.show();
                    } else if (intent.getStringExtra("accelererrorinit") != null) {
                        // Accelerometer start-up error; handled like the one above with a
                        // different message.
                        AlertDialog.Builder builder = new AlertDialog.Builder(InstantMeasure.this);
                        builder.setTitle("Ops");
                        builder.setMessage(getResources().getString(R.string.second_gen_accelererrorinit));
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                globals.setBluetoothDevice(null);
                                bluetoothService.closeGatt();
                                bluetoothService = null;
                                writeCharacteristic = null;
                                unbindService(serviceConnection);
                                LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                                isMeasuring = false;
                                spinner.setVisibility(View.INVISIBLE);
                                spinnerText.setVisibility(View.INVISIBLE);
                                recreate();
                            }
                        });
                        builder.show();
                    }
                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                    // Sent once notifications on the notify characteristic are set up; the command
                    // exchange begins with enableNotifications.
                    enableNotifications();
                } else if ("PACKAGE_RECIEVED".equals(action)) {

                }
            }
        };
    }

    /**
     * Walks every characteristic of every service and keeps the two whose UUIDs match the fixed
     * write and notify UUIDs; any others are skipped. A null list returns at once. If no match is
     * found writeCharacteristic stays null, and the later command writes end in exceptions that
     * their own catch blocks swallow.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        List<BluetoothGattCharacteristic> gattCharacteristics = null;
        String uuid = null;

        for (BluetoothGattService gattService : gattServices) {
            gattCharacteristics = gattService.getCharacteristics();

            for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                final HashMap<String, String> currentDataCharacteristic = new HashMap<>();
                uuid = gattCharacteristic.getUuid().toString();
                currentDataCharacteristic.put("NAME", "Device");
                currentDataCharacteristic.put("UUID", uuid);
                gattCharacteristic.getProperties();
                final String write_uuid = "6e400002-b5a3-f393-e0a9-e50e24dcca9e";
                final String notification_uuid = "6e400003-b5a3-f393-e0a9-e50e24dcca9e";
                if (gattCharacteristic.getUuid().equals(UUID.fromString(write_uuid))) {
                    writeCharacteristic = gattCharacteristic;
                    // The write characteristic is also handed to globals, so code outside this
                    // activity can reach it.
                    globals.handleCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString(notification_uuid))) {
                    notifyCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(notifyCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Turning on notifications is what later produces the NOTIFICATIONS_AVAILABLE
                    // broadcast handled by the receiver.
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }


    /**
     * Turns a hex string into bytes, two characters per byte with the high nibble first:
     * "0e010001" gives {0x0e, 0x01, 0x00, 0x01}. The length must be even or charAt(i + 1) throws.
     * A non-hex character makes Character.digit return -1, and that -1 is folded into the byte.
     */
    public static byte[] hexToBytes(String hexValue) {
        int len = hexValue.length();
        byte[] value = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            value[i / 2] = (byte) ((Character.digit(hexValue.charAt(i), 16) << 4)
                    + Character.digit(hexValue.charAt(i + 1), 16));
        }
        return value;
    }

    /**
     * The action strings must match those broadcast by the bluetooth service character for
     * character, including the spelling "PACKAGE_RECIEVED".
     */
    private static IntentFilter gattIntentFilter() {
        final IntentFilter filter = new IntentFilter();
        filter.addAction("ACTION_GATT_CONNECTED");
        filter.addAction("ACTION_GATT_DISCONNECTED");
        filter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        filter.addAction("ACTION_DATA_AVAILABLE");
        filter.addAction("NOTIFICATIONS_AVAILABLE");
        filter.addAction("PACKAGE_RECIEVED");
        return filter;
    }

    /**
     * Maps an axis role from the mfmDevice tags to its localized label. An unknown role, including
     * "horizontal" spelled any other way, gives an empty string, so the axis button or menu row
     * shows blank.
     */
    public String localizeAxis(String axisNumber) {
        switch (axisNumber) {
            case "axial":
                return getString(R.string.second_gen_axis_axial);
            case "radial":
                return getString(R.string.second_gen_axis_radial);
            case "tangential":
                return getString(R.string.second_gen_axis_tangencial);
            case "vertical":
                return getString(R.string.second_gen_axis_vertical);
            case "horizontal":
                return getString(R.string.second_gen_axis_horizontal);
            default:
                return "";
        }
    }

    /**
     * Like every command sender here, it writes a fixed header frame and then a payload frame
     * through the same characteristic, 100 ms apart. Each setValue overwrites the value before its
     * write, so the order of the two pairs must be kept.
     */
    public void sendTokenAck() {
        try {
            Thread.sleep(100L);
            byte[] token = hexToBytes("000e010001000000");
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100L);
            token = hexToBytes("0e010001");
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the measurement configuration after the clock has been accepted. axisCode runs first
     * because it also sets axisName, which the spinner text on the next line shows.
     */
    public void startMeasurement() {
        try {
            String axisNumber = axisCode(linesValue);
            spinnerText.setText(getString(R.string.second_gen_instant_measure_measuring) + " " + axisName);
            Thread.sleep(100L);
            byte[] token = hexToBytes("000708000100000000");
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100L);

            // Rate and lines are sent little-endian
            String rateTemp = String.format("%08x", Integer.parseInt(rateValue));
            rateTemp = rateTemp.substring(6, 7) + rateTemp.substring(7, 8) + rateTemp.substring(4, 5) + rateTemp.substring(5, 6) + rateTemp.substring(2, 3) + rateTemp.substring(3, 4) + rateTemp.substring(0, 1) + rateTemp.substring(1, 2);
            // Lines go as two bytes, reversed the same way: 8192 is "2000" and is sent as "0020".
            // A value above 65535 would give more than four hex digits, and the substrings would
            // then pick the wrong ones.
            String linesTemp = String.format("%04x", Integer.parseInt(linesValue));
            linesTemp = linesTemp.substring(2, 3) + linesTemp.substring(3, 4) + linesTemp.substring(0, 1) + linesTemp.substring(1, 2);
            String measureConfig = "070100" + String.format("%02x", Integer.parseInt(scaleValue)) + linesTemp + rateTemp + axisNumber;

            token = hexToBytes(measureConfig);
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only line counts 12288 and 24576 pick a single axis: "01" for axial, "02" for radialy and
     * "03" for radialx, and they also set axisName from the mfmDevice tags. Any other count, an
     * unknown axis, or a missing mfmDevice (the exception path) gives "00" and leaves axisName as
     * it was. Example: "24576" with "radialy" returns "02".
     */
    public String axisCode(String measureRange) {
        try {
            if (measureRange.equals("12288") || measureRange.equals("24576")) {
                if (selectedAxis.equals("axial")) {
                    axisName = localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0));
                    return "01";
                } else if (selectedAxis.equals("radialx")) {
                    axisName = localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0));
                    return "03";
                } else if (selectedAxis.equals("radialy")) {
                    axisName = localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0));
                    return "02";
                }
            } else {
                return "00";
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return "00";
        }
        return "00";
    }

    /**
     * Linear scan for the largest amplitude; the first of equal maxima wins. For [{0.2, 10}, {0.5,
     * 30}, {0.5, 40}] it returns frequency 30 and amplitude 0.5. The maximum starts at 0, so an
     * empty array or all non-positive amplitudes give 0 and 0. A malformed entry gives null.
     */
    public JSONObject findPeak(JSONArray inputArray) {
        JSONObject json = null;
        double frequency, amplitude;
        json = new JSONObject();
        double maxValue = 0;
        double frequencyValue = 0;
        try {
            for (int i = 0; i < inputArray.length(); i++) {
                amplitude = inputArray.getJSONObject(i).getDouble("amplitude");
                if (maxValue < amplitude) {
                    frequency = inputArray.getJSONObject(i).getDouble("frequency");
                    maxValue = amplitude;
                    frequencyValue = frequency;
                }
            }

            json.put("frequency", frequencyValue);
            json.put("amplitude", maxValue);
            return json;
        } catch (JSONException e) {
            e.printStackTrace();

        }
        return null;
    }

    /**
     * First command of the exchange, sent in answer to NOTIFICATIONS_AVAILABLE, as a header frame
     * and a payload frame 100 ms apart.
     */
    public void enableNotifications() {
        try {

            Thread.sleep(100L);
            byte[] token = hexToBytes("000501000100000000");
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100L);

            token = hexToBytes("05010001");
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; shareFftReport does nothing
     * otherwise.
     */
    public boolean isStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows one axis of a result: sets the RMS label, stores the points as "fftPoints" in
     * deviceSettings, draws the line chart and finds the peak. It then hides the spinner,
     * disconnects and unregisters the receiver, so a single reply ends the session. refreshMenu
     * runs even if any of this throws.
     */
    public void plotFft(JSONObject jsonObject) throws JSONException {
        try {
            List<Entry> vals = new ArrayList<>();
            JSONArray frequencyArray;

            switch (selectedAxis) {
                case "axial":
                    frequencyArray = jsonObject.getJSONArray("axial");
                    rmsText.setText(String.format("%.3f", jsonObject.getDouble("Xrms")) + " " + jsonObject.getString("XrmsUnit"));
                    break;
                case "radialy":
                    frequencyArray = jsonObject.getJSONArray("radialy");
                    rmsText.setText(String.format("%.3f", jsonObject.getDouble("Yrms")) + " " + jsonObject.getString("YrmsUnit"));
                    break;
                case "radialx":
                    frequencyArray = jsonObject.getJSONArray("radialx");
                    rmsText.setText(String.format("%.3f", jsonObject.getDouble("Zrms")) + " " + jsonObject.getString("ZrmsUnit"));
                    break;
                default:
                    // An unknown axis gives an empty array, so the chart is cleared and the peak
                    // is 0.
                    frequencyArray = new JSONArray();
                    break;
            }

            deviceSettings.put("fftPoints", frequencyArray);

            for (int i = 0; i < frequencyArray.length(); i++) {
                // Values are read as strings and parsed as floats, which accepts the doubles
                // stored by the receiver or values already stored as text.
                float xValue = Float.parseFloat(frequencyArray.getJSONObject(i).getString("frequency"));
                float yValue = Float.parseFloat(frequencyArray.getJSONObject(i).getString("amplitude"));
                vals.add(new Entry(xValue, yValue));
            }
            // One white, filled line with no points, values or highlight; the fill alpha 30 is out
            // of 255.
            LineDataSet setComp1 = new LineDataSet(vals, "Plot");
            setComp1.setDrawValues(false);
            setComp1.setDrawCircles(false);
            setComp1.setColor(Color.WHITE);
            setComp1.setValueTextColor(Color.WHITE);
            setComp1.setDrawFilled(true);
            setComp1.setFillAlpha(30);
            setComp1.setDrawHighlightIndicators(false);
            List<ILineDataSet> plotValues = new ArrayList<>();
            plotValues.add(setComp1);
            LineData data = new LineData(plotValues);
            chart.setData(data);
            // findPeak returns null only for a malformed entry; the getDouble on the next line
            // then throws, and the catch below skips the rest of the plotting steps.
            JSONObject peak = findPeak(frequencyArray);
            double peakAmplitude = peak.getDouble("amplitude");
            double peakFrequency = peak.getDouble("frequency");
            if (measurementType.equals("velocity")) {
                String unit = getString(R.string.mms);
                String velValue = String.format("%.2f", peakAmplitude);
                if (isImperial) {
                    unit = getString(R.string.ins);
                    velValue = String.format("%.6f", peakAmplitude);
                }
                String freqValue = String.format("%.1f", peakFrequency);
                String freqUnit = getString(R.string.vibmeasure_frequency);
                String peakString = velValue + " " + unit;
                String stringFreq = freqUnit + ": " + freqValue + " Hz";
            } else {
                String unit = getString(R.string.unitg);
                String rateValue = String.format("%.2f", peakAmplitude);
                String freqValue = String.format("%.1f", peakFrequency);
                String freqUnit = getString(R.string.vibmeasure_frequency);
                String peakString = rateValue + " " + unit;
                String stringFreq = freqUnit + ": " + freqValue + " Hz";
            }
            // MPAndroidChart only redraws after invalidate, so setData alone would not show the
            // new spectrum.
            chart.invalidate();
            Log.e("REFRESH", "REFRESH");
            spinner.setVisibility(View.INVISIBLE);
            spinnerText.setVisibility(View.INVISIBLE);
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
            // The device is released here, so the next measurement starts again from measure with
            // a new connection.
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                globals.setBluetoothDevice(null);
            }
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception exception) {
            // This message is logged for any exception in the method, not only for an unregister
            // failure.
            Log.i("", "broadcastReceiver is already unregistered");
            exception.printStackTrace();
        }
        refreshMenu();
    }

    /**
     * Writes all three axes from the fftResult field into fft.csv and offers it through a share
     * chooser. The getJSONArray calls throw unless axial, radialy and radialx are all present, and
     * the exception is only logged.
     */
    public void shareFftReport(org.json.JSONObject fftdata) {
        if (isStorageMounted()) {
            try {
                JSONArray axialValues, radialyValues, radialxValues;
                axialValues = fftResult.getJSONArray("axial");
                radialyValues = fftResult.getJSONArray("radialy");
                radialxValues = fftResult.getJSONArray("radialx");
                String Xrms = "", Yrms = "", Zrms = "";
                String reportCSV = getString(R.string.vibmeasure_axialrms) + "," + getString(R.string.vibmeasure_radialxrms) + "," + getString(R.string.vibmeasure_radialyrms) + "," + getString(R.string.vibmeasure_axial_amplitude) + "," + getString(R.string.vibmeasure_axial_frequency) + "," + getString(R.string.vibmeasure_radialx_amplitude) + "," + getString(R.string.vibmeasure_radialx_frequency) + "," + getString(R.string.vibmeasure_radialy_amplitude) + "," + getString(R.string.vibmeasure_radialy_frequency);
                // Header variants: metric, then imperial, then g units. The acceleration check
                // comes last, so it replaces either of the others.
                if (isImperial)
                    reportCSV = getString(R.string.vibmeasure_axialrms_imperial) + "," + getString(R.string.vibmeasure_radialxrms_imperial) + "," + getString(R.string.vibmeasure_radialyrms_imperial) + "," + getString(R.string.vibmeasure_axial_amplitude_imperial) + "," + getString(R.string.vibmeasure_axial_frequency) + "," + getString(R.string.vibmeasure_radialx_amplitude_imperial) + "," + getString(R.string.vibmeasure_radialx_frequency) + "," + getString(R.string.vibmeasure_radialy_amplitude_imperial) + "," + getString(R.string.vibmeasure_radialy_frequency);
                if (measurementType.equals("acceleration"))
                    reportCSV = getString(R.string.vibmeasure_axialrms_g) + "," + getString(R.string.vibmeasure_radialxrms_g) + "," + getString(R.string.vibmeasure_radialyrms_g) + "," + getString(R.string.vibmeasure_axial_amplitude_g) + "," + getString(R.string.vibmeasure_axial_frequency) + "," + getString(R.string.vibmeasure_radialx_amplitude_g) + "," + getString(R.string.vibmeasure_radialx_frequency) + "," + getString(R.string.vibmeasure_radialy_amplitude_g) + "," + getString(R.string.vibmeasure_radialy_frequency);
                // One row per axial point, indexed into the two radial arrays too, so those must
                // be at least as long as the axial one. The RMS columns are filled only in the
                // first row; later rows leave them empty.
                for (int x = 0; x < axialValues.length(); x++) {
                    if (x == 0) {
                        Xrms = fftResult.getString("Xrms");
                        // Columns are axial, radialx, radialy, so the second column takes Zrms
                        // (radialx) and the third takes Yrms (radialy), matching the header.
                        Yrms = fftResult.getString("Zrms");
                        Zrms = fftResult.getString("Yrms");
                    } else {
                        Xrms = "";
                        Yrms = "";
                        Zrms = "";
                    }
                    reportCSV = reportCSV + "\n" + Xrms + "," + Yrms + "," + Zrms + "," + axialValues.getJSONObject(x).getString("amplitude") + "," + axialValues.getJSONObject(x).getString("frequency") + "," + radialxValues.getJSONObject(x).getString("amplitude") + "," + radialxValues.getJSONObject(x).getString("frequency") + "," + radialyValues.getJSONObject(x).getString("amplitude") + "," + radialyValues.getJSONObject(x).getString("frequency");
                }
                try {
                    Intent intent = null;
                    // Always the same name in the app's external cache directory, so each share
                    // overwrites the previous file.
                    File file = new File(this.getExternalCacheDir(), "fft.csv");
                    FileOutputStream fOut = null;
                    fOut = new FileOutputStream(file);
                    OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
                    try {
                        myOutWriter.append(reportCSV + "\n\n");
                    } finally {
                        myOutWriter.close();
                    }
                    fOut.flush();
                    fOut.close();
                    Uri uri;
                    // Before Android N a plain file URI is used. From N on, a FileProvider URI
                    // with authority "<package>.fileprovider" is used, because exposing file URIs
                    // to another app throws there.
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                        intent = new Intent(Intent.ACTION_SENDTO);
                        uri = Uri.fromFile(file);
                    } else {
                        intent = new Intent(Intent.ACTION_SEND);
                        uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file);
                    }
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                    intent.setType("message/rfc822");
                    intent.setData(Uri.parse("mailto:"));
                    intent.putExtra(Intent.EXTRA_SUBJECT, "FFT Report");
                    String emailBody = getString(R.string.vibmeasure_emailbody);
                    intent.putExtra(Intent.EXTRA_TEXT, emailBody);
                    try {
                        // The spinner is hidden only if the chooser starts.
                        // ActivityNotFoundException is logged.
                        startActivity(Intent.createChooser(intent, ""));
                        spinner.setVisibility(View.INVISIBLE);
                    } catch (android.content.ActivityNotFoundException ex) {
                        ex.printStackTrace();
                        Log.e("Sem emails ", "man :(");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Sends the auth token computed in the receiver. The argument is appended to the payload as
     * hex, so it must be an even-length hex string for hexToBytes.
     */
    public void sendAuthToken(String uuid) {
        try {
            Thread.sleep(100L);
            byte[] token = hexToBytes("000610000100000000");
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100L);
            token = hexToBytes("060100" + uuid);
            writeCharacteristic.setValue(token);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the current GMT date and time to the device. The year is built as "20" plus the
     * two-digit year, so only years 2000 to 2099 come out right. The device's "UtcOk" reply then
     * triggers startMeasurement. InterruptedException from the first two sleeps goes to the
     * caller, which logs it.
     */
    public void syncClock() throws InterruptedException {

        SimpleDateFormat dateFormatYear = new SimpleDateFormat("yy");
        dateFormatYear.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String year = dateFormatYear.format(now);
        String yearValue = "20" + year;
        String yearHex = String.format("%04x", Integer.parseInt(yearValue));

        SimpleDateFormat dateFormatMonth = new SimpleDateFormat("MM");
        dateFormatMonth.setTimeZone(TimeZone.getTimeZone("gmt"));
        String monthValue = dateFormatMonth.format(now);
        // Each field is one byte of hex: month "11" gives "0b", hour "13" gives "0d", minute "45"
        // gives "2d".
        String monthHex = String.format("%02x", Integer.parseInt(monthValue));

        SimpleDateFormat dateFormatDay = new SimpleDateFormat("dd");
        dateFormatDay.setTimeZone(TimeZone.getTimeZone("gmt"));
        String dayValue = dateFormatDay.format(now);
        String dayHex = String.format("%02x", Integer.parseInt(dayValue));

        SimpleDateFormat dateFormatHour = new SimpleDateFormat("HH");
        dateFormatHour.setTimeZone(TimeZone.getTimeZone("gmt"));

        String houtValue = dateFormatHour.format(now);
        System.out.println(houtValue);

        String hourHex = String.format("%02x", Integer.parseInt(houtValue));

        SimpleDateFormat dateFormatMinute = new SimpleDateFormat("mm");
        dateFormatMinute.setTimeZone(TimeZone.getTimeZone("gmt"));
        String minuteValue = dateFormatMinute.format(now);
        System.out.println(minuteValue);
        String minuteHex = String.format("%02x", Integer.parseInt(minuteValue));

        SimpleDateFormat dateFormatSeconds = new SimpleDateFormat("ss");
        dateFormatSeconds.setTimeZone(TimeZone.getTimeZone("gmt"));
        String secondsValue = dateFormatSeconds.format(now);
        System.out.println(secondsValue);
        String secondHex = String.format("%02x", Integer.parseInt(secondsValue));
        final Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("gmt"));
        Thread.sleep(100L);

        // Header frame for the clock command, followed 100 ms later by the payload.
        byte[] token = hexToBytes("000408000100000000");
        writeCharacteristic.setValue(token);
        bluetoothService.writeCharacteristic(writeCharacteristic);


        Thread.sleep(100L);
        // Year is sent little-endian
        String yearToSend = yearHex.substring(2, 3) + yearHex.substring(3, yearHex.length()) + yearHex.substring(0, 1) + yearHex.substring(1, 2);
        System.out.println(year);
        System.out.println(yearHex);
        System.out.println(yearToSend);
        // Payload order is day, month, year (two bytes), hour, minute, second, after a fixed
        // prefix.
        String rawString2 = "04010001" + dayHex + monthHex + yearToSend + hourHex + minuteHex + secondHex;
        token = hexToBytes(rawString2);
        writeCharacteristic.setValue(token);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            // Trailing 100 ms pause; any interrupt here is only logged.
            Thread.sleep(100L);
        } catch (InterruptedException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Rebuilds the nine-row settings list from the current fields. titles, details and type are
     * parallel lists read by index. The click listener in onCreate depends on these exact
     * positions: 0 axis, 1 header, 2 type, 3 lines, 4 rate, 5 scale, 6 header, 7 show values, 8
     * send email.
     */
    public void refreshMenu() throws JSONException {
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> type = new ArrayList<>();
        SharedPreferences prefs = getSharedPreferences("User", Context.MODE_PRIVATE);
        String systemOfMeasurement = prefs.getString("systemOfMeasurement", "METRIC");
        titles.add(getString(R.string.vibmeasure_axis));
        titles.add(getString(R.string.configuration));

        titles.add(getString(R.string.vibmeasure_type));
        titles.add(getString(R.string.vibmeasure_lines));
        titles.add(getString(R.string.vibmeasure_freqamos));
        titles.add(getString(R.string.vibmeasure_scale));

        titles.add(getString(R.string.morecell_options));

        titles.add(getString(R.string.vibmeasure_showvalues));
        titles.add(getString(R.string.vibmeasure_send_email));

        // Axis label comes from the mfmDevice tags when present, otherwise the fixed X/Y/Z
        // strings. An unrecognised selectedAxis adds nothing, which moves every later detail up
        // one row.
        if (mfmDevice != null) {
            switch (selectedAxis) {
                case "axial":
                    String axialDescription = localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0));
                    details.add(axialDescription);
                    break;
                case "radialy":
                    String radialyDescription = localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0));
                    details.add(radialyDescription);
                    break;
                case "radialx":
                    String radialxDescription = localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0));
                    details.add(radialxDescription);
                    break;
                default:
                    break;
            }
        } else {
            switch (selectedAxis) {
                case "axial":
                    details.add(getString(R.string.second_gen_axis_x));
                    break;
                case "radialy":
                    details.add(getString(R.string.second_gen_axis_y));
                    break;
                case "radialx":
                    details.add(getString(R.string.second_gen_axis_z));
                    break;
                default:
                    break;
            }
        }
        // Header rows carry an empty detail so they keep the same index in all three lists.
        details.add("");
        // Same as for the axis: a type other than velocity or acceleration adds no row and moves
        // the details up.
        if (measurementType.equals("velocity"))
            details.add(getString(R.string.instantmeasure_vibration));
        else if (measurementType.equals("acceleration"))
            details.add(getString(R.string.instantmeasure_acceleration));
        // Shown as half the configured count: 8192 displays as 4096.
        details.add(String.valueOf(Integer.parseInt(linesValue) / 2));
        details.add(rateDisplay + " Hz");
        details.add(scaleValue + " g");
        details.add("");
        details.add("");
        details.add("");


        // Row kinds for the adapter: "header" for positions 1 and 6, "cell" for the rest.
        type.add("cell");
        type.add("header");

        type.add("cell");
        type.add("cell");
        type.add("cell");
        type.add("cell");
        type.add("header");

        type.add("cell");

        type.add("cell");


        MeasureListAdapter adapter = new MeasureListAdapter(this, titles, details, type);

        listView.setAdapter(adapter);
    }

    /**
     * Starts a measurement unless one is already under way. The receiver is registered before the
     * service is bound, and the first connect happens in onServiceConnected. The connect below
     * runs only if a service is already held from an earlier bind.
     */
    public void measure(View view) {
        if (!connecting) {
            connecting = true;
            spinner.setVisibility(View.VISIBLE);
            spinnerText.setVisibility(View.VISIBLE);
            spinnerText.setText(R.string.vibmeasure_connecting);
            retryCount = 0;
            Intent gattServiceIntent = new Intent(this, bluetooth.class);
            bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattIntentFilter());

            if (bluetoothService != null) {
                Log.d("connection", "Connect request result=" + bluetoothService.connect(deviceAddress));
            }
        }

    }

    /**
     * Releases the device and the receiver, then opens SecondGenTab for device type "MCS006" or
     * sg_generic_tab for any other. If deviceType is missing, the exception is logged and the
     * activity stays open.
     */
    @Override
    public void onBackPressed() {
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            globals.setBluetoothDevice(null);
        }
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        } catch (Exception exception) {
            Log.i("", "broadcastReceiver is already unregistered");
        }

        Intent intent = null;
        try {
            if (globals.getJsonData().getString("deviceType").equals("MCS006")) {
                intent = new Intent(this, SecondGenTab.class);
            } else {
                intent = new Intent(this, sg_generic_tab.class);
            }
            this.startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On the way into landscape it saves the current params and gives the chart the full screen,
     * with 5 px margins on the left, right and bottom. The copy keeps the saved object unchanged,
     * so portrait can put it back. Portrait before any landscape switch changes nothing.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = newConfig.orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            chartLayoutParams = (RelativeLayout.LayoutParams) chartLayout.getLayoutParams();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(chartLayoutParams);
            params.setMargins(5, 0, 5, 5);
            params.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            chartLayout.setLayoutParams(params);

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT && chartLayoutParams != null) {
            chartLayout.setLayoutParams(chartLayoutParams);
        }

    }

    /**
     * Sets up the views and chart style and closes any device left open in globals. It then loads
     * or defaults the settings from deviceSettings, wires the list and axis button, and
     * initialises API and WegnologyUploader. A JSON error in the settings block skips the rest of
     * that block, including refreshMenu.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instant_measure);
        getSupportActionBar().setElevation(0.0F);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Drops the alpha byte of the font colour so it fits an HTML "#RRGGBB" value: 0xFF112233
        // becomes "#112233".
        String colorString = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorString + "  face=\"Times New Roman\">" + getString(R.string.vibmeasure_detail) + "</font>"));
        listView = findViewById(R.id.list);
        spinner = findViewById(R.id.spinner);
        spinnerText = findViewById(R.id.spinnerText);
        rmsText = findViewById(R.id.rmsLabel);
        accelRmsText = findViewById(R.id.accelrmsLabel);
        accelRmsText.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);
        globals = (global_variables) getApplication();
        deviceSettings = globals.getJsonData();
        axisButton = findViewById(R.id.axisButton);
        chartLayout = findViewById(R.id.chartLayout);
        axisName = getString(R.string.second_gen_instant_measure_three_axis);
        API.init(this);
        // A device still held in globals from another screen is disconnected and closed, so
        // measure always opens its own connection.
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
        chart = findViewById(R.id.plot);
        chart.getDescription().setText("");

        Legend l = chart.getLegend();
        l.setEnabled(false);
        chart.getAxisLeft().setEnabled(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        chart.getXAxis().setDrawGridLines(false);
        chart.setNoDataText("");
        XAxis xL = chart.getXAxis();
        xL.setPosition(XAxis.XAxisPosition.BOTTOM);
        xL.setAxisLineColor(Color.parseColor("#00a5d9"));
        xL.setTextColor(Color.parseColor("#73e2ff"));
        YAxis yR = chart.getAxisRight();
        yR.setGridColor(Color.parseColor("#00a5d9"));
        yR.setAxisLineColor(Color.parseColor("#00579d"));
        yR.setTextColor(Color.parseColor("#73e2ff"));
        yR.setXOffset(-10);
        yR.setYOffset(-10);
        // Any value other than "IMPERIAL", including a missing one (default "METRIC"), counts as
        // metric.
        systemOfMeasurement = getSharedPreferences("User", Context.MODE_PRIVATE).getString("systemOfMeasurement", "METRIC");
        if (systemOfMeasurement.equals("IMPERIAL"))
            isImperial = true;
        else
            isImperial = false;
        try {
            deviceAddress = deviceSettings.getString("deviceAddress");
            deviceId = deviceSettings.getString("deviceId").toLowerCase(Locale.ROOT);
            // Both branches give the same defaults (axial, 8192 lines, 27000 rate, 16 g scale) and
            // write them back into deviceSettings. They differ in where the axis labels come from
            // and in how rateVariableShow is read.
            if (deviceSettings.has("mfmDevice")) {
                mfmDevice = globals.getJsonData().getJSONObject("mfmDevice");
                if (!deviceSettings.isNull("fftVariable")) {
                    selectedAxis = deviceSettings.getString("fftVariable");
                    switch (selectedAxis) {
                        case "axial":
                            axisButton.setText(localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0)));
                            break;
                        case "radialx":
                            axisButton.setText(localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisZ").getString(0)));
                            break;
                        case "radialy":
                            axisButton.setText(localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisY").getString(0)));
                            break;
                        default:
                            break;
                    }
                } else {
                    // With no saved axis, axial is chosen and saved, so later screens see
                    // "fftVariable".
                    selectedAxis = "axial";
                    deviceSettings.put("fftVariable", "axial");
                    axisButton.setText(localizeAxis(mfmDevice.getJSONObject("tags").getJSONArray("conf_AxisX").getString(0)));
                }
                if (deviceSettings.isNull("linesVariable")) {
                    deviceSettings.put("linesVariable", "8192");
                    linesValue = "8192";
                } else {
                    linesValue = deviceSettings.getString("linesVariable");
                }
                if (deviceSettings.isNull("rateVariable")) {
                    deviceSettings.put("rateVariable", "27000");
                    deviceSettings.put("rateVariableShow", "13500");
                    rateValue = "27000";
                    rateDisplay = "13500";
                } else {
                    rateValue = deviceSettings.getString("rateVariable");
                    // getString throws if "rateVariableShow" is missing. The exception skips the
                    // rest of the block and refreshMenu, whereas the other branch uses optString
                    // and keeps the current display value.
                    rateDisplay = deviceSettings.getString("rateVariableShow");
                }
                if (deviceSettings.isNull("scaleVariable")) {
                    deviceSettings.put("scaleVariable", "16");
                    scaleValue = "16";
                } else {
                    scaleValue = deviceSettings.getString("scaleVariable");
                }
            } else {
                if (!deviceSettings.isNull("fftVariable")) {
                    selectedAxis = deviceSettings.getString("fftVariable");
                    switch (selectedAxis) {
                        case "axial":
                            axisButton.setText(getString(R.string.second_gen_axis_x));
                            break;
                        case "radialx":
                            axisButton.setText(getString(R.string.second_gen_axis_z));
                            break;
                        case "radialy":
                            axisButton.setText(getString(R.string.second_gen_axis_y));
                            break;
                        default:
                            break;
                    }
                } else {
                    selectedAxis = "axial";
                    deviceSettings.put("fftVariable", "axial");
                    axisButton.setText(getString(R.string.second_gen_axis_x));
                }
                if (deviceSettings.isNull("linesVariable")) {
                    deviceSettings.put("linesVariable", "8192");
                    linesValue = "8192";
                } else {
                    linesValue = deviceSettings.getString("linesVariable");
                }
                if (deviceSettings.isNull("rateVariable")) {
                    deviceSettings.put("rateVariable", "27000");
                    rateValue = "27000";
                } else {
                    rateValue = deviceSettings.getString("rateVariable");
                    rateDisplay = deviceSettings.optString("rateVariableShow", rateDisplay);
                }
                if (deviceSettings.isNull("scaleVariable")) {
                    deviceSettings.put("scaleVariable", "16");
                    scaleValue = "16";
                } else {
                    scaleValue = deviceSettings.getString("scaleVariable");
                }
            }
            refreshMenu();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        // Any tap first ends the current session: it clears connecting, releases the device and
        // unregisters the receiver. Only then does it open the screen for the row, so settings
        // cannot change while a measurement is under way. Header rows 1 and 6 only end the
        // session.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                connecting = false;
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
                if (bluetoothService != null) {
                    bluetoothService.disconnect();
                    bluetoothService.closeGatt();
                    globals.setBluetoothDevice(null);
                }
                try {
                    LocalBroadcastManager.getInstance(InstantMeasure.this).unregisterReceiver(gattReceiver);
                } catch (Exception exception) {
                    Log.i("", "broadcastReceiver is already unregistered");
                }
                if (position == 0) {
                    Intent intent = new Intent(InstantMeasure.this, vibselectaxis.class);
                    InstantMeasure.this.startActivity(intent);
                }
                if (position == 2) {
                    Intent intent = new Intent(InstantMeasure.this, instantmeasure_type.class);
                    InstantMeasure.this.startActivity(intent);
                }
                if (position == 3) {
                    Intent intent = new Intent(InstantMeasure.this, instant_measure_lines.class);
                    InstantMeasure.this.startActivity(intent);
                }
                if (position == 4) {
                    Intent intent = new Intent(InstantMeasure.this, instant_measure_rate.class);
                    InstantMeasure.this.startActivity(intent);
                }
                if (position == 5) {
                    Intent intent = new Intent(InstantMeasure.this, instant_measure_scale.class);
                    InstantMeasure.this.startActivity(intent);
                }

                if (position == 7) {
                    Intent intent = new Intent(InstantMeasure.this, vibshowvalues.class);
                    InstantMeasure.this.startActivity(intent);
                }

                // Send email shares the last result only; before any result, nothing happens apart
                // from ending the session.
                if (position == 8) {
                    if (fftResult != null)
                        shareFftReport(fftResult);
                }
            }

        });

        // Same axis screen as list row 0, without ending the session first.
        axisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(InstantMeasure.this, vibselectaxis.class);
                InstantMeasure.this.startActivity(intent);
            }
        });
        // Called with the context, before the receiver uses the no-argument getInstance when a
        // waveform arrives.
        WegnologyUploader.getInstance(this);
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        final MenuInflater inflater = getMenuInflater();
        // Inflates vibmeasuremenu; of its items, only the home item is handled, in
        // onOptionsItemSelected.
        inflater.inflate(R.menu.vibmeasuremenu, menu);
        return true;
    }

    /**
     * Cancels any pending timeout, unregisters the receiver, and unbinds the service.
     * unbindService throws IllegalArgumentException when nothing is bound, as when no measurement
     * was started, so that case is caught.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        try {
            unbindService(serviceConnection);
        } catch (IllegalArgumentException exception) {
            Log.i("", "service is not bound");
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar's up button follows the same path as the back key, so the device
                // is released there too.
                onBackPressed();
                return true;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 shares the report when the first permission is granted. Otherwise it
        // calls onDestroy, which cancels any timeout, unregisters the receiver and unbinds the
        // service, but does not finish the activity.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareFftReport(fftResult);
                } else {
                    onDestroy();
                }
                return;

        }
    }

    /**
     * Runs on return from the settings screens. It re-reads measurementType, rebuilds the menu
     * when an axis is set, and redraws when deviceSettings holds "rawFFT". Lines, rate and scale
     * are read only in onCreate.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {

            System.out.println(deviceSettings);
            // A stored measurementType replaces the "acceleration" set in the constructor; it is
            // sent as the upload's "integration" and picks the CSV header and peak format.
            if (!deviceSettings.isNull("measurementType"))
                measurementType = deviceSettings.getString("measurementType");
            if (!deviceSettings.isNull("fftVariable")) {
                refreshMenu();
            }

            // plotFft also disconnects and unregisters, which is harmless when no session is open
            // because those calls are guarded or caught.
            if (deviceSettings.has("rawFFT"))
                plotFft(deviceSettings.getJSONObject("rawFFT"));

        } catch (JSONException exception) {
            exception.printStackTrace();
        }
    }

}
