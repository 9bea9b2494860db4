/*
 * Wakes a power sensor in three steps. An NFC tap reads the sensor's Bluetooth address from an
 * NDEF record and writes 0x00 and then 0x01 into the first byte of block 0x78 of its ISO 15693
 * tag. A timer then polls that block until it reads 02, and a Bluetooth LE scan looks for an
 * advertiser with the matching address. onResume routes tags to onNewIntent through foreground
 * dispatch, the poll task starts the scan, and the scan callback stores the device details in the
 * shared global_variables application before opening wakeup_sync. The flags polling, scanning and
 * scanArmed carry this sequence across threads and lifecycle calls.
 */
package net.pelmevia.iot.app.configuration.wakeup;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.GifView;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;

public class wakeup_power_sensor extends androidx.appcompat.app.AppCompatActivity {

    ImageView checkImage;
    private NfcAdapter nfcAdapter;
    public ProgressBar spinner;
    TextView spinnerText;
    String status;
    global_variables globals;
    /**
     * Timer that runs pollingTask; it is non-null only while polling is scheduled, and each place
     * that stops polling sets it back to null.
     */
    Timer pollTask;
    TimerTask pollingTask;
    TextView textDescription;
    GifView gifView;
    /**
     * NfcV handle kept from the last tap so that the poll task can keep reading the same tag after
     * onNewIntent returns.
     */
    NfcV nfcVTag;
    Ndef ndefTag;
    /**
     * Hex form of the tag ID, placed into each addressed command string sent to the tag.
     */
    String uid;
    /**
     * Lowercase hex Bluetooth address read from the NDEF record; the scan callback uppercases it
     * and compares it with advertiser addresses.
     */
    String macAddress;

    private BluetoothAdapter bluetoothAdapter;

    /**
     * True while an LE scan is running, so that onPause and the scan callback stop it only once.
     */
    boolean scanning;
    boolean polling;
    /**
     * Set once the tag reports 02, and cleared when a matching device is found; onResume restarts
     * the scan only while this is set.
     */
    boolean scanArmed;

    ArrayList<BluetoothDevice> seenDevices = new ArrayList<BluetoothDevice>();

    /**
     * Created on the UI thread, so anything posted to it runs on the main looper together with the
     * NFC and view code.
     */
    final Handler handler = new Handler();

    public native String string8();

    static {
        // Loads the native library that provides string8, the fallback tag password.
        System.loadLibrary("native-lib");
    }

    /**
     * Formats each byte as two lowercase hex digits; for example {0x0A, 0xFF} gives "0aff", and an
     * empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Expects an even number of hex digits; each pair becomes one byte, so "22a9" gives {0x22,
     * 0xA9}, and an odd final digit is read past the end of the string.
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
     * Gives the same output as bytesToHex, with the builder sized up front at two characters per
     * byte.
     */
    public String toHex(byte[] array) {
        StringBuilder s = new StringBuilder(array.length * 2);
        for (byte _byte : array) {
            s.append(String.format("%02x", _byte));
        }
        return s.toString();
    }

