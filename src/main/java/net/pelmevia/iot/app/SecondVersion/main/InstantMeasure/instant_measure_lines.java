/*
 * Lets the user pick the line count for an instant measurement and writes the choice into the
 * shared application object under "linesVariable". onResume rebuilds a nine-row list with a check
 * on the stored choice. For each option it also shows an acquisition time: that option's stored
 * line count divided by the stored "rateVariable". Tapping an option stores it, redraws the list
 * with the new check, starts InstantMeasure and closes this screen. Back and the action bar's home
 * button also lead to InstantMeasure. Rows 0 and 6 are headers.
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

public class instant_measure_lines extends AppCompatActivity {
    ListView listView;
    /**
     * Application object, cast in onCreate. Its JSON data is read and written both here and on the
     * rate screen.
     */
    global_variables globalVariables;

    @Override
    public void onBackPressed() {
        // Starts a new InstantMeasure and finishes this screen instead of relying on the back
        // stack.
        Intent intent = new Intent(instant_measure_lines.this, InstantMeasure.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView (R.layout.instant_measure_lines);

        //ActionBar customization
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte and prints the remaining RGB as six hex digits; for example,
        // 0xFF333333 becomes "#333333".
        String colorString = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The font element wraps no text, so the bar's title is empty; the color and face apply
        // only to that empty span.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorString + "  face=\"Times New Roman\"></font>"));

        globalVariables = (global_variables) getApplication();

        listView = (ListView) findViewById(R.id.list);
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is a header row and ignores taps. Position 6 is also a header (empty
                // description); it stores no lines value and ignores taps too.
                if (position != 0 && position != 6) {
                    // Nine zero entries, one per row, so that set(position, ...) below replaces an
                    // existing slot; 0 marks a row without a check.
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

                    // These are the same labels onResume uses, so the rows keep their text while
                    // only the check moves.
                    String[] titles = new String[]{getString(R.string.vibmeasure_lines_three_axis), "256", "512", "1024", "2048", "4096", getString(R.string.vibmeasure_lines_one_axis), "6144", "12288"};

                    iconResource.set(position, R.drawable.check);


                    try {
                        // The acquisition times depend on the rate chosen on the other screen,
                        // parsed here as a number.
                        double freq = Double.parseDouble(globalVariables.getJsonData().getString("rateVariable"));

                        // Each option's time is its stored line count divided by the rate. For
                        // example, with rateVariable "27000", row 2 gives 1024 / 27000 = 0.0379,
                        // printed as "0.038 s". A rate of 0 would print "Infinity". Entries 0 and
                        // 6 are empty so that OptionListAdapter draws those rows as headers.
                        String[] description = {"", String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),512 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),1024 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), 2048 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),4096 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),8192 / freq), "",String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), 12288 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), 24576 / freq)};

                        // The stored value is twice the number in the row's title: row 1, titled
                        // "256", stores "512", and row 7, titled "6144", stores "12288". onResume
                        // matches its check against these stored strings, not against the titles.
                        if (position == 1){
                            globalVariables.putString("linesVariable", "512");
                        }
                        if (position == 2){
                            globalVariables.putString("linesVariable", "1024");
                        }
                        if (position == 3){
                            globalVariables.putString("linesVariable", "2048");
                        }
                        if (position == 4){
                            globalVariables.putString("linesVariable", "4096");
                        }
                        if (position == 5){
                            globalVariables.putString("linesVariable", "8192");
                        }
                        if (position == 7){
                            globalVariables.putString("linesVariable", "12288");
                        }
                        if (position == 8){
                            globalVariables.putString("linesVariable", "24576");
                        }

                        OptionListAdapter adapter = new OptionListAdapter(instant_measure_lines.this, titles, iconResource, description);
                        listView.setAdapter(adapter);
                        // The list is refreshed first, then InstantMeasure is started in place of
                        // this screen.
                        Intent instant_measure_rate = new Intent (instant_measure_lines.this, InstantMeasure.class);
                        startActivity(instant_measure_rate);
                        finish();

                    } catch (JSONException e) {
                        // When a JSONException is raised, nothing after the failing call in the
                        // try block runs: nothing further is stored, the list is not replaced and
                        // the screen stays open.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) button is handled, and it takes the same path as Back; any other item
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
        // Labels for the nine rows. Rows 0 and 6 become headers because their descriptions below
        // are empty strings.
        String[] options = new String[]{getString(R.string.vibmeasure_lines_three_axis), "256", "512", "1024", "2048", "4096", getString(R.string.vibmeasure_lines_one_axis), "6144", "12288" };

        try {
            double freq = Double.parseDouble(globalVariables.getJsonData().getString("rateVariable"));

            String[] description = {"", String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),512 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),1024 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), 2048 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),4096 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time),8192 / freq), "", String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), 12288 / freq), String.format(Locale.US, "%s: %.03f s", getString(R.string.aquisition_time), 24576 / freq)};

            // Must be one of the seven strings the click handler writes. Each branch fills all
            // nine slots and puts a single check at the matching row.
            String linesOption = globalVariables.getJsonData().getString("linesVariable");
            List<Integer> iconResource = new ArrayList<>();
            // For example, a stored "2048" puts the check at index 3, which is the row titled
            // "1024".
            if (linesOption.equals("512")) {
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (linesOption.equals("1024")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (linesOption.equals("2048")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (linesOption.equals("4096")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (linesOption.equals("8192")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
            } else if (linesOption.equals("12288")) {
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(0);
                iconResource.add(R.drawable.check);
                iconResource.add(0);
            } else if (linesOption.equals("24576")) {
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

            // OptionListAdapter reads iconResource.get(i) for every option row, so the list only
            // draws correctly when one branch above has filled all nine slots.
            OptionListAdapter adapter = new OptionListAdapter(this, options, iconResource, description);
            listView.setAdapter(adapter);
        } catch (JSONException e) {
            // On a JSONException no adapter is set on this pass, so the list keeps whatever
            // adapter it already had.
            e.printStackTrace();
        }

    }
}
