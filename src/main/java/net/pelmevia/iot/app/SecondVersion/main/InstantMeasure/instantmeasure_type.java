/*
 * Lets the user choose whether instant measurements are of velocity or acceleration, from a
 * three-row list whose row 0 is a title. onResume reads "measurementType" from the application
 * object's JSON data, falling back to velocity, and marks the matching row with a check image. A
 * tap stores the new type, redraws the marks and returns to InstantMeasure; back and the
 * action-bar home item return there too, finishing this screen.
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
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.settings.MeasureUnitAdapter;

import org.json.JSONException;

public class instantmeasure_type  extends AppCompatActivity {
    ListView listView;
    global_variables global_variables;
    @Override
    public void onBackPressed() {
        // Explicitly reopens InstantMeasure, then finish() drops this screen from the back stack.
        Intent intent = new Intent(this, InstantMeasure.class);
        startActivity(intent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.instantmeasure_type);

        float elevation = 0;
        getSupportActionBar().setElevation(elevation);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Only the RGB part of the font colour goes into the tag, as six hex digits after "#".
        String htmlColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        String colorPattern = "<font color="+htmlColor+"  face=\"Times New Roman\"></font>";
        getSupportActionBar().setTitle(Html.fromHtml(colorPattern));
        //global
        global_variables = (global_variables) getApplication();

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // row 0 is the title row
                if(position != 0) {
                    // Three image ids, one per row, 0 meaning no mark.
                    List<Integer> imageId = new ArrayList<Integer>();
                    for (int n = 0; n < 3; ++n) {
                        imageId.add(0);
                    }
                    String[] web = {getString(R.string.vibmeasure_type), getString(R.string.instantmeasure_vibration), getString(R.string.instantmeasure_acceleration)};
                    // position is also the imageId index because row 0 is the title, so tapping
                    // row 2 marks imageId[2].
                    imageId.set(position, R.drawable.selected_measure);
                    try {
                        // Row 1 shows the instantmeasure_vibration label but is stored as
                        // "velocity", the same value onResume uses when nothing is stored.
                        if(position == 1){
                            global_variables.putString("measurementType", "velocity");
                        }
                        if(position == 2){
                            global_variables.putString("measurementType", "acceleration");
                        }
                        MeasureUnitAdapter adapter = new MeasureUnitAdapter(instantmeasure_type.this, web, imageId);
                        listView.setAdapter(adapter);
                        // The type is saved before InstantMeasure starts; finish() then closes
                        // this screen.
                        Intent intent = new Intent(instantmeasure_type.this, InstantMeasure.class);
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
        // The action-bar up arrow behaves like back; other items return false for default
        // handling.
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
        String[] web = {getString(R.string.vibmeasure_type), getString(R.string.instantmeasure_vibration), getString(R.string.instantmeasure_acceleration)};
        try {
            String type;
            // isNull is true both when the key is absent and when it holds JSON null, so either
            // case falls back to "velocity" and marks row 1.
            if(!global_variables.getJsonData().isNull("measurementType")){
                type = global_variables.getJsonData().getString("measurementType");
            }else{
                type = "velocity";
            }
            List<Integer> imageId = new ArrayList<Integer>();

            // One of the three entries gets the check image: velocity marks row 1, acceleration
            // row 2.
            if(type.equals("velocity")){
                imageId.add(0);
                imageId.add(R.drawable.selected_measure);
                imageId.add(0);
            }else if(type.equals("acceleration")){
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
