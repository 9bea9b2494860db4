/*
 * Lets the user build a list of up to ten frequencies, each paired with a band width from five
 * fixed values, and saves it in the application state. frequencies and deltas are parallel string
 * lists shown by a FrequencyAdapter. The picker dialog and the add button both read bandsArray,
 * which buildDefaultBands rebuilds. onResume rebuilds the bands, selects the first one and reloads
 * the saved list. onPause writes the lists back as a JSON array of integer pairs under
 * "specificFrequencies".
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpecificFrequency extends AppCompatActivity  {

    EditText frequencyInput;
    TextView deltaLabel;
    Button addButton;
    ListView frequencyList;
    ArrayList<String> frequencies;
    ArrayList<String> deltas;
    /**
     * JSON form of the list: read in onResume and rebuilt in onPause.
     */
    JSONArray savedArray;
    /**
     * Band options as {name, value} objects; the label shows a name, and the add button maps it
     * back to its value.
     */
    JSONArray bandsArray;
    FrequencyAdapter adapter;
    global_variables appState;
    boolean bandChosen = false;
    /**
     * 1-based picker position of the current band, or 0 before any selection.
     */
    int selectedIndex = 0;

    public void showDeltaPicker() {
        try {
            NumberPicker np = new NumberPicker(SpecificFrequency.this);


            // Rebuilds the bands so the picker always shows the five defaults.
            buildDefaultBands();

            String[] displayedBands = new String[bandsArray.length()];


            for (int i = 0; i < bandsArray.length(); i++) {
                JSONObject obj = bandsArray.getJSONObject(i);
                displayedBands[i] = obj.getString("name");
            }

            // Picker values run from 1 to the band count and map to band indices 0 and up through
            // displayedBands.
            np.setMinValue(1);
            np.setMaxValue(bandsArray.length());
            np.setDisplayedValues(displayedBands);

            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {

                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // For example, scrolling to "25" gives newVal 3 and selects band index 2.
                    selectBand(newVal - 1);
                }
            });
            // selectedIndex is kept 1-based to match the picker range, so reopening shows the last
            // choice.
            np.setValue(selectedIndex);

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SpecificFrequency.this).setView(np);
            alertDialog.setTitle(getString(R.string.second_gen_axis_hint));
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                    // If the user changed nothing before OK, this falls back to the first band.
                    if(!bandChosen){ selectBand(0); }
                }
            });

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            appState.reportError(this, e.toString());
        }
    }

    /**
     * Names and values hold the same digits; the values are what get saved as deltas.
     */
    public JSONArray buildDefaultBands() {
        try {
            bandsArray = new JSONArray();
            JSONObject tempObj = new JSONObject();
            tempObj.put("name", "5");
            tempObj.put("value", "5");
            bandsArray.put(tempObj);

            tempObj = new JSONObject();
            tempObj.put("name", "10");
            tempObj.put("value", "10");
            bandsArray.put(tempObj);

            tempObj = new JSONObject();
            tempObj.put("name", "25");
            tempObj.put("value", "25");
            bandsArray.put(tempObj);

            tempObj = new JSONObject();
            tempObj.put("name", "50");
            tempObj.put("value", "50");
            bandsArray.put(tempObj);

            tempObj = new JSONObject();
            tempObj.put("name", "100");
            tempObj.put("value", "100");
            bandsArray.put(tempObj);

            return bandsArray;
        } catch (Exception e) {
            appState.reportError(this, e.toString());
            // Returns null after reporting a failure.
            return null;
        }
    }

    public void selectBand(int id) {
        try {
            bandChosen = true;
            // id is a 0-based index into bandsArray; an out-of-range id throws and is reported.
            JSONObject selectedBandObj = bandsArray.getJSONObject(id);
            deltaLabel.setText(selectedBandObj.getString("name"));
            String deltaValue = selectedBandObj.getString("value");
            // Stored 1-based for the picker, so selectBand(2) leaves 3.
            selectedIndex = id + 1;
        }catch(Exception e){
            e.printStackTrace();
            appState.reportError(this, e.toString());
        }
    }

    @Override
    public void onBackPressed(){
        try {
            // super is not called, so this activity is not finished when SecondGenMeasureAxis
            // starts.
            Intent activity = new Intent(this, SecondGenMeasureAxis.class);
            startActivity(activity);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.specific_frequency);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        //Change Color of Action Bar Letters

        String colorX = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+ colorX +"  face=\"Times New Roman\">"+  getString(R.string.frequency_bands) +"</font>"));

        deltas = new ArrayList<String>();
        frequencies = new ArrayList<String>();

        frequencyInput = (EditText) findViewById(R.id.frequencyText);
        deltaLabel = (TextView) findViewById(R.id.deltaPicker);
        addButton = (Button) findViewById(R.id.addFrequency);
        frequencyList = (ListView) findViewById(R.id.frequencyList);

        appState = ((global_variables) this.getApplication());

        deltaLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDeltaPicker();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Empty input shows a message and adds nothing.
                    if (frequencyInput.getText() == null || frequencyInput.getText().toString().equals("")) {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SpecificFrequency.this);
                        alertBuilder.setTitle("Ops");
                        alertBuilder.setMessage(getText(R.string.specific_frequency_no_frequency));

                        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface danger, int which) {
                                danger.dismiss();
                            }
                        });
                        AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.show();
                    } else if (frequencies.size() <10){
                        // Values over 12000 are refused. Non-numeric input throws
                        // NumberFormatException, which the catch below handles; that also skips
                        // clearing the field.
                        if (Integer.parseInt(frequencyInput.getText().toString())<= 12000) {
                            frequencies.add(frequencyInput.getText().toString());
                            // The delta is found by matching the label text to a band name, so the
                            // label must show a name from bandsArray.
                            for (int i = 0; i < bandsArray.length(); i++) {
                                if (bandsArray.getJSONObject(i).getString("name").equals(deltaLabel.getText().toString())) {
                                    deltas.add(bandsArray.getJSONObject(i).getString("value"));
                                    break;
                                }

                            }
                            // The adapter is created on the first add; later adds notify it
                            // because it wraps the same lists.
                            if (adapter == null) {
                                adapter = new FrequencyAdapter(SpecificFrequency.this, frequencies, deltas);
                                frequencyList.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SpecificFrequency.this);
                            alertBuilder.setTitle("Ops");
                            alertBuilder.setMessage(getText(R.string.specific_frequency_too_big));

                            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface danger, int which) {
                                    danger.dismiss();
                                }
                            });
                            AlertDialog alertDialog = alertBuilder.create();
                            alertDialog.show();
                        }
                    } else {
                        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(SpecificFrequency.this);
                        alertBuilder.setTitle("Ops");
                        alertBuilder.setMessage(getText(R.string.specific_frequency_limit));

                        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface danger, int which) {
                                danger.dismiss();
                            }
                        });
                        AlertDialog alertDialog = alertBuilder.create();
                        alertDialog.show();
                    }
                    // Runs after every branch that does not throw, so the field empties even after
                    // a refused entry.
                    frequencyInput.getText().clear();


                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){

        SharedPreferences pref = getSharedPreferences("User", MODE_PRIVATE);
        getMenuInflater().inflate(R.menu.specific_frequency_menu, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == android.R.id.home){

            onBackPressed();
            return true;
        } else if(item.getItemId() == R.id.info) {
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(getString(R.string.info));
            alertBuilder.setMessage(getText(R.string.specific_frequency_info));

            alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface danger, int which) {
                    danger.dismiss();
                }
            });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
            return true;
        }

        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            savedArray = new JSONArray();
            for (int i = 0; i < frequencies.size(); i++) {
                JSONObject frequenciesObj = new JSONObject();
                // Strings are parsed back to ints so the stored JSON holds numbers; for example
                // "440" and "25" become {"frequency":440,"delta":25}. A failed parse ends the save
                // in the catch, and nothing is stored.
                frequenciesObj.put("frequency", Integer.parseInt(frequencies.get(i)));
                frequenciesObj.put("delta", Integer.parseInt(deltas.get(i)));
                savedArray.put(frequenciesObj);
            }
            System.out.println(frequencies);
            // Saved on every pause, so leaving for another screen keeps the list.
            appState.putArray("specificFrequencies", savedArray);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        buildDefaultBands();
        try {
            // The existing adapter is cleared before the saved entries are added again.
            if(adapter!= null){ adapter.clear(); }
            // Selecting band 0 sets the label to "5" and sets bandChosen to true.
            selectBand(0);
            if (appState.getJsonData().has("specificFrequencies")){
                savedArray = appState.getJsonData().getJSONArray("specificFrequencies");
                for (int i = 0; i < savedArray.length(); i++ ){
                    // Saved ints are turned back into strings to match what the add button stores.
                    frequencies.add(String.valueOf(savedArray.getJSONObject(i).getInt("frequency")));
                    deltas.add(String.valueOf(savedArray.getJSONObject(i).getInt("delta")));
                    adapter = new FrequencyAdapter(SpecificFrequency.this, frequencies, deltas);
                    frequencyList.setAdapter(adapter);
                }
            }else {
                // Nothing has been saved yet, so the list starts as an empty array.
                savedArray = new JSONArray();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
