/*
 * Records acceptance of the terms of use in the "User" preferences and then opens the welcome
 * screen.
 */
package net.pelmevia.iot.app.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelmevia.iot.app.R;

public class termsofuse extends AppCompatActivity {
    public void accept(View v) {
        SharedPreferences pref = getSharedPreferences("User", MODE_PRIVATE);
        SharedPreferences.Editor e = pref.edit();
        // Any value other than NOTOKEN here makes the launch screen skip this screen from then on.
        e.putString("AcceptTerms1", "ok");
        // The timestamp uses the pattern yy-MM-dd HH:mm:ss, with a two-digit year.
        e.putString("LastDate", new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date()));
        // apply() writes to disk in the background, but later reads in this process see the new
        // values at once.
        e.apply();

        startActivity(new Intent(termsofuse.this, welcome.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.termsofuse);
    }
}
