/*
 * Naming screen for generic asset types (anything other than motor or reducer), working on the
 * shared "newAsset" JSON object. onCreate pre-fills the name from it when present. confirm rejects
 * an empty name; otherwise it writes the name into the existing "newAsset", or a new one if none
 * exists, and opens new_generic_asset_info, which reads that object.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONObject;

public class new_generic_active_name extends AppCompatActivity {
    EditText nameText;
    /**
     * Warning made visible only when confirm finds the name empty.
     */
    TextView alertText;
    global_variables globals;

    /**
     * With an empty name, confirm shows the warning and goes no further.
     */
    public void confirm(View sender) {
        try {
            String name = nameText.getText().toString();
            if (name.length() == 0) {
                alertText.setVisibility(VISIBLE);
            } else {
                alertText.setVisibility(INVISIBLE);

                globals = (global_variables)this.getApplication();

                JSONObject newAsset = new JSONObject();
                // Unlike the motor naming screen, this keeps an existing "newAsset" and only
                // overwrites its "name". Keys such as "id" and "tags" survive for the following
                // screen.
                if (!globals.getJsonData().isNull("newAsset")) {
                    newAsset = globals.getJsonData().getJSONObject("newAsset");
                }
                newAsset.put("name", name);

                // Stored back under "newAsset" so that the next screen's confirm can read the name
                // from it.
                globals.getJsonData().put("newAsset", newAsset);

                Intent nextIntent = new Intent(this, new_generic_asset_info.class);

                startActivity(nextIntent);
        }
    } catch (Exception e) {
        // globals was already assigned in onCreate, so the reporter is available even if the
        // failure happened earlier in the try.
        globals.reportError(this, e.toString());
    }
    }

    public void hideKeyboard(View sender) {
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(sender.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_generic_active_name);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\"></font>"));

        nameText = findViewById(R.id.nicknameText);

        alertText = findViewById(R.id.alertText);
        alertText.setVisibility(INVISIBLE);

        globals = (global_variables) this.getApplication();

        try {
        // Pre-filling runs only when "newAsset" holds a real object. A missing "name" inside it
        // throws and is caught, leaving the field empty.
        if (!globals.getJsonData().isNull("newAsset")) {
            String name = globals.getJsonData().getJSONObject("newAsset").getString("name");
            nameText.setText(name);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
