/*
 * Entry screen of this setup flow. next stores the marker "ok" under isGateway2 in
 * global_variables and opens the plant list. Back and the action bar home button both open device
 * selection.
 */
package net.pelmevia.iot.app.CXE2Configuration;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

public class TurnOnGateway extends AppCompatActivity {

    global_variables app;

    public void next(View view){
        try {
            // The marker is stored before navigating. If putString throws, the plant list is not
            // opened and the error is reported.
            app.putString("isGateway2", "ok");
            startActivity(new Intent(this, wegnology_plants.class));
        }catch (Exception e){
            e.printStackTrace();
            app.reportError(this, e.toString());
        }

    }

    @Override
    public void onBackPressed() {
        // Opens choose_device as a new activity without finishing this one.
        startActivity(new Intent(this, choose_device.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turn_on_gateway2);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Drops the alpha byte and formats the RGB of R.color.font as "#RRGGBB" for the title's
        // font tag.
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.cxe_configuration_turn_on_title) +"</font>"));

        app = (global_variables) getApplication();

        getSharedPreferences("User", MODE_PRIVATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Only the home item is handled, by routing it to onBackPressed. Other items return false,
        // so they are not consumed here.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return false;
    }

}
