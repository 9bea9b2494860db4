/*
 * Shown when there is no internet connection, offering to continue anyway or to go back. next
 * takes a View, the signature of a click handler. It records "noInternet" as "ok" in
 * global_variables, then opens SecondGenTab when the stored deviceType is "MCS006" and
 * sg_generic_tab otherwise. Back and the home arrow both open connect. onCreate assigns globals,
 * which next reads.
 */
package net.pelmevia.iot.app.SecondVersion;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.SecondGenTab;
import net.pelmevia.iot.app.SecondVersion.main_generic.sg_generic_tab;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;

public class SecondGenNoInternetError extends AppCompatActivity {

    global_variables globals;

    public void next(View view) {
        try {

            globals.putString("noInternet","ok");
            Intent intent;

            // A missing deviceType or missing JSON data throws and is caught below, so no screen
            // opens.
            if (globals.getJsonData().getString("deviceType").equals("MCS006")) {
                intent = new Intent(this, SecondGenTab.class);
            } else {
                intent = new Intent(this, sg_generic_tab.class);
            }
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, connect.class);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_no_internet_error);
        // Drops the alpha byte so the font color prints as six hex digits for the title's font
        // tag.
        String alterColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        this.getSupportActionBar().setElevation(0);

        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        String name = getString(R.string.no_internet);
        this.getSupportActionBar().setTitle(Html.fromHtml("<font color=" + alterColor + "  face=\"Times New Roman\">" + name + "</font>"));

        globals = (global_variables) getApplication();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        // Returning false leaves any other menu item to default handling.
        return false;
    }
}
