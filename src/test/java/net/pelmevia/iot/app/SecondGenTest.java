package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenReady;
import net.pelmevia.iot.app.SecondVersion.Activation.SecondGenSerial;
import net.pelmevia.iot.app.SecondVersion.Activation.StartActivation;
import net.pelmevia.iot.app.SecondVersion.Configuration.ActivatedSensors;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenAquisitionRate;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenFinish;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenMeasureAxis;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenSyncconfyg;
import net.pelmevia.iot.app.SecondVersion.main.Identification.FindSensor;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.settings.settings;
import net.pelmevia.iot.app.wegnology.configuration.qrcodemain;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Second-generation sensors: found by typed serial, named, configured over Bluetooth and registered. */
@RunWith(RobolectricTestRunner.class)
public class SecondGenTest {
    StandIns standIns;
    Phone phone = new Phone();
    global_variables app;
    Sensor.SecondGen sensor;
    /** The tags of the asset the sensor is put on: a motor's power and insulation class. */
    String[] assetTags = {"power", "7.5", "insulationClass", "F"};

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        app = (global_variables) phone.app();
        sensor = (Sensor.SecondGen) standIns.sensors.get(1);
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    /**
     * Resolves a string resource, so taps and checks follow the screen captions rather than fixed
     * English text.
     */
    String text(int id) {
        return phone.app().getString(id);
    }

    @Test
    public void typedSerialFindsTheSensor() throws Exception {
        // Marks the flow as configuring a new-generation sensor. With it set, a found serial leads
        // to qrcodemain, and the found address and product id land in the shared JSON data.
        app.putString("isConfigNewGen", "ok");
        phone.start(SecondGenSerial.class);
        phone.type("serialText", "1005180099");
        phone.tap(text(R.string.caption_find));
        assertEquals(qrcodemain.class, phone.top().getClass());
        assertEquals(sensor.address, app.getJsonData().getString("deviceAddress"));
        assertEquals("1005180099", app.getJsonData().getString("productId"));
    }

    @Test
    public void unknownSerialShowsNotFound() {
        phone.start(SecondGenSerial.class);
        phone.type("serialText", "9999999999");
        phone.tap(text(R.string.caption_find));
        // An unknown serial leaves the serial screen on top and only adds the not-found text to
        // what is shown.
        assertEquals(SecondGenSerial.class, phone.top().getClass());
        assertTrue(phone.describe().contains(phone.app().getString(R.string.serial_number_not_found)));
    }

    @Test
    public void poolSensorActivated() throws Exception {
        // The customer group the sensor will be pooled under; its id is later compared with the
        // pool entry's customerId.
        JSONObject customer = standIns.cloud.addDevice("Acme", "group", "DeviceRecipe", "group_customer");
        phone.start(choose_device.class);
        phone.tap(text(R.string.choose_device_cell_activate_pool));
        assertEquals(StartActivation.class, phone.top().getClass());
        phone.tap(text(R.string.caption_next));
        phone.type("serialText", "1005180099");
        phone.tap(text(R.string.caption_find));
        // Picks the customer by the name it was added with.
        phone.tap("Acme");
        standIns.tick();
        phone.settle();
        assertEquals(SecondGenReady.class, phone.top().getClass());
        assertTrue(sensor.activated);
        // The pool entry is named after the typed serial, not after the sensor's own name.
        JSONObject pooled = standIns.cloud.sensors.pool.get(0);
        assertEquals("1005180099", pooled.getString("name"));
        assertEquals(customer.getString("id"), pooled.getString("customerId"));
    }

    /** Turns the wheel of the picker the view opens to position value (1-based), then OK. */
    void pick(String view, int value) {
        phone.tap(view);
        // The picker is taken as the first child of the dialog's custom view; a different dialog
        // layout makes this cast fail.
        NumberPicker picker = (NumberPicker) ((ViewGroup) phone.dialog().findViewById(android.R.id.custom)).getChildAt(0);
        // On a NumberPicker, setValue does not call the value-change listener, so the next line
        // fires it by hand through the Robolectric shadow, reporting a move from position 1 to
        // value.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 1, value);
        phone.tap("OK");
    }

    /** The state the earlier screens set (sensor found, asset and position chosen), then name, rate and axes. */
    void configure(int axisY) throws Exception {
        // Uses the default sensor with no frequency to watch.
        configure(sensor, axisY, null);
    }

