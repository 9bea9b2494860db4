/*
 * Runs a Bluetooth LE configuration handshake with a sensor device, then posts the sensor's
 * configuration to a server. onResume loads the shared JSON data (device, asset and address) and
 * registers gattReceiver, and the bound bluetooth service connects. Each ACTION_DATA_AVAILABLE
 * broadcast then moves the chain one step: firmware version, optional random token, device id,
 * serial number, nickname, optional weekly schedule, UTC date, and one to three motor-data
 * packets. Every command is a hex string that starts with a code from getCommandCode, is converted
 * by hexToBytes and is written to the single write characteristic. sendSyncData builds the server
 * body, and its callbacks write the operation-time command; the device's answer triggers the
 * status-config write, whose acknowledgement opens the next screen.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.select_bearing;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.installation.installmain;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.more.finish_edit_motor;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class send_wegnology_motorscan extends AppCompatActivity {
    /**
     * Set by findCharacteristics, and every command method writes through it, so a command issued
     * before discovery has found it fails with a NullPointerException.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;
    DonutProgress donutProgress;
    global_variables globalVariables;
    /**
     * connectTimer runs lostBluetoothTask, servicesTimer runs servicesTask and notifyTimer runs
     * notifyTask. Each timer is cancelled and set to null once its condition is met, so a late
     * tick does nothing.
     */
    Timer connectTimer, servicesTimer, notifyTimer;
    TimerTask notifyTask, servicesTask;

    /**
     * Scans every characteristic of every discovered service. For each of the two fixed UUIDs it
     * keeps the last match, and it enables notifications on the notify one. A null list leaves
     * both fields as they were.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null){
            return;
        }

        for(BluetoothGattService gattService : gattServices){
            List<BluetoothGattCharacteristic> gattServices3 = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattServices3) {
                // UUID.fromString parses the hex regardless of letter case, and equals compares
                // the values, so the lowercase and uppercase literals both match.
                if(gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671")))
                    writeCharacteristic = gattCharacteristic;
                if(gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notifyCharacteristic = gattCharacteristic;
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }

    /**
     * Builds one threshold attribute. The warning threshold and unit are always set, and the
     * critical threshold is set only when thldCUP is not the NOCRITICAL marker. The enable, event,
     * reset and sample tags are fixed values. If a put fails, the error is reported and null is
     * returned.
     */
    private JSONObject buildAttribute(String name, String thldWUP, String thldCUP, String max, String min, String unit){
        try {
            JSONObject attr = new JSONObject();
            JSONObject attrTags = new JSONObject();
            attr.put("name", name);
            attrTags.put("thldWUP", thldWUP);
            if(!thldCUP.equals("NOCRITICAL")){
                attrTags.put("thldCUP", thldCUP);
            }
            attrTags.put("unit", unit);
            attrTags.put("thldEna", "true");
            attrTags.put("thldRegEve", "false");
            attrTags.put("thldResAleCriGen", "false");
            attrTags.put("thldSam", "1");
            attr.put("attributeTags", attrTags);
            return attr;
        } catch (Exception e) {
            globalVariables.reportError(this, e.toString());
        }
        return null;
    }

    /**
     * Produces the five attributes of the server body: velX, velY, velZ, surfaceTemperature and
     * windingTemperature. Velocity thresholds start from the first element of the asset's power
     * tag, temperature thresholds start from fixed values of 50 and 75, and the winding threshold
     * comes from the insulation class. A missing tag throws, and the method then reports the error
     * and returns null.
     */
    private JSONArray buildAttributes(){
        try {
            JSONObject tags = assetJson.getJSONObject("tags");
            double hp = tags.getJSONArray("power").getDouble(0);
            String iClass = tags.getJSONArray("insulationClass").getString(0);

            // Both helpers depend only on whether power is 300 or less. A power of 7.5 gives a
            // warning of 5.625 and a critical of 8.875, while 400 gives 8.875 and 13.75; each is
            // then formatted with two decimals.
            String velxWUP    = this.formatMinCurrent(hp);
            String velxCUP    = this.formatMaxCurrent(hp);
            String velyWUP    = this.formatMinCurrent(hp);
            String velyCUP    = this.formatMaxCurrent(hp);
            String velzWUP    = this.formatMinCurrent(hp);
            String velzCUP    = this.formatMaxCurrent(hp);
            String temWUP     = "50.000";
            String temCUP     = "75.000";

            JSONArray attributes = new JSONArray();
            // When isReplace holds a non-null value, the thresholds stored on the replaced
            // device's velX, velY, velZ and surfaceTemperature attributes override the defaults.
            // Other attribute names are ignored, and a matching attribute without thldCUP throws,
            // which aborts the whole list.
            if(!deviceJson.isNull("isReplace")){
                JSONObject device = deviceJson.getJSONObject("device");
                JSONArray deviceAtt = device.getJSONArray("attributes");
                for(int i=0; i< deviceAtt.length(); i++){
                    JSONObject att = deviceAtt.getJSONObject(i);
                    String name = att.getString("name");
                    if(name.equals("velX")){
                        velxWUP = att.getJSONObject("attributeTags").getString("thldWUP");
                        velxCUP = att.getJSONObject("attributeTags").getString("thldCUP");
                    }else if(name.equals("velY")){
                        velyWUP = att.getJSONObject("attributeTags").getString("thldWUP");
                        velyCUP = att.getJSONObject("attributeTags").getString("thldCUP");
                    }else if(name.equals("velZ")){
                        velzWUP = att.getJSONObject("attributeTags").getString("thldWUP");
                        velzCUP = att.getJSONObject("attributeTags").getString("thldCUP");
                    }else if(name.equals("surfaceTemperature")){
                        temWUP = att.getJSONObject("attributeTags").getString("thldWUP");
                        temCUP = att.getJSONObject("attributeTags").getString("thldCUP");
                    }
                }
            }

            attributes.put(this.buildAttribute("velX", velxWUP, velxCUP, "35", "0", getString(R.string.mms)));
            attributes.put(this.buildAttribute("velY", velyWUP, velyCUP, "35", "0", getString(R.string.mms)));
            attributes.put(this.buildAttribute("velZ", velzWUP, velzCUP, "35", "0", getString(R.string.mms)));
            attributes.put(this.buildAttribute("surfaceTemperature", temWUP, temCUP,  "135", "-40", "ºC"));
            // Winding temperature has only a warning threshold: the insulation limit as a float
            // string, so class F gives "155.0".
            attributes.put(this.buildAttribute("windingTemperature", String.valueOf(this.insulationTemperatureLimit(iClass)), "NOCRITICAL", "200", "0", "ºC"));

            return attributes;

        } catch (Exception e) {
            e.printStackTrace();
            globalVariables.reportError(this, e.toString());
        }
        return null;
    }

    /**
     * Decides whether a GATT disconnect triggers a reconnect. sendSyncData clears it before the
     * server post, and SendConfigCallback sets it again after the reply.
     */
    boolean reconnectEnabled = true;
    /**
     * Counts disconnects over the whole activity instance and is never reset; the count is shown
     * in the ring text while reconnecting.
     */
    int reconnectAttempts = 0;

    /**
     * On every tick it re-requests the firmware version on the UI thread with skipFwVersion set,
     * so the fwVersion branch of gattReceiver drops the reply instead of restarting the handshake.
     * A new task is built for each Timer because a TimerTask can be scheduled only once.
     */
    public void createNotifyTask(){
        notifyTask = new TimerTask(){
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        skipFwVersion = true;
                        requestFwVersion();
                    }
                });
            }
        };
    }

    /**
     * If services have not been discovered 3 seconds after connecting, the tick cancels its own
     * timer. It then asks the service to broadcast ACTION_GATT_DISCONNECTED, the action that
     * gattReceiver's reconnect branch listens for.
     */
    public void createServicesTask(){
        servicesTask = new TimerTask(){
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(servicesTimer != null){
                            servicesTimer.cancel();
                            servicesTimer = null;
                        }
                        bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");
                        Log.e("Erro", "Erro ao buscar serviços e características");
                    }
                });
            }
        };
    }

    /**
     * deviceJson is the shared JSON data, reloaded on each onResume, and assetJson is its asset
     * object. fwVersion starts null and is set from the device's reply; every getCommandCode call
     * passes it, so the first getFwVersion code is looked up with null.
     */
    org.json.JSONObject deviceJson, assetJson;
    String deviceAddress, fwVersion, hwVersion;
    boolean skipFwVersion = false;
    /**
     * The activity is constructed on the main thread, so this handler posts there. The timer tasks
     * use it to touch views, and removeCallbacksAndMessages(null) in the error paths discards any
     * of their pending posts.
     */
    final Handler uiHandler = new Handler();

    /**
     * Posts tags.enabled = "false" to the record whose id is stored under disableDevice in the
     * shared data. On a 200 reply it writes the same zero operation-time command as the callbacks.
     * A missing disableDevice key throws before any request is made and is reported.
     */
    public void disableDevice() {
        try{
            JSONObject enable = new JSONObject();
            JSONObject eTags = new JSONObject();
            eTags.put("enabled", "false");
            enable.put("tags", eTags);

            API.getInstance2().updateDeviceRecord(enable, deviceJson.getString("disableDevice"), new API.ResponseCallback<org.json.JSONObject>(){
                @Override
                public void onResult(JSONObject result){
                    try{
                        int status = result.getInt("statusCode");
                        if(status == 200){
                            donutProgress.setDonut_progress("100");
                            skipFwVersion = false;
                            if(notifyTimer != null){
                                notifyTimer.cancel();
                                notifyTimer = null;
                            }
                            // Eight hex zeros add four zero bytes after the command code. A later
                            // broadcast with a sendOperationTime extra is answered in gattReceiver
                            // with the status-config write.
                            byte[] opTime = hexToBytes(globalVariables.getCommandCode("sendOperationTime", fwVersion) + String.format("%08x", 0));
                            writeCharacteristic.setValue(opTime);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }else if(status == 401){
                            Intent genericName = new Intent(send_wegnology_motorscan.this, welcome.class);
                            startActivity(genericName);
                        }else{
                            uiHandler.removeCallbacksAndMessages(null);
                            donutProgress.setText("Ops");
                            donutProgress.setDonut_progress("0");
                            String error_message = getString(R.string.error) + " " +  result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot) + " DeviceId: " + deviceJson.getString("deviceId");
                            globalVariables.showErrorDialog(send_wegnology_motorscan.this, error_message);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            globalVariables.reportError(this, e.toString());
        }
    }
    public void requestDeviceId(){
        byte[] getDeviceId = hexToBytes(globalVariables.getCommandCode("getDeviceId", fwVersion));
        writeCharacteristic.setValue(getDeviceId);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }
    /**
     * After writing, this blocks the calling thread for 100 ms, which also delays whatever the
     * caller writes next. When called from the receiver or a posted task, it runs on the main
     * thread.
     */
    public void requestFwVersion(){
        byte[] getFwVersion = hexToBytes(globalVariables.getCommandCode("getFwVersion", fwVersion));
        writeCharacteristic.setValue(getFwVersion);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Reads the firmware version that the fwVersion step saved in the shared data. If it is
     * missing, the lookup throws and 99 is returned, which every caller treats like a tier outside
     * 0 to 2.
     */
    public int getCompatibilityLevel(){
        try {
            return globalVariables.getVersionTier(globalVariables.getJsonData().getString("fwVersion"));
        }catch (JSONException e){
            e.printStackTrace();
        }
        return 99;
    }
    public void requestRandomToken(){
        byte[] getToken = hexToBytes(globalVariables.getCommandCode("getRandomToken", fwVersion));
        writeCharacteristic.setValue(getToken);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }
    /**
     * Lists every action that gattReceiver branches on. It is static so the callbacks can register
     * the receiver again with the same filter.
     */
    static IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }
    /**
     * Locale.US keeps a dot as the decimal separator whatever the device locale, since the value
     * is sent as a string in the body.
     */
    public String formatMinCurrent(double hp){
        double out = 0;

        if(hp <= 300)
            out = 5.625;
        else
            out = 8.875;

        return String.format(Locale.US, "%.02f", out);
    }
    /**
     * Uses the same 300 boundary as formatMinCurrent, so a power of exactly 300 still takes the
     * lower value, 8.875.
     */
    public String formatMaxCurrent(double hp){
        double out = 0;

        if(hp <= 300)
            out = 8.875;
        else
            out = 13.75;

        return String.format(Locale.US, "%.02f", out);
    }
    /**
     * Maps a single-letter class to a limit in degrees: A 105, E 120, B 130, F 155, H 180. Any
     * other value, including lowercase letters, keeps the 180 default, and a null class throws.
     */
    public float insulationTemperatureLimit(String iClass){
        float temp = 180;

        if(iClass.equals("A"))
            temp = 105;
        else if(iClass.equals("E"))
            temp = 120;
        else if(iClass.equals("B"))
            temp = 130;
        else if(iClass.equals("F"))
            temp = 155;
        else if(iClass.equals("H"))
            temp = 180;

        return temp;
    }
    /**
     * Turns each pair of hex characters into one byte, high nibble first, so "02ee" becomes 0x02
     * and 0xee. The input must have even length, because an odd length makes the last pair read
     * past the end and throw. A non-hex character gives -1 from Character.digit, which alters that
     * byte without throwing.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i+1), 16));
        }
        return bytes;
    }
    public bluetooth bluetoothService;
    /**
     * True until the service binds, after a disconnect that is not followed by a reconnect, and
     * after onStop or onDestroy. The server callbacks check it to decide whether to connect again.
     */
    boolean bluetoothDisconnected = true;

    TimerTask lostBluetoothTask;
    /**
     * If no GATT connection arrives within 60 seconds of onResume, this shows a dialog whose OK
     * button opens generic_name. It then cancels connectTimer, so the dialog appears once. A
     * connection in time cancels the timer first and prevents it.
     */
    public void createLostBluetoothTask(){
        lostBluetoothTask = new TimerTask(){
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(send_wegnology_motorscan.this);
                        dialogBuilder.setTitle("Ops");
                        dialogBuilder.setMessage(getString(R.string.syncconfig_lostbluetooth));

                        dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();

                                Intent genericName = new Intent(send_wegnology_motorscan.this, generic_name.class);
                                startActivity(genericName);
                            }
                        });

                        dialogBuilder.create().show();

                        if(connectTimer != null){
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                    }
                });
            }
        };
    }

    /**
     * Counts recievedSchedule replies since the last onResume. The first reply sends the second
     * schedule packet from index 6, the second sends the UTC date, and later replies do nothing.
     */
    int scheduleCount;

    /**
     * On binding, initialises the service and connects to the address in the shared data,
     * finishing the activity if initialize returns false. It relies on onResume having already set
     * deviceJson. A missing deviceAddress key leaves the address null.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothDisconnected = false;
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                finish();
            }
            String address = null;
            try {
                address = deviceJson.getString("deviceAddress");
            } catch (JSONException ignored) {

            }
            bluetoothService.connect(address);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };

    /**
     * Drives the whole handshake. Each ACTION_DATA_AVAILABLE broadcast carries an extra that names
     * the step the device just answered, and that branch writes the next command. Only the first
     * matching extra in the chain of checks is handled, so the order of the checks matters when a
     * broadcast carries several.
     */
    final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A connection starts the 3-second service-discovery watchdog and stops the
            // lost-Bluetooth timer. Any earlier servicesTimer is cancelled first, so two watchdogs
            // never run at once.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                if(servicesTimer != null){
                    servicesTimer.cancel();
                }
                servicesTimer = new Timer();
                createServicesTask();
                servicesTimer.schedule(servicesTask, 3000, 3000);

                if(connectTimer != null){
                    connectTimer.cancel();
                    connectTimer = null;
                }
            }
            else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Each disconnect closes GATT and unregisters the receiver. With reconnectEnabled
                // it registers again and reconnects to deviceAddress straight away, showing the
                // running count, for example " (3)" after the third disconnect.
                reconnectAttempts++;
                bluetoothDisconnected = true;
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                LocalBroadcastManager.getInstance(send_wegnology_motorscan.this).unregisterReceiver(gattReceiver);
                if(reconnectEnabled) {
                    String text = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                    donutProgress.setText(text);
                    LocalBroadcastManager.getInstance(send_wegnology_motorscan.this).registerReceiver(gattReceiver, gattIntentFilter());
                    bluetoothService.connect(deviceAddress);
                    Log.e("CONNECTION", "RECONNECT");
                    bluetoothDisconnected = false;
                }
                else
                    Log.e("CONNECTION", "DICONNECTED");
            }
            else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                // Discovery stops the watchdog before the characteristics are looked up, so a slow
                // lookup cannot trigger a forced disconnect.
                if(servicesTimer != null){
                    servicesTimer.cancel();
                    servicesTimer = null;
                }

                findCharacteristics(bluetoothService.getSupportedGattServices());
            }
            else if ("ACTION_DATA_AVAILABLE".equals(action)){
                // The device id is saved to the shared data before sendSerialNumber, because
                // sendSyncData later reads it from there for the serialNumber tag and for the
                // callbacks.
                if (intent.getStringExtra("deviceId") != null) {
                    try {
                        globalVariables.putString("deviceId", intent.getStringExtra("deviceId"));
                        Log.d("receivedDeviceId: ", "ok");
                        sendSerialNumber();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else if (intent.getStringExtra("randomToken") != null) {
                    // The reply is md5Hex of getNativeValue followed by the token the device sent,
                    // written back as hex.
                    String token = globalVariables.getNativeValue() + intent.getStringExtra("randomToken");
                    Log.d("randomToken: ", "ok");
                    sendRandomToken(globalVariables.md5Hex(token));
                } else if (intent.getStringExtra("sendOperationTime") != null) {
                    // The device has acknowledged the operation-time write. Status-config with
                    // value 01 is the last command, and its acknowledgement opens the next screen.
                    byte[] opTime = hexToBytes(globalVariables.getCommandCode("sendStatusConfig", fwVersion)+ "01");
                    writeCharacteristic.setValue(opTime);
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                } else if (intent.getStringExtra("recievedRandomToken") != null){
                    Log.d("receivedRandomToken: ", "ok");
                    requestDeviceId();
                } else if (intent.getStringExtra("recievedSerialNumber") != null){
                    Log.d("receivedSerialNumber: ", "ok");
                    sendNickname();
                } else if (intent.getStringExtra("recievedNickname") != null){
                    // Tiers 0 to 2 may send the schedule first. Every other tier, including the 99
                    // fallback, goes straight to the date.
                    int tier = getCompatibilityLevel();
                    if(tier == 0 || tier == 1 || tier == 2){
                        Log.d("receivedNickname: ", "sendSchedule");
                        // Without "editDevice" this is a first sync and the weekly schedule goes out
                        // before the date. An edit skips the schedule.
                        boolean isFirstSync = deviceJson.isNull("editDevice");
                        if(isFirstSync)
                            sendSchedule(0);
                        else
                            sendUtcDate();
                    }else{
                        Log.d("receivedNickname: ", "sendUTC");
                        sendUtcDate();
                    }
                } else if (intent.getStringExtra("recievedSchedule") != null){
                    // The pre-increment makes the first reply set the count to 1 and send indices
                    // 6 to 11. The second reply sets it to 2 and sends the date.
                    if(++scheduleCount == 1){
                        Log.d("receivedSchedule: ", "sendSchedule");
                        sendSchedule(6);
                    }
                    if(scheduleCount == 2){
                        Log.d("receivedSchedule: ", "sendUTC");
                        sendUtcDate();
                    }
                } else if (intent.getStringExtra("recievedUTCDate") != null) {
                    Log.d("receivedUTCDate: ", "ok");
                    sendMotorData1();
                } else if (intent.getStringExtra("recievedMotorData1") != null){
                    // Tiers 0 to 2 carry everything in the first packet, so they skip packets 2
                    // and 3 and go straight to the server post.
                    int tier = getCompatibilityLevel();
                    if(tier == 0 || tier == 1 || tier == 2){
                        Log.d("receivedMotordata1: ", "sendData");
                        sendSyncData();
                    }else{
                        Log.d("receivedMotordata1: ", "sendMotorData2");
                        sendMotorData2();
                    }
                } else if (intent.getStringExtra("recievedMotorData2") != null){
                    sendMotorData3();
                } else if (intent.getStringExtra("recievedMotorData3") != null){
                    sendSyncData();
                } else if(intent.getStringExtra("fwVersion") != null) {
                    // A reply prompted by notifyTask only clears the flag, so the handshake is not
                    // restarted while waiting for the server.
                    if(skipFwVersion){
                        skipFwVersion = false;
                        return;
                    }

                    fwVersion = intent.getStringExtra("fwVersion");
                    hwVersion = intent.getStringExtra("hwVersion");
                    try {
                        Log.d("fwVersion: ", fwVersion);
                        globalVariables.putString("fwVersion", fwVersion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // When isOlderThan21 returns true the handshake continues, and tier 0 skips
                    // the random token and goes straight to the device id. Otherwise a
                    // compatibility error dialog stops the chain here.
                    boolean isV21 = globalVariables.isOlderThan21(intent.getStringExtra("fwVersion"));
                    if(isV21){
                        int compatibilityLevel = globalVariables.getVersionTier(fwVersion);
                        if(compatibilityLevel != 0)
                            requestRandomToken();
                        else
                            requestDeviceId();
                    }else{
                        globalVariables.showErrorDialog(send_wegnology_motorscan.this, getString(R.string.synchronize_error_compatibility));
                        donutProgress.setText("Ops");
                        donutProgress.setDonut_progress("0");
                    }

                } else if (intent.getStringExtra("recievedStatusConfig") != null){
                    // Without "editDevice" the installation flow continues; with it, the edit-finish
                    // screen opens.
                    Intent finishIntent = deviceJson.isNull("editDevice") ? new Intent(send_wegnology_motorscan.this, installmain.class) : new Intent(send_wegnology_motorscan.this, finish_edit_motor.class);
                    startActivity(finishIntent);
                }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)){
                // Once notifications are available, the receiver waits 500 ms on the main thread
                // and then asks for the firmware version, the first command of the handshake.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                requestFwVersion();
            }
        }
    };

    /**
     * Ends the Bluetooth part of the sync: it switches reconnection off, starts the 20-second
     * notify timer, and posts the configuration once per resume, guarded by configSent. The body
     * holds the buildAttributes list, the device name, the asset id as parent, and fixed tags plus
     * the firmware version, device id and position taken from the shared data. The data object,
     * firmware version, body and device id are handed to SendConfigCallback.
     */
    public void sendSyncData(){
        reconnectEnabled = false;

        // The first tick comes 20 s after this point and then every 20 s, until a 200 reply or
        // onStop cancels the timer.
        notifyTimer = new Timer();
        createNotifyTask();
        notifyTimer.schedule(notifyTask, 20000, 20000);

        String dId = "", fwVer = "";

        globalVariables.checkTokenExpired(this);

        if(!configSent){
            try{
                // The flag is set before the body is built, so a second call, such as from a
                // repeated recievedMotorData3, cannot post again even if building throws.
                configSent = true;
                org.json.JSONObject data = ((global_variables) getApplication()).getJsonData();
                org.json.JSONObject params = new org.json.JSONObject();

                String assetId = data.getJSONObject("asset").getString("id");
                dId = data.getString("deviceId");
                fwVer = data.getString("fwVersion");
                org.json.JSONObject device = data.getJSONObject("device");
                org.json.JSONObject tags = new org.json.JSONObject();
                tags.put("deviceMode", "STANDARD");
                tags.put("fwVersion", fwVer);
                tags.put("hwVersion", "1.0.0");
                tags.put("manufacturer", "ExampleCo");
                tags.put("productModelId", "MCS001");
                tags.put("productTypeId", "machine-condition-sensor");
                tags.put("serialNumber", dId);
                tags.put("enabled", "true");
                tags.put("position", data.getString("devicePosition"));

                //attributes
                params.put("attributes", buildAttributes());
                //name
                params.put("name", device.getString("name"));
                //parent
                params.put("parent", assetId);

                //tags
                params.put("tags", tags);
                // The ring shows 70 while the request is in flight; the callbacks move it to 100
                // on success or 0 with "Ops" on failure.
                donutProgress.setDonut_progress("70");
                donutProgress.setText(getString(R.string.syncconfig_sending));

                Log.e("body:", params.toString());

                API.getInstance2().updateDeviceById(params, "sensor_motorscan_default ", new SendConfigCallback(send_wegnology_motorscan.this, data, fwVer, params, dId));
            } catch (Exception e){
                e.printStackTrace();
                globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
            }
        }
    }

    boolean configSent = false;

    /**
     * Each value is the first element of its tag, scaled, rounded to the nearest whole number and
     * written as fixed-width hex. For example, power "7.5" becomes 750 ("0002ee") and efficiency
     * "92.5" becomes 925 ("039d"). The widths are minimums: a value too large for its width
     * lengthens the string and shifts every later field.
     */
    public void sendMotorData1(){
        try{
            JSONObject tags = assetJson.getJSONObject("tags");

            // An absent tag or "-" gives 0 for service factor, efficiency, rated current, power
            // and power factor. Frame, frequency, poles, voltage and fedByInverter have no
            // fallback, so a missing one throws and the packet is not sent.
            String sf = String.format("%06x", tags.isNull("serviceFactor") || tags.getJSONArray("serviceFactor").getString(0).equals("-")?0:(int)Math.round(Double.parseDouble(tags.getJSONArray("serviceFactor").getString(0))*100));
            String ef = String.format("%04x", tags.isNull("efficiency") || tags.getJSONArray("efficiency").getString(0).equals("-")?0:(int)Math.round(Double.parseDouble(tags.getJSONArray("efficiency").getString(0))*10));
            // The frame description is looked up with findMotorRecord, and the record's code field
            // is parsed as a decimal int.
            String fc = String.format("%04x", Integer.parseInt(globalVariables.findMotorRecord("description", tags.getJSONArray("frame").getString(0)).getString("code")));
            // Frequency, poles, voltage and fedByInverter are truncated, not rounded, so 59.9 Hz
            // gives 59, "3b".
            String frq = String.format("%02x", (int)(Double.parseDouble(tags.getJSONArray("frequency").getString(0))));
            String iin = String.format("%04x", (int)Math.round(tags.isNull("ilIn") || tags.getJSONArray("ilIn").getString(0).equals("-")?0:(Double.parseDouble(tags.getJSONArray("ilIn").getString(0))*10)));
            String poles = String.format("%02x", (int)(Double.parseDouble(tags.getJSONArray("poles").getString(0))));
            String power = String.format("%06x", tags.isNull("power") || tags.getJSONArray("power").getString(0).equals("-")?0:(int)Math.round(Double.parseDouble(tags.getJSONArray("power").getString(0))*100));
            String pf = String.format("%02x", tags.isNull("powerFactor") || tags.getJSONArray("powerFactor").getString(0).equals("-")?0:(int)Math.round(Double.parseDouble(tags.getJSONArray("powerFactor").getString(0))*100));
            String vol = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("motorVoltage").getString(0))));
            String fVSD = String.format("%02x", (int)(Double.parseDouble(tags.getJSONArray("fedByInverter").getString(0))));

            String iClassValue = "00";

            // A one-character class becomes its UTF-8 byte, so "F" gives "46". An empty string
            // also gives "00", and longer strings or a missing tag keep "00".
            if(!tags.isNull("insulationClass") && tags.getJSONArray("insulationClass").getString(0).length() < 2)
                iClassValue = String.format("%02x", new BigInteger(1, tags.getJSONArray("insulationClass").getString(0).getBytes("UTF8")));

            String data;
            // This reads the shared data directly, so a missing fwVersion throws and is reported,
            // rather than falling back to 99 as getCompatibilityLevel does.
            int tier = globalVariables.getVersionTier(globalVariables.getJsonData().getString("fwVersion"));
            if(tier == 0 || tier == 1 || tier == 2){
                data = globalVariables.getCommandCode("sendMotorData1", fwVersion) + sf + ef + fc + frq + iin + poles  + power + pf + iClassValue + vol + fVSD;
            } else{
                // Other tiers leave frequency, poles and fedByInverter out of packet 1;
                // sendMotorData3 carries those instead.
                data = globalVariables.getCommandCode("sendMotorData1", fwVersion) +sf+ef+fc+ iin+ power+pf+iClassValue+vol;
            }

            byte[] motorData1 = hexToBytes(data);
            Log.d("MotorData1: ", data);

            writeCharacteristic.setValue(motorData1);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        }catch (Exception e){
            globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
        }
    }
    /**
     * Sends the six BPF and BSF tags, each multiplied by 1000 and truncated to at least four hex
     * digits, so 3.5 gives 3500, "0dac". Any missing or non-numeric tag, such as "-", throws and
     * the packet is not written.
     */
    public void sendMotorData2(){
        try{
            JSONObject tags = assetJson.getJSONObject("tags");

            String bpfIF = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("BPFIf").getString(0))*1000));
            String bpfIR = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("BPFIr").getString(0))*1000));
            String bpfOF = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("BPFOf").getString(0))*1000));
            String bpfOR = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("BPFOr").getString(0))*1000));
            String bsfF = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("BSFf").getString(0))*1000));
            String bsfR = String.format("%04x", (int)(Double.parseDouble(tags.getJSONArray("BSFr").getString(0))*1000));

            String data = globalVariables.getCommandCode("sendMotorData2", fwVersion)+bpfIF+bpfIR+bpfOF+bpfOR+bsfF+bsfR;
            byte[] motorData2 = hexToBytes(data);
            Log.d("MotorData2: ", data);

            writeCharacteristic.setValue(motorData2);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        }catch (Exception e){
            globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
        }
    }
    /**
     * Unlike packet 1, frequency and poles must be whole numbers here, because Integer.parseInt
     * rejects "60.0". Speed and maxSpeed become four hex digits, so 1750 gives "06d6", and a
     * maxSpeed of "-" repeats the speed.
     */
    public void sendMotorData3(){
        try{
            JSONObject tags = assetJson.getJSONObject("tags");

            String freq = String.format("%02x", Integer.parseInt(tags.getJSONArray("frequency").getString(0)));
            String poles = String.format("%02x", Integer.parseInt(tags.getJSONArray("poles").getString(0)));
            String rpm = String.format("%04x", Integer.parseInt(tags.getJSONArray("speed").getString(0)));
            String mRpm = tags.getJSONArray("maxSpeed").getString(0).equals("-") ? rpm:String.format("%04x", Integer.parseInt(tags.getJSONArray("maxSpeed").getString(0)));

            String line = tags.getJSONArray("line").getString(0);
            String lineValue;

            // Only these two line values send 01; every other value, including one that is missing
            // from this list, sends 00.
            if(line.equals("SYNCHRONOUS") || line.equals("WMAGNET"))
                lineValue = "01";
            else
                lineValue = "00";

            String VSDF = String.format("%02x", (int)(Double.parseDouble(tags.getJSONArray("fedByInverter").getString(0))));
            String data = globalVariables.getCommandCode("sendMotorData3", fwVersion)+freq+poles+rpm+mRpm+ lineValue +VSDF;
            byte[] motorData3 = hexToBytes(data);
            Log.d("MotorData3: ", data);

            writeCharacteristic.setValue(motorData3);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        }catch (Exception e){
            globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
        }
    }
    /**
     * Reads the asset serial as a decimal number and sends its minimal bytes after a one-byte
     * length, so "1234567890" gives hex 499602d2 with length "04". A missing or "-" serial becomes
     * zero and is sent as length 01 and byte 00. A non-numeric serial throws and is reported
     * without writing.
     */
    public void sendSerialNumber(){
        try{
            String serialNumber = "0000000000";
            if(!assetJson.getJSONObject("tags").isNull("serialNumber"))
                serialNumber = assetJson.getJSONObject("tags").getJSONArray("serialNumber").getString(0);

            if(serialNumber.equals("-"))
                serialNumber = "0000000000";

            String equipmentDescription = Long.toHexString(new Long(serialNumber));
            if(equipmentDescription.length() % 2 != 0)
                equipmentDescription  = "0" + equipmentDescription ;

            int size = equipmentDescription.length()/2;

            String sizeString = String.format("%02x",size);

            String data = globalVariables.getCommandCode("sendSerialNumber", fwVersion) + sizeString + equipmentDescription;

            byte[] fixedSize = hexToBytes(data);
            writeCharacteristic.setValue(fixedSize);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }catch (Exception e){
            globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
        }
    }
    /**
     * Sends the UTF-8 bytes of the device name after a one-byte length, so "Pump" gives "50756d70"
     * with length "04". The odd-length padding matters only when the first byte is below 0x10,
     * since %x drops that leading zero.
     */
    public void sendNickname(){
        try{
            String nickname = deviceJson.getJSONObject("device").getString("name");
            String nicknameHex = String.format("%x", new BigInteger(1, nickname.getBytes("UTF8")));

            if(nicknameHex.length() % 2 != 0)
                nicknameHex = "0" + nicknameHex;

            int nicknameSize = nicknameHex.length()/2;
            String data = globalVariables.getCommandCode("sendNickname", fwVersion) + String.format("%02x", nicknameSize) + nicknameHex;
            byte[] nicknameSend = hexToBytes(data);

            writeCharacteristic.setValue(nicknameSend);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            Thread.sleep(100);
        }catch (Exception e){
            globalVariables.reportError(send_wegnology_motorscan.this, e.toString());
        }
    }
    /**
     * The token is appended as is, so it must be an even-length hex string for hexToBytes to
     * convert it.
     */
    public void sendRandomToken(String token){
        String data = globalVariables.getCommandCode("sendRandomToken", fwVersion)+token;
        byte[] randomToken = hexToBytes(data);
        writeCharacteristic.setValue(randomToken);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
    }
    /**
     * Each entry is a one-byte index followed by the list item exactly as stored, in the same slot
     * that the FFFF padding fills. With eight items, pos 0 sends indices 00 to 05, and pos 6 sends
     * 06 and 07 with items, then 08 to 0b as FFFF. The two calls together cover at most twelve
     * items.
     */
    public void sendSchedule(int pos){
        ArrayList<String> wList = globalVariables.getStringList();
        String data = globalVariables.getCommandCode("sendSchedule", fwVersion);
        String index;

        // six indexed entries per packet, missing ones padded with FFFF
        for(int i = 0; i < 6; i++){
            index = String.format("%02x", i + pos);
            if(i + pos < wList.size()){
                data += index + wList.get(i + pos);
            }else{
                data += index + "FFFF";
            }
        }

        byte[] weeklySchedule = hexToBytes(data);

        writeCharacteristic.setValue(weeklySchedule);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Sends the current GMT time as hour, minute, second, day, month, two-digit year and weekday.
     * Each value's two decimal digits are written straight into a byte, so hour 14 becomes 0x14
     * rather than 0x0e.
     */
    public void sendUtcDate() {
        Date now = new Date();
        SimpleDateFormat newDf = new SimpleDateFormat("yy");
        newDf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String year = newDf.format(now);
        newDf = new SimpleDateFormat("MM");
        newDf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String month = newDf.format(now);
        newDf = new SimpleDateFormat("dd");
        newDf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String day = newDf.format(now);
        newDf = new SimpleDateFormat("HH");
        newDf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String hour = newDf.format(now);
        newDf = new SimpleDateFormat("mm");
        newDf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String minute = newDf.format(now);
        newDf = new SimpleDateFormat("ss");
        newDf.setTimeZone(TimeZone.getTimeZone("gmt"));
        String second = newDf.format(now);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("gmt"));
        calendar.setTime(now);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

        // Monday = 1 ... Sunday = 7
        if (dayOfWeek == 1){
            dayOfWeek = 7;
        }else{
            // Calendar gives MONDAY as 2, which becomes 1, and SUNDAY as 1, which the branch above
            // turns into 7. The "0" prefix then makes the weekday a full byte.
            dayOfWeek = --dayOfWeek;
        }
        String data = globalVariables.getCommandCode("sendUTCDate", fwVersion)+hour+minute+second+day+month+year+"0"+Integer.toString(dayOfWeek);
        byte[] date = hexToBytes(data);

        writeCharacteristic.setValue(date);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Without an isReplace key in the shared data, this goes back to generic_name. With one, it
     * opens select_bearing, and tiers 0 to 2 also store fromReplace = "ok". Any exception falls
     * back to generic_name.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        try {
            if (!globalVariables.getJsonData().has("isReplace")) {
                i = new Intent(send_wegnology_motorscan.this, generic_name.class);
            } else {
                try {
                    int compLevel = globalVariables.getVersionTier(globalVariables.getJsonData().getString("fwVersion"));
                    if (compLevel == 0 || compLevel == 1 || compLevel == 2) {
                        globalVariables.putString("fromReplace", "ok");
                        i = new Intent(send_wegnology_motorscan.this, select_bearing.class);
                    } else {
                        i = new Intent(send_wegnology_motorscan.this, select_bearing.class);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            startActivity(i);
        } catch (Exception e){
            i = new Intent(send_wegnology_motorscan.this, generic_name.class);
            startActivity(i);
            e.printStackTrace();
        }
    }
    /**
     * Binds the bluetooth service, whose onServiceConnected starts the first connection. The
     * receiver is registered in onResume, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_wegnology_motorscan);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) + "</font>"));

        API.initialize(this);
        donutProgress = (DonutProgress) findViewById(R.id.donut_progress);
        donutProgress.setDonut_progress("0");
        donutProgress.setText(getString(R.string.syncconfig_connecting));

        globalVariables = (global_variables) getApplication();

        Intent gattServiceIntent = new Intent(this, bluetooth.class);
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);
        configSent = false;
    }
    /**
     * Closes GATT, unbinds the service and stops the timers. configSent is set so a chain still in
     * progress cannot post again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(bluetoothService != null){
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
        }
        unbindService(serviceConnection);

        bluetoothDisconnected = true;

        if(connectTimer != null){
            connectTimer.cancel();
            connectTimer = null;
        }

        if(notifyTimer != null){
            notifyTimer.cancel();
            notifyTimer = null;
        }

        configSent = true;
    }
    /**
     * The action-bar home arrow behaves the same as the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }
    /**
     * Resets the per-run counters, reloads the shared data, starts the 60-second lost-Bluetooth
     * timer and reconnects if the service is already bound. When the service is not bound yet,
     * onServiceConnected makes the connection instead.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, gattIntentFilter());

        scheduleCount = 0;
        configSent = false;

        deviceJson = globalVariables.getJsonData();
        try {
            // A missing asset or deviceAddress is swallowed and leaves the earlier values in
            // place; later steps that read them then fail and report.
            assetJson = deviceJson.getJSONObject("asset");
            deviceAddress = deviceJson.getString("deviceAddress");
        } catch (JSONException ignored) {

        }

        connectTimer = new Timer();
        createLostBluetoothTask();
        connectTimer.schedule(lostBluetoothTask, 60000, 60000);

        if (bluetoothService != null && deviceAddress != null) {
            final boolean result = bluetoothService.connect(deviceAddress);
            Log.d("connection", "Connect request result=" + result);
        }

        donutProgress.setDonut_progress("30");
        donutProgress.setText(getString(R.string.syncconfig_connecting));
    }
    /**
     * Closes GATT and unregisters the receiver so no step runs while the activity is stopped.
     * configSent is reset in onResume, so the configuration is posted again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        if(bluetoothService != null){
            bluetoothDisconnected = true;
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            LocalBroadcastManager.getInstance(send_wegnology_motorscan.this).unregisterReceiver(gattReceiver);
        }

        if(connectTimer != null){
            connectTimer.cancel();
            connectTimer = null;
        }

        if(notifyTimer != null){
            notifyTimer.cancel();
            notifyTimer = null;
        }

        configSent = true;
    }
}
