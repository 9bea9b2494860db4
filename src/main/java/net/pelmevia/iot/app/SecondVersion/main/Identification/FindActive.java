/*
 * Activity that only shows the find_active layout when created; it holds no state and makes no
 * calls.
 */
package net.pelmevia.iot.app.SecondVersion.main.Identification;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;

public class FindActive extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.find_active);

    }
}
