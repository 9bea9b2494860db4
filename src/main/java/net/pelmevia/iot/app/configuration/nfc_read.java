/*
 * Pairs a sensor by reading an NFC tag and then finding the matching Bluetooth LE advertiser.
 * While the activity is resumed, NFC foreground dispatch sends tag intents back to it. onNewIntent
 * pulls a six-byte identifier out of a nine-byte NDEF payload and schedules a one-second timer
 * task. That task shows a spinner and starts an LE scan, whose callback compares each advertiser's
 * address with the tag identifier. On a match it stores device details in the shared application
 * globals and either opens the wakeup sync screen or reports the sensor as already configured;
 * onPause stops dispatch, scanning and the timer.
 */
package net.pelmevia.iot.app.configuration;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_back;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_power_sensor;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_sync;
import net.pelmevia.iot.app.libraries.GifView;
import net.pelmevia.iot.app.libraries.global_variables;

public class nfc_read extends AppCompatActivity {
    global_variables globals;
    /**
     * Hex form of the tag identifier: lowercase from bytesToHex, upper-cased in the scan callback
     * before matching, and empty until a valid tag has been read.
     */
    String nfcTagId = "";
    private NfcAdapter nfcAdapter;
    Button pairManuallyButton;
    /**
     * True once the timer task starts a scan, so the callback calls stopLeScan only for a scan
     * still running; onPause clears it.
     */
    public boolean scanning;
    private BluetoothAdapter bluetoothAdapter;

    public ProgressBar spinner;
    TextView spinnerText;
    /**
     * Set when the scan starts and cleared on the first address match or in onPause, so later
     * advertisements are ignored.
     */
    public boolean awaitingDevice;
    /**
     * Devices whose address matches an entry here are skipped by the scan callback, compared by
     * address in isKnownDevice.
     */
    ArrayList<BluetoothDevice> knownDevices = new ArrayList<>();
    /**
     * Created with the activity on the UI thread; timer callbacks post to it so that views are
     * only touched on the main thread.
     */
    final Handler mainHandler = new Handler();
    Timer timer;
    TimerTask timerTask;

    GifView gifView;
    TextView descriptionText;
    ImageView checkImage;
    /**
     * Set in onCreate and onRequestPermissionsResult; it gates startLeScan in the timer task and
     * stopLeScan in onPause.
     */
    boolean permissionsGranted = false;

