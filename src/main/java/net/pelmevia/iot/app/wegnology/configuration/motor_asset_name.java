/*
 * Screen where the user names a motor asset during asset setup, working on the app-wide JSON held
 * by the Application object. On creation it pre-fills the name from the "newAsset" entry if one
 * exists. confirm() replaces "newAsset" with an object holding only the entered name, then opens
 * one of two serial-number screens: the plain one for a new device, or the add variant when an
 * edit flag is present. Back and the home arrow leave for the second-generation tab or for the
 * assets list, depending on "editDeviceNewGen". globals is assigned in onCreate, and every other
 * method depends on it.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.SecondGenTab;
import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.configuration.serialnumber.serialnumber;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONObject;

public class motor_asset_name extends AppCompatActivity {
    private EditText nameText;
    /**
     * Warning shown only while a confirm attempt has an empty name.
     */
    TextView alertText;
    private ProgressBar loadingSpinner;
    private TextView spinnerText;
    global_variables globals;

    /**
     * An empty name shows the warning and stops. Otherwise "newAsset" is overwritten with a new
     * object that carries just "name", so any other keys it held before are dropped.
     */
    public void confirm(View sender) {
        try {
            String name = nameText.getText().toString();
            if (name.length() == 0) {
                alertText.setVisibility(VISIBLE);
            } else {
                alertText.setVisibility(INVISIBLE);
                JSONObject newAsset = new JSONObject();
                newAsset.put("name", name);

                globals.getJsonData().put("newAsset", newAsset);

                Intent nextIntent;
                // isNull is true for a missing key as well as a JSON null, so the serialnumber
                // screen opens only when neither edit flag holds a real value.
                if (globals.getJsonData().isNull("editDevice") && globals.getJsonData().isNull("editDeviceNewGen")) {
                    nextIntent = new Intent(this, serialnumber.class);
                } else {
                    nextIntent = new Intent(this, addserialnumber.class);
                }
                startActivity(nextIntent);
            }
        } catch (Exception e) {
            // Any JSON failure here is passed to the app's error reporter instead of crashing the
            // screen.
            globals.reportError(this, e.toString());
        }
    }

    public void hideKeyboard(View sender) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sender.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        try {
            Intent nextIntent;
            // This uses has() rather than isNull(), so an "editDeviceNewGen" key present with a
            // JSON null value still routes to SecondGenTab.
            if (globals.getJsonData().has("editDeviceNewGen")) {
                nextIntent = new Intent(this, SecondGenTab.class);
            } else {
                nextIntent = new Intent(this, wegnology_assets.class);
            }
            startActivity(nextIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.motor_asset_name);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));
        // The mask drops the alpha byte and keeps the 24-bit RGB value; for example, a color of
        // 0xFF336699 becomes "#336699".
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The font element has no content, so the action bar title it produces is empty text.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\"></font>"));

        // globals must be set here, before any click handler runs, since confirm and onBackPressed
        // both read it.
        globals = (global_variables) this.getApplication();

        Button confirmButton = findViewById(R.id.btnConfirmMotorAsset);
        loadingSpinner = findViewById(R.id.spinnerNewAsset);
        spinnerText = findViewById(R.id.spinnerTextNewAsset);
        alertText = findViewById(R.id.alertText);
        nameText = findViewById(R.id.txtNewAssetMotor);

        // Warning and progress views start hidden; nothing else on this screen shows the spinner.
        alertText.setVisibility(INVISIBLE);
        loadingSpinner.setVisibility(INVISIBLE);
        spinnerText.setVisibility(INVISIBLE);

        try {
            // This pre-fills the name when returning to the screen. With no "newAsset" or no name,
            // a JSONException is caught and the field stays empty.
            JSONObject newAsset = globals.getJsonData().getJSONObject("newAsset");
            nameText.setText(newAsset.getString("name"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else return false;
    }
}
