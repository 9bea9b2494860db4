/*
 * Collects a label for the device being configured and stores it in the shared application JSON.
 * onResume fills the field from device.characteristics.motorLabel. find rejects empty input,
 * writes the label back into that nested object and opens the tags screen. Back navigation chooses
 * the previous screen from flags in the same JSON.
 */
package net.pelmevia.iot.app.configuration;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_select_sensor;

import org.json.JSONException;
import org.json.JSONObject;

public class nickname extends AppCompatActivity {
    TextView titleText;
    TextView alertText;
    EditText nicknameText;
    /**
     * Application object cast to global_variables, holding the shared JSON that this screen reads
     * and updates.
     */
    global_variables globals;
    /**
     * An existing editDevice flag returns to the tab screen. Otherwise the absence of isReplace
     * selects the asset list, and its presence selects sensor selection.
     */
    @Override
    public void onBackPressed() {
        JSONObject data = globals.getJsonData();
        Intent intent;
        if(!data.isNull("editDevice"))
            intent = new Intent(this, tab.class);
        else if(data.isNull("isReplace"))
            intent = new Intent(this, wegnology_assets.class);
        else
            intent = new Intent(this, wegnology_select_sensor.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nickname);

        //Change Title
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+color+"  face=\"Times New Roman\">" + getString(R.string.nickname_title) + "</font>"));

        alertText = (TextView)findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);

        titleText = (TextView)findViewById(R.id.nicknameTitle);
        titleText.setTextColor(getResources().getColor(R.color.weg));

        nicknameText = (EditText)findViewById(R.id.nicknameText);

        globals = (global_variables) getApplication();
    }

    /**
     * Empty input shows the alert and turns the title red instead of moving on; text made only of
     * spaces counts as non-empty.
     */
    public void find(View view){
        if(nicknameText.getText().length() == 0){
            alertText.setVisibility(View.VISIBLE);
            titleText.setTextColor(Color.RED);
        }
        else {
            alertText.setVisibility(View.INVISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.weg));
            JSONObject json;
            try {
                JSONObject data = globals.getJsonData();
                json = data.getJSONObject("device");
                JSONObject json2 = json.getJSONObject("characteristics");
                // Sets the label in the nested characteristics object, then stores both levels
                // again so that the device entry saved through putObject carries it.
                json2.put("motorLabel", nicknameText.getText().toString());
                json.put("characteristics",json2);
                globals.putObject("device",json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Moves on even when the JSON update failed, e.g. when device has no characteristics
            // object.
            Intent intent = new Intent(this, tags.class);
            startActivity(intent);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // Flag 0 passes no extra hide options, so the keyboard is hidden for the window of the
        // given view.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the field shows the stored label; a missing device,
        // characteristics or motorLabel key leaves the text unchanged.
        JSONObject data = globals.getJsonData();
        JSONObject data2;
        try {
            data = data.getJSONObject("device");
            data2 = data.getJSONObject("characteristics");
            Log.e("characteristics",data2.toString());
            Log.e("device",data.toString());
            nicknameText.setText(data2.getString("motorLabel"));
        }catch (JSONException e) {
        }
    }
}
