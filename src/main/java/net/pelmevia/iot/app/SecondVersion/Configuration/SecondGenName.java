/*
 * Collects a nickname for the device being configured, stores it under deviceName through the
 * application object and moves on to SecondGenAquisitionRate. onCreate binds the views and caches
 * the application's JSON data. onResume uses that data to prefill the field from device.name, and
 * onBackPressed uses it to choose the previous screen by edit mode and device type.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.SecondGenTab;
import net.pelmevia.iot.app.SecondVersion.main_generic.sg_generic_tab;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_sensor_position;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenName extends AppCompatActivity {
    EditText nicknameEditText;
    TextView alertTextView, nicknameTitleView;
    /**
     * Cached in onCreate; onBackPressed reads deviceType and editDeviceNewGen from it.
     */
    JSONObject deviceConfig;
    global_variables app;

    /**
     * An empty field shows the alert text and turns the title red. A non-empty field resets both
     * before saving, so a second attempt clears an earlier warning.
     */
    public void find(View view) {
        try {
            if(nicknameEditText.getText().length() == 0){
                alertTextView.setVisibility(View.VISIBLE);
                nicknameTitleView.setTextColor(Color.RED);
            }
            else{
                alertTextView.setVisibility(View.INVISIBLE);
                nicknameTitleView.setTextColor(getResources().getColor(R.color.weg));
                try {
                    app.putString("deviceName", nicknameEditText.getText().toString());
                    Intent intent = new Intent(SecondGenName.this, SecondGenAquisitionRate.class);
                    startActivity(intent);

                }catch (Exception e) {
                    app.reportError(this, e.toString());
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        // Starts empty, so a missing deviceType falls through to the generic tab or the assets
        // screen rather than matching a device code.
        String deviceType = "";
        try {
            deviceType = deviceConfig.getString("deviceType");

        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent intent;
        // editDeviceNewGen marks editing an existing device: MCS006 returns to SecondGenTab and
        // every other type to sg_generic_tab. Otherwise MCS006 and MCS007 go back to
        // wegnology_sensor_position and the rest to wegnology_assets.
        if(deviceConfig.has("editDeviceNewGen")){
            if(deviceType.equals("MCS006")) {
                intent = new Intent(this, SecondGenTab.class);
            }
            else{
                intent = new Intent(this, sg_generic_tab.class);

            }
        } else if(deviceType.equals("MCS006") || deviceType.equals("MCS007")) {
            intent = new Intent(this, wegnology_sensor_position.class);
        } else{
            intent = new Intent(this, wegnology_assets.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_name);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        final String htmlColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + htmlColor + "  face=\"Times New Roman\"></font>"));

        getSharedPreferences("User", Context.MODE_PRIVATE);
        alertTextView = (TextView) findViewById(R.id.alertText);
        alertTextView.setVisibility(View.INVISIBLE);

        nicknameTitleView = (TextView) findViewById(R.id.nicknameTitle);
        nicknameTitleView.setTextColor(getResources().getColor(R.color.weg));
        nicknameEditText = (EditText) findViewById(R.id.nicknameText);

        // app must be set here because onResume reads the JSON data through it.
        app = (global_variables) getApplication();
        deviceConfig = app.getJsonData();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {

            onBackPressed();
            return true;
        }
        return false;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A fresh read into a local that shadows the field, so the prefill sees the current data.
        JSONObject deviceConfig = app.getJsonData();
        JSONObject deviceObject;
        try {
            // Only a present, non-null device.name is copied. A JSON error is ignored and leaves
            // the field as it was.
            if(!deviceConfig.isNull("device")){
                deviceObject = deviceConfig.getJSONObject("device");
                if(!deviceObject.isNull("name")){
                    nicknameEditText.setText(deviceObject.getString("name"));
                }
            }
        } catch (JSONException e) {
        }
    }
}