    /**
     * Formats each byte as two lowercase hex digits, and a negative byte prints as its low eight
     * bits, e.g. (byte)-1 gives ff. An empty array gives an empty string.
     */
    public String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte byteValue : bytes)
            builder.append(String.format("%02x", byteValue));
        return builder.toString();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // EXTRA_TAG is present on tag intents sent by the foreground dispatch set up in onResume;
        // without it the intent is ignored.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Ndef ndef = null;
        if (tag != null) {
            ndef = Ndef.get(tag);
            if (ndef != null) {
                try {
                    ndef.connect();
                    NdefMessage ndefMessage = ndef.getNdefMessage();
                    if (ndefMessage != null) {
                        // Only the first record is read, and its payload must be exactly nine
                        // bytes or the tag is ignored without feedback.
                        NdefRecord record = ndefMessage.getRecords()[0];
                        byte[] payload = record.getPayload();
                        if (payload.length == 9) {
                            // Bytes 3 to 8 are taken in reverse order, e.g. payload[3..8] = 01 02
                            // 03 04 05 06 yields "060504030201", the form later matched against a
                            // Bluetooth address with its colons removed.
                            nfcTagId = bytesToHex(new byte[]{payload[8], payload[7], payload[6], payload[5], payload[4], payload[3]});
                            Log.e("NFC", "readFromNFC: " + nfcTagId);

                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);

                            ndef.close();
                            gifView.setVisibility(View.INVISIBLE);
                            checkImage.setVisibility(View.VISIBLE);

                            // Manual pairing is disabled and hidden once a valid tag has been
                            // read.
                            pairManuallyButton.setEnabled(false);
                            pairManuallyButton.setVisibility(View.INVISIBLE);
                            descriptionText.setVisibility(View.INVISIBLE);
                            // A new task is built each time because a TimerTask that was already
                            // scheduled cannot be scheduled again; any earlier timer is cancelled
                            // so that only one scan start is pending.
                            createScanTask();
                            if (timer != null)
                                timer.cancel();
                            timer = new Timer();
                            // First run is after one second; the task cancels and nulls the timer
                            // on its first run, so the scan starts only once.
                            timer.schedule(timerTask, 1000, 1000);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure while connecting to or reading the tag is printed and also
                    // passed to the globals' error reporting.
                    globals.reportError(this, e.toString());
                } finally {
                    try {
                        ndef.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public void createScanTask() {
        // The timer thread only posts to mainHandler, so the view changes and the scan start both
        // run on the UI thread.
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (timer != null) {
                            timer.cancel();
                            timer.purge();
                            timer = null;
                        }
                        checkImage.setVisibility(View.INVISIBLE);
                        spinner.setVisibility(View.VISIBLE);
                        spinnerText.setVisibility(View.VISIBLE);
                        awaitingDevice = true;
                        scanning = true;
                        // Without permission the spinner stays visible and the error dialog is
                        // shown instead of scanning.
                        if (permissionsGranted)
                            bluetoothAdapter.startLeScan(leScanCallback);
                        else
                            globals.showErrorDialog(nfc_read.this, getString(R.string.connect_permissionerror));
                    }
                });
            }
        };
    }

    /**
     * Called for each LE advertisement; the work moves to the UI thread because it reads and
     * writes the activity's fields and views.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi,
                                     final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (!isKnownDevice(device) && awaitingDevice)
                                try {
                                    String deviceAddressForNfc = device.getAddress();
                                    // Removing colons turns an address such as AA:BB:CC:DD:EE:FF
                                    // into AABBCCDDEEFF, comparable with the upper-cased tag
                                    // identifier.
                                    deviceAddressForNfc = deviceAddressForNfc.replaceAll(":", "");
                                    String deviceFwVersion = "1.0.0";
                                    String deviceType = "MCS001";
                                    // deviceId is stored for every advertisement handled while
                                    // awaiting, before it is known whether it matches the tag.
                                    globals.putString("deviceId", deviceAddressForNfc);
                                    nfcTagId = nfcTagId.toUpperCase();

                                    // Uses contains rather than equals, so the match holds
                                    // whenever the address text appears anywhere within the tag
                                    // identifier.
                                    if (nfcTagId.contains(deviceAddressForNfc)) {
                                        //checar se o sensor lido via NFC é o mesmo sensor encontrado via bluetooth

                                        byte thirdByte = scanRecord[14];
                                        // Defaults to byte 14 of the raw advertisement, and each
                                        // of the three recognised prefixes below replaces it with
                                        // byte 5.
                                        byte statusByte = thirdByte;
                                        byte deviceMode = scanRecord[21];
                                        int deviceModeInt = deviceMode & 0xFF;
                                        // Bytes 2 to 4 of the scan record as six lowercase hex
                                        // digits; any prefix other than the three tested keeps the
                                        // defaults set above.
                                        String an0 = String.format("%02x%02x%02x", scanRecord[2], scanRecord[3], scanRecord[4]);

                                        // Cleared before the branch, so later advertisements are
                                        // ignored even when the outcome is the already-configured
                                        // error.
                                        awaitingDevice = false;
                                        if (an0.equals("270601")) {
                                            deviceType = "MCS001";
                                            deviceFwVersion = "2.0.0";
                                            statusByte = scanRecord[5];
                                        } else if (an0.equals("270602")) {
                                            deviceType = "MCS002";
                                            statusByte = scanRecord[5];
                                        } else if (an0.equals("270605")) {
                                            deviceType = "MCS005";
                                            deviceFwVersion = "1.0.0";
                                            statusByte = scanRecord[5];
                                        }

                                        // Two lowercase hex digits of the chosen status byte, e.g.
                                        // (byte)0xFF gives "ff".
                                        String thirdByteString = String.format("%02x", statusByte);

                                        globals.putString("deviceAddress", device.getAddress());
                                        globals.putString("deviceName", device.getName());
                                        globals.putString("fwVersion", deviceFwVersion);
                                        globals.putString("currentDeviceType", deviceType);

                                        // Guarded by scanning so that stopLeScan runs once per
                                        // scan.
                                        if (scanning) {
                                            bluetoothAdapter.stopLeScan(leScanCallback);
                                            scanning = false;
                                        }
                                        // Sync opens when byte 21 is 0xC0 and byte 14 is zero, or
                                        // when the prefix is one of the three recognised values
                                        // and the status byte is ff. Otherwise the NFC prompt
                                        // returns and the already-configured error is shown.
                                        if ((deviceModeInt == 0xC0 && thirdByte == 0x00)
                                                || (an0.equals("270601") && thirdByteString.toLowerCase().equalsIgnoreCase("ff"))
                                                || (an0.equals("270602") && thirdByteString.toLowerCase().equalsIgnoreCase("ff"))
                                                || (an0.equals("270605") && thirdByteString.toLowerCase().equalsIgnoreCase("ff"))) {

                                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                            Intent wakeUpSyncActivity = new Intent(nfc_read.this, wakeup_sync.class);
                                            startActivity(wakeUpSyncActivity);
                                        } else {
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                            gifView.setVisibility(View.VISIBLE);
                                            descriptionText.setVisibility(View.VISIBLE);
                                            globals.showErrorDialog(nfc_read.this, getString(R.string.nfc_read_configured));
                                        }
                                    }
                                } catch (Exception e) {
                                    // A scan record shorter than 22 bytes throws before
                                    // awaitingDevice is cleared, so the scan keeps waiting for a
                                    // later advertisement.
                                    e.printStackTrace();
                                }
                        }
                    });
                }
            };

    /**
     * Linear search by address; a null list counts as having no known devices.
     */
    public boolean isKnownDevice(BluetoothDevice device) {
        if (knownDevices != null) {
            for (BluetoothDevice d : knownDevices) {
                if (d.getAddress().equals(device.getAddress()))
                    return true;
            }
        }
        return false;
    }

    public void pairmanually(View view) {
        Intent activity3 = new Intent(this, pairmanually.class);
        startActivity(activity3);
    }


    /**
     * Checks activate before activate2 in the shared JSON to choose a wakeup screen, and otherwise
     * goes to device selection.
     */
    @Override
    public void onBackPressed() {
        Intent intent;
        if(!globals.getJsonData().isNull("activate"))
            intent = new Intent(this, wakeup_back.class);
        else if(!globals.getJsonData().isNull("activate2"))
            intent = new Intent(this, wakeup_power_sensor.class);
        else
            intent = new Intent(this, choose_device.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nfc_read);

        //Change Title
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte so the colour prints as six hex digits for the HTML font tag,
        // e.g. 0xFF336699 becomes #336699.
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.nfc_read_title) + "</font>"));

        globals = (global_variables) getApplication();
        gifView = findViewById(R.id.gifview);
        descriptionText = findViewById(R.id.textDescription);
        checkImage = findViewById(R.id.imageCheck);
        checkImage.setVisibility(View.INVISIBLE);
        spinnerText = findViewById(R.id.spinnerText);
        spinner = findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);
        //Permissions

        if (Build.VERSION.SDK_INT >= 31) {
            if (ContextCompat.checkSelfPermission(nfc_read.this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(nfc_read.this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
                    androidx.core.content.PermissionChecker.checkSelfPermission(nfc_read.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                permissionsGranted = true;

            } else {
                // Fine location is added to the request only when it is missing; scan and connect
                // are requested in both branches.
                if (androidx.core.content.PermissionChecker.checkSelfPermission(nfc_read.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                    ActivityCompat.requestPermissions(nfc_read.this, new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 1);
                else
                    ActivityCompat.requestPermissions(nfc_read.this, new String[]{
                            Manifest.permission.BLUETOOTH_SCAN,
                            Manifest.permission.BLUETOOTH_CONNECT
                    }, 1);
            }


        } else {
            // Below API 31 scanning is allowed at once, even though fine location may still be
            // requested next.
            permissionsGranted = true;
            if (androidx.core.content.PermissionChecker.checkSelfPermission(nfc_read.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(nfc_read.this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 1);
            }
        }


        pairManuallyButton = findViewById(R.id.pairmanually);
        pairManuallyButton.setEnabled(true);
        pairManuallyButton.setVisibility(View.VISIBLE);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        awaitingDevice = false;



        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        Handler mHandler = new Handler();

        // With no adapter or with Bluetooth off, the system dialog that asks to enable Bluetooth
        // is started.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBluetooth, 1);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Re-checks all three permissions after any answer to request 1 instead of reading
        // grantResults; below API 31 the flag keeps its onCreate value.
        if (requestCode == 1 && Build.VERSION.SDK_INT >= 31)
            permissionsGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Foreground dispatch must be disabled in onPause to pair with enableForegroundDispatch in
        // onResume, as the NFC API requires.
        if (nfcAdapter != null)
            nfcAdapter.disableForegroundDispatch(this);
        // Clearing both flags makes any advertisement still queued on the UI thread a no-op.
        awaitingDevice = false;
        scanning = false;

        if(permissionsGranted)
            bluetoothAdapter.stopLeScan(leScanCallback);

        // Cancels a pending scan start so it cannot run after the activity leaves the foreground.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter[] intentFilters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };

        // SINGLE_TOP delivers tag intents to this instance through onNewIntent, and FLAG_MUTABLE
        // lets the system add the tag extras to the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        if (nfcAdapter != null)
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, intentFilters, null);
    }
}
