package net.pelmevia.iot.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.generic_configuration.generic_finish;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Gearbox (MCS005): a gearbox asset from its serial, a gearbox sensor installed on it. */
@RunWith(RobolectricTestRunner.class)
public class GearboxTest {
    StandIns standIns;
    Phone phone = new Phone();
    Sensor.FirstGen sensor;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        sensor = standIns.gearboxes();
        // what the add-device screens before the plant list leave (wakeup_sync for a gearbox scan)
        global_variables app = (global_variables) phone.app();
        app.putString("deviceAddress", sensor.address);
        app.putString("currentDeviceType", "MCS005");
        app.putString("deviceType", "MCS005");
        app.putString("fwVersion", sensor.fwVersion);
        app.putString("subscriptionDeviceType", "sensor_motorscan_gearbox");
        phone.start(wegnology_plants.class);
        phone.tap("North Plant");
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    String text(int id) {
        return phone.app().getString(id);
    }

    void nameAndSerial(String name, String serial) {
        phone.tap("addWegnologyAssetButton");
        phone.tap("txtNewAsset");
        phone.tap("OK"); // the reducer, the one kind a gearbox sensor offers
        phone.tap("btnConfirmNewAsset");
        phone.type("nicknameText", name);
        phone.tap(text(R.string.caption_confirm));
        phone.type("serialText", serial);
        // Stops right after the serial search, so the unknown-serial test can see the search's own
        // outcome.
        phone.tap(text(R.string.caption_find));
    }

    void newGearboxAsset(String name) {
        nameAndSerial(name, "7100001234");
        // Confirms the asset the serial found, then picks the application and the supply frequency
        // before the final confirmations.
        phone.tap(text(R.string.serialnumber_confirm));
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap("confirm");
        phone.tap("frequencyText");
        phone.tap("OK"); // 50 Hz
        phone.tap("btnConfirm");
        phone.tap("OK");
    }

    @Test
    public void gearboxAssetFromItsSerial() throws Exception {
        newGearboxAsset("Reducer 1");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        assertTrue(phone.describe().contains("Reducer 1"));
        JSONObject tags = named("Reducer 1").getJSONObject("tags");
        assertEquals("group_gearbox", tags.getJSONArray("DeviceRecipe").getString(0));
        assertEquals("7100001234", tags.getJSONArray("serialNumber").getString(0));
        assertEquals("2", tags.getJSONArray("motorPoles").getString(0)); // 1750 rpm at 50 Hz
        // The tag holds 19 × 0.95 = 18.05 as text, two decimals kept.
        assertEquals("18.05", tags.getJSONArray("gearmesh1Min").getString(0)); // 19 teeth, less 5 %
        assertEquals("-", tags.getJSONArray("gearmesh3Max").getString(0)); // no third stage
        // Shaft bearing tags exist for the third shaft too, although the third stage has no gears.
        assertTrue(tags.has("shaft1BPFIA") && tags.has("shaft3FTFB"));
    }

    /**
     * Alert then critical for temperature and each vibration axis; values are paired with these
     * names by index, so callers must pass all eight in this order.
     */
    static final String[] THRESHOLDS = {"temperatureAlert", "temperatureCritical", "axialVibrationAlert", "axialVibrationCritical",
            "radialxVibrationAlert", "radialxVibrationCritical", "radialyVibrationAlert", "radialyVibrationCritical"};

    /** A gearbox asset Reducer 1, and the sensor installed on it as "Reducer sensor" with these thresholds. */
    void installedWithThresholds(String... values) {
        newGearboxAsset("Reducer 1");
        phone.tap("Reducer 1");
        phone.type("nicknameText", "Reducer sensor");
        phone.tap(text(R.string.caption_confirm));
        // A values array shorter than eight throws ArrayIndexOutOfBoundsException here.
        for (int i = 0; i < THRESHOLDS.length; i++)
            phone.type(THRESHOLDS[i], values[i]);
        phone.tap(text(R.string.caption_confirm));
        // The sensor must be written and the finish screen opened within this limit.
        assertTrue(phone.waitFor(() -> phone.top() instanceof generic_finish, 15000));
    }

    @Test
    public void gearboxSensorNamedThresholdsSetConfigurationWritten() throws Exception {
        installedWithThresholds("80", "95", "4.5", "7.1", "4.5", "7.1", "4.5", "7.1");
        assertEquals("Reducer sensor", new String(sensor.received.get("sendNickname"), "UTF-8"));
        // stages, then pinion and gear of each stage (none in the third)
        assertArrayEquals(new byte[]{2, 19, 71, 14, 53, 0, 0}, java.util.Arrays.copyOf(sensor.received.get("sendGearboxData1"), 7));
        // The sensor's status must read 0 once its configuration has been written.
        assertEquals(0, sensor.status);
        JSONObject device = named("Reducer sensor");
        assertEquals(named("Reducer 1").getString("id"), device.getString("parentId"));
        assertEquals("MCS005", device.getJSONObject("tags").getJSONArray("productModelId").getString(0));
        // Eight thresholds over four channels end up as four attributes on the device.
        assertEquals(4, device.getJSONArray("attributes").length());
    }

    @Test
    public void thresholdsComeBackOnEditAsTyped() throws Exception {
        // Set before installing, so thresholds are typed and later shown in imperial units; commit
        // writes it at once for the app to read.
        phone.app().getSharedPreferences("User", 0).edit().putString("systemOfMeasurement", "IMPERIAL").commit();
        // The temperatures are the metric test's values in °F: 80 × 9/5 + 32 = 176 and 95 × 9/5 +
        // 32 = 203; six decimals because the fields are compared as text.
        String[] values = {"176.000000", "203.000000", "0.120000", "0.200000", "0.100000", "0.150000", "0.080000", "0.110000"};
        installedWithThresholds(values);
        phone.tap(text(R.string.caption_finish));
        // edited from its device screen: each threshold shows what was typed for it, in °F too
        standIns.tick();
        phone.settle();
        phone.tap(sensor.name);
        // The synchronise question may or may not come, so either it or the tab screen ends the
        // wait.
        assertTrue(phone.waitFor(() -> phone.dialog() != null || phone.top() instanceof tab, 20000));
        if (phone.dialog() != null)
            phone.tap(text(R.string.synchronize_yes));
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 20000));
        phone.tap("More");
        phone.tap(text(R.string.morecell_edit));
        assertTrue(phone.waitFor(() -> phone.describe().contains("Reducer 1"), 20000));
        phone.tap("Reducer 1");
        phone.tap(text(R.string.caption_confirm));
        for (int i = 0; i < THRESHOLDS.length; i++)
            assertEquals(THRESHOLDS[i], values[i], ((android.widget.EditText) phone.find(THRESHOLDS[i])).getText().toString());
    }

    @Test
    public void unknownGearboxSerial() {
        nameAndSerial("Reducer 2", "7199999999");
        // the cloud is asked again every 3 s before the screen gives up
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 25000));
        assertTrue(phone.describe().contains(text(R.string.serialnumber_notfound)));
        phone.tap(text(R.string.serialnumber_confirm));
        // Confirming the not-found dialog goes back to serial entry.
        assertEquals(addserialnumber.class, phone.top().getClass());
    }

    /**
     * Unlike name in the gateway test, a missing record fails the test here with its name in the
     * message.
     */
    JSONObject named(String name) throws Exception {
        for (JSONObject device : standIns.cloud.devices.values())
            if (device.getString("name").equals(name))
                return device;
        throw new AssertionError("not in the cloud: " + name);
    }
}
