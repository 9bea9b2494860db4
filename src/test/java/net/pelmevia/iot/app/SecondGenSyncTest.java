package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenFinish;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.SecondVersion.SecondGenNoInternetError;
import net.pelmevia.iot.app.SecondVersion.main.InstantMeasure.InstantMeasure;
import net.pelmevia.iot.app.SecondVersion.main_generic.sg_generic_tab;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.mfm.mfm_tab;

import net.pelmevia.iot.app.SecondVersion.main.SecondGenTab;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Synchronising a second-generation sensor from the device list, its device screens and instant measure. */
@RunWith(RobolectricTestRunner.class)
public class SecondGenSyncTest {
    StandIns standIns;
    Phone phone = new Phone();
    Sensor.SecondGen sensor;
    JSONObject device;
    String id;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        sensor = (Sensor.SecondGen) standIns.sensors.get(1);
        // Tests that answer no expect the screens to show what this record already holds.
        device = standIns.measuredSecondGen();
        id = device.getString("id");
        assertEquals(connect.class, phone.start(lauchscreen.class).getClass());
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    String text(int id) {
        return phone.app().getString(id);
    }

    /** Taps the sensor on the device list and answers the question about its stored measures; waits for the screen. */
    void sync(String answer, Class<?> screen) {
        // A null answer is for runs where no question should appear; the wait for the screen still
        // runs.
        standIns.tick();
        phone.settle();
        phone.tap(sensor.name);
        if (answer != null) {
            assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
            phone.tap(text(answer.equals("yes") ? R.string.synchronize_yes : R.string.synchronize_not_now));
        }
        assertTrue(phone.waitFor(() -> screen.isInstance(phone.top()), 20000));
    }

    JSONObject latest() {
        // With no measures for the id an empty object comes back, so has() just reads false while
        // polling.
        return standIns.cloud.sensors.measures.getOrDefault(id, new JSONObject());
    }

    @Test
    public void syncStoresTheMeasuresAndShowsThem() throws Exception {
        sync("yes", SecondGenTab.class);
        // Answering yes empties the sensor's store.
        assertTrue(sensor.stored.isEmpty());
        // the measure went to the cloud over MQTT; the device screen shows it when opened again
        assertTrue(phone.waitFor(() -> latest().has("velZ") && latest().optJSONObject("velZ").optDouble("value") == 5.0, 20000));
        phone.back();
        // With the store now empty, no question is expected on the second sync.
        sync(null, SecondGenTab.class);
        assertTrue(phone.describe(), phone.describe().contains("value: 41.5"));
        // 5.0 is above the 4.500 limit, so an event is listed.
        assertTrue(phone.describe().contains("velZ 5.0 reached the alert limit 4.500"));
    }

    @Test
    public void deviceScreenShowsWhatTheCloudHolds() {
        sync("no", SecondGenTab.class);
        // Not now leaves the single stored measure on the sensor, so the screen shows the cloud's
        // older 4.8.
        assertEquals(1, sensor.stored.size());
        String shown = phone.describe();
        assertTrue(shown.contains("value: 40.2") && shown.contains("value: 4.800"));
        assertTrue(shown.contains("velZ 4.8 reached the alert limit 4.500"));
        phone.tap(text(R.string.mfm_tab_specialist));
        assertTrue(phone.describe().contains("Unbalance\n  measureDate: Today\n  value: " + text(R.string.mfm_specialist_alert)));
    }

    @Test
    public void genericSensorOpensTheGenericScreen() throws Exception {
        // An MCS007 sensor, which sync must bring to the generic tab rather than the
        // second-generation one.
        sensor = new Sensor.SecondGen("C4:64:E3:30:00:03", "MFM-0003", "MCS007", new byte[]{0x0a, 0x05, 0x12, 0x00, 0x64});
        standIns.sensors.add(sensor);
        // The serial is the address's bytes in reverse order, lowercase: C4:64:E3:30:00:03 gives
        // 030030e364c4.
        JSONObject generic = standIns.cloud.addDevice(sensor.name, "sensor", "serialNumber", "030030e364c4", "conf_AxisX", "axial",
                "conf_AxisY", "radial", "conf_AxisZ", "vertical");
        generic.getJSONArray("attributes").put(new JSONObject().put("name", "temperatureB")
                .put("attributeTags", new JSONObject().put("thldEna", "true").put("thldWUP", "30").put("thldCUP", "40")));
        standIns.cloud.sensors.addMeasure(generic.getString("id"), "2026-12-16T08:00:00.000Z", "temperatureB", 33.5);
        // Activated first, so the reset below has something to clear.
        sensor.activated = true;
        sync(null, sg_generic_tab.class);
        assertTrue(phone.describe(), phone.describe().contains("value: 33.5"));
        assertTrue(phone.describe().contains("temperatureB 33.5 reached the alert limit 30"));
        // its own More resets it
        phone.tap(text(R.string.secong_gen_menu));
        phone.tap(text(R.string.morecell_resetsensor));
        phone.tap(text(R.string.more_reset));
        standIns.tick();
        assertTrue(phone.describe(), phone.waitFor(() -> phone.describe().contains(text(R.string.second_gen_reseted)), 20000));
        assertFalse(sensor.activated);
    }

