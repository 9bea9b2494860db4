/*
 * Shows the closing screen of a configuration flow with a flat action bar. The back key and the
 * action-bar home button both open send_wegnology_generic, and the send view handler opens
 * connect.
 */
package net.pelmevia.iot.app.generic_configuration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.wegnology.configuration.send_wegnology_generic;

public class generic_finish extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Starts send_wegnology_generic instead of calling the default back handling, so this
        // method does not finish the activity.
        Intent i = new Intent(this,send_wegnology_generic.class);
        startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_finish);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\"></font>"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        // Returning false leaves every other menu item to default handling.
        return false;
    }


    public void send(View view) {
        Intent i = new Intent(this, connect.class);
        startActivity(i);
    }
}
