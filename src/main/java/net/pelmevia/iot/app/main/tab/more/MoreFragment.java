/*
 * Runs the per-device "more" menu: it builds the menu rows from the stored device JSON, then
 * carries each chosen action through a chain of Bluetooth GATT writes, broadcast replies and REST
 * calls. A row click sets one mode flag and starts the chain. Each command is written to the write
 * characteristic, the bluetooth service answers with a local broadcast that gattReceiver
 * dispatches by its extra, and whichever flag is set picks the next command or API call. The
 * gateway and reset chains pass through a random-token handshake before fetchDevice looks up the
 * server record by serial number, and sendDeviceTags or saveDeviceAndNavigate finish the work. The
 * bluetooth service and device data are shared with other screens through global_variables; the
 * service is handed over before another activity starts and is released in onPause and onDestroy.
 */
package net.pelmevia.iot.app.main.tab.more;

import android.Manifest;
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.update_config;
import net.pelmevia.iot.app.generic_configuration.generic_update;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.device.DeviceStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.gearbox_update;
import net.pelmevia.iot.app.wegnology.gearbox.more.wegnology_gearbox_adjust_temperature;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * State lives in fields rather than being passed between steps. The mode flags chosen by a click
 * are read again by later asynchronous callbacks in fetchDevice, sendDeviceTags and gattReceiver.
 * So a new menu action must clear every flag it does not own, as each click branch does, or an
 * older flag would fire alongside it.
 */
public class MoreFragment extends Fragment {

    ListView listView;
    public ProgressBar progressBar;
    TextView statusText;
    global_variables globals;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * ping and lost-connection timer tasks post through it, so their dialog and GATT work leave
     * the Timer's own background thread.
     */
    final Handler handler = new Handler();
    /**
     * Set true only when onCreateView adopts a service handed over through globals and registers
     * gattReceiver. onDestroy and the lost-connection dialog unregister only while it is set,
     * whereas the error and reset paths unregister without checking and then just set it false.
     */
    boolean bluetoothBound;
    /**
     * Stays null until findCharacteristics matches its UUID in the discovered services.
     */
    BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Null until services are discovered. The reset and gateway actions test it to choose between
     * writing a command at once and binding and connecting first; every command write goes through
     * it.
     */
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * True while a known device is being reconnected (service reused in onCreateView, or
     * onResume). onNotification then only clears it and hides the spinner instead of starting the
     * token handshake. showResetDialog sets it false before connecting so that the next
     * notification does start the handshake.
     */
    boolean connecting = false;
    /**
     * Taken from globals.getJsonData() in onCreateView and read for deviceType, deviceAddress,
     * deviceId, fwVersion, mode and deviceRecipe. The fragment writes numberFw and mode back into
     * it to change what the menu adapter is built with.
     */
    JSONObject deviceInfo;
    /**
     * Server record of the sensor, taken as the first item of the serial-number lookup in
     * fetchDevice. It is null until a lookup finds one, and saveDeviceAndNavigate and the reset
     * reply handler read it.
     */
    JSONObject device;
    String deviceAddress;
    public bluetooth bluetoothService;
    String deviceType;
    /**
     * Both coordinates stay 0 until locationListener receives a fix. The geoMode branch of
     * fetchDevice formats them into the geolocation tag.
     */
    public double latitude = 0d;
    public double longitude= 0d;
    /**
     * Watchdog for the reset action. showResetDialog schedules lostConnectionTask on it when no
     * write characteristic exists yet, and the reset, not-found, pause and destroy paths cancel
     * it.
     */
    Timer connectTimer;
    TimerTask lostConnectionTask;

    /**
     * Action flags read by the asynchronous callbacks. Each menu click sets one of gatewayMode,
     * geoMode, pendingUpdate, editMode or navigateToAdjust and clears the others; showResetDialog
     * sets resetMode. upgradeMode is handled apart: onCreateView clears it and the firmware
     * confirmation sets it.
     */
    boolean upgradeMode;
    boolean resetMode;
    boolean readMode;
    boolean geoMode;
    boolean gatewayMode;
    boolean editMode;
    boolean navigateToAdjust;
    boolean pendingUpdate;

    public LocationManager locationManager;
    public LocationListener locationListener;

    /**
     * Periodic firmware-version ping. It is started in onCreateView only for a reused service and
     * is cancelled on disconnect, pause, destroy, reset and lookup failure.
     */
    Timer pingTimer;
    TimerTask pingTask;
    /**
     * Counts GATT disconnects since the last row click and is shown in the status text. After two
     * drops, for example, the text reads the connecting string followed by " (2)". onItemClick
     * sets it back to 0.
     */
    int reconnectCount = 0;

