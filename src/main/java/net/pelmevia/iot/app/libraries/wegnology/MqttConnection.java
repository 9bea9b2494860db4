/*
 * Gives the Paho MQTT client callback interface a name in this package without adding methods.
 */
package net.pelmevia.iot.app.libraries.wegnology;

import org.eclipse.paho.client.mqttv3.MqttCallback;

public interface MqttConnection extends MqttCallback {}
