/*
 * Stand-in for the cloud platform (not part of the app): a small HTTP server on 127.0.0.1 that
 * keeps its data in memory. The app's API client posts a JSON body to /<call name>; every answer
 * is the envelope {statusCode, function, data} that the app's callbacks read.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CloudServer {
    private final HttpServer server;
    /** Accounts by e-mail address. */
    public final Map<String, JSONObject> users = new HashMap<>();
    /** The e-mail address behind each token handed out at log-in. */
    final Map<String, String> tokens = new HashMap<>();
    /**
     * Devices (customers, plants, assets, sensors, gateways) by id: {id, name, deviceClass, parentId,
     * tags: {name: [values]}, attributes: [{name, attributeTags}]} (CloudAssets keeps them).
     */
    public final Map<String, JSONObject> devices = new LinkedHashMap<>();
    /** The MQTT secret of each phone registered with addMobileDevice, by access key. */
    final Map<String, String> mobileSecrets = new HashMap<>();
    /** What phones published to the broker, in order: {topic, payload}. */
    public final List<JSONObject> received = new ArrayList<>();
    /** The calls of each part of the platform (plants and assets, sensors, ...), each in its own file. */
    public interface Area {
        /** The answer to the call, or null when the call is not this area's. */
        JSONObject handle(CloudServer cloud, String function, JSONObject body, String user) throws Exception;
    }

    /** Files the cloud serves by GET at url() + "files/" + name (firmware images). */
    public final Map<String, byte[]> files = new HashMap<>();
    public final CloudAssets assets = new CloudAssets(this);
    public final CloudSensors sensors = new CloudSensors(this);
    public final CloudFirmware firmware = new CloudFirmware(this);
    public final CloudMachines machines = new CloudMachines();
    final List<Area> areas = new ArrayList<>(List.of(
            assets,
            sensors,
            firmware,
            machines
    ));
    /** The oldest app version the cloud still takes measures from. */
    public String minimumAppVersion = "1.0";

    /** Starts the server on the given port of 127.0.0.1 (0: any free port). */
    public CloudServer(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The address the app is pointed at (its "apiUrl" setting). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Requests being answered now (the phone waits for them before it calls the screen settled). */
    public final java.util.concurrent.atomic.AtomicInteger busy = new java.util.concurrent.atomic.AtomicInteger();

    private void exchange(HttpExchange exchange) {
        busy.incrementAndGet();
        try {
            String function = exchange.getRequestURI().getPath().substring(1);
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            in.transferTo(text);
            JSONObject body = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            String user = auth == null ? null : tokens.get(auth.replace("Bearer ", ""));
            JSONObject reply;
            synchronized (this) {
                reply = handle(function, body, user);
            }
            byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
            Phone.waitForScreen();
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        } finally {
            busy.decrementAndGet();
        }
    }

    private void file(HttpExchange exchange) {
        try {
            byte[] bytes;
            synchronized (this) {
                bytes = files.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            }
            if (bytes == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        } catch (Exception e) {
            e.printStackTrace();
            exchange.close();
        }
    }

    /** Adds a device; tags are name, value pairs. */
    public synchronized JSONObject addDevice(String name, String deviceClass, String... tags) throws Exception {
        JSONObject device = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 24))
                .put("name", name).put("deviceClass", deviceClass).put("tags", new JSONObject())
                .put("attributes", new org.json.JSONArray());
        for (int i = 0; i + 1 < tags.length; i += 2)
            device.getJSONObject("tags").put(tags[i], new org.json.JSONArray().put(tags[i + 1]));
        devices.put(device.getString("id"), device);
        return device;
    }

    /** The first device whose tag holds the value, or null. */
    JSONObject deviceByTag(String tag, String value) throws Exception {
        for (JSONObject device : devices.values()) {
            org.json.JSONArray values = device.getJSONObject("tags").optJSONArray(tag);
            for (int i = 0; values != null && i < values.length(); i++)
                if (values.optString(i).equals(value))
                    return device;
        }
        return null;
    }

    /** The broker asks whether a phone may connect with this key and secret. */
    public synchronized boolean mobileValid(String key, String secret) {
        return key != null && secret != null && secret.equals(mobileSecrets.get(key));
    }

    /** The broker hands on what a phone published. */
    public synchronized void publish(String topic, String payload) throws Exception {
        Object value = payload.trim().isEmpty() ? "" : new JSONTokener(payload).nextValue();
        received.add(new JSONObject().put("topic", topic).put("payload", value));
        sensors.published(this, topic, value);
    }

    static JSONObject envelope(int statusCode, String function, Object data) throws Exception {
        return new JSONObject().put("statusCode", statusCode).put("function", function).put("data", data);
    }

    static JSONObject message(String text) throws Exception {
        return new JSONObject().put("message", text);
    }

    /** One call: its name, its body and the e-mail address of the logged-in user (or null). */
    JSONObject handle(String function, JSONObject body, String user) throws Exception {
        switch (function) {
            case "updateUser": {
                String email = body.optString("email");
                if (email.isEmpty() || body.optString("password").length() < 8)
                    return envelope(400, function, message("e-mail and a password of 8 characters or more are needed"));
                if (users.containsKey(email))
                    return envelope(409, function, message("an account with this e-mail exists"));
                JSONObject account = new JSONObject(body.toString()).put("id", UUID.randomUUID().toString());
                users.put(email, account);
                return envelope(200, function, new JSONObject().put("id", account.getString("id")).put("email", email));
            }
            case "login": {
                JSONObject account = users.get(body.optString("email"));
                if (account == null || !account.getString("password").equals(body.optString("password")))
                    return envelope(401, function, message("incorrect e-mail or password"));
                String token = UUID.randomUUID().toString();
                tokens.put(token, account.getString("email"));
                return envelope(200, function, new JSONObject().put("result", new JSONObject()
                        .put("authToken", token).put("userId", account.getString("id"))));
            }
            case "requestPasswordReset": {
                if (!users.containsKey(body.optString("email")))
                    return envelope(404, function, message("no account with this e-mail"));
                return envelope(200, function, message("a reset link was sent to " + body.optString("email")));
            }
            default:
                break;
        }
        if (user == null)
            return envelope(401, function, message("log in first"));
        JSONObject account = users.get(user);
        switch (function) {
            case "getMobileAndroidInfo":
                return envelope(200, function, new JSONObject().put("version", minimumAppVersion));
            case "addMobileDevice": {
                String key = UUID.randomUUID().toString();
                String secret = UUID.randomUUID().toString();
                mobileSecrets.put(key, secret);
                return envelope(200, function, new JSONObject().put("deviceId", "mobile-" + body.optString("androidId"))
                        .put("key", key).put("secret", secret));
            }
            case "findDeviceInAnyPlant": {
                JSONObject device = deviceByTag("serialNumber", body.optString("serialNumber"));
                return device == null ? envelope(404, function, message("no device with this serial number"))
                        : envelope(200, function, device);
            }
            case "getUser": {
                JSONObject data = new JSONObject(account.toString());
                data.remove("password");
                return envelope(200, function, data);
            }
            case "createUser": {
                // saves the user record sent back with its tags (the unit system)
                if (!user.equals(body.optString("email")))
                    return envelope(400, function, message("the user record of the logged-in user is needed"));
                String unit = body.optJSONObject("userTags") == null ? "" : body.getJSONObject("userTags").optString("unit");
                if (!unit.equals("metric") && !unit.equals("imperial"))
                    return envelope(400, function, message("unit must be metric or imperial"));
                account.put("userTags", new JSONObject().put("unit", unit));
                return envelope(200, function, new JSONObject().put("userTags", account.getJSONObject("userTags")));
            }
            default:
                for (Area area : areas) {
                    JSONObject answer = area.handle(this, function, body, user);
                    if (answer != null)
                        return answer;
                }
                return envelope(404, function, message("unknown call"));
        }
    }
}
