/*
 * Runs one Bluetooth LE session with the device saved in the app's JSON data and shows its
 * progress on a donut view. The activity binds the bluetooth service and then either connects at
 * once or, when the stored mode is 1, scans until the device's advertisement allows a connection,
 * after which discoverCharacteristics finds the write and notify characteristics. From then on
 * gattReceiver drives everything: each broadcast reply writes the next command, in the order
 * firmware version, optional token and UTC date exchange, device id, motor data, schedule or
 * minutely and hourly data, then a bulk measures download. Counters shared by the receiver and
 * updateProgress track that download, and collected measures go to MeasureStore before the tab
 * activity opens.
 */
package net.pelmevia.iot.app.main;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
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
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.lzyzsd.circleprogress.DonutProgress;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.tab.tab;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class synchronize extends AppCompatActivity {
    /**
     * Runs progressTask once a second while the screen waits in mode 1; it is cancelled and set to
     * null when a usable advertisement or a GATT connection arrives, and in onPause.
     */
    Timer scanTimer;
    TimerTask progressTask;
    /**
     * deviceAddress is read from the app JSON in onCreate and again on every scan result;
     * fwVersion is set from the firmware reply and is passed to getCommandCode for the commands
     * that follow.
     */
    String deviceName, deviceAddress, deviceId, fwVersion, hwVersion;
    /**
     * Both stay null until discoverCharacteristics matches their UUIDs, so every command method
     * here writes through writeCharacteristic and needs discovery to have finished first.
     */
    BluetoothGattCharacteristic writeCharacteristic, notifyCharacteristic;
    public bluetooth bluetoothService;
    private global_variables appState;
    private BluetoothAdapter bluetoothAdapter;
    public boolean connecting;
    /**
     * Set up on each GATT connection to give service discovery a 3 second window, and cancelled as
     * soon as services are discovered.
     */
    TimerTask timeoutTask;
    Timer timeoutTimer;
    /**
     * Created on the main thread, so Timer threads post their view updates through it instead of
     * touching views themselves.
     */
    final Handler uiHandler = new Handler();
    TextView descriptionView;
    Menu optionsMenu;
    DonutProgress progressView;
    /**
     * Holds the first device item returned by the serial number query; its "id" is the record that
     * changeMode updates.
     */
    JSONObject deviceJson = new JSONObject();
    /**
     * Per category sample counts, filled either from the little endian getAllMeasures reply or
     * from the decimal numberFFT and numberShort extras; expectedTotal is set once, from the first
     * numberFFT reply.
     */
    int fftCount, shortCount, hourlyCount, expectedTotal = 0;
    /**
     * Results of the last date check on a single FFT or short record; the numberFFT branch reads
     * them to stop the loop and open the tab.
     */
    boolean fftInvalid, shortInvalid;
    /**
     * receivedCount counts packets in the current download category and totalTarget is how many
     * that category expects; elapsedSeconds, progressStep and maxSeconds only drive the waiting
     * animation used in mode 1.
     */
    int receivedCount = 0, elapsedSeconds = 0, progressStep = 0,
            maxSeconds = 60, totalTarget = 0;
    /**
     * Measures buffered during the bulk download; they are written to MeasureStore only on
     * sendAllMeasuresOk and are discarded when the link drops and reconnects.
     */
    JSONArray measures = new JSONArray();
    /**
     * saving turns true once the final save starts, after which a disconnect broadcast no longer
     * triggers a reconnect.
     */
    boolean scanning = false, saving = false;
    /**
     * Set by onPause when it unbinds the service, so that onResume binds it again.
     */
    private boolean needsRebind = false;
    /**
     * Counts reconnects for this screen and is shown in the progress label; it is never reset.
     */
    int reconnectAttempts = 0;
    /**
     * Receives the bluetooth service once bindService in onCreate or onResume completes;
     * bluetoothService stays null until then, so the methods that use it need this callback to
     * have run.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            // The binder is cast to the library's LocalBinder, whose getService returns the bound
            // service instance in this process.
            bluetoothService = ((net.pelmevia.iot.app.libraries.LocalBinder) service).getService();
            if (!bluetoothService.initialize()) {
                Log.e("BLE", "Unable to initialize Bluetooth");
                synchronize.this.finish();
            }
            // If the JSON has no readable "mode", mode stays 0 and the device is connected
            // directly.
            int mode = 0;
            try {
                mode = appState.getJsonData().getInt("mode");
            } catch (Exception e){
                e.printStackTrace();
            }
            // In mode 1 no connection is made here; the scan started in onResume decides when to
            // connect.
            if (mode != 1)  {
                bluetoothService.connect(deviceAddress);
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so the lifecycle methods skip their disconnect and unbind steps while the
            // service is gone.
            bluetoothService = null;
        }
    };


    /**
     * Scan callback assigned in an instance initializer so that it exists before onResume starts
     * scanning and before onPause or onDestroy pass it to stopLeScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    {
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                // The result is handled on the main thread so the fields and the donut view below
                // are only touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Results are ignored unless a scan started by onResume is still
                            // running, which also drops results that arrive after stopLeScan.
                            if (scanning == true) {
                                final StringBuilder stringBuilder = new StringBuilder(scanRecord.length * 2);
                                // The hex dump of the advertisement is built only for the debug
                                // log line below.
                                for (byte byteChar : scanRecord) stringBuilder.append(String.format("%02x", byteChar));
                                try {
                                    // The address is re-read on every result so the comparison
                                    // uses the address currently stored in the app JSON; a read
                                    // failure leaves the previous value.
                                    deviceAddress = appState.getJsonData().getString("deviceAddress");
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                                if (device.getAddress() != null && deviceAddress.equals(device.getAddress())) {
                                    Log.d("SCANRECORD: ", stringBuilder.toString());
                                    // A nonzero byte at index 5 of the advertisement counts as
                                    // mode 1 and the scan simply continues; a shorter record
                                    // throws and the outer catch drops that result.
                                    int mode = scanRecord[5] != 0 ? 1 : 0;
                                    Log.e("MODE", String.valueOf(mode));
                                    if (mode != 1){
                                        // The steps run in this order so that the waiting timer
                                        // stops first, the donut returns to the connecting state,
                                        // and scanning is false before connect, which makes any
                                        // further results ignored while the connection forms.
                                        if (scanTimer != null){
                                            scanTimer.cancel();
                                            scanTimer = null;
                                        }
                                        progressView.setDonut_progress("0");
                                        progressView.setText(getString(R.string.synchronize_connecting));
                                        bluetoothAdapter.stopLeScan(scanCallback);
                                        scanning = false;
                                        connecting = false;
                                        bluetoothService.connect(deviceAddress);
                                    }
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Walks every characteristic of every discovered service and keeps the two whose UUIDs match
     * the write and notify constants; a null list does nothing. If several match, the last one
     * found wins. The write characteristic is also handed to appState.handleCharacteristic, and
     * the notify one to appState.handleCharacteristicWrite before notifications are enabled on it.
     */
    private void discoverCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) {
            return;
        }
        String uuid;
        HashMap<String, String> currentServiceData = new HashMap<>();
        for (BluetoothGattService gattService : gattServices) {
            //get characteristic when UUID matches RX/TX UUID
            List<BluetoothGattCharacteristic> charas = gattService.getCharacteristics();

            for (BluetoothGattCharacteristic characteristic : charas) {
                uuid = characteristic.getUuid().toString();
                currentServiceData.put(
                        "NAME", "Device");
                currentServiceData.put("UUID", uuid);

                Log.d("Characteristics", "Characteristic found: " + uuid);
                characteristic.getProperties();

                // UUID.fromString reads hex digits in either case, so the upper case constant
                // below compares equal to the lower case form that getUuid returns.
                if (characteristic.getUuid().equals(UUID.fromString("9ba3fad8-ea3d-11e6-b006-92361f002671"))) {
                    this.writeCharacteristic = characteristic;
                    appState.handleCharacteristic(characteristic);
                    Log.d("WRITEUUID", "SUCCESS GET WRITE UUID");
                }

                if (characteristic.getUuid().equals(UUID.fromString("9BA3FBE6-EA3D-11E6-B006-92361F002671"))) {
                    this.notifyCharacteristic = characteristic;
                    appState.handleCharacteristicWrite(characteristic);
                    Log.d("NOTIFICATIONUUID", "SUCCESS GET WRITE UUID");
                    // Notifications are switched on for the notify characteristic; the receiver's
                    // NOTIFICATIONS_AVAILABLE branch is where the command exchange begins.
                    bluetoothService.setCharacteristicNotification(notifyCharacteristic, true);
                }
            }
        }
    }

    /**
     * Turns a hex string into bytes, two characters per byte with the first as the high nibble, so
     * "0a1f" gives {0x0A, 0x1F} and "" gives an empty array. An odd length string throws
     * StringIndexOutOfBoundsException when it reads the last, unpaired character. Every command in
     * this class is built as a hex string and passed through here before it is written.
     */
    public static byte[] hexToBytes(String hexString) {
        int len = hexString.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Lists the six actions gattReceiver handles; the same filter is used in onResume and when the
     * receiver is registered again after a disconnect.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("NOTIFICATIONS_AVAILABLE");
        intentFilter.addAction("PACKAGE_RECIEVED");
        return intentFilter;
    }

    /**
     * Writes the getRandomToken command for the current firmware version; the reply comes back as
     * the randomToken extra.
     */
    public void requestRandomToken() {
        final byte[] writeByters = synchronize.hexToBytes(appState.getCommandCode("getRandomToken", fwVersion));
        writeCharacteristic.setValue(writeByters);
        bluetoothService.writeCharacteristic(writeCharacteristic);
    }

    /**
     * Looks up the device record by its serialNumber tag and, if one exists, asks the API to set
     * its deviceMode tag to STANDARD through changeMode. Nothing is sent unless
     * appState.checkTokenExpired returns true. A count of 0 shows a permission error that includes
     * the device id and the stored login, read from the "User" preferences with "NOONE" as the
     * default, and puts the donut in the error state.
     */
    public void queryDevice(String deviceId){
        progressView.setText(getString(R.string.more_upgrade_firmware_wait));
        if (appState.checkTokenExpired(this)) {
            API.getInstance2().getDevicesByTag(
                    "serialNumber",
                    deviceId,
                    new API.ResponseCallback<JSONObject>(){
                        @Override
                        public void onResult(JSONObject response) {
                            try {
                                int statusCode = response.getInt("statusCode");
                                if (statusCode == 200) {
                                    int count = response.getJSONObject("data").getJSONObject("devices").getInt("count");
                                    if (count == 0){
                                        String user = getSharedPreferences("User", MODE_PRIVATE).getString("User", "NOONE");
                                        appState.showErrorDialog(
                                                synchronize.this,
                                                getString(R.string.finish_error_permission)+" DeviceId: " + deviceId + " Login: " + user);
                                        progressView.setProgress(0);
                                        progressView.setText(getString(R.string.error));
                                    }
                                    else {
                                        // Only the first item of the result is used; it is also
                                        // stored in appState under "device".
                                        deviceJson = response.getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
                                        appState.putObject("device", deviceJson);
                                        try {
                                            // The update body becomes
                                            // {"tags":{"deviceMode":"STANDARD"}}, sent for the
                                            // record's own "id".
                                            JSONObject updateFields = new JSONObject();
                                            JSONObject localTags = new JSONObject();
                                            localTags.put("deviceMode", "STANDARD");
                                            updateFields.put("tags", localTags);
                                            changeMode(updateFields, deviceJson.getString("id"));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                else {
                                    // A 401 status opens the token dialog, which leads to the
                                    // welcome screen; any other non-200 status shows an error
                                    // built from the response's statusCode and function fields.
                                    if (statusCode == 401){
                                        showTokenError();
                                    } else {
                                        String errorMessage = getString(R.string.error) + " " +
                                                response.getString("statusCode") + "-" +
                                                response.getString("function") + ": " +
                                                getString(R.string.erroriot);
                                        appState.showErrorDialog(synchronize.this, errorMessage);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                appState.reportError(synchronize.this, e.toString());
                            }
                        }
                    }
            );
        }
    }

    /**
     * Sends getFwVersion with an empty version argument, as fwVersion is not known until this
     * command is answered; failures are reported instead of thrown.
     */
    public void requestFwVersion(){
        try {
            byte[] writeByters = synchronize.hexToBytes(appState.getCommandCode("getFwVersion", ""));
            writeCharacteristic.setValue(writeByters);
            bluetoothService.writeCharacteristic(writeCharacteristic);
        } catch (Exception e) {
            appState.reportError(this, e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Builds the waiting task that scanTimer runs each second in mode 1. Each tick, posted to the
     * main thread, adds one to elapsedSeconds and progressStep, shows the seconds in the label,
     * and fills the donut with progressStep / maxSeconds. For example, tick 30 gives 30 / 60 = 0.5
     * and a donut of 50. Once the ratio passes 1, at step 61, progressStep is set back to 0, but
     * that tick still shows round(61 / 60 * 100) = 102 before the next tick restarts at 1.
     */
    public void createProgressTimer(){
        progressTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        elapsedSeconds++;
                        progressStep++;
                        float progressRatio = (float)progressStep / maxSeconds;
                        if (progressRatio > 1)
                        {
                            progressStep = 0;
                        }
                        progressView.setText(String.valueOf(elapsedSeconds) + " " + getResources().getString(R.string.synchronize_seconds));
                        progressView.setDonut_progress(String.valueOf(Math.round(progressRatio * 100)));
                    }
                });
            }
        };
    }

    /**
     * Checks a single FFT record: bytes 3 to 7 must form a valid time and date, and the signed
     * byte 11 must be one of 0x00, 0x02, 0x04, 0x08 or 0x0c. fftInvalid is set to the opposite of
     * the result, so the numberFFT branch sees the outcome of the last check. Bad input of any
     * kind, including a string too short for index 11, returns false instead of throwing.
     */
    public boolean isFftDateValid (String hexString) {
        byte[] returned = hexToBytes(hexString);
        // Each byte is printed in hex and then read by the parser as decimal digits, so 0x23
        // becomes hour 23 while 0x2a gives "2a" and fails. The width of 2 pads single digits with
        // a space rather than a zero.
        String date_day = String.format("%2x", returned[3]);
        String date_month = String.format("%2x", returned[4]);
        String date_year = String.format("%2x", returned[5]);
        String date_hour = String.format("%2x", returned[6]);
        String date_min = String.format("%2x", returned[7]);
        int FFTType = returned[11];
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yy");
            // Non-lenient parsing rejects out of range fields, such as a month of 13 or a minute
            // of 60, instead of rolling them into the next unit.
            simpleDateFormat.setLenient(false);
            simpleDateFormat.parse(date_hour + ":" + date_min + " "  + date_day + "/" + date_month + "/" + date_year);
            if (FFTType == 0x00 || FFTType == 0x02 || FFTType == 0x04 || FFTType == 0x08 || FFTType == 0x0c) {
                fftInvalid = false;
                return true;
            }
            else {
                fftInvalid = true;
                return false;
            }
        } catch (Exception e){
            fftInvalid = true;
            return false;
        }
    }

    /**
     * Returns true when the record's first five bytes, read as day, month, year, hour and minute,
     * fall later than one month before the current time in GMT. Both sides become text of the form
     * "yy-MM-dd HH:mm…" and are compared as strings, so the year decides first, then the month,
     * and so on. Any exception, such as a string shorter than five bytes, returns true, so the
     * caller keeps the record.
     */
    public boolean isRecentLogin(String lastLogin){
        boolean ret = true;
        try {
            byte[] returned = hexToBytes(lastLogin);
            String date_day = String.format("%02x", returned[0]);
            String date_month = String.format("%02x", returned[1]);
            String date_year = String.format("%02x", returned[2]);
            String date_hour = String.format("%02x", returned[3]);
            String date_min = String.format("%02x", returned[4]);
            // Each byte is printed as two hex digits, so 0x21 0x06 0x15 0x09 0x30 becomes
            // "15-06-21 09:30:00.000Z" in year-month-day order.
            lastLogin = date_year + "-" + date_month + "-" + date_day + " " + date_hour + ":" + date_min + ":00.000Z";
            SimpleDateFormat s = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
            // The ID "gmt" is not an exact match, but getTimeZone falls back to GMT for IDs it
            // does not know, so the result is the same.
            s.setTimeZone(TimeZone.getTimeZone("gmt"));
            Date currentTime = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime( currentTime );
            cal.add(Calendar.MONTH, -1);
            String currentDate = s.format(cal.getTime());
            Log.e("DATES", "Current: " + currentDate + " LastLogin: " + lastLogin);
            // If the two strings match through the seconds, the longer record string sorts after
            // the current one, so a record exactly one month old also counts as recent.
            ret = currentDate.compareTo(lastLogin) < 0;
        }
        catch (Exception e){
            e.printStackTrace();
            return true;
        }
        return ret;
    }

    /**
     * Same date check as isFftDateValid for bytes 3 to 7, without the type byte; it sets
     * shortInvalid and returns false on any parse or index failure.
     */
    public boolean isShortDateValid (String hexString) {
        byte[] returned = hexToBytes(hexString);
        String date_day = String.format("%2x", returned[3]);
        String date_month = String.format("%2x", returned[4]);
        String date_year = String.format("%2x", returned[5]);
        String date_hour = String.format("%2x", returned[6]);
        String date_min = String.format("%2x", returned[7]);
        try{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm dd/MM/yy");
            simpleDateFormat.setLenient(false);
            simpleDateFormat.parse(date_hour + ":" + date_min + " "  +
                    date_day + "/" + date_month + "/" + date_year);
            shortInvalid = false;
            return true;
        } catch (Exception e){
            shortInvalid = true;
            return false;
        }
    }

    /**
     * Ends the session and opens the tab screen. The uploader runs first, the bound service is
     * handed to appState so the next screen can keep using the connection, and the receiver is
     * removed so further broadcasts no longer drive this screen. The numberFFT branch calls it
     * when nothing is left to read or a record failed its check.
     */
    public void returnToTab(){
        WegnologyUploader.getInstance().checkVersionAndSend();
        appState.setBluetoothDevice(bluetoothService);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        Intent intent = new Intent(this, tab.class);
        intent.putExtra("deviceName", deviceName);
        startActivity(intent);
    }

    /**
     * Counts one more received packet and redraws the donut from receivedCount / totalTarget. For
     * firmware tiers 0 to 2 a zero target is first replaced by fftCount * 311 + shortCount * 11;
     * for example, 2 FFTs and 5 shorts give 622 + 55 = 677. With a target still 0, the float
     * division gives infinity, which takes the 100 percent branch.
     */
    public void updateProgress (){

        receivedCount++;
        try {
            int versionTier = appState.getVersionTier(appState.getJsonData().getString("fwVersion"));
            if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                if (totalTarget == 0)
                    totalTarget = (fftCount * 311 + shortCount * 11);
            }
            float progress = (float)receivedCount / (1.0f * totalTarget);
            // Progress of 1 or more shows 100 and the save text; otherwise 50 of 200 gives 0.25, a
            // donut of 25 and the label "25.0%".
            if (progress >= 1){
                progressView.setDonut_progress(String.valueOf(100));
                progressView.setText(getString(R.string.synchronize_save));
            }
            else {
                progressView.setDonut_progress(String.valueOf(Math.round(100 * progress)));
                progressView.setText(String.format("%.01f%%", 100 * progress));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Sends the sendRandomToken command followed by the hashed token as hex. It then blocks the
     * calling thread, which for broadcast delivery is the main thread, for 100 ms before the next
     * write can be issued.
     */
    public void sendRandomToken(String ranTokem){
        byte[] writeBytes = synchronize.hexToBytes(appState.getCommandCode("sendRandomToken", fwVersion)+ranTokem);
        writeCharacteristic.setValue(writeBytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the current GMT time and date as the decimal digits HHmmss ddMMyy, followed by "0" and
     * a weekday digit, all as hex text. Because hexToBytes reads the digits as nibbles, hour 14
     * goes out as the byte 0x14, so 14:05:09 contributes the bytes 0x14 0x05 0x09. It then blocks
     * for 100 ms, as sendRandomToken does.
     */
    public void sendUtcDate(){
        byte[] writeBytes;
        SimpleDateFormat df1 = new SimpleDateFormat("yy");
        df1.setTimeZone(TimeZone.getTimeZone("gmt"));
        Date now = new Date();
        String date1 = df1.format(now);
        SimpleDateFormat df2 = new SimpleDateFormat("MM");
        df2.setTimeZone(TimeZone.getTimeZone("gmt"));
        String date2 = df2.format(now);
        SimpleDateFormat df3 = new SimpleDateFormat("dd");
        df3.setTimeZone(TimeZone.getTimeZone("gmt"));
        String date3 = df3.format(now);
        SimpleDateFormat df4 = new SimpleDateFormat("HH");
        df4.setTimeZone(TimeZone.getTimeZone("gmt"));
        String date4 = df4.format(now);
        SimpleDateFormat df5 = new SimpleDateFormat("mm");
        df5.setTimeZone(TimeZone.getTimeZone("gmt"));
        String date5 = df5.format(now);
        SimpleDateFormat df6 = new SimpleDateFormat("ss");
        df6.setTimeZone(TimeZone.getTimeZone("gmt"));
        String date6 = df6.format(now);

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("gmt"));
        // Calendar numbers Sunday as 1 and Saturday as 7; this shifts the values so Monday is 1
        // and Sunday is 7, and the last byte becomes 0x01 to 0x07.
        int day = cal.get(Calendar.DAY_OF_WEEK);
        if (day == 1)
            day = 7;
        else
            day--;

        writeBytes = synchronize.hexToBytes(appState.getCommandCode("sendUTCDate", fwVersion)+date4+date5+date6+date3+date2+date1+"0"+Integer.toString(day));
        writeCharacteristic.setValue(writeBytes);
        bluetoothService.writeCharacteristic(writeCharacteristic);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the token dialog; its OK button starts the welcome activity but does not finish this
     * one.
     */
    public void showTokenError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(synchronize.this);
        builder.setTitle(R.string.more_token_title);
        builder.setMessage(getText(R.string.more_token_message));
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(synchronize.this, welcome.class);
                startActivity(intent);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Builds the discovery timeout task. On its first run, 3 seconds after a connection, it
     * cancels its own timer and has the service broadcast ACTION_GATT_DISCONNECTED, which this
     * receiver treats as a lost link and answers with a reconnect. The services discovered branch
     * cancels the timer first when discovery completes in time.
     */
    public void createTimeoutTask(){
        timeoutTask = new TimerTask() {
            @Override
            public void run() {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (timeoutTimer != null) {
                                timeoutTimer.cancel();
                                timeoutTimer = null;
                            }
                            bluetoothService.broadcastAction("ACTION_GATT_DISCONNECTED");
                            Log.e("Erro", "Erro ao buscar serviços e características");
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }

    /**
     * Sends the tag update to the API and, on status 200, writes sendChangeMode followed by "01"
     * to the device; the device's sendChangeMode reply opens the success dialog in gattReceiver.
     * As in queryDevice, nothing happens unless appState.checkTokenExpired returns true, and a 401
     * opens the token dialog.
     */
    public void changeMode(JSONObject body, String id) {
        if (appState.checkTokenExpired(this)) {
            API.getInstance2().updateDeviceRecord(
                    body,
                    id,
                    new API.ResponseCallback<JSONObject>(){
                        @Override
                        public void onResult(JSONObject response) {
                            try {
                                int statusCode = response.getInt("statusCode");
                                if (statusCode == 200) {
                                    byte[] writeBytes = synchronize.hexToBytes(appState.getCommandCode("sendChangeMode", appState.getJsonData().getString("fwVersion")) + "01");
                                    writeCharacteristic.setValue(writeBytes);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }
                                else {
                                    if (statusCode == 401){
                                        showTokenError();
                                    } else {
                                        String errorMessage = getString(R.string.error) + " " +
                                                response.getString("statusCode") + "-" +
                                                response.getString("function") + ": " +
                                                getString(R.string.erroriot);
                                        appState.showErrorDialog(synchronize.this, errorMessage);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                appState.reportError(synchronize.this, e.toString());
                            }
                        }
                    }
            );
        }

    }

    /**
     * Local broadcast receiver that turns each service broadcast into the next step of the
     * session. Data replies arrive as ACTION_DATA_AVAILABLE with one named extra, and the extras
     * are checked in the order below, so the first non-null one decides the branch. Most branches
     * reply by writing the next command, which keeps at most one request outstanding at a time.
     * Exceptions that escape a branch go to appState.reportError through the outer catch.
     */
    private final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            byte[] writeBytes, hexBytes;
            try {
                if ("ACTION_GATT_CONNECTED".equals(action)) {
                    Log.d("Connected", "CONNECTED TO THE DEVICE");
                    // A fresh task is built on every connection, but it is only scheduled when no
                    // timeout timer is already running, which prevents two timers from firing on
                    // one connection.
                    createTimeoutTask();
                    if (timeoutTimer == null){
                        timeoutTimer = new Timer();
                        timeoutTimer.schedule(timeoutTask, 3000, 3000);
                    }
                    // A connection ends the mode 1 waiting animation.
                    if (scanTimer != null){
                        scanTimer.cancel();
                        scanTimer = null;
                    }
                } else if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    // While saving, a dropped link is ignored, so the final store and the move to
                    // the tab screen are not interrupted.
                    if (!saving) {
                        reconnectAttempts++;
                        try {
                            if (bluetoothService != null) {
                                bluetoothService.disconnect();
                                bluetoothService.closeGatt();
                            }
                            // Partial download state is thrown away, so after reconnecting the
                            // session starts again from the firmware version request with an empty
                            // buffer.
                            measures = new JSONArray();
                            receivedCount = 0;
                            // The receiver is removed and added again with the same filter before
                            // connect is called, so it is registered once when the new connection
                            // reports back.
                            LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                            LocalBroadcastManager.getInstance(synchronize.this).registerReceiver(gattReceiver, makeGattUpdateIntentFilter());
                            bluetoothService.connect(deviceAddress);
                            // The attempt counter is shown only outside mode 1, where the label is
                            // not being driven by the waiting animation.
                            if (!appState.getJsonData().getString("mode").equals("1")) {
                                String connection = getString(R.string.connecting) + " (" + reconnectAttempts + ")";
                                progressView.setText(connection);

                            }
                        } catch (Exception e){
                            e.printStackTrace();
                        }
                        Log.e("CONNECTION", "RECONNECT");
                    }
                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Discovery arrived within the timeout, so the pending forced disconnect is
                    // cancelled before the characteristics are read.
                    if (timeoutTimer != null) {
                        timeoutTimer.cancel();
                        timeoutTimer = null;
                    }
                    discoverCharacteristics(bluetoothService.getSupportedGattServices());
                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                    if (intent.getStringExtra("deviceId") != null){
                        try {
                            deviceId = intent.getStringExtra("deviceId");
                            Log.d("Got deviceID", "Device Id: " + deviceId);
                            appState.putString("deviceId", deviceId);
                            try {
                                // Each 15 ms sleep here blocks the main thread briefly to space
                                // the previous write from the next command.
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMotorData1", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e){
                            e.printStackTrace();
                            appState.reportError(synchronize.this, e.toString());
                        }
                    }
                    else if (intent.getStringExtra("fwVersion") != null) {
                        // Only versions for which appState.isOlderThan21 returns true go on; for
                        // any other version a compatibility error is shown and no further command
                        // is sent.
                        if (appState.isOlderThan21(intent.getStringExtra("fwVersion"))) {
                            try {
                                Log.d("gotFwVersion:", "ok");
                                fwVersion = intent.getStringExtra("fwVersion");
                                hwVersion = intent.getStringExtra("hwVersion");
                                appState.putString("fwVersion", intent.getStringExtra("fwVersion"));
                                appState.putString("hwVersion", intent.getStringExtra("hwVersion"));
                                Log.e("Version:", appState.getJsonData().getString("fwVersion"));
                                // Firmware tiers other than 0 go through the random token and UTC
                                // date handshake before the device id is requested; tier 0 asks
                                // for the device id directly.
                                if (appState.getVersionTier(fwVersion) != 0) {
                                    requestRandomToken();
                                } else {
                                    writeBytes = synchronize.hexToBytes(appState.getCommandCode("getDeviceId", fwVersion));
                                    writeCharacteristic.setValue(writeBytes);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }
                            } catch (Exception e) {
                                appState.reportError(synchronize.this, e.toString());
                                e.printStackTrace();
                            }
                        } else {
                            appState.showErrorDialog(
                                    synchronize.this,
                                    getString(R.string.synchronize_error_compatibility));
                            progressView.setText("Ops");
                            progressView.setDonut_progress("0");
                        }
                    }
                    else if (intent.getStringExtra("randomToken") != null) {
                        try {
                            Log.d("gotRandomTokem:", "ok");
                            // The reply is prefixed with the value from appState.getNativeValue,
                            // hashed with appState.md5Hex, and sent back as the answer to the
                            // token request.
                            String tokemRandom = appState.getNativeValue() + intent.getStringExtra("randomToken");
                            String getManipulated = appState.md5Hex(tokemRandom);
                            sendRandomToken(getManipulated);
                        } catch (Exception e){
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("recievedRandomToken") != null) {
                        Log.d("gotRecievedRandomToken:", "ok");
                        try{
                            sendUtcDate();
                        } catch (Exception e){
                            e.printStackTrace();
                            appState.reportError(synchronize.this, e.toString());
                        }
                    }
                    else if (intent.getStringExtra("recievedUTCDate") != null) {
                        try{
                            writeBytes = synchronize.hexToBytes(appState.getCommandCode("getDeviceId", fwVersion));
                            writeCharacteristic.setValue(writeBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e){
                            e.printStackTrace();
                            appState.reportError(synchronize.this, e.toString());
                        }
                    }
                    else if (intent.getStringExtra("getMotorData1") != null) {
                        try {
                            Log.d("gotMotorData1:", "ok");
                            String motorData1 = intent.getStringExtra("getMotorData1");
                            appState.putString("getMotorData1", motorData1);
                            Log.d("Got getMotorData1", "getMotorData1: " + motorData1);
                            try {
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }

                            // Tiers 0 to 2 read the schedule after the first motor data reply,
                            // which leads to temperature and single FFT reads; other tiers read
                            // motor data 2 and 3 and then minutely and hourly data.
                            int versionTier = appState.getVersionTier(appState.getJsonData().getString("fwVersion"));
                            if (versionTier == 0 || versionTier == 1 || versionTier == 2) {
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("getSchedule", fwVersion));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                            } else {
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMotorData2", fwVersion));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                            }
                        } catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("getMotorData2") != null) {
                        String motorData2 = intent.getStringExtra("getMotorData2");
                        try {
                            appState.putString("getMotorData2", motorData2);
                            Log.d("Got getMotorData2", "getMotorData2: " + motorData2);
                            try {
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMotorData3", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("getMotorData3") != null) {
                        String motorData3 = intent.getStringExtra("getMotorData3");
                        try {
                            appState.putString("getMotorData3", motorData3);
                            Log.d("Got getMotorData3", "getMotorData3: " + motorData3);
                            try {
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMinutely", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("getMinutely") != null) {
                        String minutely = intent.getStringExtra("getMinutely");
                        try {
                            appState.putString("minutely", minutely);
                            Log.d("Got getMinutely", "getMinutely: " + minutely);
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getHourly", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("sendChangeMode") != null) {
                        // Reply to the mode change written by changeMode; pressing OK stores mode
                        // "0" and leaves for the tab screen the same way returnToTab does.
                        AlertDialog.Builder messageUpdate = new AlertDialog.Builder(synchronize.this);
                        messageUpdate.setTitle(getString(R.string.more_success));
                        messageUpdate.setMessage(getString(R.string.more_gateway_mode_turned_off));
                        messageUpdate.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    appState.putString("mode", "0");
                                    WegnologyUploader.getInstance().checkVersionAndSend();
                                    appState.setBluetoothDevice(bluetoothService);
                                    LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                                    Intent intent = new Intent(synchronize.this, tab.class);
                                    intent.putExtra("deviceName", deviceName);
                                    startActivity(intent);
                                } catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        messageUpdate.create().show();
                    }

                    else if (intent.getStringExtra("getHourly") != null) {
                        String hourly = intent.getStringExtra("getHourly");
                        try {
                            appState.putString("hourly", hourly);
                            // In mode 1 the dialog has three choices: start the bulk download,
                            // call queryDevice to update the device record and change its mode, or
                            // skip straight to the tab screen.
                            if ( appState.getJsonData().getInt("mode") == 1) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(synchronize.this);
                                builder.setTitle(R.string.synchronize_gateway_title1);
                                builder.setMessage(getText(R.string.synchronize_gateway_desc1));
                                builder.setPositiveButton(getString(R.string.synchronize_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            byte[] hexBytes = synchronize.hexToBytes(appState.getCommandCode("getAllMeasures", fwVersion));
                                            writeCharacteristic.setValue(hexBytes);
                                            bluetoothService.writeCharacteristic(writeCharacteristic);
                                        } catch (Exception e) {
                                            appState.reportError(synchronize.this, e.getLocalizedMessage());
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.synchronize_gatewaymode), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            queryDevice(deviceId);
                                            dialog.dismiss();
                                        } catch (Exception e) {
                                            appState.reportError(synchronize.this, e.getLocalizedMessage());
                                        }
                                    }
                                });
                                builder.setNeutralButton(getString(R.string.synchronize_not_now), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try{
                                            appState.setBluetoothDevice(bluetoothService);
                                            LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                                            Intent intent = new Intent(synchronize.this, tab.class);
                                            intent.putExtra("deviceName", deviceName);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            appState.reportError(synchronize.this, e.getLocalizedMessage());
                                        }
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();

                            }
                            else {
                                // Outside mode 1 the same dialog offers only the bulk download or
                                // going straight to the tab screen.
                                Log.d("Got getHourly", "getHourly: " + hourly);
                                AlertDialog.Builder builder = new AlertDialog.Builder(synchronize.this);
                                builder.setTitle(R.string.synchronize_gateway_title);
                                builder.setMessage(getText(R.string.synchronize_gateway_desc));
                                builder.setPositiveButton(getString(R.string.synchronize_yes), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            byte[] hexBytes = synchronize.hexToBytes(appState.getCommandCode("getAllMeasures", fwVersion));
                                            writeCharacteristic.setValue(hexBytes);
                                            bluetoothService.writeCharacteristic(writeCharacteristic);
                                        } catch (Exception e) {
                                            appState.reportError(synchronize.this, e.getLocalizedMessage());
                                        }
                                    }
                                });
                                builder.setNegativeButton(getString(R.string.synchronize_not_now), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try{
                                            appState.setBluetoothDevice(bluetoothService);
                                            LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                                            Intent intent = new Intent(synchronize.this, tab.class);
                                            intent.putExtra("deviceName", deviceName);
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            appState.reportError(synchronize.this, e.getLocalizedMessage());
                                        }
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();
                            }
                        } catch (Exception e){
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("sendAllMeasuresOk") != null) {
                        // Reached after the device acknowledges the final sendAllMeasuresOk. The
                        // receiver is removed and saving set before the buffered measures are
                        // written, so neither another broadcast nor a dropped link can restart the
                        // session while the insert and the uploader run.
                        try {
                            progressView.setDonut_progress(String.valueOf(100));
                            progressView.setText(getString(R.string.synchronize_save));
                            appState.setBluetoothDevice(bluetoothService);
                            LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                            saving = true;
                            descriptionView.setText(getResources().getString(R.string.synchronize_saving));
                            new MeasureStore(getBaseContext()).insertMeasures(measures);
                            WegnologyUploader.getInstance().checkVersionAndSend();
                            Intent tabIntent = new Intent(synchronize.this, tab.class);
                            tabIntent.putExtra("deviceName", deviceName);
                            startActivity(tabIntent);
                        } catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("getAllMeasures") != null) {
                        try{
                            // The reply carries three 16 bit little endian counts at bytes 3 and
                            // 4, 5 and 6, and 7 and 8; for example, bytes 0x2c 0x01 give 0x012c =
                            // 300.
                            hexBytes = synchronize.hexToBytes(intent.getStringExtra("getAllMeasures"));
                            shortCount = (((int) hexBytes[4] & 0xff) << 8)
                                    | ((int) hexBytes[3] & 0xff);
                            hourlyCount = (((int) hexBytes[6] & 0xff) << 8)
                                    | ((int) hexBytes[5] & 0xff);
                            fftCount = (((int) hexBytes[8] & 0xff) << 8)
                                    | ((int) hexBytes[7] & 0xff);
                            // The download runs minutely, then hourly, then FFT, so the first
                            // category with a nonzero count sets totalTarget and the label; when
                            // all three are 0 the screen goes straight to the tab.
                            if (shortCount != 0){
                                totalTarget = shortCount;
                                descriptionView.setText(getResources().getString(R.string.synchronize_descriptionMinute));
                            }
                            else if (hourlyCount != 0){
                                totalTarget = hourlyCount;
                                descriptionView.setText(getResources().getString(R.string.synchronize_descriptionHour));
                            }
                            else if (fftCount != 0){
                                totalTarget = fftCount;
                                descriptionView.setText(getResources().getString(R.string.synchronize_descriptionFft));
                            }
                            else {
                                appState.setBluetoothDevice(bluetoothService);
                                LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                                WegnologyUploader.getInstance().checkVersionAndSend();
                                Intent tabIntent = new Intent(synchronize.this, tab.class);
                                tabIntent.putExtra("deviceName", deviceName);
                                startActivity(tabIntent);
                            }
                        } catch (Exception e){
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("getMinutelyMem") != null) {
                        // updateProgress runs before the measure is built, so receivedCount
                        // already includes this packet when it is compared with totalTarget below.
                        updateProgress();
                        JSONObject measure = new JSONObject();
                        try {
                            measure.put("type", "Measure");
                            // Firmware tier 3 records are labelled "minutely" and every other tier
                            // "minutely2".
                            measure.put("subtype", appState.getVersionTier(fwVersion) != 3 ? "minutely2" : "minutely");
                            measure.put("deviceId", deviceId);
                            measure.put("deviceName", deviceName);
                            // The first six hex characters, three bytes of reply header, are
                            // dropped, so rawData and the date check both start at the record
                            // itself.
                            String data = intent.getStringExtra("getMinutelyMem").substring(6, intent.getStringExtra("getMinutelyMem").length());
                            measure.put("rawData", data);
                            measure.put("fwVersion", appState.getJsonData().getString("fwVersion"));
                            measure.put("hwVersion", appState.getJsonData().getString("hwVersion"));
                            measure.put("latitude", "");
                            measure.put("longitude", "");
                            // Records dated one month or more in the past are counted but not
                            // kept.
                            if (isRecentLogin(data)) {
                                measures.put(measure);
                            }
                            // When the last minutely record arrives, the count resets and the
                            // target moves to hourly or, with no hourly data, to FFT; with neither
                            // left, sendAllMeasuresOk is written with the three counts.
                            if (receivedCount == totalTarget) {
                                descriptionView.setText(getResources().getString(R.string.synchronize_descriptionHour));
                                if (hourlyCount == 0 && fftCount == 0) {
                                    // Each count is appended as four hex digits, high byte first,
                                    // so 300 minutely, 0 hourly and 0 FFT records add
                                    // "012c00000000".
                                    hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendAllMeasuresOk", fwVersion) + String.format("%04x%04x%04x", shortCount, hourlyCount, fftCount));
                                    writeCharacteristic.setValue(hexBytes);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                } else {
                                    totalTarget = hourlyCount != 0 ? hourlyCount : fftCount;
                                }
                                receivedCount = 0;
                            }
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            appState.reportError(synchronize.this, e.toString());
                        }
                    }
                    else if (intent.getStringExtra("getHourlyMem") != null) {
                        updateProgress();
                        JSONObject measure = new JSONObject();
                        try {
                            measure.put("type", "Measure");
                            measure.put("subtype", "hourly");
                            measure.put("deviceId", deviceId);
                            measure.put("deviceName", deviceName);

                            String data = intent.getStringExtra("getHourlyMem").substring(6, intent.getStringExtra("getHourlyMem").length());
                            measure.put("rawData", data);
                            measure.put("fwVersion", appState.getJsonData().getString("fwVersion"));
                            measure.put("hwVersion", appState.getJsonData().getString("hwVersion"));
                            measure.put("latitude", "");
                            measure.put("longitude", "");
                            if (isRecentLogin(data)) {
                                measures.put(measure);
                            }
                            // After the last hourly record the target becomes fftCount, and when
                            // that is 0 the session is closed with sendAllMeasuresOk.
                            if (receivedCount == totalTarget) {
                                descriptionView.setText(getResources().getString(R.string.synchronize_descriptionFft));
                                totalTarget = fftCount;
                                if (totalTarget == 0) {
                                    hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendAllMeasuresOk", fwVersion) + String.format("%04x%04x%04x", shortCount, hourlyCount, fftCount));
                                    writeCharacteristic.setValue(hexBytes);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                }
                                receivedCount = 0;
                            }
                        }
                        catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("getFFTMem") != null) {
                        updateProgress();
                        JSONObject measure = new JSONObject();
                        try {
                            int versionTier = appState.getVersionTier(appState.getJsonData().getString("fwVersion"));
                            // Packets are counted for every tier, but a measure is only built for
                            // tiers other than 0 to 3; FFT rawData is stored without the header
                            // removed.
                            if (versionTier != 0 && versionTier != 1 && versionTier != 2 && versionTier != 3) {
                                measure.put("type", "Measure");
                                measure.put("subtype", "advanced");
                                measure.put("deviceId", deviceId);
                                measure.put("deviceName", deviceName);
                                measure.put("rawData", intent.getStringExtra("getFFTMem"));
                                measure.put("fwVersion", appState.getJsonData().getString("fwVersion"));
                                measure.put("hwVersion", appState.getJsonData().getString("hwVersion"));
                                measure.put("latitude", "");
                                measure.put("longitude", "");
                                measures.put(measure);
                            }
                            // The end of the FFT category is checked against fftCount directly
                            // rather than totalTarget.
                            if (receivedCount == fftCount) {
                                Log.e("FIM", "FIM recieved: " + receivedCount + " numberFFT: " + fftCount);
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendAllMeasuresOk", fwVersion) + String.format("%04x%04x%04x", shortCount, hourlyCount, fftCount));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);

                            }
                        }
                        catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("rawSchedule") != null){
                        try {
                            // Reads up to twelve schedule slots of two bytes each, starting at
                            // byte 3, and stores them under "rawSchedule" as local "HH:mm" strings
                            // and under "rawScheduleUTC" as "HHmm" strings, in the object
                            // getJsonData returns. An hour byte of 0xff marks an empty slot and is
                            // skipped.
                            String rawSchedule = intent.getStringExtra("rawSchedule");
                            JSONArray rawScheduleJson = new JSONArray();
                            JSONArray rawScheduleUTCJson = new JSONArray();
                            JSONObject localTags = appState.getJsonData();
                            // Only whole hours of the zone offset are used, so a +5:30 zone shifts
                            // hours by 5.
                            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
                            byte[] fullScheduleBytes = synchronize.hexToBytes(rawSchedule);
                            for (int count = 0; count < 12; count++) {
                                String byteHour = String.format("%02x", fullScheduleBytes[3 + count * 2] & 0xff);
                                int value;
                                if (!byteHour.equals("ff")) {
                                    // The hour byte is read as decimal digits and shifted into
                                    // local time, then wrapped once into 0 to 23; for example,
                                    // 0x01 with an offset of -3 hours gives -2, then 22. A hex
                                    // digit such as 0x1a makes parseInt throw, and the outer catch
                                    // reports it without sending getTemperature.
                                    value = Integer.parseInt(byteHour) + offset / 3600000;
                                    if (value < 0) {
                                        value += 24;
                                    }
                                    if (value > 23) {
                                        value -= 24;
                                    }
                                    String localHour = String.format("%02d", value);
                                    // Minutes are copied as two hex digits without conversion, so
                                    // 0x30 stays "30".
                                    String byteMin = String.format("%02x", fullScheduleBytes[3 + count * 2 + 1] & 0xff);
                                    rawScheduleJson.put(localHour + ":" + byteMin);
                                    // UTC hour as sent by the device
                                    value = Integer.parseInt(byteHour);
                                    if (value < 0) {
                                        value += 24;
                                    }
                                    if (value > 23) {
                                        value -= 24;
                                    }
                                    byteHour = String.format("%02d", value);
                                    rawScheduleUTCJson.put(byteHour + String.format("%02x", fullScheduleBytes[3 + count * 2 + 1] & 0xff));
                                }
                            }
                            localTags.put("rawSchedule", rawScheduleJson);
                            localTags.put("rawScheduleUTC", rawScheduleUTCJson);
                            Log.d("Got rawSchedule", "rawSchedule: " + rawScheduleJson);
                            try {
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getTemperature", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                        catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("singleTemperature") != null){
                        // The temperature and ambient values are stored as sent, and the single
                        // FFT is requested next.
                        JSONObject temp = appState.getJsonData();
                        try {
                            temp.put("lastTemperature", intent.getStringExtra("singleTemperature"));
                            temp.put("lastAmbient", intent.getStringExtra("singleAmbient"));
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getSingleFFT", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                        catch (Exception e) {
                            appState.reportError(synchronize.this, e.toString());
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("rawSingleFFT") != null) {
                        try {
                            // The single FFT is stored right away as an "fft" measure and kept as
                            // "lastFFT". The skip menu item becomes visible before the
                            // getMeasuresNumber write, so that write only happens if the menu
                            // already exists.
                            MeasureStore measureStore = new MeasureStore(getBaseContext());
                            measureStore.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null,null, intent.getStringExtra("rawSingleFFT"), "fft");
                            appState.putString("lastFFT", intent.getStringExtra("rawSingleFFT"));
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMeasuresNumber", fwVersion));
                            optionsMenu.getItem(0).setVisible(true);
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            appState.reportError(synchronize.this, e.toString());
                        }
                    }
                    else if (intent.getStringExtra("rawData") != null) {
                        try {
                            // The device is told the record was received whether or not it passed
                            // the date and type check; only a valid record is stored, and an
                            // invalid one makes the next numberFFT reply end the loop.
                            if (isFftDateValid(intent.getStringExtra("rawData"))) {
                                MeasureStore measureStore = new MeasureStore(getBaseContext());
                                measureStore.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null,null, intent.getStringExtra("rawData"), "fft");
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendRecievedFft", fwVersion));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                            } else {
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendRecievedFft", fwVersion));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                            }
                            try {
                                Thread.sleep(15);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            appState.reportError(synchronize.this, e.toString());
                        }
                    }
                    else if (intent.getStringExtra("recievedFft") != null) {
                        // Each acknowledged FFT leads back to getMeasuresNumber, so the remaining
                        // counts decide whether another record is read.
                        hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMeasuresNumber", fwVersion));
                        writeCharacteristic.setValue(hexBytes);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                    }
                    else if (intent.getStringExtra("shortData") != null) {
                        // Short records follow the same rule as FFT records: a valid date is
                        // stored as "short", and the acknowledgement is written in both cases.
                        if (isShortDateValid(intent.getStringExtra("shortData"))) {
                            MeasureStore measureStore = new MeasureStore(getBaseContext());
                            measureStore.insertMeasure("Measure", deviceId, fwVersion, hwVersion, null, null, intent.getStringExtra("shortData"), "short");
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendRecievedShort", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        } else {
                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendRecievedShort", fwVersion));
                            writeCharacteristic.setValue(hexBytes);
                            bluetoothService.writeCharacteristic(writeCharacteristic);
                        }
                        try {
                            Thread.sleep(15);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    else if (intent.getStringExtra("recievedShort") != null) {
                        // Each acknowledged short record also leads back to getMeasuresNumber.
                        hexBytes = synchronize.hexToBytes(appState.getCommandCode("getMeasuresNumber", fwVersion));
                        writeCharacteristic.setValue(hexBytes);
                        bluetoothService.writeCharacteristic(writeCharacteristic);
                    }
                    else if (intent.getStringExtra("numberFFT") != null) {
                        Log.d("FFTS","FFTS: " + intent.getStringExtra("numberFFT"));
                        Log.d("Short","numberShort: " + intent.getStringExtra("numberShort"));
                        // Both counts arrive as decimal strings; a missing numberShort extra makes
                        // parseInt throw, and the outer catch reports it.
                        fftCount = Integer.parseInt(intent.getStringExtra("numberFFT"));
                        shortCount = Integer.parseInt(intent.getStringExtra("numberShort"));
                        if (expectedTotal == 0) {
                            expectedTotal = fftCount + shortCount;
                        }
                        // FFT records are read before short ones, and a failed check on the last
                        // record of that kind ends the loop at the tab screen instead of reading
                        // more. With both counts at 0 the loop also ends there.
                        if (fftCount != 0) {
                            if (fftInvalid == true) {
                                returnToTab();
                            }
                            else {
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("getFft", fwVersion));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                            }
                        }
                        else if (shortCount != 0) {
                            if (shortInvalid == true) {
                                returnToTab();
                            }
                            else {
                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("getShort", fwVersion));
                                writeCharacteristic.setValue(hexBytes);
                                bluetoothService.writeCharacteristic(writeCharacteristic);
                            }
                        }
                        else {
                            returnToTab();
                        }
                    }
                    else if (intent.getStringExtra("error") != null){
                        try {
                            // The error extra is JSON with a command code and, for command 0x0b, a
                            // component code. Each case moves the session past the failing step:
                            // 0x0b skips to the next download category or closes it, 0x11 goes on
                            // to hourly data, and 0x12 goes on to the bulk download.
                            JSONObject error = new JSONObject(intent.getStringExtra("error"));
                            int command = error.getInt("command");

                            switch (command) {
                                case 0x0b:
                                    int component = error.getInt("component");
                                    switch (component){
                                        // Skipping the failed minutely category moves straight to
                                        // hourly, or closes the download when hourlyCount is 0.
                                        case 0x05: {
                                            Log.e("error:", "MinutelyMem Error");
                                            descriptionView.setText(getResources().getString(R.string.synchronize_descriptionHour));
                                            totalTarget = hourlyCount;
                                            receivedCount = 0;
                                            if (totalTarget == 0) {
                                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendAllMeasuresOk", fwVersion) + String.format("%04x%04x%04x", shortCount, hourlyCount, fftCount));
                                                writeCharacteristic.setValue(hexBytes);
                                                bluetoothService.writeCharacteristic(writeCharacteristic);
                                            }
                                            break;
                                        }
                                        case 0x06: {
                                            Log.e("error:", "HourlyMem Error");
                                            descriptionView.setText(getResources().getString(R.string.synchronize_descriptionFft));
                                            totalTarget = fftCount;
                                            receivedCount = 0;
                                            if (totalTarget == 0) {
                                                hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendAllMeasuresOk", fwVersion) + String.format("%04x%04x%04x", shortCount, hourlyCount, fftCount));
                                                writeCharacteristic.setValue(hexBytes);
                                                bluetoothService.writeCharacteristic(writeCharacteristic);
                                            }
                                            break;
                                        }
                                        // FFT is the last category, so this error always closes
                                        // the download with sendAllMeasuresOk.
                                        case 0x07:
                                            Log.e("error:", "FFTMem Error");
                                            hexBytes = synchronize.hexToBytes(appState.getCommandCode("sendAllMeasuresOk", fwVersion) + String.format("%04x%04x%04x", shortCount, hourlyCount, fftCount));
                                            writeCharacteristic.setValue(hexBytes);
                                            bluetoothService.writeCharacteristic(writeCharacteristic);
                                            receivedCount = 0;
                                            break;
                                    }
                                    break;
                                case 0x11:
                                    Log.e("error:", "minutely not found");
                                    hexBytes = synchronize.hexToBytes(appState.getCommandCode("getHourly", fwVersion));
                                    writeCharacteristic.setValue(hexBytes);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                    break;
                                case 0x12:
                                    Log.e("error:", "hourly not found");
                                    hexBytes = synchronize.hexToBytes(appState.getCommandCode("getAllMeasures", fwVersion));
                                    writeCharacteristic.setValue(hexBytes);
                                    bluetoothService.writeCharacteristic(writeCharacteristic);
                                    break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else if ("NOTIFICATIONS_AVAILABLE".equals(action)) {
                    try {
                        // The 300 ms pause on the main thread comes between enabling notifications
                        // and the first command; requestFwVersion starts the exchange.
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    progressView.setText(getString(R.string.synchronize_initializing));
                    requestFwVersion();
                } else if ("PACKAGE_RECIEVED".equals(action)) {
                    // Each of these broadcasts counts as one more received packet in the progress
                    // display.
                    updateProgress();
                }
            } catch (Exception e) {
                appState.reportError(synchronize.this, e.getLocalizedMessage());
            }
        }
    };

    /**
     * Closes the connection and opens the connect activity; nothing happens if the service is not
     * bound, and the activity itself is not finished here.
     */
    @Override
    public void onBackPressed() {
        try {
            if (bluetoothService != null) {
                bluetoothService.disconnect();
                bluetoothService.closeGatt();LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                Intent intent = new Intent(synchronize.this, connect.class);
                startActivity(intent);
            }
        } catch (Exception e) {
            Log.e("Exception", "Exception: " + e.getMessage());
        }
    }

    /**
     * Loads the device name and address from the app JSON, prepares the donut view in the
     * connecting state, and binds the bluetooth service; the connection itself starts in
     * onServiceConnected or in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.synchronize);
        getSupportActionBar().setElevation(0);
        appState = ((global_variables) getApplication());
        // The API and uploader singletons are set up with this context before any call in this
        // screen uses them.
        API.initialize(this);
        fftInvalid = false;
        shortInvalid = false;
        descriptionView = findViewById(R.id.downloadDetailsLabel);
        progressView = findViewById(R.id.donut_progress);
        progressView.setDonut_progress("0");
        progressView.setText(getString(R.string.synchronize_connecting));
        JSONObject localTags = appState.getJsonData();
        try {
            deviceName = localTags.getString("deviceName");
            deviceAddress = localTags.getString("deviceAddress");
        } catch (Exception e){
            e.printStackTrace();
        }
        BluetoothManager mBluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = mBluetoothManager.getAdapter();
        new Handler();
        WegnologyUploader.getInstance(this);
        Intent intent = new Intent(this, bluetooth.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * Keeps the menu for the rawSingleFFT branch, which makes the first item visible; it starts
     * hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        getMenuInflater().inflate(R.menu.synchronize_menu, menu);
        menu.getItem(0).setVisible(false);
        return true;
    }

    /**
     * Disconnects, closes GATT and unbinds only while the service is still bound, since onPause
     * may already have done all of this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(scanCallback);
            unbindService(serviceConnection);
        }
    }

    /**
     * The home button behaves like back, and the skip item leaves for the tab screen the same way
     * returnToTab does; the method returns false in every case except home.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.skipsync) {
            try {
                WegnologyUploader.getInstance().checkVersionAndSend();
                appState.setBluetoothDevice(bluetoothService);
                LocalBroadcastManager.getInstance(synchronize.this).unregisterReceiver(gattReceiver);
                Intent intent = new Intent(this, tab.class);
                intent.putExtra("deviceName", deviceName);
                startActivity(intent);
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Stops every part of the session when the screen leaves the foreground: the receiver is
     * removed, the waiting timer cancelled, and the link closed and unbound, with needsRebind set
     * so onResume binds again.
     */
    @Override
    public void onPause(){
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(gattReceiver);
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
        if (bluetoothService != null) {
            bluetoothService.disconnect();
            bluetoothService.closeGatt();
            bluetoothService = null;
            bluetoothAdapter.stopLeScan(scanCallback);
            unbindService(serviceConnection);
            needsRebind = true;
        }
    }

    /**
     * Restarts the session when the screen is shown. In mode 1 it starts the waiting animation and
     * a scan; otherwise it connects directly if the service is already bound. The receiver is
     * registered before any rebind or connect so no reply is missed. A failed JSON read stops the
     * remaining steps, and the exception is only printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            if (appState.getJsonData().getString("mode").equals("1")) {
                descriptionView.setText(getResources().getString(R.string.synchronize_description_gateway));
                createProgressTimer();
                // A new Timer is created because onPause cancels the previous one, and a cancelled
                // Timer cannot schedule tasks again.
                scanTimer = new Timer();
                scanTimer.schedule(progressTask, 1000, 1000);
            }
            LocalBroadcastManager.getInstance(this).registerReceiver(gattReceiver, makeGattUpdateIntentFilter());
            // After a pause the service is bound again, and onServiceConnected makes the
            // connection, since bluetoothService is still null at this point.
            if (needsRebind) {
                needsRebind = false;
                bindService(new Intent(this, bluetooth.class), serviceConnection, BIND_AUTO_CREATE);
            }
            if (appState.getJsonData().getInt("mode") != 1){
                if (bluetoothService != null) {
                    final boolean result = bluetoothService.connect(deviceAddress);
                    Log.d("connection", "Connect request result=" + result);
                }
            }
            else {
                // scanning must be true before the scan starts, because the scan callback ignores
                // every result while it is false.
                scanning = true;
                bluetoothAdapter.startLeScan(scanCallback);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }
}
