/*
 * Shows a three-row upload summary and starts an upload through WegnologyUploader when a row or
 * the send button is tapped, showing a spinner with a status label meanwhile. Progress comes from
 * MeasureCellAdapter, which is rebuilt with the same baseline count after outcomes that may change
 * the store. A single StatusListener receives every outcome as a numeric status plus a string, and
 * each status branch chooses between updating the label, retrying, refreshing the list, opening a
 * confirmation dialog or leaving the screen. The listener and the dialog buttons share retryCount,
 * measureCount and items.
 */
package net.pelmevia.iot.app.main.settings.measures;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.main.welcome;

public class measures extends AppCompatActivity {


    /**
     * Reassigned by the delete handlers in the error dialogs and closed right after one value is
     * read from it.
     */
    Cursor cursor;
    ListView listView;
    ArrayList<String> items;
    ProgressBar spinner;
    TextView spinnerLabel;
    Context context;
    global_variables globals;

    /**
     * Consecutive status 100 reports; cleared by status 200 and 99 and by either button of the
     * status 100 and 101 dialogs.
     */
    int retryCount = 0;

    /**
     * Measure row count taken once in onCreate; every adapter rebuild passes this same value, so
     * progress is always measured against the count when the screen opened.
     */
    int measureCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.measures);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable((getResources().getColor(R.color.background))));
        // Masking with 0xFFFFFF drops the alpha byte so exactly six hex digits remain, e.g.
        // 0xFF336699 becomes "#336699" for the font tag below.
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+hexColor+"  face=\"Times New Roman\">" + getString(R.string.measures_title) +"</font>"));

        API.initialize(this);
        globals = (global_variables) getApplication();
        listView = findViewById(R.id.list);
        items = new ArrayList<>();
        context = getApplicationContext();
        // Called with this activity before any of the no-argument getInstance calls used further
        // down.
        WegnologyUploader.getInstance(this);
        // Three placeholder entries give the adapter its three rows; their text is never read.
        items.add("");
        items.add("");
        items.add("");
        MeasureStore measureStore = new MeasureStore(context);
        // Baseline for the progress row, taken before the first adapter is built.
        Cursor countCursor = measureStore.findMeasuresByColumn("type", "Measure");
        measureCount  = countCursor.getCount();
        countCursor.close();
        MeasureCellAdapter adapter = new MeasureCellAdapter(measures.this, items, measureCount);
        listView.setAdapter(adapter);

        spinner = findViewById(R.id.spinner);
        spinnerLabel = findViewById(R.id.spinnerLabel);
        // Spinner and label stay hidden until a send starts.
        spinner.setVisibility(View.INVISIBLE);
        spinnerLabel.setVisibility(View.INVISIBLE);

        // Tapping any row starts the same send as the floating button.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d("Clicked", "CLICKED");
                spinner.setVisibility(View.VISIBLE);
                spinnerLabel.setVisibility(View.VISIBLE);
                WegnologyUploader.getInstance().checkVersionAndSend();
                String spinnerText = getString(R.string.connecting) + "...";
                spinnerLabel.setText(spinnerText);


            }
        });

        FloatingActionButton sendButton = (FloatingActionButton) findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View newView) {

                spinner.setVisibility(View.VISIBLE);
                spinnerLabel.setVisibility(View.VISIBLE);
                String spinnerText = getString(R.string.connecting) + "...";
                spinnerLabel.setText(spinnerText);
                WegnologyUploader.getInstance().checkVersionAndSend();
            }
        });


        // For status 200 the string is matched as the name of the step just finished; for the
        // error statuses it is shown in the dialog text as a device id.
        WegnologyUploader.getInstance().setListener(new WegnologyUploader.StatusListener() {
            @Override
            public void onStatus(int status, String deviceId) {
                try {
                    // Each known step name maps to its own label, except "fft", which reuses the
                    // advanced text; any unknown name falls back to the generic text.
                    if (status == 200) {
                        if(deviceId.equals("minutely")) {
                            spinnerLabel.setText(R.string.measures_temperature);
                        } else if (deviceId.equals("hourly")) {
                            spinnerLabel.setText(R.string.measures_vibration);
                        } else if (deviceId.equals("generic")) {
                            spinnerLabel.setText(R.string.measures_generic);
                        } else if (deviceId.equals("advanced")) {
                            spinnerLabel.setText(R.string.measures_advanced);
                        } else if (deviceId.equals("mobileId")) {
                            spinnerLabel.setText(R.string.measures_mobileId);
                        } else if (deviceId.equals("connect")) {
                            spinnerLabel.setText(R.string.measures_connect);
                        } else if (deviceId.equals("fft")) {
                            spinnerLabel.setText(R.string.measures_advanced);
                        } else {
                            spinnerLabel.setText(R.string.measures_generic);
                        }

                        retryCount = 0;

                        // A new adapter forces every row to rebind, so the progress row recounts
                        // the stored measures.
                        MeasureCellAdapter adapter = new MeasureCellAdapter(measures.this, items, measureCount);
                        listView.setAdapter(adapter);

                    } else if (status == 100) {
                        // The pre-increment decides the count: reports one to four each trigger a
                        // retry with "(1)" to "(4)" in the label, and the fifth falls through to
                        // the dialog.
                        if (++retryCount < 5) {
                            String spinnerText = getString(R.string.connecting) + " (" + retryCount + ")";
                            spinnerLabel.setText(spinnerText);
                            SharedPreferences preferences = context.getSharedPreferences("User", 0);//Nome da Sharedpreference guardada
                            // The mobileId, accessKey and accessSecret entries are cleared before
                            // every retry; commit writes synchronously, so they are gone before
                            // sendNext runs.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.remove("mobileId");
                            editor.remove("accessKey");
                            editor.remove("accessSecret");
                            editor.commit();
                            WegnologyUploader.getInstance().sendNext();
                            // Returning here keeps the spinner showing and skips the dialog while
                            // retries remain.
                            return;
                        }
                        // Skips the dialog once the activity is finishing, when it could no longer
                        // be attached to a window.
                        if (isFinishing()) return;
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);

                        String error_msg = getString(R.string.measures_errornosensor2);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(measures.this);
                        dialog.setTitle(getString(R.string.measures_update));
                        String text = error_msg + " DeviceId: " + deviceId;
                        dialog.setMessage(text);
                        dialog.setPositiveButton(getString(R.string.measures_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Confirmar excluir configurações
                                MeasureStore db = new MeasureStore(getBaseContext());
                                cursor = db.getAllMeasures();
                                // Deletes the measures stored for the value in column index 2 of
                                // the cursor from getAllMeasures, then refreshes the list.
                                db.deleteMeasuresByDevice(cursor.getString(2));
                                cursor.close();
                                MeasureCellAdapter adapter = new MeasureCellAdapter(measures.this, items, measureCount);
                                listView.setAdapter(adapter);

                                // Only this dialog starts a new send after deleting; the status
                                // 101 dialog does not.
                                WegnologyUploader.getInstance().checkVersionAndSend();

                                // A reset gives the next failure run four more retries before this
                                // dialog appears again.
                                retryCount = 0;
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.measures_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Sair da caixa de diálogo sem excluir configurações
                                retryCount = 0;
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = dialog.create();

                        alert.show();
                    } else if (status == 101) {
                        // Same delete offer as status 100, but shown at once with no retries and
                        // with no new send afterwards.
                        if (isFinishing()) return;
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);

                        String error_msg = getString(R.string.measures_errornosensor2);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(measures.this);
                        dialog.setTitle("Ops");
                        String text = error_msg + " DeviceId: " + deviceId;
                        dialog.setMessage(text);
                        dialog.setPositiveButton(getString(R.string.measures_yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Confirmar excluir configurações
                                MeasureStore db = new MeasureStore(getBaseContext());
                                cursor = db.getAllMeasures();
                                db.deleteMeasuresByDevice(cursor.getString(2));
                                cursor.close();
                                MeasureCellAdapter adapter = new MeasureCellAdapter(measures.this, items, measureCount);
                                listView.setAdapter(adapter);
                                retryCount = 0;
                            }
                        });
                        dialog.setNegativeButton(getString(R.string.measures_cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                //Sair da caixa de diálogo sem excluir configurações
                                retryCount = 0;
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alert = dialog.create();

                        alert.show();
                    } else if (status == 150) {
                        if (isFinishing()) return;
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder dialog = new AlertDialog.Builder(measures.this);
                        dialog.setTitle("Ops");
                        String text = getString(R.string.measures_new_app_version);
                        dialog.setMessage(text);
                        // Only a positive button is set, so leaving this dialog any other way does
                        // nothing further.
                        dialog.setPositiveButton(getString(R.string.measures_google_play), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // ACTION_VIEW hands the store page address to whichever app
                                // handles it.
                                Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=net.pelmevia.iot.app"));//Link de redirecionamento para página de atualização do Google Play
                                startActivity(browseIntent);
                            }
                        });
                        AlertDialog alert = dialog.create();

                        alert.show();
                    } else if (status == 105) {
                        // The spinner is left as it is for this status.
                        if (!isFinishing())
                            globals.showErrorDialog(measures.this, getString(R.string.measures_sending));
                    } else if (status == 10) {
                        // Refreshes progress and hides the spinner, leaving retryCount untouched.
                        MeasureCellAdapter adapter = new MeasureCellAdapter(measures.this, items, measureCount);
                        listView.setAdapter(adapter);
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);
                    } else if (status == 11) {
                        // Opens the welcome screen on top of this one, without finishing this
                        // activity.
                        Intent intent = new Intent(measures.this, welcome.class);
                        startActivity(intent);
                    } else if (status == 99) {
                        // Refreshes progress, hides the spinner, clears retries and then shows the
                        // device id in an error dialog.
                        MeasureCellAdapter adapter = new MeasureCellAdapter(measures.this, items, measureCount);
                        listView.setAdapter(adapter);
                        spinner.setVisibility(View.INVISIBLE);
                        spinnerLabel.setVisibility(View.INVISIBLE);
                        retryCount = 0;
                        globals.showErrorDialog(measures.this, "Error: " + deviceId);
                    }
                } catch (Exception e) {
                    // An exception in any branch, such as a null string reaching equals, is
                    // printed and dropped, so the screen keeps whatever state it reached.
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onResume() {
        // Nothing is refreshed on resume; the list only changes through the status callbacks.
        super.onResume();
    }
}
