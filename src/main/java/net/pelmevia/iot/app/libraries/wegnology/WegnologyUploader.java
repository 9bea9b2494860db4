/*
 * Uploads measurements kept in the local MeasureStore over MQTT, one measure type at a time,
 * turning each stored hex record into JSON before it is published. A run starts at
 * checkVersionAndSend, which asks the API for the required app version. sendNext then picks the
 * first stored row, prepareSend obtains or reuses the phone's registration and access keys, and
 * connect opens the session. Every MQTT result arrives at onSuccess or onFailure and is routed by
 * the shared state field. After a connect, DeviceLoadTask publishes one message per device of the
 * current type; once all publishes succeed, UploadTask deletes the sent rows and either continues
 * or disconnects. The flags sending, ready and skipNext, shared by all these callbacks, decide
 * whether a disconnect ends the run or restarts it through sendNext, and progress reaches the
 * caller only as integer codes on StatusListener.
 */
package net.pelmevia.iot.app.libraries.wegnology;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttToken;

import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.database.MeasureStore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passed as the MqttListener to every connect, publish and disconnect call made through the static
 * client, so all three outcomes arrive at the same onSuccess and onFailure pair and are told apart
 * only by the state field.
 */
public class WegnologyUploader implements MqttListener {
    /**
     * Static and replaced on every getInstance(Context) call; connect, sendData and disconnect all
     * go through these two, so that method has to run before any upload begins.
     */
    private static MqttManager settings;
    private static MqttConnector client;

    /**
     * True when the next connect must open a new session. UploadTask sets it to false when more
     * rows remain, and connect then skips client.connect and starts DeviceLoadTask on the session
     * already open; failures and the final disconnect set it back to true.
     */
    private boolean ready = true;
    /**
     * Which MQTT call the next callback answers: 0 for connect, 1 for publish, 2 for disconnect.
     * It is assigned as each call is started, so a callback goes to the handler of the most
     * recently started call.
     */
    private int state = 0;
    /**
     * When true, the next successful disconnect clears it and ends the run instead of calling
     * sendNext. It is set when a device lookup fails and when checkVersionAndSend is called while
     * a run is active.
     */
    boolean skipNext = false;
    /**
     * Publish successes since DeviceLoadTask last reset it; onPublishSuccess starts UploadTask
     * once it reaches deviceCount.
     */
    int sentCount = 0;
    private String currentDeviceId;
    /**
     * Measure type of the row the store returns first, read by DeviceLoadTask from column 8. It
     * picks the query and payload builder in sendData and the delete method in UploadTask; a value
     * with no builder publishes an empty message.
     */
    String type = "";
    /**
     * Column 5 of that same row, used verbatim as the time field of every waveForm payload.
     */
    String lastDate = "";
    /**
     * Keeps two runs from overlapping: checkVersionAndSend starts one only when this is false, and
     * the paths that end a run set it back to false.
     */
    boolean sending = false;
    Context context;
    public static WegnologyUploader instance;
    /**
     * Receives integer status codes. Some calls check it for null first; the others sit inside
     * try/catch blocks, so with no listener set the resulting exception is only printed.
     */
    StatusListener listener;
    /**
     * Objects pairing a local device id with the remote id returned by findDeviceInAnyPlant,
     * filled by sendDevice. connect replaces it with an empty array whenever it opens a new
     * session, so remote ids are looked up once per session.
     */
    JSONArray deviceMap;
    /**
     * Ids of every device with the current type, loaded by DeviceLoadTask; UploadTask deletes rows
     * for exactly these ids.
     */
    JSONArray deviceIds;
    /**
     * Length of deviceIds at load time, the number of publish successes that triggers UploadTask.
     */
    int deviceCount;

    /**
     * Codes sent by this class: 10 when the version request returns an unexpected status or no
     * rows remain; 11 when a login or registration request fails or a device lookup gets 401; 99
     * with the exception message when registration handling throws; 100 with the current device id
     * after a connect or publish failure or with blank stored keys; 101 with the device id when a
     * lookup fails otherwise; 150 when the app is older than required; 200 with the measure type
     * after each publish.
     */
    public interface StatusListener {
        void onStatus(int s, String deviceID);
    }

    public WegnologyUploader(Context context) {
        this.context = context;
    }

    /**
     * Returns the instance set up by getInstance(Context); throws IllegalStateException if that
     * has not been called yet.
     */
    public static synchronized WegnologyUploader getInstance() {
        WegnologyUploader current = WegnologyUploader.instance;
        if (current == null) {
            throw new IllegalStateException(API.class.getSimpleName()
                    + " is not initialized, call getInstance(...) first");
        }
        return current;
    }

    /**
     * Creates the shared instance only on the first call, so it keeps the first context it was
     * given, but the static client and settings are refreshed from the given context on every
     * call.
     */
    public static WegnologyUploader getInstance(Context context) {
        if (instance == null) {
            instance = new WegnologyUploader(context);
        }
        client = MqttConnector.getInstance(context);
        settings = MqttManager.getInstance(context);
        return instance;
    }

