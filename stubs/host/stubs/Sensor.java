/*
 * Stand-in for a wireless sensor (not part of the app): a device that the phone's Bluetooth LE scan
 * sees, with the scan record the app reads, and that accepts the app's GATT connection, offers its
 * service on discovery, checks the handshake with its own key and answers each command written to
 * it with the frames libraries/bluetooth.java parses, computed from its own state. First
 * generation: the command tables of res/raw/commands.json (the app reads the same file). Second
 * generation: the "00 CC" frames on the Nordic UART characteristics.
 *
 * A test creates one (new Sensor.FirstGen(address, name, "MCS001")), sets its key, firmware and
 * measures (fields below), lets it advertise(), and reads back what the app wrote to it (written,
 * received).
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.pelmevia.iot.app.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Scanner;
import java.util.UUID;

public abstract class Sensor {
    public final String address;
    public final String name;
    /** MCS001, MCS002, MCS005 (first generation: the family of the firmware it runs), MCS006... */
    public String type;
    /** The handshake key; the app's setting "handshakeKey" must hold the same for it to be let in. */
    public String key = "stand-in key";
    public String fwVersion;
    /** Every frame the app wrote to the command characteristic, in order. */
    public final List<byte[]> written = new ArrayList<>();
    /** The data of the last command of each name (first generation) or code "02", "0b"... (second). */
    public final Map<String, byte[]> received = new HashMap<>();
    public boolean authenticated;
    /** A command in the middle of whose answer the sensor goes out of reach once (null: none). */
    public String dropIn;

    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify;
    String token;
    final Handler radio = new Handler(Looper.getMainLooper());

    protected Sensor(String address, String name, String type) {
        this.address = address;
        this.name = name;
        this.type = type;
        device();
    }

    /** The advertisement: manufacturer data laid out where the app's scan callbacks read it. */
    public abstract byte[] scanRecord();

    /** The GATT service with its characteristics: the app writes to the first, is notified on the second. */
    abstract BluetoothGattService service();

    /** A frame (or packet) the app wrote. */
    abstract void receive(byte[] value);

    public BluetoothDevice device() {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        return device;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Sends one advertisement to every scan the app is running. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter()).getLeScanCallbacks()))
            callback.onLeScan(device(), -55, scanRecord());
    }

    /** The app connects: offer the service, report the connection, then see every write (as a radio would, later). */
    void accept(BluetoothGatt connection) {
        gatt = connection;
        BluetoothGattCallback app = this.app = shadowOf(gatt).getGattCallback();
        authenticated = false;
        BluetoothGattService service = service();
        notify = service.getCharacteristics().get(1);
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue().clone();
                radio.post(() -> app.onCharacteristicWrite(g, c, status));
                if (c == service.getCharacteristics().get(0))
                    written.add(value);
                receive(c, value);
            }
        });
        radio.post(() -> shadowOf(connection).notifyConnection(address));
    }

    void receive(BluetoothGattCharacteristic c, byte[] value) {
        receive(value);
    }

    /** Notifies the app of one packet. */
    void send(byte[] packet) {
        BluetoothGatt connection = gatt;
        BluetoothGattCallback app = this.app;
        BluetoothGattCharacteristic notify = this.notify;
        radio.post(() -> {
            notify.setValue(packet);
            app.onCharacteristicChanged(connection, notify);
        });
    }

    static BluetoothGattService service(String service, String write, String notify) {
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(write),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(UUID.fromString(notify),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notifying.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notifying);
        return gattService;
    }

    /** A new random token (hex as the app reads it) and its bytes as sent. */
    byte[] newToken() {
        byte[] bytes = new byte[4];
        new Random().nextBytes(bytes);
        token = hex(bytes);
        return bytes;
    }

    /** What the app must answer to the token: lower-case hex MD5 of key + token. */
    boolean tokenMatches(byte[] answer) {
        try {
            String expected = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest((key + token).getBytes("UTF-8"))));
            return token != null && hex(answer).equals(expected);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Goes out of reach: after what it has sent so far, the link drops. */
    void drop() {
        dropIn = null;
        BluetoothGatt connection = gatt;
        radio.post(() -> shadowOf(connection).notifyDisconnection(address));
    }

    /**
     * The sensor's NFC tag as the phone's NFC service hands it over: an NDEF tag whose first record
     * has a 9-byte payload with the Bluetooth address in bytes 3 to 8, last byte first.
     */
    public android.nfc.Tag nfcTag() {
        byte[] payload = new byte[9];
        String[] parts = address.split(":");
        for (int i = 0; i < 6; i++)
            payload[8 - i] = (byte) Integer.parseInt(parts[i], 16);
        android.nfc.NdefMessage message = new android.nfc.NdefMessage(new android.nfc.NdefRecord(android.nfc.NdefRecord.TNF_UNKNOWN, null, null, payload));
        android.os.Bundle ndef = new android.os.Bundle();
        ndef.putParcelable(android.nfc.tech.Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_MAXLENGTH, 137);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_CARDSTATE, android.nfc.tech.Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(android.nfc.tech.Ndef.EXTRA_NDEF_TYPE, android.nfc.tech.Ndef.TYPE_2);
        // the NFC service's side of the tag: connected, present, and the message read
        android.nfc.INfcTag service = (android.nfc.INfcTag) java.lang.reflect.Proxy.newProxyInstance(Sensor.class.getClassLoader(),
                new Class<?>[]{android.nfc.INfcTag.class}, (proxy, method, args) ->
                        method.getName().equals("ndefRead") ? message
                                : method.getName().equals("toString") ? "the NFC service"
                                : method.getReturnType() == boolean.class ? true
                                : method.getReturnType() == int.class ? 0 : null);
        android.nfc.Tag tag = new android.nfc.Tag(bytes(address.replace(":", "")), new int[]{android.nfc.tech.TagTechnology.NDEF},
                new android.os.Bundle[]{ndef}, 1, 0, service);
        // Robolectric's connect() only sets a flag: the tag itself says NDEF is the technology connected
        tag.setConnectedTechnology(android.nfc.tech.TagTechnology.NDEF);
        return tag;
    }

    /** Its Bluetooth address with the bytes in reverse order: the id of a sensor that finding_device finds again after an update. */
    public byte[] addressBackwards() {
        byte[] address = bytes(this.address.replace(":", ""));
        for (int i = 0; i < address.length / 2; i++) {
            byte b = address[i];
            address[i] = address[address.length - 1 - i];
            address[address.length - 1 - i] = b;
        }
        return address;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes)
            text.append(String.format("%02x", b));
        return text.toString();
    }

    static byte[] bytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static byte[] atLeast(byte[] data, int length) {
        return data.length >= length ? data : Arrays.copyOf(data, length);
    }

    static int[] version(String version) {
        String[] parts = (version + ".0.0").split("\\.");
        return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
    }

    /** A first-generation sensor: company id 27 06 0t at bytes 2 to 4, t = 1, 2 or 5 by type. */
    public static class FirstGen extends Sensor {
        /** The data of one full FFT frame: 311 packets of 20 bytes less the 3-byte head. */
        public static final int FFT_BYTES = 311 * 20 - 3;
        /** 0 in standard mode; anything else in gateway mode, 0xff before it is configured. */
        public int status;
        /** The id the sensor reports: a big-endian number to tiers 0 and 1, hex to the others. */
        public byte[] id = {0x00, 0x12, (byte) 0xd6, (byte) 0x87};
        /** The live readings: FFT (MCS001, MCS002), time waveform (MCS005), temperatures in tenths of a degree. */
        public byte[] fft = new byte[FFT_BYTES];
        public byte[] waveform = new byte[64];
        public int temperature = 235, ambient = 221;
        /** Added to the temperature it reports; a calibration sets it so that the surface reads as the air around it. */
        public int offset;
        /** Stored measures (data only): per-minute and per-hour records, FFTs, short records (tiers 0 to 2). */
        public final List<byte[]> minutes = new ArrayList<>(), hours = new ArrayList<>(), ffts = new ArrayList<>(), shorts = new ArrayList<>();
        /** Its last minute and hour records, which it keeps after their download (null: it has measured none). */
        byte[] lastMinute, lastHour;
        /** The twelve measuring start times written by sendSchedule (hour, minute; ff ff unset). */
        public final byte[] schedule = new byte[24];
        long firmwareLength;
        final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
        /** The CRC the app announced for the new firmware; the chunk (from 0) the radio garbles on its way in, -1 none. */
        long firmwareCrc;
        public int garbledChunk = -1;

        public FirstGen(String address, String name, String type) {
            super(address, name, type);
            fwVersion = type.equals("MCS001") ? "2.0.3" : "0.9.2";
            Arrays.fill(schedule, (byte) 0xff);
        }

        /**
         * In gateway mode it opens a window for a phone before each report to its gateway: an
         * advertisement in standard mode, then one in gateway mode.
         */
        @Override
        public void advertise() {
            if (status != 0 && status != 0xff) {
                int mode = status;
                status = 0;
                super.advertise();
                status = mode;
            }
            super.advertise();
        }

        @Override
        public byte[] scanRecord() {
            byte[] record = new byte[31];
            record[0] = 0x1e;
            record[1] = (byte) 0xff;
            record[2] = 0x27;
            record[3] = 0x06;
            record[4] = (byte) Integer.parseInt(type.substring(4));
            record[5] = (byte) status;
            return record;
        }

        @Override
        BluetoothGattService service() {
            BluetoothGattService service = service("9BA3FBE6-EA3D-11E6-B006-92361F002671",
                    "9ba3fad8-ea3d-11e6-b006-92361f002671", "9BA3FBE6-EA3D-11E6-B006-92361F002671");
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("9ba3fff6-ea3d-11e6-b006-92361f002671"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            return service;
        }

        /** This sensor's command table: name -> hex head for its firmware tier ("" where its tier has none). */
        Map<String, String> table() {
            try (Scanner scanner = new Scanner(RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.commands), "UTF-8")) {
                JSONObject file = new JSONObject(scanner.useDelimiter("\\A").next());
                JSONArray tiers = file.getJSONArray("tiers");
                int tier = 0;
                while (tier < tiers.length() && compare(version(fwVersion), version(tiers.getString(tier))) >= 0)
                    tier++;
                JSONObject commands = file.getJSONObject(type.equals("MCS001") || type.equals("MCS002") ? type : "MCS005");
                Map<String, String> table = new HashMap<>();
                for (java.util.Iterator<String> names = commands.keys(); names.hasNext(); ) {
                    String command = names.next();
                    Object code = commands.get(command);
                    table.put(command, code instanceof JSONArray ? ((JSONArray) code).getString(tier) : (String) code);
                }
                table.put("tier", String.valueOf(tier));
                return table;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        static int compare(int[] a, int[] b) {
            return a[0] != b[0] ? a[0] - b[0] : a[1] != b[1] ? a[1] - b[1] : a[2] - b[2];
        }

        @Override
        void receive(BluetoothGattCharacteristic c, byte[] value) {
            if (c.getUuid().toString().equals("9ba3fff6-ea3d-11e6-b006-92361f002671")) {
                if (firmware.size() / 16 == garbledChunk)
                    value[0] ^= 0x5a;
                firmware.write(value, 0, value.length);
                if (firmware.size() >= firmwareLength)
                    installFirmware();
            } else
                receive(value);
        }

        /** Answers one command: the frame head names it (the longest entry of the table it starts with). */
        @Override
        void receive(byte[] frame) {
            Map<String, String> table = table();
            String text = hex(frame), command = null;
            for (Map.Entry<String, String> entry : table.entrySet())
                if (!entry.getValue().isEmpty() && !entry.getKey().equals("tier") && text.startsWith(entry.getValue())
                        && (command == null || entry.getValue().length() > table.get(command).length()))
                    command = entry.getKey();
            int length = frame.length < 3 ? 0 : ((frame[1] & 0xff) << 8) | (frame[2] & 0xff);
            byte[] data = Arrays.copyOfRange(frame, Math.min(3, frame.length), Math.min(3 + length, frame.length));
            String code = text.substring(0, 2);
            int tier = Integer.parseInt(table.get("tier"));
            if (command == null || (!authenticated && tier > 0 && !command.matches("getFwVersion|getFirmware|getRandomToken|sendRandomToken"))) {
                error(frame[0]);
                return;
            }
            received.put(command, data);
            switch (command) {
                case "getFwVersion":
                case "getFirmware":
                    int[] v = version(fwVersion);
                    answer(code, new byte[]{(byte) v[0], (byte) v[1], (byte) v[2], 1, 0, 0});
                    break;
                case "getRandomToken":
                    answer(code, newToken());
                    break;
                case "sendRandomToken":
                    authenticated = tokenMatches(data);
                    if (authenticated)
                        answer(code);
                    else
                        error(frame[0]);
                    break;
                case "getDeviceId":
                    answer(code, id);
                    break;
                case "sendStatusConfig":
                    status = 0;
                    answer(code);
                    break;
                case "sendChangeMode":
                    status = data.length > 0 && data[0] == 2 ? 1 : 0;
                    answer(code);
                    break;
                case "sendResetDevice":
                    status = 0xff;
                    answer(code);
                    break;
                case "sendSchedule":
                    for (int i = 0; i + 2 < data.length && (data[i] & 0xff) < 12; i += 3)
                        System.arraycopy(data, i + 1, schedule, (data[i] & 0xff) * 2, 2);
                    answer(code);
                    break;
                case "getSchedule":
                    answer(code, schedule);
                    break;
                case "getTemperature":
                    answer(code, new byte[]{(byte) ((temperature + offset) >> 8), (byte) (temperature + offset), (byte) (ambient >> 8), (byte) ambient});
                    break;
                case "sendCalibrate":
                    // a surface more than 10 °C warmer than the air (a motor still running) is no reference
                    if (temperature - ambient > 100)
                        error(frame[0]);
                    else {
                        offset = ambient - temperature;
                        answer(code);
                    }
                    break;
                case "getMotorData1":
                case "getMotorData2":
                case "getMotorData3":
                    String send = command.replace("get", "send");
                    byte[] motor = received.get(send);
                    answer(code, motor != null ? motor : new byte[Integer.parseInt(table.get(send).substring(2), 16)]);
                    break;
                case "getSingleFFT":
                    answer(code, type.equals("MCS005") ? atLeast(waveform, 18) : Arrays.copyOf(fft, FFT_BYTES));
                    break;
                case "getMeasuresNumber":
                    answer(code, bigEndian(ffts.size(), shorts.size()));
                    break;
                case "getFft":
                case "getShort":
                    List<byte[]> stored = command.equals("getFft") ? ffts : shorts;
                    if (stored.isEmpty())
                        error(frame[0]);
                    else
                        answer(code, command.equals("getFft") ? Arrays.copyOf(stored.get(0), FFT_BYTES) : atLeast(stored.get(0), 18));
                    break;
                case "sendRecievedFft":
                case "sendRecievedShort":
                    List<byte[]> done = command.equals("sendRecievedFft") ? ffts : shorts;
                    if (!done.isEmpty())
                        done.remove(0);
                    answer(code);
                    break;
                case "getMinutely":
                case "getHourly":
                    byte[] last = command.equals("getMinutely") ? lastMinute() : lastHour();
                    if (last == null)
                        error(frame[0]);
                    else
                        answer(code, record(last));
                    break;
                case "getAllMeasures":
                    if (type.equals("MCS001"))
                        answer(code, littleEndian(minutes.size(), hours.size(), ffts.size()));
                    else if (type.equals("MCS002"))
                        answer(code, littleEndian(minutes.size()));
                    else
                        answer(code, littleEndian(hours.size(), ffts.size()));
                    if (!type.equals("MCS005"))
                        for (byte[] record : minutes)
                            answer("7f", record(record));
                    if (!type.equals("MCS002")) {
                        for (byte[] record : hours) {
                            answer("80", record(record));
                            if (command.equals(dropIn)) {
                                drop();
                                return;
                            }
                        }
                        for (byte[] record : ffts)
                            answer("81", atLeast(record, 18));
                    }
                    break;
                case "sendAllMeasuresOk":
                    lastMinute();
                    lastHour();
                    minutes.clear();
                    hours.clear();
                    ffts.clear();
                    shorts.clear();
                    if (type.equals("MCS001") && tier < 3)
                        answer(code, bigEndian(0, 0));
                    else
                        answer(code);
                    break;
                case "sendFirmwareUpgrade":
                    firmwareLength = new BigInteger(1, Arrays.copyOf(data, 4)).longValue();
                    firmwareCrc = new BigInteger(1, Arrays.copyOfRange(data, 4, 8)).longValue();
                    firmware.reset();
                    answer(code, new byte[]{0});
                    break;
                case "sendFirmwareError":
                    answer(code, new byte[]{0});
                    break;
                default:
                    answer(code);
            }
        }

        byte[] lastMinute() {
            return lastMinute = minutes.isEmpty() ? lastMinute : minutes.get(minutes.size() - 1);
        }

        byte[] lastHour() {
            return lastHour = hours.isEmpty() ? lastHour : hours.get(hours.size() - 1);
        }

        /** A record as it is sent: an MCS005 hour has 88 bytes (its time at bytes 83 to 87), the others at least 18. */
        byte[] record(byte[] data) {
            return atLeast(data, type.equals("MCS005") ? 88 : 18);
        }

        /**
         * The whole image is in: refused (error frame) when its CRC is not the one announced, else
         * the sensor resets and boots it, reporting from then on the version its first line names
         * (the cloud stand-in's images start with "family version") and being a sensor of that family.
         */
        void installFirmware() {
            byte[] image = firmware.toByteArray();
            if (crc(image) != firmwareCrc) {
                error((byte) 0x19);
                return;
            }
            answer(table().get("sendResetDevice"));
            String[] line = new String(image, 0, Math.max(0, indexOf(image, (byte) '\n')), java.nio.charset.StandardCharsets.UTF_8).split(" ");
            if (line.length == 2) {
                fwVersion = line[1];
                type = line[0].equals("motorscan_generic") ? "MCS002" : line[0].equals("motorscan_gearbox") ? "MCS005" : "MCS001";
            }
            authenticated = false;
        }

        static int indexOf(byte[] bytes, byte b) {
            for (int i = 0; i < bytes.length; i++)
                if (bytes[i] == b)
                    return i;
            return -1;
        }

        /** The sensor's own CRC of an image: CRC-32/MPEG-2 over its 32-bit little-endian words (trailing bytes left out). */
        static long crc(byte[] image) {
            long crc = 0xffffffffL;
            for (int i = 0; i + 4 <= image.length; i += 4) {
                long word = (image[i] & 0xffL) | (image[i + 1] & 0xffL) << 8 | (image[i + 2] & 0xffL) << 16 | (image[i + 3] & 0xffL) << 24;
                crc ^= word;
                for (int bit = 0; bit < 32; bit++)
                    crc = (crc & 0x80000000L) != 0 ? ((crc << 1) ^ 0x04C11DB7L) & 0xffffffffL : (crc << 1) & 0xffffffffL;
            }
            return crc;
        }

        /**
         * What an MCS001 feels: 2048 acceleration samples (in g) on each axis, taken at rate Hz. Its
         * single FFT becomes their spectrum, as the sensor sends it: the rate times 100 at bytes 5 to 7,
         * the 2 g scale (0) at byte 8, then for the axial, radial y and radial x axes a block of 2060
         * bytes from byte 37, its length (2048) at 38 and 39 and 1024 amplitudes (16 bits, low byte
         * first, in steps of 2 g / 32768) from byte 40.
         */
        public void vibrate(int rate, double[] axial, double[] radialY, double[] radialX) {
            if (type.equals("MCS005")) {
                waveform = waveform(rate, axial, radialY, radialX);
                return;
            }
            fft = new byte[FFT_BYTES];
            fft[5] = (byte) (rate * 100 >> 16);
            fft[6] = (byte) (rate * 100 >> 8);
            fft[7] = (byte) (rate * 100);
            double[][] axes = {axial, radialY, radialX};
            for (int axis = 0; axis < 3; axis++) {
                int block = 37 + 2060 * axis;
                fft[block + 1] = 0x08;
                double[] amplitudes = spectrum(axes[axis]);
                for (int k = 0; k < 1024; k++) {
                    long count = Math.min(65535, Math.round(amplitudes[k] * 32768 / 2));
                    fft[block + 3 + 2 * k] = (byte) count;
                    fft[block + 4 + 2 * k] = (byte) (count >> 8);
                }
            }
        }

        /**
         * What an MCS005 sends as its time waveform instead: the 2 g scale (0) at byte 4, the rate as a
         * float (low byte first) at bytes 5 to 8, then the 2048 samples of the axial, radial y and
         * radial x axes, each 16 bits (low byte first) in steps of 2 g / 32768.
         */
        static byte[] waveform(int rate, double[]... axes) {
            byte[] data = new byte[9 + 3 * 4096];
            int bits = Float.floatToIntBits(rate);
            for (int i = 0; i < 4; i++)
                data[5 + i] = (byte) (bits >> (8 * i));
            for (int axis = 0; axis < 3; axis++)
                for (int i = 0; i < 2048; i++) {
                    long count = Math.max(-32768, Math.min(32767, Math.round(axes[axis][i] * 32768 / 2)));
                    data[9 + 4096 * axis + 2 * i] = (byte) count;
                    data[10 + 4096 * axis + 2 * i] = (byte) (count >> 8);
                }
            return data;
        }

        /** The amplitude of each of the first 1024 frequencies of 2048 samples (a discrete Fourier transform). */
        static double[] spectrum(double[] samples) {
            int n = 2048;
            double[] cos = new double[n], sin = new double[n], amplitudes = new double[n / 2];
            for (int i = 0; i < n; i++) {
                cos[i] = Math.cos(2 * Math.PI * i / n);
                sin[i] = Math.sin(2 * Math.PI * i / n);
            }
            for (int k = 0; k < n / 2; k++) {
                double re = 0, im = 0;
                for (int i = 0; i < n; i++) {
                    int turn = (int) ((long) k * i % n);
                    re += samples[i] * cos[turn];
                    im -= samples[i] * sin[turn];
                }
                amplitudes[k] = Math.hypot(re, im) * (k == 0 ? 1.0 : 2.0) / n;
            }
            return amplitudes;
        }

        /** 16-bit counts, low byte first (as getAllMeasures answers). */
        static byte[] littleEndian(int... values) {
            byte[] bytes = new byte[values.length * 2];
            for (int i = 0; i < values.length; i++) {
                bytes[2 * i] = (byte) values[i];
                bytes[2 * i + 1] = (byte) (values[i] >> 8);
            }
            return bytes;
        }

        /** 16-bit counts, high byte first (as getMeasuresNumber answers). */
        static byte[] bigEndian(int... values) {
            byte[] bytes = littleEndian(values);
            for (int i = 0; i < bytes.length; i += 2) {
                byte low = bytes[i];
                bytes[i] = bytes[i + 1];
                bytes[i + 1] = low;
            }
            return bytes;
        }

        /** The error frame the app knows: ff, length 3, the command, component 0, code 1. */
        void error(byte command) {
            answer("ff", new byte[]{command, 0, 1});
        }

        void answer(String head) {
            answer(head.substring(0, 2), new byte[0]);
        }

        /** Sends code, 2-byte big-endian length and data in 20-byte packets, the last one padded. */
        void answer(String code, byte[] data) {
            byte[] frame = new byte[3 + data.length];
            frame[0] = (byte) Integer.parseInt(code, 16);
            frame[1] = (byte) (data.length >> 8);
            frame[2] = (byte) data.length;
            System.arraycopy(data, 0, frame, 3, data.length);
            for (int i = 0; i < frame.length; i += 20)
                send(Arrays.copyOfRange(frame, i, i + 20));
        }
    }

    /** A second-generation sensor: 27 06 06 at bytes 14 to 16, its serial at bytes 17 to 21. */
    public static class SecondGen extends Sensor {
        /** Five bytes; a first byte of 0x0a makes the app print them as two-digit decimals. */
        public final byte[] serial;
        /** Activated by frame 01; byte 11 of the advertisement says so. */
        public boolean activated;
        /** Measures given to it: stored ones (frame 0c, one per request; see store), the instant measure (07; or signal), the sync download (11). */
        public final List<byte[]> stored = new ArrayList<>();
        public byte[] vibration = new byte[0];
        public byte[] sync = new byte[0];
        int command, length, packets;
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        boolean measureSent;

        public SecondGen(String address, String name, String type, byte[] serial) {
            super(address, name, type);
            this.serial = serial;
            fwVersion = "1.2.3";
        }

        @Override
        public byte[] scanRecord() {
            byte[] record = new byte[31];
            record[0] = 0x02;
            record[1] = 0x01;
            record[2] = 0x06;
            record[3] = 0x1b;
            record[4] = (byte) 0xff;
            record[11] = (byte) (activated ? 1 : 0);
            record[14] = 0x27;
            record[15] = 0x06;
            record[16] = 0x06;
            System.arraycopy(serial, 0, record, 17, 5);
            record[22] = (byte) Integer.parseInt(type.substring(4));
            record[23] = (byte) (stored.isEmpty() ? 0 : 1);
            return record;
        }

        @Override
        BluetoothGattService service() {
            return service("6e400001-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e",
                    "6e400003-b5a3-f393-e0a9-e50e24dcca9e");
        }

        /** A head "00 CC LL LL NN NN ..." (length and packet count little-endian), then NN packets "CC PP PP data". */
        @Override
        void receive(byte[] packet) {
            if (packet[0] == 0) {
                command = packet[1] & 0xff;
                length = (packet[2] & 0xff) | (packet[3] & 0xff) << 8;
                packets = (packet[4] & 0xff) | (packet[5] & 0xff) << 8;
                frame.reset();
                if (length > 0 && packets > 0)
                    return;
            } else {
                frame.write(packet, 3, packet.length - 3);
                if (--packets > 0)
                    return;
            }
            byte[] data = Arrays.copyOf(frame.toByteArray(), Math.min(length, frame.size()));
            String code = String.format("%02x", command);
            received.put(code, data);
            if (!authenticated && !code.matches("05|06|0e")) {
                send(bytes("0005000000000b0000"));
                return;
            }
            switch (code) {
                case "05":
                    byte[] token = newToken();
                    send(bytes("000504000100000000"));
                    send(new byte[]{5, 1, 0, token[3], token[2], token[1], token[0]});
                    break;
                case "06":
                    authenticated = tokenMatches(data);
                    send(bytes(authenticated ? "00060000000000" : "0005000000000b0000"));
                    break;
                case "01":
                    activated = data.length > 0 && data[0] != 0;
                    status(0);
                    break;
                case "0e":
                    int[] v = version(fwVersion);
                    byte[] answer = new byte[32];
                    answer[0] = 0x0e;
                    answer[1] = 1;
                    answer[26] = (byte) v[0];
                    answer[27] = (byte) (v[1] >> 8);
                    answer[28] = (byte) v[1];
                    answer[29] = (byte) (v[2] >> 16);
                    answer[30] = (byte) (v[2] >> 8);
                    answer[31] = (byte) v[2];
                    status(0);
                    send(answer);
                    break;
                case "07":
                    status(0);
                    if (signal[0] != null || signal[1] != null || signal[2] != null)
                        packets(instant(data));
                    else
                        packets(vibration.length == 0 ? vibration : atLeast(vibration, 18));
                    break;
                case "0c":
                    if (length == 0) {
                        if (measureSent && !stored.isEmpty())
                            stored.remove(0);
                        measureSent = false;
                    } else if (stored.isEmpty())
                        status(1);
                    else {
                        status(0);
                        packets(stored.get(0));
                        measureSent = true;
                    }
                    break;
                case "11":
                    packets(sync.length == 0 ? sync : atLeast(sync, 12));
                    break;
                case "10":
                    syncMode(data);
                    break;
                default:
                    status(0);
            }
        }

        /** The synchronised measure: the rate (Hz) and the X, Y and Z samples this sensor measures when a master starts it. */
        public int syncRate = 512;
        public short[][] syncSamples = new short[3][0];
        /** The sensors in sync mode, waiting for a master to start the measure (over their own radio). */
        static final List<SecondGen> syncWaiting = new ArrayList<>();
        static int syncTicks = 0x5a000000;

        /**
         * Frame 10: ten bytes put the sensor in sync mode (first byte 1: it is the master); two bytes
         * make the master start the measure on every sensor in sync mode at one tick (status 1: it is
         * not a master in sync mode). The measure is the download (11): tick, 2 bytes, points and rate
         * (little-endian), then the X, Y and Z samples in turn.
         */
        void syncMode(byte[] data) {
            if (data.length == 2) {
                if (!syncWaiting.contains(this) || !syncMaster) {
                    status(1);
                    return;
                }
                int tick = ++syncTicks;
                for (SecondGen sensor : syncWaiting) {
                    java.nio.ByteBuffer download = java.nio.ByteBuffer.allocate(12 + 6 * sensor.syncSamples[0].length).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                    download.putInt(tick).putShort((short) 0).putShort((short) sensor.syncSamples[0].length).putInt(sensor.syncRate);
                    for (short[] axis : sensor.syncSamples)
                        for (short sample : axis)
                            download.putShort(sample);
                    sensor.sync = download.array();
                }
                syncWaiting.clear();
            } else {
                syncMaster = data.length > 0 && data[0] == 1;
                sync = new byte[0];
                if (!syncWaiting.contains(this))
                    syncWaiting.add(this);
            }
            status(0);
        }

        boolean syncMaster;

        /** What it measures when asked for an instant measure: the acceleration in g of each axis (X, Y, Z) at a time in seconds. */
        public final java.util.function.DoubleUnaryOperator[] signal = new java.util.function.DoubleUnaryOperator[3];

        /**
         * A measure it stores, for frame 0c: seconds since 1970 (4 bytes), surface temperature in
         * 0.01 °C (2, signed) and the velocity of X, Y and Z in 0.01 mm/s (2 each), little-endian.
         */
        public void store(java.util.Date time, double temperature, double velX, double velY, double velZ) {
            java.nio.ByteBuffer measure = java.nio.ByteBuffer.allocate(12).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            measure.putInt((int) (time.getTime() / 1000)).putShort((short) Math.round(temperature * 100));
            for (double velocity : new double[]{velX, velY, velZ})
                measure.putShort((short) Math.round(velocity * 100));
            stored.add(measure.array());
        }

        /**
         * The instant measure the 07 command asks for (scale in g, samples per axis, rate in Hz,
         * axis: 0 all three, 1 X, 2 Y, 3 Z): those 8 bytes, then the samples of each axis, s * scale
         * / 32768 g, sampled from signal.
         */
        byte[] instant(byte[] request) {
            java.nio.ByteBuffer asked = java.nio.ByteBuffer.wrap(atLeast(request, 8)).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int scale = asked.get(0) & 0xff, count = asked.getShort(1) & 0xffff, rate = asked.getInt(3), axis = asked.get(7);
            int[] axes = axis == 0 ? new int[]{0, 1, 2} : new int[]{axis - 1};
            java.nio.ByteBuffer measure = java.nio.ByteBuffer.allocate(8 + axes.length * count * 2).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            measure.put(Arrays.copyOf(request, 8));
            for (int a : axes)
                for (int i = 0; i < count; i++) {
                    double g = signal[a] == null ? 0 : signal[a].applyAsDouble((double) i / rate);
                    measure.putShort((short) Math.max(-32768, Math.min(32767, Math.round(g * 32768 / scale))));
                }
            return measure.array();
        }

        /** The answer head "00 CC 00 00 00 00 SS" with status SS. */
        void status(int status) {
            send(new byte[]{0, (byte) command, 0, 0, 0, 0, (byte) status});
        }

        /** A measure: its head "00 CC LL LL NN NN SS" (status 1 when there is none), then the packets. */
        void packets(byte[] data) {
            head(data);
            chunks(data);
        }

        void head(byte[] data) {
            int count = (data.length + 16) / 17;
            send(new byte[]{0, (byte) command, (byte) data.length, (byte) (data.length >> 8), (byte) count, (byte) (count >> 8),
                    (byte) (data.length == 0 ? 1 : 0)});
        }

        /** "CC PP PP" (packet number, little-endian from 1) and up to 17 data bytes each. */
        void chunks(byte[] data) {
            for (int i = 0, n = 1; i < data.length; i += 17, n++) {
                byte[] packet = new byte[3 + Math.min(17, data.length - i)];
                packet[0] = (byte) command;
                packet[1] = (byte) n;
                packet[2] = (byte) (n >> 8);
                System.arraycopy(data, i, packet, 3, packet.length - 3);
                send(packet);
            }
        }
    }
}
