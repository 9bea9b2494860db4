package net.pelmevia.iot.app.libraries.wegnology;

import l.b.a.a.a.h_2;

/**
 * Adds no members of its own.
 */
public interface MqttConnection extends h_2 {}
