/*
 * Every public call funnels into post(), which names the server function and hands over a JSON
 * body. post reads the base address and bearer token on the calling thread, then queues the
 * request on one background thread, so requests run one at a time in the order they were made. The
 * reply body is read whether the HTTP status signals success or error, parsed as JSON, and
 * delivered to the callback through a main-looper Handler. Any failure, such as a connect error, a
 * timeout or a body that is not JSON, becomes the 404 envelope carrying the exception text in
 * data.message. initialize must run first, because post needs the stored context.
 */
package net.pelmevia.iot.app.libraries.API;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pelmevia.iot.app.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The cloud client, one singleton. Each call is an HTTP POST of a JSON body to the server's
 * address (the setting "apiUrl" of the "User" preferences, else R.string.api_url) followed by the
 * call's name. The server answers with the envelope {statusCode, function, data}, which is handed to
 * the callback on the main thread; a call that cannot reach the server gets statusCode 404, which
 * the screens take for no internet (SecondGenSynchronize, InstantMeasure, SendGateway).
 */
public class API {
    /**
     * post invokes onResult once per request, on the main thread; it calls it without a null
     * check, so every call needs a non-null callback.
     */
    public interface ResponseCallback<T> {
        void onResult(T response);
    }

    /*
     * The other callback types the screens hand in. Each is a ResponseCallback, so every call
     * takes any of them and post() needs no per-type copy.
     */
    public interface ResultCallback<T> extends ResponseCallback<T> {
    }

    public interface Callback<T> extends ResponseCallback<T> {
    }

    /**
     * Screens can implement onResponse alone: the default onResult forwards to it, so post's
     * single onResult call reaches them.
     */
    public interface ResponseListener<T> extends ResponseCallback<T> {
        void onResponse(T response);

        @Override
        default void onResult(T response) {
            onResponse(response);
        }
    }

    /**
     * Null until initialize (or init, createInstance or setContext) runs; getInstance and
     * getInstance2 return it as it is, so they give null before then.
     */
    private static API instance;

