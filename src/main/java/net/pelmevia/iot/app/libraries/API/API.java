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
 * the callback on the main thread; a call that cannot reach the server gets statusCode 503.
 */
public class API {
    public interface ResponseCallback<T> {
        void onResult(T response);
    }

    private static API instance;

    private Context context;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The API singleton is initialized before any call; later screens use getInstance2(). */
    public static synchronized API initialize(Context context) {
        if (instance == null)
            instance = new API();
        instance.context = context.getApplicationContext();
        return instance;
    }

    public static API getInstance2() {
        return instance;
    }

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

    private String baseUrl() {
        return context.getSharedPreferences("User", Context.MODE_PRIVATE)
                .getString("apiUrl", context.getString(R.string.api_url));
    }

    void post(final String function, final JSONObject body, final ResponseCallback<JSONObject> callback) {
        final String url = baseUrl() + function;
        final String token = context.getSharedPreferences("User", Context.MODE_PRIVATE).getString("Token", "");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(30000);
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Authorization", "Bearer " + token);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                    }
                    InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream text = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; )
                        text.write(buffer, 0, n);
                    in.close();
                    response = new JSONObject(text.toString("UTF-8"));
                } catch (Exception e) {
                    response = new JSONObject();
                    try {
                        response.put("statusCode", 503);
                        response.put("function", function);
                        response.put("data", new JSONObject().put("message", e.toString()));
                    } catch (Exception ignored) {
                    }
                }
                final JSONObject result = response;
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
