/*
 * Lets the user choose between picking a plant by hand and scanning a QR code, and routes back
 * navigation by the device type in the shared configuration data. Both choices and back open a new
 * activity rather than finishing this one.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenSerial;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.global_variables;

public class qrcodemain extends AppCompatActivity {

    global_variables globalVariables;

    /**
     * Takes a View so it can serve as a click handler; it opens the plant list for manual
     * selection.
     */
    public void manual(View view) {

        Intent intent = new Intent(this, wegnology_plants.class);
        startActivity(intent);
    }


    /**
     * Opens the camera scanner, whose own back action returns here.
     */
    public void read(View view) {

        Intent intent = new Intent(this, qrcode.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {

        try {

            Intent intent;

            // MCS006 goes back to the second-generation serial screen; any other type goes to
            // device selection. If deviceType is missing, getString throws, the catch prints it,
            // and nothing happens.
            if(globalVariables.getJsonData().getString("deviceType").equals("MCS006")) {

                intent = new Intent(this, SecondGenSerial.class);

            } else {

                intent = new Intent(this, choose_device.class);

            }

            startActivity(intent);

        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle instanceState) {

        super.onCreate(instanceState);

        setContentView(R.layout.qrcodemain);

        /*------------------------- Layout ----------------------------- */

        ActionBar actionBar = getSupportActionBar();

        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));

        // The font tag wraps no text, so the bar shows an empty title.
        actionBar.setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\"></font>"));

        /*------------------------ Variables --------------------------- */

        globalVariables = (global_variables) getApplication();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Items other than home are reported as not handled.
        return false;
    }
}
