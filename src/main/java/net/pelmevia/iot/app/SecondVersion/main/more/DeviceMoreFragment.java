/*
 * Presents a five-row options list for the Bluetooth device held in the application globals and
 * runs the flow behind each row: live measurement, editing the device's asset, a firmware upgrade,
 * or a device reset. The edit, upgrade and reset rows all go through fetchDeviceBySerial. Its
 * callback reads the flags resetting, loadParent and upgradeRequested to decide whether to load
 * the parent asset, open the upgrade screen, or disable the cloud record and bind the BLE service.
 * Once the service is bound, its broadcasts reach gattReceiver, which finds the write and notify
 * characteristics, answers the device's random token, sends the reset frames and, on confirmation,
 * deletes the local records. The timers, the receiver registration and the GATT connection are
 * shared fields, torn down on pause, destroy, error and navigation.
 */
package net.pelmevia.iot.app.SecondVersion.main.more;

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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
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
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.SecondVersion.main.FirmwareUpgrade.FirmwareUpgrade;
import net.pelmevia.iot.app.SecondVersion.main.InstantMeasure.InstantMeasure;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.device.DeviceStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.more.MoreCellAdapter;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.motor_asset_name;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_name;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Must be hosted by an activity whose Application is global_variables, because onCreateView casts
 * getApplication() to that type and any other host fails there with a ClassCastException.
 */
public class DeviceMoreFragment extends Fragment {
    // Member fields
    String deviceType, deviceAddress;
    /**
     * When loadParent is set, a successful serial lookup continues to fetchParent. The edit row
     * sets it; the upgrade row and the reset dialog clear it.
     */
    boolean loadParent = false, checkingUpdate = false;
    global_variables globals;
    /**
     * device is the local JSON from globals, and its deviceId feeds every serial lookup.
     * selectedDevice is the first item of a cloud lookup and stays null until a lookup returns at
     * least one record.
     */
    JSONObject device, selectedDevice;
    ListView listView;
    /**
     * timeoutTimer runs the lost-Bluetooth dialog built by createTimeoutTask. reconnectTimer is
     * cancelled and cleared alongside it wherever the connection is torn down.
     */
    Timer timeoutTimer, reconnectTimer;
    TimerTask timeoutTask;
    /**
     * serviceBound records that bindService was called so that onDestroy can unbind. When
     * upgradeRequested is set, a successful lookup opens FirmwareUpgrade.
     */
    boolean serviceBound, upgradeRequested;
    /**
     * Both are set by findCharacteristics from two fixed UUIDs. Every frame sent to the device
     * goes through writeCharacteristic, so it has to be found before requestNotifications,
     * writeToken or the reset frames run.
     */
    BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    /**
     * Created together with the fragment, so it posts to the thread that constructed it, normally
     * the main thread. The timeout task uses it to leave the Timer thread before showing a dialog.
     */
    final Handler handler = new Handler();
    /**
     * resetting marks the reset flow. It makes a lookup disable the cloud record and bind the
     * service, and it makes the recievedRandomToken reply send the reset frames.
     */
    boolean receiverRegistered, resetting = false;
    /**
     * Counts disconnections for the status text; onCreateView sets it back to zero for each new
     * view.
     */
    int reconnectAttempts = 0;
    TextView statusText;
    public bluetooth bluetoothService;
    public ProgressBar spinner;
    /**
     * Filled by locationListener on its first fix and then copied into globals as strings.
     */
    public double latitude = 0;
    public double longitude = 0;
    public LocationManager locationManager;
    public LocationListener locationListener;


