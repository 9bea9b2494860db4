/*
 * Scans a QR code with the camera, looks up the scanned id as a device through the API, and sends
 * the user on to the next configuration screen based on that device and the shared configuration
 * data. Camera frames go from the CameraSource into the BarcodeDetector, whose processor hands the
 * first code to handleScannedCode on the UI thread. The scanEnabled flag gates detections so that
 * only one lookup runs at a time; error paths set it back to true so the next code is processed.
 * The camera can only start once the preview surface exists and the camera permission is granted,
 * whichever comes last.
 */
package net.pelmevia.iot.app.wegnology.configuration;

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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_sensor_name;

import org.json.JSONException;
import org.json.JSONObject;

public class qrcode extends AppCompatActivity {


    ProgressBar progressBar;
    TextView statusText;

    /**
     * Kept from surfaceCreated so that onRequestPermissionsResult can start the camera on the same
     * surface after the user grants access.
     */
    SurfaceView cameraPreview;
    SurfaceHolder surfaceHolder;
    BarcodeDetector barcodeDetector;
    CameraSource cameraSource;
    global_variables globalVariables;
    /**
     * Set to false by the detector thread when a code is taken and back to true on errors or
     * camera start; successful navigation leaves it false.
     */
    boolean scanEnabled = true;

    /**
     * Takes the raw QR text as a device id, shows the spinner, and branches on the API response:
     * 200 picks a flow, 401 returns to the welcome screen, and any other status shows an error and
     * re-enables scanning.
     */
    public void handleScannedCode(String code) {

        statusText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        statusText.setText(R.string.qrcode_getasset);

        API.getInstance2().getDevice(code, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {

                    // Any missing key or empty DeviceRecipe array below throws a JSONException,
                    // which the catch reports before hiding the spinner and re-enabling scanning.
                    int statusCode = result.getInt("statusCode");

                    Intent intent;

                    if(statusCode == 200) {

                        JSONObject data = result.getJSONObject("data");

                        JSONObject device = data.getJSONObject("device");

                        ((global_variables) getApplication()).putString("plantId", device.getString("parentId"));

                        ((global_variables) getApplication()).putObject("asset", device);

                        // Stays empty when the shared data has no subscriptionDeviceType, so it
                        // then counts as a non-gearbox subscription in the checks below.
                        String deviceType = "";

                        if(globalVariables.getJsonData().has("subscriptionDeviceType")) {

                            deviceType = globalVariables.getJsonData().getString("subscriptionDeviceType");
                        }


                        // Rejects a mismatch between the subscription and the device's first
                        // recipe; for example, a "sensor_motorscan_gearbox" subscription with
                        // recipe "group_motor" shows the gearbox error and allows another scan.
                        if(deviceType.equals("sensor_motorscan_gearbox") && !device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_gearbox")) {

                            globalVariables.showErrorDialog(qrcode.this,getString(R.string.qrcode_error_gearbox));
                            statusText.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            scanEnabled = true;
                            return;
                        }

                        else if(!deviceType.equals("sensor_motorscan_gearbox") && device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_gearbox")) {

                            globalVariables.showErrorDialog(qrcode.this,getString(R.string.qrcode_error_motor));

                            scanEnabled = true;

                            statusText.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            return;

                        }

                        else {

                            // isNull is true both when isReplace is absent and when it holds JSON
                            // null, so any real value sends the user to sensor selection.
                            if (!globalVariables.getJsonData().isNull("isReplace")) {

                                intent = new Intent(qrcode.this, wegnology_select_sensor.class);
                                startActivity(intent);
                                return;

                            } else {

                                if(device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_motor")) {

                                    if(!globalVariables.getJsonData().has("isConfigNewGen")) {

                                        // With no editDevice, a new motor sensor goes to position
                                        // selection; otherwise the position of the device being
                                        // edited chooses the type: "center" gives MCS001 and
                                        // anything else MCS002.
                                        if(globalVariables.getJsonData().isNull("editDevice")) {

                                            intent = new Intent(qrcode.this, wegnology_sensor_position.class);

                                        } else{

                                            String devicePosition = ((global_variables) getApplication()).getJsonData().getJSONObject("device").getJSONObject("tags").getString("position");

                                            if(devicePosition.equals("center")) {

                                                globalVariables.putString("devicePosition", devicePosition);
                                                globalVariables.putString("deviceType", "MCS001");
                                                intent = new Intent(qrcode.this, generic_name.class);

                                            } else {

                                                globalVariables.putString("devicePosition", devicePosition);
                                                globalVariables.putString("deviceType", "MCS002");
                                                intent = new Intent(qrcode.this, generic_name.class);
                                            }
                                        }

                                        startActivity(intent);

                                    } else {

                                        // New-generation setups first need the customer id, and
                                        // fetchCustomerId opens the position screen itself once it
                                        // has it.
                                        fetchCustomerId();
                                    }

                                } else  if(device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_gearbox")) {

                                    globalVariables.putString("deviceType", "MCS005");
                                    intent = new Intent(qrcode.this, wegnology_gearbox_sensor_name.class);
                                    startActivity(intent);

                                } else {

                                    // A recipe that is neither group_motor nor group_gearbox is
                                    // treated as MCS002, unless the setup is new-generation.
                                    if(!globalVariables.getJsonData().has("isConfigNewGen")) {

                                        globalVariables.putString("deviceType", "MCS002");

                                        intent = new Intent(qrcode.this, generic_name.class);
                                        startActivity(intent);

                                    } else{

                                        fetchCustomerId();
                                    }
                                }

                            }
                        }

                    } else if (statusCode == 401) {

                        intent = new Intent(qrcode.this, welcome.class);
                        startActivity(intent);

                    } else {

                        // Builds the message from the status and function fields; for example,
                        // status 500 from function "getDevice" reads "<error> 500-getDevice:
                        // <erroriot>".
                        String error = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);

                        globalVariables.showErrorDialog(qrcode.this, error);

                        scanEnabled = true;
                    }

                    // Reached after the 200, 401 and other-status branches unless one of them
                    // returned early.
                    statusText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);

                } catch (Exception e) {

                    globalVariables.reportError(qrcode.this, e.toString());

                    statusText.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.INVISIBLE);
                    scanEnabled = true;

                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Looks up the plant as a device by the plantId key in the shared data (handleScannedCode
     * stores plantId with putString before calling this) and stores the first entry of its
     * tags.parentId array as customerId. Only a 200 response moves on to the position screen;
     * other statuses and JSON errors just print and leave the user on the scanner.
     */
    public void fetchCustomerId() {

        try {

            String plantId = globalVariables.getJsonData().getString("plantId");

            API.getInstance2().getDevice(plantId, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {

                    try {

                        if (result.getInt("statusCode") == 200) {

                            JSONObject data = result.getJSONObject("data");

                            System.out.println(data);

                            JSONObject device = data.getJSONObject("device");

                            String customerId = device.getJSONObject("tags").getJSONArray("parentId")
                                    .getString(0);

                            globalVariables.putString("customerId", customerId);

                            Intent intent = new Intent(qrcode.this, wegnology_sensor_position.class);

                            startActivity(intent);
                        }

                    } catch (JSONException e) {

                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    /**
     * Opens the scan-or-manual choice screen instead of finishing, so back always leads there.
     */
    @Override
    public void onBackPressed() {

        try {

            Intent intent = new Intent(this, qrcodemain.class);
            startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);

        setContentView(R.layout.qrcode);

        /*------------------------- Layout ----------------------------- */

        ActionBar actionBar = getSupportActionBar();

        actionBar.setElevation(0);

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        // Masking drops the alpha byte so the colour fits an HTML font tag; for example,
        // 0xFF336699 becomes "#336699".
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));

        actionBar.setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">"+ getString(R.string.camera_camera) + "</font>"));


        /*------------------------ Variables --------------------------- */

        globalVariables = (global_variables) getApplication();

        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);

        BarcodeDetector.Builder barcodeDetectorBuilder = new BarcodeDetector.Builder(this);
        // QR code format
        barcodeDetectorBuilder.setBarcodeFormats(256);
        barcodeDetector = barcodeDetectorBuilder.build();

        // Building the source with the detector makes every camera frame go through the processor
        // set further down.
        CameraSource.Builder cameraSourceBuilder = new CameraSource.Builder(this, barcodeDetector);

        // Only a requested size; the camera may pick the nearest size it supports.
        cameraSourceBuilder.setRequestedPreviewSize(640, 480);
        cameraSourceBuilder.setAutoFocusEnabled(true);

        cameraSource = cameraSourceBuilder.build();

        progressBar = findViewById(R.id.spinner);
        statusText = findViewById(R.id.spinnerText);
        statusText.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);

