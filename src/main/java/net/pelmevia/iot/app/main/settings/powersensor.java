/*
 * Screen that turns a sensor on over NFC by reading and rewriting one block of an NfcV tag. The
 * turnOn handler sets mode 1, and onResume registers foreground dispatch so that a held tag
 * reaches onNewIntent. onNewIntent reads the block, may send a blank key and then the native key,
 * and writes the block back with its first byte set to 1. It then sends one more command, and if
 * that is accepted it starts a 500 ms timer whose task re-reads the block until the second byte is
 * 0x02. The fields mode, tagId, nfcTag, polling and pollTimer carry that state between the tag
 * callback, the timer task and the lifecycle methods.
 */
package net.pelmevia.iot.app.main.settings;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.GifView;
import net.pelmevia.iot.app.libraries.global_variables;

public class powersensor extends AppCompatActivity {

    //native Libraries
    static {
        System.loadLibrary("native-lib");
    }

    //native password function
    public native String string7();

    //NFC Adapter
    private NfcAdapter nfcAdapter;
    global_variables app;

    //tag variables
    String tagId;
    NfcV nfcTag;
    /**
     * Only 0, 1 and 3 are used: 0 ignores tags, 1 runs the switch-on sequence, and 3 resumes
     * polling.
     */
    int mode;
    /**
     * Holds the second byte of the last poll reply as two lowercase hex digits, and is set to "01"
     * once the write is accepted. The poll stops when it reads "02".
     */
    String status;
    /**
     * Gates the poll task, which does nothing while this is false even if its timer is still
     * running.
     */
    boolean polling;
    Timer pollTimer;
    TimerTask pollTask;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * timer thread touch views and the tag on the UI thread.
     */
    final Handler handler = new Handler();

    //view Elements
    TextView myEditText7;
    ImageView image;
    public ProgressBar spinner;
    TextView spinnerText;
    Button turn;
    GifView gifView;

    /**
     * Emits two lowercase hex digits per byte, treating each byte as unsigned, so {0x0a, (byte)
     * 0xff} gives "0aff" and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder result = new StringBuilder();

        for (byte byt : bytes) result.append(String.format("%02x", byt));

        return result.toString();
    }

    /**
     * The input must have an even length and only hex digits, since an odd length reads past the
     * end and throws. For example, "2a0f" gives {0x2a, 0x0f}.
     */
    public static byte[] hexToBytes(String hex) {

        int len = hex.length();

        byte[] bytes = new byte[len / 2];

        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }

