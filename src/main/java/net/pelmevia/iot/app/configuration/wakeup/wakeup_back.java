package net.pelmevia.iot.app.configuration.wakeup;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.nfc_read;
import net.pelmevia.iot.app.configuration.pairmanually;

/**
 * Activating a sensor: asks to take the magnet off the sensor's back so it wakes up, then finds
 * it through nfc_read, or pairmanually when the phone has no NFC or has it off. nfc_read,
 * pairmanually and wakeup_sync come back here while "activate" is set.
 */
public class wakeup_back extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wakeup_back);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.wakeup_back_title) + "</font>"));
    }

    public void next(View view) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(this);
        if (adapter == null || !adapter.isEnabled())
            startActivity(new Intent(this, pairmanually.class));
        else
            startActivity(new Intent(this, nfc_read.class));
    }

    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, wakeup_attached.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }
}