    /** The same for this sensor; with a frequency to watch (MCS007), added through the axes screen's menu first. */
    void configure(Sensor.SecondGen sensor, int axisY, String frequency) throws Exception {
        // These keys hold what the serial, asset and position screens would have stored.
        // deviceSerial is the value the registration later reports as serialNumber.
        app.putString("deviceType", sensor.type);
        app.putString("isConfigNewGen", "ok");
        app.putString("deviceSerial", "020020e364c4");
        app.putString("deviceAddress", sensor.address);
        app.putString("productId", "1005180099");
        app.putString("devicePosition", "1");
        // The asset is built from assetTags at call time. A test that replaces assetTags before
        // calling configure therefore gets an asset without power or insulation class.
        app.putObject("asset", standIns.cloud.addDevice("Pump 1", "device", assetTags));
        // Starts directly at the naming screen, skipping the find and asset steps.
        phone.start(SecondGenName.class);
        nameRateAxes(axisY, frequency);
    }

    /** On the naming screen: name, rate and axes (and a frequency to watch), then the configuration is sent. */
    void nameRateAxes(int axisY, String frequency) {
        phone.type("nicknameText", "Pump DE");
        phone.tap(text(R.string.caption_confirm));
        // Position 4 on the rate wheel is what the registration later reports as aqRate 20 and
        // what the shared data keeps as aquisitionRate.
        pick("txtNewAsset", 4);
        phone.tap(text(R.string.caption_confirm));
        // X at 2 and Y at 1 register as radial and axial, leaving vertical for Z. Passing 2 for Y
        // puts both axes on the same position, which the axes screen refuses.
        pick("txtAxisX", 2);
        pick("txtAxisY", axisY);
        // The frequency is added through the advanced menu, and back returns to the axes screen
        // before the final confirm.
        if (frequency != null) {
            phone.menu("advanced");
            phone.type("frequencyText", frequency);
            phone.tap("addFrequency");
            phone.back();
        }
        phone.tap(text(R.string.caption_confirm));
        // The final confirm starts the exchange with the sensor and the cloud; tick and settle run
        // before callers read the outcome.
        standIns.tick();
        phone.settle();
    }

    @Test
    public void namedConfiguredAndRegistered() throws Exception {
        configure(1);
        assertEquals(SecondGenFinish.class, phone.top().getClass());
        // The nickname arrives under 0b as plain text bytes; the rate under 03 is compared as a
        // hex string.
        assertEquals("Pump DE", new String(sensor.received.get("0b")));
        assertEquals("1400000000", BluetoothTest.bytesHex(sensor.received.get("03")));
        assertTrue(sensor.activated);
        // Registration is checked on the string form of all cloud devices, where each tag shows as
        // a JSON array holding one value.
        String registered = standIns.cloud.devices.values().toString();
        assertTrue(registered.contains("\"serialNumber\":[\"020020e364c4\"]"));
        assertTrue(registered.contains("\"aqRate\":[\"20\"]"));
        assertTrue(registered.contains("\"conf_AxisX\":[\"radial\"],\"conf_AxisY\":[\"axial\"],\"conf_AxisZ\":[\"vertical\"]"));
    }

    @Test
    public void specificFrequencyIsSentToTheSensor() throws Exception {
        Sensor.SecondGen mcs007 = new Sensor.SecondGen("C4:64:E3:30:00:03", "MFM-0003", "MCS007", new byte[]{0x0a, 0x05, 0x12, 0x00, 0x64});
        standIns.sensors.add(mcs007);
        configure(mcs007, 1, "1500");
        assertEquals(SecondGenFinish.class, phone.top().getClass());
        // 27000 Hz, scale 16, flags rmsAcc+rmsVel+temperature+vibrationBanding, one band: 1500 Hz +- 5 Hz
        assertEquals("78690000" + "10" + "0f" + "01" + "dc050500", BluetoothTest.bytesHex(mcs007.received.get("02")));
    }

    @Test
    public void repeatedAxesAreRefused() throws Exception {
        // Y at position 2 repeats X, so confirming leaves the axes screen on top with the axis
        // error shown.
        configure(2);
        assertEquals(SecondGenMeasureAxis.class, phone.top().getClass());
        assertTrue(phone.describe().contains(text(R.string.second_gen_axis_error)));
    }

    @Test
    public void theChosenRateStaysWhenTheAxesScreenGoesBack() throws Exception {
        configure(2);
        // Dismisses the axis error before going back.
        phone.tap("Ok");
        phone.back();
        assertEquals(SecondGenAquisitionRate.class, phone.top().getClass());
        // The rate picked at position 4 is still in the shared JSON data as 20 after returning to
        // the rate screen.
        assertEquals("20", app.getJsonData().getString("aquisitionRate"));
    }

