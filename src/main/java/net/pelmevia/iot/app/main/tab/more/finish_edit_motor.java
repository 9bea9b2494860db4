/*
 * Shows a completion screen whose exits all start the connect activity: the system back action,
 * the action-bar home button and the send handler.
 */
package net.pelmevia.iot.app.main.tab.more;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class finish_edit_motor extends AppCompatActivity {

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour without calling super, so this screen is not
        // finished here and connect is started on top of it.
        Intent intent = new Intent(this, connect.class);
        startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.finish_edit_motor);

        // Setting the elevation to zero removes the action bar shadow. The code expects the theme
        // to supply a support action bar.
        getSupportActionBar().setElevation(0.0f);
        // The title is wrapped in an HTML font tag, which Html.fromHtml turns into white styled
        // text.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">"+getString(R.string.finish_title)+"</font>"));
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                // The home arrow goes through onBackPressed, so both paths lead to connect.
                onBackPressed();
                return true;

            default:
                // Returning false leaves any other menu item to default handling.
                return false;
        }
    }

    /**
     * It is public, returns void and takes a single View, the signature an android:onClick layout
     * attribute requires.
     */
    public void send(View view) {
        Intent intent = new Intent(this, connect.class);
        startActivity(intent);
    }
}
