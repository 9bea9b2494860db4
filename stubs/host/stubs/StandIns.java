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
    public final Broker broker;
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
     * 255, 52 bytes) measured now; the cloud knows it under its serial, on a W22 motor asset.
     * Returns the sensor's cloud device.
     */
    public org.json.JSONObject measured() throws Exception {
        Sensor.FirstGen motor = (Sensor.FirstGen) sensors.get(0);
        org.json.JSONObject asset = cloud.addDevice("Pump motor", "motor", "line", "W22", "poles", "4", "frame", "IEC 132S");
        org.json.JSONObject device = cloud.addDevice(motor.name, "sensor", "serialNumber", Sensor.hex(motor.id)).put("parentId", asset.getString("id"));
        String now = new java.text.SimpleDateFormat("ddMMyyHHmm").format(new java.util.Date());
        motor.received.put("sendMotorData1", Sensor.bytes("00000000000084000000000000000000"));
        motor.received.put("sendMotorData3", Sensor.bytes("3c04000000000000"));
        motor.minutes.add(Sensor.bytes(now + "eb00dd006400"));
        for (int i = 0; i < 2; i++)
            motor.hours.add(java.util.Arrays.copyOf(Sensor.bytes(now + "000000804020"), 52));
        return device;
    }

    /**
     * A MOTOR SCAN on older firmware (1.2.5, the tier whose motor dashboard opens the vibration
     * measurement), set up on a W22 motor the cloud knows, feeling 4 mm/s at 30 Hz axially, 3 mm/s at
     * 60 Hz on radial x and 1 mm/s at 120 Hz on radial y. Returns the sensor.
     */
    public Sensor.FirstGen olderMotor() throws Exception {
        Sensor.FirstGen motor = new Sensor.FirstGen("C4:64:E3:10:00:16", "OLDER MOTOR SCAN", "MCS001");
        motor.fwVersion = "1.2.5";
        motor.id = new byte[]{0x00, 0x12, (byte) 0xd6, (byte) 0x88};
        motor.received.put("sendMotorData1", Sensor.bytes("00000000000084000000000000000000000000"));
        motor.vibrate(2560, vibration(30, 4), vibration(120, 1), vibration(60, 3));
        org.json.JSONObject asset = cloud.addDevice("Fan motor", "motor", "line", "W22", "poles", "4", "frame", "IEC 132S");
        cloud.addDevice(motor.name, "sensor", "serialNumber", Sensor.hex(motor.id)).put("parentId", asset.getString("id"));
        sensors.add(motor);
        return motor;
    }

    /**
     * A gearbox sensor (MCS005, firmware 0.9.2) that has measured an hour (23.5 °C) and feels the
     * same vibration as the older MOTOR SCAN; the cloud knows it under its serial. Returns the sensor.
     */
    public Sensor.FirstGen vibratingGearbox() throws Exception {
        Sensor.FirstGen gearbox = new Sensor.FirstGen("C4:64:E3:10:00:25", "GEARBOX VIBRATION", "MCS005");
        gearbox.id = new byte[]{0x00, 0x12, (byte) 0xd6, (byte) 0x95};
        byte[] hour = new byte[88];
        hour[22] = (byte) 0xeb;
        System.arraycopy(Sensor.bytes(new java.text.SimpleDateFormat("ddMMyyHHmm").format(new java.util.Date())), 0, hour, 83, 5);
        gearbox.hours.add(hour);
        gearbox.vibrate(2560, vibration(30, 4), vibration(120, 1), vibration(60, 3));
        cloud.addDevice(gearbox.name, "sensor", "serialNumber", Sensor.hex(gearbox.id));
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

    /** What happens around the phone between two actions: the sensors advertise. */
    public void tick() {
        for (Sensor sensor : sensors)
            sensor.advertise();
    }

    public void stop() {
        cloud.stop();
        broker.stop();
    }
}
