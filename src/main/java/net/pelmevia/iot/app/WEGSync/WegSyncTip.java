/*
 * Shows a static tip screen with its action bar restyled to the app's background and font colours;
 * next opens SelectDevices, and both the back key and the action-bar home button open the connect
 * screen.
 */
package net.pelmevia.iot.app.WEGSync;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class WegSyncTip extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.weg_sync_tip);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte so the colour fits an HTML font tag, e.g.
        // 0xFF336699 becomes "#336699".
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle((Html.fromHtml("<font color="+hexColor+"  face=\"Times New Roman\">"+getString(R.string.presentation_tip)+"</font>")));
    }


    public void next(View view) {
        Intent next = new Intent(WegSyncTip.this,SelectDevices.class);
        startActivity(next);
    }

    @Override
    public void onBackPressed() {
        // Starts connect as a new activity instead of calling super, so this activity is not
        // finished here.
        Intent back = new Intent(WegSyncTip.this, connect.class);
        startActivity(back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return false;
    }

}
