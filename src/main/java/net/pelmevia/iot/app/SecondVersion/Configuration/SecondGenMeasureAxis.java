/*
 * Lets the user assign one of five measurement directions (axial, radial, tangential, horizontal,
 * vertical) to each of the X, Y and Z sensor axes. Each choice is stored through the application
 * object under conf_AxisX, conf_AxisY and conf_AxisZ. onResume rebuilds the option list and then
 * either restores saved choices by matching their stored value strings or applies a default of
 * horizontal, axial and vertical. Tapping an axis label opens a number-picker dialog that routes
 * every change through applyAxisSelection. The confirm button blocks progress while any two axis
 * labels show the same text and otherwise opens SecondGenSyncconfyg, while back navigation starts
 * SecondGenAquisitionRate.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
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

public class SecondGenMeasureAxis extends AppCompatActivity  {
    private Button confirmButton;
    TextView axisXText,axisYText,axisZText, spinnerText;
    global_variables app;
    ProgressBar spinner;
    /**
     * axisOptions is the list applyAxisSelection indexes into, so it must be built before any
     * selection is applied; onResume builds it. savedAxisOptions is a separate copy used only
     * while restoring saved choices.
     */
    JSONArray axisOptions, savedAxisOptions;
    String deviceType;
    /**
     * Set by every applyAxisSelection call; the confirm button and the dialog's OK button both
     * check it.
     */
    boolean axisSelected = false;
    /**
     * These are 1-based picker positions remembered per axis, so a reopened picker starts on the
     * current choice. applyAxisSelection stores index + 1, so axial at list index 0 is kept as 1.
     */
    int selectedIndexX = 0, selectedIndexY = 0, selectedIndexZ = 0;
    /**
     * Shown when confirm is pressed before any axis has been selected.
     */
    private void showSelectHintToast() {
        final String hint = getString(R.string.new_asset_select_hint);
        Toast.makeText(getApplicationContext(),hint, Toast.LENGTH_SHORT).show();
    }

    /**
     * axisNumber 1, 2 and 3 mean X, Y and Z; any other number leaves the starting position at 1,
     * the first option.
     */
    public void showAxisPicker(final int axisNumber){
        try {
            int selectedIndex = 1;
            switch (axisNumber) {
                case 1:
                    selectedIndex = selectedIndexX;
                    break;
                case 2:
                    selectedIndex = selectedIndexY;
                    break;
                case 3:
                    selectedIndex = selectedIndexZ;
                    break;
            }
            final NumberPicker picker = new NumberPicker(this);
            // Rebuilding here refreshes the labels from the string resources and replaces the list
            // that applyAxisSelection reads.
            axisOptions = buildAxisOptions();

            String[] values = new String[axisOptions.length()];
            for(int i=0 ; i < axisOptions.length() ; i++){
                values[i] = axisOptions.getJSONObject(i).getString("name");
            }
            // The picker is 1-based while the JSON list is 0-based, hence newVal - 1 below. For
            // example, choosing the third entry (tangential) gives newVal 3 and list index 2.
            picker.setMinValue(1);
            picker.setMaxValue(values.length);
            picker.setDisplayedValues(values);
            // Each scroll step is saved immediately, so the choice is stored even if the dialog is
            // dismissed without pressing OK.
            picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    //Apply the newly selected value from picker
                    applyAxisSelection(newVal - 1, axisNumber );
                }
            });
            picker.setValue(selectedIndex);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setView(picker);
            alertDialog.setTitle(getString(R.string.second_gen_axis_hint));
            alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // If no axis has been set yet, OK commits the first option so the axis is not
                    // left without a value.
                    if (!axisSelected)
                        applyAxisSelection(0, axisNumber );
                }
            });
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(this, e.toString());
        }
    }
    /**
     * The order matters because the picker and the saved indices rely on it: 0 axial, 1 radial, 2
     * tangential, 3 horizontal, 4 vertical. name is the localized label and value is the stored
     * key. The method returns null only if building fails, after reporting the error.
     */
    public JSONArray buildAxisOptions() {
        try {
            axisOptions = new JSONArray();
            JSONObject profile = new JSONObject();
            profile.put("name", getString(R.string.second_gen_axis_axial));
            profile.put("value", "axial");
            axisOptions.put(profile);

            profile = new JSONObject();
            profile.put("name", getString(R.string.second_gen_axis_radial));
            profile.put("value", "radial");
            axisOptions.put(profile);

            profile = new JSONObject();
            profile.put("name", getString(R.string.second_gen_axis_tangencial));
            profile.put("value", "tangential");
            axisOptions.put(profile);

            profile = new JSONObject();
            profile.put("name", getString(R.string.second_gen_axis_horizontal));
            profile.put("value", "horizontal");
            axisOptions.put(profile);

            profile = new JSONObject();
            profile.put("name", getString(R.string.second_gen_axis_vertical));
            profile.put("value", "vertical");
            axisOptions.put(profile);

            return axisOptions;
        } catch (Exception e) {
            app.reportError(this, e.toString());
        }
        return null;
    }

    /**
     * index is 0-based into axisOptions. The label shows the localized name while the application
     * stores the fixed value string, which is what onResume matches when restoring. An index
     * outside 0 to 4 throws, and the error is reported.
     */
    public void applyAxisSelection(int index, int axisNumber) {
        try {
            axisSelected = true;
            JSONObject selected = axisOptions.getJSONObject(index);
            switch (axisNumber){
                case 1:
                    System.out.println(selected);
                    axisXText.setText(selected.getString("name"));
                    app.putString("conf_AxisX", selected.getString("value"));
                    selectedIndexX = index +1;
                    break;
                case 2:
                    axisYText.setText(selected.getString("name"));
                    app.putString("conf_AxisY", selected.getString("value"));
                    selectedIndexY = index +1;
                    break;
                case 3:
                    axisZText.setText(selected.getString("name"));
                    app.putString("conf_AxisZ", selected.getString("value"));
                    selectedIndexZ = index +1;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(this, e.toString());
        }
    }

    /**
     * Hides the soft keyboard using the window token of the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    public void onBackPressed() {
        try {
            Intent intent = new Intent(this, SecondGenAquisitionRate.class);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_measure_axis);

        // Masking with 0xFFFFFF drops the alpha byte, so a font colour of 0xFF336699 becomes the
        // string #336699 for the HTML font tag.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        final String htmlColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));

        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + htmlColor + "  face=\"Times New Roman\"></font>"));
        API.initialize(this);
        // app must be set here, before the listeners and onResume use it.
        app = (global_variables) getApplication();
        confirmButton = (Button) findViewById(R.id.btnConfirmAxis);
        axisXText = (TextView) findViewById(R.id.txtAxisX);
        axisYText = (TextView) findViewById(R.id.txtAxisY);
        axisZText = (TextView) findViewById(R.id.txtAxisZ);
        spinner = (ProgressBar) findViewById(R.id.spinner);
        spinnerText = (TextView) findViewById(R.id.spinnerText);

        // deviceType decides in onCreateOptionsMenu whether the extra menu is shown. If the key is
        // missing, the field stays null and the menu is skipped.
        try {
            deviceType = app.getJsonData().getString("deviceType");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Hide Spinner
        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the picker's OK button and onResume call applyAxisSelection, so this hint
                // appears only if no selection has been applied at all.
                if(!axisSelected){
                    showSelectHintToast();
                    return;
                }
                try {
                    // Axes are compared by their displayed labels, so any two axes set to the same
                    // direction block progress with an error dialog.
                    if(axisXText.getText().toString().equals(axisYText.getText().toString()) ||
                            axisXText.getText().toString().equals(axisZText.getText().toString()) ||
                            axisYText.getText().toString().equals(axisZText.getText().toString())    ) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SecondGenMeasureAxis.this);
                        alertDialog.setTitle("Ops");
                        alertDialog.setMessage(SecondGenMeasureAxis.this.getText(R.string.second_gen_axis_error));
                        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alertDialog.create().show();
                    }
                    else{
                            Intent intent = new Intent(SecondGenMeasureAxis.this, SecondGenSyncconfyg.class);
                            startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        axisXText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAxisPicker(1 );
            }
        });

        axisYText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAxisPicker(2 );
            }
        });

        axisZText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAxisPicker(3 );
            }
        });


    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the MCS007 device type gets the menu with the advanced entry; the method returns
        // true either way.
        if("MCS007".equals(deviceType)) {
            getSharedPreferences("User", Context.MODE_PRIVATE);
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.specific_vibration_menu, menu);
        }
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar's up arrow takes the same route as the back button.
        if(id == android.R.id.home) {

            onBackPressed();
            return true;
        }
        // The advanced entry exists only in the MCS007 menu and opens SpecificFrequency.
        if(id == R.id.advanced) {
            Intent intent = new Intent(this, SpecificFrequency.class);
            startActivity(intent);
            return true;
        }

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // build axis options
        axisOptions = buildAxisOptions();

        // get selected option
        String axisX, axisY, axisZ;
        try {
            // Only conf_AxisX is checked, and Y and Z are then read directly. If either is
            // missing, a JSONException is thrown and printed, and the labels stay as they were.
            if(app.getJsonData().has("conf_AxisX")){
                axisX = app.getJsonData().getString("conf_AxisX");
                axisY = app.getJsonData().getString("conf_AxisY");
                axisZ = app.getJsonData().getString("conf_AxisZ");
                System.out.println(axisX);
                System.out.println(axisY);
                System.out.println(axisZ);

                savedAxisOptions = buildAxisOptions();
                // Walks the five options and applies each one to the axis whose saved value it
                // equals, checking X before Y before Z; for example, a saved radial for Y sets the
                // Y label at index 1.
                for(int i=0 ; i < savedAxisOptions.length() ; i++){
                    String value = savedAxisOptions.getJSONObject(i).getString("value");
                    if(axisX.equals(value)){
                        applyAxisSelection(i, 1);
                    }
                    else if(axisY.equals(value)){
                        applyAxisSelection(i, 2);
                    }
                    else if(axisZ.equals(value)){
                        applyAxisSelection(i, 3);
                    }
                }
            }
            else{
                // With nothing saved, the defaults are X horizontal (index 3), Y axial (index 0)
                // and Z vertical (index 4). These calls also store the defaults and set
                // axisSelected.
                applyAxisSelection(3, 1);
                applyAxisSelection(0, 2);
                applyAxisSelection(4, 3);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
