package net.pelmevia.iot.app.libraries;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application object. Screens hand their state to each other through the JSON store jsonData
 * (getJsonData / putString / putObject ...), and report problems through the dialogs below.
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
        Log.e(context.getClass().getSimpleName(), message);
    }
}