    /**
     * Holds the application context, which outlives any screen, so keeping it does not hold an
     * activity alive; each initialize replaces it.
     */
    private Context context;
    /**
     * One worker thread: a slow request, up to 10 s to connect plus 30 s to read, delays every
     * request queued behind it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Callbacks run through this Handler so they can touch views directly.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The API singleton is initialized before any call; later screens use getInstance2(). */
    public static synchronized API initialize(Context context) {
        // Repeated calls keep the same instance and only swap the context.
        if (instance == null)
            instance = new API();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static API getInstance2() {
        return instance;
    }

    public static API getInstance() {
        return instance;
    }

    /**
     * init, createInstance and setContext all forward to initialize, so any of them sets up the
     * singleton.
     */
    public static void init(Context context) {
        initialize(context);
    }

    public static void createInstance(Context context) {
        initialize(context);
    }

    public static void setContext(Context context) {
        initialize(context);
    }

    /**
     * Methods that take a JSONObject send it unchanged as the whole body; the others build their
     * body with body().
     */
    public void login(JSONObject credentials, ResponseCallback<JSONObject> callback) {
        post("login", credentials, callback);
    }

    /** Registers the account that the body describes (firstName, lastName, email, password, language). */
    public void updateUser(JSONObject user, ResponseCallback<JSONObject> callback) {
        post("updateUser", user, callback);
    }

    public void requestPasswordReset(JSONObject email, ResponseCallback<JSONObject> callback) {
        post("requestPasswordReset", email, callback);
    }

    public void activatePoolDevice(JSONObject device, ResponseCallback<JSONObject> callback) {
        post("activatePoolDevice", device, callback);
    }

    /** Registers this phone (its ANDROID_ID); data holds deviceId, key and secret for MQTT. */
    public void addMobileDevice(String androidId, ResponseCallback<JSONObject> callback) {
        post("addMobileDevice", body("androidId", androidId), callback);
    }

    public void createAsset(JSONObject asset, String recipe, ResponseCallback<JSONObject> callback) {
        // body() puts the asset object in as a nested value, giving {"asset": {...}, "recipe":
        // "..."}.
        post("createAsset", body("asset", asset, "recipe", recipe), callback);
    }

    public void createCustomer(JSONObject customer, ResponseCallback<JSONObject> callback) {
        post("createCustomer", customer, callback);
    }

    public void createDevice(JSONObject device, String recipe, ResponseCallback<JSONObject> callback) {
        post("createDevice", body("device", device, "recipe", recipe), callback);
    }

    /** The asset search of a plant: the devices of the plant that match the typed query. */
    public void searchDevices(String query, String plantId, ResponseCallback<JSONObject> callback) {
        post("searchDevices", body("query", query, "plantId", plantId), callback);
    }

    /** Saves the user record (the settings screen sends it back with new tags). */
    public void createUser(JSONObject user, ResponseCallback<JSONObject> callback) {
        post("createUser", user, callback);
    }

    public void editAsset(JSONObject asset, String assetId, ResponseCallback<JSONObject> callback) {
        post("editAsset", body("asset", asset, "assetId", assetId), callback);
    }

    public void findDeviceInAnyPlant(String serialNumber, ResponseCallback<JSONObject> callback) {
        post("findDeviceInAnyPlant", body("serialNumber", serialNumber), callback);
    }

    public void findDevices(String tagKey, String tagValue, ResponseCallback<JSONObject> callback) {
        post("findDevices", body("tagKey", tagKey, "tagValue", tagValue), callback);
    }

    public void getBearing(JSONObject bearing, ResponseCallback<JSONObject> callback) {
        post("getBearing", bearing, callback);
    }

    public void getCustomerGroupDevices(ResponseCallback<JSONObject> callback) {
        // Calls without arguments send "{}"; only the Authorization header goes with it.
        post("getCustomerGroupDevices", new JSONObject(), callback);
    }

    public void getCustomers(ResponseCallback<JSONObject> callback) {
        post("getCustomers", new JSONObject(), callback);
    }

    public void getDevice(String deviceId, ResponseCallback<JSONObject> callback) {
        post("getDevice", body("deviceId", deviceId), callback);
    }

    /** The devices (assets) of a plant. */
    public void getDeviceById(String plantId, ResponseCallback<JSONObject> callback) {
        post("getDeviceById", body("plantId", plantId), callback);
    }

    public void getDevicePool(String customerId, ResponseCallback<JSONObject> callback) {
        post("getDevicePool", body("customerId", customerId), callback);
    }

    public void getDeviceRecipe(String serialNumber, ResponseCallback<JSONObject> callback) {
        post("getDeviceRecipe", body("serialNumber", serialNumber), callback);
    }

    public void getDevicesByParentId(String parentId, ResponseCallback<JSONObject> callback) {
        post("getDevicesByParentId", body("parentId", parentId), callback);
    }

    public void getDevicesByTag(String tagKey, String tagValue, ResponseCallback<JSONObject> callback) {
        post("getDevicesByTag", body("tagKey", tagKey, "tagValue", tagValue), callback);
    }

    public void getEventsByDeviceId(String deviceId, String type, ResponseCallback<JSONObject> callback) {
        post("getEventsByDeviceId", body("deviceId", deviceId, "type", type), callback);
    }

    public void getFirmwareInfo(ResponseCallback<JSONObject> callback) {
        post("getFirmwareInfo", new JSONObject(), callback);
    }

    public void getGearboxBandsFrequencies(JSONObject gears, ResponseCallback<JSONObject> callback) {
        post("getGearboxBandsFrequencies", gears, callback);
    }

    public void getGearboxBySerialNumber(String serialNumber, ResponseCallback<JSONObject> callback) {
        post("getGearboxBySerialNumber", body("serialNumber", serialNumber), callback);
    }

    public void getLastEvents(String deviceId, String type, ResponseCallback<JSONObject> callback) {
        post("getLastEvents", body("deviceId", deviceId, "type", type), callback);
    }

    public void getLastSpecialistData(String serialNumber, ResponseCallback<JSONObject> callback) {
        post("getLastSpecialistData", body("serialNumber", serialNumber), callback);
    }

    public void getLatestFirmware(ResponseCallback<JSONObject> callback) {
        // Without a recipe the body is "{}"; the overload below sends {"recipe": recipe} to the
        // same function.
        post("getLatestFirmware", new JSONObject(), callback);
    }

    public void getLatestFirmware(String recipe, ResponseCallback<JSONObject> callback) {
        post("getLatestFirmware", body("recipe", recipe), callback);
    }

    public void getMeasurements(String serialNumber, String type, ResponseCallback<JSONObject> callback) {
        post("getMeasurements", body("serialNumber", serialNumber, "type", type), callback);
    }

    public void getMobileAndroidInfo(ResponseCallback<JSONObject> callback) {
        post("getMobileAndroidInfo", new JSONObject(), callback);
    }

    public void getMotorscanBearings(JSONObject bearings, ResponseCallback<JSONObject> callback) {
        post("getMotorscanBearings", bearings, callback);
    }

    public void getPlants(ResponseCallback<JSONObject> callback) {
        post("getPlants", new JSONObject(), callback);
    }

    public void getProductModelBySerialNumber(String serialNumber, ResponseCallback<JSONObject> callback) {
        post("getProductModelBySerialNumber", body("serialNumber", serialNumber), callback);
    }

    public void getProductSerials(String serialNumber, ResponseCallback<JSONObject> callback) {
        post("getProductSerials", body("serialNumber", serialNumber), callback);
    }

    public void getUser(ResponseCallback<JSONObject> callback) {
        post("getUser", new JSONObject(), callback);
    }

    public void requestConfiguration(JSONObject request, ResponseCallback<JSONObject> callback) {
        post("requestConfiguration", request, callback);
    }

    public void requestMeasures(String serialNumber, String type, ResponseCallback<JSONObject> callback) {
        post("requestMeasures", body("serialNumber", serialNumber, "type", type), callback);
    }

    public void requestSync(JSONObject request, ResponseCallback<JSONObject> callback) {
        post("requestSync", request, callback);
    }

    public void sendData(JSONObject measure, ResponseCallback<JSONObject> callback) {
        post("sendData", measure, callback);
    }

    public void updateDevice(JSONObject device, String deviceId, ResponseCallback<JSONObject> callback) {
        post("updateDevice", body("device", device, "deviceId", deviceId), callback);
    }

    /** Creates the device under the recipe; 520/521 answer that it exists, with its id in data.id. */
    public void updateDeviceById(JSONObject device, String recipe, ResponseCallback<JSONObject> callback) {
        post("updateDeviceById", body("device", device, "recipe", recipe), callback);
    }

    public void updateDeviceRecord(JSONObject device, String deviceId, ResponseCallback<JSONObject> callback) {
        post("updateDeviceRecord", body("device", device, "deviceId", deviceId), callback);
    }

    /** Fetches the firmware file at url; data is its content as hex text when its MD5 matches md5. */
    public void verifyMd5Checksum(String url, String md5, ResponseCallback<JSONObject> callback) {
        post("verifyMd5Checksum", body("url", url, "md5", md5), callback);
    }

    /** A request body from name, value pairs. */
    private static JSONObject body(Object... pairs) {
        // pairs alternates name and value. If a name is not a String, or the count is odd, the
        // exception is caught and printed, and the pairs added before it are kept. Android's
        // JSONObject.put drops the key when the value is null, so body("deviceId", "42", "type",
        // null) yields {"deviceId":"42"}.
        JSONObject body = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2)
                body.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return body;
    }

