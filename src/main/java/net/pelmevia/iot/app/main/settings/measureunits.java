/*
 * Lets the user choose between metric and imperial units and saves the choice to the server's user
 * record and to local preferences. onResume reads the stored choice, marks it in a three-row list
 * and sets selectedUnit. Tapping a row moves the mark and updates that field. Save shows a spinner
 * and starts two chained API calls: fetchUser loads the user and adds the unit tag, then passes
 * the record to saveUnits. On success saveUnits stores the choice locally and confirms it with a
 * dialog.
 */
package net.pelmevia.iot.app.main.settings;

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
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;
import org.json.JSONObject;

public class measureunits extends AppCompatActivity {

    /**
     * Uses the row positions of the list: 1 is metric and 2 is imperial; both save methods send
     * any value other than 1 as imperial.
     */
    public int selectedUnit = 0;
    public ProgressBar spinner;
    ListView listView;
    global_variables globals;

    /**
     * Loads the whole user record so the unit can be added to it before saving; the save starts
     * only from inside this callback.
     */
    private void fetchUser() {
        API.getInstance2().getUser(new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject statusCode) {
                try {
                    // On 200 the record under "data" gets a new userTags object holding only the
                    // unit, which replaces any tags it already had.
                    if(statusCode.getInt("statusCode") == 200) {
                        JSONObject user = statusCode.getJSONObject("data");

                        JSONObject userTags = new JSONObject();
                        String systemOfMeasurement = selectedUnit == 1 ? "METRIC" : "IMPERIAL";
                        userTags.put("unit", systemOfMeasurement.toLowerCase());

                        user.put("userTags", userTags);

                        saveUnits(user);
                    } else if (statusCode.getInt("statusCode") == 401) {
                        Intent intent = new Intent(measureunits.this, welcome.class);
                        startActivity(intent);
                    } else {
                        // Builds a message of the error label, the status code, a dash, the
                        // failing "function", a colon and the generic text, for example "<error>
                        // 500-<function>: <erroriot>".
                        String error = getString(R.string.error);
                        error += " ";
                        error += statusCode.getString("statusCode");
                        error += "-";
                        error += statusCode.getString("function");
                        error += ": ";
                        error += getString(R.string.erroriot);
                        globals.showErrorDialog(measureunits.this, error);
                    }
                } catch (JSONException e) {
                    // A response that lacks an expected field is only logged.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the edited user back through createUser; only the 200 path hides the spinner and
     * updates the local preference.
     */
    private void saveUnits(JSONObject updatedUser) {
        API.getInstance2().createUser(updatedUser, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject statusCode) {
                try {
                    int sCode = statusCode.getInt("statusCode");
                    if (sCode == 200) {
                        SharedPreferences prefs = getSharedPreferences("User", MODE_PRIVATE);
                        SharedPreferences.Editor prefsEditor = prefs.edit();
                        // Stored in upper case while the server tag is lower case, and onResume
                        // compares against the upper-case form.
                        prefsEditor.putString("systemOfMeasurement", selectedUnit == 1 ? "METRIC" : "IMPERIAL");
                        // commit writes synchronously, so the new value is stored before the
                        // dialog is shown.
                        prefsEditor.commit();
                        spinner.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(measureunits.this);
                        alertDialogBuilder.setTitle(getString(R.string.measureunits_success));
                        alertDialogBuilder.setMessage(getString(R.string.measureunits_successdesc));
                        alertDialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }});
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    } else if (sCode == 401) {
                        Intent intent = new Intent(measureunits.this, welcome.class);
                        startActivity(intent);
                    } else {
                        String error = getString(R.string.error);
                        error += " ";
                        error += statusCode.getString("statusCode");
                        error += "-";
                        error += statusCode.getString("function");
                        error += ": ";
                        error += getString(R.string.erroriot);
                        globals.showErrorDialog(measureunits.this, error);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measureunits);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masks off the alpha byte and prints six hex digits, so 0x80123456 becomes "#123456", a
        // form the font tag accepts.
        String htmlColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        String title = getString(R.string.measureunits_measureunits);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + htmlColor +  "  face=\"Times New Roman\">" + title + "</font>"));
        // Must run before fetchUser and saveUnits use the API instance.
        API.initialize(this);

        spinner = (ProgressBar)findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        globals = (global_variables)getApplication();
        listView = (ListView)findViewById(R.id.list);

        // Taps on row 0, the header, are ignored. Taps on rows 1 or 2 set selectedUnit and rebuild
        // the adapter with the mark on that row only. Nothing is saved until the Save menu item is
        // chosen.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position != 0) {
                    selectedUnit = position;
                    // One entry per row, all 0 except the one set for the chosen row.
                    List<Integer> options = new ArrayList<>();
                    options.add(0);
                    options.add(0);
                    options.add(0);
                    String[] names = {"", getString(R.string.measureunits_metric), getString(R.string.measureunits_imperial)};
                    // drawable resource id of the selection check mark
                    options.set(selectedUnit, 2131165305);
                    MeasureUnitAdapter adapter =
                            new MeasureUnitAdapter(measureunits.this, names, options);
                    listView.setAdapter(adapter);
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_schedule_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.Save) {
            // The spinner is shown before the request chain starts, and saveUnits hides it after a
            // successful save.
            spinner.setVisibility(View.VISIBLE);

            fetchUser();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        String[] names = {"", getString(R.string.measureunits_metric), getString(R.string.measureunits_imperial)};
        SharedPreferences prefs = getSharedPreferences("User", MODE_PRIVATE);
        String systemOfMeasurement = prefs.getString("systemOfMeasurement", "METRIC");
        List<Integer> options = new ArrayList<>();
        // Any stored value other than METRIC is treated as imperial and marks row 2.
        if (systemOfMeasurement.equals("METRIC")) {
            options.add(0);
            options.add(2131165305);
            options.add(0);
            selectedUnit = 1;
        } else {
            options.add(0);
            options.add(0);
            options.add(2131165305);
            selectedUnit = 2;
        }
        MeasureUnitAdapter adapter =
                new MeasureUnitAdapter(measureunits.this, names, options);
        listView.setAdapter(adapter);
    }
}
