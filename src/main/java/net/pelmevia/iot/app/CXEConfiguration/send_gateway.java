/*
 * Sends the configured gateway to the remote API and reacts to the returned status code. onResume
 * sets the progress ring to 70 and calls sendConfiguration. That method builds a request body from
 * the plant id and the gateway object in shared app data: the name, the plant as parent, and a
 * fixed set of tags carrying the stored gateway id as serial number. The callback opens
 * gateway_configured on 200 and the welcome screen on 401, and for 520 it retries once with
 * updateDeviceRecord using the id from the response. Other codes reset the ring and show an error
 * dialog. Because the request starts in onResume, every return to this screen sends it again.
 */
package net.pelmevia.iot.app.CXEConfiguration;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import com.github.lzyzsd.circleprogress.DonutProgress;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONObject;

public class send_gateway extends androidx.appcompat.app.AppCompatActivity {

    DonutProgress progress;
    global_variables app;
    final Handler handler = new Handler();

    public void sendConfiguration() {


        app.checkTokenExpired(this);

        try {

            JSONObject data = ((global_variables) getApplication()).getJsonData();

            JSONObject gateway = new JSONObject();


            // A missing plantId, gateway, name or gatewayId makes getString or getJSONObject throw
            // before any request is sent, and the outer catch reports it.
            String plantId = data.getString("plantId");
            JSONObject updateGateway = data.getJSONObject("gateway");
            gateway.put("name", updateGateway.getString("name"));
            gateway.put("parent", plantId);


            JSONObject configuration = new JSONObject();

           // The tag values are constants, so serialNumber is the only tag that differs from one
           // gateway to the next.
           configuration.put("productModelId", "CASSIA-X1000");
            configuration.put("manufacturer", "Cassia");
            configuration.put("fwVersion", "1.0");
            configuration.put("hwVersion", "1.0");
            configuration.put("serialNumber", updateGateway.getString("gatewayId"));

            gateway.put("tags", configuration);


            // The callback reads statusCode from every result and also reads function in the error
            // branches, so both are expected in the response JSON.
            API.getInstance2().updateDeviceById(gateway, "gateway_cassia_x1000", new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {

                    try {
                        int statusCode = result.getInt("statusCode");
                        // On success the ring is set to 100 before the next screen opens.
                        if (statusCode == 200) {
                            progress.setDonut_progress("100");

                            Intent g = new Intent(send_gateway.this, gateway_configured.class);
                            startActivity(g);
                            Log.e("sucesso", "sucesso");

                        } else if(statusCode==401){
                            Intent g = new Intent(send_gateway.this, welcome.class);
                            startActivity(g);
                        } else if(statusCode==520){


                            // The gateway already exists: update it by its id instead
                            API.getInstance2().updateDeviceRecord( gateway,result.getJSONObject("data").getString("id"), new API.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(JSONObject result) {

                                    // The same request body built above is reused, and the target
                                    // id comes from the data object of the 520 response.
                                    try {
                                        // This nested callback handles only 200, 401 and a generic
                                        // error, so a second 520 or 521 here falls into the
                                        // generic branch.
                                        int statusCode = result.getInt("statusCode");
                                        if (statusCode == 200) {
                                            progress.setDonut_progress("100");

                                            Intent g = new Intent(send_gateway.this, gateway_configured.class);
                                            startActivity(g);




                                        } else if(statusCode==401){
                                            Intent g = new Intent(send_gateway.this, welcome.class);
                                            startActivity(g);
                                        }else {
                                            handler.removeCallbacksAndMessages(null);
                                            progress.setText("Ops");
                                            progress.setDonut_progress("0");

                                            // Unlike the other messages, this one appends deviceId
                                            // from shared data; if that key is missing getString
                                            // throws, and the error goes to the reporter instead
                                            // of the dialog.
                                            String msg = 	getString(R.string.error) + " "+ result.getString("statusCode") +"-"+ result.getString("function")+": " + getString(R.string.erroriot) + " DeviceId: " + data.getString("deviceId");

                                            app.showErrorDialog(send_gateway.this,msg);


                                        }

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        app.reportError(send_gateway.this,e.toString());
                                    }





                                }
                            });


                        } else if(statusCode==521){
                            handler.removeCallbacksAndMessages(null);

                            // 521 has its own message resource and, unlike the other error
                            // branches, shows the dialog before resetting the ring.
                            String msg = 	getString(R.string.error) + " "+ result.getString("statusCode") +"-"+ result.getString("function")+": " + getString(R.string.cxe_configuration_configured);

                            app.showErrorDialog(send_gateway.this,msg);


                            progress.setText("Ops");
                            progress.setDonut_progress("0");


                        }else if(statusCode==404){
                            handler.removeCallbacksAndMessages(null);
                            progress.setText("Ops");
                            progress.setDonut_progress("0");

                            // 404 uses a separate message resource from the generic error branch.
                            String msg = 	getString(R.string.error) + " "+ result.getString("statusCode") +"-"+ result.getString("function")+": " + getString(R.string.errorinternet);

                            app.showErrorDialog(send_gateway.this,msg);

                        }else {
                            // Any other status, including 2xx codes other than 200, is treated as
                            // an error.
                            handler.removeCallbacksAndMessages(null);
                            progress.setText("Ops");
                            progress.setDonut_progress("0");

                            String msg = 	getString(R.string.error) + " "+ result.getString("statusCode") +"-"+ result.getString("function")+": " + getString(R.string.erroriot);

                            app.showErrorDialog(send_gateway.this,msg);

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        app.reportError(send_gateway.this,e.toString());
                    }


                }


            });
        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(this,e.toString());
        }









    }


    @Override
    public void onBackPressed() {

        Intent i= new Intent(this, gateway_name.class);
        startActivity(i);

    }


        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.send_gateway);


            getSupportActionBar().setElevation(0);

            getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) + "</font>"));

            // API is initialized with this activity here, before onResume sends the first request.
            API.initialize(this);


            progress = (DonutProgress) findViewById(R.id.donut_progress);

            progress.setDonut_progress("0");
            progress.setText(getString(R.string.syncconfig_connecting));


            app = (global_variables) getApplication();



            getSharedPreferences("User", MODE_PRIVATE);



        }



        @Override
        protected void onResume() {
            super.onResume();

            // The ring jumps straight to 70 while the request is in flight and reaches 100 only on
            // a 200 response.
            progress.setDonut_progress("70");
            progress.setText(getString(R.string.syncconfig_connecting));
            sendConfiguration();

        }





        @Override
        public void onDestroy() {
            super.onDestroy();


        }

        @Override
        public void onStop() {
            super.onStop();

        }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button behaves like the system back button, which returns to the
        // naming screen.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;

    }
}
