/*
 * Runs the phone side of a Bluetooth LE handshake that wakes up and activates a gateway, then
 * sends the user on to the next setup screen. onResume registers a local broadcast receiver and
 * binds the bluetooth service, and onServiceConnected connects to the address kept in the shared
 * application JSON. Each GATT event the service broadcasts moves the receiver one step: discover
 * characteristics, ask for the firmware version, answer a random token with a hash, ask for the
 * device id, send the activate command, then open wakeup_end or check the subscription over the
 * API. currentDeviceType and firmwareVersion pick how every command is encoded. A 60 s
 * lost-connection timer and a 3 s discovery timeout run alongside, and onStop tears all of this
 * down.
 */
package net.pelmevia.iot.app.configuration.wakeup;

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
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.nfc_read;
import net.pelmevia.iot.app.configuration.pairmanually;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.qrcodemain;

import org.json.JSONException;
import org.json.JSONObject;

public class wakeup_sync extends AppCompatActivity {

    public bluetooth bluetoothService;
    /**
     * firmwareVersion stays null until the gateway reports it, so any command built before then
     * gets a null version. deviceType holds the type to restore on stop and destroy, while
     * deviceId comes from the gateway's reply.
     */
    String firmwareVersion, deviceId, deviceType;
    JSONObject deviceInfo;
    global_variables globalVariables;
    /**
     * Filled by enableCharacteristics. Every send method writes through writeCharacteristic, so
     * none can run until service discovery has found it.
     */
    BluetoothGattCharacteristic notifyCharacteristic, writeCharacteristic;
    DonutProgress donutProgress;
    Timer connectionTimer;
    /**
     * Counts disconnects in this activity's lifetime and is shown next to the connecting text, for
     * example "Connecting (2)" after the second drop.
     */
    int disconnectCount = 0;
    /**
     * Created during activity construction, so it posts to the main looper. The timer tasks use it
     * to reach the UI from the Timer thread.
     */
    final Handler uiHandler = new Handler();
    TimerTask lostBluetoothTask;
    String deviceAddress;
    String currentDeviceType;
    Timer gattTimeoutTimer;
    TimerTask gattTimeoutTask;
    /**
     * Set when bindService is called so that unbindService, which throws IllegalArgumentException
     * for a connection that is not bound, only runs once per binding.
     */
    boolean serviceBound = false;

    //Fluxo de comunicação BLE
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        // Binding is asynchronous, so the first connect to the gateway happens here rather than in
        // onResume. finish() ends the activity when the service fails to initialize.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            //Inicializa bluetoothService

            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            //Verifica se foi inicializado
            if (!bluetoothService.initialize()) {
                finish();
            }