    @Test
    public void instantMeasureShowsItsSpectrumAndIsSent() throws Exception {
        sync("no", SecondGenTab.class);
        phone.tap(text(R.string.secong_gen_menu));
        phone.tap(text(R.string.instant_measurement));
        // a scale of 4 g instead of 16
        ListView settings = (ListView) phone.find("list");
        // Position 5 in the settings list opens the range choice; position 2 below opens the
        // measure type.
        settings.performItemClick(null, 5, 5);
        phone.settle();
        android.app.Activity options = phone.top();
        phone.tap("4 g");
        assertTrue(options.isFinishing()); // the range screen closes as the measure screen opens
        ((ListView) phone.find("list")).performItemClick(null, 2, 2);
        phone.settle();
        options = phone.top();
        phone.tap(text(R.string.instantmeasure_acceleration));
        assertTrue(options.isFinishing());
        standIns.tick();
        phone.tap(text(R.string.caption_measure));
        // The first byte of the command keyed 07 carries the chosen 4 g scale.
        assertEquals(4, sensor.received.get("07")[0]);
        // 0.5 g at 60 Hz on the axial axis (X): its RMS, and the peak of its spectrum
        assertTrue(phone.describe(), phone.describe().contains("rmsLabel: 0.353 g"));
        JSONObject fft = ((global_variables) phone.app()).getJsonData().getJSONObject("rawFFT");
        // The peak may sit up to 3.3 Hz from 60, the delta given to assertEquals.
        assertEquals(60.0, ((InstantMeasure) phone.top()).findPeak(fft.getJSONArray("axial")).getDouble("frequency"), 3.3);
        // the waveform went out over MQTT too
        assertTrue(standIns.cloud.received.toString(), phone.waitFor(() -> standIns.cloud.received.toString().contains("vibWaveformRaw"), 20000));
    }

    @Test
    public void editedFromMoreOnItsMachine() throws Exception {
        sync("no", SecondGenTab.class);
        phone.tap(text(R.string.secong_gen_menu));
        phone.tap(text(R.string.morecell_edit_motordata));
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof SecondGenName, 20000));
        // The edit flow is entered with the sensor's cloud id and an edit marker set in the shared
        // JSON data.
        assertEquals(id, ((global_variables) phone.app()).getJsonData().getString("sensorId"));
        assertEquals("ok", ((global_variables) phone.app()).getJsonData().getString("editDeviceNewGen"));
        // to the end on Fan 2, a machine (neither motor nor gearbox): the sensor and the cloud updated
        phone.type("nicknameText", "Fan 2 DE");
        // Three confirmations pass the screens after the name; the count must match how many
        // screens the flow has.
        for (int i = 0; i < 3; i++)
            phone.tap(text(R.string.caption_confirm));
        standIns.tick();
        assertTrue(phone.describe(), phone.waitFor(() -> phone.top() instanceof SecondGenFinish, 20000));
        assertEquals("Fan 2 DE", standIns.cloud.devices.get(id).getString("name"));
    }

    @Test
    public void resetFromMoreDeactivatesTheSensor() {
        sensor.activated = true;
        sync("no", SecondGenTab.class);
        phone.tap(text(R.string.secong_gen_menu));
        phone.tap(text(R.string.morecell_resetsensor));
        phone.tap(text(R.string.more_reset));
        standIns.tick();
        assertTrue(phone.describe(), phone.waitFor(() -> phone.describe().contains(text(R.string.second_gen_reseted)), 20000));
        // OK after the reset message returns to the device list.
        phone.tap("OK");
        assertTrue(phone.top() instanceof connect);
        assertFalse(sensor.activated);
    }

    @Test
    public void withoutInternetTheScreenSaysSo() {
        // Stopping the cloud before the sync sends the app to the no-internet screen even when the
        // answer is no.
        standIns.cloud.stop();
        sync("no", SecondGenNoInternetError.class);
        phone.tap(text(R.string.caption_continue));
        assertTrue(phone.top() instanceof SecondGenTab);
        assertTrue(phone.describe().contains(text(R.string.no_internet_connection)));
    }

    @Test
    public void longPressShowsTheCloudView() {
        standIns.tick();
        phone.settle();
        // A long press skips the synchronise question and opens the cloud view straight away.
        phone.hold(sensor.name);
        assertTrue(phone.top() instanceof mfm_tab);
        String shown = phone.describe();
        assertTrue(shown, shown.contains("value: 40.2") && shown.contains("velZ 4.8 reached the alert limit 4.500"));
        phone.tap(text(R.string.mfm_tab_specialist));
        assertTrue(phone.describe(), phone.describe().contains("Unbalance\n  measureDate: Today\n  value: " + text(R.string.mfm_specialist_alert)));
        // turned, the events tab is built again while the dashboard's measures are held: their events show
        phone.tap(text(R.string.mfm_tab_events));
        phone.turn();
        assertTrue(phone.describe(), phone.describe().contains("velZ 4.8 reached the alert limit 4.500"));
        // back leaves the cloud view for good: back on the device list leads to no tab screen
        android.app.Activity cloudView = phone.top();
        phone.back();
        // isFinishing shows the cloud view was closed, not just covered by the device list.
        assertTrue(phone.top() instanceof connect && cloudView.isFinishing());
    }
}
