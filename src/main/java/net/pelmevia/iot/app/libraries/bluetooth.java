/*
 * Runs as a bound Android service that opens a Bluetooth LE GATT connection to one device, parses
 * every notification or read into local broadcast intents, and streams a firmware image back to
 * the device in 16-byte writes. Callers bind, call initialize, then connect; once
 * ACTION_GATT_SERVICES_DISCOVERED arrives they enable notifications and write commands. Each
 * completed write resets packageCount, so the next notification counts as packet 1 of the reply.
 * handleCharacteristic then uses lastCommand, packageCount, lastPackageNumber and the hex string
 * payload across callbacks to rebuild replies that span several packets. Firmware chunks are
 * chained from onCharacteristicWrite, so each chunk is sent only after the previous write has
 * completed.
 */
package net.pelmevia.iot.app.libraries;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Service for managing connection and data communication with a GATT server hosted on a
 * given Bluetooth LE device.
 */
public class bluetooth extends Service {
    /**
     * Reassigned from getApplication() at the start of every handleCharacteristic call. It
     * supplies the JSON that holds deviceType, fwVersion and newFirmware, and it provides the
     * version-tier lookup that picks between packet layouts.
     */
    global_variables app_variables;

    /**
     * Used both as the log tag and as the prefix of the console traces in the read and write
     * callbacks.
     */
    private final static String TAG = bluetooth.class.getSimpleName();
    /**
     * Cached by initialize on first use, so later initialize calls only refresh the adapter.
     */
    private BluetoothManager bluetoothManager;
    /**
     * Stays null until initialize succeeds. While it is null, connect, disconnect,
     * setCharacteristicNotification and writeCharacteristic log a warning and do nothing.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set by connect and cleared by closeGatt. Every GATT operation in this class returns early
     * while it is null.
     */
    private BluetoothGatt bluetoothGatt;
    //Obtem a versão do sistema
    int sdkVersion = Build.VERSION.SDK_INT;

    //Estado da conexão (0 desconectado, 1 conectando, 2 conectado)
    public int connectionState = 0;
    //Variaveis para controle de pacotes
    byte [] dataBuffer;
    /**
     * Counts the 16-byte firmware chunks already sent; the next chunk starts at chunkIndex * 16.
     * It is reset to 0 when a firmware transfer is armed.
     */
    int chunkIndex;
    /**
     * Holds the firmware bytes not yet sent. Each chunk subtracts a full 16, even the last short
     * one, so the value ends at zero or below. For a 40-byte image it goes 40, 24, 8, -8 while
     * chunks of 16, 16 and 8 bytes are sent.
     */
    long remainingBytes;
    /**
     * Counts notifications since the last reset, so 1 always means the first packet of a reply.
     * onCharacteristicWrite sets it back to 0, and so do some completion paths in
     * handleCharacteristic.
     */
    int packageCount = 0;
    /**
     * Incremented on every completed characteristic write, firmware chunks included, and zeroed
     * when a firmware transfer is armed.
     */
    int packagesReceived = 0;
    /**
     * Holds the packageCount value of the final packet of the current multi-packet reply. Reaching
     * it triggers the broadcast carrying the assembled payload.
     */
    int lastPackageNumber = 0;



    //Ultimo comando enviado
    String lastCommand;

    //Payload que deve ser tratado
    String payload;

