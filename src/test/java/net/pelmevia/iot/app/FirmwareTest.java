package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.pelmevia.iot.app.SecondVersion.main.FirmwareUpgrade.FirmwareUpgrade;
import net.pelmevia.iot.app.configuration.finding_device;
import net.pelmevia.iot.app.generic_configuration.generic_finish;
import net.pelmevia.iot.app.libraries.DfuService;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.tab.tab;

import no.nordicsemi.android.dfu.DfuBaseService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Firmware updates: a first-generation sensor over Bluetooth, a second-generation one through Nordic DFU. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    StandIns standIns;
    Phone phone = new Phone();
    /**
     * The first-generation sensor on old firmware; tests read its fwVersion and set garbledChunk
     * on it before the update starts.
     */
    Sensor.FirstGen old;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        old = standIns.oldFirmware();
        // The launch must hand over to connect, the device list the update helpers tap on, so a
        // wrong start fails here rather than inside a helper.
        assertEquals(connect.class, phone.start(lauchscreen.class).getClass());
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    /** Syncs the sensor, opens More and confirms the firmware update. */
    void updateFromMore(String name) {
        standIns.tick();
        phone.settle();
        phone.tap(name);
        // Tapping the name brings up a synchronise question; answering yes leads to the tab screen
        // whose More menu holds the update.
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        phone.tap(phone.app().getString(R.string.synchronize_yes));
        assertTrue(phone.waitFor(() -> phone.top() instanceof tab, 20000));
        phone.tap("More");
        phone.tap(phone.app().getString(R.string.morecell_updatefirmware));
        phone.tap(phone.app().getString(R.string.more_confirm));
    }

    @Test
    public void motorScanUpdatesToTheLatestFirmware() throws Exception {
        updateFromMore("OLD MOTOR SCAN");
        assertTrue(phone.waitFor(() -> phone.top() instanceof finding_device, 60000));
        assertEquals("2.0.3", old.fwVersion);
    }

    @Test
    public void aGarbledChunkIsRefusedByItsCrc() {
        // Chunk 100 arrives corrupted, so the update must stop on the firmware error and leave the
        // version at 2.0.1 rather than the 2.0.3 a clean run reaches.
        old.garbledChunk = 100;
        updateFromMore("OLD MOTOR SCAN");
        assertTrue(phone.waitFor(() -> phone.describe().contains(phone.app().getString(R.string.more_upgrade_firmware_errorfirmware)), 60000));
        assertEquals("2.0.1", old.fwVersion);
    }

    @Test
    public void genericSensorUpdatesAndIsConfiguredAgain() throws Exception {
        Sensor.FirstGen generic = standIns.installedGeneric();
        updateFromMore("GENERIC SCAN");
        // it restarts on the generic firmware, is found again and gets its configuration back
        assertTrue(phone.describe(), phone.waitFor(() -> {
            // Ticking on every poll keeps the restarted sensor and the cloud moving while the app
            // finds and configures it again.
            standIns.tick();
            return phone.top() instanceof generic_finish;
        }, 60000));
        assertEquals("0.9.5", generic.fwVersion);
        assertEquals("GENERIC SCAN", new String(generic.received.get("sendNickname"), "UTF-8"));
        org.json.JSONObject device = standIns.cloud.devices.values().stream()
                .filter(d -> d.optString("name").equals("GENERIC SCAN")).findFirst().get();
        assertEquals("0.9.5", device.getJSONObject("tags").getJSONArray("fwVersion").getString(0));
        assertEquals("front_bearing", device.getJSONObject("tags").getJSONArray("position").getString(0));
        // Index 3 ties the check to the order of the stored attributes; reordering them would fail
        // this line with no change in behaviour.
        assertEquals("80", device.getJSONArray("attributes").getJSONObject(3).getJSONObject("attributeTags").getString("thldWUP"));
    }

    /** Started as the second-generation More starts it; the Nordic DFU transfer itself needs a real device. */
    @Test
    public void secondGenerationDownloadsTheFileAndStartsDfu() throws Exception {
        Sensor.SecondGen sensor = (Sensor.SecondGen) standIns.sensors.get(1);
        // The file checked at the end follows from these two values: wegscan100 and 1.3.0 give
        // wegscan100-1.3.0.zip.
        standIns.cloud.firmware.setLatestFirmware("wegscan100", "1.3.0");
        global_variables app = (global_variables) phone.app();
        // The upgrade screen gets the sensor's address, type and current version through these
        // keys, as More gives them before opening it.
        app.putString("deviceAddress", sensor.address);
        app.putString("deviceType", "MCS006");
        app.putString("currentDeviceType", "MCS006");
        app.putString("fwVersion", sensor.fwVersion);
        phone.start(FirmwareUpgrade.class);
        // A one-element array lets the lambda keep the found intent across polls, since a captured
        // local must be effectively final.
        Intent[] dfu = new Intent[1];
        assertTrue(phone.waitFor(() -> {
            standIns.tick();
            // Started services are taken one at a time, so any other service started first is
            // passed over and polling goes on until the DFU one appears.
            Intent started = shadowOf(phone.app()).getNextStartedService();
            if (started != null && DfuService.class.getName().equals(started.getComponent().getClassName()))
                dfu[0] = started;
            return dfu[0] != null;
        }, 30000));
        assertEquals(sensor.address, dfu[0].getStringExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS));
        // Byte-for-byte equality shows the app downloaded the cloud's zip and handed DFU the path
        // of that same file.
        assertTrue(java.util.Arrays.equals(standIns.cloud.files.get("wegscan100-1.3.0.zip"),
                java.nio.file.Files.readAllBytes(new java.io.File(dfu[0].getStringExtra(DfuBaseService.EXTRA_FILE_PATH)).toPath())));
    }
}
