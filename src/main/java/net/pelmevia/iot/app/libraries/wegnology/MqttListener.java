package net.pelmevia.iot.app.libraries.wegnology;

/**
 * Adds no members of its own.
 */
public interface MqttListener extends l.b.a.a.a.b{}
