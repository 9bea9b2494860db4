/*
 * Handles the server's reply to the device-record upload started by
 * send_wegnology_generic.syncDevice, branching on the integer "statusCode" in the result. On
 * success it stops the sync timer, reconnects BLE if the link was dropped, and either writes the
 * status-config command or asks the activity to disable a replaced device. On 520 or 521 it
 * retries the upload as an update of the record id returned in "data", passing itself to
 * UpdateCallback so that path reuses these fields. Other failures reset the progress view and show
 * an error dialog built from the reply.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.main.welcome;

/**
 * Reads and changes the activity's package-visible state directly, so it must run on the
 * activity's thread while the activity is alive.
 */
class SensorCreateCallback implements API.ResponseCallback<org.json.JSONObject> {
    final send_wegnology_generic activity;
    /**
     * Application JSON from globals; its "isReplace" picks the success branch and its "deviceId"
     * appears in error messages.
     */
    final org.json.JSONObject appData;
    final String fwVersion;
    /**
     * Kept so a 520/521 reply can resend the same payload as an update.
     */
    final org.json.JSONObject devicePayload;
    final String deviceId;

    SensorCreateCallback(send_wegnology_generic activity, org.json.JSONObject appData, String fwVersion, org.json.JSONObject deviceObject, String deviceId) {
        this.activity = activity;
        this.appData = appData;
        this.fwVersion = fwVersion;
        this.devicePayload = deviceObject;
        this.deviceId = deviceId;
    }

    @Override
    public void onResult(org.json.JSONObject result) {
        try {
            // A missing "statusCode" throws JSONException, which the outer catch reports.
            final int statusCode = result.getInt("statusCode");

            if (statusCode == 200) {

                activity.progressView.setDonut_progress("100");
                activity.fwTimedOut = false;
                // The timer only ever sets fwTimedOut, so cancelling it here stops late firmware
                // replies from being dropped.
                if (activity.syncTimer != null) {
                    activity.syncTimer.cancel();
                    activity.syncTimer = null;
                }

                // connectPending is true when the GATT link was closed (onStop or a disconnect),
                // so the receiver is re-registered and a connect issued before the write below.
                if (activity.connectPending) {
                    LocalBroadcastManager.getInstance(activity).registerReceiver(activity.gattReceiver, send_wegnology_generic.gattIntentFilter());
                    activity.bluetoothService.connect(activity.deviceAddress);
                }
                // isNull is true for an absent key as well as a JSON null, so a normal first-time
                // setup takes this branch.
                if (appData.isNull("isReplace")) {
                    // Short command code plus the byte 01; the device's "recievedStatusConfig"
                    // reply then opens the finish screen.
                    byte[] value = send_wegnology_generic.hexToBytes(activity.globals.getShortCommandCode("sendStatusConfig", fwVersion) + "01");
                    activity.writeCharacteristic.setValue(value);
                    activity.bluetoothService.writeCharacteristic(activity.writeCharacteristic);
                } else {
                    activity.disableDevice();
                }

            } else if (statusCode == 401) {
                Intent intent = new Intent(activity, welcome.class);
                activity.startActivity(intent);
            } else if (statusCode == 520 || statusCode == 521) {
                // Retry as an update of the record whose id comes back in "data"
                try {
                    // Throws if "data" or its "id" is missing, which drops into the error branch
                    // below.
                    String deviceToUpdate = result.getJSONObject("data").getString("id");
                    UpdateCallback cb = new UpdateCallback(this);
                    API.getInstance2().updateDeviceRecord(devicePayload, deviceToUpdate, cb);
                } catch (Exception ex) {

                    // Clearing the handler drops any queued timeout runnables before the error is
                    // shown.
                    activity.mainHandler.removeCallbacksAndMessages(null);
                    activity.progressView.setText("Ops");
                    activity.progressView.setDonut_progress("0");

                    // Message shape is "<error> <status>-<function>: <text> DeviceId: <id>", e.g.
                    // "Error 500-createDevice: ... DeviceId: ABC".
                    String msg = activity.getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + activity.getString(R.string.erroriot) + " DeviceId: " + appData.getString("deviceId");
                    activity.globals.showErrorDialog(activity, msg);
                }
            } else if (statusCode == 528) {
                // 528 uses the customer-specific text and the deviceId taken from jsonData in
                // syncDevice.
                activity.mainHandler.removeCallbacksAndMessages(null);

                String msg = activity.getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + activity.getString(R.string.syncconfig_errorcustomer) + " DeviceId: " + deviceId;
                activity.globals.showErrorDialog(activity, msg);

                activity.progressView.setText("Ops");
                activity.progressView.setDonut_progress("0");
            } else {
                activity.mainHandler.removeCallbacksAndMessages(null);
                activity.progressView.setText("Ops");
                activity.progressView.setDonut_progress("0");

                String msg = activity.getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + activity.getString(R.string.erroriot) + " DeviceId: " + appData.getString("deviceId");
                activity.globals.showErrorDialog(activity, msg);
            }
        } catch (Exception ex) {
            // Any JSON or runtime failure in the branches ends here and is sent to reportError.
            ex.printStackTrace();
            activity.globals.reportError(activity, ex.toString());
        }
    }
}
