/*
 * Scans a code with the camera and turns its content into a machine serial number. The preview
 * SurfaceView's callback starts a CameraSource that feeds frames to a BarcodeDetector once the
 * surface exists and camera permission is granted. When permission has to be asked first,
 * onRequestPermissionsResult starts the camera instead. The detector's processor takes the first
 * code in each frame. A valid value has its last 10 characters stored as
 * machine.characteristics.serialNumber in the application's shared JSON data before the
 * serialnumber screen opens, and any other value brings up an alert. The scanEnabled flag, shared
 * by these callbacks, keeps one code from being handled more than once.
 */
package net.pelmevia.iot.app.configuration.camera;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.serialnumber.serialnumber;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONObject;

public class camera extends androidx.appcompat.app.AppCompatActivity{
    SurfaceView surfaceView;
    BarcodeDetector barcodeDetector;
    global_variables globals;
    /**
     * Gate for the detector callback. It is set false as soon as a code is accepted or rejected,
     * so the frames that keep arriving do not open a second screen or dialog. It is set true again
     * when the camera starts or the invalid-code dialog is closed.
     */
    boolean scanEnabled=true;
    CameraSource cameraSource;
    /**
     * Kept from surfaceCreated so that onRequestPermissionsResult can start the camera on the same
     * surface after the user grants access.
     */
    SurfaceHolder surfaceHolder;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.camera);
        getSupportActionBar().setElevation( 0.0f);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));
        // Drops the alpha byte and prints the rest as six hex digits, so a font color of
        // 0xFF336699 becomes "#336699" for the HTML font tag in the title.
        String str = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + str + "  face=\"Times New Roman\">" + (this.getString(R.string.camera_camera)) + "</font>"));
        globals = ((global_variables)getApplication());
        surfaceView = findViewById(R.id.camera_preview);
        BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(this);
        // The detector only reports the barcode format given by this bit mask value.
        detectorBuilder.setBarcodeFormats(16);
        barcodeDetector = detectorBuilder.build();
        CameraSource.Builder cameraSourceBuilder = new CameraSource.Builder(this, barcodeDetector);
        cameraSourceBuilder.setRequestedPreviewSize(640, 480);
        cameraSourceBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraSourceBuilder.build();
        // The camera can only start once the preview surface exists, so starting and stopping
        // follow the surface life cycle rather than onResume and onPause.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                surfaceHolder=holder;
                // Without camera permission the request is made and this method stops here. The
                // preview then starts from onRequestPermissionsResult if the user agrees.
                if (androidx.core.content.ContextCompat.checkSelfPermission(camera.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request permission
                    ActivityCompat.requestPermissions(camera.this, new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }
                try {
                    scanEnabled=true;
                    // Any error from start is only printed to the log.
                    cameraSource.start(holder);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Releases the camera when the surface goes away, such as when another screen
                // covers this one. surfaceCreated starts it again when the surface returns.
                cameraSource.stop();
            }
        });
        // Mobile Vision calls receiveDetections for each processed frame off the UI thread, which
        // is why the alert below is posted with runOnUiThread.
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void receiveDetections(Detector.Detections<Barcode> result) {
                SparseArray barcodes = result.getDetectedItems();
                // Only the first detected code of a frame is used, and nothing happens while
                // scanEnabled is false.
                if (barcodes.size() != 0 && scanEnabled) {
                    Log.e("QRCODE", "" + ((Barcode) barcodes.valueAt(0)).rawValue);
                    // A value such as "SN-AB1234567890" (15 characters, not all digits) passes the
                    // check below and yields "1234567890", its last 10 characters. "12345678901"
                    // is rejected because it is all digits, and anything of 10 characters or fewer
                    // is rejected too.
                    String qrContent = ((Barcode) barcodes.valueAt(0)).rawValue;
                    // Check if the content is a valid serial number
                    if (qrContent.length() > 10 && !qrContent.matches("[0-9]*")) {
                        // The content is a valid serial number
                        // Extract the last 10 characters of the serial number
                        String serialNumber = qrContent.substring(qrContent.length() - 10, qrContent.length());

                        // Create or update JSONObject in the 'machine' section
                        try {
                            JSONObject machine = new JSONObject();
                            // The machine and characteristics objects are read when present and
                            // created otherwise, so only serialNumber is set and any other
                            // characteristics already stored stay as they are.
                            if (!globals.getJsonData().isNull("machine")) {
                                machine = globals.getJsonData().getJSONObject("machine");
                            }
                            JSONObject characteristics = new JSONObject();
                            if (!machine.isNull("characteristics")) {
                                characteristics = machine.getJSONObject("characteristics");
                            }
                            characteristics.put("serialNumber", serialNumber);

                            // Put the modified 'characteristics' back into 'machine'
                            machine.put("characteristics", characteristics);

                            // Put the modified 'machine' back into the JSON data
                            globals.putObject("machine", machine);
                            // Cleared before startActivity so later frames from the still-running
                            // camera do not start the serialnumber screen again.
                            scanEnabled=false;
                            // Move on to the next activity

                            Intent i = new Intent(camera.this, serialnumber.class);
                            startActivity(i);

                        } catch (Exception e) {
                            // A JSON failure is printed and scanEnabled is left as it was, so a
                            // failure before the flag is cleared lets the next frame try again.
                            e.printStackTrace();
                        }
                    } else {
                        // The content is not a valid serial number
                        // Show an alert to the user
                        scanEnabled=false;
                        // scanEnabled was cleared just before, so one dialog appears per rejected
                        // code until Ok sets it back.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AlertDialog.Builder builder = new AlertDialog.Builder(camera.this);
                                builder.setTitle("Ops");
                                builder.setMessage(getString(R.string.camera_invalid));
                                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        scanEnabled=true;
                                        dialog.dismiss();
                                    }
                                });
                                builder.create().show();
                            }
                        });
                    }
                }
            }

            @Override
            public void release() {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        getMenuInflater().inflate(R.menu.camera_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // Only the help item is handled here; any other item goes to the superclass.
        if (item.getItemId() == R.id.help){
            AlertDialog.Builder builder = new AlertDialog.Builder(camera.this);
            builder.setTitle(getString(R.string.settingscell_help));
            builder.setMessage(getString(R.string.camera_help));
            builder.setPositiveButton(getString(R.string.select_platform_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 1 matches the request made in surfaceCreated. A refusal is said, and the
        // preview is not started.
        if (requestCode == 1) {
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                globals.showErrorDialog(this, getString(R.string.camera_permission));
                return;
            }
            try {
                scanEnabled=true;
                cameraSource.start(surfaceHolder);
            } catch (SecurityException | IOException e) {
                e.printStackTrace();
            }
        }
    }
}
