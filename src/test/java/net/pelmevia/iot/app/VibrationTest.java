/*
 * Drives a sensor's device screens on a Robolectric phone with a fixed screen size. setUp logs in
 * and lands on the connect screen, and open() advances standIns, taps the sensor's name and
 * answers the synchronise dialog until the tab screen is on top. Each test then works the
 * vibration, temperature or gateway screens. Results are read in three places: the text
 * phone.describe() returns, the Sensor.FirstGen object the app talked to (offset, status,
 * received), and standIns.cloud (received messages, device tags). stored() and published() let a
 * test wait until a measure has been sent to its device's state topic and deleted from
 * MeasureStore.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.tab.dashboard.gearbox_vibmeasure;
import net.pelmevia.iot.app.main.tab.dashboard.vibmeasure;
import net.pelmevia.iot.app.main.tab.more.adjust_temperature;
import net.pelmevia.iot.app.main.tab.more.gateway_mode;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.wegnology.gearbox.more.wegnology_gearbox_adjust_temperature;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Measuring vibration, adjusting the temperature and switching gateway mode from a motor sensor's device screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class VibrationTest {
    StandIns standIns;
    Phone phone = new Phone();

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        // After login the app must open on the connect screen, which the temperature and gateway
        // tests expect to return to after OK.
        assertEquals(connect.class, phone.start(lauchscreen.class).getClass());
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    /** Synchronises the sensor from the device list and waits for its device screen. */
    void open(String name) {
        // Advances standIns and lets the phone settle before tapping, so the tap looks for the
        // name on an updated screen.
        standIns.tick();
        phone.settle();
        phone.tap(name);
        // The synchronise dialog or the tab screen may come first, so the wait accepts either.
        assertTrue(phone.waitFor(() -> phone.dialog() != null || phone.top() instanceof tab, 20000));
        // If a dialog is shown, it is answered yes and the second wait then requires the tab
        // screen.
        if (phone.dialog() != null)
            phone.tap(phone.app().getString(R.string.synchronize_yes));
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 20000));
    }

    int stored(String type) {
        // Opens a fresh MeasureStore on every call, and try-with-resources closes the cursor even
        // when an assertion inside fails.
        try (android.database.Cursor rows = new MeasureStore(phone.app()).getAllMeasures()) {
            int count = 0;
            while (rows.moveToNext())
                count += rows.getString(rows.getColumnIndexOrThrow("subtype")).equals(type) ? 1 : 0;
            return count;
        }
    }

    String text(int id) {
        return phone.app().getString(id);
    }

    /** Messages the broker passed on for the cloud device. */
    int published(JSONObject device) {
        int count = 0;
        // Iterates a copy, so messages added to received while counting do not disturb the loop;
        // optString gives "" for a message without a topic, which then never counts.
        for (JSONObject message : new java.util.ArrayList<>(standIns.cloud.received))
            count += message.optString("topic").equals("wegnology/" + device.optString("id") + "/state") ? 1 : 0;
        return count;
    }

    @Test
    public void aMeasurementOnEachAxisShowsAndStoresItsSpectrum() throws Exception {
        standIns.olderMotor();
        // The cloud device is the first item that findDevices returns for tag serialNumber
        // 0012d689, and published() later matches its id.
        JSONObject device = standIns.cloud.assets.handle(standIns.cloud, "findDevices",
                new JSONObject().put("tagKey", "serialNumber").put("tagValue", "0012d689"), null)
                .getJSONObject("data").getJSONObject("devices").getJSONArray("items").getJSONObject(0);
        open("OLDER MOTOR SCAN");
        phone.tap(text(R.string.dashboard_advanced));
        assertTrue(phone.top() instanceof vibmeasure);
        // the sensor feels 4 mm/s at 30 Hz axially, 3 mm/s at 60 Hz on radial x, 1 mm/s at 120 Hz on radial y
        String[][] axes = {{null, "30.0 Hz", "4.00 mm/s", "2.83 mm/s"}, {"Radial X", "60.0 Hz", "3.00 mm/s", "2.12 mm/s"},
                {"Radial Y", "120.0 Hz", "1.00 mm/s", "0.71 mm/s"}};
        for (String[] axis : axes) {
            if (axis[0] != null) {
                phone.tap(text(R.string.vibmeasure_axis));
                phone.tap(axis[0]);
                assertTrue(phone.top() instanceof vibmeasure);
            }
            // Taken before measuring, so the wait below demands exactly one new message for each
            // axis.
            int sent = published(device);
            phone.tap(text(R.string.caption_measure));
            assertTrue(phone.waitFor(() -> phone.describe().contains("Frequency: " + axis[1]), 20000));
            assertTrue(phone.describe().contains("maximumValue: " + axis[2]) && phone.describe().contains("rmsLabel: " + axis[3]));
            // stored, then sent to the sensor's cloud device and taken from the store
            assertTrue(phone.waitFor(() -> published(device) == sent + 1 && stored("fft") == 0, 20000));
        }
        // the spectra as a CSV file, shared through the app's file provider
        phone.tap(text(R.string.vibmeasure_send_email));
        // The last intent sent out of the app carries the mail intent in EXTRA_INTENT, as a
        // chooser does, and the CSV is its EXTRA_STREAM.
        android.content.Intent mail = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri csv = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("net.pelmevia.iot.app.fileprovider", csv.getAuthority());
        // the axial peak: 4 mm/s at 30 Hz
        assertTrue(new String(java.nio.file.Files.readAllBytes(new java.io.File(phone.app().getExternalCacheDir(),
                csv.getLastPathSegment()).toPath())).contains(",,,3.9992050772907515,30.0,"));
    }

    @Test
    public void temperatureAdjustedOnTheSensorAndRecordedInTheCloud() throws Exception {
        // measured() returns the cloud device, whose tags are checked after the adjustment.
        JSONObject device = standIns.measured();
        Sensor.FirstGen motor = (Sensor.FirstGen) standIns.sensors.get(0);
        open("MOTOR SCAN");
        phone.tap("More");
        phone.tap(text(R.string.morecell_adjust));
        assertTrue(phone.waitFor(() -> phone.top() instanceof adjust_temperature, 20000));
        phone.away(); // the sensor's replies still reach the screen after the user comes back
        phone.tap(text(R.string.measures_yes));
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        assertTrue(phone.describe().contains(text(R.string.adjust_temperature_success)));
        // the surface (23.5 °C) now reads as the air around it (22.1 °C)
        assertEquals(-14, motor.offset);
        assertTrue(standIns.cloud.devices.get(device.getString("id")).getJSONObject("tags").has("lastAdjust"));
        phone.tap("OK");
        assertTrue(phone.top() instanceof connect);
    }

    @Test
    public void aWarmMotorRefusesTheCalibration() throws Exception {
        standIns.measured();
        Sensor.FirstGen motor = (Sensor.FirstGen) standIns.sensors.get(0);
        // Set before the device screen opens, so the calibration request meets this temperature.
        motor.temperature = 600;
        open("MOTOR SCAN");
        phone.tap("More");
        phone.tap(text(R.string.morecell_adjust));
        assertTrue(phone.waitFor(() -> phone.top() instanceof adjust_temperature, 20000));
        phone.tap(text(R.string.measures_yes));
        // The command must have reached the sensor, so the refusal comes from the sensor's answer
        // and not from the app skipping the send.
        assertTrue(phone.waitFor(() -> motor.received.containsKey("sendCalibrate"), 20000));
        // The result is ignored: this only gives a dialog up to 3000 to appear before the next
        // line requires that none did.
        phone.waitFor(() -> phone.dialog() != null, 3000);
        assertTrue(phone.dialog() == null && phone.top() instanceof adjust_temperature);
        // The offset stays at its starting 0, so nothing was applied.
        assertEquals(0, motor.offset);
    }

    @Test
    public void gatewayModeSwitchedOnAndOffOnTheSensorAndInTheCloud() throws Exception {
        JSONObject device = standIns.measured();
        Sensor.FirstGen motor = (Sensor.FirstGen) standIns.sensors.get(0);
        open("MOTOR SCAN");
        phone.tap("More");
        phone.tap(text(R.string.morecell_gateway_on));
        assertTrue(phone.waitFor(() -> phone.top() instanceof gateway_mode, 20000));
        phone.away();
        phone.tap(text(R.string.measures_yes));
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        assertTrue(phone.describe().contains(text(R.string.more_gateway_mode_turned_on)));
        // Switching on sets status to 1 on the sensor and deviceMode to GATEWAY in the cloud tags;
        // switching off below returns 0 and STANDARD.
        assertEquals(1, motor.status);
        assertEquals("GATEWAY", standIns.cloud.devices.get(device.getString("id")).getJSONObject("tags")
                .getJSONArray("deviceMode").getString(0));
        phone.tap("OK");
        assertTrue(phone.top() instanceof connect);
        // off again: the sync screen waits for the sensor's window for a phone, then offers it
        standIns.tick();
        phone.settle();
        phone.tap("MOTOR SCAN");
        // Ticks on every poll, so standIns keeps advancing until the synchronise dialog shows.
        assertTrue(phone.waitFor(() -> {
            standIns.tick();
            return phone.dialog() != null;
        }, 20000));
        assertTrue(phone.describe().contains(text(R.string.synchronize_gateway_desc1)));
        phone.tap("button2"); // "Gateway mode"
        assertTrue(phone.waitFor(() -> phone.describe().contains(text(R.string.more_gateway_mode_turned_off)), 20000));
        assertEquals(0, motor.status);
        assertEquals("STANDARD", standIns.cloud.devices.get(device.getString("id")).getJSONObject("tags")
                .getJSONArray("deviceMode").getString(0));
    }

    @Test
    public void aGearboxMeasurementShowsItsWaveformOnEachScaleAndItsTemperatureIsAdjusted() throws Exception {
        Sensor.FirstGen gearbox = standIns.vibratingGearbox();
        open("GEARBOX VIBRATION");
        phone.tap(text(R.string.dashboard_advanced));
        assertTrue(phone.top() instanceof gearbox_vibmeasure);
        phone.tap("makeMeasure");
        // the axial time waveform: 4 mm/s at 30 Hz is 0.077 g at its peak
        assertTrue(phone.waitFor(() -> phone.describe().contains("maximumValue: 0.077 g"), 20000));
        // The peak traces as 2π × 30 Hz × 4 mm/s = 0.754 m/s², or 0.077 g, and the RMS as 0.077 /
        // √2 = 0.054 g.
        assertTrue(phone.describe().contains("rmsLabel: 0.054 g"));
        // the waveform as a CSV file to send by e-mail, shared through the app's file provider: 2048 samples an axis, 1/2560 s apart
        phone.tap(text(R.string.vibmeasure_send_email));
        android.content.Intent mail = phone.outside.get(phone.outside.size() - 1).getParcelableExtra(android.content.Intent.EXTRA_INTENT);
        android.net.Uri shared = mail.getParcelableExtra(android.content.Intent.EXTRA_STREAM);
        assertEquals("net.pelmevia.iot.app.fileprovider", shared.getAuthority());
        java.util.List<String> csv = java.nio.file.Files.readAllLines(new java.io.File(phone.app().getExternalCacheDir(), shared.getLastPathSegment()).toPath());
        assertEquals(2050, csv.size()); // the header, 2048 rows, an empty line
        // Index 2 is the second sample row, after the header at index 0.
        assertTrue(csv.get(2).startsWith(",,,0.00567626953125,3.90625"));
        // stored, then sent (after the synchronised hour) and taken from the store
        assertTrue(phone.waitFor(() -> stored("waveForm") == 0 && standIns.cloud.received.size() == 2, 20000));
        // The first measurement asks the sensor with 1 as the first argument; after the
        // low-frequencies scale is chosen, the next one asks with 0.
        assertEquals(1, gearbox.received.get("getSingleFFT")[0]);
        phone.tap(text(R.string.vibmeasure_axis));
        phone.tap("Radial X");
        // No new measurement is taken, so this shows the same data on the radial x axis: 2π × 60
        // Hz × 3 mm/s = 1.131 m/s², or 0.115 g.
        assertTrue(phone.describe().contains("maximumValue: 0.115 g"));
        phone.tap(text(R.string.gearbox_measuring_axis));
        phone.tap(text(R.string.gearbox_low_frequencies));
        android.app.Activity scale = phone.top();
        phone.back();
        // The scale screen must be finishing once back returns to the measure screen, so no copy
        // of it is left behind.
        assertTrue(phone.top() instanceof gearbox_vibmeasure && scale.isFinishing());
        phone.tap("makeMeasure");
        assertTrue(phone.waitFor(() -> gearbox.received.get("getSingleFFT")[0] == 0 && standIns.cloud.received.size() == 3, 20000));
        assertTrue(phone.describe().contains("rmsLabel: 0.082 g"));
        phone.back();
        phone.tap("More");
        phone.tap(text(R.string.morecell_adjust));
        assertTrue(phone.waitFor(() -> phone.top() instanceof wegnology_gearbox_adjust_temperature, 20000));
        phone.away();
        phone.tap(text(R.string.measures_yes));
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        assertTrue(phone.describe().contains(text(R.string.adjust_temperature_success)));
        assertEquals(-14, gearbox.offset);
    }
}