        // Initialised before any code can be scanned, because handleScannedCode and
        // fetchCustomerId call API.getInstance2.
        API.initialize(this);

        /* ----------------------- Preview  --------------------------- */

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {

                surfaceHolder = holder;

                // Without permission, the request uses code 1, which onRequestPermissionsResult
                // matches to start the camera on the holder saved above.
                if (androidx.core.content.ContextCompat.checkSelfPermission(qrcode.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(qrcode.this, new String[]{Manifest.permission.CAMERA}, 1);
                    return;
                }

                try {

                    scanEnabled = true;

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
                // Stops the preview while the surface is gone; the source and detector are
                // released only in onDestroy.
                cameraSource.stop();
            }
        });

        /* ------------------ Barcode Detector  --------------------- */

        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {
            }

            // Runs on the detector's thread, not the UI thread, so the lookup is posted with
            // runOnUiThread.
            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();

                // Clearing scanEnabled before posting stops later frames showing the same code
                // from starting a second lookup.
                if (barcodes.size() != 0 && scanEnabled == true) {

                    scanEnabled = false;

                    Log.e("QRCODE", barcodes.valueAt(0).rawValue + "");

                    // When several codes are in view, only the first entry of the array is used.
                    final String code = barcodes.valueAt(0).rawValue;

                    qrcode.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            handleScannedCode(code);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflator = getMenuInflater();

        inflator.inflate(R.menu.camera_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The help item opens a dialog with the scanning instructions and consumes the event.
        if (item.getItemId() == R.id.help) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setTitle(getString(R.string.qrcode_helptitle));

            builder.setMessage(getString(R.string.qrcode_help));

            builder.setPositiveButton(getString(R.string.select_platform_ok), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                    dialog.dismiss();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        }

        // The action bar's up arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            // Once granted, the preview is started with the holder saved in surfaceCreated. A
            // refusal is said, and the preview is not started.
            case 1: {
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    globalVariables.showErrorDialog(this, getString(R.string.camera_permission));
                    return;
                }
                try {

                    scanEnabled = true;
                    cameraSource.start(surfaceHolder);

                } catch (SecurityException e) {

                    e.printStackTrace();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Frees the camera and the detector; after this, neither can be started again without building
     * new ones.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        cameraSource.release();
        barcodeDetector.release();
    }
}