    /**
     * Bound from onCreateView, from the gateway confirmation and from showResetDialog. Once bound,
     * it takes the service instance and asks it to connect to deviceAddress; connection progress
     * then arrives through gattReceiver.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder is cast to LocalBinder to reach the service object. This replaces any
            // instance adopted earlier from globals.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) iBinder).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
            }
            // The connect request is made even when initialize reports failure; that failure is
            // only logged.
            bluetoothService.connect(deviceAddress); //Try to connect on service
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so that the null checks elsewhere skip service calls after the process
            // hosting the service goes away.
            bluetoothService = null;
        }
    };

    /**
     * Handles the five actions listed in createIntentFilter. Connection state changes rebuild the
     * link, service discovery fills the characteristics, and ACTION_DATA_AVAILABLE replies move
     * the current action's protocol forward by which extra they carry.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // A connection alone triggers nothing. Work starts only after
            // ACTION_GATT_SERVICES_DISCOVERED fills the characteristics.
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // On a drop, the ping is stopped, the old GATT is closed and a new connect is
                // issued. The whole sequence sits in one try block, so a failure part-way (for
                // example getString on a detached fragment) is printed and skips the remaining
                // steps.
                reconnectCount++;
                if (pingTimer != null) {
                    pingTimer.cancel();
                    pingTimer = null;
                }
                try {
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }
                    // Unregistering before registering keeps gattReceiver from being added a
                    // second time to LocalBroadcastManager.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createIntentFilter());
                    bluetoothService.connect(deviceAddress);
                    String status = getString(R.string.connecting) + " (" + reconnectCount + ")";
                    statusText.setText(status);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Replaces writeCharacteristic and notifyCharacteristic with the ones from the
                // newly discovered services.
                findCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // Only the first present extra is handled, checked in this order: deviceId,
                // sendChangeMode, recievedResetDevice, randomToken, sendAllMeasuresOk,
                // recievedRandomToken.
                if(intent.getStringExtra("deviceId")!=null){
                    Log.d("DataRecieved", "DataRecievedMore: "+intent.getStringExtra("deviceId"));
                    try {
                        // The deviceId reply ends the handshake. Reset and gateway actions both
                        // continue with the server lookup; the serial number comes from
                        // deviceInfo, not from the reply.
                        if(resetMode) {
                            statusText.setText(R.string.more_upgrade_firmware_sending_portal);
                            fetchDevice(deviceInfo.getString("deviceId"));
                        }
                        else if(gatewayMode) fetchDevice(deviceInfo.getString("deviceId"));
                    }catch (Exception e) {
                        e.printStackTrace();
                        globals.reportError(getContext(), e.toString());
                    }
                }else if(intent.getStringExtra("sendChangeMode")!=null){
                    // The device confirmed the mode change that sendDeviceTags wrote with the "01"
                    // suffix during the gateway action.
                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                    alert.setTitle(getString(R.string.more_success));
                    alert.setMessage(getString(R.string.more_gateway_mode_turned_off));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressBar.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            dialog.dismiss();
                            try{
                                // Marks the device as out of gateway mode and rebuilds the list.
                                // fillMenuItems with mode 0 then gives six or seven entries
                                // instead of the three used while mode is "1".
                                deviceInfo.put("mode", "0");
                                ArrayList<String> items = new ArrayList<String>();
                                fillMenuItems(items, 0);
                                MoreCellAdapter adapter = new MoreCellAdapter(getActivity(), items, globals.getVersionTier(deviceInfo.getString("fwVersion")), deviceInfo.getString("mode"), deviceType);
                                listView.setAdapter(adapter);
                            }catch(Exception e){
                                e.printStackTrace();
                                globals.reportError(getContext(), e.toString());
                            }
                        }

                    });
                    AlertDialog dialog = alert.create();
                    dialog.show();
                }else if(intent.getStringExtra("recievedResetDevice")!=null){
                    // Last step of the reset chain. Local measures and the device entry are
                    // deleted only when fetchDevice found a server record; the key used for
                    // deletion is the deviceId held in deviceInfo.
                    MeasureStore measureStore =  new MeasureStore(getActivity());
                    DeviceStore deviceStore =  new DeviceStore(getActivity());
                    try {
                        if (device != null) {
                            Log.e("DELETAR", "DEVICEID: " + deviceInfo.getString("deviceId"));
                            measureStore.deleteMeasuresByType(deviceInfo.getString("deviceId"), "Measure");
                            deviceStore.deleteDevice(deviceInfo.getString("deviceId"));
                        } else {
                            Log.e("DELETAR", "DEVICE NULL: ");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                        // After deletion the link is torn down, both timers are cancelled and the
                        // connect screen opens. The reset device is no longer usable from this
                        // menu.
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        bluetoothBound = false;
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                        if (pingTimer != null) {
                            pingTimer.cancel();
                            pingTimer = null;
                        }
                        progressBar.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        Intent bIntent = new Intent(getContext(), connect.class);
                        startActivity(bIntent);
                }else if(intent.getStringExtra("randomToken")!=null){
                        // Handshake reply. The device's random token is appended to
                        // globals.getNativeValue(), the result is hashed with md5Hex, and the hash
                        // is sent back through sendRandomToken.
                        String value = globals.getNativeValue()+intent.getStringExtra("randomToken");
                        String md5 = globals.md5Hex(value); //Random Token
                        sendRandomToken(md5);
                }else if(intent.getStringExtra("sendAllMeasuresOk")!=null){
                    // The device acknowledged sendAllMeasuresOk, so the reset command follows.
                    // data starts as an empty array, so if fwVersion cannot be read a zero-length
                    // value is written.
                    byte[] data = new byte[0];
                    try {
                        String command;
                        if(deviceType.equals("MCS001")) {
                            command = globals.getCommandCode("sendResetDevice", globals.getJsonData().getString("fwVersion"));
                        } else if(deviceType.equals("MCS005")) {
                            command = globals.getGearboxCommandCode("sendResetDevice", "");
                        } else {
                            command = globals.getShortCommandCode("sendResetDevice", globals.getJsonData().getString("fwVersion"));
                        }
                        data = hexToBytes(command);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    writeCharacteristic.setValue(data);
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                }else if(intent.getStringExtra("recievedRandomToken")!=null){
                        // The token was accepted, so the device is asked for its id. The deviceId
                        // reply then reaches the first branch of this dispatch.
                        statusText.setText(getString(R.string.more_sending_sensor));
                        byte[] data = new byte[0];
                        try {
                            String code;
                            if(deviceType.equals("MCS001")) {
                                code = globals.getCommandCode("getDeviceId", globals.getJsonData().getString("fwVersion"));
                            } else if(deviceType.equals("MCS005")) {
                                code = globals.getGearboxCommandCode("getDeviceId", "");
                            } else {
                                code = globals.getShortCommandCode("getDeviceId", globals.getJsonData().getString("fwVersion"));
                            }

                            data = hexToBytes(code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        writeCharacteristic.setValue(data);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                    // Sent once notifications are enabled. onNotification decides whether to start
                    // the handshake or just finish a reconnect.
                    onNotification();
            }
        }
    };

    /**
     * Scans every characteristic of every discovered service. A null list returns early and leaves
     * both fields as they were; if several characteristics match a UUID, the last one wins.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        for (BluetoothGattService gattService : gattServices) {
            final List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic characteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<>();
                final String uuid = characteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                int charaProp = characteristic.getProperties();
                // UUID.equals compares the parsed 128-bit values, so the upper-case letters in the
                // second literal do not affect matching.
                if (characteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = characteristic;
                    globals.handleCharacteristic(characteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (characteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    // Besides being stored, the notify characteristic is given to globals and has
                    // notifications turned on through the service. This is what lets the device's
                    // replies reach gattReceiver.
                    notifyCharacteristic = characteristic;
                    globals.handleCharacteristicWrite(characteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first. "0A1f" gives {0x0A, 0x1F}:
     * 0<<4 + 10 = 10 and 1<<4 + 15 = 31. Character.digit returns -1 for a non-hex character, and
     * that -1 enters the sum unchanged.
     */
    public static byte[] hexToBytes(String hex) {
        int len = hex.length();
        byte[] b = new byte[len / 2];
        // An odd-length string makes charAt(i + 1) throw StringIndexOutOfBoundsException on the
        // last digit. A null string fails at hex.length().
        for (int i = 0; i < len; i += 2) {
            b[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i + 1), 16));
        }
        return b;
    }

    /**
     * The action names must match the ones gattReceiver compares against; an action missing here
     * is never delivered to it.
     */
    private static IntentFilter createIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }

    /**
     * Leaving the screen drops the GATT link and the receiver but keeps the bound service and the
     * bluetoothService reference, so onResume can reconnect.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(bluetoothService!=null){
            Log.e("ONPAUSE", "ONPAUSE");
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            // The unregister is wrapped because the receiver may already have been removed by an
            // error path or a navigation hand-off.
            try{
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        if(connectTimer!=null){
            connectTimer.cancel();
            connectTimer = null;
        }
        if (pingTimer != null) {
            pingTimer.cancel();
            pingTimer = null;
        }
    }

    /**
     * Runs after onCreateView as well as on return from another screen. It reconnects only when a
     * service reference exists.
     */
    @Override
    public void onResume(){
        super.onResume();
        if(bluetoothService!=null){
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createIntentFilter());
            // Setting connecting first makes the next NOTIFICATIONS_AVAILABLE just hide the
            // spinner, instead of starting a token handshake no action asked for.
            connecting = true;
            bluetoothService.connect(deviceAddress);
        }
    }

    /**
     * Compares dot-separated numeric versions segment by segment and returns -1, 0 or 1. "1.2.3"
     * against "1.10" gives -1 because 2 < 10; "1.2" against "1.2.0" gives 0 because a missing
     * segment counts only when it is non-zero.
     */
    public int compareVersions(String version1, String version2) {
        String[] oldParts = version1.split("\\.");
        String[] newParts = version2.split("\\.");

        // Compare each segment of version
        for (int i = 0; i < oldParts.length || i < newParts.length; i++) {
            if (i < oldParts.length && i < newParts.length) {
                // A non-numeric segment throws NumberFormatException. So does an empty string,
                // whose split yields one empty segment.
                int oldVersionPart = Integer.parseInt(oldParts[i]);
                int newVersionPart = Integer.parseInt(newParts[i]);
                if (oldVersionPart < newVersionPart) {
                    return -1; // old version is older
                } else if (oldVersionPart > newVersionPart) {
                    return 1; // old version is newer
                }
            } else if (i < oldParts.length) {
                // Old version has more parts; a non-zero extra part makes it newer
                if (Integer.parseInt(oldParts[i]) != 0) {
                    return 1; // old version is newer
                }
            } else if (i < newParts.length) {
                // New version has more parts; a non-zero extra part makes it newer
                if (Integer.parseInt(newParts[i]) != 0) {
                    return -1; // new version is newer
                }
            }
        }
        return 0;// versions are equal
    }

    /**
     * Second step of the firmware update, reached from checkFirmwareUpdate in upgradeMode. The API
     * verifies the file's checksum, and a 200 result stores the returned data as "newFirmware" and
     * continues to fetchDevice.
     */
    public void downloadFirmware(String firmwareUrl, String md5sum){
        // The request is made only when globals.checkTokenExpired returns true. Otherwise no
        // callback ever runs and the spinner stays as it is.
        if(globals.checkTokenExpired(getContext())) {
            API.getInstance().verifyMd5Checksum(firmwareUrl, md5sum, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        int resultCode = result.getInt("statusCode");
                        if (resultCode == 200) {
                            String newFirmware = result.getString("data");
                            globals.putString("newFirmware", newFirmware);
                            // With pendingUpdate set by the firmware row, this lookup continues
                            // into saveDeviceAndNavigate and the update screen.
                            fetchDevice(deviceInfo.getString("deviceId"));
                        } else if (resultCode == 401) {
                            showTokenExpired();
                        } else {
                            String errorMessage = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showErrorDialog(getContext(), errorMessage);
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        globals.reportError(getContext(), e.toString());
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Asks the API for the latest firmware of a recipe and compares its version with the device's.
     * Called from onCreateView, where it only flags an available update, and from the update
     * confirmation, where upgradeMode makes it start the download. Statuses other than 200 are not
     * handled.
     */
    public void checkFirmwareUpdate() {
            try {
                String recipe = deviceInfo.getString("deviceRecipe");
                String recipeName = recipe;
                // The support check comes first, so a user who is both support and admin gets the
                // DEV recipe. A regular user with deviceType "MCS002" and recipe R gets R; an
                // admin gets "MCS002-BETA".
                if (globals.isSupportUser(getContext())) {
                    recipeName = deviceType + "-DEV";
                } else if (globals.isAdminUser(getContext())) {
                    recipeName = deviceType + "-BETA";
                }
                API.getInstance().getLatestFirmware(recipeName, new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            int resultCode = result.getInt("statusCode");
                            if (resultCode == 200) {
                                System.out.println(result.getJSONObject("data"));
                                JSONObject fields = result.getJSONObject("data");
                                String oldVersion = deviceInfo.getString("fwVersion");
                                // A version field holding the text "null" leaves "0.0.0". That can
                                // never compare newer than a real version, so no update is
                                // offered.
                                String newVersion = "0.0.0";
                                if (!fields.getJSONObject("metadata").getJSONObject("Metadata").getString("version").equals("null"))
                                    newVersion = fields.getJSONObject("metadata").getJSONObject("Metadata").getString("version");
                                int result1 = compareVersions(oldVersion, newVersion);

                                // An update is offered only when the server version is newer and
                                // the device is not on "1.0.0". For example, "2.1.0" on the device
                                // against "2.2" on the server gives -1 and qualifies.
                                if (result1 == -1 && !oldVersion.equals("1.0.0")) {
                                    if (upgradeMode) {
                                        // Only versions that globals.isOlderThan21 accepts are
                                        // downloaded; any other version shows the compatibility
                                        // error instead.
                                        if(globals.isOlderThan21(newVersion)) {
                                            globals.putString("newFwVersion", newVersion);
                                            downloadFirmware(fields.getString("value"), fields.getJSONObject("metadata").getJSONObject("Metadata").getString("checksum"));
                                        }else{
                                            globals.showErrorDialog(getContext(), getString(R.string.synchronize_error_compatibility));
                                        }
                                    } else {
                                        // Outside upgradeMode the update is only advertised:
                                        // numberFw becomes "1" and the list is rebuilt so the
                                        // adapter sees it.
                                        deviceInfo.put("numberFw", "1"); //There are new firmware
                                        ArrayList<String> items = new ArrayList<String>();
                                        fillMenuItems(items, deviceInfo.getInt("mode"));
                                        MoreCellAdapter adapter = new MoreCellAdapter(getActivity(), items, globals.getVersionTier(deviceInfo.getString("fwVersion")), deviceInfo.getString("mode"), deviceType);
                                        listView.setAdapter(adapter);
                                    }
                                } else if (upgradeMode) {
                                    globals.showErrorDialog(getContext(), getString(R.string.more_firmware_ok));
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                }
                            }
                        } catch (Exception e) {
                            globals.reportError(getContext(), e.toString());
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                globals.reportError(getContext(), e.toString());
                e.printStackTrace();
            }
    }

    // Adds one placeholder entry per menu row
    public ArrayList<String> fillMenuItems(ArrayList<String> items, int mode){
        // Entry counts, including the final entry added after the branches: MCS001 tier 0 or 1
        // gives 6; tier 2 gives 7; other tiers give 7 when mode is not 1 and 3 when it is. Other
        // device types give 7, or 3 in mode 1. The click handler's positions 1 to 6 depend on
        // these counts.
        try {
            if (deviceType.equals("MCS001")) {
                int version = globals.getVersionTier(deviceInfo.getString("fwVersion"));
                if (version == 0 || version == 1) {
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                } else if (version == 2) {
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                } else if (mode != 1) {
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                    items.add("");
                } else {
                    items.add("");
                    items.add("");
                }
            } else if (mode != 1) {
                items.add("");
                items.add("");
                items.add("");
                items.add("");
                items.add("");
                items.add("");
            } else {
                items.add("");
                items.add("");
            }
            // Runs after every branch. If fwVersion is missing, the exception skips it and a
            // shorter list is returned after the error is reported.
            items.add("");
        } catch (Exception e) {
            globals.reportError(getContext(), e.toString());
        }
        return items;
    }

    /**
     * Opens the token handshake. The device's reply carries the randomToken extra, which
     * gattReceiver hashes and returns. A JSON failure leaves data empty and a zero-length value is
     * written.
     */
    public void requestRandomToken(){
        byte[] data = new byte[0];
        try {
            String code;
            if(deviceType.equals("MCS001")) {
                code = globals.getCommandCode("getRandomToken", globals.getJsonData().getString("fwVersion"));
            } else if(deviceType.equals("MCS005")) {
                code = globals.getGearboxCommandCode("getRandomToken", "");
            } else {
                code = globals.getShortCommandCode("getRandomToken", globals.getJsonData().getString("fwVersion"));
            }
            data = hexToBytes(code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        writeCharacteristic.setValue(data);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks the sensor up on the server by the serialNumber tag and finishes the action chosen by
     * the flags. Reset and gateway arrive here after the handshake, geo after a location fix, edit
     * and adjust straight from a click, and firmware after downloadFirmware.
     */
    public void fetchDevice(String serialNumber) {
        if(globals.checkTokenExpired(getContext())){
            API.getInstance().getDevicesByTag("serialNumber", serialNumber, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        int resultCode = result.getInt("statusCode");
                        if (resultCode == 200) {
                            // A count of 0 means the logged-in user cannot see this serial number.
                            // The reset flow still continues on the device alone; every other
                            // action stops with a permission error.
                            if(result.getJSONObject("data").getJSONObject("devices").getInt("count")!=0) {
                                device = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                                globals.putObject("device", device);
                                // The firmware update chain continues with the parent record, and
                                // the update screen is chosen in saveDeviceAndNavigate.
                                if(pendingUpdate) {
                                    saveDeviceAndNavigate(device.getString("parentId"));
                                }
                                // The service is handed to globals and this fragment's reference
                                // is cleared, so the temperature screen owns the connection and
                                // onPause here does not disconnect it.
                                if(navigateToAdjust) {
                                    globals.setBluetoothDevice(bluetoothService);
                                    bluetoothService = null;
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    Intent i;
                                    if(deviceType.equals("MCS005")) {
                                        i = new Intent(getContext(), wegnology_gearbox_adjust_temperature.class);
                                    } else {
                                        i = new Intent(getContext(), adjust_temperature.class);
                                    }
                                    startActivity(i);
                                }
                                // Reset first disables the server record by setting enabled to
                                // "false" on the device's own id. sendDeviceTags then writes
                                // sendAllMeasuresOk to the device.
                                if(resetMode) {
                                    statusText.setText(getString(R.string.more_sending));
                                    JSONObject resetFields = new JSONObject();
                                    JSONObject body = new JSONObject();
                                    resetFields.put("enabled", "false");
                                    body.put("tags", resetFields);
                                    String id = device.getString("id");
                                    sendDeviceTags(body, id);
                                }
                                // The geolocation tag is written to the parent record
                                // ("parentId"), not to the sensor's own id used by reset and
                                // gateway.
                                if(geoMode) {

                                    JSONObject body = new JSONObject();
                                    JSONObject changedFields = new JSONObject();
                                    // Locale.US keeps a dot as the decimal separator, so the comma
                                    // remains the only separator. Latitude -23.5 and longitude
                                    // -46.6 give "-23.50000000,-46.60000000".
                                    String location = String.format(Locale.US, "%.8f", latitude)+","+String.format(Locale.US, "%.8f", longitude);
                                    changedFields.put("geolocation", location);
                                    body.put("tags", changedFields);
                                    String id = device.getString("parentId");
                                    sendDeviceTags(body, id);
                                }
                                // Edit mode needs the parent record to fill the asset editing
                                // screen.
                                if(editMode) {
                                    saveDeviceAndNavigate(device.getString("parentId"));
                                }
                                // The three device-type branches run the same steps. The tag
                                // update goes out only while deviceInfo still has mode "1";
                                // sendDeviceTags then writes the mode change to the device.
                                if(gatewayMode) {
                                    if(deviceType.equals("MCS001")) {
                                        // A return here leaves onResult entirely, so later flag
                                        // checks do not run.
                                        if(!deviceInfo.getString("mode").equals("1")) return;
                                        if(!gatewayMode) return; //Evitar poder enviar a qualquer momento
                                        progressBar.setVisibility(View.VISIBLE);
                                        try {
                                            JSONObject body = new JSONObject();
                                            JSONObject changedFields = new JSONObject();
                                            changedFields.put("deviceMode", "STANDARD");
                                            body.put("tags", changedFields);
                                            String id = device.getString("id");
                                            sendDeviceTags(body, id);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else if(deviceType.equals("MCS005")) {
                                        if(!deviceInfo.getString("mode").equals("1")) return;
                                        if(!gatewayMode) return;
                                        progressBar.setVisibility(View.VISIBLE);
                                        try {
                                            JSONObject body = new JSONObject();
                                            JSONObject changedFields = new JSONObject();
                                            changedFields.put("deviceMode", "STANDARD");
                                            body.put("tags", changedFields);
                                            String id = device.getString("id");
                                            sendDeviceTags(body, id);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        if(!deviceInfo.getString("mode").equals("1")) return;
                                        if(!gatewayMode) return; //Evitar poder enviar a qualquer momento
                                        progressBar.setVisibility(View.VISIBLE);
                                        try {
                                            JSONObject body = new JSONObject();
                                            JSONObject changedFields = new JSONObject();
                                            changedFields.put("deviceMode", "STANDARD");
                                            body.put("tags", changedFields);
                                            String id = device.getString("id");
                                            sendDeviceTags(body, id);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }else if(resetMode){
                                    if (deviceType.equals("MCS001")) {
                                        String fw = globals.getJsonData().getString("fwVersion");
                                        String a = String.format("%04x%04x%04x", 12960, 21060, 90);
                                        String command = globals.getCommandCode("sendAllMeasuresOk", fw) + a;
                                        byte[] data = hexToBytes(command);
                                        writeCharacteristic.setValue(data);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);
                                        try {
                                            // Each reset variant pauses the callback thread for
                                            // 100 ms after its write.
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else if (deviceType.equals("MCS005")) {
                                        String command = globals.getGearboxCommandCode("sendAllMeasuresOk", "") + String.format("%04x%04x%04x", 12960, 21060, 90);
                                        byte[] data = hexToBytes(command);
                                        writeCharacteristic.setValue(data);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        String command = globals.getShortCommandCode("sendAllMeasuresOk", globals.getJsonData().getString("fwVersion")) + String.format("%04x", 12960);
                                        byte[] data = hexToBytes(command);
                                        writeCharacteristic.setValue(data);
                                        bluetoothService.writeCharacteristic(writeCharacteristic);
                                        try {
                                            Thread.sleep(100);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                        }
                            } else{
                                // The error shows the serial number and the stored login, which
                                // falls back to "NOONE", before the link and timers are torn down.
                                SharedPreferences credentials = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
                                String login = credentials.getString("User", "NOONE");
                                globals.showErrorDialog(getContext(), getString(R.string.finish_error_permission)+" DeviceId: "+serialNumber+" Login: "+login);
                                try{
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                    bluetoothBound = false;
                                }catch (Exception e){
                                    Log.i("", "broadcastReceiver is already unregistered");
                                }
                                if (connectTimer != null) {
                                    connectTimer.cancel();
                                    connectTimer = null;
                                }
                                if (pingTimer != null) {
                                    pingTimer.cancel();
                                    pingTimer = null;
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                            }
                        }else if(resultCode == 401){
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            bluetoothBound = false;
                            showTokenExpired();
                        }else {
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            bluetoothBound = false;
                            String errorMessage = getString(R.string.error)+" "+result.getString("statusCode")+"-"+result.getString("function")+": "+getString(R.string.erroriot);
                            globals.showErrorDialog(getContext(), errorMessage);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        globals.reportError(getContext(), e.toString());
                    }
                }
            });
        }
    }

    /**
     * Fetches a record by id; the callers pass the sensor's parentId. editMode opens the asset
     * editor and pendingUpdate opens the update screen for the device type. Either way the record
     * and derived values are first stored in globals, then the Bluetooth link is released.
     */
    public void saveDeviceAndNavigate(String deviceId){
        API.getInstance().getDevice(deviceId, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    int resultCode = result.getInt("statusCode");
                    // When neither editMode nor pendingUpdate is set, a 200 result only hides the
                    // progress UI.
                    if (resultCode == 200) {
                        progressBar.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        // Each type builds a body from the sensor record with its own subscription
                        // type: default for MCS001, gearbox for MCS005, generic for the rest.
                        // plantId is then read from the fetched record's first tags.parentId
                        // entry.
                        if(editMode) {
                            Intent i;
                            JSONObject body, manualChanged;
                            if(deviceType.equals("MCS001")) {
                                body = new JSONObject();
                                manualChanged = new JSONObject();
                                // Up to the local declaration below, device still means the field,
                                // the sensor record from fetchDevice. From there on in this block
                                // it means the fetched parent record.
                                JSONObject tags = device.getJSONObject("tags");
                                body.put("name", device.getString("name"));
                                body.put("parentId", device.getString("parentId"));
                                manualChanged.put("position", "center");
                                // tags.serialNumber holds an array, and its first element is
                                // copied. The subscription_specialist tag is copied only when
                                // present and not JSON null.
                                manualChanged.put("serialNumber", tags.getJSONArray("serialNumber").getString(0));
                                if (!tags.isNull("subscription_specialist")) {
                                    manualChanged.put("subscription_specialist", tags.getJSONArray("subscription_specialist").getString(0));
                                }
                                body.put("tags", manualChanged);
                                globals.putObject("device", body);
                                JSONObject device = result.getJSONObject("data").getJSONObject("device");
                                JSONArray updatedChildPlants = device.getJSONObject("tags").getJSONArray("parentId");
                                String plantId = updatedChildPlants.getString(0);
                                globals.putString("plantId", plantId);
                                globals.putString("editDevice", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                globals.putString("subscriptionDeviceType", "sensor_motorscan_default");
                                if (bluetoothService != null) {
                                    // The link is closed only when connectionState equals 2, but
                                    // the reference, the globals copy and the receiver are dropped
                                    // in either case. In this MCS001 branch that cleanup runs only
                                    // when a service exists.
                                    if (bluetoothService.connectionState == 2) {
                                        bluetoothService.disconnect();
                                        bluetoothService.closeGatt();
                                    }
                                    bluetoothService = null;
                                    globals.setBluetoothDevice(null);
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    connecting = false;
                                }
                                i = new Intent(getContext(), wegnology_assets.class);
                            } else if(deviceType.equals("MCS005")) {
                                body = new JSONObject();
                                manualChanged = new JSONObject();
                                JSONObject tags = device.getJSONObject("tags");
                                body.put("name", device.getString("name"));
                                body.put("parentId", device.getString("parentId"));
                                body.put("attributes", device.getJSONArray("attributes"));
                                manualChanged.put("serialNumber", tags.getJSONArray("serialNumber").getString(0));
                                if (!tags.isNull("subscription_specialist")) {
                                    manualChanged.put("subscription_specialist", tags.getJSONArray("subscription_specialist").getString(0));
                                }
                                body.put("tags", manualChanged);
                                globals.putObject("device", body);
                                JSONObject device = result.getJSONObject("data").getJSONObject("device");
                                JSONArray updatedChildPlants = device.getJSONObject("tags").getJSONArray("parentId");
                                String plantId = updatedChildPlants.getString(0);
                                globals.putString("plantId", plantId);
                                globals.putString("editDevice", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                globals.putString("subscriptionDeviceType", "sensor_motorscan_gearbox");
                                if (bluetoothService != null && bluetoothService.connectionState == 2) {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                }
                                bluetoothService = null;
                                globals.setBluetoothDevice(null);
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                connecting = false;
                                i = new Intent(getContext(), wegnology_assets.class);
                            } else {
                                body = new JSONObject();
                                manualChanged = new JSONObject();
                                JSONObject tags = device.getJSONObject("tags");
                                body.put("name", device.getString("name"));
                                body.put("parentId", device.getString("parentId"));
                                if (tags.has("position")) manualChanged.put("position", tags.getJSONArray("position").getString(0));
                                body.put("tags", manualChanged);
                                body.put("attributes", device.getJSONArray("attributes"));
                                globals.putObject("device", body);
                                JSONObject device = result.getJSONObject("data").getJSONObject("device");
                                JSONArray updatedChildPlants = device.getJSONObject("tags").getJSONArray("parentId");
                                String plantId = updatedChildPlants.getString(0);
                                globals.putString("plantId", plantId);
                                globals.putString("editDevice", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                globals.putString("subscriptionDeviceType", "sensor_motorscan_generic");
                                if (bluetoothService != null && bluetoothService.connectionState == 2) {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                }
                                bluetoothService = null;
                                globals.setBluetoothDevice(null);
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                connecting = false;
                                i = new Intent(getContext(), wegnology_assets.class);
                            }
                            startActivity(i);
                        }else if(pendingUpdate){
                            Intent i;
                            JSONObject body, manualChanged, attributeFields;
                            JSONArray attributesDevice;
                            if(deviceType.equals("MCS001")) {
                                body = new JSONObject();
                                manualChanged = new JSONObject();
                                device.getJSONObject("tags");
                                body.put("name", device.getString("name"));
                                // This body names its parent field "parent", while the edit bodies
                                // and the gearbox update body use "parentId".
                                body.put("parent", device.getString("parentId"));
                                manualChanged.put("position", "center");
                                body.put("tags", manualChanged);
                                JSONObject asset = result.getJSONObject("data").getJSONObject("device");
                                globals.putObject("asset", asset);
                                globals.putObject("device", body);
                                globals.putString("editDevice", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                globals.putString("devicePosition", "center");
                                if (bluetoothService != null && bluetoothService.connectionState == 2) {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                }
                                bluetoothService = null;
                                globals.setBluetoothDevice(null);
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                connecting = false;
                                i = new Intent(getContext(), update_config.class);
                            }else if(deviceType.equals("MCS002")) {
                                body = new JSONObject();
                                manualChanged = new JSONObject();
                                JSONObject tags = device.getJSONObject("tags");
                                body.put("name", device.getString("name"));
                                body.put("parent", device.getString("parentId"));
                                if (tags.has("position")) manualChanged.put("position", tags.getJSONArray("position").getString(0));
                                body.put("attributes", device.getJSONArray("attributes"));
                                body.put("tags", manualChanged);
                                JSONObject attributes = new JSONObject();
                                attributesDevice = device.getJSONArray("attributes");
                                // Maps each attribute's warning and critical thresholds to named
                                // fields. An attribute named "velY" with thldWUP "4.5" and thldCUP
                                // "7.1" gives radialYVibrationAlert "4.5" and
                                // radialYVibrationCritical "7.1". Note that velZ maps to the
                                // radialX fields; unnamed attributes are skipped.
                                for(int i2=0; i2<attributesDevice.length(); i2++){
                                    JSONObject attribute = attributesDevice.getJSONObject(i2);
                                    String attributeName = attribute.getString("name");
                                    attributeFields = attribute.getJSONObject("attributeTags");
                                    if(attributeName.equals("velX")){
                                        attributes.put("axialVibrationAlert", attributeFields.getString("thldWUP"));
                                        attributes.put("axialVibrationCritical", attributeFields.getString("thldCUP"));
                                    }else if(attributeName.equals("velY")){
                                        attributes.put("radialYVibrationAlert", attributeFields.getString("thldWUP"));
                                        attributes.put("radialYVibrationCritical", attributeFields.getString("thldCUP"));
                                    }else if(attributeName.equals("velZ")){
                                        attributes.put("radialXVibrationAlert", attributeFields.getString("thldWUP"));
                                        attributes.put("radialXVibrationCritical", attributeFields.getString("thldCUP"));
                                    }else if(attributeName.equals("motorTemperature")) {
                                        attributes.put("maximumTemperatureAlertCondition", attributeFields.getString("thldWUP"));
                                        attributes.put("maximumTemperatureCriticalCondition", attributeFields.getString("thldCUP"));
                                    }
                                }
                                body.put("thresholds", attributes);
                                JSONObject asset = result.getJSONObject("data").getJSONObject("device");
                                globals.putObject("asset", asset);
                                globals.putObject("device", body);
                                globals.putString("editDevice", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                if (bluetoothService != null && bluetoothService.connectionState == 2) {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                }
                                bluetoothService = null;
                                globals.setBluetoothDevice(null);
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                connecting = false;
                                i = new Intent(getContext(), generic_update.class);
                            }else{
                                body = new JSONObject();
                                manualChanged = new JSONObject();
                                JSONObject tags = device.getJSONObject("tags");
                                body.put("name", device.getString("name"));
                                body.put("parentId", device.getString("parentId"));
                                manualChanged.put("position", "center");
                                manualChanged.put("serialNumber", tags.getJSONArray("serialNumber").getString(0));
                                if(!tags.isNull("subscription_specialist")){
                                    manualChanged.put("subscription_specialist", tags.getJSONArray("subscription_specialist").getString(0));
                                }
                                body.put("tags", manualChanged);
                                JSONObject asset = result.getJSONObject("data").getJSONObject("device");
                                globals.putObject("asset", asset);
                                globals.putObject("device", body);
                                JSONObject device = result.getJSONObject("data").getJSONObject("device");
                                JSONArray updatedChildPlants = device.getJSONObject("tags").getJSONArray("parentId");
                                String plantId = updatedChildPlants.getString(0);
                                globals.putString("plantId", plantId);
                                globals.putString("editDevice", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                if (bluetoothService != null && bluetoothService.connectionState == 2) {
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                }
                                bluetoothService = null;
                                globals.setBluetoothDevice(null);
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                connecting = false;
                                i = new Intent(getContext(), gearbox_update.class);
                            }
                            startActivity(i);
                        }
                    }else if(resultCode == 401){
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        bluetoothBound = false;
                        showTokenExpired();
                    }else {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        bluetoothBound = false;
                        String errorMessage = getString(R.string.error)+" "+result.getString("statusCode")+"-"+result.getString("function")+": "+getString(R.string.erroriot);
                        globals.showErrorDialog(getContext(), errorMessage);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globals.reportError(getContext(), e.toString());
                }
            }
        });
    }

    /**
     * Builds a fresh task each time. A TimerTask cannot be scheduled twice, so a new pingTimer
     * needs a new task from this method first.
     */
    public void createPingTask(){
        pingTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.e("Ping More", "bluetooth");
                        // Asks for the firmware version only to keep traffic on the link; the
                        // reply extras this causes match no branch in gattReceiver. The write is
                        // skipped until services are discovered.
                        if (writeCharacteristic != null) {
                            String command;
                            if(deviceType.equals("MCS001")) {
                                command = globals.getCommandCode("getFwVersion", "");
                            } else if(deviceType.equals("MCS005")) {
                                command = globals.getGearboxCommandCode("getFirmware", "");
                            } else {
                                command = globals.getShortCommandCode("getFwVersion", "");
                            }
                            byte[] data = hexToBytes(command);
                            writeCharacteristic.setValue(data);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                    }
                });
            }
        };
    }

    /**
     * Fires after 60 s of waiting in the reset flow and tells the user the device was not reached.
     */
    public void createLostConnectionTask(){
        lostConnectionTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle("Ops");
                        alert.setMessage(getString(R.string.more_lostbluetooth));
                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The receiver is unregistered here only when bluetoothBound is
                                // set, which the reset flow itself never sets.
                                if (bluetoothBound) {
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                    bluetoothBound = false;
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                            }

                        });
                        AlertDialog dialog = alert.create();
                        dialog.show();
                        // The timer is cancelled right after the first firing, so the 60-second
                        // period produces a single dialog.
                        if (connectTimer != null) {
                            connectTimer.cancel();
                            connectTimer = null;
                        }
                    }
                });
            }
        };
    }

    /**
     * Reached when notifications are on, and directly from showResetDialog when the characteristic
     * already exists. It starts the handshake unless a reconnect is in progress.
     */
    public void onNotification(){
        try {
            // Sleeps 300 ms on the thread that delivered the broadcast or ran the click before the
            // first command is written.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (!connecting) {
            if (deviceType.equals("MCS001")) {
                int version = 0;
                try {
                    version = globals.getVersionTier(deviceInfo.getString("fwVersion"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // MCS001 firmware in tier 0 skips the token handshake and asks for the device id
                // at once.
                if (version == 0) {
                    statusText.setText(getString(R.string.more_resetting));
                    byte[] data = new byte[0];
                    try {
                        String command;
                        if(deviceType.equals("MCS001")) {
                            command = globals.getCommandCode("getDeviceId", globals.getJsonData().getString("fwVersion"));
                        } else {
                            command = globals.getShortCommandCode("getDeviceId", globals.getJsonData().getString("fwVersion"));
                        }
                        data = hexToBytes(command);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    writeCharacteristic.setValue(data);
                    bluetoothService.writeCharacteristic(writeCharacteristic);
                    return;
                }
            }
            // Every other device and tier starts with the random token request.
            requestRandomToken();
        } else {
            // A reconnect needs no command, so only the flag and the progress UI are cleared.
            connecting = false;
            progressBar.setVisibility(View.INVISIBLE);
            statusText.setVisibility(View.INVISIBLE);
        }
        }

        /**
         * Reads the device JSON, adopts any Bluetooth service a previous screen left in globals,
         * binds the service, builds the menu and wires the click actions. Each click then starts
         * one of the chains through fetchDevice, checkFirmwareUpdate or showResetDialog.
         */
        @Nullable
        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState){
            View view = inflater.inflate(R.layout.more, container, false);
            final ArrayList<String> items = new ArrayList<String>();
            progressBar = (ProgressBar) view.findViewById(R.id.spinner);
            progressBar.setVisibility(View.INVISIBLE);
            statusText = (TextView) view.findViewById(R.id.spinnerText);
            statusText.setVisibility(View.INVISIBLE);
            // The application object is cast to global_variables; it holds the shared device data
            // and the handed-over service.
            globals = (global_variables) getActivity().getApplication();
            bluetoothBound = false;
            MoreCellAdapter adapter = null;

            int mode = 0;
            API.initialize(getContext());


            final SharedPreferences credentials = getActivity().getSharedPreferences("User", Context.MODE_PRIVATE); //Abrindo preferences
            try {
                deviceInfo = globals.getJsonData();
                deviceType = deviceInfo.getString("deviceType");
                deviceAddress = deviceInfo.getString("deviceAddress");
                // Starts with no advertised update; the checkFirmwareUpdate call at the end may
                // change it to "1".
                deviceInfo.put("numberFw", "0"); //By default theres no new firmware
                mode = deviceInfo.getInt("mode");

                // A previous screen may have left a live service in globals. It is reused with
                // characteristics from its already discovered services, and connecting is set so
                // that the next notification does not start an action.
                if (globals.getBluetoothDevice() != null) {
                    bluetoothService = globals.getBluetoothDevice();
                    connecting = true;
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(gattReceiver, createIntentFilter());
                    findCharacteristics(bluetoothService.getSupportedGattServices());
                    bluetoothBound = true;
                    // The ping runs every 10 s after a 10 s delay, and only when the reused
                    // service reports connectionState 2.
                    if (bluetoothService.connectionState == 2) {
                        createPingTask();
                        pingTimer = new Timer();
                        pingTimer.schedule(pingTask, 10000, 10000);
                    }
                }
                // Bound in every case. When the connection comes up, onServiceConnected replaces
                // bluetoothService with the bound instance and issues a connect.
                Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                getContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

                fillMenuItems(items, mode);

                // If reading the JSON fails, the adapter stays null and the list is set without
                // one.
                adapter = new MoreCellAdapter(getActivity(), items, globals.getVersionTier(deviceInfo.getString("fwVersion")), deviceInfo.getString("mode"), deviceType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Only warns when GPS is off; the location row itself asks the network provider.
            locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
            boolean statusOfGPS = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            if (!statusOfGPS) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setMessage(getResources().getString(R.string.presentation_alertgps));
                alert.setPositiveButton(getResources().getString(R.string.presentation_settings), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent callGPSSettingIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(callGPSSettingIntent);
                    }
                });
                alert.setNegativeButton(getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                alert.show();
            }

            // One-shot listener: the first fix removes it, stores both coordinates in globals as
            // strings and starts the geoMode lookup.
            locationListener = new LocationListener(){
                @Override
                public void onLocationChanged(Location location) {
                    Log.d("schedule", "Location: "+ location.getLongitude() +"    "+ location.getLatitude());
                    locationManager.removeUpdates(locationListener);
                    latitude = location.getLatitude(); longitude = location.getLongitude();
                    try {
                        globals.putString("latitude", String.valueOf(latitude));
                        globals.putString("longitude", String.valueOf(longitude));
                        statusText.setText(getString(R.string.more_upgrade_firmware_wait));
                        fetchDevice(deviceInfo.getString("deviceId"));
                    } catch (Exception e) {
                        globals.reportError(getContext(), e.toString());
                        e.printStackTrace();
                    }
                }

                @Override
                public void onStatusChanged(String s, int i, Bundle bundle) {

                }
                @Override
                public void onProviderEnabled(String s) {
                }

                @Override
                public void onProviderDisabled(String s) {
                }
            };

            // Adding items to listview
            listView = (ListView) view.findViewById(R.id.list);
            // Positions 1 to 6 start actions; other positions do nothing. How many exist depends
            // on fillMenuItems, so in mode 1 only positions 1 and 2 can be tapped.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> arg0, View arg1,
                        int position, long id) {
                    // Each new action restarts the disconnect count shown in the status text.
                    reconnectCount = 0;
                    // Gateway row. In mode "1" it confirms and runs handshake, lookup, tag update
                    // and mode change. Otherwise it hands the service to the gateway_mode screen.
                    // The three device-type branches below run the same steps.
                    if (position == 1) {
                        progressBar.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.more_checking));
                        try {
                            if (deviceType.equals("MCS001")) {
                                globals.getVersionTier(deviceInfo.getString("fwVersion"));
                                readMode = false; resetMode = false; geoMode = false; gatewayMode = true; editMode = false; navigateToAdjust = false; pendingUpdate = false;
                                Intent i;
                                // Mode "1" means gateway mode is on, so this row offers to turn it
                                // off.
                                if(deviceInfo.getString("mode").equals("1")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                    alert.setTitle(getString(R.string.more_turn_off_gateway));
                                    alert.setMessage(getString(R.string.more_gateway_off));
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            statusText.setText(getString(R.string.more_connecting));
                                            // With a ready characteristic the handshake starts
                                            // after 300 ms. Otherwise the service is bound and
                                            // connect is requested; the handshake then waits for
                                            // the notification broadcast.
                                            if (writeCharacteristic != null) {
                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                requestRandomToken();
                                            } else {
                                                Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                                                getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createIntentFilter());
                                                if (bluetoothService != null) {
                                                    boolean result = bluetoothService.connect(deviceAddress);
                                                    Log.d("connection", "Connect request result=" + result);
                                                }
                                            }
                                        }
                                    });
                                    alert.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            statusText.setVisibility(View.INVISIBLE);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                }else{
                                    // Gateway mode is off, so the connection moves to the
                                    // gateway_mode screen: globals gets the service and this
                                    // fragment stops listening.
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    globals.setBluetoothDevice(bluetoothService);
                                    bluetoothService = null;
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    i = new Intent(getActivity(), gateway_mode.class);
                                    startActivity(i);
                                }
                            } else if (deviceType.equals("MCS005")) {
                                Intent i;
                                readMode = false; resetMode = false; geoMode = false; gatewayMode = true; editMode = false; navigateToAdjust = false; pendingUpdate = false;
                                if(deviceInfo.getString("mode").equals("1")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                    alert.setTitle(getString(R.string.more_turn_off_gateway));
                                    alert.setMessage(getString(R.string.more_gateway_off));
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            statusText.setText(getString(R.string.more_connecting));
                                            if (writeCharacteristic != null) {
                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                requestRandomToken();
                                            } else {
                                                Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                                                getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createIntentFilter());
                                                if (bluetoothService != null) {
                                                    boolean result = bluetoothService.connect(deviceAddress);
                                                    Log.d("connection", "Connect request result=" + result);
                                                }
                                            }
                                        }
                                    });
                                    alert.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            statusText.setVisibility(View.INVISIBLE);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                }else{
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    globals.setBluetoothDevice(bluetoothService);
                                    bluetoothService = null;
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    i = new Intent(getActivity(), gateway_mode.class);
                                    startActivity(i);
                                }
                            } else {
                                Intent i;
                                readMode = false; resetMode = false; geoMode = false; gatewayMode = true; editMode = false; navigateToAdjust = false; pendingUpdate = false;
                                if(deviceInfo.getString("mode").equals("1")) {
                                    AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                    alert.setTitle(getString(R.string.more_turn_off_gateway));
                                    alert.setMessage(getString(R.string.more_gateway_off));
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            statusText.setText(getString(R.string.more_connecting));
                                            if (writeCharacteristic != null) {
                                                try {
                                                    Thread.sleep(300);
                                                } catch (InterruptedException e) {
                                                    e.printStackTrace();
                                                }
                                                requestRandomToken();
                                            } else {
                                                Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                                                getActivity().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                                LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createIntentFilter());
                                                if (bluetoothService != null) {
                                                    boolean result = bluetoothService.connect(deviceAddress);
                                                    Log.d("connection", "Connect request result=" + result);
                                                }
                                            }
                                        }
                                    });
                                    alert.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressBar.setVisibility(View.INVISIBLE);
                                            statusText.setVisibility(View.INVISIBLE);
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                }else{
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    globals.setBluetoothDevice(bluetoothService);
                                    bluetoothService = null;
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    i = new Intent(getActivity(), gateway_mode.class);
                                    startActivity(i);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            globals.reportError(getContext(), e.toString());
                        }
                    }

                    // Location row. The fix arrives in locationListener, which starts the geoMode
                    // lookup.
                    if (position == 2) {
                        progressBar.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getString(R.string.presentation_get_location));
                        resetMode = false; readMode = false; geoMode = true; gatewayMode = false; editMode = false; navigateToAdjust = false; pendingUpdate = false;

                        // Without either location permission the click returns here, and the
                        // spinner and status text shown above stay visible.
                        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                            return;
                        }
                        // A minimum time and distance of 0 ask for the first available fix; the
                        // listener removes itself once it arrives.
                        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                    }

                    // Firmware row. pendingUpdate is set before confirmation, so the lookup after
                    // the download goes to the update screen.
                    if (position == 3) {
                        resetMode = false; readMode = false; geoMode = false; gatewayMode = false; editMode = false; navigateToAdjust = false; pendingUpdate = true;
                        final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                        alert.setTitle(R.string.more_upgradetitle);
                        alert.setMessage(getText(R.string.more_upgrademes));
                        alert.setPositiveButton(getText(R.string.more_confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                progressBar.setVisibility(View.VISIBLE);
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(getString(R.string.more_checking_update));
                                // upgradeMode makes checkFirmwareUpdate download instead of only
                                // advertising.
                                upgradeMode = true; checkFirmwareUpdate();
                            }
                        });
                        alert.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        AlertDialog dialog = alert.create();
                        dialog.show();
                    }

                    // Edit row: lookup, then saveDeviceAndNavigate opens the asset editor.
                    if (position == 4) {
                        try {
                            resetMode = false; readMode = false; geoMode = false; gatewayMode = false; editMode = true; navigateToAdjust = false; pendingUpdate = false;
                            progressBar.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            fetchDevice(deviceInfo.getString("deviceId"));
                        } catch (Exception e) {
                            e.printStackTrace();
                            globals.reportError(getContext(), e.toString());
                        }
                    }

                    // With MCS001 tier 0 or 1, fillMenuItems yields six entries, so index 5 is the
                    // last row and opens the reset dialog. In every other case it is the
                    // temperature adjustment lookup.
                    if (position == 5) {
                        try {
                            if (deviceType.equals("MCS001")) {
                                int version = globals.getVersionTier(deviceInfo.getString("fwVersion"));
                                if (version == 0 || version == 1) showResetDialog();
                                else {
                                    resetMode = false;
                                    readMode = false;
                                    geoMode = false;
                                    gatewayMode = false;
                                    editMode = false;
                                    navigateToAdjust = true;
                                    pendingUpdate = false;
                                    progressBar.setVisibility(View.VISIBLE);
                                    fetchDevice(deviceInfo.getString("deviceId"));
                                }
                            } else {
                                resetMode = false; readMode = false; geoMode = false; gatewayMode = false; editMode = false; navigateToAdjust = true; pendingUpdate = false;
                                progressBar.setVisibility(View.VISIBLE);
                                fetchDevice(deviceInfo.getString("deviceId"));
                            }


                        } catch (Exception e) {
                            e.printStackTrace();
                            globals.reportError(getContext(), e.toString());
                        }
                    }

                    // Reset row for lists with seven entries.
                    if (position == 6) {
                        showResetDialog();
                    }
                }
            });
            // upgradeMode is cleared before the startup check, so that check only marks an
            // available update.
            listView.setAdapter(adapter);
            upgradeMode = false;
            // The startup update check runs only when either location permission is already
            // granted.
            if(PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
                checkFirmwareUpdate();
            }
            return view;
        }

        /**
         * Final teardown: the link is closed, the receiver removed if it was adopted here, the
         * service unbound and both timers cancelled.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.closeGatt();
                if (bluetoothBound) {
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                    bluetoothBound = false;
                }
            }
            try {
                // unbindService throws IllegalArgumentException when the connection is not bound,
                // which is caught here.
                getActivity().unbindService(serviceConnection);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(connectTimer!=null){
                connectTimer.cancel();
                connectTimer = null;
            }
            if (pingTimer != null) {
                pingTimer.cancel();
                pingTimer = null;
            }
        }

        /**
         * Confirmation for the reset action, used by the reset row and by index 5 on older MCS001
         * firmware. Confirming sets resetMode and starts the handshake through onNotification or
         * after a fresh connection.
         */
        public void showResetDialog () {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.more_resetdevice);
            alert.setMessage(getText(R.string.more_resetmes));
            alert.setPositiveButton(getText(R.string.more_reset), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.more_connecting));
                    resetMode = true; readMode = false; geoMode = false; gatewayMode = false; editMode = false; navigateToAdjust = false; pendingUpdate = false;
                    // A ready characteristic means the device is connected, so the handshake
                    // starts at once. If connecting is still true, onNotification only clears it.
                    if (writeCharacteristic != null) {
                        onNotification();
                    } else {
                        // Without a characteristic, the 60-second watchdog starts, then the
                        // service is bound and the receiver re-registered. The notification that
                        // follows service discovery starts the handshake.
                        createLostConnectionTask();
                        connectTimer = new Timer();
                        connectTimer.schedule(lostConnectionTask, 60000, 60000);
                        Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                        getContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                        LocalBroadcastManager.getInstance(getContext()).registerReceiver(gattReceiver, createIntentFilter());
                        // Cleared so that the coming notification starts the reset handshake
                        // rather than being treated as a reconnect.
                        connecting = false;
                    }
                }
            });
            alert.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }

        /**
         * Writes the command code followed by the hashed token in hex. If fwVersion cannot be
         * read, command stays null and hexToBytes throws NullPointerException.
         */
        public void sendRandomToken (String tokenCode){
            byte[] data;
            String command = null;
            try {
                if(deviceType.equals("MCS001")) {
                    command = globals.getCommandCode("sendRandomToken", globals.getJsonData().getString("fwVersion")) + tokenCode;
                } else if(deviceType.equals("MCS005")) {
                    command = globals.getGearboxCommandCode("sendRandomToken", "") + tokenCode;
                } else {
                    command = globals.getShortCommandCode("sendRandomToken", globals.getJsonData().getString("fwVersion")) + tokenCode;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data = hexToBytes(command);
            writeCharacteristic.setValue(data);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            try {
                // Pauses 100 ms after the write, as the reset writes in fetchDevice do.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        /**
         * Shown on a 401 from any API call. OK opens the welcome screen; the dialog has no cancel
         * button.
         */
        public void showTokenExpired () {
            final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
            alert.setTitle(R.string.more_token_title);
            alert.setMessage(getText(R.string.more_token_message));
            alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent bIntent = new Intent(getContext(), welcome.class);
                    startActivity(bIntent);
                }
            });
            AlertDialog dialog = alert.create();
            dialog.show();
        }

        /**
         * Sends tag changes for one record and, on success, does the device-side step for the
         * active flag. geoMode only confirms, gatewayMode writes the mode change, resetMode writes
         * sendAllMeasuresOk. Like the other API calls, it is made only when checkTokenExpired
         * returns true.
         */
        public void sendDeviceTags (JSONObject body, String id){
            if(globals.checkTokenExpired(getContext())){
                API.getInstance().updateDeviceRecord(body, id, new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            int resultCode = result.getInt("statusCode");
                            if (resultCode == 200) {
                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                                // The flags are checked in order geo, gateway, reset, and only the
                                // first set one acts. editMode and the other flags do nothing
                                // here.
                                if(geoMode) {
                                    final AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                                    alert.setTitle(getString(R.string.more_success));
                                    alert.setMessage(getString(R.string.more_successdesc));
                                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    });
                                    AlertDialog dialog = alert.create();
                                    dialog.show();
                                }else if(gatewayMode){
                                    String command = null;
                                    if(deviceType.equals("MCS001")) {
                                        command = globals.getCommandCode("sendChangeMode", globals.getJsonData().getString("fwVersion")) + "01";
                                    } else if(deviceType.equals("MCS005")) {
                                        command = globals.getGearboxCommandCode("sendChangeMode", "") + "01";
                                    } else {
                                        command = globals.getShortCommandCode("sendChangeMode", globals.getJsonData().getString("fwVersion")) + "01";
                                    }
                                    byte[] data = hexToBytes(command);
                                    writeCharacteristic.setValue(data);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }else if(resetMode) {
                                    String command;
                                    if(deviceType.equals("MCS001")) {
                                        String version = globals.getJsonData().getString("fwVersion");
                                        String a = String.format("%04x%04x%04x", 12960, 21060, 90);
                                        command = globals.getCommandCode("sendAllMeasuresOk", version) + a;
                                    } else if(deviceType.equals("MCS005")) {
                                        command = globals.getGearboxCommandCode("sendAllMeasuresOk", "") + String.format("%04x%04x%04x", 12960, 21060, 90);
                                    } else {
                                        command = globals.getShortCommandCode("sendAllMeasuresOk", globals.getJsonData().getString("fwVersion")) + String.format("%04x", 12960);
                                    }
                                    byte[] data = hexToBytes(command);
                                    writeCharacteristic.setValue(data);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else if (resultCode == 401) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                bluetoothBound = false;
                                showTokenExpired();
                            } else {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                bluetoothBound = false;
                                String errorMessage = getString(R.string.error)+" "+result.getString("statusCode")+"-"+result.getString("function")+": "+getString(R.string.erroriot);
                                globals.showErrorDialog(getContext(), errorMessage);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            globals.reportError(getContext(), e.toString());
                        }
                    }
                });
            }
        }
    }
