/*
 * Lets the user pick a measurement interval from a fixed set of minute values and stores the
 * choice as "aquisitionRate" in the shared data. buildRateOptions supplies name/value pairs for
 * the options. selectRate records one option by index, updating the stored value, the label and
 * the picker position, and assetButton shows the options in a NumberPicker dialog. onResume
 * restores a saved rate or defaults to the second option. The confirm button moves on to
 * SecondGenMeasureAxis only after a rate has been selected.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenAquisitionRate extends AppCompatActivity {

    private Button confirmButton;
    TextView rateText;
    ImageView rateImage;
    ProgressBar spinner;
    TextView spinnerText;
    /**
     * Set only by selectRate and never cleared in this class, so once true it stays true while the
     * activity lives.
     */
    boolean rateSelected = false;
    global_variables globalVars;
    /**
     * Options that selectRate reads from; onResume and assetButton rebuild it before any selection
     * can happen.
     */
    JSONArray rateOptions;
    /**
     * One-based picker position of the current rate, because the picker range starts at 1; 0 means
     * nothing has been selected yet.
     */
    int selectedIndex=0;
    /**
     * Option list rebuilt only for matching a saved rate in onResume.
     */
    JSONArray savedRates;
    //---------------------------------------AUXILIAR FUNCTIONS---------------------------------------

    private void showSelectHint() {
        String message = getString(R.string.new_asset_select_hint);
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Each entry has a "name" for display, which is the number followed by the localized word for
     * minutes, and a "value" that holds the number alone as a string, for example "15". On an
     * exception the error is reported and null is returned.
     */
    public JSONArray buildRateOptions(){
        try {
            JSONArray array = new JSONArray();
            //There are 6 possible aquisition rates right now 5, 10, 15, 20, 30, 60

            JSONObject object = new JSONObject();
            object.put("name",""+5+" "+getString(R.string.minutes));
            object.put("value",""+5);
            array.put(object);
            object = new JSONObject();
            object.put("name",""+10+" "+getString(R.string.minutes));
            object.put("value",""+10);
            array.put(object);
            object = new JSONObject();
            object.put("name",""+15+" "+getString(R.string.minutes));
            object.put("value",""+15);
            array.put(object);
            object = new JSONObject();
            object.put("name",""+20+" "+getString(R.string.minutes));
            object.put("value",""+20);
            array.put(object);
            object = new JSONObject();
            object.put("name",""+30+" "+getString(R.string.minutes));
            object.put("value",""+30);
            array.put(object);
            object = new JSONObject();
            object.put("name",""+60+" "+getString(R.string.minutes));
            object.put("value",""+60);
            array.put(object);

            return array;
        }
        catch (Exception e){
            globalVars.reportError(SecondGenAquisitionRate.this, e.toString());
            return null;
        }
    }

    /**
     * position is a zero-based index into rateOptions. For example, selectRate(2) stores "15",
     * shows that option's name, and sets selectedIndex to 3 for the picker.
     */
    public void selectRate(int position){
        try {
            rateSelected=true;
            selectedIndex=position+1;
            JSONObject object = rateOptions.getJSONObject(position);
            // Stored as a string holding the minute count.
            globalVars.putString("aquisitionRate", object.getString("value"));
            rateText.setText(object.getString("name"));
            int height = rateImage.getLayoutParams().height;
        }
        catch (Exception e){
            e.printStackTrace();
            globalVars.reportError(SecondGenAquisitionRate.this, e.toString());
        }
    }

    public void assetButton(View view){
        try{
            // A new picker and a new option list are built each time the button is pressed.
            final NumberPicker rateSelector = new NumberPicker(this);
            rateOptions = buildRateOptions();
            final String[] displayedValues = new String[rateOptions.length()];
            for (int i=0; i<rateOptions.length(); i++) {
                displayedValues[i] = rateOptions.getJSONObject(i).getString("name");
            }
            // The picker runs from 1 to the number of options, so each picker value is one higher
            // than its option index, which is why the listener passes newIndex-1.
            rateSelector.setMinValue(1);
            rateSelector.setMaxValue(displayedValues.length);
            rateSelector.setDisplayedValues(displayedValues);
            rateSelector.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker numberPicker, int oldIndex, int newIndex) {
                    selectRate(newIndex-1);
                }
            });
            // The dialog opens at the current selection.
            rateSelector.setValue(selectedIndex);
            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(rateSelector);
            builder.setTitle(getString(R.string.second_gen_acquisition_rate_select));
            // The value listener fires only when the picker is moved, so pressing OK without
            // moving it selects nothing. In that case the first option, 5 minutes, is taken if no
            // rate was selected before.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(rateSelected==false){
                        selectRate(0);
                    }
                }
            });
            builder.show();
        }
        catch (Exception e){
            e.printStackTrace();
            globalVars.reportError(SecondGenAquisitionRate.this, e.toString());
        }
    }

    //Function to hide the keyboard
    public void hideKeyboard(View view) {
        // Hides the soft keyboard of the window the given view belongs to; flag 0 adds no
        // conditions.
        InputMethodManager inputMethodManager =(InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Back always returns to SecondGenName without calling super.
     */
    @Override
    public void onBackPressed(){
        try {
            Intent intent = new Intent(SecondGenAquisitionRate.this, SecondGenName.class);
            startActivity(intent);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    //---------------------------------------PHISICAL INTERACTION---------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_aquisition_rate);

        //Screen Style
        //Set Screen Style
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.background));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        String colorHex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        // The font tag holds no text, which leaves the action bar title empty.
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorHex +  "  face=\"Times New Roman\"></font>"));

        //Creation of the api instance
        API.createInstance(SecondGenAquisitionRate.this);

        //Setup
        globalVars = (global_variables)getApplication();
        confirmButton = (Button) findViewById(R.id.btnConfirmNewAsset);
        rateText = (TextView)findViewById(R.id.txtNewAsset);
        spinner = (ProgressBar)findViewById(R.id.spinner);
        spinnerText = (TextView)findViewById(R.id.spinnerText);
        rateImage = (ImageView)findViewById(R.id.imageNewAsset);

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        // Confirm checks only rateSelected, because selectRate has already stored the value.
        confirmButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                if (rateSelected == false){
                    showSelectHint();
                }
                else{
                    try {
                        Intent intent = new Intent(SecondGenAquisitionRate.this, SecondGenMeasureAxis.class);
                        startActivity(intent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        if (item.getItemId() == android.R.id.home){
            //Quick Return
            onBackPressed();
            return true;
        }
        else {
            // Items other than home return false without calling super.
            return false;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // Built before the saved-rate check because selectRate reads from rateOptions.
        rateOptions = buildRateOptions();
        try {
            // A saved "aquisitionRate" is matched against the option values. If none match, nothing is
            // selected and confirm shows the hint.
            if (globalVars.getJsonData().has("aquisitionRate")) {
                String aqRate = globalVars.getJsonData().getString("aquisitionRate");
                savedRates= buildRateOptions();
                for (int i = 0; i < savedRates.length(); i++) {
                    if (aqRate.equals(savedRates.getJSONObject(i).getString("value"))){
                        // For example, a saved "30" matches index 4, so selectRate(4) shows 30
                        // minutes and sets the picker position to 5.
                        selectRate(i);
                    }
                }
            }
            else{
                // With no saved rate, index 1 is chosen, so 10 minutes is stored and is accepted
                // by confirm without opening the dialog.
                selectRate(1);
            }
        }catch (JSONException e){e.printStackTrace();}
    }
}