    @Test
    public void wrongHandshakeConfiguresNothing() throws Exception {
        // A key that differs from the app's fails the handshake. The flow stops on the sync
        // screen, nothing is written under 03, and no device with this serial is registered.
        sensor.key = "another key";
        configure(1);
        assertEquals(SecondGenSyncconfyg.class, phone.top().getClass());
        assertFalse(sensor.received.containsKey("03"));
        assertFalse(standIns.cloud.devices.values().toString().contains("020020e364c4"));
    }

    @Test
    public void anAssetWithoutMotorDataIsSaidAndNothingIsRegistered() throws Exception {
        // Empty tags give an asset with no power. The rate still reaches the sensor, but
        // registration stops with the org.json message for the missing key.
        assetTags = new String[0];
        configure(1);
        assertTrue(sensor.received.containsKey("03"));
        assertTrue(phone.describe().contains("No value for power"));
        assertFalse(standIns.cloud.devices.values().toString().contains("020020e364c4"));
    }

    @Test
    public void activatedPoolSensorOpensItsNaming() throws Exception {
        JSONObject customer = standIns.cloud.addDevice("Acme", "group", "DeviceRecipe", "group_customer");
        // A pool entry whose serialNumber tag matches the configured serial and whose customerId
        // matches the one stored in the app below.
        standIns.cloud.sensors.pool.add(new JSONObject().put("id", "p1").put("name", "1005180099").put("customerId", customer.getString("id"))
                .put("tags", new JSONArray().put(new JSONObject().put("key", "serialNumber").put("value", "020020e364c4"))));
        app.putString("customerId", customer.getString("id"));
        phone.start(ActivatedSensors.class);
        // Tapping the entry by its name opens naming with that name prefilled as nickname and the
        // matching sensor's address stored.
        phone.tap("1005180099");
        assertEquals(SecondGenName.class, phone.top().getClass());
        assertEquals("1005180099", ((EditText) phone.find("nicknameText")).getText().toString());
        assertEquals(sensor.address, app.getJsonData().getString("deviceAddress"));
    }

    @Test
    public void activatedSensorsFollowThePositionWhenNoSensorWasIdentified() throws Exception {
        // A customer, plant and motor chain linked by parent ids, so the list can be walked from
        // plant to motor.
        JSONObject customer = standIns.cloud.assets.add("group_customer", "Acme", null);
        JSONObject plant = standIns.cloud.assets.add("group_plant", "North Plant", customer.getString("id"));
        standIns.cloud.assets.add("group_motor", "Fan motor", plant.getString("id"), assetTags);
        standIns.cloud.sensors.pool.add(new JSONObject().put("id", "p1").put("name", "1005180099").put("customerId", customer.getString("id"))
                .put("tags", new JSONArray().put(new JSONObject().put("key", "serialNumber").put("value", "020020e364c4"))));
        phone.start(choose_device.class);
        phone.tap(text(R.string.second_gen_activated_sensor));
        phone.tap(text(R.string.caption_choose_from_list));
        phone.tap("North Plant");
        phone.tap("Fan motor");
        // Opens the position chooser, accepts it and confirms; with no sensor identified, the flow
        // then shows the activated sensors.
        phone.tap("positionText");
        phone.tap("OK");
        phone.tap("confirmPosition");
        assertEquals(ActivatedSensors.class, phone.top().getClass());
        phone.tap("1005180099");
        // From the naming screen on, the path is the same as in configure.
        nameRateAxes(1, null);
        assertEquals(SecondGenFinish.class, phone.top().getClass());
        assertTrue(standIns.cloud.devices.values().toString().contains("\"serialNumber\":[\"020020e364c4\"]"));
    }

    @Test
    public void findSensorShowsItsAssetAndPlant() throws Exception {
        JSONObject plant = standIns.cloud.addDevice("Plant A", "group");
        JSONObject asset = standIns.cloud.addDevice("Pump 1", "device").put("parentId", plant.getString("id"));
        // The sensor's parentId points at the asset, and the asset's parentId points at the plant,
        // so finding the sensor shows all three names.
        standIns.cloud.addDevice("Pump DE", "sensor", "serialNumber", "020020e364c4", "parentId", asset.getString("id"));
        phone.start(settings.class);
        phone.tap(text(R.string.caption_find_active_title));
        assertEquals(FindSensor.class, phone.top().getClass());
        phone.type("serialText", "1005180099");
        phone.tap(text(R.string.caption_find));
        String shown = phone.describe();
        assertTrue(shown.contains("Pump DE") && shown.contains("Pump 1") && shown.contains("Plant A"));
    }
}
