/*
 * Picks the first screen each time the app's launch screen resumes. It reads the "User"
 * preferences and opens the terms of use, the connect screen or the welcome screen.
 */
package net.pelmevia.iot.app.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class lauchscreen extends AppCompatActivity {
    public void navigateNext() {
        Intent intent;
        SharedPreferences pref = getSharedPreferences("User", MODE_PRIVATE);
        String token = pref.getString("Token", "NOTOKEN");
        pref.getString("LastDate", "NOTOKEN");
        String acceptTerms = pref.getString("AcceptTerms1", "NOTOKEN");

        // Terms are checked first, so a stored token counts only once AcceptTerms1 holds something
        // other than the NOTOKEN default.
        if (acceptTerms.matches("NOTOKEN"))
            intent = new Intent(lauchscreen.this, termsofuse.class);
        else if (!token.matches("NOTOKEN"))
            intent = new Intent(lauchscreen.this, connect.class);
        else
            intent = new Intent(lauchscreen.this, welcome.class);

        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lauchscreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Routing runs on every resume, not only in onCreate, so coming back to this screen routes
        // again.
        navigateNext();
    }
}