    private String baseUrl() {
        // Read on every call, so a changed apiUrl applies to the next request; the function name
        // is appended with no separator, so a base ending in "/api/" plus "login" gives
        // ".../api/login".
        return context.getSharedPreferences("User", Context.MODE_PRIVATE)
                .getString("apiUrl", context.getString(R.string.api_url));
    }

    void post(final String function, final JSONObject body, final ResponseCallback<JSONObject> callback) {
        final String url = baseUrl() + function;
        // Read at call time, not when the request runs; with no saved token the header is "Bearer
        // " followed by nothing.
        final String token = context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("Token", "");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    try {
                        connection.setRequestMethod("POST");
                        // Both timeouts are in milliseconds; exceeding either throws, and the call
                        // ends as the 404 envelope.
                        connection.setConnectTimeout(10000);
                        connection.setReadTimeout(30000);
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", "application/json");
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                        // Closing the stream completes the body before getResponseCode below makes
                        // the request wait for the answer.
                        try (OutputStream out = connection.getOutputStream()) {
                            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                        }
                        ByteArrayOutputStream text = new ByteArrayOutputStream();
                        // Statuses of 400 and above read the error stream, so an error envelope
                        // the server writes still reaches the caller. When an error status has no
                        // body, getErrorStream returns null, the read then throws, and the 404
                        // envelope is returned.
                        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                            byte[] buffer = new byte[8192];
                            // read returns -1 at the end of the stream, which ends the loop.
                            for (int n; (n = in.read(buffer)) > 0; )
                                text.write(buffer, 0, n);
                        }
                        // The HTTP status itself is not kept; callers see only the statusCode the
                        // server wrote in the body, and text that is not JSON throws here.
                        response = new JSONObject(text.toString("UTF-8"));
                    } finally {
                        // Runs on success and failure alike, releasing the connection before the
                        // callback is posted.
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    // The synthetic envelope mirrors the server's shape, so callers check
                    // statusCode the same way in every case; its puts cannot fail for these
                    // values, hence the empty catch.
                    response = new JSONObject();
                    try {
                        response.put("statusCode", 404);
                        response.put("function", function);
                        response.put("data", new JSONObject().put("message", e.toString()));
                    } catch (Exception ignored) {
                    }
                }
                final JSONObject result = response;
                // Posted unconditionally, so the callback runs on the main thread even if the
                // screen that made the call has closed.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        });
    }
}
