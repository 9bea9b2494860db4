/*
 * Screen shown before the plants screen in gateway setup. next stores the value ok under isGateway
 * in shared app data and opens the plants screen. Back, and the action bar's home button routed to
 * it, open the device chooser.
 */
package net.pelmevia.iot.app.CXEConfiguration;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

public class turnOnGateway extends androidx.appcompat.app.AppCompatActivity {
    global_variables app;





    public void next(View view) {
        try {
            // The value is stored before the plants screen starts; if putString throws, the screen
            // does not change and the error is reported.
            app.putString("isGateway","ok");

            Intent g= new Intent(this, wegnology_plants.class);
            startActivity(g);
        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(this,e.toString());

        }



    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }


    @Override
    public void onBackPressed() {

        // Back opens the device chooser as a new activity without finishing this one.
        Intent i= new Intent(this, choose_device.class);
        startActivity(i);

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.turn_on_gateway);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor + "  face=\"Times New Roman\">" + getString(R.string.cxe_configuration_turn_on_title) + "</font>"));


        app = (global_variables)getApplication();



        getSharedPreferences("User", MODE_PRIVATE);




    }



}
