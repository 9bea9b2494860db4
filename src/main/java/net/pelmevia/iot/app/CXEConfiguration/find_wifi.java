/*
 * Searches nearby Wi-Fi networks for the gateway's network and moves on once it appears. onCreate
 * turns Wi-Fi on if it is off, schedules a 30-second timeout, registers scanReceiver for scan
 * results and starts a scan. Each results broadcast unregisters the receiver and passes the list
 * to handleScanResults. That method either cancels the timer and opens the naming screen when an
 * SSID equals the network name stored by add_mac_address, or re-registers the receiver and scans
 * again. If the timer fires first, an alert sends the user back to serial entry.
 */
package net.pelmevia.iot.app.CXEConfiguration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

public class find_wifi extends androidx.appcompat.app.AppCompatActivity {



    WifiManager wifiManager;

    TimerTask scanTask;
    Timer scanTimer;

    global_variables app;

    /**
     * True while scanReceiver is registered: set before each scan and cleared when a results
     * broadcast arrives, so onDestroy unregisters only a receiver that is actually registered,
     * since unregistering an unregistered one throws IllegalArgumentException.
     */
    boolean scanning;

    /**
     * Created during construction on the main thread, so work posted from the timer's background
     * thread runs on the UI thread.
     */
    final Handler handler = new Handler();

    private List<ScanResult> scanResults = new ArrayList<>();






    /**
     * The receiver unregisters itself on each delivery, so every new scan needs a fresh
     * registerReceiver call first or its results would never reach handleScanResults.
     */
    BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            scanResults = wifiManager.getScanResults();
            unregisterReceiver(this);

            scanning = false;
            handleScanResults(scanResults);
        }
    };


    public void handleScanResults(List<ScanResult>scanResults) {

        try {

            boolean found=false;

            for (ScanResult result : scanResults) {

                // The expected name is read from shared data for each result, so add_mac_address
                // must have stored it; a missing key makes getString throw, and the error goes to
                // the reporter.
                if (result.SSID.equals(app.getJsonData().getString("cassiaNetwork"))) {
                    found=true;

                    // Cancelling the timer on a match keeps the timeout alert from appearing after
                    // the naming screen has been opened.
                    if (scanTimer != null) {
                        scanTimer.cancel();
                        scanTimer = null;
                    }

                    Intent g= new Intent(this, gateway_name.class);
                    startActivity(g);
                    break;

                }

            }
            if(found==false) {



                // Network not found yet: scan again
                registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

                scanning = true;
                scanWifi();


            }


        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(this,e.toString());
        }
    }

    public void createTimeoutTask(){

        // TimerTask.run executes on the Timer's own thread, so the dialog work is posted to
        // handler to run on the UI thread.
        scanTask =  new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    public void run() {
                        // No dialog is shown once the activity is finishing, but the timer is
                        // still cancelled below.
                        if (!isFinishing()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(find_wifi.this);
                            builder.setTitle("Ops");
                            builder.setMessage(getString(R.string.cxe_configuration_network_error));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent i = new Intent(find_wifi.this, add_mac_address.class);
                                    startActivity(i);
                                    dialog.dismiss();
                                }
                            });

                            AlertDialog dialog = builder.create();

                            dialog.show();
                        }
                        // Cancelling after the first run means the repeating 30-second schedule
                        // set in onCreate produces at most one alert.
                        if (scanTimer != null) {
                            scanTimer.cancel();
                            scanTimer = null;
                        }

                    }
                });
            }};

    }


    public void scanWifi(){
        // The list is cleared before a new scan is requested; startScan returns at once and the
        // fresh results arrive later through scanReceiver.
        scanResults.clear();
        wifiManager.startScan();
    }



    @Override
    public void onBackPressed() {

        // Finishing this screen lets onDestroy unregister the receiver and cancel the timer.
        Intent i = new Intent(find_wifi.this, add_mac_address.class);
        startActivity(i);
        finish();

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_wifi);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String hexColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hexColor + " face=\"Times New Roman\">" + getString(R.string.cxe_configuration_finding_network_tittle) + "</font>"));


        app=(global_variables)getApplication();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }




        // Give up after 30 seconds without finding the gateway's network
        scanTimer = new Timer();
        createTimeoutTask();
        scanTimer.schedule(scanTask,30000,30000);
        // The receiver is registered before startScan so that the first results broadcast is not
        // missed.
        registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        scanning = true;
        scanWifi();


    }

    @Override
     public void onDestroy(){
        super.onDestroy();
        if(scanning){
            unregisterReceiver(scanReceiver);
        }

        if(scanTimer!= null){
            scanTimer.cancel();
            scanTimer = null;
        }











    }





}
