/*
 * The stand-ins the program runs against (not part of the app): the cloud server, the nearby
 * sensors (a first-generation MCS001 and a second-generation MCS006, whose handshake key the app's
 * setting "handshakeKey" is given), and the phone's permissions and Bluetooth switched on.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class StandIns {
    public final CloudServer cloud;
    public Broker broker;
    public final List<Sensor> sensors = new ArrayList<>();

    StandIns(CloudServer cloud, Broker broker) {
        this.cloud = cloud;
        this.broker = broker;
    }

    /** Starts the cloud and its broker on the ports (0: any free one) and points the app at them. */
    public static StandIns start(int port, int mqttPort) throws Exception {
        // a new run of the app: its singletons start again, as in a new process
        net.pelmevia.iot.app.libraries.wegnology.WegnologyUploader.instance = null;
        java.lang.reflect.Field broadcasts = androidx.localbroadcastmanager.content.LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // the FileProvider's paths (each run has its own cache directories)
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((java.util.Map<?, ?>) paths.get(null)).clear();
        CloudServer cloud = new CloudServer(port);
        StandIns standIns = new StandIns(cloud, new Broker(cloud, mqttPort));
        Phone.busy = () -> cloud.busy.get() > 0;
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("apiUrl", standIns.cloud.url())
                .putString("mqttUrl", standIns.broker.url()).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA);
        shadowOf(Sensor.adapter()).setEnabled(true);
        // the phone's camera app, which answers a picture request (Phone.photo)
        android.content.ComponentName camera = new android.content.ComponentName("com.android.camera", "com.android.camera.Camera");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(camera);
        android.content.IntentFilter capture = new android.content.IntentFilter(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(camera, capture);
        // the phone's shared storage is there (files to share are written to it)
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        // the system's part of binding: screens that bind the Bluetooth service get the one running service
        net.pelmevia.iot.app.libraries.bluetooth service = org.robolectric.Robolectric.buildService(net.pelmevia.iot.app.libraries.bluetooth.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, net.pelmevia.iot.app.libraries.bluetooth.class), service.onBind(null));
        standIns.sensors.add(new Sensor.FirstGen("C4:64:E3:10:00:01", "MOTOR SCAN", "MCS001"));
        standIns.sensors.add(new Sensor.SecondGen("C4:64:E3:20:00:02", "MFM-0002", "MCS006",
                new byte[]{0x0a, 0x05, 0x12, 0x00, 0x63}));
        // its product serial (printed from the advertised bytes) is known to the cloud, which gives its address back
        cloud.sensors.addProductSerial("1005180099", standIns.sensors.get(1).address);
        // the app answers the sensors' handshake with their key
        app.getSharedPreferences("User", Context.MODE_PRIVATE).edit().putString("handshakeKey", standIns.sensors.get(0).key).commit();
        return standIns;
    }

    /**
     * What the first-generation MOTOR SCAN has measured: set up on a motor (frame code 132, 60 Hz,
     * 4 poles), a minute (23.5 °C, ambient 22.1 °C, load 1.00) and two hours (axial velocity 128 of
     * 255, 52 bytes) measured now; the cloud knows it installed at the center of a W22 motor asset
     * ("Pump motor" of North Plant).
     * Returns the sensor's cloud device.
     */
    public org.json.JSONObject measured() throws Exception {
        Sensor.FirstGen motor = (Sensor.FirstGen) sensors.get(0);
        org.json.JSONObject device = installed(motor, "sensor_motorscan_default", motor("Pump motor"), "center");
        String now = time(System.currentTimeMillis());
        motor.received.put("sendMotorData1", Sensor.bytes("00000000000084000000000000000000"));
        motor.received.put("sendMotorData3", Sensor.bytes("3c04000000000000"));
        motor.minutes.add(Sensor.bytes(now + "eb00dd006400"));
        for (int i = 0; i < 2; i++)
            motor.hours.add(java.util.Arrays.copyOf(Sensor.bytes(now + "000000804020"), 52));
        return device;
    }

    /** A time as a first-generation sensor writes it in its records: day, month, year, hour, minute (0x16 for 16). */
    static String time(long millis) {
        return new java.text.SimpleDateFormat("ddMMyyHHmm").format(new java.util.Date(millis));
    }

    /**
     * Gearboxes: a first-generation MCS005 ("NEW GEARBOX SCAN") still in its configuration state, with
     * the latest gearbox firmware, which the cloud knows under the gearbox subscription; a two-stage
     * gearbox model the cloud knows by its serial 7100001234; and a plant (North Plant of Acme Mills)
     * to put them in. Returns the sensor.
     */
    public Sensor.FirstGen gearboxes() throws Exception {
        Sensor.FirstGen sensor = new Sensor.FirstGen("C4:64:E3:10:00:05", "NEW GEARBOX SCAN", "MCS005");
        sensor.status = 0xff;
        sensor.id = new byte[]{0x00, 0x12, (byte) 0xd6, (byte) 0x95};
        sensor.fwVersion = cloud.firmware.latest.get("motorscan_gearbox").getString("version");
        sensors.add(sensor);
        cloud.assets.add("sensor_motorscan_gearbox", sensor.name, null, "serialNumber", Sensor.hex(sensor.id));
        gearboxModel();
        northPlant();
        return sensor;
    }

    /** The two-stage gearbox model the cloud knows by its serial 7100001234. */
    org.json.JSONObject gearboxModel() throws Exception {
        cloud.machines.addGearbox("7100001234", new org.json.JSONObject().put("stages", "2").put("outputSpeed", "88")
                .put("oil", "ISO VG 220").put("type", "C").put("frame", "87").put("motorSpeed", "1750")
                .put("pinion1", "19").put("gear1", "71").put("pinion2", "14").put("gear2", "53").put("pinion3", "-").put("gear3", "-")
                .put("shaft1bearingA", "6308").put("shaft1bearingB", "6207").put("shaft2bearingA", "6309")
                .put("shaft2bearingB", "6309").put("shaft3bearingA", "6311").put("shaft3bearingB", "6311"));
        return cloud.machines.gearboxes.get("7100001234");
    }

    /**
     * A gearbox asset of North Plant as the gearbox screens save it: the model 7100001234 under the
     * unit's own serial, driven by a 2-pole 50 Hz motor, with the bearing and gear-mesh frequencies
     * the cloud computes for it.
     */
    org.json.JSONObject gearboxAsset(String name, String serialNumber) throws Exception {
        org.json.JSONObject tags = new org.json.JSONObject(gearboxModel().toString()).put("serialNumber", serialNumber)
                .put("application", "motor_appl_air_conditioning").put("motorFedByInverter", "0").put("motorPoles", "2")
                .put("motorMaxSpeed", "1750").put("motorFrequency", "50");
        org.json.JSONObject bands = cloud.machines.handle(cloud, "getGearboxBandsFrequencies", tags, null).getJSONObject("data");
        org.json.JSONArray names = new org.json.JSONArray();
        for (String bearing : new String[]{"1bearingA", "1bearingB", "2bearingA", "2bearingB", "3bearingA", "3bearingB"})
            names.put(tags.getString("shaft" + bearing));
        org.json.JSONArray bearings = cloud.machines.handle(cloud, "getMotorscanBearings", new org.json.JSONObject().put("bearings", names), null)
                .getJSONObject("data").getJSONArray("bearings");
        for (int i = 0; i < bearings.length(); i++)
            for (String frequency : new String[]{"BPFI", "BPFO", "BSF", "FTF"})
                bands.put("shaft" + (i / 2 + 1) + frequency + (i % 2 == 0 ? "A" : "B"), String.valueOf(bearings.getJSONObject(i).getDouble(frequency)));
        List<String> pairs = new ArrayList<>();
        for (org.json.JSONObject part : new org.json.JSONObject[]{tags, bands})
            for (java.util.Iterator<String> keys = part.keys(); keys.hasNext(); ) {
                String key = keys.next();
                pairs.add(key);
                pairs.add(part.getString(key));
            }
        return cloud.assets.add("group_gearbox", name, northPlant().getString("id"), pairs.toArray(new String[0]));
    }

    /**
     * Three second-generation sensors on one machine, for a synchronised measure: MFM-0002 and two
     * more (MFM-0003, MFM-0004) by it. Each measures 256 samples an axis at 512 Hz of the machine's
     * vibration at 30, 60, 90, 120 and 150 Hz, with the amplitudes of its place on the machine.
     */
    public List<Sensor.SecondGen> onOneMachine() {
        List<Sensor.SecondGen> machine = new ArrayList<>();
        machine.add((Sensor.SecondGen) sensors.get(1));
        machine.add(new Sensor.SecondGen("C4:64:E3:20:00:03", "MFM-0003", "MCS006", new byte[]{0x0a, 0x05, 0x12, 0x00, 0x60}));
        machine.add(new Sensor.SecondGen("C4:64:E3:20:00:04", "MFM-0004", "MCS006", new byte[]{0x0a, 0x05, 0x12, 0x00, 0x61}));
        sensors.addAll(machine.subList(1, 3));
        cloud.sensors.addProductSerial("1005180096", machine.get(1).address);
        cloud.sensors.addProductSerial("1005180097", machine.get(2).address);
        for (int place = 0; place < 3; place++) {
            short[][] samples = new short[3][256];
            for (int axis = 0; axis < 3; axis++)
                for (int i = 0; i < 256; i++) {
                    double value = 0;
                    for (int k = 1; k <= 5; k++)
                        value += 4000.0 / k * Math.cos(k * place * Math.PI / 4 + axis) * Math.sin(2 * Math.PI * 30 * k * i / 512 + axis * k);
                    samples[axis][i] = (short) Math.round(value);
                }
            machine.get(place).syncSamples = samples;
        }
        return machine;
    }

    /** The plant North Plant of the customer Acme Mills, added the first time it is asked for. */
    org.json.JSONObject northPlant() throws Exception {
        for (org.json.JSONObject device : cloud.devices.values())
            if (device.getString("name").equals("North Plant"))
                return device;
        org.json.JSONObject customer = cloud.assets.add("group_customer", "Acme Mills", null);
        return cloud.assets.add("group_plant", "North Plant", customer.getString("id"));
    }

    /**
     * A customer with a plant holding a motor asset whose nameplate and bearings are known (as the
     * asset screens store them: a W22 IEC 132S motor, 7.5 kW, 4 poles, 60 Hz, 6308 / 6207). Returns the asset.
     */
    public org.json.JSONObject motorAsset() throws Exception {
        return motor("Fan motor", "serialNumber", "1234567890");
    }

    /** A W22 IEC 132S motor asset of North Plant with the nameplate and bearings above; more tags: name, value pairs. */
    public org.json.JSONObject motor(String name, String... tags) throws Exception {
        List<String> pairs = new ArrayList<>(List.of("line", "W22", "frame", "IEC 132S", "power", "7.5", "poles", "4", "frequency", "60",
                "speed", "1760", "maxSpeed", "-", "motorVoltage", "440", "in", "12.8", "ilIn", "7.8", "efficiency", "90.4",
                "powerFactor", "0.84", "serviceFactor", "1.15", "insulationClass", "F", "enclosure", "IP55",
                "fedByInverter", "0", "manufacturer", "Acme Motors", "frontBearingSize", "6308", "rearBearingSize", "6207",
                "BPFIf", "4.95", "BPFIr", "4.94", "BPFOf", "3.05", "BPFOr", "3.06", "BSFf", "1.99", "BSFr", "2.05"));
        pairs.addAll(List.of(tags));
        return cloud.assets.add("group_motor", name, northPlant().getString("id"), pairs.toArray(new String[0]));
    }

    /** The nameplate the cloud knows under a motor's serial number (the serial-number screen looks it up): a W22 132S. */
    public void motorModel(String serialNumber) throws Exception {
        cloud.machines.addMotor(serialNumber, new org.json.JSONObject().put("material", "11234567").put("frame", "132S")
                .put("insulationClass", "F").put("enclosure", "IP55").put("v1", "[\"220,380,440\"]").put("v2", "[\"\"]")
                .put("v3", "[\"\"]").put("in1", "[\"25.6,14.8,12.8\"]").put("in2", "[\"\"]").put("in3", "[\"\"]")
                .put("power", "[\"7.5\"]").put("efficiency", "[\"90.4\"]").put("ilIn", "[\"7.8\"]")
                .put("powerFactor", "[\"0.84\"]").put("frequency", "[\"60\"]").put("poles", "[\"4\"]")
                .put("serviceFactor", "[\"1.15\"]").put("speed", "[\"1760\"]").put("line", "W22")
                .put("frontBearingSize", "6308").put("rearBearingSize", "6207"));
    }

    /**
     * The record the set-up screens write for a first-generation sensor installed at the position of
     * the asset (send_wegnology_motorscan, send_wegnology_generic, send_wegnology_gearbox).
     */
    public org.json.JSONObject installed(Sensor.FirstGen sensor, String recipe, org.json.JSONObject asset, String position) throws Exception {
        return cloud.assets.add(recipe, sensor.name, asset.getString("id"), "deviceMode", "STANDARD", "fwVersion", sensor.fwVersion,
                "hwVersion", "1.0.0", "manufacturer", "ACME", "productModelId", sensor.type, "productTypeId", "machine-condition-sensor",
                "serialNumber", Sensor.hex(sensor.id), "enabled", "true", "position", position);
    }

    /** Alarm thresholds of the device's attributes: {name, alert, critical} each. */
    static void thresholds(org.json.JSONObject device, String[][] limits) throws Exception {
        for (String[] limit : limits)
            device.getJSONArray("attributes").put(new org.json.JSONObject().put("name", limit[0]).put("attributeTags",
                    new org.json.JSONObject().put("thldEna", "true").put("thldWUP", limit[1]).put("thldCUP", limit[2])));
    }

    /**
     * A first-generation MCS001 "OLD MOTOR SCAN" on firmware 2.0.1, set up on its own motor in the
     * cloud ("Blower motor" of North Plant) and with an hour measured now (as MOTOR SCAN's), while
     * the cloud's latest MCS001 firmware is 2.0.3 (that of the other stand-ins): the sensor whose
     * firmware can be updated.
     */
    public Sensor.FirstGen oldFirmware() throws Exception {
        Sensor.FirstGen old = new Sensor.FirstGen("C4:64:E3:10:00:04", "OLD MOTOR SCAN", "MCS001");
        old.fwVersion = "2.0.1";
        old.id = old.addressBackwards();
        old.received.put("sendMotorData1", Sensor.bytes("00000000000084000000000000000000"));
        old.received.put("sendMotorData3", Sensor.bytes("3c04000000000000"));
        old.hours.add(java.util.Arrays.copyOf(Sensor.bytes(time(System.currentTimeMillis()) + "000000804020"), 52));
        sensors.add(old);
        installed(old, "sensor_motorscan_default", motor("Blower motor"), "center");
        cloud.firmware.setLatestFirmware("motorscan_default", "2.0.3");
        return old;
    }

    /**
     * What the second-generation MFM-0002 has measured: one stored measure taken now (41.5 °C;
     * velocity 2.2, 1.8 and 5.0 mm/s on X, Y and Z, where Z passes its alert limit 4.5) and, for an
     * instant measure, 0.5 g at 60 Hz on X, 0.2 g at 120 Hz on Y and 0.1 g at 30 Hz on Z. The cloud
     * knows it under its serial (configured X axial, Y radial, Z vertical), on the machine Fan 2 of
     * Plant B, and holds its measure of an hour before (40.2 °C; 2.0, 1.7, 4.8 mm/s), the event it
     * raised and a diagnosis of unbalance. Returns its cloud device.
     */
    public org.json.JSONObject measuredSecondGen() throws Exception {
        Sensor.SecondGen sensor = (Sensor.SecondGen) sensors.get(1);
        org.json.JSONObject plant = cloud.assets.add("group_plant", "Plant B", northPlant().getString("parentId"));
        org.json.JSONObject machine = cloud.assets.add("group_machine", "Fan 2", plant.getString("id"), "power", "7.5", "insulationClass", "F");
        org.json.JSONObject device = configured(sensor, "1005180099", machine, "center", "conf_AxisX", "axial", "conf_AxisY", "radial", "conf_AxisZ", "vertical");
        sensor.store(new java.util.Date(), 41.5, 2.2, 1.8, 5.0);
        sensor.signal[0] = t -> 0.5 * Math.sin(2 * Math.PI * 60 * t);
        sensor.signal[1] = t -> 0.2 * Math.sin(2 * Math.PI * 120 * t);
        sensor.signal[2] = t -> 0.1 * Math.sin(2 * Math.PI * 30 * t);
        // what the cloud held before: a measure of an hour ago (40.2 °C; 2.0, 1.7 and 4.8 mm/s), its event and diagnosis
        java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:00.000'Z'", java.util.Locale.US);
        iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        String earlier = iso.format(new java.util.Date(System.currentTimeMillis() - 3600000));
        String[] names = {"surfaceTemperature", "velX", "velY", "velZ", "unbalance", "bearing"};
        double[] values = {40.2, 2.0, 1.7, 4.8, 1, 0};
        for (int i = 0; i < names.length; i++)
            cloud.sensors.addMeasure(device.getString("id"), earlier, names[i], values[i]);
        return device;
    }

    /**
     * The record SecondGenSyncconfyg writes for a second-generation sensor (known to the cloud by its
     * product serial) configured at the position of the asset, its recipe by its type, with the
     * alarm thresholds of a 7.5 kW machine; more tags: name, value pairs.
     */
    org.json.JSONObject configured(Sensor.SecondGen sensor, String productSerial, org.json.JSONObject asset, String position, String... tags) throws Exception {
        cloud.sensors.addProductSerial(productSerial, sensor.address);
        List<String> pairs = new ArrayList<>(List.of("deviceMode", "STANDARD", "fwVersion", sensor.fwVersion, "hwVersion", "2.0.0",
                "manufacturer", "WEG", "serialNumber", cloud.sensors.productSerials.get(productSerial), "enabled", "true",
                "position", position, "productModelId", sensor.type, "conf_productSerialNumber", productSerial, "aqRate", "20", "batteryStatus", "100"));
        pairs.addAll(List.of(tags));
        String recipe = sensor.type.equals("MCS006") ? "sensor_wegscan100_motor" : sensor.type.equals("MCS008") ? "sensor_wegscan100_bearing" : "sensor_wegscan100";
        org.json.JSONObject device = cloud.assets.add(recipe, sensor.name, asset.getString("id"), pairs.toArray(new String[0]));
        thresholds(device, new String[][]{{"surfaceTemperature", "50.000", "75.000"}, {"velX", "4.500", "7.100"},
                {"velY", "4.500", "7.100"}, {"velZ", "4.500", "7.100"}});
        return device;
    }

    /**
     * A second-generation MCS007 (MFM-0005, product serial 1005180098) configured on the machine
     * "Conveyor" of North Plant with no vibration bands, holding one measure taken now (30.5 °C;
     * 1.2, 0.9 and 0.6 mm/s). Returns the sensor.
     */
    public Sensor.SecondGen genericSecondGen() throws Exception {
        Sensor.SecondGen sensor = new Sensor.SecondGen("C4:64:E3:20:00:05", "MFM-0005", "MCS007", new byte[]{0x0a, 0x05, 0x12, 0x00, 0x62});
        org.json.JSONObject machine = cloud.assets.add("group_machine", "Conveyor", northPlant().getString("id"));
        configured(sensor, "1005180098", machine, "center", "conf_AxisX", "axial", "conf_AxisY", "radial",
                "conf_AxisZ", "vertical", "vibrationBands", "[]", "vibrationBandsDelta", "[]");
        sensor.store(new java.util.Date(), 30.5, 1.2, 0.9, 0.6);
        sensors.add(sensor);
        return sensor;
    }

    /**
     * A first-generation MCS002 "GENERIC SCAN" on firmware 0.9.2, while the cloud's latest generic
     * firmware is 0.9.5, that has measured two minutes; the cloud knows it installed with alarm thresholds on
     * the front bearing of the motor "Conveyor motor" of North Plant. Its id holds its address
     * backwards. Returns the sensor.
     */
    public Sensor.FirstGen installedGeneric() throws Exception {
        Sensor.FirstGen generic = new Sensor.FirstGen("C4:64:E3:10:00:06", "GENERIC SCAN", "MCS002");
        generic.id = generic.addressBackwards();
        // a minute ago and now: velocity 3.2, 2.1 and 1.3 mm/s (steps of 650 / 65535 mm/s), 24.5 °C
        for (long millis : new long[]{System.currentTimeMillis() - 60000, System.currentTimeMillis()})
            generic.minutes.add(Sensor.bytes(time(millis) + "000000000000" + "4201d3008300" + "f500dd00" + "0000000000"));
        org.json.JSONObject device = installed(generic, "sensor_motorscan_generic", motor("Conveyor motor"), "front_bearing");
        thresholds(device, new String[][]{{"velX", "4.5", "7.1"}, {"velY", "4.5", "7.1"}, {"velZ", "4.5", "7.1"}, {"motorTemperature", "80", "95"}});
        sensors.add(generic);
        cloud.firmware.setLatestFirmware("motorscan_generic", "0.9.5");
        return generic;
    }

    /**
     * A MOTOR SCAN on older firmware (1.2.5, the tier whose motor dashboard opens the vibration
     * measurement), set up on a W22 motor the cloud knows, feeling 4 mm/s at 30 Hz axially, 3 mm/s at
     * 60 Hz on radial x and 1 mm/s at 120 Hz on radial y. Returns the sensor.
     */
    public Sensor.FirstGen olderMotor() throws Exception {
        Sensor.FirstGen motor = new Sensor.FirstGen("C4:64:E3:10:00:16", "OLDER MOTOR SCAN", "MCS001");
        motor.fwVersion = "1.2.5";
        motor.id = new byte[]{0x00, 0x12, (byte) 0xd6, (byte) 0x89};
        motor.received.put("sendMotorData1", Sensor.bytes("00000000000084000000000000000000000000"));
        motor.vibrate(2560, vibration(30, 4), vibration(120, 1), vibration(60, 3));
        installed(motor, "sensor_motorscan_default", motor("Mill motor"), "center");
        sensors.add(motor);
        return motor;
    }

    /**
     * A gearbox sensor (MCS005, firmware 0.9.2) that has measured an hour (23.5 °C) and feels the
     * same vibration as the older MOTOR SCAN; the cloud knows it installed on the gearbox asset
     * "Reducer 2" of North Plant. Its id holds its address backwards. Returns the sensor.
     */
    public Sensor.FirstGen vibratingGearbox() throws Exception {
        Sensor.FirstGen gearbox = new Sensor.FirstGen("C4:64:E3:10:00:25", "GEARBOX VIBRATION", "MCS005");
        gearbox.id = gearbox.addressBackwards();
        byte[] hour = new byte[88];
        hour[22] = (byte) 0xeb;
        System.arraycopy(Sensor.bytes(time(System.currentTimeMillis())), 0, hour, 83, 5);
        gearbox.hours.add(hour);
        gearbox.vibrate(2560, vibration(30, 4), vibration(120, 1), vibration(60, 3));
        installed(gearbox, "sensor_motorscan_gearbox", gearboxAsset("Reducer 2", "7100005678"), "center");
        sensors.add(gearbox);
        return gearbox;
    }

    /** 2048 samples (in g) at 2560 Hz of a vibration of the velocity amplitude (mm/s) at the frequency. */
    public static double[] vibration(double hz, double mmPerSecond) {
        double[] samples = new double[2048];
        for (int i = 0; i < samples.length; i++)
            samples[i] = mmPerSecond * 2 * Math.PI * hz / 9810 * Math.sin(2 * Math.PI * hz * i / 2560);
        return samples;
    }

    /** A user who registered, accepted the terms and logged in on the phone before (as the screens store it). */
    public void loggedIn(String email, String password) throws Exception {
        org.json.JSONObject account = new org.json.JSONObject().put("email", email).put("password", password)
                .put("firstName", "Ana").put("lastName", "Silva");
        cloud.handle("updateUser", account, null);
        String token = cloud.handle("login", account, null).getJSONObject("data").getJSONObject("result").getString("authToken");
        RuntimeEnvironment.getApplication().getSharedPreferences("User", Context.MODE_PRIVATE).edit()
                .putString("AcceptTerms1", "ok").putString("User", email).putString("Password", password)
                .putString("Token", token).putString("LastDate", "26-12-16 10:00:00").commit();
    }

    /** What happens around the phone between two actions: the sensors advertise, the Wi-Fi access points are there to be found. */
    public void tick() {
        for (Sensor sensor : sensors)
            sensor.advertise();
        wifi();
    }

    /** Wi-Fi access points around the phone, by name (SSID); a Wi-Fi scan finds them. */
    public final List<String> accessPoints = new ArrayList<>();

    /** A CXE or CXE2 gateway (its 12-character id, e.g. CC1BE0123ABC) switched on: its access point "cassia-123ABC" is around. */
    public void gatewayOn(String id) {
        accessPoints.add("cassia-" + id.substring(6));
        wifi();
    }

    /** What the next Wi-Fi scan finds: the access points around (a new list: the app empties the one a scan gave it). */
    void wifi() {
        List<android.net.wifi.ScanResult> found = new ArrayList<>();
        for (String name : accessPoints) {
            android.net.wifi.ScanResult result = new android.net.wifi.ScanResult();
            result.SSID = name;
            found.add(result);
        }
        shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE))
                .setScanResults(found);
    }

    /** The broker goes away ("off") or comes back on its port ("on"). */
    public void broker(String state) throws Exception {
        if (state.equals("off"))
            broker.stop();
        else
            broker = new Broker(cloud, broker.port);
    }

    /**
     * The sensors advertise, again each time the app connected to one of them on it (a screen that
     * looks for one sensor after another), until it connects to none.
     */
    public void advertiseUntilQuiet(Phone phone) {
        for (int round = 0; round < 30; round++) {
            List<Object> before = new ArrayList<>();
            for (Sensor sensor : sensors)
                before.add(sensor.gatt);
            tick();
            phone.settle();
            boolean connected = false;
            for (int i = 0; i < before.size(); i++)
                connected |= sensors.get(i).gatt != before.get(i);
            if (!connected)
                return;
        }
    }

    public void stop() {
        cloud.stop();
        broker.stop();
    }
}
