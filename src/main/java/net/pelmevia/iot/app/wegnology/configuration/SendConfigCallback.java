/*
 * Receives the server's reply to the configuration post built in sendSyncData and decides how the
 * sync ends. The activity, the shared JSON data, the firmware version string, the posted body and
 * the device id are captured when the request is made. A 200 reply completes the ring and either
 * writes the operation-time command or disables the record. Codes 520 and 521 re-send the same
 * body as an update of the record whose id the server returns, while 528 and all other codes show
 * an error dialog and reset the ring to "Ops".
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONObject;

class SendConfigCallback implements API.ResponseCallback<JSONObject> {

    final send_wegnology_motorscan screen;
    final JSONObject config;
    final String fwVersion;
    final JSONObject requestBody;
    final String deviceId;

    SendConfigCallback(send_wegnology_motorscan screen, JSONObject config, String fwVersion, JSONObject requestBody, String deviceId) {
        this.screen = screen;
        this.config = config;
        this.fwVersion = fwVersion;
        this.requestBody = requestBody;
        this.deviceId = deviceId;
    }

    @Override
    public void onResult(JSONObject result) {
        try {
            int status = result.getInt("statusCode");
            Log.e("code", "status:" + status);
            if (status == 200) {
                screen.donutProgress.setDonut_progress("100");
                screen.skipFwVersion = false;
                if (screen.notifyTimer != null) {
                    screen.notifyTimer.cancel();
                    screen.notifyTimer = null;
                }

                // If the link dropped while waiting for the server, the receiver is registered
                // again and a new connection is started, so later device broadcasts reach
                // gattReceiver once more.
                if (screen.bluetoothDisconnected) {
                    LocalBroadcastManager.getInstance(screen).registerReceiver(screen.gattReceiver, send_wegnology_motorscan.gattIntentFilter());
                    screen.bluetoothService.connect(screen.deviceAddress);
                }

                boolean isReplace = config.isNull("isReplace");

                if (isReplace) {
                    byte[] opTime = send_wegnology_motorscan.hexToBytes(screen.globalVariables.getCommandCode("sendOperationTime", fwVersion) + String.format("%08x", 0));
                    screen.writeCharacteristic.setValue(opTime);
                    screen.bluetoothService.writeCharacteristic(screen.writeCharacteristic);
                } else {
                    screen.disableDevice();
                }
            } else if (status == 401) {
                Intent genericName = new Intent(screen, welcome.class);
                screen.startActivity(genericName);
            } else if (status == 520 || status == 521) {
                // device already exists: update the existing record instead
                try {
                    // The record id comes from the reply's data.id. A missing data object or id
                    // throws and lands in the catch below, which resets the ring and reports the
                    // error instead of showing a dialog.
                    API.getInstance2().updateDeviceRecord(requestBody, result.getJSONObject("data").getString("id"), new OperationTimeCallback(this));
                } catch (Exception e) {
                    e.printStackTrace();
                    screen.uiHandler.removeCallbacksAndMessages(null);
                    screen.donutProgress.setText("Ops");
                    screen.donutProgress.setDonut_progress("0");
                    screen.globalVariables.reportError(screen, e.toString());
                }
            } else if (status == 528) {
                screen.uiHandler.removeCallbacksAndMessages(null);
                // Code 528 uses its own message resource and appends the device id captured when
                // the request was made, not the one in the reply.
                String error_message = screen.getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + screen.getString(R.string.syncconfig_errorcustomer) + " DeviceId: " + deviceId;
                screen.globalVariables.showErrorDialog(screen, error_message);
                screen.donutProgress.setText("Ops");
                screen.donutProgress.setDonut_progress("0");
            } else {
                screen.uiHandler.removeCallbacksAndMessages(null);
                screen.donutProgress.setText("Ops");
                screen.donutProgress.setDonut_progress("0");
                String error_message = screen.getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + screen.getString(R.string.erroriot);
                screen.globalVariables.showErrorDialog(screen, error_message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            screen.globalVariables.reportError(screen, e.toString());
        }
        // This runs after every branch, including caught exceptions, so the disconnect handler may
        // reconnect again. sendSyncData switches reconnecting off just before the post, so this is
        // where it is restored.
        screen.reconnectEnabled = true;
    }
}