            /* Conecta ao dispositivo*/
            try {

                // The address is read again from deviceInfo, while the reconnect paths use the
                // deviceAddress field set in onCreate.
                String deviceAddress = deviceInfo.getString("deviceAddress");
                bluetoothService.connect(deviceAddress);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // Clearing the reference makes the null checks in onResume, onStop and the timeout task
        // skip the service once it is gone.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            bluetoothService = null;
        }
    };


    /**
     * LocalBroadcastManager delivers on the main thread, so each branch can touch views directly.
     * Any exception in a branch is caught at the bottom and sent to reportError, so one bad
     * message does not crash the activity.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                final String action = intent.getAction();

                if ("ACTION_GATT_CONNECTED".equals(action)) {

                    // A fresh timeout task is built on every connect, but it is only scheduled
                    // when no timeout timer exists, so at most one timer runs. If services are not
                    // discovered within 3 s, the task fakes a disconnect, and the branch below
                    // then reconnects.
                    createGattTimeoutTask();

                    if (gattTimeoutTimer == null)
                    {
                        gattTimeoutTimer = new Timer();
                        gattTimeoutTimer.schedule(gattTimeoutTask, 3000, 3000);
                    }

                    /*Cancela o timer de conexão*/
                    if (connectionTimer != null) {
                        connectionTimer.cancel();
                        connectionTimer = null;
                    }

                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {

                    /*Incrementa a contagem de reconectadas na UI*/
                    disconnectCount++;
                    // Also reached through the fake disconnect broadcast by the GATT timeout task,
                    // so a stalled discovery counts as a reconnect.
                    String currentText = getString(R.string.connecting) + " (" + Integer.toString(disconnectCount) + ")";
                    donutProgress.setText(currentText);

                    //Tenta reconectar caso o dispositivo desconecte

                    bluetoothService.disconnect();
                    bluetoothService.closeGatt();
                    LocalBroadcastManager.getInstance(wakeup_sync.this).unregisterReceiver(gattReceiver);


                    LocalBroadcastManager.getInstance(wakeup_sync.this).registerReceiver(gattReceiver, buildIntentFilter());

                    bluetoothService.connect(deviceAddress);

                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

                    /* Cancela o timer de timeout*/
                    if (gattTimeoutTimer != null)
                    {
                        gattTimeoutTimer.cancel();
                        gattTimeoutTimer = null;
                    }

                    //Ativa características de envio e notificação
                    enableCharacteristics(bluetoothService.getSupportedGattServices());

                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {

                    // The if/else chain reads the reply extras in order, and the first one present
                    // wins, so a reply that carries both an activate key and deviceId is handled
                    // only as activation. If the shared JSON already has an activate or activate2
                    // flag, the activation is done and the flow ends at wakeup_end. Otherwise the
                    // subscription is checked over the API.
                    if (intent.getStringExtra("activate") != null || intent.getStringExtra("activate2") != null) {
                        try {
                            if(globalVariables.getJsonData().has("activate") || globalVariables.getJsonData().has("activate2")) {
                                Intent telaprincipal = new Intent(wakeup_sync.this, wakeup_end.class);
                                startActivity(telaprincipal);

                            } else{
                                checkDeviceSubscription();
                            }

                        } catch(Exception e){
                            globalVariables.reportError(wakeup_sync.this, e.getLocalizedMessage());}

                    } else if (intent.getStringExtra("deviceId") != null) {

                        // The gateway's id is saved in the shared data and in the field, because
                        // checkDeviceSubscription reads the field later. The activate command
                        // follows right away.
                        try {
                            globalVariables.putString("deviceId", intent.getStringExtra("deviceId"));
                            deviceId = intent.getStringExtra("deviceId");
                            sendActivateCommand();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (intent.getStringExtra("randomToken") != null) {
                        // The challenge answer is the hash of the app's native value with the
                        // gateway's random token appended. sendRandomToken sends it after the
                        // token command.
                        String nativeValue = globalVariables.getNativeValue();
                        String valueWithToken = nativeValue + intent.getStringExtra("randomToken");

                        sendRandomToken(globalVariables.md5Hex(valueWithToken));

                    } else if (intent.getStringExtra("recievedRandomToken") != null) {
                        // For MCS001 the firmware tier decides the next step. Tier 0 stops with an
                        // error. Tiers 1 to 3 go to wakeup_end when an activate flag is already
                        // set, and otherwise ask for the device id. Any other tier, and every
                        // other device type, goes straight to the device id request.
                        if(currentDeviceType.equals("MCS001"))
                        {
                            /* Recupera a compatibilidade da versão do firmware, onde 0 = incompativel*/
                            int tier = globalVariables.getVersionTier(firmwareVersion);
                            if(tier == 0)
                            {
                                //Caso seja incompatível, mostra uma mensagem de erro
                                globalVariables.showErrorDialog(wakeup_sync.this,getString(R.string.wakeup_sync_unanvailable));

                            }else if (tier == 1 || tier == 2 || tier == 3){

                                if (!globalVariables.getJsonData().has("activate") && !globalVariables.getJsonData().has("activate2"))
                                {
                                    sendDeviceId();
                                }
                                else {
                                    Intent telaprincipal = new Intent(wakeup_sync.this, wakeup_end.class);
                                    startActivity(telaprincipal);
                                }

                            }else{

                                sendDeviceId();
                            }
                        }else{

                            sendDeviceId();
                        }

                    } else if (intent.getStringExtra("fwVersion") != null) {
                        // The version is kept in the field because every later command for MCS001
                        // and the short encoding is built with it.
                        firmwareVersion = intent.getStringExtra("fwVersion");
                        try {
                            globalVariables.putString("fwVersion", firmwareVersion);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        //Verifica se a versão do firmware é compatível com o aplicativo
                        if (globalVariables.isOlderThan21(intent.getStringExtra("fwVersion"))) {
                            requestRandomToken();
                        } else {
                            globalVariables.showErrorDialog(wakeup_sync.this, getString(R.string.synchronize_error_compatibility));
                            donutProgress.setText("Ops");
                            donutProgress.setDonut_progress("0");
                        }
                    }
                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {

                    /* Aguarda antes de requisitar a versão do firmware */
                    try {
                        // This sleep blocks the main thread for 500 ms before the first command is
                        // written after notifications are enabled.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    donutProgress.setDonut_progress("70");
                    donutProgress.setText(getString(R.string.syncconfig_synchronize));

                    requestFirmwareVersion();
                }
            } catch (Exception e) {
                globalVariables.reportError(wakeup_sync.this, e.getLocalizedMessage());
            }
        }

    };

    /**
     * Scans every characteristic of every service, so if a UUID appears more than once, the last
     * match wins. Notifications are turned on only for the second UUID. A null list leaves both
     * characteristic fields as they were.
     */
    private void enableCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;

        // Loops through available GATT Services.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();

            // Loops through available Characteristics.
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {

                if (gattCharacteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    writeCharacteristic = gattCharacteristic;
                }

                if (gattCharacteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    notifyCharacteristic = gattCharacteristic;
                    bluetoothService.setCharacteristicNotification(gattCharacteristic, true);
                }

            }
        }
    }

    //Função que converte String hexadecimal para bytes
    public static byte[] hexStringToBytes(String string) {
        int len = string.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(string.charAt(i), 16) << 4)
                    + Character.digit(string.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Built again at each registration. The action strings must match the ones the bluetooth
     * service broadcasts, including the fake disconnect sent by the timeout task.
     */
    private static IntentFilter buildIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");

        return intentFilter;
    }

    /*
        Requisita o Device Id do gateway*/
    public void sendDeviceId() {
        // MCS001 commands come from getCommandCode with the firmware version, and MCS005 commands
        // come from getGearboxCommandCode with an empty version. Every other type uses
        // getShortCommandCode. The same three-way choice is repeated in each send method below,
        // and each one calls equals on currentDeviceType, so that field must be non-null.
        byte[] bytes = null;
        if(currentDeviceType.equals("MCS001"))
        {
            bytes = hexStringToBytes(globalVariables.getCommandCode("getDeviceId",firmwareVersion));
        }
        else if (currentDeviceType.equals("MCS005"))
        {
            bytes = hexStringToBytes(globalVariables.getGearboxCommandCode("getDeviceId", ""));
        }
        else{

            bytes = hexStringToBytes(globalVariables.getShortCommandCode("getDeviceId",firmwareVersion));
        }
        writeCharacteristic.setValue(bytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /*
        Requisita a versão do firmware do gateway*/
        public void requestFirmwareVersion()
        {
            // This is the first command of the handshake, sent before any version is known, so the
            // MCS001 and short encodings receive a null firmwareVersion here.
            byte[] bytes = null;
            if(currentDeviceType.equals("MCS001"))
            {
                 bytes = hexStringToBytes(globalVariables.getCommandCode("getFwVersion", firmwareVersion));
            }
            else if(currentDeviceType.equals("MCS005"))
            {
                bytes = hexStringToBytes(globalVariables.getGearboxCommandCode("getFirmware", ""));
            }
            else
            {
                bytes = hexStringToBytes(globalVariables.getShortCommandCode("getFwVersion", firmwareVersion));
            }
            writeCharacteristic.setValue(bytes);
            bluetoothService.writeCharacteristic(writeCharacteristic);

            try {

                // A 100 ms pause after the write, which runs on the main thread like every other
                // command here.
                Thread.sleep(100);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    public void requestRandomToken()
    {
        // Sent only after the firmware check passes. The gateway's answer arrives as the
        // randomToken extra.
        byte[] bytes = null;
        if(currentDeviceType.equals("MCS001"))
        {
            bytes = hexStringToBytes(globalVariables.getCommandCode("getRandomToken", firmwareVersion));

        }
        else if(currentDeviceType.equals("MCS005"))
        {
            bytes = hexStringToBytes(globalVariables.getGearboxCommandCode("getRandomToken", ""));
        }
        else
        {
            bytes = hexStringToBytes(globalVariables.getShortCommandCode("getRandomToken", firmwareVersion));
        }
        writeCharacteristic.setValue(bytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks up the subscription bound to the deviceId saved from the gateway reply. On status 200,
     * the recipe name becomes subscriptionDeviceType and the QR code screen opens. Status 204
     * stores "sensor_motorscan_default" and also opens the QR screen, while 401 sends the user to
     * welcome. Any other status shows an error built from the status code and the response's
     * function field.
     */
    public void checkDeviceSubscription() {

        /* Verifica se o dispositivo possui para qual subscrição está associado */
        API.getInstance2().getDeviceRecipe(deviceId, new API.ResponseCallback<JSONObject>() {

            @Override
            public void onResult(JSONObject response) {
                try {
                    int requestCode = response.getInt("statusCode");
                    Intent nextActivity;
                    nextActivity = null;

                    if (requestCode == 200) {
                        JSONObject data = response.getJSONObject("data");
                        String deviceType = data.getString("name");

                        // The same QR screen is chosen whether or not isReplace is set.
                        globalVariables.putString("subscriptionDeviceType", deviceType);

                        /*Caso esteja fazendo uma substituição pula direto para leitura QR Code*/
                        if (globalVariables.getJsonData().has("isReplace"))
                        {
                            nextActivity = new Intent(wakeup_sync.this, qrcodemain.class);
                        }
                        else{

                            nextActivity = new Intent(wakeup_sync.this, qrcodemain.class);
                        }

                    }
                    else if(requestCode == 401)
                    {
                        nextActivity = new Intent(wakeup_sync.this, welcome.class);
                    }
                    else if (requestCode == 204) {

                        globalVariables.putString("subscriptionDeviceType", "sensor_motorscan_default");

                        nextActivity = new Intent(wakeup_sync.this, qrcodemain.class);

                    } else {

                        String errorText = getString(R.string.error) +
                                " " + response.getString("statusCode") +
                                "-" + response.getString("function") + ": " + getString(R.string.erroriot);

                        globalVariables.showErrorDialog(wakeup_sync.this, errorText);
                        // Returning here keeps startActivity from being called with the null
                        // intent.
                        return;
                    }
                    startActivity(nextActivity);

                } catch (Exception e) {
                    globalVariables.reportError(wakeup_sync.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Runs on the Timer thread and posts to uiHandler, because the dialog must be built on the
     * main thread. If the connection timer is not cancelled by ACTION_GATT_CONNECTED within 60 s,
     * the user sees the lost-Bluetooth dialog, and OK opens wakeup_back.
     */
    public void createLostBluetoothTask() {
        lostBluetoothTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(wakeup_sync.this);
                                alertDialog.setTitle("Ops");
                                alertDialog.setMessage(getString(R.string.syncconfig_lostbluetooth));
                                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        Intent tela_qr = new Intent(wakeup_sync.this, wakeup_back.class);
                                        startActivity(tela_qr);
                                    }
                                });
                                alertDialog.create().show();


                                // The timer is cancelled after the first dialog so that the 60 s
                                // period does not stack more dialogs.
                                if (connectionTimer != null) {
                                    connectionTimer.cancel();
                                    connectionTimer = null;
                                }
                            } catch (Exception e) {
                                globalVariables.reportError(wakeup_sync.this, e.getLocalizedMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /*
    Envia o comando de ativação para o gateway*/
    public void sendActivateCommand()
    {
        // Sent right after the gateway's device id is stored. The reply carries an activate or
        // activate2 extra, which the receiver turns into the final navigation.
        byte[] bytes = null;
        if (currentDeviceType.equals("MCS001"))
        {
            bytes = hexStringToBytes(globalVariables.getCommandCode("activate", firmwareVersion));
        }
        else if(currentDeviceType.equals("MCS005"))
        {
            bytes = hexStringToBytes(globalVariables.getGearboxCommandCode("activate", ""));
        }
        else {
            bytes = hexStringToBytes(globalVariables.getShortCommandCode("activate", firmwareVersion));
        }
        writeCharacteristic.setValue(bytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    public void sendRandomToken(String md5Token)
    {
        // The hash is appended to the command hex before conversion, so command and hash go out as
        // one write. The method then pauses 100 ms, like requestFirmwareVersion.
        byte[] bytes = null;
        if(currentDeviceType.equals("MCS001"))
        {
            bytes = hexStringToBytes(globalVariables.getCommandCode("sendRandomToken", firmwareVersion) + md5Token);
        }
        else if(currentDeviceType.equals("MCS005"))
        {
            bytes = hexStringToBytes(globalVariables.getGearboxCommandCode("sendRandomToken", "") + md5Token);
        }
        else {
            bytes = hexStringToBytes(globalVariables.getShortCommandCode("sendRandomToken", firmwareVersion) + md5Token);
        }
        writeCharacteristic.setValue(bytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);

        try {

            Thread.sleep(100);

        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /* Task de cancelamento de conexão*/
    public void createGattTimeoutTask() {
        // Cancels its own timer on the main thread before broadcasting. It only fires once, even
        // though it was scheduled to repeat every 3 s.
        gattTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                try {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            //Cancel gattTimeoutTask

                            if (gattTimeoutTimer!=null)
                            {
                                gattTimeoutTimer.cancel();
                                gattTimeoutTimer = null;
                            }
                            if (bluetoothService != null) {
                                bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");
                            }
                        }});
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * super.onBackPressed is not called, so leaving is done by starting another screen. The BLE
     * link is closed and the receiver removed first, so events from this gateway no longer reach
     * the receiver.
     */
    @Override
    public void onBackPressed() {

        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
            bluetoothService = null;
        }

        /*Cancela o timer de conexão*/
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;

        }
        Intent terceira_tela;
        // NfcAdapter.getDefaultAdapter returns null on devices without NFC, and that decides
        // between manual pairing and the NFC reader for the activate path.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(wakeup_sync.this);

        //Substituição
        if(globalVariables.getJsonData().has("isReplace"))
        {
            terceira_tela = new Intent(wakeup_sync.this, choose_device.class);

        } else{

            if (globalVariables.getJsonData().has("activate")) {
                if (adapter == null) {
                    terceira_tela = new Intent(wakeup_sync.this, pairmanually.class);
                } else {
                    terceira_tela = new Intent(wakeup_sync.this, nfc_read.class);
                }
            } else if (globalVariables.getJsonData().has("activate2")) {
                terceira_tela = new Intent(wakeup_sync.this, nfc_read.class);

            } else {
                terceira_tela = new Intent(wakeup_sync.this, choose_device.class);
            }
        }

        startActivity(terceira_tela);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wakeup_sync);
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle(Html.fromHtml("<font color=#FFFFFF  face=\"Times New Roman\">" + getString(R.string.syncconfig_synchronize) + "</font>"));

        API.initialize(this);
        getSharedPreferences("User", 0);

        //Aponta o progresso em 0
        donutProgress = findViewById(R.id.donut_progress);
        donutProgress.setDonut_progress("0");
        donutProgress.setText(getString(R.string.syncconfig_connecting));

        // The application object holds the shared setup JSON that all the steps read and write.
        globalVariables = ((global_variables) this.getApplication());
        deviceInfo = globalVariables.getJsonData();
        //Recebe os dados do dispositivo a ser configurado
        try {

            // A missing deviceAddress or currentDeviceType is only printed, which leaves the field
            // null. currentDeviceType is then dereferenced by every command method.
            deviceAddress = deviceInfo.getString("deviceAddress");
            currentDeviceType = deviceInfo.getString("currentDeviceType");

            // The earlier deviceType is kept only when it is present and not JSON null, so it can
            // be restored later. The shared deviceType is then overwritten with currentDeviceType
            // while this screen runs.
            if (!deviceInfo.isNull("deviceType")) {

                deviceType = deviceInfo.getString("deviceType");
            }

            globalVariables.putString("deviceType", currentDeviceType);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();


        //Restaura o tipo de dispositivo original
        try {

            // Puts back the deviceType saved in onCreate, which may be null if none was set.
            globalVariables.putString("deviceType", deviceType);

        } catch (JSONException e) {
            e.printStackTrace();
        }


        // Closes the link and unbinds while the serviceBound flag still says a binding exists.
        // onStop has usually done this already, so these checks skip the repeated work.
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        /*Cancela o timer de conexão*/
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up button uses the same teardown and screen choice as the back key.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The receiver is registered before binding, so the connection events that follow
        // onServiceConnected are not missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, buildIntentFilter());

        //Subscribe BLE service
        bindService(new Intent(this, bluetooth.class), serviceConnection, Context.BIND_AUTO_CREATE);
        serviceBound = true;

        /*Inicializa o timer de conexão*/
        connectionTimer = new Timer();
        createLostBluetoothTask();
        connectionTimer.schedule(lostBluetoothTask, 60000, 60000);

        // onStop always clears bluetoothService, so this connect only runs when the service is
        // still bound, for example after a pause without a stop. Otherwise onServiceConnected
        // makes the connection.
        if (bluetoothService != null && deviceAddress != null) {
            bluetoothService.connect(deviceAddress);

        }

        donutProgress.setDonut_progress("30");
        donutProgress.setText(getString(R.string.syncconfig_connecting));
    }

    @Override
    public void onStop() {
        super.onStop();

        //Restaura o tipo de dispositivo original
        try {

            // Writes the saved type into deviceInfo. With a null deviceType, org.json's put
            // removes the key instead of storing a value.
            deviceInfo.put("deviceType", deviceType);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
        }
        // Teardown order: close the GATT, stop receiving broadcasts, unbind, then cancel both
        // timers so that no task can post a dialog or a fake disconnect after the activity is
        // stopped.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        if (gattTimeoutTimer != null) {
            gattTimeoutTimer.cancel();
            gattTimeoutTimer = null;
        }

        /*Cancela o timer de conexão*/
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer = null;

        }
    }

}