    public void createPollTask(){
        // The TimerTask runs on the timer thread and only posts its work to handler, so the tag
        // I/O and the field changes all happen on the main thread.
        pollingTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        if (polling)
                        {
                            String str;
                            byte[] resp = new byte[0];
                            // Reads block 0x78 from the stored tag with the same addressed command
                            // used in onNewIntent.
                            str = "2220" + uid + "78";
                            byte[] cmd = hexToBytes(str);
                            // If the tag is out of range or disconnected, resp stays empty and
                            // this tick does nothing.
                            if (nfcVTag.isConnected()) {
                                try {
                                    resp = nfcVTag.transceive(cmd);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (resp.length > 1) {
                                // resp[0] is the response flags byte, so resp[1] is the first data
                                // byte of the block, the byte that onNewIntent wrote as 0x00 and
                                // then 0x01.
                                status = String.format("%02x", resp[1]);
                                Log.d("Read", "Block bytes: " + String.format("%s", bytesToHex(resp)));
                                if(status.equals("02")) {
                                    // With nfcAdapter set to null, later onPause and onResume
                                    // calls skip the foreground-dispatch calls.
                                    nfcAdapter = null;
                                    polling = false;
                                    try {
                                        globals.putString("activate2", "ok");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    // Arms the scan before starting it, because the scan callback
                                    // ignores results while scanArmed is false.
                                    scanArmed = true;
                                    scanning = true;
                                    bluetoothAdapter.startLeScan(scanCallback);
                                    // Stops further ticks; cancel alone stops future runs, and
                                    // purge drops the cancelled task from the timer's queue.
                                    if (pollTask != null) {
                                        pollTask.cancel();
                                        pollTask.purge();
                                        pollTask = null;
                                    }
                                }
                            }
                        }
                    }
                });

            }
        };
    }


    /**
     * Matches devices by Bluetooth address rather than by object identity; an empty or null list
     * gives false.
     */
    public boolean isSeenDevice(BluetoothDevice device){
        if (seenDevices != null) {
            for (BluetoothDevice dev: seenDevices) {
                if (dev.getAddress().equals(device.getAddress())){
                    return true;
                }
            }
            return false;
        }
        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.wakeup_power_sensor);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        // Masks off the alpha byte so the colour fits an HTML font tag; for example 0xFF333333
        // gives "#333333".
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font)) ;
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor + "  face=\"Times New Roman\">" + getString(R.string.powersensor_title) + "</font>"));
        globals = ((global_variables) getApplication());

        gifView = (GifView) findViewById(R.id.gifview);
        textDescription = (TextView) findViewById(R.id.textDescription);
        checkImage = (ImageView) findViewById(R.id.imageCheck);
        checkImage.setVisibility(View.INVISIBLE);

        spinnerText = (TextView) findViewById(R.id.spinnerText);
        spinner = (ProgressBar) findViewById(R.id.spinner);

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        scanArmed = false;

        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        final Handler handler = new Handler();

        // Asks the user to turn Bluetooth on, because the LE scan later needs it; the request code
        // 1 has no result handler here.
        if(bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {

            Intent enableBleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBleIntent, 1);

        }
        // With no NFC hardware the wake-up cannot start, so OK sends the user back to
        // choose_device.
        if (nfcAdapter == null) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.powersensor_nfcnotsupported));
            alertDialog.setMessage(getString(R.string.powersensor_nfcnotsupporteddesc));
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog    ,int which) {
                    Intent intent = new Intent(wakeup_power_sensor.this, choose_device.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alertDialog.create();
            dialog.show();

        } else if (nfcAdapter != null && !nfcAdapter.isEnabled()) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.powersensor_nfcofftitle));
            alertDialog.setMessage(getString(R.string.powersensor_nfcoffdescription));
            alertDialog.setPositiveButton(getString(R.string.powersensor_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog     ,int which) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.powersensor_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(wakeup_power_sensor.this, choose_device.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });

            AlertDialog dialog = alertDialog.create();
            dialog.show();
            Log.d("NFC", "NFC is disabled.");
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Tag delivered by the foreground dispatch set up in onResume; it is null when the intent
        // carries no tag.
        Tag tag = (Tag) intent.getParcelableExtra(nfcAdapter.EXTRA_TAG);
        Log.d("Tag", "onNewIntent: "+intent.getAction());
        ndefTag = Ndef.get(tag);
        nfcVTag = NfcV.get(tag);
        String str;

        if (tag != null ) {
            spinner.setVisibility(View.VISIBLE);
            spinnerText.setVisibility(View.VISIBLE);
            gifView.setVisibility(View.INVISIBLE);
            textDescription.setVisibility(View.INVISIBLE);

            // The NDEF record supplies the sensor's Bluetooth address; a payload of any length
            // other than 9 leaves macAddress unchanged.
            if (ndefTag != null){
                Log.e("ndef", ndefTag.toString());
                try {
                    ndefTag.connect();
                    NdefMessage ndefMessage = ndefTag.getNdefMessage();
                    if (ndefMessage != null) {
                        NdefRecord record = ndefMessage.getRecords()[0];
                        byte[] payload = record.getPayload();
                        if (payload.length == 9) {
                            // Takes payload bytes 3 to 8 in reverse order; payload[3..8] = 11 22
                            // 33 44 55 66 gives macAddress "665544332211".
                            byte[] hex_mac = new byte[] { payload[8], payload[7], payload[6], payload[5], payload[4], payload[3] };
                            macAddress = toHex(hex_mac);
                            Log.e("macNfc", macAddress);
                            ndefTag.close();

                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // Failures while reading NDEF are reported, but the NfcV steps below still
                    // run.
                    globals.reportError(this, e.toString());
                }
            }
            if (nfcVTag != null) {
                Log.e("nfcV", nfcVTag.toString());
                // A connection that is already open means an earlier tap is still being handled,
                // so this intent is ignored.
                if(nfcVTag.isConnected()){
                    return;
                }
                byte[] resp = new byte[0];
                uid = "";
                try {
                    // Closing before connecting resets any stale connection on the new tag object.
                    nfcVTag.close();
                    nfcVTag.connect();
                    uid = bytesToHex(tag.getId());
                    // Read block 0x78 of the tag
                    str = "2220" + uid + "78";
                    byte[] cmd = hexToBytes(str);
                    resp = nfcVTag.transceive(cmd);
                    Log.d("Read", "Block bytes: " + String.format("%s", bytesToHex(resp)));
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // A valid read holds a flags byte followed by at least four block bytes; shorter
                // or empty responses fall through to the power error dialog at the end.
                if (resp.length > 4) {
                    spinner.setVisibility(View.VISIBLE);
                    spinnerText.setVisibility(View.VISIBLE);
                    gifView.setVisibility(View.INVISIBLE);
                    textDescription.setVisibility(View.INVISIBLE);
                    try {
                        // Copy of block 0x78 with its first data byte set to 0x00 and the other
                        // three kept as read.
                        byte[] prevBlock = {0x00, resp[2], resp[3], resp[4]};

                        // Present the default password first, then the stored one if it is rejected
                        String password = "22b302" + uid + "010000000000000000";
                        byte[] cmd2 = hexToBytes(password);
                        try {
                            resp = nfcVTag.transceive(cmd2);
                            String str_resp = String.format("%s", bytesToHex(resp));
                            Log.d("Password", "Response: " + str_resp);
                            if(!str_resp.equals("00")){
                                // If the default password is not answered with a single 00 byte,
                                // the password from the native string8 is tried instead.
                                password = "22b302" +uid+ "01" + string8();
                                cmd2 = hexToBytes(password);
                                resp = nfcVTag.transceive(cmd2);
                                Log.d("Password", "Response: " + str_resp);
                            }

                            str = String.format("%s", bytesToHex(prevBlock));

                            Log.d("Write", "Response: " + str);

                            // Writes the changed block back to block 0x78 (ISO 15693 write single
                            // block, 0x21); a reply of 00 means success.
                            str = "2221" + uid + "78" + str;
                            cmd2 = hexToBytes(str);
                            resp = nfcVTag.transceive(cmd2);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        str = String.format("%s", bytesToHex(resp));

                        if (str.equals("00")) {
                            // Sent only after a successful write; the next stage runs only if this
                            // command also returns 00.
                            str = "22a902" + uid + "80";
                            cmd2 = hexToBytes(str);
                            try {
                                resp = nfcVTag.transceive(cmd2);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            str = String.format("%s", bytesToHex(resp));
                        }

                        if (str.equals("00")) {
                            try {
                                // Waits two seconds on the calling thread before the block is read
                                // again.
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            str = "";
                            try {
                                String id = bytesToHex(tag.getId());
                                Log.e("idNgc", id);
                                uid = id;
                                str = "2220" + uid + "78";
                                cmd2 = hexToBytes(str);
                                resp = nfcVTag.transceive(cmd2);
                                Log.d("Read", "Block bytes: " + String.format("%s", bytesToHex(resp)));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // Second write of the same block, this time with 0x01 as the first
                            // data byte; the password is presented again before the write.
                            byte[] blockA = {0x01, resp[2], resp[3], resp[4]};

                            String password2 = "22b302" +uid+ "010000000000000000";
                            byte[] cmd3 = hexToBytes(password2);
                            try {
                                resp = nfcVTag.transceive(cmd3);
                                String str_resp = String.format("%s", bytesToHex(resp));
                                Log.d("Password", "Response: " + str_resp);
                                if(!str_resp.equals("00")){
                                    password2 = "22b302" +uid+ "01" + string8();
                                    cmd3 = hexToBytes(password2);
                                    resp = nfcVTag.transceive(cmd3);
                                    Log.d("Password", "Response: " + str_resp);
                                }

                                str = String.format("%s", bytesToHex(blockA));

                                Log.d("Write", "Response: " + str);

                                String cmd4 = "2221" + uid + "78" + str;
                                cmd3 = hexToBytes(cmd4);
                                resp = nfcVTag.transceive(cmd3);

                                str = String.format("%s", bytesToHex(resp));
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if(str.equals("00")) {
                                // Status 01 is the starting value that the poll task checks until
                                // the tag reports 02.
                                status = "01";
                                String cmd4 = "22a902"+uid+"80";
                                cmd3 = hexToBytes(cmd4);
                                try {
                                    resp = nfcVTag.transceive(cmd3);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                String str_resp = String.format("%s", bytesToHex(resp));
                                if(str_resp.equals("00")) {
                                    polling = true;
                                    createPollTask();
                                    pollTask = new Timer();
                                    // Polls every 500 ms after a 500 ms delay; createPollTask must
                                    // run first, because a TimerTask can be scheduled only once.
                                    pollTask.schedule(pollingTask, 500, 500);
                                }
                            }

                        } else {
                            // The first write or the command after it did not return 00.
                            globals.showErrorDialog(this, getString(R.string.powersensor_powererror));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                        alertDialog.setTitle("Ops");
                        alertDialog.setMessage(getString(R.string.wakeup_error));
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog    ,int which) {//Caso ok, volta para a tela anterior
                                onBackPressed();
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = alertDialog.create();
                        alert.show();
                    }
                    // Returns here after a valid first read, so the power error below appears only
                    // for a missing tag, a tag without NfcV, or a short first read.
                    return;
                }
            }
        }

        globals.showErrorDialog(this, getString(R.string.powersensor_powererror));
        return;
    }
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            // Foreground dispatch must be turned off before the activity leaves the foreground;
            // onResume turns it back on.
            nfcAdapter.disableForegroundDispatch(this);
        }

        // Stopping the timer ends polling for good: onResume does not reschedule it, so another
        // tap is needed.
        if(pollTask != null) {
            pollTask.cancel();
            pollTask.purge();
            pollTask = null;
        }
        // A search for the sensor stops here too, and onResume starts it again.
        if (scanning) {
            bluetoothAdapter.stopLeScan(scanCallback);
            scanning = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only ACTION_TAG_DISCOVERED intents are sent here while this screen is in front.
        final IntentFilter[] FILTERS = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };

        // FLAG_ACTIVITY_SINGLE_TOP delivers each tag to onNewIntent of this instance, and
        // FLAG_MUTABLE lets the system add the tag extra to the intent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        if (nfcAdapter != null) {
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, FILTERS, null);
        }
        // Restarts a scan that onPause stopped, but only while a match is still wanted.
        if (scanArmed && !scanning) {
            scanning = true;
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * Called for each LE advertisement; the work is moved to the UI thread because it touches
     * views and the shared flags.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {

            runOnUiThread(new Runnable() {

                public void run() {

                    if (isSeenDevice(device) == false && scanArmed) {
                        try {
                            // Android reports addresses as uppercase hex with colons, so
                            // "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF" to match the uppercased
                            // macAddress.
                            String deviceMac = device.getAddress().replaceAll(":", "");

                            // deviceId is written for each unseen advertisement that arrives while
                            // the scan is armed, before the address is checked.
                            globals.putString("deviceId", deviceMac);
                            macAddress = macAddress.toUpperCase();
                            if (macAddress.contains(deviceMac)) {
                                byte byteHello = scanRecord[14];
                                byte byteDummyData = scanRecord[21];
                                String fwVersion;
                                String versionMajor = "1";
                                String versionMinor = "0";
                                String versionPatch = "0";
                                // Bytes 2 to 4 of the raw advertisement pick the device type; for
                                // example 27 06 01 gives "270601", which is MCS001 with firmware
                                // 2.0.0.
                                String deviceTypeId = String.format("%02x%02x%02x", scanRecord[2], scanRecord[3], scanRecord[4]);
                                String deviceType = "";
                                // Disarms first, so advertisements that arrive later are ignored
                                // even if the steps below fail.
                                scanArmed = false;
                                if (deviceTypeId.equals("270601")) {
                                    deviceType = "MCS001";
                                    versionMajor = "2";
                                    byteHello = scanRecord[5];
                                } else if (deviceTypeId.equals("270602")) {
                                    deviceType = "MCS002";
                                    byteHello = scanRecord[5];
                                }
                                else  if (deviceTypeId.equals("270605")) {
                                    deviceType = "MCS005";
                                    byteHello = scanRecord[5];
                                }else {
                                    deviceType = "MCS001";
                                }

                                fwVersion = versionMajor + "." +
                                        versionMinor + "." +
                                        versionPatch;

                                String temp = String.format("%02x", byteHello);

                                globals.putString("deviceAddress", device.getAddress());
                                globals.putString("deviceName", device.getName());
                                globals.putString("fwVersion", fwVersion);
                                globals.putString("currentDeviceType", deviceType);

                                if (scanning) {
                                    bluetoothAdapter.stopLeScan(scanCallback);
                                    scanning = false;
                                }

                                // A byte of ff or 00 counts as success and moves on to
                                // wakeup_sync; any other value shows the already-configured error
                                // and brings back the instructions.
                                if (temp.equals("ff") || temp.equals("00")) {
                                    ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
                                    spinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);
                                    checkImage.setVisibility(View.VISIBLE);
                                    gifView.setVisibility(View.INVISIBLE);
                                    Intent intent = new Intent(wakeup_power_sensor.this, wakeup_sync.class);
                                    startActivity(intent);
                                } else {
                                    spinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);
                                    gifView.setVisibility(View.VISIBLE);
                                    textDescription.setVisibility(View.VISIBLE);

                                    globals.showErrorDialog(wakeup_power_sensor.this, getString(R.string.nfc_read_configured));
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }

    };
}
