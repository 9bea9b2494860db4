/*
 * Entry screen for adding a client: onCreate styles the action bar and sets its title to the
 * new_client string in the font colour, and newCostumer, with the View parameter a layout click
 * handler takes, opens new_customer.
 */
package net.pelmevia.iot.app.configuration.plants;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;

public class new_customer_main extends AppCompatActivity {

    public void newCostumer(View view){
        Intent intent = new Intent(this, new_customer.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_costumer_main);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking out the alpha byte turns 0xFF336699 into #336699.
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\">" + getString(R.string.new_client) + "</font>"));
    }
}
