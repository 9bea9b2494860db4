/*
 * Entry screen of the activation flow: it styles the action bar, the next button opens
 * SecondGenSerial, and back opens choose_device.
 */
package net.pelmevia.iot.app.SecondVersion.Activation;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;

public class StartActivation extends AppCompatActivity {
    Timer timer;

    public StartActivation() {
        new Handler();
    }

    //Next button pressed
    public void next(View view){
        // Called from the layout's button; it starts the serial entry screen on top of this one.
        Intent intent = new Intent(StartActivation.this, SecondGenSerial.class);
        startActivity(intent);
    }

    @Override
    public void onBackPressed(){
        // Back is overridden without calling super, so it always leads to choose_device. A null
        // timer is skipped, and any timer present is cancelled and cleared first so its tasks do
        // not keep running.
        if (timer!=null){
            timer.cancel();
            timer = null;
        }
        Intent intent = new Intent(StartActivation.this, choose_device.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start_activation);

        //Setting Screen Style
        getSupportActionBar().setElevation(0);
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.background));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // The alpha byte of the font color is masked off before it is formatted as six hex digits
        // for the font tag.
        String colorHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorHex +  "  face=\"Times New Roman\">"+getString(R.string.presentation_tip)+"</font>"));
    }
}
