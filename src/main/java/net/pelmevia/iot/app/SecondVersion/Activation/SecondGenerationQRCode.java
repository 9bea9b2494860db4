/*
 * Scans a QR code with the camera, stores its raw value as the serial code in the shared
 * application data, and then moves to the next screen. onCreate connects a QR-only barcode
 * detector to a camera source. The camera starts once the preview surface exists and camera
 * permission is held; otherwise permission is requested and the camera starts later from
 * onRequestPermissionsResult. In the detector's processor, the scanning flag lets only the first
 * result through. That result goes to the UI thread and is saved by saveSerialAndReturn, and
 * onBackPressed then picks the destination from the "findSensor" key.
 */
package net.pelmevia.iot.app.SecondVersion.Activation;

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
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.Identification.FindSensor;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;

public class SecondGenerationQRCode extends AppCompatActivity {
    /**
     * Application object cast in onCreate; it holds the JSON data shared between screens, which is
     * read and written with getJsonData, putString and removeKey.
     */
    global_variables globalVars;
    CameraSource cameraSource;
    BarcodeDetector barcodeDetector;
    SurfaceView cameraPreview;
    SurfaceHolder previewHolder;
    /**
     * Gate for the detector callback: set to false as soon as one code is taken so later frames
     * are ignored, and set to true again each time the camera starts.
     */
    boolean scanning=true;
    ProgressBar spinner;
    TextView spinnerText;

    //Function to save serial number and return
    public void saveSerialAndReturn(String serial){
        // Shows the spinner and its text while the serial is stored under "serialCode". If
        // putString throws JSONException, the spinner stays visible and no navigation happens.
        spinnerText.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.VISIBLE);
        try{
            globalVars.putString("serialCode",serial);
            // Navigation goes through the overridden back handler, so a finished scan and the back
            // button leave by the same route.
            onBackPressed();
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Replaces the system back action without calling super, so it starts the next screen instead
     * of finishing this one. The "findSensor" key is removed before going to FindSensor, so it
     * applies only once; without the key the flow goes to SecondGenSerial.
     */
    @Override
    public void onBackPressed(){
        try {
            Intent intent;
            if(globalVars.getJsonData().has("findSensor")){
                globalVars.removeKey("findSensor");
                intent = new Intent(SecondGenerationQRCode.this, FindSensor.class);
            }
            else{
                intent = new Intent(SecondGenerationQRCode.this, SecondGenSerial.class);
            }
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_generation_qrcode);

        //Set Screen Style
        getSupportActionBar().setElevation(0);
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.background));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // getColor returns an ARGB int, and masking with 0xFFFFFF drops the alpha byte, so
        // 0xFF1A2B3C becomes "#1A2B3C" for the font tag in the title.
        String colorHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorHex +  "  face=\"Times New Roman\">"+getString(R.string.camera_camera)+"</font>"));

        //Setup Variables
        globalVars = (global_variables)getApplication();
        cameraPreview = (SurfaceView) findViewById(R.id.camera_preview);
        BarcodeDetector.Builder brcBuilder = new BarcodeDetector.Builder(this);
        // Restricting the detector to QR_CODE keeps other barcode types from producing a serial.
        brcBuilder.setBarcodeFormats(Barcode.QR_CODE);
        barcodeDetector = brcBuilder.build();
        CameraSource.Builder cameraBuilder = new CameraSource.Builder(this, barcodeDetector);
        // Requests a 640x480 preview; the camera source may use the nearest size the device
        // supports.
        cameraBuilder.setRequestedPreviewSize(640,480);
        cameraBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraBuilder.build();

        spinner = (ProgressBar)findViewById(R.id.spinner);
        spinnerText = (TextView)findViewById(R.id.spinnerText);
        spinnerText.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);

        //Creating API instance
        API.createInstance(SecondGenerationQRCode.this);

        cameraPreview.getHolder().addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder holder, int format, int width,
                                       int height) {
            }

            public void surfaceCreated(SurfaceHolder holder) {
                // The holder is kept so that onRequestPermissionsResult can start the camera on
                // this surface after access is granted.
                previewHolder = holder;
                if (ContextCompat.checkSelfPermission(SecondGenerationQRCode.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 must match the case handled in onRequestPermissionsResult, or
                    // the camera would never start after the grant.
                    ActivityCompat.requestPermissions(SecondGenerationQRCode.this, new String[]{Manifest.permission.CAMERA},1);
                }
                else {
                    try {
                        scanning=true;
                        cameraSource.start(holder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops the camera when the preview surface goes away; surfaceCreated starts it
                // again when the surface returns.
                cameraSource.stop();
            }
        });
        barcodeDetector.setProcessor(new Detector.Processor<Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(Detector.Detections<Barcode> detections) {
                final SparseArray<Barcode> barcodes = detections.getDetectedItems();
                // Detections keep arriving for every frame with a code in view, so without the
                // flag the same code would be saved and navigated to many times.
                if (barcodes.size() != 0 && scanning==true) {
                    scanning=false;
                    // When several codes are in view, only the first detected item is used.
                    Log.e("QRCODE", ""+barcodes.valueAt(0).rawValue);
                    String serial = barcodes.valueAt(0).rawValue;
                    // The processor is called from the camera's processing thread, and
                    // saveSerialAndReturn changes view visibility, so the work is posted to the UI
                    // thread.
                    SecondGenerationQRCode.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            saveSerialAndReturn(serial);
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.camera_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        // The help item opens a dialog whose only button dismisses it.
        if (item.getItemId()==R.id.help){
            //Showing help
            AlertDialog.Builder builder = new AlertDialog.Builder(SecondGenerationQRCode.this);
            builder.setTitle(getString(R.string.qrcode_helptitle));
            builder.setMessage(getString(R.string.qrcode_help));
            builder.setPositiveButton(getString(R.string.select_platform_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        }
        else if (item.getItemId() == android.R.id.home){
            //Quick Return
            onBackPressed();
            return true;
        }
        else {
            // Any other item falls back to the default handling.
            return super.onOptionsItemSelected(item);
        }
    }

    //Permission request result
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // A refusal is said, and the camera is not started.
            case 1: {
                // An empty result array occurs when the request is cancelled, so it is treated the
                // same as a refusal.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    ((global_variables) getApplication()).showErrorDialog(this, getString(R.string.camera_permission));
                    return;
                }
                try {
                    // The camera starts on the holder saved in surfaceCreated, and scanning is
                    // reset so the first code seen is accepted.
                    scanning=true;
                    cameraSource.start(previewHolder);
                } catch (SecurityException | IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
