/*
 * Final screen of the second-generation setup: both the back action and the send button start the
 * connect screen.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.connect.connect;

public class SecondGenFinish extends AppCompatActivity {
    /**
     * Back is overridden without calling super, so this screen is not finished and back leads to
     * connect.
     */
    @Override
    public void onBackPressed(){
        Intent intent = new Intent(SecondGenFinish.this, connect.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_finish);

        //Set Screen Style
        getSupportActionBar().setElevation(0);
        // Sets an empty title inside a white font tag.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\"></font>"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home){
            //Quick Return
            onBackPressed();
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Called from the layout's button; it goes to the same destination as back.
     */
    public void send(View view){
        Intent intent = new Intent(SecondGenFinish.this, connect.class);
        startActivity(intent);
    }
}
