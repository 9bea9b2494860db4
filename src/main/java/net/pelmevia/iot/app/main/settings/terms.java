/*
 * Screen that shows the terms layout under a styled action bar whose title markup contains no
 * text.
 */
package net.pelmevia.iot.app.main.settings;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;

public class terms extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.terms);

        //toolbar
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String textColorCode = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The font element wraps no text, so the action bar keeps the colour styling but shows no
        // title.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + textColorCode + "  face=\"Times New Roman\"></font>"));

    }

}
