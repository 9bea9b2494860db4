/*
 * Final screen of the activation flow, opened by SecondGenFindMac once the API accepts activation;
 * its send handler moves on to the connect screen.
 */
package net.pelmevia.iot.app.SecondVersion.Activation;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class SecondGenReady extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_ready);
    }

    public void send (View view) {
        Intent myIntent = new Intent(this, connect.class);
        this.startActivity(myIntent);
    }
}
