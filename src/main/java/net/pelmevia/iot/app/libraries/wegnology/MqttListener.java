/*
 * Gives the Paho MQTT action-listener interface a name in this package without adding methods.
 */
package net.pelmevia.iot.app.libraries.wegnology;

public interface MqttListener extends org.eclipse.paho.client.mqttv3.IMqttActionListener{}
