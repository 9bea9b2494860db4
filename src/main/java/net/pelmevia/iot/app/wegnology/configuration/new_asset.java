/*
 * Lets the user pick an asset type from a picker dialog and then opens the matching naming screen.
 * loadAssetOptions builds the choices from the shared "subscriptionDeviceType": a single reducer
 * option for "sensor_motorscan_gearbox", otherwise motor, pump, conveyor, compressor, fan and
 * other. assetButton shows a NumberPicker whose values run from 1 to the option count. selectAsset
 * records a choice by setting the selected flag and the 1-based selectedIndex, storing
 * "application" through globals, and updating the label and image. The confirm button requires a
 * selection, then routes to the reducer, motor or generic naming screen.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import static android.view.View.INVISIBLE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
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
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_name;

import org.json.JSONArray;
import org.json.JSONObject;

public class new_asset extends AppCompatActivity {
    TextView assetNameText;
    ProgressBar loadingSpinner;
    TextView spinnerText;
    ImageView assetImage;
    /**
     * Current option list. Each entry has "key", "name" (display text) and "application".
     */
    JSONArray assetOptions;
    global_variables globals;
    /**
     * Set by selectAsset and cleared each time the picker opens; the confirm button acts only
     * while it is true.
     */
    boolean selected = false;
    /**
     * 1-based position matching the picker's values, so the default 1 means the first option.
     */
    int selectedIndex = 1;

    /**
     * Rebuilds assetOptions from scratch on every call, and both assigns and returns it.
     */
    private JSONArray loadAssetOptions() {
        try {
            assetOptions = new JSONArray();

        // A missing "subscriptionDeviceType" key throws here, which ends in the catch below.
        if (globals.getJsonData().getString("subscriptionDeviceType").equals("sensor_motorscan_gearbox")) {
            JSONObject reducer = new JSONObject();
            reducer.put("key", "reducer");
            reducer.put("name", getString(R.string.new_asset_reducer));
            reducer.put("application", "reducer");
            assetOptions.put(reducer);
        } else {
            JSONObject motor = new JSONObject();
            motor.put("key", "motor");
            motor.put("name", getString(R.string.motor_asset));
            motor.put("application", "motor");
            assetOptions.put(motor);

        JSONObject bomba = new JSONObject();
        bomba.put("key", "pump");
        bomba.put("name", getString(R.string.new_asset_pump));
        bomba.put("application", "pump");
        assetOptions.put(bomba);

        JSONObject esteira = new JSONObject();
        esteira.put("key", "other");
        esteira.put("name", getString(R.string.new_asset_conveyor));
        esteira.put("application", "conveyor");
        assetOptions.put(esteira);

        JSONObject compressor = new JSONObject();
        compressor.put("key", "compressor");
        compressor.put("name", getString(R.string.new_asset_compressor));
        compressor.put("application", "compressor");
        assetOptions.put(compressor);

            JSONObject fan = new JSONObject();
            fan.put("key", "fan");
            fan.put("name", getString(R.string.new_asset_fan));
            fan.put("application", "fan");
            assetOptions.put(fan);

        JSONObject outro = new JSONObject();
        outro.put("key", "other");
        outro.put("name", getString(R.string.other_asset));
        outro.put("application", "other");
        assetOptions.put(outro);
        }

            return assetOptions;
        } catch (Exception e) {
            globals.reportError(this, e.toString());
            // On failure the caller receives null. assetButton then fails on length() and reports
            // through its own catch.
            return null;
        }
    }

    private void showSelectHint() {
        String hintText = getString(R.string.new_asset_select_hint);
        Toast toast = Toast.makeText(getApplicationContext(), hintText, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * value is a 0-based index into assetOptions. For example, value 2 (the third option) stores
     * selectedIndex 3, the same number the picker shows for it.
     */
    public void selectAsset(int value) {
        try {
            selected = true;
            selectedIndex = value + 1;

            JSONObject selection = assetOptions.getJSONObject(value);

            // The chosen option's "application" string is saved app-wide under the key
            // "application".
            globals.putString("application", selection.getString("application"));
            assetNameText.setText(selection.getString("name"));

            int height = assetImage.getLayoutParams().height;
            // A reducer shows the gearbox image and a motor shows the motor image. Every other
            // application shows the generic machine image.
            if(selection.getString("application").equals("reducer") || selection.getString("application").equals("motor")) {
                if(selection.getString("application").equals("reducer")) {
                    assetImage.setImageResource(R.drawable.gearbox);
                } else {
                    assetImage.setImageResource(R.drawable.motor);
                }
            } else {
                assetImage.setImageResource(R.drawable.machine);
            }
            // Forces a re-layout so the new drawable is measured and drawn.
            assetImage.requestLayout();
        } catch (Exception e) {
            e.printStackTrace();
            globals.reportError(this, e.toString());
        }
    }

    public void assetButton(View sender) {
        try {
            // Cleared so that pressing OK without moving the picker still commits the value it
            // shows.
            selected = false;

            NumberPicker numberPicker = new NumberPicker(this);
            // Options are reloaded each time the dialog opens, so the list follows the current
            // subscription type.
            assetOptions = loadAssetOptions();

            String[] optionsDisplay = new String[assetOptions.length()];
            for (int i = 0; i < assetOptions.length(); i++) {
                optionsDisplay[i] = assetOptions.getJSONObject(i).getString("name");
            }

            // The picker range 1..n lines up with optionsDisplay indexes 0..n-1. With six options,
            // picker value 4 displays optionsDisplay[3].
            numberPicker.setMinValue(1);
            numberPicker.setMaxValue(assetOptions.length());
            numberPicker.setDisplayedValues(optionsDisplay);
            numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldValue, int newValue) {
                    // Converts the picker's 1-based value back to the 0-based index selectAsset
                    // expects.
                    selectAsset(newValue - 1);
                }
            });

            // Reopening the dialog starts on the previous choice.
            numberPicker.setValue(selectedIndex);

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(numberPicker);
            builder.setTitle(getString(R.string.new_asset_label));
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // If the picker was never moved, OK selects the option it shows.
                    if (!selected) selectAsset(numberPicker.getValue() - 1);
                }
            });
            // The dialog has no cancel button. Dismissing it any other way leaves selected false,
            // so confirm shows the hint.
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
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
        setContentView(R.layout.new_asset);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\"></font>"));

        API.initialize(this);
        globals = (global_variables) this.getApplication();

        Button confirmButton = findViewById(R.id.btnConfirmNewAsset);

        assetNameText = findViewById(R.id.txtNewAsset);
        loadingSpinner = findViewById(R.id.spinner);
        spinnerText = findViewById(R.id.spinnerText);
        assetImage = findViewById(R.id.imageNewAsset);

        loadingSpinner.setVisibility(INVISIBLE);
        spinnerText.setVisibility(INVISIBLE);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a committed selection, confirm only shows a short toast hint.
                if(!selected) {
                    showSelectHint();
                } else {
                    try {
                        // selectedIndex is 1-based, so subtracting one gives the option just
                        // chosen.
                        JSONObject assetSelection = assetOptions.getJSONObject(selectedIndex-1);
                        Intent nextIntent;
                        // Reducer opens the gearbox naming screen and motor opens the motor naming
                        // screen. Every other application opens the generic naming screen.
                        if (assetSelection.getString("application").equals("reducer") || assetSelection.getString("application").equals("motor")) {
                            if(assetSelection.getString("application").equals("reducer")) {
                                nextIntent = new Intent(new_asset.this, wegnology_gearbox_name.class);
                            } else {
                                nextIntent = new Intent(new_asset.this, motor_asset_name.class);
                            }
                        } else {
                            nextIntent = new Intent(new_asset.this, new_generic_active_name.class);
                        }

                        startActivity(nextIntent);
                    } catch (Exception e) {
                        // A JSON failure here only prints a stack trace, and no screen opens.
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();
        // The list is rebuilt whenever the screen returns to the front. The selected flag and
        // selectedIndex keep their earlier values.
        assetOptions = loadAssetOptions();
    }
}