    /**
     * Binding completes here. The binder is cast to LocalBinder to reach the bluetooth service
     * instance, which is then asked to connect to deviceAddress; the GATT broadcasts that follow
     * drive the rest of the flow.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            // A failed initialize is only logged, and connect is still called on the same
            // instance.
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
            }
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared when the service goes away, so the null checks elsewhere skip the disconnect
            // and close calls.
            bluetoothService = null;
        }
    };

    /**
     * Lists the five action strings that gattReceiver tests for. A new action handled in onReceive
     * has to be added here too, or it never reaches the receiver.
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
     * Dispatches the bluetooth service's local broadcasts by action. LocalBroadcastManager
     * delivers on the main thread, so the dialogs and status text updates here can touch views
     * directly.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // Handle disconnection logic
                try {
                    // Each disconnect increments the counter. For example, after the third
                    // disconnect the status shows the connecting text followed by " (3)".
                    reconnectAttempts++;
                    if (reconnectTimer != null) {
                        reconnectTimer.cancel();
                        reconnectTimer = null;
                    }
                    // The old GATT client is disconnected and closed before connect is called
                    // again, so the new attempt does not reuse it.
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }
                    // Unregistering first keeps a single registration. Registering the same
                    // receiver twice with LocalBroadcastManager would deliver each broadcast
                    // twice.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, createIntentFilter());
                    bluetoothService.connect(deviceAddress);
                    String status = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                    statusText.setText(status);
                } catch (Exception e) {
                    // Any failure in this handling is printed and otherwise ignored, including one
                    // thrown by getString when the fragment is detached.
                    e.printStackTrace();
                }
            }
            else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Handle service discovery
                findCharacteristics(bluetoothService.getSupportedGattServices());
            }
            else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                   // The extras are tested in order, so a broadcast carrying more than one is
                   // handled only for the first one present: activationOk, then randomToken, then
                   // recievedRandomToken.
                   if (intent.getStringExtra("activationOk") != null) {
                            System.out.println("desativou");
                            intent.removeExtra("activationOk");
                            // The reset is treated as confirmed. The dialog's OK button deletes
                            // the local data, tears down Bluetooth and the timers, and returns to
                            // the connect screen.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.second_gen_reseted_tittle);
                            builder.setMessage(getText(R.string.second_gen_reseted));
                            builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    MeasureStore measureStore = new MeasureStore(getActivity());
                                    DeviceStore deviceStore = new DeviceStore(getActivity());
                                    // Measures of type Measure are deleted before the device
                                    // record, both keyed by the local device's deviceId. A JSON
                                    // failure skips the deletions but not the teardown below.
                                    try{
                                        if (selectedDevice != null){
                                            Log.e("DELETAR", "DEVICEID: " + device.getString("deviceId"));
                                            measureStore.deleteMeasuresByType(device.getString("deviceId"), "Measure");
                                            deviceStore.deleteDevice(device.getString("deviceId"));
                                        }
                                        else{
                                            Log.e("DELETAR", "DEVICE NULL: ");
                                        }
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                    // The teardown runs whatever the outcome of the deletions.
                                    // Clearing receiverRegistered keeps onDestroy from
                                    // unregistering a second time.
                                    bluetoothService.disconnect();
                                    bluetoothService.closeGatt();
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                    receiverRegistered = false;
                                    if (timeoutTimer != null){
                                        timeoutTimer.cancel();
                                        timeoutTimer = null;
                                    }
                                    if (reconnectTimer != null){
                                        reconnectTimer.cancel();
                                        reconnectTimer = null;
                                    }
                                    spinner.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    // Opens the connect activity only after the GATT connection,
                                    // the receiver and both timers have been stopped.
                                    Intent service = new Intent(getContext(), connect.class);
                                    startActivity(service);
                                }
                            });
                            builder.create().show();
                        }
                        else if (intent.getStringExtra("randomToken") != null) {
                            // The device's random token is prefixed with globals.getTokenPrefix()
                            // before computeToken derives the reply, which writeToken then sends
                            // as hex.
                            String app = globals.getTokenPrefix() + intent.getStringExtra("randomToken");
                            Log.d("randomToken: ", "ok");
                            writeToken(globals.computeToken(app));
                        }
                        else if (intent.getStringExtra("recievedRandomToken") != null) {
                            // The reset frames go out only in the reset flow; in the other flows
                            // this reply has no effect.
                            if (resetting){
                                try{
                                    // Two frames go through the same characteristic object, each
                                    // preceded by a 100 ms pause. setValue replaces the previous
                                    // value, so the pause gives the first write time to be issued
                                    // before the second value overwrites it.
                                    Thread.sleep(100);
                                    byte[] front = hexToBytes("000101000100000000");
                                    writeCharacteristic.setValue(front);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                    Thread.sleep(100);
                                    byte[] send = hexToBytes("01010000");
                                    writeCharacteristic.setValue(send);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                // The notifications-ready broadcast is the cue to send the frames in
                // requestNotifications.
                requestNotifications();
            }
        }
    };

    /**
     * Scans every characteristic of every discovered service and keeps the two whose UUIDs match
     * the fixed write and notify values. A null list returns without changing either field, and a
     * service list without a match leaves the field as it was.
     */
    private void findCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            List<BluetoothGattCharacteristic> gat = gattService.getCharacteristics();
            for (final BluetoothGattCharacteristic gattCharacteristic : gat) {
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();
                String name = "Device";
                currentCharaData.put("NAME", name);
                currentCharaData.put("UUID", uuid);
                final int charaProp = gattCharacteristic.getProperties();
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    writeCharacteristic = gattCharacteristic;
                    globals.handleCharacteristic(writeCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notifyCharacteristic = gattCharacteristic;
                    globals.handleCharacteristicWrite(notifyCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Notification is enabled on the notify characteristic within the same
                    // discovery pass that finds it.
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }

    /**
     * Converts pairs of hex digits to bytes, high digit first. For example, "0a1f" gives (0<<4)+10
     * = 10 at i=0 and (1<<4)+15 = 31 at i=2, so the result is {10, 31}; "ff" gives 255, stored as
     * byte -1. The input must have even length, because an odd length makes charAt(i + 1) throw on
     * the last pair. A non-hex character yields digit -1 and a wrong byte rather than an error.
     */
    public static byte[] hexToBytes(String hex) {
        int length = hex.length();
        byte[] result = new byte[length / 2];
        for (int i = 0; i < length; i += 2) {
            int high = Character.digit(hex.charAt(i), 16) << 4;
            int low = Character.digit(hex.charAt(i + 1), 16);
            result[i / 2] = (byte) (high + low);
        }
        return result;
    }

    /**
     * Each pause closes the GATT connection and stops both timers, so neither the device
     * connection nor the lost-Bluetooth dialog outlives the visible screen. The service binding
     * itself is left for onDestroy.
     */
    @Override
    public void onPause(){
        super.onPause();
        if (bluetoothService != null) {
            Log.e("ONPAUSE", "ONPAUSE");
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            // Any failure while unregistering is printed, so the timers below are still cancelled.
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (reconnectTimer != null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

    /**
     * Adds five empty strings that only set the adapter's row count. The click handler acts on
     * positions 1 to 4 by index, so changing the count or order changes which row does what.
     * Returns the same list it was given.
     */
    public ArrayList<String> addPlaceholders(ArrayList<String> items) {
        try {

            items.add("");
            items.add("");
            items.add("");
            items.add("");
            items.add("");
        } catch (Exception e) {
            // Reached only if adding fails, for example on a null list; the error is reported and
            // the same reference is returned.
            globals.reportError(getContext(), e.toString()); // Pass context and error message
        }
        return items;
    }

    /**
     * Sends two frames through writeCharacteristic, pausing 100 ms before each, so the calling
     * thread is held for about 200 ms. It is triggered by the notifications-ready broadcast. If
     * writeCharacteristic has not been found yet, setValue throws and the catch only prints the
     * error.
     */
    public void requestNotifications(){
        try{
            Thread.sleep(100);
            byte[] front = hexToBytes("000501000100000000");
            writeCharacteristic.setValue(front);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            byte[] send = hexToBytes("05010001");
            writeCharacteristic.setValue(send);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Looks up the cloud record whose serialNumber tag equals serial, then branches on the result
     * and on the flow flags. The request is made only when globals.checkTokenExpired returns true.
     */
    public void fetchDeviceBySerial(String serial){
        if (globals.checkTokenExpired(getContext())){
            API.getInstance2().getDevicesByTag("serialNumber", serial, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject data) {
                    try {
                        int statusCode = data.getInt("statusCode");
                        // On 200, data.devices.count decides between the no-record handling and
                        // taking the first item as the device.
                        if (statusCode == 200) {
                            int deviceCount = data.getJSONObject("data").getJSONObject("devices").getInt("count");
                            System.out.println(data.getJSONObject("data"));
                            if (deviceCount == 0){
                                // Outside a reset, an empty result shows an error dialog built
                                // from finish_error_permission, the serial and the stored User
                                // login (default NOONE). The connection, receiver, timers and
                                // progress views are then torn down.
                                if (!resetting){
                                    SharedPreferences prefs = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
                                    String login = prefs.getString("User", "NOONE");
                                    globals.showErrorDialog(getContext(), getString(R.string.finish_error_permission) + " DeviceId: " + serial + " Login: " + login);
                                    // Teardown failures are caught and logged, so the timers and
                                    // the spinner below are still handled.
                                    try {
                                        bluetoothService.disconnect();
                                        bluetoothService.closeGatt();
                                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                        receiverRegistered = false;
                                    }
                                    catch (Exception e){
                                        Log.i("", "broadcastReceiver is already unregistered");
                                    }
                                    if (timeoutTimer != null){
                                        timeoutTimer.cancel();
                                        timeoutTimer = null;
                                    }
                                    if (reconnectTimer != null){
                                        reconnectTimer.cancel();
                                        reconnectTimer = null;
                                    }
                                    spinner.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    return;
                                }
                                else{
                                    // During a reset with no record, the timeout is armed and the
                                    // BLE service is bound, and the lookup stops here.
                                    if (timeoutTimer != null){
                                        timeoutTimer.cancel();
                                    }
                                    createTimeoutTask();
                                    timeoutTimer = new Timer();
                                    // The first run comes after 60 s and then every 60 s. Because
                                    // the task cancels its timer after showing the dialog, one
                                    // dialog appears unless the flow cancels the timer first.
                                    timeoutTimer.schedule(timeoutTask, 60000, 60000);
                                    // Binding starts the device connection through
                                    // onServiceConnected; the receiver is re-registered right
                                    // after so that it catches the GATT broadcasts that follow.
                                    Intent service = new Intent(getContext(), bluetooth.class);
                                    getContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(gattReceiver, createIntentFilter());
                                    serviceBound = true;
                                    return;
                                }
                            }
                            // Only items[0] is used, so if several records share the serial the
                            // rest are ignored.
                            selectedDevice = data.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                            globals.putObject("device", selectedDevice);
                            // The three flags are tested independently rather than as
                            // alternatives, so whichever of them are set all take effect on the
                            // same lookup.
                            if (upgradeRequested){
                                Intent service = new Intent(getActivity(), FirmwareUpgrade.class);
                                startActivity(service);
                            }
                            if (resetting){
                                statusText.setText(getString(R.string.more_sending));
                                // Builds {"tags":{"enabled":"false"}} and sends it for the
                                // record's id. The Bluetooth part of the reset starts only from
                                // that update's 200 reply.
                                JSONObject tags = new JSONObject();
                                JSONObject enabled = new JSONObject();
                                enabled.put("enabled", "false");
                                tags.put("tags", enabled);
                                updateDeviceTags(tags, selectedDevice.getString("id"));

                            }
                            if (loadParent){
                                // Continues with the record named by the device's parentId.
                                // fetchParent acts further only for the MCS006 device type.
                                fetchParent(selectedDevice.getString("parentId"));
                            }

                        }
                        else if (statusCode == 401){
                            // A 401 stops the connection and, through showTokenDialog, offers the
                            // way to the welcome screen.
                            if (bluetoothService != null){
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            showTokenDialog();
                        }
                        else{
                            if (bluetoothService != null){
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            // The message joins the error text, the response's statusCode and
                            // function fields, and the erroriot text.
                            String error = getString(R.string.error) + " " + data.getString("statusCode") + "-" + data.getString("function") + ": " +  getString(R.string.erroriot);
                            globals.showErrorDialog(getContext(), error);
                        }
                    }
                    catch (JSONException e){
                        // Only JSON errors are caught here; any other exception propagates out of
                        // onResult.
                        e.printStackTrace();
                        globals.reportError(getContext(), e.toString()); // Pass context and error message
                    }
                }
            });
        }

    }

    /**
     * Resolves the parent record named by deviceId. For an MCS006 device in the edit flow, it
     * rebuilds the device and asset data that the editing screens read from globals, then starts
     * one of those screens.
     */
    public void fetchParent(String deviceId){
        API api2 = API.getInstance2();
        api2.getDevice(deviceId, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject data) {
                try{
                    int statusCode = data.getInt("statusCode");
                    if (statusCode == 200) {
                        // Nothing further happens for other device types or when loadParent is
                        // off.
                        if (loadParent){
                            if (deviceType.equals("MCS006")){
                                // A reduced device object is built from selectedDevice. Its
                                // position is fixed to center, the first serialNumber tag is
                                // copied, and subscription_specialist is added only when present.
                                // Inside this block it shadows the device field.
                                JSONObject device = new JSONObject();
                                JSONObject tags = new JSONObject();
                                JSONObject tagsData = selectedDevice.getJSONObject("tags");
                                System.out.println(tagsData);
                                device.put("name", selectedDevice.getString("name"));
                                device.put("parentId", selectedDevice.getString("parentId"));
                                device.put("assetId", selectedDevice.getString("parentId"));
                                tags.put("position", "center");
                                tags.put("serialNumber", tagsData.getJSONArray("serialNumber").getString(0));
                                if (!tagsData.isNull("subscription_specialist")){
                                    tags.put("subscription_specialist", tagsData.getJSONArray("subscription_specialist").getString(0));
                                }
                                device.put("tags", tags);

                                globals.putObject("device", device);

                                // plantId comes from the first parentId tag of the parent record
                                // returned by this first request.
                                JSONObject jsonData = data.getJSONObject("data").getJSONObject("device").getJSONObject("tags");
                                String asset = jsonData.getJSONArray("parentId").getString(0);
                                globals.putString("plantId", asset);
                                globals.putString("editDeviceNewGen", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                globals.putString("subscriptionDeviceType", "sensor_motorscan_v2");
                                globals.putString("sensorId", selectedDevice.getString("id"));
                                globals.putString("devicePosition", "center");
                                globals.putString("aquisitionRate", tagsData.getJSONArray("aqRate").getString(0));
                                // The same parent id is requested again. Its DeviceRecipe tag
                                // picks which asset structure is built and which screen opens.
                                API.getInstance2().getDevice(selectedDevice.getString("parentId"), new API.ResponseCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject data) {
                                        try{
                                            int statusCode = data.getInt("statusCode");
                                            if (statusCode == 200) {
                                                JSONObject device = data.getJSONObject("data").getJSONObject("device");
                                                JSONObject deviceTags = device.getJSONObject("tags");
                                                String recipeId = deviceTags.getJSONArray("DeviceRecipe").getString(0);
                                                globals.putString("deviceRecipe", recipeId);
                                                // group_motor copies each motor tag. Some are kept
                                                // as whole JSON arrays and others as their first
                                                // element, so the receiving screen sees both forms;
                                                // in and motorVoltage are stored as in1 and v1. A
                                                // missing required tag throws, the catch below
                                                // reports it, and no screen opens.
                                                if (recipeId.equals("group_motor")){
                                                    JSONObject machine = new JSONObject();
                                                    machine.put("name", device.getString("name"));
                                                    machine.put("id", device.getString("id"));
                                                    JSONObject characteristics = new JSONObject();
                                                    characteristics.put("efficiency", deviceTags.getJSONArray("efficiency"));
                                                    characteristics.put("frequency", deviceTags.getJSONArray("frequency"));
                                                    characteristics.put("ilIn", deviceTags.getJSONArray("ilIn"));
                                                    characteristics.put("power", deviceTags.getJSONArray("power"));
                                                    characteristics.put("powerFactor", deviceTags.getJSONArray("powerFactor"));
                                                    characteristics.put("serviceFactor", deviceTags.getJSONArray("serviceFactor"));
                                                    characteristics.put("poles", deviceTags.getJSONArray("poles"));
                                                    characteristics.put("speed", deviceTags.getJSONArray("speed"));
                                                    characteristics.put("frame", deviceTags.getJSONArray("frame").getString(0));
                                                    characteristics.put("enclosure", deviceTags.getJSONArray("enclosure").getString(0));
                                                    characteristics.put("manufacturer", deviceTags.getJSONArray("manufacturer").getString(0));
                                                    characteristics.put("insulationClass", deviceTags.getJSONArray("insulationClass").getString(0));
                                                    characteristics.put("in1", deviceTags.getJSONArray("in"));
                                                    characteristics.put("v1", deviceTags.getJSONArray("motorVoltage"));
                                                    characteristics.put("line", deviceTags.getJSONArray("line").getString(0));
                                                    characteristics.put("frontBearingSize", deviceTags.getJSONArray("frontBearingSize").getString(0));
                                                    characteristics.put("rearBearingSize", deviceTags.getJSONArray("rearBearingSize").getString(0));
                                                    characteristics.put("serialNumber", deviceTags.getJSONArray("serialNumber").getString(0));
                                                    characteristics.put("fedByInverter", deviceTags.getJSONArray("fedByInverter").getString(0));
                                                    characteristics.put("maxSpeed", deviceTags.getJSONArray("maxSpeed").getString(0));
                                                    // minSpeed and application are optional and are
                                                    // tested with isNull before being read.
                                                    if (!deviceTags.isNull("minSpeed")){
                                                        characteristics.put("minSpeed", deviceTags.getJSONArray("minSpeed").getString(0));
                                                    }
                                                    if (!deviceTags.isNull("application")){
                                                        globals.putString("motorApplication", deviceTags.getJSONArray("application").getString(0));
                                                    }
                                                    machine.put("characteristics", characteristics);
                                                    // The same machine object is stored under newAsset,
                                                    // machine and asset.
                                                    globals.putObject("newAsset", machine);
                                                    globals.putObject("machine", machine);
                                                    globals.putObject("asset", machine);
                                                    // Before leaving this screen, the connection is
                                                    // closed only when connectionState equals 2. The
                                                    // service reference and the global Bluetooth device
                                                    // are then cleared and the receiver is unregistered.
                                                    if (bluetoothService != null){
                                                        if (bluetoothService.connectionState == 2) {
                                                            bluetoothService.disconnect();
                                                            bluetoothService.closeGatt();
                                                        }
                                                        bluetoothService = null;
                                                        globals.setBluetoothDevice(null);
                                                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                                        serviceBound = false;
                                                    }
                                                    Intent service = new Intent(getContext(), motor_asset_name.class);
                                                    startActivity(service);
                                                }
                                                else if (recipeId.equals("group_gearbox")){
                                                    // group_gearbox keeps only the tags whose first
                                                    // value is not "-", so a tag holding "-" is left out
                                                    // of the tags object. All six tags must still exist,
                                                    // or getJSONArray throws.
                                                    JSONObject machine = new JSONObject();
                                                    machine.put("name", device.getString("name"));
                                                    machine.put("id", device.getString("id"));
                                                    JSONObject jsonObject = new JSONObject();
                                                    String motorMaxSpeed = deviceTags.getJSONArray("motorMaxSpeed").getString(0);
                                                    if (!motorMaxSpeed.equals("-")){
                                                        jsonObject.put("motorMaxSpeed", deviceTags.getJSONArray("motorMaxSpeed").getString(0));
                                                    }
                                                    String application = deviceTags.getJSONArray("application").getString(0);
                                                    if (!application.equals("-")){
                                                        jsonObject.put("application", deviceTags.getJSONArray("application").getString(0));
                                                    }
                                                    String serialNumber = deviceTags.getJSONArray("serialNumber").getString(0);
                                                    if (!serialNumber.equals("-")){
                                                        jsonObject.put("serialNumber", deviceTags.getJSONArray("serialNumber").getString(0));
                                                    }
                                                    String motorFedByInverter = deviceTags.getJSONArray("motorFedByInverter").getString(0);
                                                    if (!motorFedByInverter.equals("-")){
                                                        jsonObject.put("motorFedByInverter", deviceTags.getJSONArray("motorFedByInverter").getString(0));
                                                    }
                                                    String motorFrequency = deviceTags.getJSONArray("motorFrequency").getString(0);
                                                    if (!motorFrequency.equals("-")){
                                                        jsonObject.put("motorFrequency", deviceTags.getJSONArray("motorFrequency").getString(0));
                                                    }
                                                    String motorSpeed = deviceTags.getJSONArray("motorSpeed").getString(0);
                                                    if (!motorSpeed.equals("-")){
                                                        jsonObject.put("motorSpeed", deviceTags.getJSONArray("motorSpeed").getString(0));
                                                    }
                                                    machine.put("tags", jsonObject);
                                                    globals.putObject("newAsset", machine);
                                                    globals.putObject("machine", machine);
                                                    globals.putObject("asset", machine);
                                                    if (bluetoothService != null){
                                                        if (bluetoothService.connectionState == 2) {
                                                            bluetoothService.disconnect();
                                                            bluetoothService.closeGatt();
                                                        }
                                                        bluetoothService = null;
                                                        globals.setBluetoothDevice(null);
                                                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                                        serviceBound = false;
                                                    }
                                                    Intent service = new Intent(getContext(), motor_asset_name.class);
                                                    startActivity(service);
                                                }
                                                else {
                                                    // Any other recipe passes the parent record through
                                                    // unchanged as the asset.
                                                    Intent service;
                                                    globals.putObject("newAsset", device);
                                                    globals.putObject("asset", device);
                                                    if (!deviceTags.isNull("application")){
                                                        globals.putString("application", deviceTags.getJSONArray("application").getString(0));
                                                    }
                                                    if (bluetoothService != null){
                                                        if (bluetoothService.connectionState == 2) {
                                                            bluetoothService.disconnect();
                                                            bluetoothService.closeGatt();
                                                        }
                                                        bluetoothService = null;
                                                        globals.setBluetoothDevice(null);
                                                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                                        serviceBound = false;
                                                    }
                                                    // The next screen depends on the deviceType in the
                                                    // local globals JSON. MCS005 also stores the record
                                                    // as machine and opens the gearbox naming screen;
                                                    // any other type opens SecondGenName.
                                                    if (globals.getJsonData().getString("deviceType").equals("MCS005")){
                                                        globals.putObject("machine", device);
                                                        service = new Intent(getContext(), wegnology_gearbox_name.class);

                                                    }
                                                    else {
                                                        service = new Intent(getContext(), SecondGenName.class);
                                                    }
                                                    startActivity(service);
                                                }
                                            }

                                        }
                                        catch (Exception e){
                                            // Any failure in this nested callback is printed and
                                            // reported, and no screen opens.
                                            e.printStackTrace();
                                            globals.reportError(getContext(), e.toString()); // Pass context and error message
                                        }

                                    }
                                });

                            }

                        }
                        else if (upgradeRequested){

                        }

                    }
                    else if (statusCode == 401) {
                        // The first parent request gets the same 401 and error handling as
                        // fetchDeviceBySerial.
                        if (bluetoothService != null){
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                        }
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                        showTokenDialog();
                    } else {
                        if (bluetoothService != null){
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                        }
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                        String error = getString(R.string.error) + " " + data.getString("statusCode") + "-" + data.getString("function") + ": " + getString(R.string.erroriot);
                        globals.showErrorDialog(getContext(), error);
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                    globals.reportError(getContext(), e.toString()); // Pass context and error message
                }
            }
        });
    }

    /**
     * Builds a fresh TimerTask on each call, because a TimerTask cannot be scheduled again once it
     * has been scheduled. Callers cancel the old timer, call this method, then schedule the task
     * on a new Timer.
     */
    public void createTimeoutTask(){
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Dialogs cannot be shown from the Timer thread, so the work is posted to handler.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Exibir um AlertDialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle("Ops");
                        builder.setMessage(getString(R.string.more_lostbluetooth));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // The dialog's OK button unregisters the receiver only when
                                // receiverRegistered is true, then hides the progress views.
                                if (receiverRegistered) {
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                    receiverRegistered = false;
                                }
                                spinner.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                            }
                        });
                        builder.create().show();
                        // Cancelling right after the first dialog stops the 60 s repeat from
                        // showing more dialogs.
                        if (timeoutTimer != null){
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }
                    }
                });
            }
        };
    }

    /**
     * Confirming sets resetting and clears loadParent before the lookup, so the lookup callback
     * follows the reset branch. The globals deviceId is lowercased with Locale.ROOT, so the case
     * conversion does not depend on the phone's language.
     */
    public void showResetDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.more_resetdevice);
        builder.setMessage(getText(R.string.second_gen_reset_sure));
        builder.setPositiveButton(getText(R.string.more_reset), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                spinner.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.more_connecting));
                try{
                    resetting = true;
                    loadParent = false;
                    fetchDeviceBySerial(globals.getJsonData().getString("deviceId").toLowerCase(Locale.ROOT));
                }
                catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        // Cancelling only closes the dialog; the flags and the progress views are left as they
        // were.
        builder.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * Sends the computed token as two frames. The second frame is a fixed hex prefix followed by
     * the token, so the token must be an even-length hex string for hexToBytes. Unlike the other
     * senders, the pause comes only between the two frames.
     */
    public void writeToken(String token){
        try {
            byte[] front = hexToBytes("000610000100000000");
            writeCharacteristic.setValue(front);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            byte[] send = hexToBytes("060100" + token);
            writeCharacteristic.setValue(send);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shown after a 401 reply. OK opens the welcome activity; closing the dialog any other way
     * leaves the user on this screen.
     */
    public void showTokenDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                Intent service = new Intent(getContext(), welcome.class);
                startActivity(service);

            }
        });
        builder.create().show();
    }

    /**
     * Writes the given tags object to the record with deviceId, again only when checkTokenExpired
     * returns true. In the reset flow, a 200 reply arms the 60 s timeout and binds the bluetooth
     * service, which starts the device connection; outside a reset, a 200 does nothing further.
     */
    public void updateDeviceTags(JSONObject tags, String deviceId){
        if (globals.checkTokenExpired(getContext())){
            API.getInstance2().updateDeviceRecord(tags, deviceId, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject data) {
                    try{
                        int statusCode = data.getInt("statusCode");

                        if (statusCode == 200) {
                            if (resetting){
                                if (timeoutTimer != null){
                                    timeoutTimer.cancel();
                                }
                                createTimeoutTask();
                                timeoutTimer = new Timer();
                                timeoutTimer.schedule(timeoutTask, 60000, 60000);
                                Intent service = new Intent(getContext(), bluetooth.class);
                                getContext().bindService(service, serviceConnection, Context.BIND_AUTO_CREATE);
                                // Unregistering before registering keeps one registration even if
                                // an earlier flow left the receiver registered.
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                LocalBroadcastManager.getInstance(getContext()).registerReceiver(gattReceiver, createIntentFilter());
                                serviceBound = true;
                            }
                        }
                        else if (statusCode == 401){
                            if (bluetoothService != null){
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            showTokenDialog();
                        }
                        else{
                            if (bluetoothService != null){
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            String error = getString(R.string.error) + " " + data.getString("statusCode") + "-" + data.getString("function") + ": " +  getString(R.string.erroriot);
                            globals.showErrorDialog(getContext(), error);
                        }
                    }

                    catch (JSONException e){
                        e.printStackTrace();
                        globals.reportError(getContext(), e.toString()); // Pass context and error message
                    }
                }
            });
        }
    }

    /**
     * Sets up the progress views and globals, reads the device data, builds the list, offers the
     * GPS settings when that provider is off, prepares the location listener and wires the row
     * clicks. The views and globals must be set here before any callback runs, because every flow
     * uses them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.more, container, false);

        ArrayList<String> items = new ArrayList<>();
        spinner=(ProgressBar)view.findViewById(R.id.spinner);
        spinner.setVisibility(View.INVISIBLE);
        statusText=(TextView)view.findViewById(R.id.spinnerText);
        statusText.setVisibility(View.INVISIBLE);
        globals = ((global_variables)getActivity().getApplication());
        receiverRegistered = false;
        // API is initialized with this context before any lookup can be made.
        API.initialize(getContext());

        getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);
        MoreCellAdapter listAdapter = null;
        try {
            // device is the object returned by globals.getJsonData, and numberFw is put into it as
            // "0". If deviceType, deviceAddress or fwVersion is missing, the catch leaves
            // listAdapter null and the list shows no rows.
            device = globals.getJsonData();
            deviceType = device.getString("deviceType");
            deviceAddress = device.getString("deviceAddress");
            device.put("numberFw", "0");
            String fwVersion = device.getString("fwVersion");
            items = addPlaceholders(items);
            listAdapter = new MoreCellAdapter(getActivity(), items, 0, "", "MCS006");

        }
        catch (JSONException e){
            e.printStackTrace();
        }
        // When the GPS provider is off, a dialog offers the system location settings; the cancel
        // button does nothing.
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage(getResources().getString(R.string.presentation_alertgps))
                    .setPositiveButton(getResources().getString(R.string.presentation_settings), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent i = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(i);
                        }
                    })
                    .setNegativeButton(getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }

        // On the first fix, updates are removed so the listener acts once per registration. The
        // coordinates go into globals as strings, and a serial lookup follows with whatever flag
        // values are current.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // stop location updates
                Log.d("schedule", "Location: " + location.getLongitude() + "    " + location.getLatitude());
                locationManager.removeUpdates(locationListener);
                latitude = location.getLatitude();
                longitude = location.getLongitude();

                try{
                    globals.putString("latitude", String.valueOf(latitude));
                    globals.putString("longitude", String.valueOf(longitude));
                    statusText.setText(getString(R.string.more_upgrade_firmware_wait));
                    fetchDeviceBySerial(device.getString("deviceId").toLowerCase(Locale.ROOT));
                }
                catch (Exception e){
                    globals.reportError(getContext(), e.toString()); // Pass context and error message
                    e.printStackTrace();
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };

        // Row positions map to actions: 1 is live measurement, 2 is editing through the parent
        // lookup, 3 is a firmware upgrade after confirmation, and 4 is a reset after confirmation.
        // Position 0 has no action.
        listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int i, long id) {
                Intent service;
                if (i == 1){
                    service = new Intent(getContext(), InstantMeasure.class);
                    startActivity(service);
                }
                if (i == 2){

                    try {
                        // The edit flow turns loadParent on and the other two flags off, so a
                        // successful lookup leads only to fetchParent.
                        resetting = false;
                        loadParent = true;
                        upgradeRequested = false;
                        spinner.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        fetchDeviceBySerial(device.getString("deviceId").toLowerCase(Locale.ROOT));
                    }
                    catch (Exception e){
                        e.printStackTrace();
                        globals.reportError(getContext(), e.toString()); // Pass context and error message
                    }

                }
                if (i == 3){
                        // The flags change when the row is tapped, before the confirmation dialog
                        // is answered.
                        resetting = false;
                        loadParent = false;
                        upgradeRequested = true;

                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                        builder.setTitle(R.string.more_upgradetitle);
                        builder.setMessage(getText(R.string.more_upgrademes));
                        builder.setPositiveButton(getText(R.string.more_confirm), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                spinner.setVisibility(View.VISIBLE);
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(getString(R.string.more_checking_update));
                                checkingUpdate = true;
                                try{
                                    fetchDeviceBySerial(device.getString("deviceId").toLowerCase(Locale.ROOT));
                                }
                                catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        builder.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.create().show();
                }
                if (i==4){
                    // The progress views appear before the reset confirmation dialog opens.
                    spinner.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.more_checking));
                    showResetDialog();
                }
            }
        });
        reconnectAttempts = 0;
        listView.setAdapter(listAdapter);
        if ((ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

        }
        return view;
    }

    /**
     * Closes the GATT connection, unregisters and unbinds according to the flags, and cancels both
     * timers. The first unbind clears serviceBound, so the second block does not unbind the
     * service again.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothService != null){
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            // The service is also unbound when receiverRegistered is true.
            if (receiverRegistered){
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                receiverRegistered = false;
                getActivity().unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        if (serviceBound){
            getActivity().unbindService(serviceConnection);
            serviceBound = false;
        }
        if (timeoutTimer != null){
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (reconnectTimer != null){
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }
}
