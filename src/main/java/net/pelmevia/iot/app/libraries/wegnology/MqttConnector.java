package net.pelmevia.iot.app.libraries.wegnology;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.pelmevia.iot.app.R;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;

/**
 * The phone's MQTT connection, one singleton over a Paho MqttAsyncClient. The phone connects as
 * the mobile device the cloud registered for it (client id mobileId, user accessKey, password
 * accessSecret) to the broker of the setting "mqttUrl" of the "User" preferences, else
 * R.string.mqtt_url. A sensor's payload is published to "<platform>/<deviceId>/state". Every
 * result reaches the listener on the main thread.
 */
public class MqttConnector {
    private static final String TAG = "MqttConnector";

    private static MqttConnector instance;

    private Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MqttAsyncClient client;

    /** The one connector; it reads its settings through the context it was given last. */
    public static synchronized MqttConnector getInstance(Context context) {
        if (instance == null)
            instance = new MqttConnector();
        instance.context = context.getApplicationContext();
        return instance;
    }

    /**
     * Opens a new connection for the phone. deviceId and type name the sensor whose measures are
     * about to be sent; the connection itself is the phone's.
     */
    public void connect(MqttCallback callback, IMqttActionListener listener, String deviceId, String type,
                        String accessKey, String accessSecret, String mobileId) {
        IMqttActionListener onMain = onMainThread(listener);
        try {
            if (client != null) {
                if (client.isConnected())
                    client.disconnectForcibly();
                client.close();
            }
            String url = context.getSharedPreferences("User", Context.MODE_PRIVATE)
                    .getString("mqttUrl", context.getString(R.string.mqtt_url));
            Log.d(TAG, "connect " + mobileId + " to " + url + " for " + type + " " + deviceId);
            client = new MqttAsyncClient(url, mobileId, new MemoryPersistence());
            client.setCallback(callback);
            MqttConnectOptions options = new MqttConnectOptions();
            options.setCleanSession(true);
            options.setUserName(accessKey);
            options.setPassword(accessSecret.toCharArray());
            client.connect(options, null, onMain);
        } catch (Exception e) {
            onMain.onFailure(null, e);
        }
    }

    public void publish(Object userContext, String payload, int qos, boolean retained, IMqttActionListener listener,
                        String platform, String deviceId) {
        IMqttActionListener onMain = onMainThread(listener);
        try {
            MqttMessage message = new MqttMessage(payload.getBytes(StandardCharsets.UTF_8));
            message.setQos(qos);
            message.setRetained(retained);
            client.publish(platform + "/" + deviceId + "/state", message, userContext, onMain);
        } catch (Exception e) {
            onMain.onFailure(null, e);
        }
    }

    /**
     * A client that is not connected has nothing to disconnect: the listener hears nothing, so a
     * failed connection ends the uploader's round with the failure it already reported.
     */
    public void disconnect(IMqttActionListener listener) {
        IMqttActionListener onMain = onMainThread(listener);
        if (client == null || !client.isConnected())
            return;
        try {
            client.disconnect(null, onMain);
        } catch (MqttException e) {
            onMain.onFailure(null, e);
        }
    }

    private IMqttActionListener onMainThread(final IMqttActionListener listener) {
        return new IMqttActionListener() {
            @Override
            public void onSuccess(final IMqttToken token) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onSuccess(token);
                    }
                });
            }

            @Override
            public void onFailure(final IMqttToken token, final Throwable exception) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onFailure(token, exception);
                    }
                });
            }
        };
    }
}
