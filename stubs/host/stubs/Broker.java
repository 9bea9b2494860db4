/*
 * Stand-in for the cloud's MQTT broker (not part of the app): a served broker (Moquette) on
 * 127.0.0.1. A phone connects with the key and secret the cloud gave it (addMobileDevice); what it
 * publishes is handed on to the cloud stand-in.
 */
package stubs;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

public class Broker {
    private final Server server = new Server();
    public final int port;

    public Broker(CloudServer cloud, int port) throws Exception {
        if (port == 0)
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
        this.port = port;
        Properties properties = new Properties();
        properties.setProperty("host", "127.0.0.1");
        properties.setProperty("port", String.valueOf(port));
        properties.setProperty("websocket_port", "disabled");
        properties.setProperty("allow_anonymous", "false");
        properties.setProperty("persistence_enabled", "false");
        properties.setProperty("telemetry_enabled", "false");
        // an instant measure's waveform, or a gearbox time waveform (some 100 kB), is larger than the default limit of 8092 bytes
        properties.setProperty("netty.mqtt.message_size", "4194304");
        AbstractInterceptHandler handOn = new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "cloud";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
                error.printStackTrace();
            }

            @Override
            public void onPublish(InterceptPublishMessage message) {
                try {
                    cloud.publish(message.getTopicName(), message.getPayload().toString(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        server.startServer(new MemoryConfig(properties), Collections.singletonList(handOn), null,
                (clientId, username, password) -> password != null && cloud.mobileValid(username, new String(password, StandardCharsets.UTF_8)),
                null);
    }

    public String url() {
        return "tcp://127.0.0.1:" + port;
    }

    public void stop() {
        server.stopServer();
    }
}
