package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.libraries.bluetooth;
import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.synchronize;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Synchronising a first-generation sensor from the device list, and its device screen. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    StandIns standIns;
    Phone phone = new Phone();
    Sensor.FirstGen motor;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        motor = (Sensor.FirstGen) standIns.sensors.get(0);
        assertEquals(connect.class, phone.start(lauchscreen.class).getClass());
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    void tapSensor(String name) {
        standIns.tick();
        phone.settle();
        phone.tap(name);
    }

    /** Synchronises the sensor: taps it, says yes to the download and waits for its device screen. */
    void synchronise(String name) {
        tapSensor(name);
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        phone.tap(phone.app().getString(R.string.synchronize_yes));
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 20000));
    }

    int stored() {
        try (android.database.Cursor rows = new MeasureStore(phone.app()).getAllMeasures()) {
            return rows.getCount();
        }
    }

    /** The first message the broker passed on whose data holds the key, or null. */
    JSONObject uploaded(String key) {
        for (JSONObject message : new java.util.ArrayList<>(standIns.cloud.received))
            if (message.optJSONObject("payload") != null && message.optJSONObject("payload").optJSONObject("data") != null
                    && message.optJSONObject("payload").optJSONObject("data").has(key))
                return message;
        return null;
    }

    /** The records of the first bulk message under the key: Base64 of a JSON array. */
    org.json.JSONArray bulk(String key) throws Exception {
        return new org.json.JSONArray(new String(android.util.Base64.decode(uploaded(key)
                .getJSONObject("payload").getJSONObject("data").getString(key), 0)));
    }

    /** Day, month, year, hour, minute, written as the sensor does (0x16 for 16). */
    static String today() {
        return new java.text.SimpleDateFormat("ddMMyyHHmm").format(new java.util.Date());
    }

    @Test
    public void motorSyncStoresUploadsAndShowsTheDeviceScreen() throws Exception {
        JSONObject sensor = standIns.measured();
        synchronise("MOTOR SCAN");
        assertTrue(motor.minutes.isEmpty() && motor.hours.isEmpty());
        // the dashboard: vibration 128 * 35 / 255 mm/s, the winding temperature estimated from 23.5 / 22.1 °C
        assertTrue(phone.waitFor(() -> phone.describe().contains("value: 17.569") && phone.describe().contains("value: 25.3"), 10000));
        // the stored hours went out over MQTT to the sensor's cloud device, and left the store
        assertTrue(phone.waitFor(() -> uploaded("bulkHour") != null && stored() == 0, 20000));
        assertEquals("wegnology/" + sensor.getString("id") + "/state", uploaded("bulkHour").getString("topic"));
        assertEquals(2, bulk("bulkHour").length());
        // and its minute (tier 3: the temperatures and the load factor)
        JSONObject minute = bulk("bulkMinute").getJSONObject(0).getJSONObject("data");
        assertEquals(23.5, minute.getDouble("motorTemperature"), 0.01);
        assertEquals(1.0, minute.getDouble("loadFactor"), 0.01);
    }

    @Test
    public void genericSyncStoresTheMinutesAndShowsTheDeviceScreen() throws Exception {
        Sensor.FirstGen generic = new Sensor.FirstGen("C4:64:E3:10:00:03", "GENERIC SCAN", "MCS002");
        standIns.sensors.add(generic);
        standIns.cloud.addDevice("GENERIC SCAN", "sensor", "serialNumber", "0012d687");
        // a minute: velocity 65535 of 65535 (650 mm/s) on the axial axis, 23.5 °C
        generic.minutes.add(bluetooth.hexToBytes(today() + "000000000000ffff00000000eb00dd0000000000"));
        synchronise("GENERIC SCAN");
        assertTrue(generic.minutes.isEmpty());
        assertTrue(phone.waitFor(() -> phone.describe().contains("value: 650.000") && phone.describe().contains("value: 23.5"), 10000));
        assertTrue(phone.waitFor(() -> uploaded("bulkGeneric") != null && stored() == 0, 20000));
    }

    @Test
    public void aSensorThatNeverMeasuredShowsNoneOfTheLastSyncsMeasures() throws Exception {
        standIns.measured();
        synchronise("MOTOR SCAN");
        assertTrue(phone.waitFor(() -> phone.describe().contains("value: 25.3"), 10000));
        android.app.Activity deviceScreen = phone.top();
        phone.back();
        assertTrue(deviceScreen.isFinishing()); // no device screen stays behind the list, its sensor gone
        Sensor.FirstGen fresh = new Sensor.FirstGen("C4:64:E3:10:00:03", "NEW MOTOR SCAN", "MCS001");
        fresh.id = fresh.addressBackwards();
        standIns.sensors.add(fresh);
        standIns.installed(fresh, "sensor_motorscan_default", standIns.motor("Fan motor"), "center");
        tapSensor("NEW MOTOR SCAN"); // nothing stored: no download question
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab && phone.describe().contains("NEW MOTOR SCAN"), 20000));
        String screen = phone.describe();
        assertTrue(screen, !screen.contains("25.3") && !screen.contains("17.569")
                && !screen.contains(phone.app().getString(R.string.dashboard_temperature_performed_at)));
    }

    @Test
    public void aWrongHandshakeKeyIsRefused() throws Exception {
        phone.app().getSharedPreferences("User", 0).edit().putString("handshakeKey", "wrong").commit();
        motor.minutes.add(bluetooth.hexToBytes(today() + "eb00dd006400"));
        tapSensor("MOTOR SCAN");
        phone.waitFor(() -> motor.received.containsKey("sendRandomToken"), 10000);
        phone.waitFor(() -> phone.top() instanceof tab, 3000);
        // the sensor answers nothing more: no id, no download, no device screen
        assertTrue(!motor.authenticated && !motor.received.containsKey("getDeviceId"));
        assertEquals(1, motor.minutes.size());
        assertTrue(phone.top() instanceof synchronize);
    }

    @Test
    public void resetFromTheDeviceScreenReturnsToTheList() throws Exception {
        more();
        phone.tap(phone.app().getString(R.string.morecell_resetsensor));
        phone.tap(phone.app().getString(R.string.more_reset));
        assertTrue(phone.waitFor(() -> phone.top() instanceof connect, 20000));
        assertTrue(motor.received.containsKey("sendResetDevice"));
    }

    @Test
    public void theSensorLostMidDownloadIsReconnectedAndReadAgain() throws Exception {
        standIns.measured();
        motor.dropIn = "getAllMeasures"; // out of reach after the first of the two hours
        tapSensor("MOTOR SCAN");
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        phone.tap(phone.app().getString(R.string.synchronize_yes));
        // the screen connects again, reads the sensor from the start and asks again
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        phone.tap(phone.app().getString(R.string.synchronize_yes));
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 30000));
        assertTrue(motor.minutes.isEmpty() && motor.hours.isEmpty());
        assertTrue(phone.waitFor(() -> uploaded("bulkHour") != null && stored() == 0, 20000));
        assertEquals(2, bulk("bulkHour").length());
    }

    /** Synchronises the MOTOR SCAN (measured on its asset) and opens the device screen's More page. */
    JSONObject more() throws Exception {
        JSONObject sensor = standIns.measured();
        synchronise("MOTOR SCAN");
        phone.tap("More");
        return standIns.cloud.devices.get(sensor.getString("parentId"));
    }

    @Test
    public void theGeolocationIsUpdatedFromALocationFix() throws Exception {
        JSONObject asset = more();
        phone.tap(phone.app().getString(R.string.morecell_updatelocation));
        phone.locate(-26.4851, -49.0713);
        assertTrue(phone.waitFor(() -> asset.optJSONObject("tags").has("geolocation"), 10000));
        assertEquals("-26.48510000,-49.07130000", asset.getJSONObject("tags").getJSONArray("geolocation").getString(0));
    }

    @Test
    public void editingTheSensorOpensItsPlantsAssets() throws Exception {
        JSONObject asset = more();
        phone.tap(phone.app().getString(R.string.morecell_edit_motordata));
        assertTrue(phone.waitFor(() -> phone.top() instanceof wegnology_assets, 10000));
        assertEquals(asset.getString("parentId"), ((global_variables) phone.app()).getJsonData().getString("plantId"));
        assertTrue(phone.waitFor(() -> phone.describe().contains("Pump motor"), 10000));
    }
}
