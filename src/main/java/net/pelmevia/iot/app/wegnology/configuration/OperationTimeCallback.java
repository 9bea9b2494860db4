/*
 * Handles the server's reply when an existing device record is updated. That update happens when
 * the first configuration post is answered with 520 or 521. It reads and changes the activity's
 * state through the parent callback's screen field, and reads the posted data through its config
 * field, so the parent must be fully built before this runs. A 200 reply completes the progress
 * ring and moves the device on over Bluetooth. A 401 opens the welcome screen, and any other code
 * shows an error dialog that names the device id.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONObject;

class OperationTimeCallback implements API.ResponseCallback<JSONObject> {

    final SendConfigCallback parent;

    OperationTimeCallback(SendConfigCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onResult(JSONObject result) {
        try {
            int status = result.getInt("statusCode");
            if (status == 200) {
                parent.screen.donutProgress.setDonut_progress("100");
                parent.screen.skipFwVersion = false;
                if (parent.screen.notifyTimer != null) {
                    parent.screen.notifyTimer.cancel();
                    parent.screen.notifyTimer = null;
                }

                if (parent.screen.bluetoothDisconnected) {
                    LocalBroadcastManager.getInstance(parent.screen).registerReceiver(parent.screen.gattReceiver, send_wegnology_motorscan.gattIntentFilter());
                    parent.screen.bluetoothService.connect(parent.screen.deviceAddress);
                }

                // This is true when the posted data has no isReplace value or holds JSON null. In
                // that case the operation-time command is written with four zero bytes, and the
                // device's answer continues gattReceiver's chain; otherwise the device record is
                // disabled first.
                boolean isReplace = parent.config.isNull("isReplace");

                if (isReplace) {
                    byte[] opTime = send_wegnology_motorscan.hexToBytes(parent.screen.globalVariables.getCommandCode("sendOperationTime", parent.fwVersion) + String.format("%08x", 0));
                    parent.screen.writeCharacteristic.setValue(opTime);
                    parent.screen.bluetoothService.writeCharacteristic(parent.screen.writeCharacteristic);
                } else {
                    parent.screen.disableDevice();
                }
            } else if (status == 401) {
                Intent genericName = new Intent(parent.screen, welcome.class);
                parent.screen.startActivity(genericName);
            } else {
                parent.screen.uiHandler.removeCallbacksAndMessages(null);
                parent.screen.donutProgress.setText("Ops");
                parent.screen.donutProgress.setDonut_progress("0");
                String error_message = parent.screen.getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + parent.screen.getString(R.string.erroriot) + " DeviceId: " + parent.config.getString("deviceId");
                parent.screen.globalVariables.showErrorDialog(parent.screen, error_message);
            }
        } catch (Exception e) {
            e.printStackTrace();
            parent.screen.globalVariables.reportError(parent.screen, e.toString());
        }
    }
}
