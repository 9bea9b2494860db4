/*
 * Introductory screen that gets a one-shot network location and checks connectivity before the
 * device-selection flow. onCreate warns when GPS is off and registers a listener. On its first
 * fix, the listener unregisters itself, stores latitude and longitude in the application data and
 * opens choose_device. onPause unregisters the listener, and onResume registers it again when a
 * location permission is held. The Next button is enabled only when a network is available at
 * resume; it passes an empty JSON object and a list of four times to the application and can save
 * a flag so this screen is not shown again.
 */
package net.pelmevia.iot.app.configuration;

import android.Manifest.permission;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Timer;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;

import org.json.JSONException;
import org.json.JSONObject;

public class presentation extends AppCompatActivity {


    Timer timer;

    global_variables globalVariables;

    ProgressBar progressBar;
    TextView spinnerDescription;

    SharedPreferences mSharedPreferences;
    Switch dontShowSwitch;

    /**
     * Both are assigned in onCreate before its possible early return, so onPause always has them
     * to remove updates.
     */
    public LocationManager lm;
    public LocationListener listener;

    /**
     * Hold the last fix; they stay 0 until the listener receives one.
     */
    public double latitude = 0, longitude = 0;
    Handler mHandler = new Handler();

    /**
     * onResume uses this to enable or disable Next.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        // otherwise check if we are connected
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {

            return true;
        }
        return false;
    }

//user clicked on "next" button
    public void next(View v) {

        // Four times, six hours apart.
        ArrayList<String> starters = new ArrayList<String>();

        JSONObject anotherJson = new JSONObject();
        ((global_variables) this.getApplication()).setJsonData(anotherJson);

        starters.add("04:00");
        starters.add("10:00");
        starters.add("16:00");
        starters.add("22:00");

        ((global_variables) this.getApplication()).setStringList(starters);

        //region loading image

        progressBar.setVisibility(View.INVISIBLE);
        spinnerDescription.setVisibility(View.INVISIBLE);

        //endregion

        if(dontShowSwitch.isChecked()) { //user checked "do not show again"
            // Stores "dontPresentation" = "ok" in the private "User" preferences; commit writes
            // synchronously, before the next screen starts.
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putString("dontPresentation", "ok");
            editor.commit();
        }

        Intent intent = new Intent(this, choose_device.class);
        startActivity(intent);

    }

    /**
     * Stops the timer if one is set and returns to connect; super is not called, so the back press
     * does not finish this activity.
     */
    @Override
    public void onBackPressed() {

        if(timer != null) {
            timer.cancel();
            timer = null;
        }

        Intent intent = new Intent(this, connect.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.presentation);

        //actionbar customization
        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        int colorfont = getResources().getColor(R.color.font);
        // The mask drops the alpha byte so the colour formats as #RRGGBB.
        String hexcolorfont = String.format("#%06X", 0xFFFFFF & colorfont);
        String textoTituloFirst = "<font color=" + hexcolorfont + "  face=\"Times New Roman\">" + getString(R.string.presentation_tip) + "</font>";

        getSupportActionBar().setTitle(Html.fromHtml(textoTituloFirst));

        //region loading image

        progressBar = findViewById(R.id.spinner);
        progressBar.setVisibility(View.INVISIBLE);

        spinnerDescription = findViewById(R.id.spinnerDescription);
        spinnerDescription.setVisibility(View.INVISIBLE);

        //endregion

        //location

        globalVariables = (global_variables) this.getApplication();

        // The same "User" preferences that next writes the do-not-show flag to.
        mSharedPreferences = getSharedPreferences("User", Context.MODE_PRIVATE);

        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        dontShowSwitch = findViewById(R.id.switchDont);

        // Only GPS being off triggers the settings prompt; Cancel just closes the dialog.
        if ( !lm.isProviderEnabled( LocationManager.GPS_PROVIDER )) {

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);

            builder.setMessage( getResources().getString( R.string.presentation_alertgps ));
            builder.setPositiveButton(getResources().getString( R.string.presentation_settings ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent i = new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(i);
                }
            });

            builder.setNegativeButton( getString( R.string.presentation_cancel ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                }
            });

            builder.show();

        }

        // The status callbacks are empty; only a location fix has an effect.
        listener = new LocationListener() {

            @Override
            public void onStatusChanged(String provider, int status,
                                        Bundle extras) {


            }

            @Override
            public void onProviderEnabled(String provider) {


            }

            @Override
            public void onProviderDisabled(String provider) {


            }

            @Override
            public void onLocationChanged(Location location) {

                Log.d("schedule", "Location: " + (location.getLongitude()) +  "    " + (location.getLatitude()));
                // Unregisters on the first fix, so this handler, including the navigation at its
                // end, runs once per registration.
                lm.removeUpdates(listener);

                latitude = location.getLatitude();
                longitude = location.getLongitude();

                try{

                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }

                    ((global_variables) presentation.this.getApplication()).putString("latitude", String.valueOf(latitude) );
                    ((global_variables) presentation.this.getApplication()).putString("longitude", String.valueOf(longitude) );

                    // The coordinates are stored twice: as separate latitude and longitude
                    // strings, and as a device object whose characteristics hold the same two
                    // strings.
                    JSONObject jsonLatLong = new JSONObject();
                    JSONObject charac = new JSONObject();
                    charac.put("latitude", String.valueOf(latitude));
                    charac.put("longitude", String.valueOf(longitude));
                    jsonLatLong.put("characteristics", charac);

                    ((global_variables) presentation.this.getApplication()).putObject("device", jsonLatLong);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // A fix opens choose_device on its own, without Next, so the setJsonData and
                // setStringList calls that next makes are not run on this path.
                Intent intent = new Intent(presentation.this, choose_device.class);
                presentation.this.startActivity(intent);

            }
        };

        // Without fine or coarse permission, no updates are requested here; onResume registers
        // once either permission is granted.
        if (androidx.core.content.PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && androidx.core.content.PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // Uses the network provider with 0 ms and 0 m minimums, so any available fix is delivered.
        lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);

    }

//checks for pressing the action bar back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {

            onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Unregisters so that no fix opens choose_device while the screen is paused.
     */
    @Override
    protected void onPause() {
        super.onPause();
        lm.removeUpdates(listener);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (androidx.core.content.PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || androidx.core.content.PermissionChecker.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
        }

        ((Button) findViewById(R.id.next)).setEnabled(false);

        // The INTERNET permission is requested when reported as not granted; the result is not
        // awaited, and Next depends only on the connectivity check below.
        if (ContextCompat.checkSelfPermission(this, permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            String[] PERMISSIONS = {permission.INTERNET};
            Log.d("RETURNED", "RETURNED");
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);

            Log.d("Location", "No permission");

        }

        // Checked once per resume, so a network that comes up while the screen is visible does not
        // enable Next until the next resume.
        if (isNetworkAvailable()) {
            ((Button) findViewById(R.id.next)).setEnabled(true);
        } else {
            globalVariables.showErrorDialog(this, getString(R.string.presentation_alert_connection));
            ((Button) findViewById(R.id.next)).setEnabled(false);
        }

    }
}
