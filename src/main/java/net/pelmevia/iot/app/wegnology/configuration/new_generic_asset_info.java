/*
 * Last step of the generic-asset flow: collects serial number, manufacturer and model, then saves
 * the asset through the API. confirm builds a payload from the shared JSON: the name from
 * "newAsset", the parent from "plantId", and tags including "application". With "editDevice" set,
 * it updates the record whose id is newAsset.id through updateAssetRecord. Otherwise it creates
 * the record via updateDeviceById under "group_machine"; statuses 520/521 fall back to
 * updateAssetRecord with the id the server returned. Each result path either shows a success
 * dialog that navigates onward, sends a 401 to the welcome screen, or shows an error dialog.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import static android.view.View.INVISIBLE;
import static android.view.View.VISIBLE;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONObject;

public class new_generic_asset_info extends AppCompatActivity {
    EditText serialNumberInput;
    EditText manufacturerInput;
    EditText modelInput;
    /**
     * Progress views are shown when confirm starts and hidden again by the response handlers.
     */
    ProgressBar loadingSpinner;
    TextView spinnerText;
    global_variables globals;

    /**
     * Sends record to updateDeviceRecord for the given id and handles the reply asynchronously. On
     * 200, a success dialog opens, and its OK goes to SecondGenName when "deviceType" is "MCS007",
     * otherwise to the assets list. A 401 opens the welcome screen, and any other code shows an
     * error dialog.
     */
    public void updateAssetRecord(JSONObject record, String id) {
        API.getInstance2().updateDeviceRecord(record, id, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject responseObj) {
                try {
                    int statusCode = responseObj.getInt("statusCode");
                    if(statusCode == 200) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(new_generic_asset_info.this);
                        alert.setTitle(getString(R.string.more_success));
                        alert.setMessage(getString(R.string.new_generic_asset_info_message));
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    Intent tela;
                                    // If "deviceType" is missing, the exception is caught, so no
                                    // screen opens and the dialog is still dismissed.
                                    if (globals.getJsonData().getString("deviceType").equals("MCS007")) {
                                        tela = new Intent(new_generic_asset_info.this, SecondGenName.class);
                                    } else {
                                        tela = new Intent(new_generic_asset_info.this, wegnology_assets.class);
                                    }
                                    startActivity(tela);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                dialog.dismiss();
                            }
                        });
                        AlertDialog alerta = alert.create();
                        alerta.show();
                    } else if (statusCode == 401) {
                        Intent tela = new Intent(new_generic_asset_info.this, welcome.class);
                        startActivity(tela);
                    } else {
                        // The message is built as error text, space, code, hyphen, the response's
                        // "function", colon, generic text. For code 500 and function "f", that
                        // gives "<error> 500-f: <erroriot>".
                        String error = getString(R.string.error) + " " + responseObj.getString("statusCode") + "-" + responseObj.getString("function") + ": " + getString(R.string.erroriot);
                        globals.showErrorDialog(new_generic_asset_info.this, error);
                    }
                    // Reached after every status branch, so the spinner hides on success, 401 and
                    // error alike. It stays visible only if an exception is thrown first.
                    loadingSpinner.setVisibility(INVISIBLE);
                    spinnerText.setVisibility(INVISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                    globals.reportError(new_generic_asset_info.this, e.toString());
                }
            }
        });
    }

    public void confirm(View sender) {
        // The spinner appears before any validation; a JSON failure below only reports the error.
        loadingSpinner.setVisibility(VISIBLE);
        spinnerText.setVisibility(VISIBLE);

        String serialNumber = serialNumberInput.getText().toString();
        String manufacturer = manufacturerInput.getText().toString();
        String model = modelInput.getText().toString();

        globals = (global_variables)this.getApplication();

        JSONObject sendGroup = globals.getJsonData();
        JSONObject sendData = new JSONObject();

        try {
            JSONObject newAsset = sendGroup.getJSONObject("newAsset");
            // The new asset's parent is the current "plantId". Without that key the whole request
            // is abandoned in the catch.
            String gearID = sendGroup.getString("plantId");

            JSONArray attributes = new JSONArray();
            sendData.put("attributes", attributes);
            sendData.put("name", newAsset.getString("name"));
            sendData.put("parent", gearID);
            JSONObject tags = new JSONObject();

            // Empty inputs are left out of tags. For example, only a model of "X1" gives tags
            // {"model":"X1","application":...}.
            if (serialNumber.length() != 0) tags.put("serialNumber", serialNumber);
            if (manufacturer.length() != 0) tags.put("manufacturer", manufacturer);
            if (model.length() != 0) tags.put("model", model);
            // "application" must be present in the shared JSON; otherwise getString throws and
            // nothing is sent.
            tags.put("application", sendGroup.getString("application"));

            sendData.put("tags", tags);

            // Edit path. It needs an "id" inside "newAsset", or getString throws before any
            // request goes out.
            if (!sendGroup.isNull("editDevice")) {
                JSONObject jsonRecord = new JSONObject();

                jsonRecord.put("name", newAsset.getString("name"));
                JSONObject dbTags = new JSONObject();
                dbTags.put("serialNumber", serialNumber);
                dbTags.put("manufacturer", manufacturer);
                dbTags.put("model", model);
                jsonRecord.put("tags", dbTags);

                updateAssetRecord(sendData, newAsset.getString("id"));
            } else {
                // Create path. The response code decides whether to finish, re-authenticate, fall
                // back to updating, or show an error.
                API.getInstance2().updateDeviceById(sendData, "group_machine", new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject responseObj) {
                        try {
                            int statusCode = responseObj.getInt("statusCode");
                            if (statusCode == 200) {
                                AlertDialog.Builder alert = new AlertDialog.Builder(new_generic_asset_info.this);
                                alert.setTitle(getString(R.string.more_success));
                                alert.setMessage(getString(R.string.new_generic_asset_info_message));
                                alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // After a successful create, OK always goes to the assets
                                        // list, with no device-type check as in updateAssetRecord.
                                        Intent tela = new Intent(new_generic_asset_info.this, wegnology_assets.class);
                                        startActivity(tela);
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alerta = alert.create();
                                alerta.show();
                            } else if (statusCode == 401) {
                                // On 401 the progress views are hidden before leaving for the
                                // welcome screen.
                                loadingSpinner.setVisibility(INVISIBLE);
                                spinnerText.setVisibility(INVISIBLE);
                                Intent tela = new Intent(new_generic_asset_info.this, welcome.class);
                                startActivity(tela);
                            } else if (statusCode == 520 || statusCode == 521) {
                                // the server returned an existing record: update that one instead
                                updateAssetRecord(sendData, responseObj.getJSONObject("data").getString("id"));
                            } else if (statusCode == 528) {
                                // Status 528 shows the same message format but ends with a
                                // different string resource.
                                loadingSpinner.setVisibility(INVISIBLE);
                                spinnerText.setVisibility(INVISIBLE);
                                String error = getString(R.string.error) + " " + responseObj.getString("statusCode") + "-" + responseObj.getString("function") + ": " + getString(R.string.syncconfig_errorcustomer);
                                globals.showErrorDialog(new_generic_asset_info.this, error);
                            } else {
                                // Any other status uses the generic error text.
                                loadingSpinner.setVisibility(INVISIBLE);
                                spinnerText.setVisibility(INVISIBLE);
                                String error = getString(R.string.error) + " " + responseObj.getString("statusCode") + "-" + responseObj.getString("function") + ": " + getString(R.string.erroriot);
                                globals.showErrorDialog(new_generic_asset_info.this, error);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globals.reportError(new_generic_asset_info.this, e.toString());
                        }
                    }
                });
            }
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
        setContentView(R.layout.new_generic_asset_info);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\"></font>"));

        globals = (global_variables)this.getApplication();

        serialNumberInput = findViewById(R.id.serialnumber);
        manufacturerInput = findViewById(R.id.manufacturer);
        modelInput = findViewById(R.id.model);
        loadingSpinner = findViewById(R.id.spinner);
        spinnerText= findViewById(R.id.spinnerText);

        loadingSpinner.setVisibility(INVISIBLE);
        spinnerText.setVisibility(INVISIBLE);

        // This local variable shadows the field but holds the same Application object.
        global_variables globals = (global_variables)this.getApplication();
        try {
            // Pre-fill expects "newAsset" to carry a "tags" object with one-element arrays. If
            // "newAsset", "tags" or an array is missing, the code throws and lands in the catch.
            // Any fields already set keep their text, and the rest stay empty.
            JSONObject asset = globals.getJsonData().getJSONObject("newAsset");
            Log.e("asset", "asset: "+asset);
            JSONObject tags = asset.getJSONObject("tags");
            // The first array element fills each field; for example, "serialNumber":["A1"] puts
            // "A1" in the serial field.
            serialNumberInput.setText(tags.getJSONArray("serialNumber").getString(0));
            manufacturerInput.setText(tags.getJSONArray("manufacturer").getString(0));
            modelInput.setText(tags.getJSONArray("model").getString(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
