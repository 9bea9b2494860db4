package net.pelmevia.iot.app.libraries;

import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import net.pelmevia.iot.app.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * The application object. Screens hand their state to each other through the JSON store jsonData
 * (getJsonData / putString / putObject ..., also reached under the names getData, getDeviceInfo,
 * getConfigJSON, getVariables, getParameters and getSelectedDevice), and report problems through
 * the dialogs below. It also holds the bound Bluetooth service, the sensor command tables
 * (res/raw/commands.json), the handshake and the catalogues of res/raw/catalogues.json.
 */
public class global_variables extends Application {
    /** State handed between screens; a new flow starts it again with setJsonData. */
    JSONObject jsonData = new JSONObject();

    public JSONObject getJsonData() {
        return jsonData;
    }

    public void setJsonData(JSONObject data) {
        jsonData = data;
    }

    public void putString(String key, String value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putObject(String key, JSONObject value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putArray(String key, JSONArray value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putJson(String key, JSONObject value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putJsonArray(String key, JSONArray value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putData(String key, JSONObject value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putValue(String key, String value) throws JSONException {
        jsonData.put(key, value);
    }

    public void setVariable(String key, JSONObject value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putObjectParameter(String key, JSONObject value) throws JSONException {
        jsonData.put(key, value);
    }

    public void putArrayParameter(String key, JSONArray value) throws JSONException {
        jsonData.put(key, value);
    }

    public JSONObject getData() {
        return jsonData;
    }

    public JSONObject getDeviceInfo() {
        return jsonData;
    }

    public JSONObject getConfigJSON() {
        return jsonData;
    }

    public JSONObject getVariables() {
        return jsonData;
    }

    public JSONObject getParameters() {
        return jsonData;
    }

    public JSONObject getSelectedDevice() {
        return jsonData;
    }

    /** Cloud devices listed by the replace screen; nothing in the app fills it. */
    JSONArray arrayData = new JSONArray();

    public JSONArray getArrayData() {
        return arrayData;
    }

    /** The measuring start times sent to first-generation sensors. */
    ArrayList<String> stringList = new ArrayList<>();

    public ArrayList<String> getStringList() {
        return stringList;
    }

    public void setStringList(ArrayList<String> list) {
        stringList = list;
    }

    public void removeJsonKey(String key) {
        jsonData.remove(key);
    }

    public void removeKey(String key) {
        jsonData.remove(key);
    }

    /** An alert with the message and an OK button that only closes it. */
    public void showErrorDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public void showError(Context context, String message) {
        showErrorDialog(context, message);
    }

    public void showAlert(Context context, String message) {
        showErrorDialog(context, message);
    }

    public void showMessage(Context context, String message) {
        showErrorDialog(context, message);
    }

    public void showException(Context context, String message) {
        showErrorDialog(context, message);
    }

    public void showExceptionDialog(Context context, String message) {
        showErrorDialog(context, message);
    }

    /** Logs an exception caught by a screen, under the screen's name; the user is not shown it. */
    public void reportError(Context context, String message) {
        // A screen that was left before its answer came passes no context.
        Log.e(context == null ? "global_variables" : context.getClass().getSimpleName(), message);
    }

    /** The bound Bluetooth service, handed from the screen that connected to the next one. */
    bluetooth bluetoothService;
    BluetoothGattCharacteristic writeCharacteristic;
    BluetoothGattCharacteristic notifyCharacteristic;

    public void setBluetoothDevice(bluetooth service) {
        bluetoothService = service;
    }

    public bluetooth getBluetoothDevice() {
        return bluetoothService;
    }

    public void setBluetoothService(bluetooth service) {
        bluetoothService = service;
    }

    public bluetooth getBluetoothService() {
        return bluetoothService;
    }

    /** Keeps the characteristic the commands are written to, found during service discovery. */
    public void handleCharacteristic(BluetoothGattCharacteristic characteristic) {
        writeCharacteristic = characteristic;
    }

    public void setWriteCharacteristic(BluetoothGattCharacteristic characteristic) {
        writeCharacteristic = characteristic;
    }

    /** Keeps the characteristic the sensor answers on. */
    public void handleCharacteristicWrite(BluetoothGattCharacteristic characteristic) {
        notifyCharacteristic = characteristic;
    }

    public void setNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        notifyCharacteristic = characteristic;
    }

    public void setNotificationCharacteristic(BluetoothGattCharacteristic characteristic) {
        notifyCharacteristic = characteristic;
    }

    /** Reads a JSON file of res/raw. */
    JSONObject readRaw(int id) {
        try (Scanner scanner = new Scanner(getResources().openRawResource(id), "UTF-8")) {
            return new JSONObject(scanner.useDelimiter("\\A").next());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject commands;

    /**
     * The command tables, per sensor type: command name -> hex text of the frame head (code byte,
     * then the 2-byte big-endian data length, or only its high byte where the caller appends
     * the low one), with one entry per firmware tier where the sensor's answer depends on it.
     */
    JSONObject commands() {
        if (commands == null)
            commands = readRaw(R.raw.commands);
        return commands;
    }

    String command(String type, String name, String fwVersion) {
        Object code = commands().optJSONObject(type).opt(name);
        return code instanceof JSONArray ? ((JSONArray) code).optString(getVersionTier(fwVersion)) : (String) code;
    }

    /** MCS001 (motor scan) commands. */
    public String getCommandCode(String name, String fwVersion) {
        return command("MCS001", name, fwVersion);
    }

    public String getMcs001Command(String name, String fwVersion) {
        return command("MCS001", name, fwVersion);
    }

    /** MCS002 (generic sensor) commands. */
    public String getShortCommandCode(String name, String fwVersion) {
        return command("MCS002", name, fwVersion);
    }

    public String getCommand(String name, String fwVersion) {
        return command("MCS002", name, fwVersion);
    }

    /** MCS005 (gearbox) commands, used for every other first-generation type. */
    public String getGearboxCommandCode(String name, String fwVersion) {
        return command("MCS005", name, fwVersion);
    }

    /** Compares dotted versions part by part as numbers ("1.10" is newer than "1.9"); -1, 0 or 1. */
    static int compareVersions(String version, String other) {
        String[] a = version.split("\\."), b = other.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && !a[i].isEmpty() ? Integer.parseInt(a[i].replaceAll("\\D", "0")) : 0;
            int y = i < b.length && !b[i].isEmpty() ? Integer.parseInt(b[i].replaceAll("\\D", "0")) : 0;
            if (x != y)
                return x < y ? -1 : 1;
        }
        return 0;
    }

    /**
     * The first-generation frame model a firmware speaks: 0 the first releases (no handshake),
     * 1 and 2 the older models (device id as a number, then as hex), 3 the newest model. The
     * versions each tier starts at are the "tiers" of res/raw/commands.json.
     */
    public int getVersionTier(String fwVersion) {
        JSONArray tiers = commands().optJSONArray("tiers");
        int tier = 0;
        while (tier < tiers.length() && compareVersions(fwVersion, tiers.optString(tier)) >= 0)
            tier++;
        return tier;
    }

    /** First-generation firmware this app can talk to: older than 2.1. */
    public boolean isOlderThan21(String fwVersion) {
        return compareVersions(fwVersion, "2.1") < 0;
    }

    public boolean isFirmwareCompatible(String fwVersion) {
        return isOlderThan21(fwVersion);
    }

    /** Generic and gearbox firmware this app can install: older than 1.0. */
    public boolean isOlderThan10(String fwVersion) {
        return compareVersions(fwVersion, "1.0") < 0;
    }

    /** The Bluetooth handshake key: a setting that ships empty. */
    public String getNativeValue() {
        return getSharedPreferences("User", Context.MODE_PRIVATE).getString("handshakeKey", "");
    }

    public String getTokenKey() {
        return getNativeValue();
    }

    public String getTokenPrefix() {
        return getNativeValue();
    }

    /** Lower-case hex MD5 of the text: the answer to the sensor's random token. */
    public String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public String encodeToken(String text) {
        return md5Hex(text);
    }

    public String computeToken(String text) {
        return md5Hex(text);
    }

    public String generateToken(String text) {
        return md5Hex(text);
    }

    public String encryptToken(String text) {
        return md5Hex(text);
    }

    /** True while the cloud session of the last log-in is there: the callers then send their request. */
    public boolean checkTokenExpired(Context context) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).contains("Token")
                && context.getSharedPreferences("User", Context.MODE_PRIVATE).contains("LastDate");
    }

    /** The user's role, a setting ("admin" or "support"; empty for everybody else). */
    public boolean isAdminUser(Context context) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("role", "").equals("admin");
    }

    public boolean isSupportUser(Context context) {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("role", "").equals("support");
    }

    public boolean isOnline(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public boolean isInternetAvailable(Context context) {
        return isOnline(context);
    }

    /** Bearing names of the NSK catalogue, "NSK_" + code. */
    public JSONArray getBearingList() {
        return readRaw(R.raw.catalogues).optJSONArray("bearings");
    }

    /** Bearing codes of every manufacturer, "MAKER_" + code. */
    public JSONArray getNskCodes() {
        return readRaw(R.raw.catalogues).optJSONArray("bearingCodes");
    }

    /** Motor frames: code (the number the sensor stores), description, frame. */
    public JSONArray getMotorCodes() {
        return readRaw(R.raw.catalogues).optJSONArray("motors");
    }

    /** The motor frame whose field has the value; an empty record when there is none. */
    public JSONObject findMotorRecord(String field, String value) {
        JSONArray motors = getMotorCodes();
        for (int i = 0; i < motors.length(); i++)
            if (motors.optJSONObject(i).optString(field).equals(value))
                return motors.optJSONObject(i);
        return new JSONObject();
    }

    /** Winding temperature factors per frame, frequency and polarity (JSON array text). */
    public String getMotorPerformanceTable() {
        return readRaw(R.raw.catalogues).optJSONArray("motorPerformance").toString();
    }

    /** Temperature rise per line, frame and poles (JSON object text). */
    public String getTemperatureTable() {
        return readRaw(R.raw.catalogues).optJSONObject("temperature").toString();
    }
}
