/*
 * Implements a five-row device menu that reaches a cloud API by serial number and, for resets,
 * drives a Bluetooth command exchange with the selected device. Tapping a row sets the resetMode,
 * measureMode or upgradeMode flags; checkSerialNumber, loadParentAsset, updateDevice and
 * gattReceiver read those flags to choose their branch, so the flags must be set before the lookup
 * starts. Measuring goes from checkSerialNumber to loadParentAsset, which fills globals and opens
 * an asset screen. Resetting goes from checkSerialNumber to updateDevice, then binds the bluetooth
 * service, whose broadcasts step through connect, characteristic lookup, token exchange and the
 * reset commands.
 */
package net.pelmevia.iot.app.SecondVersion.main_generic;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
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

import androidx.core.app.ActivityCompat;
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
import net.pelmevia.iot.app.SecondVersion.main.FirmwareUpgrade.FirmwareUpgrade;
import net.pelmevia.iot.app.SecondVersion.main.InstantMeasure.InstantMeasure;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.device.DeviceStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.more.MoreCellAdapter;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.motor_asset_name;
import net.pelmevia.iot.app.wegnology.configuration.new_generic_active_name;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMoreFragment extends Fragment {
    /**
     * deviceInfo is the selected-device JSON read from globals in onCreateView and supplies
     * deviceType, deviceAddress and deviceId. deviceData is the first item of the serialNumber
     * lookup, set in checkSerialNumber and later read by loadParentAsset and by the post-reset
     * dialog.
     */
    JSONObject deviceInfo, deviceData;
    /**
     * Set in onServiceConnected once the bluetooth service is bound. It is cleared in
     * onServiceDisconnected and before leaving for an asset screen, so the teardown paths check it
     * for null first.
     */
    public bluetooth bluetoothService;
    /**
     * Both are found by UUID in setupCharacteristics once services are discovered. Every command
     * in this class is written through writeCharacteristic, so commands can only reach the device
     * after discovery has stored it.
     */
    BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    /**
     * timer runs the lost-connection task during a reset. The teardown paths (reset finished,
     * permission error, onPause, onDestroy) cancel both timers and set them to null.
     */
    Timer timer, reconnectTimer;
    TimerTask timerTask;
    /**
     * The three mode flags are set by the list rows and the reset dialog and are only read inside
     * asynchronous callbacks. receiverRegistered records whether gattReceiver is registered, so
     * the lost-connection dialog and onDestroy only unregister or unbind when it is true.
     */
    boolean resetMode, measureMode, upgradeMode, connectionPending, firmwareUpgradeRequested, receiverRegistered;
    String deviceAddress, deviceType;
    TextView statusText;
    ListView listView;
    global_variables globals;
    public ProgressBar progressBar;
    /**
     * Incremented on every disconnect broadcast and shown after the connecting text, for example
     * "(3)" after the third drop. onCreateView resets it to zero.
     */
    int reconnectAttempts = 0;
    public LocationListener locationListener;
    public LocationManager locationManager;
    /**
     * Both stay 0 until the location listener receives its first fix, which is also copied into
     * globals as strings.
     */
    public double latitude = 0, longitude = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
     * timer thread uses it to post dialog work to that thread.
     */
    final Handler mainHandler = new Handler();
    /**
     * Bound by the reset branches of checkSerialNumber and updateDevice with BIND_AUTO_CREATE.
     * onDestroy unbinds it only when the receiver is also marked registered.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cast requires the bound service to hand back
            // net.pelmevia.iot.app.libraries.LocalBinder. Connecting starts as soon as the service is
            // bound.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            // A failed initialize is only logged, and the connect call below runs either way.
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
            }
            // deviceAddress was read from the selected device in onCreateView. The result of the
            // connection comes back later as an ACTION_GATT_* broadcast to gattReceiver.
            bluetoothService.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Android calls this when the service's process is lost, not when unbindService is
            // called, so the field is cleared only in that case or by the navigation code in
            // loadParentAsset.
            bluetoothService = null;
        }
    };

    /**
     * Receives the local broadcasts listed in gattIntentFilter and acts on each by its action
     * string. LocalBroadcastManager delivers these on the main thread, so the Thread.sleep calls
     * in the branches pause the UI for their duration.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("ACTION_GATT_CONNECTED".equals(action)) {
                Log.d("Connected", "CONNECTED TO THE DEVICE");
            } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                // A drop never ends the flow here: the counter goes up, the current GATT is
                // disconnected and closed, and a new connect to the same address is started right
                // away.
                reconnectAttempts++;
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                    reconnectTimer = null;
                }
                try {
                    if (bluetoothService != null) {
                        bluetoothService.disconnect();
                        bluetoothService.closeGatt();
                    }
                    // Unregistering and then registering again with a fresh filter leaves exactly
                    // one registration, so later broadcasts are not delivered twice.
                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                    LocalBroadcastManager.getInstance(getActivity()).registerReceiver(gattReceiver, gattIntentFilter());
                    bluetoothService.connect(deviceAddress);
                    // Atualiza o texto de status
                    String statusMessage = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                    statusText.setText(statusMessage);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                // Discovery is the point at which the write and notify characteristics can be
                // looked up. setupCharacteristics also enables notifications, which leads to the
                // NOTIFICATIONS_AVAILABLE step.
                setupCharacteristics(bluetoothService.getSupportedGattServices());
            } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                // A data broadcast is checked for three extras in a fixed order (activationOk,
                // randomToken, recievedRandomToken), and only the first one present is handled.
                if (intent.getStringExtra("activationOk") != null) {
                    System.out.println("desativou");
                    // Removing the extra changes only this Intent object. It does not affect later
                    // broadcasts.
                    intent.removeExtra("activationOk");
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.second_gen_reseted_tittle);
                    builder.setMessage(getText(R.string.second_gen_reseted));
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Pressing OK clears the device from local storage, tears down
                            // Bluetooth, the receiver and both timers, and then opens the connect
                            // screen.
                            MeasureStore measureStore = new MeasureStore(getActivity());
                            DeviceStore deviceStore = new DeviceStore(getActivity());
                            try {
                                // Local deletion runs only when a cloud lookup has stored
                                // deviceData. The id used for both the measure and the device
                                // deletion is the selected device's deviceId.
                                if (deviceData != null) {
                                    Log.e("DELETAR", "DEVICEID: " + deviceInfo.getString("deviceId"));
                                    measureStore.deleteMeasuresByType(deviceInfo.getString("deviceId"), "Measure");
                                    deviceStore.deleteDevice(deviceInfo.getString("deviceId"));
                                } else {
                                    Log.e("DELETAR", "DEVICE NULL: ");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // The service, receiver and timers are all released before the
                            // activity change, so no broadcast or timer task reaches this fragment
                            // once the connect screen starts.
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (reconnectTimer != null) {
                                reconnectTimer.cancel();
                                reconnectTimer = null;
                            }
                            progressBar.setVisibility(View.INVISIBLE);
                            statusText.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(getContext(), connect.class);
                            startActivity(intent);
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();


                } else if (intent.getStringExtra("randomToken") != null) {
                    // The device's random token is appended to the app's token key, and the
                    // combined string is passed through globals.encodeToken before it is sent. The
                    // result must be even-length hex, because sendRandomToken turns it into bytes
                    // with hexToBytes.
                    String token = globals.getTokenKey() + intent.getStringExtra("randomToken");
                    Log.d("randomToken: ", "ok");
                    sendRandomToken(globals.encodeToken(token));
                } else if (intent.getStringExtra("recievedRandomToken") != null && resetMode) {
                    try {
                        // Two fixed commands are written with a 100 ms pause before each, so the
                        // second write is not issued while the first may still be in progress.
                        Thread.sleep(100);
                        String cmd = "000101000100000000";
                        byte[] configTokenArray = hexToBytes(cmd);
                        writeCharacteristic.setValue(configTokenArray);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                        Thread.sleep(100);

                        cmd = "01010000";
                        configTokenArray = hexToBytes(cmd);
                        writeCharacteristic.setValue(configTokenArray);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                // Sent once notifications are set up. requestNotifications then writes the two
                // commands that start the token exchange handled in the ACTION_DATA_AVAILABLE
                // branch.
                requestNotifications();
            }


        }

    };

    /**
     * Walks every characteristic of every discovered service and keeps the ones whose UUID equals
     * either of the two fixed UUIDs, storing each in its field and in globals. If a UUID appears
     * more than once, the last match wins. A null service list returns without changes.
     */
    private void setupCharacteristics(List<BluetoothGattService> supportedGattServices) {
        if (supportedGattServices == null) return;

        for (BluetoothGattService gattService : supportedGattServices) {
            List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                HashMap<String, String> currentCharaData = new HashMap<>();
                String uuid = gattCharacteristic.getUuid().toString();
                currentCharaData.put("NAME", "Device");
                currentCharaData.put("UUID", uuid);
                gattCharacteristic.getProperties();
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    writeCharacteristic = gattCharacteristic;
                    globals.setWriteCharacteristic(gattCharacteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }
                if (gattCharacteristic.getUuid().equals(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"))) {
                    notifyCharacteristic = gattCharacteristic;
                    globals.setNotifyCharacteristic(gattCharacteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Notifications are enabled as soon as the notify characteristic is found.
                    // Device replies arrive only after this call.
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }

        }

    }


    /**
     * Converts each pair of hex characters into one byte, using the first as the high nibble. For
     * example "0501" gives i=0 → (0<<4)+5 = 0x05 and i=2 → 0x01. Callers must pass an even-length
     * string of hex digits; an odd length makes charAt(i + 1) throw on the last pair.
     */
    public static byte[] hexToBytes(String hexString) {
        int l = hexString.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Lists the five action strings that gattReceiver branches on. Any other action sent by the
     * service never reaches the receiver.
     */
    private static IntentFilter gattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        return intentFilter;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Builds the menu with five blank rows, reads the selected device, prompts for GPS if it
        // is off, prepares a one-shot location listener and wires the row clicks.
        View view = inflater.inflate(R.layout.sg_generic_menu, container, false);
        ArrayList<String> ArrayList = new ArrayList<>();

        progressBar = view.findViewById(R.id.spinner);
        progressBar.setVisibility(View.INVISIBLE);
        statusText = view.findViewById(R.id.spinnerText);
        statusText.setVisibility(View.INVISIBLE);
        // The application object must be a global_variables instance. The other methods use it for
        // the selected device, shared strings and JSON, and the alert helpers.
        globals = (global_variables) getActivity().getApplication();
        receiverRegistered = false;
        MoreCellAdapter adapter = null;
        API.initialize(getContext());
        getActivity().getSharedPreferences("User", Context.MODE_PRIVATE);
        try {
            // If the selected device lacks deviceType, deviceAddress or fwVersion, the
            // JSONException skips the adapter, so the list is given null and shows no rows.
            deviceInfo = globals.getSelectedDevice();
            deviceType = deviceInfo.getString("deviceType");
            deviceAddress = deviceInfo.getString("deviceAddress");
            // numberFw is set to "0" on the JSON object returned by globals.getSelectedDevice().
            deviceInfo.put("numberFw", "0");
            deviceInfo.getString("fwVersion");
            // Five rows give positions 0 to 4. The click handler acts on positions 1 to 4 and
            // ignores 0.
            ArrayList = addEmptyRows(ArrayList);
            adapter = new MoreCellAdapter(getActivity(), ArrayList, 0, "", "MCS006");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // When the GPS provider is off, the dialog offers the system location settings. The
        // negative button only closes the dialog.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
            builder.setMessage(getResources().getString(R.string.presentation_alertgps));
            builder.setPositiveButton(getResources().getString(R.string.presentation_settings), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(getString(R.string.presentation_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            builder.show();
        }

        // On the first fix the listener removes itself, so only one update is handled. It then
        // saves the coordinates and runs the serial-number lookup with whatever mode flags are set
        // at that moment.
        locationListener = new LocationListener() {
            public void onLocationChanged(Location newLocation) {
                Log.d("schedule", "Location: " + newLocation.getLongitude() + "    " + newLocation.getLatitude());
                locationManager.removeUpdates(locationListener);
                latitude = newLocation.getLatitude();
                longitude = newLocation.getLongitude();
                try {
                    globals.putString("latitude", String.valueOf(latitude));
                    globals.putString("longitude", String.valueOf(longitude));
                    statusText.setText(getString(R.string.more_upgrade_firmware_wait));
                    // The deviceId is lowercased with Locale.ROOT so the serialNumber tag lookup
                    // does not depend on the phone's language settings.
                    checkSerialNumber(deviceInfo.getString("deviceId").toLowerCase(Locale.ROOT));
                } catch (Exception e) {
                    globals.showError(getContext(), e.toString());
                    e.printStackTrace();
                }
            }

            public void onProviderDisabled(String provider) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };


        listView = view.findViewById(R.id.list);
        // Each row is chosen by its position: 1 opens instant measure, 2 starts the measure
        // lookup, 3 asks to confirm a firmware upgrade, and 4 asks to confirm a reset.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int i, long id) {
                if (i == 1) {
                    Intent intent = new Intent(getContext(), InstantMeasure.class);
                    startActivity(intent);
                }
                if (i == 2) {
                    try {
                        // All three flags are written here so that a value left over from an
                        // earlier reset or upgrade does not send the callbacks down another
                        // branch.
                        resetMode = false;
                        measureMode = true;
                        upgradeMode = false;
                        progressBar.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        checkSerialNumber(deviceInfo.getString("deviceId").toLowerCase(Locale.ROOT));
                    } catch (Exception e) {
                        e.printStackTrace();
                        globals.showError(getContext(), e.toString());
                    }
                }
                if (i == 3) {
                    resetMode = false;
                    measureMode = false;
                    // upgradeMode is set before the confirmation, so it stays set even if the user
                    // cancels. The next lookup would then also call loadParentAsset.
                    upgradeMode = true;

                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.more_upgradetitle);
                    builder.setMessage(getText(R.string.more_upgrademes));
                    builder.setPositiveButton(getText(R.string.more_confirm), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            progressBar.setVisibility(View.VISIBLE);
                            statusText.setVisibility(View.VISIBLE);
                            statusText.setText(getString(R.string.more_checking_update));
                            // Confirming opens the FirmwareUpgrade activity directly. This branch
                            // does not call the cloud lookup.
                            firmwareUpgradeRequested = true;
                            Intent intent = new Intent(getActivity(), FirmwareUpgrade.class);
                            startActivity(intent);
                        }

                    });
                    builder.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    android.app.AlertDialog alert = builder.create();
                    alert.show();

                }
                if (i == 4) {
                    progressBar.setVisibility(View.VISIBLE);
                    statusText.setVisibility(View.VISIBLE);
                    statusText.setText(getString(R.string.more_checking));
                    // The spinner is shown before the confirmation dialog. The reset flags are
                    // only set once the user confirms in showResetDialog.
                    showResetDialog();
                }


            }
        });

        reconnectAttempts = 0;
        // The adapter is null when reading the selected device failed in the try block above.
        listView.setAdapter(adapter);

        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        }

        return view;
    }

    /**
     * Appends five empty strings to the given list and returns that same list, which sets the row
     * count of the menu. If an add throws, the error is shown and the partly filled list is
     * returned.
     */
    public ArrayList<String> addEmptyRows(ArrayList<String> ArrayList) {
        try {
            ArrayList.add("");
            ArrayList.add("");
            ArrayList.add("");
            ArrayList.add("");
            ArrayList.add("");
        } catch (Exception e) {
            globals.showError(getContext(), e.toString());
        }

        return ArrayList;
    }

    /**
     * Writes two fixed commands with a 100 ms pause before each. Any exception, including the case
     * where no write characteristic has been found yet, is only printed.
     */
    public void requestNotifications() {
        try {
            Thread.sleep(100);
            String cmd1 = "000501000100000000";
            byte[] configTokenArray = hexToBytes(cmd1);
            writeCharacteristic.setValue(configTokenArray);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);
            String cmd2 = "05010001";
            configTokenArray = hexToBytes(cmd2);
            writeCharacteristic.setValue(configTokenArray);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Does nothing when offline, so no callback runs and the spinner is left as it was. Otherwise
     * it looks up devices tagged with this serial number. A 200 reply either handles an empty
     * result or stores the first match and continues by mode; 401 and other codes tear down
     * Bluetooth and show an alert.
     */
    public void checkSerialNumber(String serialNumber) {

        if (globals.isOnline(getContext())) {
            API.getInstance2().getDevicesByTag("serialNumber", serialNumber, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        int statusCode = result.getInt("statusCode");
                        if (statusCode == 200) {
                            // The reply nests the result as data.devices, with count for the
                            // number of matches and items for the list.
                            int count = result.getJSONObject("data").getJSONObject("devices").getInt("count");
                            System.out.println(result.getJSONObject("data"));
                            if (count == 0) {
                                // In reset mode an unregistered device does not stop the flow. The
                                // Bluetooth reset still starts without the enabled=false update.
                                if (resetMode) {
                                    if (timer != null) {
                                        timer.cancel();
                                    }
                                    createLostConnectionTask();
                                    timer = new Timer();
                                    // The first run comes after 60 s with a 60 s period. The
                                    // posted task cancels the timer after showing its dialog, so
                                    // the lost-connection alert normally appears once if the reset
                                    // has not finished within a minute.
                                    timer.schedule(timerTask, 60 * 1000, 1 * 60 * 1000);
                                    Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                                    // Binding leads to onServiceConnected, which starts the GATT
                                    // connection; the receiver registered below then drives the
                                    // rest of the reset.
                                    getContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                    // Unregistering first keeps a repeated reset from registering
                                    // the receiver twice. LocalBroadcastManager ignores a receiver
                                    // that is not registered.
                                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(gattReceiver, gattIntentFilter());
                                    receiverRegistered = true;
                                    connectionPending = false;
                                    return;
                                } else {
                                    SharedPreferences sel;
                                    sel = getContext().getSharedPreferences("User", Context.MODE_PRIVATE);
                                    // The login shown in the permission alert falls back to
                                    // "NOONE" when no user is stored.
                                    String host = sel.getString("User", "NOONE");
                                    globals.showAlert(getContext(), getString(R.string.finish_error_permission) + " DeviceId: " + serialNumber + " Login: " + host);

                                    try {
                                        bluetoothService.disconnect();
                                        bluetoothService.closeGatt();
                                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                        receiverRegistered = false;
                                    } catch (Exception e) {
                                        Log.i("", "broadcastReceiver is already unregistered");
                                    }

                                    if (timer != null) {
                                        timer.cancel();
                                        timer = null;
                                    }
                                    if (reconnectTimer != null) {
                                        reconnectTimer.cancel();
                                        reconnectTimer = null;
                                    }
                                    progressBar.setVisibility(View.INVISIBLE);
                                    statusText.setVisibility(View.INVISIBLE);
                                    return;
                                }
                            }
                            // Only the first matching device is used, even when count is greater
                            // than one.
                            deviceData = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                            globals.putJson("device", deviceData);

                            // Both the upgrade and the measure branch fetch the parent, but
                            // loadParentAsset only acts on a 200 reply when measureMode is set.
                            if (upgradeMode) {
                                loadParentAsset(deviceData.getString("parentId"));
                            }

                            if (resetMode) {
                                statusText.setText(getString(R.string.more_sending));
                                JSONObject device = new JSONObject();
                                JSONObject tags = new JSONObject();
                                // The reset marks the cloud record with tag enabled="false".
                                // updateDevice starts the Bluetooth part only after this update
                                // returns 200.
                                tags.put("enabled", "false");
                                device.put("tags", tags);
                                updateDevice(device, deviceData.getString("id"));
                            }

                            if (measureMode) {
                                loadParentAsset(deviceData.getString("parentId"));
                            }

                        } else if (statusCode == 401) {
                            // A 401 means the login token was refused. The connection and receiver
                            // are released before the dialog sends the user to the welcome screen.
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            showTokenExpiredDialog();
                        } else {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            // The alert combines the reply's statusCode and function fields, for
                            // example "<error> 500-getDevices: <erroriot>".
                            String erro = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showAlert(getContext(), erro);
                            return;
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                        globals.showError(getContext(), e.toString());
                    }
                }
            });
        }
    }


    /**
     * Fetches the device given by deviceId, which callers pass as deviceData's parentId. On 200 in
     * measure mode, and only for MCS007 or MCS008, it copies the sensor's settings into globals,
     * fetches the same parent again to build the asset record, and opens the matching asset
     * screen.
     */
    public void loadParentAsset(String deviceId) {
        API.getInstance2().getDevice(deviceId, new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    int statusCode = result.getInt("statusCode");
                    if (statusCode == 200) {
                        if (measureMode) { //update device position and assetID
                            if (deviceType.equals("MCS007") || deviceType.equals("MCS008")) {
                                JSONObject data = new JSONObject();
                                JSONObject tags = new JSONObject();
                                // Tags in the cloud record are arrays, so each value below is
                                // taken from element 0.
                                JSONObject controllerTags = deviceData.getJSONObject("tags");
                                System.out.println(controllerTags);
                                data.put("name", deviceData.getString("name"));
                                data.put("parentId", deviceData.getString("parentId"));
                                data.put("assetId", deviceData.getString("parentId"));
                                tags.put("position", controllerTags.getJSONArray("position").getString(0));
                                tags.put("serialNumber", controllerTags.getJSONArray("serialNumber").getString(0));
                                data.put("tags", tags);
                                globals.putJson("device", data);

                                //dados do assets
                                globals.putString("plantId", result.getJSONObject("data").getJSONObject("device").getJSONObject("tags").getJSONArray("parentId").getString(0));
                                globals.putString("editDeviceNewGen", "ok");
                                globals.putString("currentDeviceType", deviceType);
                                globals.putString("subscriptionDeviceType", "sensor_motorscan_v2");
                                globals.putString("sensorId", deviceData.getString("id"));
                                globals.putString("devicePosition", controllerTags.getJSONArray("position").getString(0));
                                globals.putString("aquisitionRate", controllerTags.getJSONArray("aqRate").getString(0));
                                if (!controllerTags.isNull("vibrationBands")) {
                                    String vibrationBands = controllerTags.getJSONArray("vibrationBands").getString(0);
                                    String vibrationBandsDelta = controllerTags.getJSONArray("vibrationBandsDelta").getString(0);
                                    // The first element of each band tag holds a list written as
                                    // text. Quotes, brackets and whitespace are stripped before
                                    // splitting on commas, so ["120", "240"] becomes 120,240,
                                    // which gives frequencies 120 and 240.
                                    String[] vBTags = vibrationBands.replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").split(",");
                                    String[] vBDeltaTags = vibrationBandsDelta.replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\s", "").split(",");
                                    // An empty list such as [] strips to "", and split then gives
                                    // one empty string, so nothing is stored. Each frequency is
                                    // paired with the delta at the same index, so the delta list
                                    // needs at least as many entries as the band list.
                                    if (!vBTags[0].equals("")) {
                                        List<Integer> frequencyList = new ArrayList<>();
                                        List<Integer> deltaList = new ArrayList<>();
                                        for (int i = 0; i < vBTags.length; i++) {
                                            frequencyList.add(Integer.parseInt(vBTags[i]));
                                            deltaList.add(Integer.parseInt(vBDeltaTags[i]));
                                        }
                                        JSONArray specificFrequencies = new JSONArray();
                                        // Builds entries such as {"frequency":120,"delta":5} in
                                        // band order and stores them in globals as
                                        // specificFrequencies.
                                        for (int i = 0; i < frequencyList.size(); i++) {
                                            JSONObject freq = new JSONObject();
                                            freq.put("frequency", frequencyList.get(i));
                                            freq.put("delta", deltaList.get(i));
                                            specificFrequencies.put(freq);
                                        }
                                        globals.putJsonArray("specificFrequencies", specificFrequencies);
                                    }
                                }

                                // loads the parent asset and stores its data before opening the asset screen
                                API.getInstance2().getDevice(deviceData.getString("parentId"), new API.ResponseCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject result11) {
                                        try {
                                            int statusCode = result11.getInt("statusCode");
                                            if (statusCode == 200) {
                                                JSONObject asset = result11.getJSONObject("data").getJSONObject("device");
                                                JSONObject tags = asset.getJSONObject("tags");
                                                // The DeviceRecipe tag selects the screen:
                                                // group_motor opens motor_asset_name with a rebuilt
                                                // characteristics object, and any other value opens
                                                // new_generic_active_name with the raw asset.
                                                String objectType = tags.getJSONArray("DeviceRecipe").getString(0);
                                                globals.putString("deviceRecipe", objectType);

                                                if (objectType.equals("group_motor")) {
                                                    JSONObject newDevice = new JSONObject();
                                                    newDevice.put("name", asset.getString("name"));
                                                    newDevice.put("id", asset.getString("id"));
                                                    JSONObject motorCharacteristics = new JSONObject();
                                                    // Some characteristics are kept as whole tag arrays
                                                    // and others as their first string. The in and
                                                    // motorVoltage tags are stored under the keys in1
                                                    // and v1.
                                                    motorCharacteristics.put("efficiency", tags.getJSONArray("efficiency"));
                                                    motorCharacteristics.put("frequency", tags.getJSONArray("frequency"));
                                                    motorCharacteristics.put("ilIn", tags.getJSONArray("ilIn"));
                                                    motorCharacteristics.put("power", tags.getJSONArray("power"));
                                                    motorCharacteristics.put("powerFactor", tags.getJSONArray("powerFactor"));
                                                    motorCharacteristics.put("serviceFactor", tags.getJSONArray("serviceFactor"));
                                                    motorCharacteristics.put("poles", tags.getJSONArray("poles"));
                                                    motorCharacteristics.put("speed", tags.getJSONArray("speed"));
                                                    motorCharacteristics.put("frame", tags.getJSONArray("frame").getString(0));
                                                    motorCharacteristics.put("enclosure", tags.getJSONArray("enclosure").getString(0));
                                                    motorCharacteristics.put("manufacturer", tags.getJSONArray("manufacturer").getString(0));
                                                    motorCharacteristics.put("insulationClass", tags.getJSONArray("insulationClass").getString(0));
                                                    motorCharacteristics.put("in1", tags.getJSONArray("in"));
                                                    motorCharacteristics.put("v1", tags.getJSONArray("motorVoltage"));
                                                    motorCharacteristics.put("line", tags.getJSONArray("line").getString(0));
                                                    motorCharacteristics.put("frontBearingSize", tags.getJSONArray("frontBearingSize").getString(0));
                                                    motorCharacteristics.put("rearBearingSize", tags.getJSONArray("rearBearingSize").getString(0));
                                                    motorCharacteristics.put("serialNumber", tags.getJSONArray("serialNumber").getString(0));
                                                    motorCharacteristics.put("fedByInverter", tags.getJSONArray("fedByInverter").getString(0));
                                                    motorCharacteristics.put("maxSpeed", tags.getJSONArray("maxSpeed").getString(0));
                                                    if (!tags.isNull("minSpeed"))
                                                        motorCharacteristics.put("minSpeed", tags.getJSONArray("minSpeed").getString(0));
                                                    if (!tags.isNull("application"))
                                                        globals.putString("motorApplication", tags.getJSONArray("application").getString(0));
                                                    newDevice.put("characteristics", motorCharacteristics);
                                                    globals.putJson("newAsset", newDevice);
                                                    globals.putJson("machine", newDevice);
                                                    globals.putJson("asset", newDevice);
                                                    // Before the next screen opens, the connection is
                                                    // closed if it is up, the service reference is
                                                    // cleared in this fragment and in globals, and the
                                                    // receiver is unregistered.
                                                    if (bluetoothService != null) {
                                                        if (bluetoothService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                                                            bluetoothService.disconnect();
                                                            bluetoothService.closeGatt();
                                                        }
                                                        bluetoothService = null;
                                                        globals.setBluetoothService(bluetoothService);
                                                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                                        connectionPending = false;
                                                    }
                                                    Intent intent = new Intent(getContext(), motor_asset_name.class);
                                                    startActivity(intent);
                                                } else {
                                                    // Assets that are not group_motor are stored
                                                    // unchanged, and their application tag, if present,
                                                    // is saved under a separate key.
                                                    globals.putJson("newAsset", asset);
                                                    globals.putJson("asset", asset);
                                                    if (!tags.isNull("application"))
                                                        globals.putString("application", tags.getJSONArray("application").getString(0));

                                                    if (bluetoothService != null) {
                                                        if (bluetoothService.connectionState == BluetoothProfile.STATE_CONNECTED) {
                                                            bluetoothService.disconnect();
                                                            bluetoothService.closeGatt();
                                                        }
                                                        bluetoothService = null;
                                                        globals.setBluetoothService(bluetoothService);
                                                        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                                        connectionPending = false;
                                                    }
                                                    Intent intent = new Intent(getContext(), new_generic_active_name.class);
                                                    startActivity(intent);
                                                }

                                            }
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                            globals.showError(getContext(), ex.toString());
                                        }
                                    }
                                });
                            }

                        } else if (upgradeMode) {

                        }
                    } else if (statusCode == 401) {
                        if (bluetoothService != null) {
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                        }
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                        showTokenExpiredDialog();
                    } else {
                        if (bluetoothService != null) {
                            bluetoothService.disconnect();
                            bluetoothService.closeGatt();
                        }
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                        receiverRegistered = false;
                        String erro = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                        globals.showAlert(getContext(), erro);
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    globals.showError(getContext(), e.toString());
                }
            }
        });
    }

    /**
     * Builds a new TimerTask on each call, because a Java TimerTask can only be scheduled once.
     * The task runs on the Timer thread and posts its dialog to mainHandler, since views and
     * dialogs must be touched on that handler's thread.
     */
    public void createLostConnectionTask() {
        timerTask = new TimerTask() {
            @Override
            public void run() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext());
                        builder.setTitle("Ops");
                        builder.setMessage(getString(R.string.more_lostbluetooth));
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // The receiver is unregistered only if a reset registered it. This
                                // keeps receiverRegistered in step for onDestroy.
                                if (receiverRegistered) {
                                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                                    receiverRegistered = false;
                                }
                                progressBar.setVisibility(View.INVISIBLE);
                                statusText.setVisibility(View.INVISIBLE);
                            }
                        });
                        android.app.AlertDialog alert = builder.create();
                        alert.show();

                        // The timer is cancelled right after the first alert, so the 60 s period
                        // does not show the dialog again.
                        if (timer != null) {
                            timer.cancel();
                            timer = null;
                        }


                    }
                });


            }
        };
    }


    /**
     * Confirming sets resetMode, clears measureMode and runs the serial-number lookup on the
     * selected device's lowercased deviceId; upgradeMode is left as it was. Cancel only closes the
     * dialog.
     */
    public void showResetDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.more_resetdevice);
        builder.setMessage(getText(R.string.second_gen_reset_sure));
        builder.setPositiveButton(getText(R.string.more_reset), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setVisibility(View.VISIBLE);
                statusText.setText(getString(R.string.more_connecting));
                try {
                    resetMode = true;
                    measureMode = false;
                    String serialNumber = globals.getSelectedDevice().getString("deviceId").toLowerCase(Locale.ROOT);
                    checkSerialNumber(serialNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        builder.setNegativeButton(getText(R.string.more_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Sends a fixed header command, waits 100 ms, then sends "060100" followed by the encoded
     * token. The token must be even-length hex, or hexToBytes throws and only the header reaches
     * the device.
     */
    public void sendRandomToken(String randomToken) {
        try {
            String cmd = "000610000100000000";
            byte[] configTokenArray = hexToBytes(cmd);
            writeCharacteristic.setValue(configTokenArray);
            bluetoothService.writeCharacteristic(writeCharacteristic);
            Thread.sleep(100);

            cmd = "060100" + randomToken;
            configTokenArray = hexToBytes(cmd);
            writeCharacteristic.setValue(configTokenArray);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The OK button opens the welcome screen. Callers release Bluetooth and the receiver before
     * calling this method.
     */
    public void showTokenExpiredDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(getContext(), welcome.class);
                startActivity(intent);
            }
        });


        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Does nothing when offline. A 200 reply in reset mode starts the Bluetooth reset exactly as
     * the empty-result branch of checkSerialNumber does; 401 and other codes tear down and alert
     * in the same way as there.
     */
    public void updateDevice(JSONObject data, String id) {
        if (globals.isOnline(getContext())) {
            API.getInstance2().updateDeviceRecord(data, id, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        int statusCode = result.getInt("statusCode");
                        if (statusCode == 200) {
                            if (resetMode) {
                                if (timer != null) {
                                    timer.cancel();
                                }
                                createLostConnectionTask();
                                timer = new Timer();
                                // Same schedule as in checkSerialNumber: one lost-connection alert
                                // after 60 s unless the activationOk dialog cancels the timer
                                // first.
                                timer.schedule(timerTask, 60 * 1000, 1 * 60 * 1000);
                                Intent gattServiceIntent = new Intent(getContext(), bluetooth.class);
                                getContext().bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                                LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(gattReceiver);
                                LocalBroadcastManager.getInstance(getContext()).registerReceiver(gattReceiver, gattIntentFilter());
                                receiverRegistered = true;
                                connectionPending = false;
                            }

                        } else if (statusCode == 401) {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            showTokenExpiredDialog();
                        } else {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                            receiverRegistered = false;
                            String erro = getString(R.string.error) + " " + result.getString("statusCode") + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                            globals.showAlert(getContext(), erro);
                            return;
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        globals.showError(getContext(), e.toString());
                    }
                }
            });
        }

    }

    /**
     * Disconnects and closes the GATT whenever the service is held, but unregisters and unbinds
     * only if receiverRegistered is still true. Both timers are cancelled so no task runs once the
     * fragment is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            if (receiverRegistered) {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
                receiverRegistered = false;
                getActivity().unbindService(serviceConnection);
            }
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }


    /**
     * Leaving the screen drops the GATT connection and the receiver whenever the service is held,
     * and cancels both timers. The unregister is wrapped because the receiver may already have
     * been removed by another path.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bluetoothService != null) {
            Log.e("ONPAUSE", "ONPAUSE");
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            try {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(gattReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (reconnectTimer != null) {
            reconnectTimer.cancel();
            reconnectTimer = null;
        }
    }

}