    /**
     * Starts a run by checking the required app version with the API before anything is sent. A
     * call made while sending is true does not start a second run: it sets skipNext, clears
     * sending and disconnects, so the next successful disconnect ends the current run instead of
     * calling sendNext.
     */
    public void checkVersionAndSend() {
        try {

            if (!sending) {
                sending = true;

                // The API's answer arrives in this callback; sending stays true until one of the
                // branches below clears it or hands over to sendNext.
                API.getInstance2().getMobileAndroidInfo(new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject jsonObject) {

                        try {
                            // Status 200 compares versions, 401 logs in again and retries, and any
                            // other status reports 10 and ends the run without connecting.
                            int responseStatus = jsonObject.getInt("statusCode");
                            if (responseStatus == 200) {

                                JSONObject data = jsonObject.getJSONObject("data");
                                String r = data.getString("version");
                                String version;

                                // Installed version name from the package manager; a failed lookup
                                // lands in the catch at the end of this callback.
                                version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

                                Log.e("result", "r: " + r);
                                // Example: installed 1.2 against required 1.10 compares 2 with 10,
                                // so the app counts as older and the run stops with code 150;
                                // equal versions go on to send.
                                if (!isVersionOlder(version, r)) {
                                    sendNext();
                                } else {
                                    sending = false;
                                    try {
                                        listener.onStatus(150, "");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                            } else if (responseStatus == 401) {
                                // On 401 the stored email and password are sent to login; on
                                // success the token is saved together with the same credentials
                                // and a timestamp before the whole check starts again.
                                SharedPreferences sharedPreferences = context.getSharedPreferences("User", 0);
                                String u = sharedPreferences.getString("User", "");
                                String s = sharedPreferences.getString("Password", "");
                                JSONObject j = new JSONObject();
                                j.put("email", u);
                                j.put("password", s);
                                API.getInstance2().login(j, new API.ResponseCallback<JSONObject>() {
                                    @Override
                                    public void onResult(JSONObject jsonObject) {
                                        try {
                                            int x = jsonObject.getInt("statusCode");
                                            if (x == 200) {
                                                String authToken = jsonObject.getJSONObject("data").getJSONObject("result").getString("authToken");
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("Token", authToken);
                                                editor.putString("User", u);
                                                editor.putString("Password", s);
                                                // The timestamp uses a two-digit year pattern and
                                                // the default locale and time zone.
                                                editor.putString("LastDate", new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date()));
                                                editor.apply();
                                                // sending must be false before the recursive call,
                                                // because checkVersionAndSend treats true as a run
                                                // already in progress and would stop instead of
                                                // retrying.
                                                sending = false;
                                                checkVersionAndSend();
                                            } else {
                                                sending = false;
                                                try {
                                                    listener.onStatus(11, "");
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            // A malformed login response clears sending but
                                            // reports nothing to the listener.
                                            sending = false;
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            } else {
                                // Any other status clears sending and reports 10; no connection is
                                // made.
                                sending = false;
                                try {
                                    listener.onStatus(10, "");
                                } catch (Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            // Any other failure while handling the response, such as a missing
                            // key, an unparseable version part or a failed package lookup, skips
                            // the version check and goes straight to sendNext.
                            e.printStackTrace();
                            sendNext();
                        }

                    }
                });
            } else {
                Log.e("SENDING", "ALREADY SENDING");
                skipNext = true;
                sending = false;
                disconnect();
            }
        } catch (Exception e) {
            // A failure before the request is made also falls back to sendNext.
            e.printStackTrace();
            sendNext();
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right, treating missing trailing parts as
     * zero, and returns true only when currentVersion is strictly lower. Examples: 2.1 against
     * 2.1.0 is false, 2.1 against 2.1.3 is true, 3.0.1 against 3 is false. A part that is not a
     * plain integer, such as the 0-beta of 1.0-beta, throws NumberFormatException.
     */
    public boolean isVersionOlder(String currentVersion, String targetVersion) {
        Log.d("currentVersion: ", currentVersion);

        String[] currentVersionParts = currentVersion.split("\\.");
        String[] targetVersionParts = targetVersion.split("\\.");

        for (int i = 0; i < currentVersionParts.length || i < targetVersionParts.length; i++) {
            if (i < currentVersionParts.length && i < targetVersionParts.length) {
                int currentVersionPart = Integer.parseInt(currentVersionParts[i]);
                int targetVersionPart = Integer.parseInt(targetVersionParts[i]);

                if (currentVersionPart < targetVersionPart) {
                    return true;
                } else if (currentVersionPart > targetVersionPart) {
                    return false;
                }
            } else if (i < currentVersionParts.length) {
                // Only currentVersion has this part, so any non-zero value makes it the newer one.
                if (Integer.parseInt(currentVersionParts[i]) != 0) {
                    return false;
                }
            } else if (i < targetVersionParts.length) {
                // Only targetVersion has this part, so any non-zero value makes the current
                // version older.
                if (Integer.parseInt(targetVersionParts[i]) != 0) {
                    return true;
                }
            }
        }

        // Every part is equal, or zero past the end of the shorter version.
        return false;
    }

    public void setListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * The cursor must already be on a measure row: connect reads column 2 from it, and when
     * registration is needed that read happens later in the API callback, so the cursor has to
     * stay open until then.
     */
    public void sendFromCursor(Cursor cursor) {
        context.getSharedPreferences("User", 0);

        prepareSend(cursor);

    }

    /**
     * Builds one message from the stored rows of the current type for one device and publishes it.
     * mobileId is the local device id used for the database query, while deviceId is the remote id
     * the message is published under. A JSONException from a row parser leaves the method before
     * publish, so no publish callback arrives for that device.
     */
    public void sendData(String deviceId, String mobileId) throws UnsupportedEncodingException, JSONException {
        System.out.println("send");
        System.out.println(type);
        // Set before building so that the publish outcome is routed to onPublishSuccess or
        // onPublishFailure.
        state = 1;

        MeasureStore database = new MeasureStore(context);
        JSONArray rawData = new JSONArray();

        // These three type groups match the ones UploadTask uses to choose deleteOldest50Measures,
        // deleteOldest5Measures or deleteOldestMeasure, so a type added here has to be added there
        // in the same group.
        if (type.equals("minutely") || type.equals("minutely2") || type.equals("generic") ||type.equals("hourlyGearbox")) {
            rawData = database.getRawData50(mobileId, type);
        } else if (type.equals("hourly") || type.equals("globalV2")) {
            rawData = database.getRawData5(mobileId, type);
        } else {
            rawData = database.getRawData1(mobileId, type);
        }

        // Stays empty for a type with no branch and when building fails; the empty string is still
        // published.
        String send = "";

        // fftV2 joins the stored rows with commas (rows ab and cd give ab,cd), adds column 3 of
        // the getAllMeasures cursor as fwVersion, and sends that object Base64-encoded under
        // data.vibWaveformRaw, with waveformSmartphone set to the string 1.
        if (type.equals("fftV2")) {

            System.out.println("fftV2");

            try {

                // throws when there is no stored data
                rawData.getString(0);
                String values = "";
                for (int i = 0; i < rawData.length(); i++) {
                    if (i == 0) {
                        values = rawData.getString(i);
                    } else {
                        values += ("," + rawData.getString(i));
                    }

                }
                Cursor measures = database.getAllMeasures();
                String va =  measures.getString(3);
                measures.close();
                JSONObject jsonObject = new JSONObject();
                JSONObject json = new JSONObject();
                JSONObject j = new JSONObject();
                jsonObject.put("value", values);
                jsonObject.put("fwVersion", va);
                j.put("vibWaveformRaw", Base64.encodeToString(jsonObject.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
                j.put("waveformSmartphone", "1");
                json.put("data", j);
                send = json.toString();

            } catch (JSONException e) {
                // With no stored rows the probe on index 0 throws and the message becomes the
                // empty string.
                e.printStackTrace();
                send = "";
            }
        }



        // globalV2 builds the same comma-joined value and fwVersion object as fftV2 but sends it
        // under data.globalMeasurements with no marker field; its rows come from the same query as
        // hourly.
        if (type.equals("globalV2")) {
            try {

                // throws when there is no stored data
                rawData.getString(0);
                String values = "";
                for (int i = 0; i < rawData.length(); i++) {
                    if (i == 0) {
                        values = rawData.getString(i);
                    } else {
                        values += ("," + rawData.getString(i));
                    }

                }

                Cursor measures = database.getAllMeasures();
                String va =  measures.getString(3);
                measures.close();
                JSONObject jsonObject = new JSONObject();
                JSONObject json = new JSONObject();
                JSONObject j = new JSONObject();
                jsonObject.put("value", values);
                jsonObject.put("fwVersion", va);

                j.put("globalMeasurements", Base64.encodeToString(jsonObject.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));

                json.put("data", j);
                send = json.toString();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }



        // The bulk types (minutely, minutely2, hourly, generic, hourlyGearbox) wrap a Base64 array
        // under data.<key>. The advanced and waveForm types publish the plain JSON array. A type
        // with no branch here publishes an empty string.
        if (type.equals("minutely2") || type.equals("minutely")) {
            // minutely rows are decoded by parseLoadMinutePayload and minutely2 rows by
            // parseMinutePayload; the array of results is Base64-encoded under data.bulkMinute.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(type.equals("minutely") ? parseLoadMinutePayload(rawData.getString(i)) : parseMinutePayload(rawData.getString(i)));
            }
            try {
                String v = Base64.encodeToString(a.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                JSONObject j = new JSONObject();
                j.put("bulkMinute", v);
                JSONObject json = new JSONObject();
                json.put("data", j);

                send = json.toString();
                Log.e("envio", "enviominute : "+send+" packages:"+a);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("hourly")) {
            // hourly rows go through parseHourlyPayload and the array is sent under data.bulkHour.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseHourlyPayload(rawData.getString(i)));
            }
            try {
                String v = Base64.encodeToString(a.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                JSONObject j = new JSONObject();
                j.put("bulkHour", v);
                JSONObject json = new JSONObject();
                json.put("data", j);

                send = json.toString();
                Log.e("envio", "enviohour : "+send);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("advanced")) {
            // Each advanced row is one FFT record, decoded by parseFftPayload; the array is
            // published as plain JSON text.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseFftPayload(rawData.getString(i)));
            }
            send = a.toString();
        } else if (type.equals("generic")) {
            // generic rows go through parseGenericPayload and the array is sent under
            // data.bulkGeneric.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseGenericPayload(rawData.getString(i)));
            }
            try {
                String v = Base64.encodeToString(a.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                JSONObject j = new JSONObject();
                j.put("bulkGeneric", v);
                JSONObject json = new JSONObject();
                json.put("data", j);
                send = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (type.equals("advancedGearbox")) {
            // advancedGearbox uses parseFftGearbox, which throws instead of returning null, so one
            // unreadable record ends sendData without a publish.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseFftGearbox(rawData.getString(i)));
            }
            send = a.toString();
        } else if (type.equals("advancedGeneric")) {
            // advancedGeneric uses parseFftGeneric, which catches every exception and returns null
            // for a record it cannot decode.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseFftGeneric(rawData.getString(i)));
            }
            send = a.toString();

        } else if (type.equals("hourlyGearbox")) {
            // hourlyGearbox rows go through parseGearboxPayload and the array is sent under
            // data.bulkGearbox.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseGearboxPayload(rawData.getString(i)));
            }
            try {
                String v = Base64.encodeToString(a.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
                JSONObject j = new JSONObject();
                j.put("bulkGearbox", v);
                JSONObject json = new JSONObject();
                json.put("data", j);

                send = json.toString();
                Log.e("envio", "enviohour : "+send);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (type.equals("waveForm")) {
            // waveForm rows go through parseWaveformPayload; each result takes its time from
            // lastDate rather than from the record.
            JSONArray a = new JSONArray();
            for (int i = 0; i < rawData.length(); i++) {

                a.put(parseWaveformPayload(rawData.getString(i)));
            }
            send = a.toString();
        }


        System.out.println("Wegnology id: " + deviceId);
        // Published under the remote id; the outcome comes back through this listener as a state 1
        // callback.
        WegnologyUploader.client.publish(null, send, 1, false, this, "wegnology", deviceId);
    }

    //On Connection success, sends all devices
    private void onConnectSuccess() {
        Log.d("Connect", "Success connected");

        // DeviceLoadTask reads the current type and sends to every device of that type inside
        // doInBackground, on a background thread.
        DeviceLoadTask task = new DeviceLoadTask();
        task.execute();
    }

    /**
     * Resets ready and sending, reports 100 with the last device id recorded, and disconnects.
     * skipNext is not changed here, so unless it is already set, the successful disconnect calls
     * sendNext and the run retries from the first stored row.
     */
    private void onConnectFailure(Throwable exception) {
        Log.e("Connect", "Fail connection: ", exception);
        ready = true;
        sending = false;
        try {
            if (listener != null)
                listener.onStatus(100, currentDeviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnect();
    }

    /**
     * Ends the run when skipNext is set, clearing it for the next run; otherwise sendNext
     * continues with the rows that remain, opening a new session since ready is true.
     */
    private void onDisconnectSuccess() {
        Log.d("Disconnect", "Success disconnected");
        ready = true;
        sending = false;
        if (skipNext) {
            skipNext = false;
        } else {
            sendNext();
        }
    }

    /**
     * Tries the disconnect again; state is still 2, so each further failure comes back here and
     * repeats the call.
     */
    private void onDisconnectFailure(Throwable exception) {
        Log.e("Disconnect", "Fail disconnect");
        Log.e("Disconnect", "Fail disconnect: ", exception.getCause());
        sending = false;
        disconnect();
    }

    /**
     * Counts this publish; when every device of the current type has been published, for example
     * the third success with deviceCount 3, UploadTask deletes the sent rows. A listener, if set,
     * then gets 200 with the measure type of the row the store returns first, not a device id.
     */
    private void onPublishSuccess() {
        Log.d("Publish", "Success published");
        sentCount++;
        if (sentCount >= deviceCount) {
            UploadTask uploadTask = new UploadTask();
            uploadTask.execute();
        }
        if (listener != null) {
            MeasureStore database = new MeasureStore(context);
            Cursor cursor = database.getAllMeasures();
            cursor.moveToFirst();
            String measureType = cursor.getString(8);
            cursor.close();
            try {
                listener.onStatus(200, measureType);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Same recovery as a connect failure: report 100, reset ready and sending and disconnect,
     * after which sendNext retries unless skipNext is already set.
     */
    private void onPublishFailure(Throwable exception) {
        ready = true;
        sending = false;
        try {
            if (listener != null)
                listener.onStatus(100, currentDeviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        disconnect();
    }

    /**
     * Routes by state; publish handling is wrapped because it reads the database and starts a
     * task, and an exception there is only printed.
     */
    @Override
    public void onSuccess(IMqttToken token) {
        switch (state) {
            case 0:
                onConnectSuccess();
                break;
            case 1:
                try {
                    onPublishSuccess();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                onDisconnectSuccess();
                break;
            default:
                break;
        }
    }

    /**
     * Routes failures by state the same way; any other state value is ignored.
     */
    @Override
    public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
        Log.e("MQTTonFailure", "" + exception.getLocalizedMessage());

        switch (state) {
            case 0:
                try {
                    onConnectFailure(exception);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 1:
                try {
                    onPublishFailure(exception);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                onDisconnectFailure(exception);
                break;
            default:

        }
    }

    /**
     * Opens a session for the device in column 2 of the cursor with the given credentials, or,
     * when ready is false, reuses the open session and goes straight to DeviceLoadTask. A new
     * session also empties deviceMap, so remote ids are looked up again. In the reuse case state
     * stays 0 until sendData sets it to 1.
     */
    public void connect(Cursor cursor, String mobileId, String accessKey, String accessSecret) {
        state = 0;
        currentDeviceId = cursor.getString(2);
        if (ready) {
            deviceMap = new JSONArray();
            client.connect(settings, this, cursor.getString(2), "MCS002", accessKey, accessSecret, mobileId);
        } else {
            try {
                DeviceLoadTask task = new DeviceLoadTask();
                task.execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Runs the device fan-out: reads the type and date of the row the store returns first, loads
     * the ids of every device with that type, resets sentCount, and calls sendDevice for each id
     * in order. deviceCount is set before any send because onPublishSuccess compares against it.
     */
    @SuppressLint("StaticFieldLeak")
    private class DeviceLoadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                MeasureStore database = new MeasureStore(context);
                Cursor cursor = database.getAllMeasures();

                type = cursor.getString(8);
                lastDate = cursor.getString(5);
                cursor.close();

                deviceIds = database.getDeviceIdsBySubtype(type);
                deviceCount = deviceIds.length();
                sentCount = 0;
                Log.e("device", "devices: " + deviceIds);
                // One try covers the whole loop, so an exception for one device skips the devices
                // after it; currentDeviceId ends as the last id attempted.
                for (int i = 0; i < deviceIds.length(); i++) {
                    currentDeviceId = deviceIds.getString(i);

                    sendDevice(currentDeviceId);
                }



            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }


    }

    // Converts a hex string into its bytes, two characters per byte
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of characters becomes one byte, high digit first: 0aFF gives 0x0A then 0xFF.
        // An odd-length string throws StringIndexOutOfBoundsException on its last character.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Builds one FFT message from a record of at least 6209 bytes: three axes of 1024
     * little-endian unsigned 16-bit values at 3..2050, 2051..4098 and 4099..6146, a date at
     * 6147..6151, a 32-bit little-endian maximum frequency in hundredths at 6204..6207 and a range
     * code at 6208. Only JSON and encoding errors are caught, returning null; a shorter record
     * throws ArrayIndexOutOfBoundsException to the caller.
     */
    public JSONObject parseFftPayload(String data) {
        byte[] payload = hexToBytes(data);
        try {

            // Example: bytes 10 27 00 00 in hex give 10000, so fmax is 100.00.
            int lpFMax = (payload[6204] & 0xFF) | ((payload[6205] & 0xFF) << 8) | ((payload[6206] & 0xFF) << 16) | ((payload[6207] & 0xFF) << 24);
            float fmax = ((float) lpFMax) / 100;
            byte bfsr = payload[6208];

            JSONArray xData = new JSONArray();
            JSONArray yData = new JSONArray();
            JSONArray zData = new JSONArray();

            byte[] xRawData = Arrays.copyOfRange(payload, 3, 2051);
            int xLength = xRawData.length;
            for (int i = 0; i < 1024; i++) {
                xData.put((xRawData[(i * 2)] & 0xFF) | ((xRawData[(i * 2) + 1] & 0xFF) << 8));
            }

            byte[] yRawData = Arrays.copyOfRange(payload, 2051, 4099);
            int yLength = yRawData.length;
            for (int i = 0; i < 1024; i++) {

                yData.put((yRawData[(i * 2)] & 0xFF) | ((yRawData[(i * 2) + 1] & 0xFF) << 8));
            }

            byte[] zRawData = Arrays.copyOfRange(payload, 4099, 6147);
            int zLength = zRawData.length;
            for (int i = 0; i < 1024; i++) {
                zData.put((zRawData[(i * 2)] & 0xFF) | ((zRawData[(i * 2) + 1] & 0xFF) << 8));
            }

            // Range code 4 gives 16, 8 gives 4, 12 gives 8, and any other code keeps 2.
            double bfsrValue = 2;

            if (bfsr == 4) {
                bfsrValue = 16;
            } else if (bfsr == 8) {
                bfsrValue = 4;
            } else if (bfsr == 12) {
                bfsrValue = 8;
            }

            // Example: code 8 gives 4, so factor is 4 × 9810 / 32768 ≈ 1.1975; with fmax 100 the
            // bins are 100 / 2048 ≈ 0.0488 apart, so 1024 bins reach about fmax / 2.
            double factor = (bfsrValue * 9810) / 32768;
            double increment = fmax / 2048;

            JSONArray x = new JSONArray();

            for (int i = 0; i < xData.length(); i++) {
                JSONObject obj = new JSONObject();
                // Amplitude is raw × factor divided by 2π × f; bin 0 has f = 0 and is divided by
                // 2π alone. Example: raw 1000 at bin 10 with the numbers above gives f 0.488 and a
                // ≈ 1197.5 / 3.068 ≈ 390.3. Both are strings with three decimals in Locale.US, so
                // the separator is always a dot.
                obj.put("f", String.format(Locale.US, "%.03f", i * increment));
                obj.put("a", String.format(Locale.US, "%.03f", (xData.getInt(i) * factor) / (i * increment != 0 ? (i * increment) * (2 * 3.1415926535897932384) : (2 * 3.1415926535897932384))));

                x.put(obj);
            }
            JSONArray y = new JSONArray();
            for (int i = 0; i < yData.length(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("f", String.format(Locale.US, "%.03f", i * increment));
                obj.put("a", String.format(Locale.US, "%.03f", (yData.getInt(i) * factor) / (i * increment != 0 ? (i * increment) * (2 * 3.1415926535897932384) : (2 * 3.1415926535897932384))));

                y.put(obj);
            }
            JSONArray z = new JSONArray();
            for (int i = 0; i < zData.length(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("f", String.format(Locale.US, "%.03f", i * increment));
                obj.put("a", String.format(Locale.US, "%.03f", (zData.getInt(i) * factor) / (i * increment != 0 ? (i * increment) * (2 * 3.1415926535897932384) : (2 * 3.1415926535897932384))));

                z.put(obj);
            }
            JSONObject d = new JSONObject();
            // Each axis list is serialised, UTF-8 encoded and Base64-encoded without line breaks.
            d.put("fftX", Base64.encodeToString(x.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            d.put("fftY", Base64.encodeToString(y.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            d.put("fftZ", Base64.encodeToString(z.toString().getBytes("UTF-8"), Base64.NO_WRAP));

            // Each date byte is printed as two hex digits, so a byte 0x25 becomes the text 25; the
            // year gets a 20 prefix, and seconds and milliseconds are always zero.
            String day = (String.format("%02x", payload[6147]));
            String month = (String.format("%02x", payload[6148]));
            String year = "20" + (String.format("%02x", payload[6149]));
            String h = (String.format("%02x", payload[6150]));
            String min = (String.format("%02x", payload[6151]));
            String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";

            JSONObject json = new JSONObject();
            json.put("data", d);
            json.put("time", date);

            return json;

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Same axis layout as parseFftPayload but with the maximum frequency at 6147..6150, the range
     * code at 6151 and the date at 6152..6156, so it needs at least 6157 bytes. Frequencies and
     * amplitudes go in as numbers instead of formatted strings, and any exception, including an
     * index out of range, returns null.
     */
    public JSONObject parseFftGeneric(String data) {

        byte[] payload = hexToBytes(data);
        try {

            int lpFMax = (payload[6147] & 0xFF) | ((payload[6148] & 0xFF) << 8) | ((payload[6149] & 0xFF) << 16) | ((payload[6150] & 0xFF) << 24);
            float fmax = ((float) lpFMax) / 100;
            byte bfsr = payload[6151];
            JSONArray xData = new JSONArray();
            JSONArray yData = new JSONArray();
            JSONArray zData = new JSONArray();

            byte[] xRawData = Arrays.copyOfRange(payload, 3, 2051);
            int xLength = xRawData.length;
            for (int i = 0; i < 1024; i++) {
                xData.put((xRawData[(i * 2)] & 0xFF) | ((xRawData[(i * 2) + 1] & 0xFF) << 8));
            }

            byte[] yRawData = Arrays.copyOfRange(payload, 2051, 4099);
            int yLength = yRawData.length;
            for (int i = 0; i < 1024; i++) {

                yData.put((yRawData[(i * 2)] & 0xFF) | ((yRawData[(i * 2) + 1] & 0xFF) << 8));
            }

            byte[] zRawData = Arrays.copyOfRange(payload, 4099, 6147);
            int zLength = zRawData.length;
            for (int i = 0; i < 1024; i++) {
                zData.put((zRawData[(i * 2)] & 0xFF) | ((zRawData[(i * 2) + 1] & 0xFF) << 8));
            }

            double bfsrValue = 2;

            if (bfsr == 4) {
                bfsrValue = 16;
            } else if (bfsr == 8) {
                bfsrValue = 4;
            } else if (bfsr == 12) {
                bfsrValue = 8;
            }

            double factor = (bfsrValue * 9810) / 32768;
            double increment = fmax / 2048;

            JSONArray x = new JSONArray();

            for (int i = 0; i < xData.length(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("f", i * increment);
                // Bin 0 is divided by 1 × 2π, the same result as bin 0 in parseFftPayload.
                obj.put("a", ((xData.getInt(i) * factor) / ((i * increment != 0 ? (i * increment) : 1) * (2 * 3.1415926535897932384))));

                x.put(obj);
            }
            JSONArray y = new JSONArray();
            for (int i = 0; i < yData.length(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("f", i * increment);
                obj.put("a", ((yData.getInt(i) * factor) / ((i * increment != 0 ? (i * increment) : 1) * (2 * 3.1415926535897932384))));

                y.put(obj);
            }
            JSONArray z = new JSONArray();
            for (int i = 0; i < zData.length(); i++) {
                JSONObject obj = new JSONObject();
                obj.put("f", i * increment);
                obj.put("a", ((zData.getInt(i) * factor) / ((i * increment != 0 ? (i * increment) : 1) * (2 * 3.1415926535897932384))));

                z.put(obj);
            }
            JSONObject d = new JSONObject();
            d.put("fftX", Base64.encodeToString(x.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            d.put("fftY", Base64.encodeToString(y.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            d.put("fftZ", Base64.encodeToString(z.toString().getBytes("UTF-8"), Base64.NO_WRAP));

            String day = (String.format("%02x", payload[6152]));
            String month = (String.format("%02x", payload[6153]));
            String year = "20" + (String.format("%02x", payload[6154]));
            String h = (String.format("%02x", payload[6155]));
            String min = (String.format("%02x", payload[6156]));
            String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";

            JSONObject json = new JSONObject();
            json.put("data", d);
            json.put("time", date);

            return json;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gearbox variant with the maximum frequency at 6153..6156, the range code at 6157 and the
     * date at 6158..6162, computed in float. A failure on one bin only drops that bin, while an
     * error outside the loops, such as a record shorter than 6163 bytes, propagates to sendData.
     */
    public JSONObject parseFftGearbox(String data) throws UnsupportedEncodingException, JSONException {
        byte[] payload = hexToBytes(data);

        int lpFMax = (payload[6153] & 0xFF) | ((payload[6154] & 0xFF) << 8) | ((payload[6155] & 0xFF) << 16) | ((payload[6156] & 0xFF) << 24);
        float fmax = ((float) lpFMax) / 100;
        byte bfsr = payload[6157];
        JSONArray xData = new JSONArray();
        JSONArray yData = new JSONArray();
        JSONArray zData = new JSONArray();

        byte[] xRawData = Arrays.copyOfRange(payload, 3, 2051);
        for (int i = 0; i < 1024; i++) {
            xData.put((xRawData[(i * 2)] & 0xFF) | ((xRawData[(i * 2) + 1] & 0xFF) << 8));
        }

        byte[] yRawData = Arrays.copyOfRange(payload, 2051, 4099);
        for (int i = 0; i < 1024; i++) {
            yData.put((yRawData[(i * 2)] & 0xFF) | ((yRawData[(i * 2) + 1] & 0xFF) << 8));
        }

        byte[] zRawData = Arrays.copyOfRange(payload, 4099, 6147);
        for (int i = 0; i < 1024; i++) {
            zData.put((zRawData[(i * 2)] & 0xFF) | ((zRawData[(i * 2) + 1] & 0xFF) << 8));
        }

        float bfsrValue = 2;

        if (bfsr == 4) {
            bfsrValue = 16;
        } else if (bfsr == 8) {
            bfsrValue = 4;
        } else if (bfsr == 12) {
            bfsrValue = 8;
        }

        float factor = (bfsrValue * 9810) / 32768;
        float increment = fmax / 2048;

        JSONArray x = new JSONArray();

        for (int i = 0; i < xData.length(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("f", String.format(Locale.US, "%.03f", i * increment));
                obj.put("a", String.format(Locale.US, "%.03f", ((xData.getInt(i) * factor) / ((i * increment != 0 ? (i * increment) : 1) * (2 * 3.1415926535897932384)))));

                x.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray y = new JSONArray();
        for (int i = 0; i < xData.length(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("f", String.format(Locale.US, "%.03f", i * increment));
                obj.put("a", String.format(Locale.US, "%.03f", ((yData.getInt(i) * factor) / ((i * increment != 0 ? (i * increment) : 1) * (2 * 3.1415926535897932384)))));

                y.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONArray z = new JSONArray();
        for (int i = 0; i < xData.length(); i++) {
            try {
                JSONObject obj = new JSONObject();
                obj.put("f", String.format(Locale.US, "%.03f", i * increment));
                obj.put("a", String.format(Locale.US, "%.03f", ((zData.getInt(i) * factor) / ((i * increment != 0 ? (i * increment) : 1) * (2 * 3.1415926535897932384)))));

                z.put(obj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        JSONObject d = new JSONObject();
        d.put("fftX", Base64.encodeToString(x.toString().getBytes("UTF-8"), Base64.NO_WRAP));
        d.put("fftY", Base64.encodeToString(y.toString().getBytes("UTF-8"), Base64.NO_WRAP));
        d.put("fftZ", Base64.encodeToString(z.toString().getBytes("UTF-8"), Base64.NO_WRAP));

        String day = (String.format("%02x", payload[6158]));
        String month = (String.format("%02x", payload[6159]));
        String year = "20" + (String.format("%02x", payload[6160]));
        String h = (String.format("%02x", payload[6161]));
        String min = (String.format("%02x", payload[6162]));
        String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";

        JSONObject json = new JSONObject();
        json.put("data", d);
        json.put("time", date);

        return json;
    }

    /**
     * Decodes a minute record of at least 17 bytes: date at 0..4, motor and environment
     * temperatures in signed tenths at 5..6 and 7..8, frequency in hundredths at 9..10, status at
     * 11, error code at 12, and a 32-bit little-endian count at 13..16 that is divided by 60. The
     * gateway id and the app version with - Android appended are added to the data.
     */
    public JSONObject parseMinutePayload(String data) throws JSONException {
        byte[] payload = hexToBytes(data);


        JSONObject obj = new JSONObject();
        int mTemp = (payload[5] & 0xFF) | ((payload[6] & 0xFF) << 8);
        float motorTemp = ((float) mTemp) / 10;
        // Raw values of 32768 and above wrap to negatives: 0xFF9C is 65436, which reads 6543.6 and
        // becomes -10.0.
        if (motorTemp >= 3276.8) {
            motorTemp -= 6553.6f;
        }
        int eTemp = (payload[7] & 0xFF) | ((payload[8] & 0xFF) << 8);
        float envTemp = ((float) eTemp) / 10;

        if (envTemp >= 3276.8) {
            envTemp -= 6553.6f;
        }

        int freq = ((payload[9] & 0xFF) | ((payload[10] & 0xFF) << 8));
        float fundamentalFrequency = ((float) freq) / 100;

        int status = payload[11] & 0xFF;
        int errorCode = payload[12] & 0xFF;

        int lpHour = ((payload[13] & 0xFF) | ((payload[14] & 0xFF) << 8) | ((payload[15] & 0xFF) << 16) | ((payload[16] & 0xFF) << 24));
        // Example: a count of 150 becomes 2.5.
        float operationHour = ((float) lpHour) / 60;

        obj.put("motorTemperature", motorTemp);
        obj.put("environmentTemperature", envTemp);
        obj.put("fundamentalFrequency", fundamentalFrequency);
        obj.put("status", status);
        obj.put("errorCode", errorCode);
        obj.put("operationTime", operationHour);
        SharedPreferences sh = context.getSharedPreferences("User", 0);
        // gatewayId is the stored mobileId, or NONAME while the phone has not been registered.
        obj.put("gatewayId", sh.getString("mobileId", "NONAME"));

        try {
            // If the package lookup fails the message is sent without applicationVersion.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            obj.put("applicationVersion", version + " - Android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String day = (String.format("%02x", payload[0]));
        String month = (String.format("%02x", payload[1]));
        String year = "20" + (String.format("%02x", payload[2]));
        String h = (String.format("%02x", payload[3]));
        String min = (String.format("%02x", payload[4]));
        String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";
        JSONObject json = new JSONObject();
        json.put("data", obj);
        json.put("time", date);

        return json;
    }

    /**
     * The tier-3 minute: the date and the two temperatures where parseMinutePayload reads them,
     * then the load factor in little-endian hundredths (bytes 0x64 0x00 give 1.00).
     */
    public JSONObject parseLoadMinutePayload(String data) throws JSONException {
        byte[] payload = hexToBytes(data);

        JSONObject obj = new JSONObject();
        // Same signed handling of both temperatures as parseMinutePayload; this record has no
        // status, error code or operating-time fields.
        float motorTemp = ((float) ((payload[5] & 0xFF) | ((payload[6] & 0xFF) << 8))) / 10;
        if (motorTemp >= 3276.8) {
            motorTemp -= 6553.6f;
        }
        float envTemp = ((float) ((payload[7] & 0xFF) | ((payload[8] & 0xFF) << 8))) / 10;
        if (envTemp >= 3276.8) {
            envTemp -= 6553.6f;
        }
        float loadFactor = ((float) ((payload[9] & 0xFF) | ((payload[10] & 0xFF) << 8))) / 100;

        obj.put("motorTemperature", motorTemp);
        obj.put("environmentTemperature", envTemp);
        obj.put("loadFactor", loadFactor);
        SharedPreferences sh = context.getSharedPreferences("User", 0);
        obj.put("gatewayId", sh.getString("mobileId", "NONAME"));

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            obj.put("applicationVersion", pInfo.versionName + " - Android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String date = "20" + String.format("%02x", payload[2]) + "-" + String.format("%02x", payload[1]) + "-" + String.format("%02x", payload[0])
                + "T" + String.format("%02x", payload[3]) + ":" + String.format("%02x", payload[4]) + ":00.000Z";
        JSONObject json = new JSONObject();
        json.put("data", obj);
        json.put("time", date);

        return json;
    }

    /**
     * Decodes a raw waveform of at least 12300 bytes: range code at 7, a little-endian IEEE float
     * sample rate at 8..11, and three axes of 2048 signed 16-bit samples at 12..4107, 4108..8203
     * and 8204..12299; bytes 0..6 are not read. The time field is lastDate, not a date from the
     * record, and any exception returns null.
     */
    public JSONObject parseWaveformPayload(String data) {
        byte[] payload = hexToBytes(data);
        try {

            byte bfsr = payload[7];
            float aSampleRate = Float.intBitsToFloat((payload[8] & 0xFF) | ((payload[9] & 0xFF) << 8) | ((payload[10] & 0xFF) << 16) | ((payload[11] & 0xFF) << 24));
            JSONArray xData = new JSONArray();
            JSONArray yData = new JSONArray();
            JSONArray zData = new JSONArray();

            byte[] xRawData = Arrays.copyOfRange(payload, 12, 4108);
            for (int i = 0; i < 2048; i++) {
                // The cast to short makes samples signed: bytes FF FF give -1 rather than 65535.
                xData.put((short) ((xRawData[(i * 2)] & 0xFF) | ((xRawData[(i * 2) + 1] & 0xFF) << 8)));
            }

            byte[] yRawData = Arrays.copyOfRange(payload, 4108, 8204);
            for (int i = 0; i < 2048; i++) {
                yData.put((short) ((yRawData[(i * 2)] & 0xFF) | ((yRawData[(i * 2) + 1] & 0xFF) << 8)));
            }

            byte[] zRawData = Arrays.copyOfRange(payload, 8204, 12300);
            for (int i = 0; i < 2048; i++) {
                zData.put((short) ((zRawData[(i * 2)] & 0xFF) | ((zRawData[(i * 2) + 1] & 0xFF) << 8)));
            }


            // Same range-code table as the FFT parsers.
            int bfsrValue = 2;

            if (bfsr == 4) {
                bfsrValue = 16;
            } else if (bfsr == 8) {
                bfsrValue = 4;
            } else if (bfsr == 12) {
                bfsrValue = 8;
            }

            // This factor has no 9810 term: code 12 gives 8, so a raw 4096 becomes 4096 × 8 /
            // 32768 = 1.0. The published rate is the sample period 1 / aSampleRate, for example
            // 0.001000 for a rate of 1000.
            float factor = ((float) bfsrValue) / 32768;
            float increment = 1 / aSampleRate;

            JSONArray x1 = new JSONArray();

            for (int i = 0; i < xData.length(); i++) {
                float val = xData.getInt(i) * factor;
                x1.put(String.format(Locale.US, "%.6f", val));
            }
            // The first sample of each axis is dropped, leaving 2047 values per axis.
            x1.remove(0);
            JSONObject o = new JSONObject();
            o.put("a", x1);
            o.put("acquisitionRate", String.format(Locale.US, "%f", increment));

            JSONArray y1 = new JSONArray();
            for (int i = 0; i < yData.length(); i++) {
                float val = yData.getInt(i) * factor;
                y1.put(String.format(Locale.US, "%.6f", val));
            }
            y1.remove(0);
            JSONObject o2 = new JSONObject();
            o2.put("a", y1);
            o2.put("acquisitionRate", String.format(Locale.US, "%f", increment));

            JSONArray z1 = new JSONArray();
            for (int i = 0; i < zData.length(); i++) {
                float val = zData.getInt(i) * factor;
                z1.put(String.format(Locale.US, "%.6f", val));
            }
            z1.remove(0);
            JSONObject o3 = new JSONObject();
            o3.put("a", z1);
            o3.put("acquisitionRate", String.format(Locale.US, "%f", increment));

            JSONObject d = new JSONObject();
            d.put("waveformX", Base64.encodeToString(o.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            d.put("waveformY", Base64.encodeToString(o2.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            d.put("waveformZ", Base64.encodeToString(o3.toString().getBytes("UTF-8"), Base64.NO_WRAP));
            JSONObject json = new JSONObject();
            json.put("data", d);
            json.put("time", lastDate);

            return json;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Decodes an hourly record of at least 56 bytes. Single bytes are scaled linearly:
     * accelerations at 5..7 by 11.31 / 255, velocities at 8..10 and 17..28 and bearing values at
     * 35..52 by 35 / 255 (255 reads 35.0, 128 about 17.57), battery at 16 by 4 / 255. The date
     * comes from 0..4 as in the other parsers.
     */
    public JSONObject parseHourlyPayload(String data) throws JSONException {

        byte[] payload = hexToBytes(data);
        JSONObject obj = new JSONObject();

        int accX = payload[5] & 0xFF;
        float accelerationX = ((float) accX) * 11.31f / 255;

        int accY = payload[6] & 0xFF;
        float accelerationY = ((float) accY) * 11.31f / 255;

        int accZ = payload[7] & 0xFF;
        float accelerationZ = ((float) accZ) * 11.31f / 255;

        int qVelX = payload[8] & 0xFF;
        float velX = ((float) qVelX) * 35 / 255;

        int qVelY = payload[9] & 0xFF;
        float velY = ((float) qVelY) * 35 / 255;

        int qVelZ = payload[10] & 0xFF;
        float velZ = ((float) qVelZ) * 35 / 255;

        int status = payload[15] & 0xFF;
        float speed = 0;
        float fundamentalFrequency = 0;
        // Speed in tenths at 11..12 and frequency in hundredths at 13..14 are read only when the
        // status byte at 15 is 1; any other status sends both as 0.
        if (status == 1) {
            speed = (payload[11] & 0xFF) | ((payload[12] & 0xFF) << 8);
            speed = speed / 10;

            fundamentalFrequency = (payload[13] & 0xFF) | ((payload[14] & 0xFF) << 8);

            fundamentalFrequency = ((float) fundamentalFrequency) / 100;

        }

        // Bytes 17..28 are four X, Y, Z groups, published as velocityX1F through velocityZ4F.
        int qVelX1F = payload[17] & 0xFF;
        float velocityX1F = ((float) qVelX1F) * 35 / 255;

        int qVelY1F = payload[18] & 0xFF;
        float velocityY1F = ((float) qVelY1F) * 35 / 255;

        int qVelZ1F = payload[19] & 0xFF;
        float velocityZ1F = ((float) qVelZ1F) * 35 / 255;


        int qVelX2F = payload[20] & 0xFF;
        float velocityX2F = ((float) qVelX2F) * 35 / 255;

        int qVelY2F = payload[21] & 0xFF;
        float velocityY2F = ((float) qVelY2F) * 35 / 255;

        int qVelZ2F = payload[22] & 0xFF;
        float velocityZ2F = ((float) qVelZ2F) * 35 / 255;

        int qVelX3F = payload[23] & 0xFF;
        float velocityX3F = ((float) qVelX3F) * 35 / 255;

        int qVelY3F = payload[24] & 0xFF;
        float velocityY3F = ((float) qVelY3F) * 35 / 255;

        int qVelZ3F = payload[25] & 0xFF;
        float velocityZ3F = ((float) qVelZ3F) * 35 / 255;

        int qVelX4F = payload[26] & 0xFF;
        float velocityX4F = ((float) qVelX4F) * 35 / 255;

        int qVelY4F = payload[27] & 0xFF;
        float velocityY4F = ((float) qVelY4F) * 35 / 255;

        int qVelZ4F = payload[28] & 0xFF;
        float velocityZ4F = ((float) qVelZ4F) * 35 / 255;

        // Three 16-bit little-endian values, converted to float without any scaling; the kurtosis
        // bytes at 53..55 are also sent unscaled.
        float rmsX = ((payload[29] & 0xFF) | ((payload[30] & 0xFF) << 8));
        float rmsY = ((payload[31] & 0xFF) | ((payload[32] & 0xFF) << 8));
        float rmsZ = ((payload[33] & 0xFF) | ((payload[34] & 0xFF) << 8));

        int bpfiX = payload[35] & 0xFF;
        float frontBearingBPFIX = ((float) bpfiX) * 35 / 255;

        int bpfiY = payload[36] & 0xFF;
        float frontBearingBPFIY = ((float) bpfiY) * 35 / 255;

        int bpfiZ = payload[37] & 0xFF;
        float frontBearingBPFIZ = ((float) bpfiZ) * 35 / 255;

        int bpfoX = payload[38] & 0xFF;
        float frontBearingBPFOX = ((float) bpfoX) * 35 / 255;

        int bpfoY = payload[39] & 0xFF;
        float frontBearingBPFOY = ((float) bpfoY) * 35 / 255;

        int bpfoZ = payload[40] & 0xFF;
        float frontBearingBPFOZ = ((float) bpfoZ) * 35 / 255;

        int bsfX = payload[41] & 0xFF;
        float frontBearingBSFX = ((float) bsfX) * 35 / 255;

        int bsfY = payload[42] & 0xFF;
        float frontBearingBSFY = ((float) bsfY) * 35 / 255;

        int bsfZ = payload[43] & 0xFF;
        float frontBearingBSFZ = ((float) bsfZ) * 35 / 255;

        int bpfiX2 = payload[44] & 0xFF;
        float rearBearingBPFIX = ((float) bpfiX2) * 35 / 255;

        int bpfiY2 = payload[45] & 0xFF;
        float rearBearingBPFIY = ((float) bpfiY2) * 35 / 255;

        int bpfiZ2 = payload[46] & 0xFF;
        float rearBearingBPFIZ = ((float) bpfiZ2) * 35 / 255;

        int bpfoX2 = payload[47] & 0xFF;
        float rearBearingBPFOX = ((float) bpfoX2) * 35 / 255;

        int bpfoY2 = payload[48] & 0xFF;
        float rearBearingBPFOY = ((float) bpfoY2) * 35 / 255;

        int bpfoZ2 = payload[49] & 0xFF;
        float rearBearingBPFOZ = ((float) bpfoZ2) * 35 / 255;

        int bsfX2 = payload[50] & 0xFF;
        float rearBearingBSFX = ((float) bsfX2) * 35 / 255;

        int bsfY2 = payload[51] & 0xFF;
        float rearBearingBSFY = ((float) bsfY2) * 35 / 255;

        int bsfZ2 = payload[52] & 0xFF;
        float rearBearingBSFZ = ((float) bsfZ2) * 35 / 255;

        float kurtosisX = payload[53] & 0xFF;
        float kurtosisY = payload[54] & 0xFF;
        float kurtosisZ = payload[55] & 0xFF;

        int battery = payload[16] & 0xFF;
        float batteryVoltage = ((float) battery) * 4 / 255;

        SharedPreferences sh = context.getSharedPreferences("User", 0);


        obj.put("accelerationX", accelerationX);
        obj.put("accelerationY", accelerationY);
        obj.put("accelerationZ", accelerationZ);
        obj.put("velX", velX);
        obj.put("velY", velY);
        obj.put("velZ", velZ);
        obj.put("status", status);
        obj.put("speed", speed);
        obj.put("fundamentalFrequency", fundamentalFrequency);
        obj.put("batteryVoltage", batteryVoltage);
        obj.put("velocityX1F", velocityX1F);
        obj.put("velocityY1F", velocityY1F);
        obj.put("velocityZ1F", velocityZ1F);
        obj.put("velocityX2F", velocityX2F);
        obj.put("velocityY2F", velocityY2F);
        obj.put("velocityZ2F", velocityZ2F);
        obj.put("velocityX3F", velocityX3F);
        obj.put("velocityY3F", velocityY3F);
        obj.put("velocityZ3F", velocityZ3F);
        obj.put("velocityX4F", velocityX4F);
        obj.put("velocityY4F", velocityY4F);
        obj.put("velocityZ4F", velocityZ4F);
        obj.put("magXRMS", rmsX);
        obj.put("magYRMS", rmsY);
        obj.put("magZRMS", rmsZ);
        obj.put("frontBearingBPFIX", frontBearingBPFIX);
        obj.put("frontBearingBPFIY", frontBearingBPFIY);
        obj.put("frontBearingBPFIZ", frontBearingBPFIZ);
        obj.put("frontBearingBPFOX", frontBearingBPFOX);
        obj.put("frontBearingBPFOY", frontBearingBPFOY);
        obj.put("frontBearingBPFOZ", frontBearingBPFOZ);
        obj.put("frontBearingBSFX", frontBearingBSFX);
        obj.put("frontBearingBSFY", frontBearingBSFY);
        obj.put("frontBearingBSFZ", frontBearingBSFZ);
        obj.put("rearBearingBPFIX", rearBearingBPFIX);
        obj.put("rearBearingBPFIY", rearBearingBPFIY);
        obj.put("rearBearingBPFIZ", rearBearingBPFIZ);
        obj.put("rearBearingBPFOX", rearBearingBPFOX);
        obj.put("rearBearingBPFOY", rearBearingBPFOY);
        obj.put("rearBearingBPFOZ", rearBearingBPFOZ);
        obj.put("rearBearingBSFX", rearBearingBSFX);
        obj.put("rearBearingBSFY", rearBearingBSFY);
        obj.put("rearBearingBSFZ", rearBearingBSFZ);
        // Logged before kurtosis, gateway id and version are added, so the log line lacks those
        // fields.
        Log.e("values", "values: " + obj);
        obj.put("kurtosisX", kurtosisX);
        obj.put("kurtosisY", kurtosisY);
        obj.put("kurtosisZ", kurtosisZ);
        obj.put("gatewayId", sh.getString("mobileId", "NONAME"));

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String version = pInfo.versionName;
            obj.put("applicationVersion", version + " - Android");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        String day = (String.format("%02x", payload[0]));
        String month = (String.format("%02x", payload[1]));
        String year = "20" + (String.format("%02x", payload[2]));
        String h = (String.format("%02x", payload[3]));
        String min = (String.format("%02x", payload[4]));
        String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";

        JSONObject json = new JSONObject();
        json.put("data", obj);
        json.put("time", date);

        return json;
    }

    /**
     * Decodes a gearbox record of at least 91 bytes, with the date at the end (86..90) rather than
     * the start; bytes 0..3 are not read. Each value is a little-endian unsigned 16-bit pair
     * divided by its full-scale count: 4095 for accelerations and gear values, 511 for velocities,
     * 2047 for peak-to-peak, 10 for speed, so 0x0FFF over 4095 reads 1.0. No app version is added.
     */
    public JSONObject parseGearboxPayload(String data) throws JSONException {

        byte[] payload = hexToBytes(data);
        JSONObject obj = new JSONObject();

        float accelerationX = ((payload[4] & 0xFF) | ((payload[5] & 0xFF) << 8));
        accelerationX = accelerationX / 4095;

        float accelerationY = ((payload[6] & 0xFF) | ((payload[7] & 0xFF) << 8));
        accelerationY = accelerationY / 4095;

        float accelerationZ = ((payload[8] & 0xFF) | ((payload[9] & 0xFF) << 8));
        accelerationZ = accelerationZ / 4095;

        float velX = ((payload[10] & 0xFF) | ((payload[11] & 0xFF) << 8));
        velX = velX / 511;

        float velY = ((payload[12] & 0xFF) | ((payload[13] & 0xFF) << 8));
        velY = velY / 511;

        float velZ = ((payload[14] & 0xFF) | ((payload[15] & 0xFF) << 8));
        velZ = velZ / 511;

        float kurtosisX = payload[16] & 0xFF;
        float kurtosisY = payload[17] & 0xFF;
        float kurtosisZ = payload[18] & 0xFF;

        float aPPX = ((payload[19] & 0xFF) | ((payload[20] & 0xFF) << 8));
        aPPX = aPPX / 2047;

        float aPPY = ((payload[21] & 0xFF) | ((payload[22] & 0xFF) << 8));
        aPPY = aPPY / 2047;

        float aPPZ = ((payload[23] & 0xFF) | ((payload[24] & 0xFF) << 8));
        aPPZ = aPPZ / 2047;

        // Same signed tenths rule as the other temperatures: raw 32768 and above wraps to a
        // negative reading.
        int tB = ((payload[25] & 0xFF) | ((payload[26] & 0xFF) << 8));
        float temperatureB = ((float) tB) / 10;

        if (temperatureB >= 3276.8) {
            temperatureB -= 6553.6f;
        }

        int tA = ((payload[27] & 0xFF) | ((payload[28] & 0xFF) << 8));
        float temperatureA = ((float) tA) / 10;
        if (temperatureA >= 3276.8) {
            temperatureA -= 6553.6f;
        }


        float speed = ((payload[29] & 0xFF) | ((payload[30] & 0xFF) << 8));
        speed = speed / 10;

        // From byte 31, 27 consecutive pairs form nine X, Y, Z triples.
        float wheelAXZ = ((payload[31] & 0xFF) | ((payload[32] & 0xFF) << 8));
        wheelAXZ = wheelAXZ / 4095;

        float wheelAYZ = ((payload[33] & 0xFF) | ((payload[34] & 0xFF) << 8));
        wheelAYZ = wheelAYZ / 4095;

        float wheelAZZ = ((payload[35] & 0xFF) | ((payload[36] & 0xFF) << 8));
        wheelAZZ = wheelAZZ / 4095;

        float wheelAX1Z = ((payload[37] & 0xFF) | ((payload[38] & 0xFF) << 8));
        wheelAX1Z = wheelAX1Z / 4095;

        float wheelAY1Z = ((payload[39] & 0xFF) | ((payload[40] & 0xFF) << 8));
        wheelAY1Z = wheelAY1Z / 4095;

        float wheelAZ1Z = ((payload[41] & 0xFF) | ((payload[42] & 0xFF) << 8));
        wheelAZ1Z = wheelAZ1Z / 4095;

        float wheelAX12Z = ((payload[43] & 0xFF) | ((payload[44] & 0xFF) << 8));
        wheelAX12Z = wheelAX12Z / 4095;

        float wheelAY12Z = ((payload[45] & 0xFF) | ((payload[46] & 0xFF) << 8));
        wheelAY12Z = wheelAY12Z / 4095;

        float wheelAZ12Z = ((payload[47] & 0xFF) | ((payload[48] & 0xFF) << 8));
        wheelAZ12Z = wheelAZ12Z / 4095;

        float wheelAX2Z = ((payload[49] & 0xFF) | ((payload[50] & 0xFF) << 8));
        wheelAX2Z = wheelAX2Z / 4095;

        float wheelAY2Z = ((payload[51] & 0xFF) | ((payload[52] & 0xFF) << 8));
        wheelAY2Z = wheelAY2Z / 4095;

        float wheelAZ2Z = ((payload[53] & 0xFF) | ((payload[54] & 0xFF) << 8));
        wheelAZ2Z = wheelAZ2Z / 4095;

        float wheelAX22Z = ((payload[55] & 0xFF) | ((payload[56] & 0xFF) << 8));
        wheelAX22Z = wheelAX22Z / 4095;

        float wheelAY22Z = ((payload[57] & 0xFF) | ((payload[58] & 0xFF) << 8));
        wheelAY22Z = wheelAY22Z / 4095;

        float wheelAZ22Z = ((payload[59] & 0xFF) | ((payload[60] & 0xFF) << 8));
        wheelAZ22Z = wheelAZ22Z / 4095;

        float wheelAX23Z = ((payload[61] & 0xFF) | ((payload[62] & 0xFF) << 8));
        wheelAX23Z = wheelAX23Z / 4095;

        float wheelAY23Z = ((payload[63] & 0xFF) | ((payload[64] & 0xFF) << 8));
        wheelAY23Z = wheelAY23Z / 4095;

        float wheelAZ23Z = ((payload[65] & 0xFF) | ((payload[66] & 0xFF) << 8));
        wheelAZ23Z = wheelAZ23Z / 4095;

        float wheelAX3Z = ((payload[67] & 0xFF) | ((payload[68] & 0xFF) << 8));
        wheelAX3Z = wheelAX3Z / 4095;

        float wheelAY3Z = ((payload[69] & 0xFF) | ((payload[70] & 0xFF) << 8));
        wheelAY3Z = wheelAY3Z / 4095;

        float wheelAZ3Z = ((payload[71] & 0xFF) | ((payload[72] & 0xFF) << 8));
        wheelAZ3Z = wheelAZ3Z / 4095;

        float wheelAX32Z = ((payload[73] & 0xFF) | ((payload[74] & 0xFF) << 8));
        wheelAX32Z = wheelAX32Z / 4095;

        float wheelAY32Z = ((payload[75] & 0xFF) | ((payload[76] & 0xFF) << 8));
        wheelAY32Z = wheelAY32Z / 4095;

        float wheelAZ32Z = ((payload[77] & 0xFF) | ((payload[78] & 0xFF) << 8));
        wheelAZ32Z = wheelAZ32Z / 4095;

        float wheelAX33Z = ((payload[79] & 0xFF) | ((payload[80] & 0xFF) << 8));
        wheelAX33Z = wheelAX33Z / 4095;

        float wheelAY33Z = ((payload[81] & 0xFF) | ((payload[82] & 0xFF) << 8));
        wheelAY33Z = wheelAY33Z / 4095;

        float wheelAZ33Z = ((payload[83] & 0xFF) | ((payload[84] & 0xFF) << 8));
        wheelAZ33Z = wheelAZ33Z / 4095;

        // Battery byte 85 scaled by 4 / 255, so 255 reads 4.0.
        float battery = payload[85] & 0xFF;
        float batteryVoltage = battery * 4 / 255;

        SharedPreferences sh = context.getSharedPreferences("User", 0);

        obj.put("accelerationX", accelerationX);
        obj.put("accelerationY", accelerationY);
        obj.put("accelerationZ", accelerationZ);
        obj.put("velX", velX);
        obj.put("velY", velY);
        obj.put("velZ", velZ);
        obj.put("kurtosisX", kurtosisX);
        obj.put("kurtosisY", kurtosisY);
        obj.put("kurtosisZ", kurtosisZ);
        obj.put("accelerationPkPkX", aPPX);
        obj.put("accelerationPkPkY", aPPY);
        obj.put("accelerationPkPkZ", aPPZ);
        obj.put("temperatureB", temperatureB);
        obj.put("temperatureA", temperatureA);
        obj.put("inputSpeed", speed);

        // The triples map to keys in byte order: gearmesh1, 12, 13, 2, 22, 23, 3, 32, 33, so
        // wheelAX1Z is published as gearmesh12X and wheelAX12Z as gearmesh13X.
        obj.put("gearmesh1X", wheelAXZ);
        obj.put("gearmesh1Y", wheelAYZ);
        obj.put("gearmesh1Z", wheelAZZ);
        obj.put("gearmesh12X", wheelAX1Z);
        obj.put("gearmesh12Y", wheelAY1Z);
        obj.put("gearmesh12Z", wheelAZ1Z);
        obj.put("gearmesh13X", wheelAX12Z);
        obj.put("gearmesh13Y", wheelAY12Z);
        obj.put("gearmesh13Z", wheelAZ12Z);

        obj.put("gearmesh2X", wheelAX2Z);
        obj.put("gearmesh2Y", wheelAY2Z);
        obj.put("gearmesh2Z", wheelAZ2Z);
        obj.put("gearmesh22X", wheelAX22Z);
        obj.put("gearmesh22Y", wheelAY22Z);
        obj.put("gearmesh22Z", wheelAZ22Z);
        obj.put("gearmesh23X", wheelAX23Z);
        obj.put("gearmesh23Y", wheelAY23Z);
        obj.put("gearmesh23Z", wheelAZ23Z);

        obj.put("gearmesh3X", wheelAX3Z);
        obj.put("gearmesh3Y", wheelAY3Z);
        obj.put("gearmesh3Z", wheelAZ3Z);
        obj.put("gearmesh32X", wheelAX32Z);
        obj.put("gearmesh32Y", wheelAY32Z);
        obj.put("gearmesh32Z", wheelAZ32Z);
        obj.put("gearmesh33X", wheelAX33Z);
        obj.put("gearmesh33Y", wheelAY33Z);
        obj.put("gearmesh33Z", wheelAZ33Z);

        obj.put("batteryVoltage", batteryVoltage);
        obj.put("gatewayId", sh.getString("mobileId", "NONAME"));

        String day = (String.format("%02x", payload[86]));
        String month = (String.format("%02x", payload[87]));
        String year = "20" + (String.format("%02x", payload[88]));
        String h = (String.format("%02x", payload[89]));
        String min = (String.format("%02x", payload[90]));
        String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";

        JSONObject json = new JSONObject();
        json.put("data", obj);
        json.put("time", date);

        return json;
    }

    /**
     * state must be 2 before the call so that the result reaches the disconnect handlers;
     * onDisconnectSuccess then chooses between ending the run and sendNext.
     */
    public void disconnect() {
        state = 2;
        client.disconnect(this);

    }

    /**
     * Makes sure the phone is registered before connecting. Without a stored mobileId it registers
     * the ANDROID_ID, stores the returned deviceId, key and secret, and connects with them; with
     * one it connects using the stored values. The cursor is read only inside connect, so on the
     * registration path it must stay open until the callback runs.
     */
    public void prepareSend(Cursor cursor) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("User", 0);

        if (sharedPreferences.getString("mobileId", "NONAME").equals("NONAME")) {
            String deviceId = Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            API.getInstance2().addMobileDevice(deviceId, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    try {
                        int responseStatus = jsonObject.getInt("statusCode");
                        if (responseStatus == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");

                            SharedPreferences sharedPreferences = context.getSharedPreferences("User", 0);
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // These are the three values the stored-credentials branch reads, so
                            // later runs skip registration.
                            editor.putString("mobileId", data.getString("deviceId"));
                            editor.putString("accessKey", data.getString("key"));
                            editor.putString("accessSecret", data.getString("secret"));
                            editor.apply();
                            connect(cursor, data.getString("deviceId"), data.getString("key"), data.getString("secret"));

                        } else if (responseStatus == 401) {
                            // On 401 the stored credentials are used to log in; success saves the
                            // token and restarts prepareSend with the same cursor, and failure
                            // reports 11.
                            String u = sharedPreferences.getString("User", "");
                            String s = sharedPreferences.getString("Password", "");
                            JSONObject j = new JSONObject();
                            j.put("email", u);
                            j.put("password", s);
                            API.getInstance2().login(j, new API.ResponseCallback<JSONObject>() {
                                @Override
                                public void onResult(JSONObject jsonObject) {
                                    try {
                                        int x = jsonObject.getInt("statusCode");
                                        if (x == 200) {
                                            // After a successful login, the new token is saved and
                                            // registration is attempted again from the start.
                                            String authToken = jsonObject.getJSONObject("data").getJSONObject("result").getString("authToken");
                                            sharedPreferences.edit().putString("Token", authToken).apply();
                                            prepareSend(cursor);
                                        } else {
                                            sending = false;
                                            try {
                                                listener.onStatus(11, "");
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            // Any other registration status clears sending and reports 11.
                            sending = false;
                            try {
                                listener.onStatus(11, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } catch (Exception e) {
                        // An exception while handling the response reports 99 with its message
                        // plus a space.
                        e.printStackTrace();
                        try {
                            if (listener != null) listener.onStatus(99, e.getMessage() + " ");
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        sending = false;
                    }
                }
            });
        } else {
            // A missing key or secret reads as NONAME, which passes the emptiness check.
            String ak = sharedPreferences.getString("accessKey", "NONAME");
            String as = sharedPreferences.getString("accessSecret", "NONAME");

            // Spaces are removed to test for emptiness; the key is passed to connect without
            // spaces, while the secret is passed as stored.
            String aa = ak.replaceAll(" ", "");
            String b = as.replaceAll(" ", "");
            if (aa.length() != 0 && b.length() != 0) {
                connect(cursor, sharedPreferences.getString("mobileId", "NONAME"), aa, sharedPreferences.getString("accessSecret", "NONAME"));
            } else {
                // A key or secret made only of spaces ends the run with 100.
                ready = true;
                sending = false;
                try {
                    if (listener != null)
                        listener.onStatus(100, currentDeviceId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends the row the store returns first when its column 1 is Measure. With no rows the run
     * ends: sending is cleared and the listener gets 10. A first row with any other column 1 value
     * is closed and nothing else happens, so sending keeps its value and no status is reported.
     */
    public void sendNext() {
        MeasureStore database = new MeasureStore(context);
        Cursor cursor = database.getAllMeasures();
        if (cursor.getCount() != 0) {
            String data = cursor.getString(1);
            if (data.equals("Measure")) {
                // Same test prepareSend uses to choose between registering and connecting, so the
                // cursor is closed here only on the path that reads it right away.
                boolean registered = !context.getSharedPreferences("User", 0).getString("mobileId", "NONAME").equals("NONAME");
                sendFromCursor(cursor);
                // Without a stored mobileId, registration still reads the cursor later.
                if (registered) {
                    cursor.close();
                }
            } else {
                cursor.close();
            }

        } else {
            cursor.close();
            sending = false;
            try {
                if (listener != null)
                    listener.onStatus(10, "");
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.d("FINISH", "FINISH");
        }
    }

    /**
     * Finds the remote id for a local device id, from deviceMap or else from findDeviceInAnyPlant,
     * then calls sendData. If deviceMap holds the id more than once, the last match wins.
     */
    public void sendDevice(String id) throws UnsupportedEncodingException, JSONException {
        String wegnId = "";
        for (int i = 0; i < deviceMap.length(); i++) {
            if (id.equals(deviceMap.getJSONObject(i).getString("deviceId"))) {
                wegnId = deviceMap.getJSONObject(i).getString("wegnologyId");
            }
        }
        // An empty result means no cached entry for this session.
        if (wegnId.length() == 0) {
            API.getInstance2().findDeviceInAnyPlant(id, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject jsonObject) {
                    try {
                        int responseStatus = jsonObject.getInt("statusCode");
                        if (responseStatus == 200) {

                            JSONObject data = jsonObject.getJSONObject("data");
                            JSONObject json = new JSONObject();
                            json.put("deviceId", id);
                            json.put("wegnologyId", data.getString("id"));
                            deviceMap.put(json);
                            // Cached before sending, so a later send for this id in the same
                            // session skips the lookup.
                            sendData(data.getString("id"), id);

                        } else if (responseStatus == 401) {
                            // A 401 on lookup ends the whole run after the disconnect, even if
                            // other devices were already published, because skipNext keeps
                            // onDisconnectSuccess from calling sendNext.
                            skipNext = true;
                            sending = false;

                            try {
                                listener.onStatus(11, "");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            ready = true;
                            disconnect();
                        } else {
                            // Any other status ends the run the same way but reports 101 with the
                            // device id.
                            skipNext = true;
                            sending = false;
                            try {
                                listener.onStatus(101, id);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            ready = true;
                            disconnect();
                        }
                    } catch (Exception e) {
                        // If handling throws, only sending is cleared; the session stays open and
                        // no status is reported.
                        sending = false;
                        e.printStackTrace();
                    }
                }
            });
        } else {
            sendData(wegnId, id);
        }
    }

    /**
     * Deletes the rows just published and decides what comes next. doInBackground waits 500 ms,
     * then for each device of the current type calls the delete method of the same type group
     * sendData read from; onPostExecute then counts the rows that remain.
     */
    @SuppressLint("StaticFieldLeak")
    private class UploadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                Thread.sleep(500);
                MeasureStore measureStore = new MeasureStore(context);

                for (int i = 0; i < deviceIds.length(); i++) {
                    if (type.equals("minutely") || type.equals("minutely2") || type.equals("generic") ||type.equals("hourlyGearbox")) {
                        measureStore.deleteOldest50Measures(deviceIds.getString(i), type);
                    } else if (type.equals("hourly") || type.equals("globalV2")) {
                        measureStore.deleteOldest5Measures(deviceIds.getString(i), type);
                    } else {
                        measureStore.deleteOldestMeasure(deviceIds.getString(i), type);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            try {
                MeasureStore database = new MeasureStore(context);
                Cursor cursor = database.getAllMeasures();
                cursor.moveToFirst();
                int count = cursor.getCount();
                cursor.close();
                // More than one row left keeps the session (ready false) and calls sendNext
                // directly. With exactly one row left the session is closed and
                // onDisconnectSuccess calls sendNext, which sends that row over a new connection;
                // with none left, that sendNext reports 10 and ends the run.
                if (count > 1) {
                    ready = false;
                    sendNext();
                } else {
                    ready = true;
                    disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Decodes a generic record of at least 22 bytes: date at 0..4, three 16-bit accelerations at
     * 5..10 scaled by 11.3137 / 65535, three velocities at 11..16 scaled by 650 / 65535, two
     * signed temperatures in tenths at 17..18 and 19..20, and battery at 21 scaled by 4 / 255.
     * Example: 65535 reads 11.3137 and 650, 32768 about 5.657 and 325.0. No app version is added.
     */
    public JSONObject parseGenericPayload(String data) throws JSONException {

        byte[] payload = hexToBytes(data);
        JSONObject obj = new JSONObject();

        float accelerationX = (payload[5] & 0xFF) | ((payload[6] & 0xFF) << 8);
        float aX = ((accelerationX) * 11.3137f) / 65535;

        float accelerationY = (payload[7] & 0xFF) | ((payload[8] & 0xFF) << 8);
        float aY = ((accelerationY) * 11.3137f) / 65535;

        float accelerationZ = (payload[9] & 0xFF) | ((payload[10] & 0xFF) << 8);
        float aZ = ((accelerationZ) * 11.3137f) / 65535;

        float velX = (payload[11] & 0xFF) | ((payload[12] & 0xFF) << 8);
        float vX = ((velX) * 650) / 65535;

        float velY = (payload[13] & 0xFF) | ((payload[14] & 0xFF) << 8);
        float vY = ((velY) * 650) / 65535;

        float velZ = (payload[15] & 0xFF) | ((payload[16] & 0xFF) << 8);
        float vZ = ((velZ) * 650) / 65535;

        int tempSensor1 = (payload[17] & 0xFF) | ((payload[18] & 0xFF) << 8);
        float temp1 = ((float) tempSensor1) / 10;
        if (temp1 >= 3276.8) {
            temp1 -= 6553.6f;
        }

        int tempSensor2 = (payload[19] & 0xFF) | ((payload[20] & 0xFF) << 8);
        float temp2 = ((float) tempSensor2) / 10;

        if (temp2 >= 3276.8) {
            temp2 -= 6553.6f;
        }

        int battery = payload[21] & 0xFF;
        float batteryVoltage = battery * 4f / 255;

        obj.put("accelerationX", aX);
        obj.put("accelerationY", aY);
        obj.put("accelerationZ", aZ);
        obj.put("velX", vX);
        obj.put("velY", vY);
        obj.put("velZ", vZ);
        obj.put("motorTemperature", temp1);
        obj.put("environmentTemperature", temp2);
        obj.put("batteryVoltage", batteryVoltage);
        SharedPreferences sh = context.getSharedPreferences("User", 0);
        obj.put("gatewayId", sh.getString("mobileId", "NONAME"));

        String day = (String.format("%02x", payload[0]));
        String month = (String.format("%02x", payload[1]));
        String year = "20" + (String.format("%02x", payload[2]));
        String h = (String.format("%02x", payload[3]));
        String min = (String.format("%02x", payload[4]));
        String date = year + "-" + month + "-" + day + "T" + h + ":" + min + ":00.000Z";

        JSONObject json = new JSONObject();
        json.put("data", obj);
        json.put("time", date);

        return json;
    }

}
