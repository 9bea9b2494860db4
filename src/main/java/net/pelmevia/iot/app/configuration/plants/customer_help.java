/*
 * Lists help entries read from the application's shared JSON data: onCreate styles the action bar,
 * splits each object of the customerHelp array into a name and a description kept in two parallel
 * lists of equal length, and gives both to CustomerHelpAdapter for the list view. Back and the
 * action bar's home button both go through onBackPressed, which opens new_customer.
 */
package net.pelmevia.iot.app.configuration.plants;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class customer_help extends AppCompatActivity {

    ListView listView;
    global_variables globalVariables;

    @Override
    public void onBackPressed() {
        // super is not called, so this screen is not finished; new_customer is started on top of
        // it.
        Intent intent = new Intent(this, new_customer.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.customer_help);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // The mask drops the alpha byte, so a font colour of 0xFF1A2B3C becomes the six-digit
        // string #1A2B3C for the HTML font tag.
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The font tag wraps no text, so the title becomes empty styled text.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\"></font>"));

        listView = findViewById(R.id.list);
        globalVariables = (global_variables) getApplication();

        try {
            ArrayList<String> customerNames = new ArrayList<>();
            ArrayList<String> customerDescription = new ArrayList<>();
            // getJSONArray throws JSONException when customerHelp is missing, and the catch then
            // leaves the list with no adapter.
            JSONArray jsonArray = globalVariables.getJsonData().getJSONArray("customerHelp");
            for(int i = 0; i < jsonArray.length(); i++){
                JSONObject jobject = jsonArray.getJSONObject(i);

                // getString throws on an entry without name or description, which abandons the
                // loop and shows no entries at all.
                String name = jobject.getString("name");
                String desc = jobject.getString("description");


                customerNames.add(name);
                customerDescription.add(desc);
            }
            CustomerHelpAdapter adapter = new CustomerHelpAdapter(customer_help.this, customerNames, customerDescription);
            listView.setAdapter(adapter);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
