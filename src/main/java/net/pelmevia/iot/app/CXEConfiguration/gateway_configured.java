/*
 * Final screen of the gateway setup flow. next only shows a short toast and stays on this screen,
 * while skip opens the connect screen.
 */
package net.pelmevia.iot.app.CXEConfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class gateway_configured extends androidx.appcompat.app.AppCompatActivity {





    public void next(View view) {

        Toast.makeText(getApplicationContext(), "Em breve", Toast.LENGTH_SHORT).show();



    }

    public void skip(View view) {



       Intent g= new Intent(this, connect.class);
        startActivity(g);

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_configured);


        getSupportActionBar().setElevation(0);

        // The title color is fixed to white here, while most other setup screens read it from
        // color resources.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.installmain_title) + "</font>"));



    }







}
