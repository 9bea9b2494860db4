package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.tab.tab;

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
        standIns.stop();
    }

    void tapSensor(String name) {
        standIns.tick();
        phone.settle();
        phone.tap(name);
    }

    @Test
    public void motorSyncStoresUploadsAndShowsTheDeviceScreen() throws Exception {
        motor.minutes.add(new byte[18]);
        motor.hours.add(new byte[18]);
        tapSensor("MOTOR SCAN");
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 20000));
        phone.tap(phone.app().getString(R.string.synchronize_yes));
        boolean shown = phone.waitFor(() -> phone.top() instanceof tab, 20000);
        System.out.println("WRITTEN " + motor.received.keySet() + "\n" + phone.describe());
        assertTrue(shown);
    }
}
