/*
 * Collects free-text tags for the device, each at most 40 characters. onResume loads any saved
 * tags into the tag input; confirm saves them as the device's tags array and opens the application
 * screen. Back returns to new_asset.
 */
package net.pelmevia.iot.app.configuration;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import mabbas007.tagsedittext.TagsEditText;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.new_asset;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class tags extends AppCompatActivity {

    TextView nameText;
    TagsEditText tagsText;

    global_variables globalVariables;

    /**
     * Saves only when at least one tag exists and every tag has 40 characters or fewer; one
     * 41-character tag rejects the whole list with an error dialog. A missing device object throws
     * JSONException to the caller.
     */
    public void confirm(View v) throws JSONException {

        List<String> tags = tagsText.getTags();
        Log.d("Tags", "List of tags: " + tags);

        if (tags.size() != 0) {

            boolean valid = true;

            for (String s : tags) {

                if(s.length() > 40) {
                    valid = false;
                    break;
                }
            }

            if(valid == true) {
                nameText.setTextColor(getResources().getColor(R.color.weg));

                JSONObject ss = ((global_variables) this.getApplication()).getJsonData().getJSONObject("device");
                // Replaces any earlier tags array with the current list.
                ss.put("tags", new JSONArray(tags) );

                ((global_variables) this.getApplication()).putObject("device", ss);
                startActivity(new Intent(this, application.class));
            } else {
                globalVariables.showErrorDialog(this, getString(R.string.tags_error));
            }

        } else if(tagsText.getText().toString().length() != 0){
            // Typed text that is not yet a tag: a newline is appended to the field, and nothing is
            // saved on this call.
            String str = tagsText.getText().toString() + "\n";
            tagsText.setText(str);
        }else {
            // With neither tags nor text, the label turns red.
            nameText.setTextColor(Color.RED);
        }

    }

    public void hideKeyboard(View v) {

        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

    }

    /**
     * Goes to new_asset without calling super, so this activity is not finished.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, new_asset.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags);

        //actionbar customization
        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        int colorfont = getResources().getColor(R.color.font);
        String hexcolorfont = String.format("#%06X", colorfont & 0xFFFFFF);
        String textoTituloFirst = "<font color=" + hexcolorfont + "  face=\"Times New Roman\">" + getString(R.string.tags_tags) + "</font>";

        getSupportActionBar().setTitle(Html.fromHtml(textoTituloFirst));

        nameText = findViewById(R.id.name);

        tagsText = findViewById(R.id.tagsText);

        globalVariables = (global_variables) this.getApplication();
        nameText.setTextColor(getResources().getColor(R.color.weg));

    }

    @Override
    public void onResume() {
        super.onResume();

        JSONObject someJSONObject = ((global_variables) this.getApplication()).getJsonData();

        try {

            // getJSONArray throws when device or tags is missing; the empty catch absorbs it and
            // leaves the field unchanged.
            JSONArray tags = someJSONObject.getJSONObject("device").getJSONArray("tags");

            List<String> list = new ArrayList<String>();

            if (tags != null) {
                for (int i = 0; i < tags.length(); i++) {
                    list.add(tags.getString(i));
                }
                String[] finalList = new String[list.size()];
                list.toArray(finalList);

                tagsText.setTags(finalList);
            }

        } catch (JSONException ex) {

        }
    }
}
