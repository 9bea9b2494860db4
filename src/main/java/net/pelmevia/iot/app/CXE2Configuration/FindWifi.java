/*
 * Drives a repeated Wi-Fi scan loop. onCreate turns Wi-Fi on, arms a timer, and registers a
 * broadcast receiver before requesting the first scan. Each SCAN_RESULTS_AVAILABLE_ACTION
 * broadcast unregisters the receiver and passes the results to checkScanResults. That method
 * either moves on when an SSID equals the stored cassiaNetwork value, or registers the receiver
 * again and rescans. receiverRegistered tells onDestroy whether unregistering is needed, and a
 * non-null scanTimer means the timeout is still armed.
 */
package net.pelmevia.iot.app.CXE2Configuration;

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

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import net.pelmevia.iot.app.CXEConfiguration.gateway_name;
import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;

/**
 * Scans Wi-Fi until an SSID equal to the stored network name appears, then opens GatewayName. A
 * timer shows an error dialog if none matches within 30 seconds.
 */
public class FindWifi extends AppCompatActivity {

    WifiManager wifiManager;
    global_variables appState;
    /**
     * Created on the main thread, so runnables posted through it from the Timer thread run on the
     * UI thread, where dialogs may be built.
     */
    final Handler uiHandler = new Handler();
    /**
     * True between registerReceiver and unregisterReceiver. onDestroy depends on it because
     * Android throws IllegalArgumentException when unregistering a receiver that is not
     * registered.
     */
    boolean receiverRegistered;
    private List<ScanResult> scanResults = new ArrayList<>();

    Timer scanTimer;
    TimerTask scanTimeoutTask;

    /**
     * Compares each SSID for exact equality with the stored network name. A missing cassiaNetwork
     * key throws JSONException, which the catch reports. On a match the timer is cancelled first,
     * so the timeout dialog cannot appear over GatewayName.
     */
    public void checkScanResults(List<ScanResult> scanResults){
        boolean found = false;
        try{
            for (ScanResult result : scanResults) {
                if (result.SSID.equals(appState.getJsonData().getString("cassiaNetwork"))) {
                    if(scanTimer != null){
                        scanTimer.cancel();
                        scanTimer = null;
                    }
                    Intent it = new Intent(this, GatewayName.class);
                    startActivity(it);
                    found = true;
                    break;
                }
            }
            // No match, so the receiver is registered again, since onReceive removed it, and
            // another scan is requested. Scanning repeats until a match, the timeout, or
            // destruction.
            if(!found) {
                registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
                receiverRegistered = true;
                requestScan();
            }
        }catch (Exception e){
            e.printStackTrace();
            appState.reportError(this, e.toString());
        }
    }

    /**
     * Only builds the task; onCreate schedules it. The task runs on the Timer's background thread,
     * so it posts to uiHandler before touching any views or dialogs.
     */
    public void createScanTimeout(){
        scanTimeoutTask = new TimerTask(){
            @Override
            public void run() {
                uiHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        // Skips the dialog while the activity is finishing, so no dialog is
                        // attached to a closing window.
                        if(!isFinishing()) {
                            AlertDialog.Builder dialog = new AlertDialog.Builder(FindWifi.this);

                            dialog.setTitle("Ops");
                            dialog.setMessage(getString(R.string.cxe_configuration_network_error));
                            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK returns to AddMacAddress so the user can re-enter the
                                    // identifier.
                                    Intent it = new Intent(FindWifi.this, AddMacAddress.class);
                                    startActivity(it);
                                    dialog.dismiss();
                                }
                            });

                            dialog.create().show();
                        }
                        // Cancelling here turns the repeating 30-second schedule into a single
                        // timeout.
                        if(scanTimer != null){
                            scanTimer.cancel();
                            scanTimer = null;
                        }
                    }
                });
            }
        };
    }

    /**
     * Unregisters itself on each broadcast, so one result set is processed per scan request.
     * checkScanResults registers it again when needed.
     */
    BroadcastReceiver scanResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            scanResults = wifiManager.getScanResults();
            unregisterReceiver(this);
            receiverRegistered = false;
            checkScanResults(scanResults);
        }
    };

    public void requestScan() {
        // Clears the old list before asking for new results. startScan only requests a scan, and
        // the results arrive later through scanResultsReceiver.
        scanResults.clear();
        wifiManager.startScan();
    }

    @Override
    public void onBackPressed() {
        // Finishes after opening AddMacAddress, so onDestroy runs and releases the receiver and
        // the timer.
        Intent it = new Intent(this, AddMacAddress.class);
        startActivity(it);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_wifi2);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + " face=\"Times New Roman\">" + getString(R.string.cxe_configuration_finding_network_tittle) + "</font>"));

        appState = (global_variables) getApplication();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Turns Wi-Fi on if it is off, so that scans can run.
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        scanTimer = new Timer();
        createScanTimeout();
        // First run comes after 30000 ms. The period would repeat it every 30000 ms, but the task
        // cancels the timer on its first run.
        scanTimer.schedule(scanTimeoutTask, 30000, 30000);
        registerReceiver(scanResultsReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        receiverRegistered = true;
        requestScan();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        if(receiverRegistered) {
            unregisterReceiver(scanResultsReceiver);
        }
        if(scanTimer != null){
            scanTimer.cancel();
            scanTimer = null;
        }
    }

}
