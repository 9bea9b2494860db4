/*
 * Builds a device description from the plantId and gateway data in global_variables and sends it
 * through API.getInstance2(), showing progress on a DonutProgress. onResume sets the progress to
 * 70 and calls sendGateway, so the request is sent on every resume. The first call is
 * updateDeviceById. A 520 status carries an existing device id in data.id, which leads to a second
 * call, updateDeviceRecord, with the same JSON. Status 200 leads to GatewayConfigured, 401 leads
 * to the welcome screen, and other codes show an error dialog and reset the donut to 0 with the
 * text "Ops".
 */
package net.pelmevia.iot.app.CXE2Configuration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.github.lzyzsd.circleprogress.DonutProgress;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONObject;

public class SendGateway extends AppCompatActivity {

    DonutProgress progressView;

    global_variables appState;

    /**
     * Main-thread handler whose pending callbacks and messages are cleared by the error branches.
     */
    final Handler uiHandler = new Handler();

    /**
     * checkTokenExpired runs before the body is built. A missing plantId, gateway, name or
     * gatewayId throws JSONException before any request is sent, and it goes to reportError.
     */
    public void sendGateway(){
        appState.checkTokenExpired(this);
        try {

            JSONObject data = ((global_variables)this.getApplication()).getJsonData();

            JSONObject json = new JSONObject();

            String plantId = data.getString("plantId");
            JSONObject gatewayData = data.getJSONObject("gateway");

            // The body holds the name from GatewayName, the plant id as parent, and a tags object
            // whose serialNumber is the "CX"-prefixed id from AddMacAddress, e.g.
            // "CXCC1BE0A1B2C3".
            json.put("name", gatewayData.getString("name"));
            json.put("parent", plantId);

            JSONObject tags = new JSONObject();
            tags.put("productModelId", "CASSIA-X2000");
            tags.put("manufacturer", "Cassia");
            tags.put("fwVersion", "1.0");
            tags.put("hwVersion", "1.0");
            tags.put("serialNumber", gatewayData.getString("gatewayId"));

            json.put("tags", tags);

            // The outcome arrives in onResult as the statusCode field of the response JSON, and
            // each code is handled by exactly one branch below.
            API.getInstance2().updateDeviceById(json, "gateway_cassia_x2000", new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        int statusCode = response.getInt("statusCode");
                        if (statusCode == 200) {
                            // The donut is set to 100 just before leaving for GatewayConfigured.
                            progressView.setDonut_progress("100");
                            Intent it = new Intent(SendGateway.this, GatewayConfigured.class);
                            startActivity(it);
                            Log.e("sucesso", "sucesso");
                        } else if (statusCode == 401) {
                            startActivity(new Intent(SendGateway.this, welcome.class));
                        } else if (statusCode == 520) {
                            // For 520, the response's data.id names the device to update, and the
                            // json built above is sent again to updateDeviceRecord.
                            String deviceId = response.getJSONObject("data").getString("id");
                            API.getInstance2().updateDeviceRecord(json, deviceId, new API.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(JSONObject response) {
                                    Intent it;
                                    try{
                                        int statusCode = response.getInt("statusCode");
                                        if (statusCode == 200) {
                                            progressView.setDonut_progress("100");
                                            it = new Intent(SendGateway.this, GatewayConfigured.class);
                                            startActivity(it);
                                        } else if (statusCode == 401) {
                                            it = new Intent(SendGateway.this, welcome.class);
                                            startActivity(it);
                                        }else{
                                            // Same handling as the outer error branches: clear the
                                            // handler queue, reset the donut, then show a dialog.
                                            uiHandler.removeCallbacksAndMessages(null);
                                            progressView.setText("Ops");
                                            progressView.setDonut_progress("0");
                                            // The message joins the status code, the response's
                                            // function field, a generic text, and deviceId from
                                            // the shared data. If deviceId is absent, getString
                                            // throws and the catch reports that exception instead
                                            // of showing the dialog.
                                            String error = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot) + " DeviceId: " + data.getString("deviceId");
                                            appState.showErrorDialog(SendGateway.this, error);
                                        }
                                    }catch (Exception e){
                                        e.printStackTrace();
                                        appState.reportError(SendGateway.this, e.toString());
                                    }
                                }
                            });
                        }else if(statusCode == 521){
                            // 521 shows the cxe_configuration_configured text. Unlike the other
                            // error branches, it shows the dialog before resetting the donut.
                            uiHandler.removeCallbacksAndMessages(null);
                            String error = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.cxe_configuration_configured);
                            appState.showErrorDialog(SendGateway.this, error);
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                        }else if(statusCode == 404){
                            // 404 uses the errorinternet text.
                            uiHandler.removeCallbacksAndMessages(null);
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                            String error = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.errorinternet);
                            appState.showErrorDialog(SendGateway.this, error);
                        }else {
                            // Any other status uses the generic erroriot text.
                            uiHandler.removeCallbacksAndMessages(null);
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                            String error = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                            appState.showErrorDialog(SendGateway.this, error);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        appState.reportError(SendGateway.this, e.toString());
                    }
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            appState.reportError(this, e.toString());
        }
    }

    @Override
    public void onBackPressed() {
        Intent it = new Intent(this, GatewayName.class);
        startActivity(it);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_gateway2);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) +"</font>"));
        // API is initialized in onCreate, which always runs before onResume calls sendGateway, and
        // sendGateway relies on API.getInstance2().
        API.initialize(this);

        progressView = findViewById(R.id.donut_progress);
        // Starts at 0, and onResume raises it to 70 when the request is sent.
        progressView.setDonut_progress("0");
        progressView.setText(getString(R.string.syncconfig_connecting));

        appState = (global_variables) getApplication();

        getSharedPreferences("User", MODE_PRIVATE);
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action bar home button behaves like Back and opens GatewayName.
        if (id == android.R.id.home){
            onBackPressed();
            return true;
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back to this screen sends the request again.
        progressView.setDonut_progress("70");
        progressView.setText(getString(R.string.syncconfig_connecting));
        sendGateway();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
