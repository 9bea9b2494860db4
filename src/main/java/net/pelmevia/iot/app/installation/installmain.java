/*
 * Closing screen after a new motor sensor is installed. Pressing done, using system back or
 * tapping the Up arrow each open connect, so none of them steps back into the installation
 * screens.
 */
package net.pelmevia.iot.app.installation;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

/**
 * Last screen of installing a new motor sensor, opened by send_wegnology_motorscan; every way out
 * leads to the connect screen.
 */
public class installmain extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.installmain);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.installmain_title) + "</font>"));
    }

    public void done(View view) {
        startActivity(new Intent(this, connect.class));
    }

    @Override
    public void onBackPressed() {
        // Back skips super.onBackPressed, so installmain stays in the task under the connect
        // screen it starts.
        startActivity(new Intent(this, connect.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow (android.R.id.home) is sent through onBackPressed; other menu items return
        // false and are not passed to super.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
