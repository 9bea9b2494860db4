/*
 * Walks a phone through installing sensors on a plant's assets and checks the values each sensor
 * received and the devices stored in the StandIns cloud. setUp adds a first-generation motor
 * sensor with status 0xff and a motor asset. toTheAssets goes from the launch screen's add-device
 * menu to the plant's asset list, and it shares its second half, toTheAssetsOnceFound, with the
 * replacement flow. Tests then pick an asset, a position, a name and, for generic sensors, alarm
 * thresholds, and wait for the finishing screen. Two tests instead start one screen directly with
 * the app state it reads.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.configuration.application;
import net.pelmevia.iot.app.configuration.nickname;
import net.pelmevia.iot.app.configuration.tags;
import net.pelmevia.iot.app.configuration.update_config;
import net.pelmevia.iot.app.generic_configuration.generic_finish;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.installation.installmain;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.tab.more.finish_edit_motor;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_generic_thresholds;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_select_sensor;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_sensor_position;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Configuring a first-generation sensor on an asset: position, name, firmware check, writing, registering. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureTest {
    StandIns standIns;
    Phone phone = new Phone();
    /**
     * The motor sensor every test can reach; tests with a generic or spare sensor add their own.
     */
    Sensor.FirstGen sensor;
    /**
     * The motor asset from StandIns; its id and parentId are compared with the cloud records.
     */
    JSONObject asset;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        sensor = new Sensor.FirstGen("C4:64:E3:10:00:03", "NEW MOTOR SCAN", "MCS001");
        // 0xff before configuring; a successful write leaves 0, which the install tests assert.
        sensor.status = 0xff;
        standIns.sensors.add(sensor);
        asset = standIns.motorAsset();
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    String text(int id) {
        return phone.app().getString(id);
    }

    /** From the device list to the asset list of the plant, the sensor found and woken (README). */
    void toTheAssets(Sensor.FirstGen sensor) {
        // Starts from the launch screen; the application picker's first choice and the confirm
        // lead on to the sensor search.
        phone.start(lauchscreen.class);
        phone.menu("add_device");
        phone.tap(text(R.string.caption_next));
        phone.tap(text(R.string.choose_device_cell_sensor_new));
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap(text(R.string.caption_confirm));
        toTheAssetsOnceFound(sensor);
    }

    /** The sensor found and woken, its plant chosen from the list. */
    void toTheAssetsOnceFound(Sensor.FirstGen sensor) {
        // tick advances the StandIns and settle lets the screen list the sensor before it is
        // tapped by name.
        standIns.tick();
        phone.settle();
        phone.tap(sensor.name);
        // Waits up to 10 s for the choose-from-list button; the result is not checked.
        phone.waitFor(() -> phone.describe().contains(text(R.string.caption_choose_from_list)), 10000);
        phone.tap(text(R.string.caption_choose_from_list));
        phone.tap("North Plant");
    }

    /** The sensor's cloud device with this name. */
    JSONObject cloudDevice(String name) throws Exception {
        // First device with this exact name, or an AssertionError that fails the test.
        for (JSONObject device : standIns.cloud.devices.values())
            if (device.getString("name").equals(name))
                return device;
        throw new AssertionError("not in the cloud: " + name);
    }

    static String tag(JSONObject device, String tag) throws Exception {
        // Returns the first element of the tag's array; getJSONObject or getJSONArray throws
        // JSONException when the tags or the tag are missing.
        return device.getJSONObject("tags").getJSONArray(tag).getString(0);
    }

    @Test
    public void motorSensorInstalledOnAnAsset() throws Exception {
        toTheAssets(sensor);
        phone.tap("Fan motor");
        assertEquals(wegnology_sensor_position.class, phone.top().getClass());
        phone.tap("confirmPosition2"); // center
        assertEquals(generic_name.class, phone.top().getClass());
        phone.type("nicknameText", "Fan sensor");
        phone.tap(text(R.string.caption_confirm));
        // Writing the sensor and registering it is polled for up to 20 s, with describe() as the
        // failure message.
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof installmain, 20000));
        // the sensor holds its configuration
        assertEquals(0, sensor.status);
        assertEquals("Fan sensor", new String(sensor.received.get("sendNickname"), "UTF-8"));
        // HexFormat keeps byte order, so the four serial bytes arrive most significant first.
        assertEquals("499602d2", java.util.HexFormat.of().formatHex(sensor.received.get("sendSerialNumber"))); // the motor's serial 1234567890
        // The operation time is sent as four zero bytes.
        assertEquals("00000000", java.util.HexFormat.of().formatHex(sensor.received.get("sendOperationTime")));
        // Only the presence of the date and motor data commands is checked.
        assertTrue(sensor.received.containsKey("sendUTCDate") && sensor.received.containsKey("sendMotorData3"));
        // the cloud holds the sensor, on the asset
        JSONObject device = cloudDevice("Fan sensor");
        assertEquals(asset.getString("id"), device.getString("parentId"));
        assertEquals("center", tag(device, "position"));
        assertEquals("sensor_motorscan_default", tag(device, "DeviceRecipe"));
        phone.tap(text(R.string.installmain_finish));
        assertEquals(connect.class, phone.top().getClass());
        // then its nickname edited from its device screen
        standIns.tick();
        phone.settle();
        phone.tap(sensor.name); // it has measured nothing yet: no download to ask about
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 20000));
        phone.tap("More");
        phone.tap(text(R.string.morecell_edit_motordata));
        phone.tap("Fan motor");
        // The edit screen opens with the current nickname.
        assertEquals("Fan sensor", ((android.widget.EditText) phone.find("nicknameText")).getText().toString());
        phone.type("nicknameText", "Fan sensor B");
        phone.tap(text(R.string.caption_confirm));
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof finish_edit_motor, 20000));
        assertEquals("Fan sensor B", new String(sensor.received.get("sendNickname"), "UTF-8"));
        // The renamed device keeps its id, so the edit updated the existing cloud record instead
        // of adding one.
        assertEquals(device.getString("id"), cloudDevice("Fan sensor B").getString("id"));
    }

    /** The eight alarm thresholds of a generic sensor typed and confirmed. */
    void typeThresholds() {
        // Field ids and values alternate, so the loop steps by two over sixteen entries: eight
        // fields, each with its value.
        String[] fields = {"temperatureAlert", "60", "temperatureCritical", "80", "axialVibrationAlert", "4.5",
                "axialVibrationCritical", "7.1", "radialxVibrationAlert", "3.5", "radialxVibrationCritical", "5.5",
                "radialyVibrationAlert", "2.8", "radialyVibrationCritical", "4.5"};
        for (int i = 0; i < fields.length; i += 2)
            phone.type(fields[i], fields[i + 1]);
        phone.tap(text(R.string.caption_confirm));
    }

    @Test
    public void genericSensorConfiguredOnABearing() throws Exception {
        Sensor.FirstGen generic = new Sensor.FirstGen("C4:64:E3:10:00:04", "GENERIC SCAN", "MCS002");
        generic.status = 0xff;
        // These four bytes come back as the serialNumber tag 0012d690, two hex digits per byte in
        // order.
        generic.id = new byte[]{0x00, 0x12, (byte) 0xd6, (byte) 0x90};
        standIns.sensors.add(generic);
        // The latest generic firmware equals the sensor's own version, while
        // outdatedFirmwareRoutesToTheUpdate sets a newer one to reach the update screen.
        standIns.cloud.firmware.setLatestFirmware("motorscan_generic", generic.fwVersion);
        toTheAssets(generic);
        phone.tap("Fan motor");
        ((wegnology_sensor_position) phone.top()).selectPosition(1); // the wheel turned to the front bearing
        phone.tap("confirmPosition2");
        phone.tap(text(R.string.caption_confirm)); // no name: refused
        assertEquals(generic_name.class, phone.top().getClass());
        assertEquals(android.view.View.VISIBLE, phone.find("alertText").getVisibility());
        phone.type("nicknameText", "Bearing sensor");
        phone.tap(text(R.string.caption_confirm));
        assertEquals(wegnology_generic_thresholds.class, phone.top().getClass());
        phone.tap(text(R.string.caption_confirm)); // no thresholds: refused
        assertEquals(wegnology_generic_thresholds.class, phone.top().getClass());
        typeThresholds();
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof generic_finish, 20000));
        assertEquals(0, generic.status);
        assertEquals("Bearing sensor", new String(generic.received.get("sendNickname"), "UTF-8"));
        JSONObject device = cloudDevice("Bearing sensor");
        assertEquals("sensor_motorscan_generic", tag(device, "DeviceRecipe"));
        assertEquals("front_bearing", tag(device, "position"));
        assertEquals("0012d690", tag(device, "serialNumber"));
        assertEquals("4.5", device.getJSONArray("attributes").getJSONObject(0).getJSONObject("attributeTags").getString("thldWUP")); // velX: axial
        // Attribute 1 holds 2.8, the radial y alert, not the radial x alert of 3.5.
        assertEquals("2.8", device.getJSONArray("attributes").getJSONObject(1).getJSONObject("attributeTags").getString("thldWUP"));
    }

    @Test
    public void genericSensorOnAMachineIsInstalledAndEdited() throws Exception {
        Sensor.FirstGen generic = new Sensor.FirstGen("C4:64:E3:10:00:04", "GENERIC SCAN", "MCS002");
        generic.status = 0xff;
        generic.id = generic.addressBackwards();
        standIns.sensors.add(generic);
        standIns.cloud.firmware.setLatestFirmware("motorscan_generic", generic.fwVersion);
        // A machine under the same plant as the motor asset.
        standIns.cloud.assets.add("group_machine", "Conveyor", asset.getString("parentId"));
        toTheAssets(generic);
        phone.tap("Conveyor"); // a machine: no position to choose
        phone.type("nicknameText", "Conveyor sensor");
        phone.tap(text(R.string.caption_confirm));
        typeThresholds();
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof generic_finish, 20000));
        // A machine asset is stored with no position tag.
        assertTrue(!cloudDevice("Conveyor sensor").getJSONObject("tags").has("position"));
        phone.tap(text(R.string.caption_finish));
        // After finishing, the scan is refreshed and the same sensor opened again to edit it.
        standIns.tick();
        phone.settle();
        phone.tap(generic.name);
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 20000));
        phone.tap("More");
        phone.tap(text(R.string.morecell_edit));
        phone.tap("Conveyor");
        phone.type("nicknameText", "Conveyor sensor B");
        phone.tap(text(R.string.caption_confirm));
        phone.tap(text(R.string.caption_confirm)); // the thresholds as they were
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof generic_finish, 20000));
        assertEquals("Conveyor sensor B", new String(generic.received.get("sendNickname"), "UTF-8"));
    }

    @Test
    public void replacingASensorDisablesTheOldOne() throws Exception {
        // the sensor to replace, installed with these screens
        toTheAssets(sensor);
        phone.tap("Fan motor");
        phone.tap("confirmPosition2");
        phone.type("nicknameText", "Old sensor");
        phone.tap(text(R.string.caption_confirm));
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof installmain, 20000));
        phone.tap(text(R.string.installmain_finish));
        // The old sensor's cloud id, used after the replacement to read its enabled tag.
        String old = cloudDevice("Old sensor").getString("id");
        Sensor.FirstGen spare = new Sensor.FirstGen("C4:64:E3:10:00:06", "SPARE MOTOR SCAN", "MCS001");
        spare.status = 0xff;
        spare.id = new byte[]{0x00, 0x12, (byte) 0xd6, (byte) 0x97};
        standIns.sensors.add(spare);
        phone.menu("add_device");
        phone.tap(text(R.string.caption_next));
        // The replace choice, then the same search and plant steps as a new install.
        phone.tap(text(R.string.choose_device_cell_sensor_replace));
        toTheAssetsOnceFound(spare);
        phone.tap("Fan motor");
        // On an asset that already has a sensor, the replace flow asks which sensor to swap.
        assertEquals(wegnology_select_sensor.class, phone.top().getClass());
        phone.tap("Old sensor");
        phone.type("nicknameText", "New sensor");
        phone.tap(text(R.string.caption_confirm));
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof installmain, 20000));
        // The enabled tags hold the strings false and true.
        assertEquals("false", tag(standIns.cloud.devices.get(old), "enabled"));
        assertEquals("true", tag(cloudDevice("New sensor"), "enabled"));
    }

    @Test
    public void outdatedFirmwareRoutesToTheUpdate() throws Exception {
        // A version newer than the sensor's, so confirming the name leads to the update screen.
        standIns.cloud.firmware.setLatestFirmware("motorscan_default", "2.0.5");
        global_variables app = (global_variables) phone.app();
        // The app state generic_name reads when it opens.
        app.putString("deviceType", "MCS001");
        app.putString("currentDeviceType", "MCS001");
        app.putString("fwVersion", sensor.fwVersion);
        net.pelmevia.iot.app.libraries.API.API.initialize(app); // as the launcher does
        phone.start(generic_name.class); // as the position screen opens it
        phone.type("nicknameText", "Fan sensor");
        phone.tap(text(R.string.caption_confirm));
        // The JSON data joins the failure message, so a timeout shows what the screen stored.
        assertTrue(phone.describe() + app.getJsonData(), phone.waitFor(() -> phone.top() instanceof update_config, 20000));
        assertEquals("2.0.5", app.getJsonData().getString("newFwVersion"));
    }

    @Test
    public void legacyNicknameAndTags() throws Exception {
        // the legacy sensor record these screens read: its label among the characteristics
        global_variables app = (global_variables) phone.app();
        // The label sits under characteristics.motorLabel of the device object.
        app.putObject("device", new JSONObject().put("characteristics", new JSONObject().put("motorLabel", "Fan sensor")));
        phone.start(nickname.class); // nothing starts it (see the report)
        assertEquals("Fan sensor", ((android.widget.EditText) phone.find("nicknameText")).getText().toString());
        phone.type("nicknameText", "");
        phone.tap(text(R.string.caption_confirm)); // no name: refused
        assertEquals(nickname.class, phone.top().getClass());
        phone.type("nicknameText", "Fan sensor 2");
        phone.tap(text(R.string.caption_confirm));
        assertEquals(tags.class, phone.top().getClass());
        // The trailing space adds no empty tag: the text becomes line3 and pump.
        phone.type("tagsText", "line3 pump ");
        phone.tap(text(R.string.caption_confirm));
        assertEquals(application.class, phone.top().getClass());
        JSONObject device = app.getJsonData().getJSONObject("device");
        assertEquals("Fan sensor 2", device.getJSONObject("characteristics").getString("motorLabel"));
        assertEquals("[\"line3\",\"pump\"]", device.getJSONArray("tags").toString());
    }
}