    //UUID para a comunicação com o aparelho
    public static final UUID serviceUuid = UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671");
    /**
     * setCharacteristicNotification enables notifications only for a characteristic whose UUID
     * equals this value or serviceUuid.
     */
    public static final UUID characteristicUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications from the device go through the same parser as read results. A
            // JSONException, raised when the stored app JSON lacks a key the parser needs, is
            // printed and the packet is dropped.
            try {
                handleCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Result of a characteristic read operation
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            try {
                // A read result takes the same parsing path as a notification, so it also advances
                // packageCount.
                handleCharacteristic("ACTION_DATA_AVAILABLE", characteristic);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Prints the value decoded as text with the platform charset, after parsing has
            // finished.
            System.out.println(TAG+":onCharRead "+gatt.getDevice().getName()
                    +" read "+characteristic.getUuid().toString()
                    +" -> "+new String(characteristic.getValue()));

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Keeps the superclass behaviour before this class adds its own handling of the write
            // result.
            super.onCharacteristicWrite(gatt, characteristic, status);

            // Traces the bytes just written as lowercase hex.
            System.out.println(TAG+"onCharWrite "+gatt.getDevice().getName()
                    +" write "+characteristic.getUuid().toString()
                    +" -> "+bytesToHex(characteristic.getValue()));

            // Resetting here makes every completed write, of any characteristic, the start of a
            // new reply. The next notification is therefore parsed as packet 1 of the response to
            // that write.
            packageCount = 0;
            // Counts every completed write, including firmware chunks.
            packagesReceived += 1;


            // Only writes to these two characteristics drive the firmware loop. Each completion
            // sends the next chunk, which does nothing once remainingBytes is zero or less, and
            // announces PACKAGE_RECIEVED. A new write is therefore started only after the previous
            // one has finished.
            if(characteristic.getUuid().toString().equals("9ba3fff6-ea3d-11e6-b006-92361f002671") || characteristic.getUuid().toString().equals("6e400002-b5a3-f393-e0a9-e50e24dcca9e")){
                sendNextChunk(characteristic);
                broadcastAction("PACKAGE_RECIEVED");
            }


        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // connectionState stores the BluetoothProfile constant directly, which matches the
            // 0/1/2 scheme in the field comment.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.e("conectou","conectado");
                connectionState = BluetoothProfile.STATE_CONNECTED;
                // Listeners are told about the connection before discovery starts. They must still
                // wait for ACTION_GATT_SERVICES_DISCOVERED before looking up characteristics.
                broadcastAction("ACTION_GATT_CONNECTED");
                // The result of discoverServices is only logged here; the actual services are
                // reported later through onServicesDiscovered.
                Log.i(TAG, "Connected to GATT server.");
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Attempting to start service discovery:" +
                        bluetoothGatt.discoverServices());

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("desconectou","desconectado");
                // The GATT object is not closed here; closeGatt, reached through close or
                // onUnbind, still releases it.
                connectionState = BluetoothProfile.STATE_DISCONNECTED;
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastAction("ACTION_GATT_DISCONNECTED");


            }
        }
        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Only a successful discovery is broadcast. On failure listeners hear nothing and only
            // the status code is logged.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastAction("ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }
    };

    /**
     * Parses one incoming packet and broadcasts what it means. For deviceType MCS006, MCS007 and
     * MCS008 the command is in value[1], and the packet position (1, 2, 3 or later) selects the
     * layout. For every other type the first packet's value[0] becomes lastCommand, and later
     * packets are handled by that command. Multi-packet replies add lowercase hex to payload until
     * packageCount reaches lastPackageNumber, then one intent carries the whole string. Any branch
     * with nothing to report returns without broadcasting. A missing deviceType or fwVersion key
     * throws JSONException to the caller.
     */
    private void handleCharacteristic(final String action, final BluetoothGattCharacteristic characteristic) throws JSONException {
        //Obtem a varial global do aplicativo
        app_variables = ((global_variables) getApplication());
        //Obtem o tipo do device
        String dataType = app_variables.getJsonData().getString("deviceType");
        // The device type read from the stored JSON decides which protocol branch below handles
        // the packet.
        Log.e("DeviceType","Type: " + dataType);
        //Incrementa o contador de pacotes
        packageCount++;
        // The count has already been incremented, so the first packet of a reply is logged as
        // number 1.
        Log.d("Package","Package number: "+packageCount + " value: "+ bytesToHex(characteristic.getValue()));
        // Both callers pass ACTION_DATA_AVAILABLE, so receivers tell results apart by the extras
        // added below.
        final Intent intent = new Intent(action);
        // Each branch indexes fixed positions in this array; a packet shorter than the highest
        // index a branch reads throws ArrayIndexOutOfBoundsException.
        byte [] value = characteristic.getValue();
        //Verifica se é um aparelho mcs006, mcs007 ou mcs008
        if(dataType.equals("MCS006") || dataType.equals("MCS007") || dataType.equals("MCS008")){
            //O comando vem no segundo byte
            lastCommand = String.format("%02x", value[1]);
            //Verifica pelo byte do pacote se é o primeiro
            if(packageCount == 1){
                // Commands are compared as two-digit lowercase hex produced by %02x, so for
                // example a command byte of 0x0C must be matched as "0c".
                if(lastCommand.equals("01")){
                    intent.putExtra("activationOk","ok");
                }else if(lastCommand.equals("02")){
                    // A zero status byte at index 6 means the specific configuration was accepted;
                    // any other value reports an error.
                    if(String.format("%02x", value[6]).equals("00")){
                        intent.putExtra("specificConfOk","ok");
                    }else{
                        intent.putExtra("specificConfError","ok");
                    }
                }else if(lastCommand.equals("03")){
                    intent.putExtra("generalConfOk","ok");
                }else if(lastCommand.equals("04")){
                    intent.putExtra("UtcOk","ok");
                }else if(lastCommand.equals("05")){
                    // The whole first packet is rendered as hex and compared with one fixed
                    // string. Only an exact match reports tokenError; any other first packet is
                    // dropped, and the token itself is read from the second packet under header
                    // 05.
                    String commandCheck = "";
                    for(int i = 0; i < value.length; i++){
                        commandCheck = commandCheck + String.format("%02x", value[i], 16);
                    }
                    Log.e("CommandCheck",commandCheck);
                    if(commandCheck.equals("0005000000000b0000")){
                        intent.putExtra("tokenError","ok");
                    }else{
                        return;
                    }
                }else if(lastCommand.equals("10")){
                    // A nonzero status at index 6 reports syncError; zero means the device entered
                    // sync mode.
                    if(value[6] != (byte)0x00){
                        intent.putExtra("syncError", "ok");
                    }else{
                        intent.putExtra("syncMode", "ok");
                    }
                }else if(lastCommand.equals("0c")){
                    // A zero at index 6 broadcasts nothing, because the measure count arrives in
                    // packet 2. Otherwise the byte is passed on as ack. Its int cast sign-extends,
                    // so 0x03 gives 3 and 0xFF gives -1.
                    if(value[6] == 0x00){
                        return;
                    }else{
                        intent.putExtra("nomeasures","ok");
                        intent.putExtra("ack",(int) value[6]);
                    }
                }else if(lastCommand.equals("0b")){
                    // This command carries its status at index 2 rather than index 6.
                    if(value[2] == 0x00){
                        intent.putExtra("nicknameOk","ok");
                    }else{
                        intent.putExtra("nicknameError","ok");
                    }
                }else if(lastCommand.equals("07")){
                    // Status 4 or 5 means measuring, 0x0C and 0x0D report the two accelerometer
                    // errors, and any other status is dropped silently.
                    if(value[6] == (byte)0x04 || value[6] == (byte)0x05){
                        intent.putExtra("ismeasuring","ok");
                    }else if(value[6] == (byte)0x0C){
                        intent.putExtra("accelererror","ok");
                    }else if(value[6] == (byte)0x0D){
                        intent.putExtra("accelererrorinit","ok");
                    }else {
                        return;
                    }
                }else if(lastCommand.equals("06")){
                    intent.putExtra("recievedRandomToken","ok");
                }else if(lastCommand.equals("0d")){
                    intent.putExtra("dfuStarted", "ok");
                }else if(lastCommand.equals("11")){
                    if(value[6] != (byte)0x00){
                        // On error the extra carries the previous lastPackageNumber, because this
                        // packet does not update it.
                        intent.putExtra("syncDownloadError", String.valueOf(lastPackageNumber));
                    }else {
                        // Bytes 5 and 4 are read as a little-endian count, then 1 is added. With
                        // value[5]=0x01 and value[4]=0x02, "0102" parses to 258, so
                        // lastPackageNumber becomes 259. payload is also cleared so the following
                        // data packets start a fresh string.
                        lastPackageNumber = Integer.parseInt(String.format("%02x%02x", value[5], value[4]), 16) + 1;
                        payload = "";
                        intent.putExtra("allpackages", String.valueOf(lastPackageNumber));
                    }
                }else{
                    return;
                }

                // Every first-packet branch that did not return ends in this single broadcast.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else if (packageCount == 2){
                // The second packet's own first byte is its header. The 0c and 07 checks below
                // still use lastCommand, which was taken from index 1 of packet 1.
                String header = String.format("%02x", value[0]);
                if(lastCommand.equals("0c")){
                    // Reads a little-endian count from bytes 4 and 5 and adds 2 so it compares
                    // directly with packageCount, which has already counted both header packets.
                    // With value[5]=0x00 and value[4]=0x03 the reply ends at packageCount 5.
                    // Nothing is broadcast for this packet.
                    lastPackageNumber = (((value[5] & 0xFF) << 8) | (value[4] & 0xFF)) + 2;
                    payload = "";
                    return;
                }else if(lastCommand.equals("07")){
                    // Gives the same little-endian count plus 2 as the 0c branch, computed through
                    // a hex string. A nonzero byte 6 reports nomeasures with the signed ack; zero
                    // waits silently for the data packets.
                    lastPackageNumber = Integer.parseInt(String.format("%02x%02x", value[5], value[4]), 16) + 2;
                    payload = "";
                    if(value[6] != (byte)0x00) {
                        intent.putExtra("nomeasures", "ok");
                        intent.putExtra("ack", (int) value[6]);
                    }else {
                        return;
                    }
                }else if(header.equals("05")){
                    // The four token bytes are printed from index 6 down to index 3. Bytes 01 02
                    // 03 04 at indexes 3..6 give "04030201".
                    String randomToken = String.format(Locale.US, "%02x%02x%02x%02x", value[6], value[5],value[4],value[3]);
                    intent.putExtra("randomToken", randomToken);
                }else if(header.equals("0e")){
                    // The version is built from three parts: index 26 unsigned, indexes 27-28 as a
                    // big-endian 16-bit number, and indexes 29-31 as a big-endian 24-bit number.
                    // Bytes 01, 00 02, 00 00 0A give "1.2.10". The packet must hold at least 32
                    // bytes.
                    int verison1 = value[26] & 0xFF;
                    int verison2 = ((value[27] & 0xFF)<<8)|(value[28] & 0xFF);
                    int verison3Part = ((value[29] & 0xFF)<<16)|((value[30] & 0xFF)<<8);
                    String fullVersion = verison1 + "." + verison2 + "." + ((value[31] & 0xFF)|verison3Part);
                    intent.putExtra("fwVersion", fullVersion);
                }else if(header.equals("11")){
                    // Everything from index 3 to the end of the packet is added to payload, so the
                    // fields decoded below are also part of it.
                    appendBytesFrom(value, 3);
                    // Bytes 11-14 are read as a little-endian 32-bit value and printed in hex
                    // without leading zeros.
                    String oddrValue = Integer.toHexString(((value[14] & 0xFF)<<24)|((value[13] & 0xFF)<<16)|((value[12] & 0xFF)<<8)|((value[11] & 0xFF)));
                    intent.putExtra("odrValue", oddrValue);
                    // Bytes 3-6 are read as a little-endian 32-bit tick, also printed in hex
                    // without padding.
                    String tickValue = Integer.toHexString(((value[6] & 0xFF)<<24)|((value[5] & 0xFF)<<16)|((value[4] & 0xFF)<<8)|((value[3] & 0xFF)));
                    intent.putExtra("tickValue", tickValue);
                    // The same intent is broadcast three times, gaining one extra each time.
                    // Receivers therefore see odrValue and tickValue first, then pointsValue
                    // added, then the package number added.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    // Bytes 9-10 are read as a little-endian 16-bit point count.
                    String pointsValue = Integer.toHexString(((value[10] & 0xFF)<<8)|((value[9] & 0xFF)));
                    intent.putExtra("pointsValue", pointsValue);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    intent.putExtra("package", String.valueOf(packageCount));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    // At packageCount 2 the reply is complete only if packet 1 set
                    // lastPackageNumber to 2, which happens when its count field was 1. Otherwise
                    // the remaining data packets go through the header 11 branches below.
                    if(packageCount != lastPackageNumber){
                        return;
                    }else{
                        intent.putExtra("syncMes", payload);
                    }
                }else{
                    return;
                }

                // This broadcast sends the second-packet result for the 07, 05, 0e and completed
                // 11 cases.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else if (packageCount == 3){
                // From the third packet on, each packet's first byte replaces lastCommand, so
                // every continuation packet names its own command.
                lastCommand = String.format("%02x", value[0]);
                if(lastCommand.equals("0c")){
                    // The packet's own sequence number is read little-endian from bytes 3-4 and
                    // reported. The payload append also starts at index 3, so these bytes become
                    // part of the measures string.
                    int packageNumber = ((value[4] & 0xFF) << 8) | (value[3] & 0xFF);
                    appendBytesOffset(value, 3);
                    intent.putExtra("package", String.valueOf(packageNumber));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    // PACKAGE_RECIEVED follows every data packet, and allmeasures is added only
                    // when packageCount reaches the count set in packet 2.
                    if(lastPackageNumber != packageCount){
                        broadcastAction("PACKAGE_RECIEVED");
                        return;
                    }
                    intent.putExtra("allmeasures", payload);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    broadcastAction("PACKAGE_RECIEVED");
                    return;
                }else if(lastCommand.equals("07")){
                    appendBytesOffset(value, 3);
                    // Progress goes out as JSON such as {"package":3,"lastPackage":7} on each
                    // packet. The assembled vibration payload is attached only to the last one.
                    JSONObject packageJSON = new JSONObject();
                    packageJSON.put("package",packageCount);
                    packageJSON.put("lastPackage",lastPackageNumber);
                    intent.putExtra("pack", packageJSON.toString());
                    if(packageCount == lastPackageNumber){
                        intent.putExtra("vibration", payload);
                    }
                }else if(lastCommand.equals("11")){
                    // The package number is broadcast on every packet, and syncMes follows only
                    // once the final expected packet has arrived.
                    appendBytesFrom(value, 3);
                    intent.putExtra("package", String.valueOf(packageCount));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    if(packageCount == lastPackageNumber){
                        intent.putExtra("syncMes", payload);
                    }else{
                        return;
                    }
                }else{
                    return;
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else{
                // Packets from the fourth on use the same rules as the third, except that 0c does
                // not broadcast a package number.
                lastCommand = String.format("%02x", value[0]);
                if(lastCommand.equals("0c")){
                    appendBytesOffset(value, 3);
                    if(lastPackageNumber != packageCount){
                        broadcastAction("PACKAGE_RECIEVED");
                        return;
                    }
                    intent.putExtra("allmeasures", payload);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    broadcastAction("PACKAGE_RECIEVED");
                    return;
                }else if(lastCommand.equals("07")){
                    appendBytesOffset(value, 3);
                    JSONObject packageJSON = new JSONObject();
                    packageJSON.put("package",packageCount);
                    packageJSON.put("lastPackage",lastPackageNumber);
                    intent.putExtra("pack", packageJSON.toString());
                    if(packageCount == lastPackageNumber){
                        intent.putExtra("vibration", payload);
                    }
                }else if(lastCommand.equals("11")){
                    appendBytesFrom(value, 3);
                    intent.putExtra("package", String.valueOf(packageCount));
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    if(packageCount == lastPackageNumber){
                        intent.putExtra("syncMes", payload);
                    }else{
                        return;
                    }
                }else{
                    return;
                }

                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }else{
            //Operação comum
            if (packageCount == 1) {
                //Atualiza o valor do ultimo comando enviado
                lastCommand = String.format("%02x", value[0]);
                //Reseta o pacote recebido
                payload = "";
                // Bytes 1-2 hold a big-endian data length; adding the 3 header bytes and dividing
                // by 20, rounded up, gives the number of 20-byte packets. A length of 37 gives 40
                // bytes, so 2 packets; a length of 48 gives 51 bytes, so 3 packets.
                if (lastCommand.equals("7f") || lastCommand.equals("80") || lastCommand.equals("81")) {
                    lastPackageNumber = (int) ((((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3);
                    if (lastPackageNumber % 20 == 0)
                        lastPackageNumber = lastPackageNumber / 20;
                    else
                        lastPackageNumber = lastPackageNumber / 20 + 1;
                    // The first packet, header bytes included, becomes the start of payload. The
                    // continuation packets are handled by the same command in the else branch
                    // below.
                    appendPackageBytes(value);
                    return;
                } else if (lastCommand.equals("0c")) {
                    //Verifica se o aparelho é mcs005
                    if(dataType.equals("MCS005")){
                        // MCS005 only gets a plain acknowledgement for this command.
                        intent.putExtra("sendAllMeasuresOk", "ok");
                    }else{
                        //Verifica se o aparelho trabalha no novo modelo ou no velho
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        // The tier number returned for the stored firmware version chooses the
                        // layout. Tiers 0 to 2 take one path, and every other tier takes the
                        // other.
                        int versionTier = app_variables.getVersionTier(versionString);
                        if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                            // Two big-endian 16-bit counts are read from bytes 3-4 and 5-6 and
                            // reported as strings.
                            int motorNumber = (value[3] & 0xFF)<<8|(value[4] & 0xFF);
                            int bearingnumber = ((value[5] & 0xFF)<<8|(value[6] & 0xFF));
                            intent.putExtra("numberFFT", String.valueOf(motorNumber));
                            intent.putExtra("numberShort", String.valueOf(bearingnumber));
                            // The counts go out first, then PACKAGE_RECIEVED, and the method
                            // returns so the shared broadcast at the end is not sent a second
                            // time.
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            broadcastAction("PACKAGE_RECIEVED");
                            return;
                        } else {
                            intent.putExtra("sendAllMeasuresOk", "ok");
                        }
                    }
                } else if (lastCommand.equals("01")) {
                    intent.putExtra("recievedNickname", "ok");
                } else if (lastCommand.equals("02")) {
                    if(dataType.equals("MCS002")) {
                        // The ID bytes after the 3-byte header are hex-encoded up to the clamped
                        // length. payload was cleared just above, so it holds only the ID.
                        int idLength = idLengthOf(value);
                        for (int i = 0; i < idLength; i++) {
                            payload = payload + String.format("%02x", value[i + 3], 16);
                        }
                        Log.d("deviceId", "ID: " + payload);
                        intent.putExtra("deviceId", payload);
                    }else{
                        intent.putExtra("recievedSerialNumber", "ok");
                    }
                } else if (lastCommand.equals("03")) {
                    if (dataType.equals("MCS002")) {
                        intent.putExtra("recievedUTCDate", "ok");
                    } else if (dataType.equals("MCS005")) {
                        int idLength = idLengthOf(value);
                        for (int i = 0; i < idLength; i++) {
                            payload = payload + String.format("%02x", value[i + 3], 16);
                        }
                        Log.d("deviceId", "ID: " + payload);
                        intent.putExtra("deviceId", payload);
                    } else {
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        int versionTier = app_variables.getVersionTier(versionString);
                        // On tiers 0-2 this command is a schedule acknowledgement; on later tiers
                        // it carries the device ID in the same layout as the MCS005 branch.
                        if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                            intent.putExtra("recievedSchedule", "ok");
                        } else {
                            int idLength = idLengthOf(value);
                            for (int i = 0; i < idLength; i++) {
                                payload = payload + String.format("%02x", value[i + 3], 16);
                            }
                            Log.d("deviceId", "ID: " + payload);
                            intent.putExtra("deviceId", payload);
                        }
                    }
                } else if (lastCommand.equals("04")) {
                    if (dataType.equals("MCS002")) {
                        intent.putExtra("recievedStatusConfig", "ok");
                    } else {
                        intent.putExtra("recievedUTCDate", "ok");
                    }
                } else if (lastCommand.equals("05")) {
                    if (dataType.equals("MCS002")) {
                        intent.putExtra("sendChangeMode", "ok");
                    } else {
                        intent.putExtra("recievedMotorData1", "ok");
                    }
                } else if (lastCommand.equals("06")) {
                    if (dataType.equals("MCS002")) {
                        intent.putExtra("recievedResetDevice", "ok");
                    } else {
                        intent.putExtra("recievedMotorData2", "ok");
                    }
                } else if (lastCommand.equals("07")) {
                    if (dataType.equals("MCS002")) {
                        // For MCS002 the whole reply fits in one 20-byte packet. packageCount is
                        // reset so the next notification is again treated as a first packet.
                        appendPackageBytes(value);
                        intent.putExtra("getAllMeasures", payload);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        packageCount = 0;
                        return;
                    } else {
                        intent.putExtra("recievedMotorData3", "ok");
                    }
                } else if (lastCommand.equals("08")) {
                    if (dataType.equals("MCS002")) {
                        intent.putExtra("sendAllMeasuresOk", "ok");
                    } else {
                        intent.putExtra("recievedStatusConfig", "ok");
                    }
                } else if (lastCommand.equals("09")) {
                    if (dataType.equals("MCS005")) {
                        intent.putExtra("sendChangeMode", "ok");
                    } else {
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        int versionTier = app_variables.getVersionTier(versionString);
                        // The same command means a reset acknowledgement on tiers 0-2 and a mode
                        // change on later tiers.
                        if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                            intent.putExtra("recievedResetDevice", "ok");
                        } else {
                            intent.putExtra("sendChangeMode", "ok");
                        }
                    }
                } else if (lastCommand.equals("0a")) {
                    intent.putExtra("recievedResetDevice", "ok");
                } else if (lastCommand.equals("1a") || lastCommand.equals("21")) {
                    intent.putExtra("sendCalibrate", "ok");
                } else if (lastCommand.equals("1d")) {
                    intent.putExtra("activate", "ok");
                } else if (lastCommand.equals("1c")) {
                    intent.putExtra("sendOperationTime", "ok");
                } else if (lastCommand.equals("0b")) {
                    // This single-packet reply is appended in full, then packageCount is reset
                    // exactly as in the MCS002 07 case.
                    appendPackageBytes(value);
                    intent.putExtra("getAllMeasures", payload);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    packageCount = 0;
                    return;
                } else if (lastCommand.equals("0f")) {
                    // On later tiers the first packet is sent immediately as getMotorData3; no
                    // continuation handling exists for this command.
                    String versionString = app_variables.getJsonData().getString("fwVersion");
                    int versionTier = app_variables.getVersionTier(versionString);
                    if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                        intent.putExtra("recievedFft", "ok");
                    } else {
                        appendPackageBytes(value);
                        intent.putExtra("getMotorData3", payload);
                    }
                } else if (lastCommand.equals("28")) {
                    appendPackageBytes(value);
                    intent.putExtra("getGearboxData3", payload);
                } else if (lastCommand.equals("29")) {
                    appendPackageBytes(value);
                    intent.putExtra("getGearboxData4", payload);
                } else if (lastCommand.equals("10")) {
                    if (dataType.equals("MCS005")) {
                        // Unlike the second-packet 05 branch above, these token bytes are printed
                        // in ascending index order: 01 02 03 04 at indexes 3..6 give "01020304".
                        String randomToken = String.format(Locale.US, "%02x%02x%02x%02x", value[3], value[4], value[5], value[6]);
                        intent.putExtra("randomToken", randomToken);
                    } else if (dataType.equals("MCS002")) {
                        String randomToken = String.format("%02x%02x%02x%02x", value[3], value[4], value[5], value[6]);
                        Log.d("Randon Token ", "token: " + randomToken);
                        intent.putExtra("randomToken", randomToken);
                    } else {
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        int versionTier = app_variables.getVersionTier(versionString);
                        if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                            intent.putExtra("recievedShort", "ok");
                        } else {
                            String randomToken = String.format("%02x%02x%02x%02x", value[3], value[4], value[5], value[6]);
                            Log.d("Randon Token ", "token: " + randomToken);
                            intent.putExtra("randomToken", randomToken);
                        }
                    }
                } else if (lastCommand.equals("17")) {
                    intent.putExtra("recievedRandomToken", "ok");
                } else if (lastCommand.equals("14")) {
                    // The firmware parts from bytes 3 and 4 are printed in hex and the third part
                    // as unsigned decimal, so 01 02 0F gives "1.2.15". Every hardware part is hex,
                    // so 01 02 0A gives "1.2.a".
                    String fwVersion = String.format("%01x.%01x.%d", value[3], value[4], value[5] & 0xFF);
                    String hwVersion = String.format("%01x.%01x.%01x", value[6], value[7], value[8]);
                    intent.putExtra("fwVersion", fwVersion);
                    intent.putExtra("hwVersion", hwVersion);
                } else if (lastCommand.equals("19")) {
                    // A zero at index 3 arms a firmware transfer. The stored hex image is decoded,
                    // and the counters are reset so chunks start at offset 0. The chunks are then
                    // sent one per completed write in onCharacteristicWrite.
                    if (value[3] == 0) {
                        //Carrega o novo firmware para envio
                        intent.putExtra("firmwareHeader", "ok");
                        // hexToBytes needs an even-length string; an odd one throws before the
                        // transfer is armed.
                        byte[] firmware = hexToBytes(app_variables.getJsonData().getString("newFirmware"));
                        remainingBytes = firmware.length;
                        dataBuffer = firmware;
                        packagesReceived = 0;
                        chunkIndex = 0;
                    }
                } else if (lastCommand.equals("1b")) {
                    if (value[3] == 0) {
                        intent.putExtra("firmwareError", "ok");
                    }
                } else if (lastCommand.equals("16")) {
                    // On types other than MCS002 and MCS005, with tiers 0-2, this command carries
                    // temperatures as signed big-endian tenths. Bytes 00 FB give "25.1" and FF F6
                    // give "-1.0". Locale.US keeps the dot as the decimal separator.
                    if (!dataType.equals("MCS002") && !dataType.equals("MCS005")) {
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        int versionTier = app_variables.getVersionTier(versionString);
                        if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                            short temperature = (short) (((value[3] & 0xFF) << 8) | (value[4] & 0xFF));
                            short ambient = (short) (((value[5] & 0xFF) << 8) | (value[6] & 0xFF));
                            intent.putExtra("singleTemperature", String.format(Locale.US, "%.1f", temperature / 10.0F));
                            intent.putExtra("singleAmbient", String.format(Locale.US, "%.1f", ambient / 10.0F));
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                            return;
                        }
                    }
                    // Byte 4 is a firmware state: 2 arms the transfer and 1 reports success. Any
                    // other value still reaches the final broadcast, but with no extras.
                    int firmwareState = value[4] & 0xFF;
                    if (firmwareState == 2) {
                        //Carrega o novo firmware para envio
                        intent.putExtra("firmwareHeader", "ok");
                        byte[] firmware = hexToBytes(app_variables.getJsonData().getString("newFirmware"));
                        remainingBytes = firmware.length;
                        dataBuffer = firmware;
                        packagesReceived = 0;
                        chunkIndex = 0;
                    }
                    if (firmwareState == 1) {
                        intent.putExtra("firmwareOk", "ok");
                    }
                } else if (lastCommand.equals("11")) {
                    //Verifica se o aparelho é mcs002
                    if (dataType.equals("MCS002")) {
                        // Uses the same packet-count formula as 7f/80/81. payload is set to the
                        // hex of the first 20 bytes, and the method returns to wait for the 11
                        // continuation packets.
                        lastPackageNumber = (int) ((((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3);
                        if (lastPackageNumber % 20 == 0)
                            lastPackageNumber = lastPackageNumber / 20;
                        else
                            lastPackageNumber = lastPackageNumber / 20 + 1;
                        Log.d("minutely measure:", String.valueOf(lastPackageNumber));
                        payload = String.format("%02x", value[0]) + String.format("%02x", value[1]) +
                                String.format("%02x", value[2]) + String.format("%02x", value[3]) +
                                String.format("%02x", value[4]) + String.format("%02x", value[5]) +
                                String.format("%02x", value[6]) + String.format("%02x", value[7]) +
                                String.format("%02x", value[8]) + String.format("%02x", value[9]) +
                                String.format("%02x", value[10]) + String.format("%02x", value[11]) +
                                String.format("%02x", value[12]) + String.format("%02x", value[13]) +
                                String.format("%02x", value[14]) + String.format("%02x", value[15]) +
                                String.format("%02x", value[16]) + String.format("%02x", value[17]) +
                                String.format("%02x", value[18]) + String.format("%02x", value[19]);
                        return;
                    } else {
                        //Verifica se o aparelho usa o novo modelo
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        int versionTier = app_variables.getVersionTier(versionString);
                        int idLength = idLengthOf(value);
                        String deviceId;
                        // Tiers 0 and 1 read the ID as a big-endian unsigned number. With idLength
                        // 2 and bytes 01 02 the shift starts at 8, giving 256 + 2 = 258.
                        if (versionTier == 0 || versionTier == 1) {
                            //O id vem como um número big endian
                            int shift = (idLength - 1) * 8;
                            int idNumber = 0;
                            for (int i = 0; i < idLength; i++) {
                                idNumber += (value[i + 3] & 0xFF) << shift;
                                shift -= 8;
                            }
                            deviceId = String.valueOf(idNumber);
                        } else if (versionTier == 2) {
                            for (int i = 0; i < idLength; i++) {
                                payload = payload + String.format("%02x", value[i + 3], 16);
                            }
                            deviceId = payload;
                        } else {
                            // Later tiers use this command for a multi-packet minutely reply,
                            // counted the same way as for MCS002.
                            lastPackageNumber = (int) ((((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3);
                            if (lastPackageNumber % 20 == 0)
                                lastPackageNumber = lastPackageNumber / 20;
                            else
                                lastPackageNumber = lastPackageNumber / 20 + 1;
                            Log.d("minutely measure:", String.valueOf(lastPackageNumber));
                            appendPackageBytes(value);
                            return;
                        }
                        Log.d("deviceId", "ID: " + deviceId);
                        intent.putExtra("deviceId", deviceId);
                    }
                } else if (lastCommand.equals("1f")) {
                    String randomToken = String.format(Locale.US, "%02x%02x%02x%02x", value[3], value[4], value[5], value[6]);
                    intent.putExtra("randomToken", randomToken);
                } else if (lastCommand.equals("20")) {
                    intent.putExtra("recievedRandomToken", "ok");
                } else if (lastCommand.equals("12")) {
                    // MCS005 and tiers above 2 compute the packet count from the length field.
                    // Tiers 0-2 instead fix it at 2, so exactly one continuation packet is
                    // expected.
                    if (dataType.equals("MCS005")) {
                        lastPackageNumber = (int) ((((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3);
                        if (lastPackageNumber % 20 == 0)
                            lastPackageNumber = lastPackageNumber / 20;
                        else
                            lastPackageNumber = lastPackageNumber / 20 + 1;
                        appendPackageBytes(value);
                        return;
                    }
                    String versionString = app_variables.getJsonData().getString("fwVersion");
                    int versionTier = app_variables.getVersionTier(versionString);
                    if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                        appendPackageBytes(value);
                        // Fixing the count at 2 means the continuation branch completes on the
                        // second notification.
                        lastPackageNumber = 2;
                        return;
                    }
                    lastPackageNumber = (int) ((((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3);
                    if (lastPackageNumber % 20 == 0)
                        lastPackageNumber = lastPackageNumber / 20;
                    else
                        lastPackageNumber = lastPackageNumber / 20 + 1;
                    appendPackageBytes(value);
                    return;
                } else if (lastCommand.equals("13")) {
                    appendPackageBytes(value);
                    // This reply is always one header packet plus one continuation packet.
                    lastPackageNumber = 2;
                    return;
                } else if (lastCommand.equals("0d")) {
                    String versionString = app_variables.getJsonData().getString("fwVersion");
                    int versionTier = app_variables.getVersionTier(versionString);
                    if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                        appendPackageBytes(value);
                        // On tiers 0-2 this raw reply is expected to end at the fixed packet
                        // number 311. Each packet is acknowledged with PACKAGE_RECIEVED, the first
                        // one included.
                        lastPackageNumber = 311;
                        broadcastAction("PACKAGE_RECIEVED");
                        return;
                    }
                    appendPackageBytes(value);
                    // Later tiers treat this command as a single-packet reply and broadcast it at
                    // once.
                    intent.putExtra("getMotorData1", payload);
                } else if (lastCommand.equals("26")) {
                    appendPackageBytes(value);
                    intent.putExtra("getGearboxData1", payload);
                } else if (lastCommand.equals("18")) {
                    appendPackageBytes(value);
                    // Uses the same fixed 311-packet count as the older raw-data reply, but
                    // without acknowledging each packet.
                    lastPackageNumber = 311;
                    return;
                } else if (lastCommand.equals("0e")) {
                    String versionString = app_variables.getJsonData().getString("fwVersion");
                    int versionTier = app_variables.getVersionTier(versionString);
                    if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                        appendPackageBytes(value);
                        // Uses the same length-plus-3, 20-byte round-up as the other multi-packet
                        // commands, written as a ternary. A length of 57 gives 60 bytes, so 3
                        // packets.
                        int totalBytes = (((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3;
                        lastPackageNumber = totalBytes % 20 == 0 ? totalBytes / 20 : totalBytes / 20 + 1;
                        broadcastAction("PACKAGE_RECIEVED");
                        Log.d("Packages", "Last package short measure: " + lastPackageNumber + " intlastpackage: " + totalBytes);
                        return;
                    }
                    appendPackageBytes(value);
                    intent.putExtra("getMotorData2", payload);
                } else if (lastCommand.equals("27")) {
                    appendPackageBytes(value);
                    intent.putExtra("getGearboxData2", payload);
                } else if (lastCommand.equals("ff")) {
                    //Resposta de erro do aparelho
                    JSONObject errorJSON = new JSONObject();
                    // Bytes 3-5 are widened to signed ints before going into the JSON, so 0xF0 is
                    // stored as -16.
                    errorJSON.put("command", value[3]);
                    errorJSON.put("component", value[4]);
                    errorJSON.put("code", value[5]);
                    intent.putExtra("error", errorJSON.toString());
                    // Both counters are cleared so the next notification is parsed as a new reply,
                    // even without an intervening write.
                    lastPackageNumber = 0;
                    packageCount = 0;
                } else if (lastCommand.equals("22")) {
                    intent.putExtra("recievedGearboxData1", "ok");
                } else if (lastCommand.equals("23")) {
                    intent.putExtra("recievedGearboxData2", "ok");
                } else if (lastCommand.equals("24")) {
                    intent.putExtra("recievedGearboxData3", "ok");
                } else if (lastCommand.equals("25")) {
                    intent.putExtra("recievedGearboxData4", "ok");
                } else if (lastCommand.equals("2b")) {
                    // The packet count is computed the same way as for 7f/80/81; the rest of this
                    // reply is collected by the 2b continuation branch.
                    lastPackageNumber = (int) ((((value[1] & 0xFF) << 8) | (value[2] & 0xFF)) + 3);
                    if (lastPackageNumber % 20 == 0)
                        lastPackageNumber = lastPackageNumber / 20;
                    else
                        lastPackageNumber = lastPackageNumber / 20 + 1;
                    appendPackageBytes(value);
                    return;
                } else {
                    // Unrecognised commands are dropped without any broadcast.
                    return;
                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }else{
                //Os pacotes seguintes usam o comando recebido no primeiro pacote
                if(lastCommand.equals("81")){
                    appendPackageBytes(value);
                    if(lastPackageNumber != packageCount){
                        return;
                    }
                    // This branch also resets packageCount once the reply is complete, so a
                    // following notification starts a new reply without waiting for a write.
                    packageCount = 0;
                    intent.putExtra("getFFTMem", payload);
                }else if(lastCommand.equals("0d")){
                    appendPackageBytes(value);
                    // Every raw packet is acknowledged with PACKAGE_RECIEVED. rawData is sent only
                    // once packageCount reaches lastPackageNumber.
                    if(packageCount == lastPackageNumber){
                        intent.putExtra("rawData", payload);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    broadcastAction("PACKAGE_RECIEVED");
                    return;
                }else if(lastCommand.equals("18")){
                    appendPackageBytes(value);
                    if(packageCount != lastPackageNumber){
                        return;
                    }
                    intent.putExtra("rawSingleFFT", payload);
                }else if(lastCommand.equals("13")){
                    appendPackageBytes(value);
                    if(packageCount != lastPackageNumber){
                        return;
                    }
                    intent.putExtra("getMotorData1", payload);
                }else if(lastCommand.equals("12")){
                    if(dataType.equals("MCS005")){
                        appendPackageBytes(value);
                        if(packageCount != lastPackageNumber){
                            return;
                        }
                        intent.putExtra("getHourly", payload);
                    }else{
                        String versionString = app_variables.getJsonData().getString("fwVersion");
                        int versionTier = app_variables.getVersionTier(versionString);
                        // On tiers 0-2 the two-packet reply is reported as rawSchedule; MCS005 and
                        // later tiers report it as getHourly.
                        if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                            appendPackageBytes(value);
                            if(packageCount != lastPackageNumber){
                                return;
                            }
                            intent.putExtra("rawSchedule", payload);
                        } else {
                            appendPackageBytes(value);
                            if(packageCount != lastPackageNumber){
                                return;
                            }
                            intent.putExtra("getHourly", payload);
                        }
                    }
                }else if(lastCommand.equals("0e")){
                    appendPackageBytes(value);
                    // Acknowledged packet by packet like raw data. The short-measure payload is
                    // broadcast once, on the final packet.
                    if(lastPackageNumber == packageCount){
                        intent.putExtra("shortData", payload);
                        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    }
                    broadcastAction("PACKAGE_RECIEVED");
                    return;
                }else if(lastCommand.equals("11")){
                    appendPackageBytes(value);
                    if(lastPackageNumber != packageCount){
                        return;
                    }
                    intent.putExtra("getMinutely", payload);
                }else if(lastCommand.equals("7f")){
                    appendPackageBytes(value);
                    if(lastPackageNumber != packageCount){
                        return;
                    }
                    intent.putExtra("getMinutelyMem", payload);
                    // Broadcasts the assembled payload, resets the count, and returns so the
                    // shared broadcast below is skipped.
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    packageCount = 0;
                    return;
                }else if(lastCommand.equals("80")){
                    appendPackageBytes(value);
                    if(lastPackageNumber != packageCount){
                        return;
                    }
                    intent.putExtra("getHourlyMem", payload);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                    packageCount = 0;
                    return;
                }else if(lastCommand.equals("2b")){
                    appendPackageBytes(value);
                    if(packageCount != lastPackageNumber){
                        return;
                    }
                    intent.putExtra("rawTimeWaveform", payload);
                }else{
                    return;
                }
                // This shared broadcast sends the completed continuation results that did not
                // return earlier.
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }
    //Obtem o tamanho do id limitado aos bytes presentes no pacote
    private static int idLengthOf(byte[] value) {
        // Reads a big-endian length from bytes 1-2 and clamps it to the bytes that follow the
        // 3-byte header. In a 20-byte packet a length of 8 stays 8 and a length of 30 becomes 17.
        // A packet shorter than 3 bytes throws before any clamping.
        int length = ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
        return Math.min(length, Math.max(0, value.length - 3));
    }
    //Converte uma string de hex para um byte array
    public static byte[] hexToBytes(String hexString) {
        // Each pair of characters becomes one byte, high nibble first, so "0aff" gives 0x0A, 0xFF.
        // The length must be even, and a character that is not hex makes Character.digit return
        // -1, which corrupts the byte.
        int len = hexString.length();
        byte[] bytes = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            bytes[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4) + Character.digit(hexString.charAt(i+1), 16));
        }
        return bytes;
    }
    //Funçao para juntar o pacote recebido do dispositivo
    public void appendPackageBytes(byte [] bytes){
        // Always adds exactly bytes 0-19 as 40 lowercase hex characters. Shorter packets throw,
        // and bytes past index 19 are ignored.
        payload = payload + String.format("%02x", bytes[0], 16);
        payload = payload + String.format("%02x", bytes[1], 16);
        payload= payload + String.format("%02x", bytes[2], 16);
        payload= payload + String.format("%02x", bytes[3], 16);
        payload= payload + String.format("%02x", bytes[4], 16);
        payload= payload + String.format("%02x", bytes[5], 16);
        payload= payload + String.format("%02x", bytes[6], 16);
        payload= payload + String.format("%02x", bytes[7], 16);
        payload = payload + String.format("%02x", bytes[8], 16);
        payload= payload + String.format("%02x", bytes[9], 16);
        payload= payload + String.format("%02x", bytes[10], 16);
        payload= payload + String.format("%02x", bytes[11], 16);
        payload= payload + String.format("%02x", bytes[12], 16);
        payload= payload + String.format("%02x", bytes[13], 16);
        payload= payload + String.format("%02x", bytes[14], 16);
        payload= payload + String.format("%02x", bytes[15], 16);
        payload = payload + String.format("%02x", bytes[16], 16);
        payload = payload + String.format("%02x", bytes[17], 16);
        payload = payload + String.format("%02x", bytes[18], 16);
        payload = payload + String.format("%02x", bytes[19], 16);
    }


    //Função para juntar o pacote recebido do dispositivo que começa em um offset de bytes
    public void appendBytesOffset(byte [] bytes,int offset){
        System.out.println("package deplyed");
        // Unlike appendPackageBytes, this adds a variable number of bytes, from offset to the end
        // of the packet.
        for(int i = offset; i < bytes.length; i++){
            payload = payload + String.format("%02x", bytes[i], 16);
        }
    }

    //Função para juntar o pacote recebido do dispositivo que começa em um offset de bytes
    public void appendBytesFrom(byte [] bytes,int offset){
        System.out.println("package deplyed");
        // Adds every byte from offset to the end as lowercase hex, the same way as
        // appendBytesOffset.
        for(int i = offset; i < bytes.length; i++){
            payload = payload + String.format("%02x", bytes[i], 16);
        }
    }

    //Função para mandar uma broadcast para o aplicativo
    public void broadcastAction(final String action) {
        // The intent carries only the action, so receivers learn nothing beyond the event name.
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    //Conversão de byte para uma string em hex
    public String bytesToHex(byte[] bytes) {
        // Each byte becomes two lowercase hex digits; negative bytes print as their unsigned
        // value, so -1 gives "ff".
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }


    // Allows activities to connect to the service
    public class LocalBinder extends net.pelmevia.iot.app.libraries.LocalBinder {
        /**
         * Returns the running service itself, so bound clients call its methods directly.
         */
        public bluetooth getService() {
            return bluetooth.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind receives the same binder instance.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  Here close() is
        // invoked when the UI is disconnected from the Service.
        closeGatt();
        // Closing on unbind releases the GATT client. A later connect must then build a new one.
        return super.onUnbind(intent);

    }

    /**
     * Created once per service instance and returned by onBind.
     */
    private final IBinder binder = new LocalBinder();

    /**
     * Public entry point that gives the same result as closeGatt.
     */
    public void close() {
        closeGatt();
    }

    /**
     * Sends the action with no extras through broadcastAction.
     */
    public void broadcastUpdate(final String action) {
        broadcastAction(action);
    }

    //Comandos
    public void closeGatt() {
        // Safe to call repeatedly; after the first call the field is null and the method returns
        // at once.
        if (bluetoothGatt == null) {
            return;
        }
        bluetoothGatt.close();
        // Clearing the field makes disconnect, writeCharacteristic and
        // setCharacteristicNotification return early until connect runs again.
        bluetoothGatt = null;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        // Requires initialize to have succeeded; otherwise no connection is attempted.
        if (bluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // BluetoothAdapter.getRemoteDevice rejects a malformed address with
        // IllegalArgumentException rather than returning null.
        final BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }
        // We want to directly connect to the device, so we are setting the autoConnect
        // parameter to false.
        bluetoothGatt = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE): device.connectGatt(this, false, gattCallback);
        // On API 23 and above the LE transport is requested explicitly. In both cases autoConnect
        // is false.
        Log.d(TAG, "Trying to create a new connection.");
        // The state is only connecting here; the callback later sets it to connected or
        // disconnected.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        return true;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */

    public void disconnect() {
        // Does nothing unless both initialize and connect have run.
        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        // The field is kept, so a later closeGatt still has the client to release.
        bluetoothGatt.disconnect();
    }

    /**
     * Enables notification on the given characteristic if it is one of the device's data
     * characteristics.
     *
     * @param characteristic Characteristic for which to enable notification.
     * @param enabled Not used; notification is always enabled.
     */
    public void setCharacteristicNotification(final BluetoothGattCharacteristic characteristic,final boolean enabled) {

        if (bluetoothAdapter == null || bluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        //Obtem o descritor das notifications
        UUID CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
        // May be null when the characteristic exposes no descriptor with this UUID. Notifications
        // are then enabled only locally, and no broadcast follows.
        BluetoothGattDescriptor descriptor =characteristic.getDescriptor(CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID);

        // A characteristic whose UUID matches neither constant is ignored completely.
        if(serviceUuid.equals(characteristic.getUuid()) || characteristicUuid.equals(characteristic.getUuid())){
            // Android needs both this local flag and the descriptor write below before the
            // device's notifications reach onCharacteristicChanged.
            bluetoothGatt.setCharacteristicNotification(characteristic,true);
            if(descriptor != null){
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // writeDescriptor only queues the write, and its boolean result is just logged.
                Log.d("Descriptor", "DESCRIPTOR: " + Boolean.valueOf(bluetoothGatt.writeDescriptor(descriptor)).toString());
                // Sent as soon as the descriptor write has been started, not when it completes.
                broadcastAction("NOTIFICATIONS_AVAILABLE");

            }
        }
    }

    /**
     * Writes the new value for a given characteristic from a given service.
     *
     * @param characteristic Characteristic to write.

     */
    public void writeCharacteristic(final BluetoothGattCharacteristic characteristic) {


        // A null characteristic or an unconnected service makes the call a logged no-op.
        if (bluetoothAdapter == null || bluetoothGatt == null || characteristic == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        // The write is asynchronous. Its completion arrives in onCharacteristicWrite, which resets
        // packageCount and may send the next firmware chunk.
        bluetoothGatt.writeCharacteristic(characteristic);

    }


    /**
     * Returns null before connect or after closeGatt. Otherwise it returns the services found by
     * the last discovery.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (bluetoothGatt == null) {
            return null;
        }
        return bluetoothGatt.getServices();
    }

    /**
     * Must succeed before connect; it returns false when the system manager or adapter is
     * unavailable.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (bluetoothManager == null) {
            bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (bluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }

        }
        // The adapter is fetched again on every call, even when the manager was cached earlier.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    //Envia o próximo bloco de 16 bytes do firmware
    public void sendNextChunk(BluetoothGattCharacteristic characteristic) {
        // Once remainingBytes reaches zero or below, completed writes no longer send data and the
        // transfer is over.
        if (remainingBytes > 0) {
            int chunkSize;
            // On API 30 and above it sleeps 3 ms before each chunk, on the thread that delivered
            // the write callback.
            if(sdkVersion >= 30) {
                try {
                    Thread.sleep(3);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The final chunk may be short: with 8 bytes left, only 8 are sent.
            if (remainingBytes < 16) {
                chunkSize = (int)remainingBytes;
            } else {
                chunkSize = 16;
            }

            // A chunk covers the range from chunkIndex * 16 up to that plus chunkSize; chunkIndex
            // 2 takes bytes 32 to 47.
            byte[] chunk = Arrays.copyOfRange(dataBuffer, chunkIndex * 16, chunkIndex * 16 + chunkSize);
            characteristic.setValue(chunk);
            writeCharacteristic(characteristic);
            chunkIndex++;
            // A full 16 is subtracted even after a short chunk, so the count ends at zero or below
            // and the next call sends nothing.
            remainingBytes = remainingBytes - 16;
        }
    }





}
