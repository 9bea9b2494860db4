/*
 * Screen for naming a sensor device. find checks the nickname, saves it as name in the device
 * object of the shared JSON and opens the thresholds screen. onResume prefills the field from any
 * stored device name, and back navigation picks its target from flags in the same JSON.
 */
package net.pelmevia.iot.app.wegnology.gearbox.configuration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_select_sensor;

import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_gearbox_sensor_name extends androidx.appcompat.app.AppCompatActivity {

    global_variables globals;
    EditText nicknameText;
    ProgressBar spinner;
    TextView alertText;
    TextView nicknameTitle;
    TextView spinnerText;

    /**
     * An empty nickname shows the alert and turns the title red. Otherwise the title colour is
     * restored and the name is added to the stored device object, or to a new one if none exists.
     * A JSON error while saving is only printed, and the thresholds screen still opens.
     */
    public void find(View view){
        try {
            if(nicknameText.getText().length() == 0){
                alertText.setVisibility(View.VISIBLE);
                nicknameTitle.setTextColor(Color.RED);

            }else{
                alertText.setVisibility(View.INVISIBLE);
                nicknameTitle.setTextColor(getResources().getColor(R.color.weg));
                try {
                    JSONObject device = new JSONObject();
                    if (!globals.getJsonData().isNull("device")) {
                        device = globals.getJsonData().getJSONObject("device");
                    }

                    device.put("name", nicknameText.getText().toString());
                    globals.putObject("device", device);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                startActivity(new Intent(this,wegnology_gearbox_thesholds.class));
            }
        }catch (Exception e){
            globals.reportError(this,e.toString());
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * If editDevice is present, back leads to tab. If isReplace is absent, it leads to
     * wegnology_assets; otherwise it leads to wegnology_select_sensor. isNull is true both for a
     * missing key and for a JSON null. The default back behaviour is replaced, since super is not
     * called.
     */
    @Override
    public void onBackPressed(){
        JSONObject json = globals.getJsonData();
        Intent intent;
        if(!json.isNull("editDevice")) {
            intent = new Intent(this, tab.class);
        }else if(json.isNull("isReplace")){
            intent = new Intent(this, wegnology_assets.class);
        }else{
            intent = new Intent(this, wegnology_select_sensor.class);
        }
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_gearbox_sensor_name);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String color=String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color+"  face=\"Times New Roman\">" + getString(R.string.nickname_title) +"</font>"));
        alertText = findViewById(R.id.alertText);
        alertText.setVisibility(View.INVISIBLE);
        nicknameTitle = findViewById(R.id.nicknameTitle);
        nicknameTitle.setTextColor(getResources().getColor(R.color.weg));
        nicknameText = findViewById(R.id.nicknameText);
        spinner = findViewById(R.id.spinner);
        spinnerText = findViewById(R.id.spinnerText);
        globals = (global_variables) getApplication();
        globals.getJsonData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume(){
        super.onResume();
        spinnerText.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        JSONObject json = globals.getJsonData();
        try {
            if(!json.isNull("device")) {
                JSONObject device = json.getJSONObject("device");
                // The stored name is used only when present and not null; any other JSON error is
                // ignored and the field keeps its current text.
                if (!device.isNull("name"))
                    nicknameText.setText(device.getString("name"));
            }
        } catch (JSONException e) {

        }
    }

}
