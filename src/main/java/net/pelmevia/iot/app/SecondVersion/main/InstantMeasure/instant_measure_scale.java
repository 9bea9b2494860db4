/*
 * Lets the user choose a measuring scale of 2, 4, 8 or 16 g from a five-row list whose row 0 is a
 * title. onResume reads the stored "scaleVariable" from the application object's JSON data and
 * marks the matching row with a check image. A tap on any later row writes the new value through
 * the same object, redraws the marks and returns to InstantMeasure. Back and the action-bar home
 * item also return there, and each path calls finish() so this screen leaves the back stack.
 */
package net.pelmevia.iot.app.SecondVersion.main.InstantMeasure;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.main.settings.MeasureUnitAdapter;

import org.json.JSONException;

public class instant_measure_scale extends AppCompatActivity {
    ListView listView;
    net.pelmevia.iot.app.libraries.global_variables global_variables;
    /**
     * Starts InstantMeasure explicitly instead of the default back behaviour; finish() then closes
     * this screen so going back does not reach it again.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, InstantMeasure.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.instant_measure_scale);

        float elevation = 0;
        getSupportActionBar().setElevation(elevation);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte so the colour prints as six hex digits, e.g.
        // 0xFF1A2B3C becomes "#1A2B3C".
        String htmlColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        String colorPattern = "<font color="+htmlColor+"  face=\"Times New Roman\"></font>";
        getSupportActionBar().setTitle(Html.fromHtml(colorPattern));
        global_variables = (net.pelmevia.iot.app.libraries.global_variables) getApplication();
        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // row 0 is the title row
                if(position != 0) {
                    // One image id per list row, 0 meaning no mark; the count of five matches the
                    // five labels in web.
                    List<Integer> imageId = new ArrayList<Integer>();
                    for (int n = 0; n < 5; ++n) {
                        imageId.add(0);
                    }
                    String[] web = {getString(R.string.vibmeasure_scale), "2 g", "4 g", "8 g", "16 g"};
                    // position indexes imageId directly because row 0 is the title, so tapping "8
                    // g" at position 3 marks imageId[3].
                    imageId.set(position, R.drawable.selected_measure);
                    // A call in this block can throw the checked JSONException; on failure the
                    // trace is printed and the screen stays open.
                    try {

                        // Position n stores the label's number as text: 1 gives "2", 2 gives "4",
                        // 3 gives "8" and 4 gives "16".
                        if(position == 1){
                            global_variables.putString("scaleVariable","2");
                        }
                        if(position == 2){
                            global_variables.putString("scaleVariable","4");
                        }
                        if(position == 3){
                            global_variables.putString("scaleVariable","8");
                        }
                        if(position == 4){
                            global_variables.putString("scaleVariable","16");
                        }
                        MeasureUnitAdapter adapter = new MeasureUnitAdapter(instant_measure_scale.this, web, imageId);
                        listView.setAdapter(adapter);
                        // The value is saved before InstantMeasure is started, and finish()
                        // removes this screen as in onBackPressed.
                        Intent intent = new Intent(instant_measure_scale.this, InstantMeasure.class);
                        startActivity(intent);
                        finish();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the action-bar up arrow, handled like back; returning false for
        // other items leaves them to default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return false;
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        String[] web = {getString(R.string.vibmeasure_scale), "2 g", "4 g", "8 g", "16 g"};
        try {
            // getString throws JSONException when the key is absent, so the catch below runs and
            // no adapter is set.
            String scale = global_variables.getJsonData().getString("scaleVariable");
            List<Integer> imageId = new ArrayList<Integer>();

            // One of the five entries holds the check image, at the row whose label matches the
            // stored scale, e.g. "4" marks row 2, "4 g".
            if(scale.equals("2")){
                imageId.add(0);
                imageId.add(R.drawable.selected_measure);
                imageId.add(0);
                imageId.add(0);
                imageId.add(0);
            }else if(scale.equals("4")){
                imageId.add(0);
                imageId.add(0);
                imageId.add(R.drawable.selected_measure);
                imageId.add(0);
                imageId.add(0);
            }else if(scale.equals("8")){
                imageId.add(0);
                imageId.add(0);
                imageId.add(0);
                imageId.add(R.drawable.selected_measure);
                imageId.add(0);
            }else if(scale.equals("16")){
                imageId.add(0);
                imageId.add(0);
                imageId.add(0);
                imageId.add(0);
                imageId.add(R.drawable.selected_measure);
            }
            MeasureUnitAdapter adapter = new MeasureUnitAdapter(this, web, imageId);
            listView.setAdapter(adapter);
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