        return bytes;
    }

    //methods
    public void createPollTask() {
        // A TimerTask can only be scheduled once, so a new task must be built before every new
        // Timer, as onNewIntent does.
        this.pollTask = new TimerTask() {
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // A poll tick after the tag has left the field finds it disconnected and
                        // does nothing, so the spinner stays until a later successful read.
                        if (polling && nfcTag.isConnected()) {

                            // An empty default plus the length check below skips the tick when
                            // transceive throws.
                            byte[] response = new byte[0];
                            String id = tagId;

                            // Sends the same read frame as onNewIntent, addressed with the tag ID
                            // saved there.
                            byte[] message = hexToBytes("2220" + id + "78");

                            try {
                                response = nfcTag.transceive(message);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (response.length > 1) {

                                // For a reply {0x00, 0x02, ...}, status becomes "02" and the
                                // success branch runs.
                                status = String.format("%02x", response[1]);
                                Log.d("Read", "Block bytes: " + String.format("%s", bytesToHex(response)));

                                if (status.equals("02")) {
                                    spinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);
                                    myEditText7.setVisibility(View.VISIBLE);
                                    myEditText7.setText(getString(R.string.powersensor_poweronsuccess));
                                    //vibration feedback
                                    Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    v.vibrate(300);
                                    //visibility
                                    image.setVisibility(View.VISIBLE);
                                    gifView.setVisibility(View.INVISIBLE);
                                    turn.setVisibility(View.INVISIBLE);
                                    //polling
                                    nfcAdapter = null;
                                    polling = false;
                                    // Cancelling from inside the posted runnable stops further
                                    // ticks, and nulling the field keeps onPause from cancelling
                                    // it a second time.
                                    if (pollTimer != null) {
                                        pollTimer.cancel();
                                        pollTimer.purge();
                                        pollTimer = null;
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.powersensor);

        //toolbar
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte, so a colour of 0xFF336699 becomes "#336699"
        // for the HTML font tag.
        String textColorCode = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + textColorCode + "  face=\"Times New Roman\">" + getString(R.string.powersensor_title) + "</font>"));

        app = (global_variables) getApplication();

        //view Elements

        //StaticTextView
        myEditText7 = findViewById(R.id.textDescription);

        //Gif
        gifView = (GifView) findViewById(R.id.gifview);

        //image check
        image = (ImageView) findViewById(R.id.imageCheck);
        image.setVisibility(View.INVISIBLE);

        //button
        turn = (Button) findViewById(R.id.turnOnb);

        //spinner
        spinnerText = (TextView) findViewById(R.id.spinnerText);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        // If NFC is not supported
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // A device with no NFC hardware gets an adapter of null. Its only way out of the dialog
        // opens the settings screen.
        if (nfcAdapter == null) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.powersensor_nfcnotsupported));
            builder.setMessage(getString(R.string.powersensor_nfcnotsupporteddesc));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(powersensor.this, settings.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

        } else if (!nfcAdapter.isEnabled()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.powersensor_nfcofftitle));
            builder.setMessage(getString(R.string.powersensor_nfcoffdescription));
            builder.setPositiveButton(getString(R.string.powersensor_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(getString(R.string.powersensor_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(powersensor.this, settings.class);
                    startActivity(intent);
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();

            Log.d("NFC", "NFC is disabled.");

        }

    }

    //onNewIntent method, called by the Android system when a new NFC tag is detected
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Get the NFC tag from the intent
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        String action = intent.getAction();

        Log.d("Tag", "onNewIntent: " + action);

        nfcTag = NfcV.get(tag);

        if (nfcTag != null) {

            // A tag that is already connected, for example one the poll task is still using, is
            // left alone.
            if (nfcTag.isConnected())

                return;

            byte[] response = new byte[0];

            String id, message_s;

            id = "";
            tagId = "";

            byte[] message;

            try {

                // Closing first clears any earlier connection on this NfcV object so that connect
                // does not fail on a stale handle.
                nfcTag.close();
                nfcTag.connect();
                id = bytesToHex(tag.getId());
                tagId = id;

                message = hexToBytes("2220" + tagId + "78");

                response = nfcTag.transceive(message);

                Log.d("Read", "Block bytes: " + String.format("%s", bytesToHex(response)));

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Fewer than five bytes is treated as a failed read. This includes the empty array
            // left after an IOException.
            if (response.length > 4) {

                switch (mode) {

                    // Mode 0 reads the block but takes no action.
                    case 0:

                        break;

                    case 1:

                        // Only a second byte of 0 or 1 lets the switch-on go ahead. Any other
                        // value goes to the branch that dims the button.
                        if (response[1] == 0 || response[1] == 1) {

                            // The block is rebuilt with the first byte forced to 1 and bytes 2 to
                            // 4 of the reply kept. For example, a reply 00 00 aa bb cc gives 01 aa
                            // bb cc.
                            byte[] array = new byte[]{1, response[2], response[3], response[4]};

                            // A blank key of sixteen zero digits is tried first. The native key is
                            // sent only when that reply is not exactly "00".
                            message_s = "22b302" + tagId + "01" + "0000000000000000";
                            message = hexToBytes(message_s);

                            String passwordResult = "";

                            try {

                                response = nfcTag.transceive(message);
                                passwordResult = String.format("%s", bytesToHex(response));

                                Log.d("Password", "Response: " + passwordResult);

                                if (!passwordResult.equals("00")) {

                                    message_s = "22b302" + tagId + "01" + string7();
                                    message = hexToBytes(message_s);
                                    response = nfcTag.transceive(message);

                                    Log.d("Password", "Response: " + passwordResult);

                                }

                                message_s = String.format("%s", bytesToHex(array));

                                Log.d("Write", "Response: " + message_s);

                                // The four-byte payload goes after the same tag ID and trailing
                                // byte used by the read, so the block that was read is the one
                                // written.
                                message_s = "2221" + tagId + "78" + message_s;

                                message = hexToBytes(message_s);
                                response = nfcTag.transceive(message);
                                message_s = String.format("%s", bytesToHex(response));

                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // If transceive threw in the block above, message_s still holds an
                            // earlier frame string rather than "00", so the error dialog is shown.
                            if (message_s.equals("00")) {

                                status = "01";

                                // Runs only after the write is accepted. Its reply must also be
                                // exactly "00" before polling starts.
                                message = hexToBytes("22a902" + tagId + "80");

                                try {
                                    response = nfcTag.transceive(message);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    // Resetting to an empty array makes the hex string "", which
                                    // fails the "00" check below.
                                    response = new byte[0];
                                }

                                message_s = String.format("%s", bytesToHex(response));

                                if (message_s.equals("00")) {

                                    spinner.setVisibility(View.VISIBLE);
                                    spinnerText.setVisibility(View.VISIBLE);
                                    gifView.setVisibility(View.INVISIBLE);
                                    turn.setVisibility(View.INVISIBLE);
                                    myEditText7.setVisibility(View.INVISIBLE);

                                    // Mode 3 makes a later tag scan resume polling, and onResume
                                    // keeps this mode.
                                    mode = 3;

                                    polling = true;
                                    createPollTask();
                                    pollTimer = new Timer();
                                    // The first poll runs 500 ms after scheduling and then every
                                    // 500 ms.
                                    pollTimer.schedule(pollTask, 500, 500);

                                } else {
                                    app.showErrorDialog(this, getString(R.string.powersensor_powererror));
                                }

                            } else {
                                app.showErrorDialog(this, getString(R.string.powersensor_powererror));
                            }
                        } else {
                            // Dimming the button to 0.5 and setting mode 0 means onResume will not
                            // re-arm mode 1 until turnOn is called again.
                            app.showErrorDialog(this, getString(R.string.powersensor_turnon_ok));
                            turn.setAlpha(0.5f);
                            mode = 0;
                            myEditText7.setText(getString(R.string.powersensor_descriptionuse_off));
                        }

                        break;

                    // Reached when the tag is presented again after polling was set up, for
                    // example after onPause cancelled the timer. It restarts the same 500 ms poll.
                    case 3:

                        polling = true;
                        createPollTask();
                        pollTimer = new Timer();
                        pollTimer.schedule(pollTask, 500, 500);

                        break;

                }
            } else
                app.showErrorDialog(this, getString(R.string.powersensor_powererror));
        } else
            app.showErrorDialog(this, getString(R.string.powersensor_powererror));
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dispatch is only disabled while the adapter is present. It is absent on devices without
        // NFC and after a successful poll.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }

        // The timer is cancelled whenever the screen is left, but mode 3 remains, so polling
        // restarts only when the tag is scanned again.
        if (pollTimer != null) {
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // If the button is active, restore the "turn on" mode
        if (turn.getAlpha() == 1 && mode != 3) {
            turn.setAlpha(1f);
            // Alpha is only ever set to 1 or 0.5, so the exact comparison holds. Mode 3 set by
            // onNewIntent is kept.
            mode = 1;
            myEditText7.setText(getString(R.string.powersensor_descriptionuse_on));
        }

        // Initialize the filter for the NFC intent
        IntentFilter[] filters = new IntentFilter[]{
                new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED)
        };

        // Create the pending intent for the NFC intent
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);

        // Enable NFC foreground dispatch
        if (nfcAdapter != null) {
            // FLAG_ACTIVITY_SINGLE_TOP sends tags to onNewIntent of this instance, and
            // FLAG_MUTABLE lets the system add the tag extra to the intent.
            nfcAdapter.enableForegroundDispatch(this, pendingIntent, filters, null);
        }
    }

    /**
     * Setting alpha to 1 marks the button active, which is the condition onResume checks before
     * re-arming mode 1.
     */
    public void turnOn(View view) {

        mode = 1;
        myEditText7.setText(getString(R.string.powersensor_descriptionuse_on));
        turn.setAlpha(1);

    }

}
