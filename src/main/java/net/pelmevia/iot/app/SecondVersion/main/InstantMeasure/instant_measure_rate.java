/*
 * Lets the user pick the sampling rate for an instant measurement and stores it in the shared
 * application object as "rateVariable", with a display value in "rateVariableShow". onResume lists
 * eight rates under a header row and checks the stored one. For each rate it shows an acquisition
 * time: the stored "linesVariable" divided by that row's rateVariable. This mirrors the lines
 * screen, which divides by the stored rate. Tapping a rate stores both values, redraws the list,
 * starts InstantMeasure and closes this screen. Back and the home button also lead to
 * InstantMeasure.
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
import java.util.Locale;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;

public class instant_measure_rate extends AppCompatActivity {
    ListView listView;
    /**
     * Cast from getApplication() in onCreate. Its JSON data is shared with the lines screen, which
     * reads the rate stored here.
     */
    global_variables globalVariables;

    @Override
    public void onBackPressed() {
        // Starts a new InstantMeasure and finishes this screen instead of popping the back stack.
        Intent intent = new Intent(instant_measure_rate.this, InstantMeasure.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.instant_measure_rate);

        //ActionBar customization
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Drops the alpha byte and leaves a "#" followed by six hex digits for the RGB part of the
        // font colour.
        String colorString = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // No text sits inside the font element, so the action bar shows an empty title.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorString + "  face=\"Times New Roman\"></font>"));

        globalVariables = (global_variables) getApplication();

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the only header on this screen, so rows 1 to 8 are all selectable
                // rates.
                if(position != 0){
                    // One zero slot per row, so that set(position, ...) can replace the tapped
                    // row's slot with the check.
                    List<Integer> iconResource = new ArrayList<>();
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);
                    iconResource.add(0);

                    // The labels show the display rate; the value written to rateVariable for the
                    // same row is the number from the label one row up (see the branches below).
                    String[] titles = new String[]{getString(R.string.vibmeasure_freqamos), "13500 Hz", "6750 Hz", "3375 Hz", "1700 Hz", "840 Hz", "420 Hz", "210 Hz", "105 Hz"};

                    iconResource.set(position, R.drawable.check);

                    try {
                        // The line count chosen on the other screen, parsed as a number for the
                        // time estimates.
                        double lines = Double.parseDouble(globalVariables.getJsonData().getString("linesVariable"));

                        // Entry n is lines divided by the rateVariable stored for row n. For
                        // example, lines "2048" at row 3 gives 2048 / 6750 = 0.3034, printed as
                        // "0.303 s". The empty first entry makes row 0 a header.
                        String[] description =  {"", String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 27000.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 13500.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 6750.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 3375.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 1700.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 840.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 420.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 210.00)};

                        // rateVariableShow is the number in the row's own title, and rateVariable
                        // is the number in the title one row higher, with 27000 for row 1. For
                        // example, row 4, titled "1700 Hz", stores 3375 and 1700.
                        if (position == 1){
                            globalVariables.putString("rateVariable", "27000");
                            globalVariables.putString("rateVariableShow", "13500");
                        }
                        if (position == 2){
                            globalVariables.putString("rateVariable", "13500");
                            globalVariables.putString("rateVariableShow", "6750");
                        }
                        if (position == 3){
                            globalVariables.putString("rateVariable", "6750");
                            globalVariables.putString("rateVariableShow", "3375");
                        }
                        if (position == 4){
                            globalVariables.putString("rateVariable", "3375");
                            globalVariables.putString("rateVariableShow", "1700");
                        }
                        if (position == 5){
                            globalVariables.putString("rateVariable", "1700");
                            globalVariables.putString("rateVariableShow", "840");
                        }
                        if (position == 6){
                            globalVariables.putString("rateVariable", "840");
                            globalVariables.putString("rateVariableShow", "420");
                        }
                        if (position == 7){
                            globalVariables.putString("rateVariable", "420");
                            globalVariables.putString("rateVariableShow", "210");
                        }
                        if (position == 8){
                            globalVariables.putString("rateVariable", "210");
                            globalVariables.putString("rateVariableShow", "105");
                        }

                        OptionListAdapter adapter = new OptionListAdapter(instant_measure_rate.this, titles, iconResource, description);
                        listView.setAdapter(adapter);
                        // This local Intent has the same name as the class. The list is refreshed
                        // first, then InstantMeasure is started in place of this screen.
                        Intent instant_measure_rate = new Intent (instant_measure_rate.this, InstantMeasure.class);
                        startActivity(instant_measure_rate);
                        finish();
                    } catch (JSONException e) {
                        // When a JSONException is raised, nothing after the failing call runs: the
                        // list is not replaced, the screen stays open, and the stored rate keeps
                        // whatever was written before the failure.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled, and it routes to onBackPressed; any other item
        // returns false.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] options = new String[] {getString(R.string.vibmeasure_freqamos), "13500 Hz", "6750 Hz", "3375 Hz", "1700 Hz", "840 Hz", "420 Hz", "210 Hz", "105 Hz"};

        try {
            // Compared as an exact string against the eight values the click handler writes. For
            // example, "6750" puts the check at index 3, which is the row titled "3375 Hz".
            String rateOption = globalVariables.getJsonData().getString("rateVariable");
            List<Integer> iconResource = new ArrayList<>();
            // If either key cannot be read, a JSONException skips the rest of the method and the
            // list keeps its previous adapter.
            double lines = Double.parseDouble(globalVariables.getJsonData().getString("linesVariable"));

            String[] description = {"",String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 27000.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 13500.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 6750.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 3375.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),lines / 1700.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 840.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 420.00), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), lines / 210.00)};

            // Each branch adds exactly nine entries with one check; a rate that matches no branch
            // leaves the list empty.
            if (rateOption.equals("27000")) {
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (rateOption.equals("13500")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (rateOption.equals("6750")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (rateOption.equals("3375")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (rateOption.equals("1700")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (rateOption.equals("840")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
            } else if (rateOption.equals("420")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
            } else if (rateOption.equals("210")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
            }

            // Each option row reads its icon by index, so one of the branches above must have
            // filled this list for rows 1 to 8 to draw.
            OptionListAdapter adapter = new OptionListAdapter(this, options, iconResource, description);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            // The error is only printed; no adapter is set on this pass.
            e.printStackTrace();
        }
    }
}
