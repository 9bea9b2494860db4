/*
 * Provides one shared MQTT client callback that only logs: arriving messages with their topic and
 * payload, lost connections and completed deliveries. getInstance creates the object on the first
 * call and returns the same object afterwards. The constructor ignores its Context.
 */
package net.pelmevia.iot.app.libraries.wegnology;

import android.content.Context;
import android.util.Log;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Singleton class that logs MQTT client callbacks.
 */
public class MqttManager implements MqttConnection {
    private static final String TAG = "net.pelmevia.iot.app.libraries.i.e";

    private static MqttManager instance = null;

    public MqttManager(Context context) {

    }

    // Returns singleton  class instance
    public static MqttManager getInstance(Context context) {
        if (instance == null) {
            instance = new MqttManager(context);
        }

        return instance;
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        Log.d(TAG, ".messageArrived() entered");
        // The payload bytes are turned into a String using the platform default charset.
        Log.d(TAG, ".messageArrived - Message received on topic " + topic + ": message is " + new String(message.getPayload()));
    }

    @Override
    public void connectionLost(Throwable throwable) {
        Log.e(TAG, ".connectionLost() entered");
    }

    @Override
    public void deliveryComplete(org.eclipse.paho.client.mqttv3.IMqttDeliveryToken token) {
        Log.d(TAG, ".deliveryComplete() entered");
    }
}
