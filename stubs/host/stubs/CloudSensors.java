/*
 * Stand-in for the cloud platform (not part of the app): what it does for the sensors themselves.
 * Product serials (the 10-digit number printed on a second-generation sensor) and the device pool
 * of each customer; the configuration frames it writes for a sensor; the measures of each device
 * (published by the phone over MQTT, or seeded) and the events raised when a measure passes the
 * alarm thresholds of the device's attributes; the spectra of an instant measure (sendData) and
 * the operating deflection shape of a synchronised measure (requestSync).
 *
 * Sample layouts it reads (little-endian, 16-bit signed samples):
 * - sendData, data "vibWaveformRaw": byte 0 scale in g, bytes 1-2 samples per axis, bytes 3-6 rate
 *   in Hz, byte 7 axis (0: X, Y and Z; 1: X; 2: Y; 3: Z), then the samples of each axis in turn;
 *   a sample s stands for s * scale / 32768 g (the same fields the app sent in its 07 command).
 * - requestSync, each point's "y": the sensor's sync download, a 12-byte head (tick, 2 bytes, points,
 *   rate) then its X, Y and Z samples one third each; "odr" is the rate in Hz as hex text.
 * - a second-generation sensor's stored measure (published as "globalMeasurements"): seconds since
 *   1970 (4 bytes), surface temperature in 0.01 °C (2, signed), velocity of X, Y and Z in 0.01 mm/s
 *   (2 each), as Sensor.SecondGen.store writes it; its time is kept to the minute.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class CloudSensors implements CloudServer.Area {
    /** What the specialist service reports, as attributes of the device. */
    static final List<String> SPECIALIST = List.of("unbalance", "misalignment", "bearing", "unknown", "activeField",
            "load", "outputPower", "consumption24h", "consumption30d");
    private final CloudServer cloud;
    /** The device serial (its Bluetooth address, bytes reversed, lower-case hex) by product serial. */
    public final Map<String, String> productSerials = new HashMap<>();
    /** Activated sensors not configured yet: {id, name, customerId, tags: [{key, value}]}. */
    public final List<JSONObject> pool = new ArrayList<>();
    /** The last value of each attribute of each device: device id -> {attribute: {value, time}}. */
    public final Map<String, JSONObject> measures = new HashMap<>();
    /** The events of each device, oldest first. */
    public final Map<String, List<JSONObject>> events = new HashMap<>();

    CloudSensors(CloudServer cloud) {
        this.cloud = cloud;
    }

    /** A product serial of a second-generation sensor with this Bluetooth address. */
    public void addProductSerial(String productSerial, String address) {
        String[] bytes = address.toLowerCase(Locale.ROOT).split(":");
        StringBuilder serial = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--)
            serial.append(bytes[i]);
        synchronized (cloud) {
            productSerials.put(productSerial, serial.toString());
        }
    }

    /** A measure of the device, as the broker would hand it on (time: yyyy-MM-ddTHH:mm:ss.SSSZ). */
    public void addMeasure(String deviceId, String time, String attribute, double value) throws Exception {
        synchronized (cloud) {
            store(deviceId, time, attribute, value);
        }
    }

    @Override
    public JSONObject handle(CloudServer cloud, String function, JSONObject body, String user) throws Exception {
        switch (function) {
            case "getProductSerials": {
                String serial = productSerials.get(body.optString("serialNumber"));
                return serial == null ? CloudServer.envelope(404, function, CloudServer.message("unknown product serial"))
                        : CloudServer.envelope(200, function, new JSONObject().put("serial", serial));
            }
            case "activatePoolDevice": {
                String serial = productSerials.get(body.optString("productId"));
                JSONObject customer = cloud.devices.get(body.optString("customerId"));
                if (serial == null || customer == null)
                    return CloudServer.envelope(404, function, CloudServer.message("unknown product or customer"));
                for (JSONObject device : pool)
                    if (device.getString("name").equals(body.getString("productId")))
                        return CloudServer.envelope(409, function, CloudServer.message("this sensor is active already"));
                JSONObject device = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 24))
                        .put("name", body.getString("productId")).put("customerId", customer.getString("id"))
                        .put("tags", new JSONArray().put(new JSONObject().put("key", "serialNumber").put("value", serial)));
                pool.add(device);
                return CloudServer.envelope(200, function, device);
            }
            case "getDevicePool": {
                if (!cloud.devices.containsKey(body.optString("customerId")))
                    return CloudServer.envelope(404, function, CloudServer.message("no such customer"));
                JSONArray items = new JSONArray();
                for (JSONObject device : pool)
                    if (device.getString("customerId").equals(body.getString("customerId")))
                        items.put(device);
                return CloudServer.envelope(200, function, new JSONObject().put("items", items));
            }
            case "requestConfiguration":
                return configuration(function, body);
            case "getMeasurements":
            case "requestMeasures": {
                JSONObject device = cloud.deviceByTag("serialNumber", body.optString("serialNumber"));
                if (device == null)
                    return CloudServer.envelope(404, function, CloudServer.message("no device with this serial number"));
                JSONObject data = new JSONObject(latest(device.getString("id")).toString());
                // the generic set of measures (type "generic") names the sensor's temperature temperatureB
                if (body.optString("type").equals("generic") && data.has("surfaceTemperature"))
                    data.put("temperatureB", data.get("surfaceTemperature"));
                return CloudServer.envelope(200, function, data.put("events", newest(device.getString("id"), Integer.MAX_VALUE)));
            }
            case "getLastSpecialistData": {
                JSONObject device = cloud.deviceByTag("serialNumber", body.optString("serialNumber"));
                if (device == null)
                    return CloudServer.envelope(404, function, CloudServer.message("no device with this serial number"));
                JSONObject data = new JSONObject();
                for (String name : SPECIALIST)
                    if (latest(device.getString("id")).has(name))
                        data.put(name, latest(device.getString("id")).get(name));
                // 502: the specialist has nothing on this device yet
                return CloudServer.envelope(data.length() == 0 ? 502 : 200, function, data);
            }
            case "getEventsByDeviceId":
            case "getLastEvents":
                if (!cloud.devices.containsKey(body.optString("deviceId")))
                    return CloudServer.envelope(404, function, CloudServer.message("no such device"));
                return CloudServer.envelope(200, function, new JSONObject().put("items",
                        newest(body.getString("deviceId"), function.equals("getLastEvents") ? 10 : Integer.MAX_VALUE)));
            case "sendData":
                return spectra(function, body);
            case "requestSync":
                return deflection(function, body);
            default:
                return null;
        }
    }

    /** The broker hands on what a phone published to wegnology/<device id>/state: its measures are stored. */
    void published(CloudServer cloud, String topic, Object payload) throws Exception {
        String[] parts = topic.split("/");
        if (parts.length < 2 || !cloud.devices.containsKey(parts[1]))
            return;
        List<JSONArray> records = new ArrayList<>();
        if (payload instanceof JSONArray)
            records.add((JSONArray) payload);
        JSONObject data = payload instanceof JSONObject ? ((JSONObject) payload).optJSONObject("data") : null;
        for (Iterator<String> keys = data == null ? null : data.keys(); keys != null && keys.hasNext(); ) {
            // the bulk measures: Base64 text of an array of {data, time}
            try {
                String text = new String(Base64.getDecoder().decode(data.getString(keys.next())), "UTF-8");
                if (text.trim().startsWith("["))
                    records.add(new JSONArray(text));
            } catch (Exception notBulk) {
                // another field (a raw waveform, a flag)
            }
        }
        if (data != null && data.has("globalMeasurements"))
            secondGen(parts[1], data.getString("globalMeasurements"));
        for (JSONArray list : records)
            for (int i = 0; i < list.length(); i++) {
                JSONObject record = list.optJSONObject(i);
                JSONObject values = record == null ? null : record.optJSONObject("data");
                for (Iterator<String> keys = values == null ? null : values.keys(); keys != null && keys.hasNext(); ) {
                    String attribute = keys.next();
                    if (values.get(attribute) instanceof Number)
                        store(parts[1], record.optString("time"), attribute, values.getDouble(attribute));
                }
            }
    }

    /**
     * The stored measures of a second-generation sensor, as the phone sends them: Base64 of
     * {value: their hex texts joined by commas, fwVersion}; each is laid out as Sensor.SecondGen.store
     * writes it.
     */
    private void secondGen(String deviceId, String encoded) throws Exception {
        JSONObject sent = new JSONObject(new String(Base64.getDecoder().decode(encoded), "UTF-8"));
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'", Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        for (String text : sent.optString("value").split(",")) {
            if (text.length() < 24)
                continue;
            java.nio.ByteBuffer measure = java.nio.ByteBuffer.wrap(hex(text)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            String time = iso.format(new java.util.Date((measure.getInt(0) & 0xffffffffL) * 1000));
            store(deviceId, time, "surfaceTemperature", measure.getShort(4) / 100.0);
            store(deviceId, time, "velX", (measure.getShort(6) & 0xffff) / 100.0);
            store(deviceId, time, "velY", (measure.getShort(8) & 0xffff) / 100.0);
            store(deviceId, time, "velZ", (measure.getShort(10) & 0xffff) / 100.0);
        }
    }

    private JSONObject latest(String deviceId) {
        return measures.computeIfAbsent(deviceId, id -> new JSONObject());
    }

    private JSONArray newest(String deviceId, int most) {
        List<JSONObject> list = events.getOrDefault(deviceId, new ArrayList<>());
        JSONArray items = new JSONArray();
        for (int i = list.size() - 1; i >= 0 && items.length() < most; i--)
            items.put(list.get(i));
        return items;
    }

    /** Keeps the value if it is the newest of the attribute, and raises an event when it passes a threshold. */
    private void store(String deviceId, String time, String attribute, double value) throws Exception {
        JSONObject last = latest(deviceId).optJSONObject(attribute);
        if (last == null || last.getString("time").compareTo(time) <= 0)
            latest(deviceId).put(attribute, new JSONObject().put("value", value).put("time", time));
        JSONObject device = cloud.devices.get(deviceId);
        JSONArray attributes = device == null ? null : device.optJSONArray("attributes");
        for (int i = 0; attributes != null && i < attributes.length(); i++) {
            JSONObject tags = attributes.getJSONObject(i).optJSONObject("attributeTags");
            if (!attributes.getJSONObject(i).optString("name").equals(attribute) || tags == null
                    || !tags.optString("thldEna").equals("true"))
                continue;
            String level = null, limit = null;
            if (tags.has("thldCUP") && value >= tags.getDouble("thldCUP")) {
                level = "critical";
                limit = tags.getString("thldCUP");
            } else if (tags.has("thldWUP") && value >= tags.getDouble("thldWUP")) {
                level = "error";
                limit = tags.getString("thldWUP");
            }
            if (level == null)
                continue;
            String text = attribute + " " + value + " reached the " + (level.equals("critical") ? "critical" : "alert")
                    + " limit " + limit;
            events.computeIfAbsent(deviceId, id -> new ArrayList<>()).add(new JSONObject()
                    .put("id", UUID.randomUUID().toString()).put("deviceId", deviceId).put("attribute", attribute)
                    .put("value", value).put("level", level).put("state", "new").put("subject", text)
                    .put("message", text).put("creationDate", time));
        }
    }

    /**
     * The frames the app writes to the sensor: header 00 cc LL LL 01 00 00 00 00, then cc 01 00 and
     * the configuration. General (03): acquisition rate in minutes (2 bytes), vibration wake-up (1),
     * wake-up limit (2). Specific (02): vibration rate (4), scale (1), setup flags (1: rmsAcc,
     * rmsVel, temperature, vibrationBandingIndex, noiseBandingIndex from bit 0), band count (1),
     * then each band's frequency and delta (2 each).
     */
    private JSONObject configuration(String function, JSONObject body) throws Exception {
        String action = body.optString("action");
        if (!(action.equals("general") || action.equals("specific")) || body.optInt("aquisitionRate") < 1)
            return CloudServer.envelope(400, function, CloudServer.message("action general or specific and an acquisition rate are needed"));
        if (!cloud.devices.containsKey(body.optString("assetId")))
            return CloudServer.envelope(404, function, CloudServer.message("no such asset"));
        String command, configuration;
        if (action.equals("general")) {
            command = "03";
            configuration = le(body.getInt("aquisitionRate"), 2) + le(body.optInt("vibrationWakeUp"), 1)
                    + le(body.optInt("vibrationWakeUpLimit"), 2);
        } else {
            command = "02";
            JSONObject kwargs = body.optJSONObject("kwargs") == null ? new JSONObject() : body.getJSONObject("kwargs");
            JSONObject setup = kwargs.optJSONObject("advancedSetup") == null ? new JSONObject() : kwargs.getJSONObject("advancedSetup");
            int flags = 0;
            String[] names = {"rmsAcc", "rmsVel", "temperature", "vibrationBandingIndex", "noiseBandingIndex"};
            for (int i = 0; i < names.length; i++)
                flags |= setup.optInt(names[i]) != 0 ? 1 << i : 0;
            JSONArray bands = kwargs.optJSONArray("vibrationBanding") == null ? new JSONArray() : kwargs.getJSONArray("vibrationBanding");
            StringBuilder text = new StringBuilder(le(kwargs.optLong("vibrationODR"), 4) + le(kwargs.optInt("vibrationScale"), 1)
                    + le(flags, 1) + le(bands.length(), 1));
            for (int i = 0; i < bands.length(); i++)
                text.append(le(bands.getJSONObject(i).optInt("freq"), 2)).append(le(bands.getJSONObject(i).optInt("delta"), 2));
            configuration = text.toString();
        }
        JSONObject data = new JSONObject().put("header", "00" + command + le(configuration.length() / 2, 2) + "0100" + "000000")
                .put("initConfiguration", command + "0100").put("configuration", configuration);
        if (action.equals("general"))
            data.put("globalConfigSensor", configuration);
        return CloudServer.envelope(200, function, data);
    }

    private static String le(long value, int bytes) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bytes; i++)
            text.append(String.format("%02x", (value >> (8 * i)) & 0xff));
        return text.toString();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    private static double[] samples(byte[] bytes, int from, int count, double scale) {
        double[] values = new double[count];
        double mean = 0;
        for (int i = 0; i < count; i++) {
            values[i] = (short) ((bytes[from + 2 * i] & 0xff) | (bytes[from + 2 * i + 1] << 8)) * scale;
            mean += values[i] / count;
        }
        for (int i = 0; i < count; i++)
            values[i] -= mean;
        return values;
    }

    /** The discrete Fourier transform {re, im} of a real signal, by splitting on the smallest factor of its length. */
    static double[][] dft(double[] re, double[] im) {
        int n = re.length;
        int r = 2;
        while (r < n && n % r != 0)
            r++;
        int m = n / r;
        double[][][] parts = new double[r][][];
        for (int q = 0; q < r; q++) {
            double[] subRe = new double[m], subIm = new double[m];
            for (int j = 0; j < m; j++) {
                subRe[j] = re[q + r * j];
                subIm[j] = im[q + r * j];
            }
            parts[q] = m == 1 ? new double[][]{subRe, subIm} : dft(subRe, subIm);
        }
        double[][] out = new double[2][n];
        for (int k = 0; k < n; k++)
            for (int q = 0; q < r; q++) {
                double angle = -2 * Math.PI * q * k / n, c = Math.cos(angle), s = Math.sin(angle);
                double pr = parts[q][0][k % m], pi = parts[q][1][k % m];
                out[0][k] += pr * c - pi * s;
                out[1][k] += pr * s + pi * c;
            }
        return out;
    }

    /** sendData: the spectrum of each axis of the instant measure, in g or (integrated) mm/s. */
    private JSONObject spectra(String function, JSONObject body) throws Exception {
        byte[] bytes;
        try {
            bytes = hex(body.getString("data"));
        } catch (Exception e) {
            return CloudServer.envelope(400, function, CloudServer.message("data must be the waveform as hex text"));
        }
        int scale = bytes.length < 8 ? 0 : bytes[0] & 0xff;
        int count = bytes.length < 8 ? 0 : (bytes[1] & 0xff) | (bytes[2] & 0xff) << 8;
        long rate = bytes.length < 8 ? 0 : (bytes[3] & 0xffL) | (bytes[4] & 0xffL) << 8 | (bytes[5] & 0xffL) << 16 | (bytes[6] & 0xffL) << 24;
        int axis = bytes.length < 8 ? 0 : bytes[7] & 0xff;
        String[] axes = axis == 0 ? new String[]{"X", "Y", "Z"} : new String[]{axis > 3 ? "" : "XYZ".substring(axis - 1, axis)};
        if (bytes.length < 8 || count < 2 || rate == 0 || axis > 3 || bytes.length != 8 + axes.length * count * 2)
            return CloudServer.envelope(400, function, CloudServer.message("the waveform header does not match its samples"));
        boolean velocity = body.optString("integration").equals("velocity");
        JSONObject data = new JSONObject();
        for (int a = 0; a < axes.length; a++) {
            double[] signal = samples(bytes, 8 + a * count * 2, count, scale / 32768.0);
            double[][] spectrum = dft(signal, new double[count]);
            JSONArray x = new JSONArray(), y = new JSONArray();
            double sum = 0;
            for (int k = 1; k <= count / 2; k++) {
                double frequency = (double) k * rate / count;
                double amplitude = 2 * Math.hypot(spectrum[0][k], spectrum[1][k]) / count;
                if (velocity)
                    amplitude = amplitude * 9806.65 / (2 * Math.PI * frequency);
                x.put(frequency);
                y.put(amplitude);
                sum += amplitude * amplitude / 2;
            }
            data.put("vibWaveform" + axes[a], new JSONObject().put("frequency", new JSONObject().put("x", x).put("y", y))
                    .put("stats", new JSONObject().put("rms", Math.sqrt(sum))).put("unit", velocity ? "mm/s" : "g"));
        }
        return CloudServer.envelope(200, function, data);
    }

    /**
     * requestSync: the five strongest frequencies of the points' X and Y motion (up to the body's
     * "frequency" in Hz, when given), each with twelve frames of the points' displacement in pixels
     * (the largest 100), {id<i>: {x, y}}.
     */
    private JSONObject deflection(String function, JSONObject body) throws Exception {
        List<double[][][]> points = new ArrayList<>();
        int count = -1;
        long rate = -1;
        try {
            for (int i = 0; body.has("id" + i); i++) {
                JSONObject point = body.getJSONObject("id" + i);
                byte[] download = hex(point.getString("y"));
                // the sensor's sync download: tick, 2 bytes, points, rate (12 bytes), then the samples
                byte[] bytes = java.util.Arrays.copyOfRange(download, 12, Math.max(12, download.length));
                int samples = bytes.length / 3 / 2;
                long odr = Long.parseLong(point.getString("odr"), 16);
                if ((count != -1 && samples != count) || (rate != -1 && odr != rate) || samples < 2 || odr == 0)
                    throw new IllegalArgumentException();
                count = samples;
                rate = odr;
                points.add(new double[][][]{dft(samples(bytes, 0, count, 1), new double[count]),
                        dft(samples(bytes, bytes.length / 3, count, 1), new double[count])});
            }
        } catch (Exception e) {
            return CloudServer.envelope(400, function, CloudServer.message("every point needs its samples (y) and the same rate (odr)"));
        }
        int top = count / 2;
        if (body.optInt("frequency") > 0)
            top = (int) Math.min(top, (long) body.getInt("frequency") * count / rate);
        double[] score = new double[top + 2];
        for (int k = 1; k <= top; k++)
            for (double[][][] point : points)
                score[k] += Math.hypot(point[0][0][k], point[0][1][k]) + Math.hypot(point[1][0][k], point[1][1][k]);
        // the peaks first (bins above both neighbours), strongest first; then the other bins
        List<Integer> bins = new ArrayList<>();
        for (int pass = 0; pass < 2; pass++)
            for (int found = 0; found < 5 && bins.size() < 5; found++) {
                int best = -1;
                for (int k = 1; k <= top; k++)
                    if (!bins.contains(k) && (pass == 1 || (score[k] > score[k - 1] && score[k] >= score[k + 1]))
                            && score[k] > 0 && (best == -1 || score[k] > score[best]))
                        best = k;
                if (best == -1)
                    break;
                bins.add(best);
            }
        if (points.isEmpty() || bins.size() < 5)
            return CloudServer.envelope(400, function, CloudServer.message("too few samples for five frequencies"));
        DecimalFormat format = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US));
        JSONObject data = new JSONObject().put("frequencies", new JSONArray());
        for (int k : bins) {
            String frequency = format.format((double) k * rate / count);
            double largest = 0;
            for (double[][][] point : points)
                largest = Math.max(largest, Math.max(Math.hypot(point[0][0][k], point[0][1][k]), Math.hypot(point[1][0][k], point[1][1][k])));
            JSONArray frames = new JSONArray();
            for (int t = 0; t < 12; t++) {
                double c = Math.cos(2 * Math.PI * t / 12), s = Math.sin(2 * Math.PI * t / 12);
                JSONObject frame = new JSONObject();
                for (int j = 0; j < points.size(); j++) {
                    double[][][] point = points.get(j);
                    frame.put("id" + j, new JSONObject()
                            .put("x", 100 / largest * (point[0][0][k] * c - point[0][1][k] * s))
                            .put("y", 100 / largest * (point[1][0][k] * c - point[1][1][k] * s)));
                }
                frames.put(frame);
            }
            data.getJSONArray("frequencies").put(frequency);
            data.put(frequency, frames);
        }
        return CloudServer.envelope(200, function, data);
    }
}
