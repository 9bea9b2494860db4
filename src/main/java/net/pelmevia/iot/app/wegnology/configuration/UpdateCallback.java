/*
 * Handles the reply when a failed create (520/521) is retried as an update of an existing record.
 * It reads activity, application data and firmware version through the SensorCreateCallback it was
 * built with. On 200 it runs the same success steps as the create path; on 401 it opens the
 * welcome screen; anything else resets progress and shows an error dialog.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;

/**
 * Holds no state of its own; every value comes from the create callback, which stays reachable
 * through this reference.
 */
class UpdateCallback implements API.ResponseCallback<org.json.JSONObject> {
    final SensorCreateCallback sensorCallback;

    UpdateCallback(SensorCreateCallback sensorCallback) {
        this.sensorCallback = sensorCallback;
    }

    @Override
    public void onResult(org.json.JSONObject result1) {
        try {
            // Missing "statusCode" raises JSONException, caught at the end.
            final int statusCode = result1.getInt("statusCode");

            if (statusCode == 200) {

                sensorCallback.activity.progressView.setDonut_progress("100");
                sensorCallback.activity.fwTimedOut = false;
                // Stops the 20 s sync watchdog so fwTimedOut is not set again after success.
                if (sensorCallback.activity.syncTimer != null) {
                    sensorCallback.activity.syncTimer.cancel();
                    sensorCallback.activity.syncTimer = null;
                }

                // Reconnects before the write when the GATT link was closed earlier.
                if (sensorCallback.activity.connectPending) {
                    LocalBroadcastManager.getInstance(sensorCallback.activity).registerReceiver(sensorCallback.activity.gattReceiver, send_wegnology_generic.gattIntentFilter());
                    sensorCallback.activity.bluetoothService.connect(sensorCallback.activity.deviceAddress);
                }
                // Same branch rule as the create path: no "isReplace" means write status-config
                // 01, otherwise disable the record named in the activity's data.
                if (sensorCallback.appData.isNull("isReplace")) {
                    byte[] value = send_wegnology_generic.hexToBytes(sensorCallback.activity.globals.getShortCommandCode("sendStatusConfig", sensorCallback.fwVersion) + "01");
                    sensorCallback.activity.writeCharacteristic.setValue(value);
                    sensorCallback.activity.bluetoothService.writeCharacteristic(sensorCallback.activity.writeCharacteristic);
                } else {
                    sensorCallback.activity.disableDevice();
                }

            } else if (statusCode == 401) {
                // A 401 reply sends the user to the welcome screen without resetting progress.
                Intent intent = new Intent(sensorCallback.activity, welcome.class);
                sensorCallback.activity.startActivity(intent);
            } else {
                // Drops queued timeout work before showing the error.
                sensorCallback.activity.mainHandler.removeCallbacksAndMessages(null);
                sensorCallback.activity.progressView.setText("Ops");
                sensorCallback.activity.progressView.setDonut_progress("0");

                // Message format matches the create callback's generic error.
                String msg = sensorCallback.activity.getString(R.string.error) + " " + result1.getString("statusCode") + "-" + result1.getString("function") + ": " + sensorCallback.activity.getString(R.string.erroriot) + " DeviceId: " + sensorCallback.appData.getString("deviceId");
                sensorCallback.activity.globals.showErrorDialog(sensorCallback.activity, msg);
            }
        } catch (JSONException ex) {
            // Only JSONException is caught here, and it is printed rather than passed to
            // reportError as the create path does.
            ex.printStackTrace();
        }
    }
}
