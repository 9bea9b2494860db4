/*
 * Final screen of the flow: next only shows a short fixed toast, and skip opens the connect
 * screen. The title is drawn in a fixed white font.
 */
package net.pelmevia.iot.app.CXE2Configuration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class GatewayConfigured extends AppCompatActivity {

    public void next(View view)
    {
        Toast.makeText(getApplicationContext(), "Em breve", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gateway_configured2);
        getSupportActionBar().setElevation(0);
        // The title colour is hard-coded as #FFFFFF here, while the other screens derive it from
        // R.color.font.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.installmain_title) +"</font>"));
    }

    public void skip(View view)
    {
        Intent it = new Intent(this, connect.class);
        startActivity(it);
    }
}
