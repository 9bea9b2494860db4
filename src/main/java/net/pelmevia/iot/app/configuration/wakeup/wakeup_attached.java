/*
 * Shows the first instruction screen of sensor activation and sets the "activate" flag to "ok" in
 * the application-wide global_variables as soon as it opens. From here the user goes on to
 * wakeup_back or back to choose_device. Every way out starts a new activity rather than finishing
 * this one.
 */
package net.pelmevia.iot.app.configuration.wakeup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;

/**
 * First screen of activating a sensor (choose_device, "activate"). It marks the flow with the
 * key "activate", which nfc_read, pairmanually and wakeup_sync read, and leads to wakeup_back.
 */
public class wakeup_attached extends AppCompatActivity {
    global_variables globals;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wakeup_attached);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.wakeup_attached_title) + "</font>"));

        // The app's Application class must be global_variables, or this cast throws
        // ClassCastException.
        globals = (global_variables) getApplication();
        try {
            // putString declares JSONException; if it fails, the message goes to reportError and
            // the screen still opens.
            globals.putString("activate", "ok");
        } catch (JSONException e) {
            globals.reportError(this, e.toString());
        }
    }

    public void next(View view) {
        startActivity(new Intent(this, wakeup_back.class));
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so this screen is not finished and stays beneath the
        // new choose_device.
        startActivity(new Intent(this, choose_device.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
