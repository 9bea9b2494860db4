/*
 * Checks the manual send of stored measures from the measures screen under settings. setUp writes
 * two generic measures for a cloud device with serialNumber 5001 into MeasureStore, and only then
 * starts the app and walks to that screen. Every test taps sendButton and polls with
 * phone.waitFor. A full send is judged by the store emptying and by the single message in
 * standIns.cloud.received. A refused or failed send is judged by a dialog, both rows still stored
 * and nothing received.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import net.pelmevia.iot.app.libraries.database.MeasureStore;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.settings.measures.measures;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.StandIns;

/** Stored measures sent by hand from settings → measures, over MQTT. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    StandIns standIns;
    Phone phone = new Phone();
    /**
     * Tests insert and count through this object, so the send test expects the app to delete from
     * the same database.
     */
    MeasureStore store;
    JSONObject sensor;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        sensor = standIns.cloud.addDevice("Pump 3", "sensor", "serialNumber", "5001");
        store = new MeasureStore(phone.app());
        // two generic measures: accelerations, velocities, two temperatures (21.5 and 30.0 °C), battery
        for (int i = 0; i < 2; i++)
            store.insertMeasure("Measure", "5001", "2.2.0", "1.0.0", "0", "0",
                    "0000000000ffff0000ffff000080000080000dd0002c01c0", "generic");
        phone.start(lauchscreen.class);
        phone.menu("settings");
        phone.tap(phone.app().getString(R.string.settingscell_measures));
        // setUp fails unless the settings cell opened the measures activity, so every test begins
        // on it.
        assertEquals(measures.class, phone.top().getClass());
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    int stored() {
        // Counts rows of type Measure, the type both inserts use, so it gives 2 right after setUp.
        return store.findMeasuresByColumn("type", "Measure").getCount();
    }

    @Test
    public void storedMeasuresArePublishedThenDeleted() throws Exception {
        phone.tap("sendButton");
        // the round ends (status 10) once nothing is left: the spinner goes
        assertTrue(phone.waitFor(() -> stored() == 0 && phone.find("spinner").getVisibility() != android.view.View.VISIBLE, 20000));
        // With received.toString() as the failure text, a count other than 1 prints what did
        // arrive.
        assertEquals(standIns.cloud.received.toString(), 1, standIns.cloud.received.size());
        JSONObject message = standIns.cloud.received.get(0);
        assertEquals("wegnology/" + sensor.getString("id") + "/state", message.getString("topic"));
        // bulkGeneric is Base64 text of a JSON array, and its length of 2 shows both stored
        // measures went out in this one message.
        JSONArray bulk = new JSONArray(new String(Base64.decode(
                message.getJSONObject("payload").getJSONObject("data").getString("bulkGeneric"), Base64.DEFAULT)));
        assertEquals(2, bulk.length());
    }

    @Test
    public void anAppOlderThanTheCloudWantsSendsNothing() {
        // the second minimum is one part longer than the app's 1.0
        for (String minimum : new String[]{"9.0", "1.0.1"}) {
            standIns.cloud.minimumAppVersion = minimum;
            phone.tap("sendButton");
            assertTrue(minimum, phone.waitFor(() -> phone.dialog() != null, 10000));
            assertTrue(minimum, phone.describe().contains(phone.app().getString(R.string.measures_new_app_version)));
            assertEquals(minimum, 2, stored());
            assertTrue(minimum, standIns.cloud.received.isEmpty());
            // Leaves the dialog so the next round can tap sendButton again; the two rows and the
            // empty received list carry over to it.
            phone.back();
        }
    }

    @Test
    public void aLostBrokerLeavesTheMeasuresStored() throws Exception {
        // the broker is gone: nothing listens where the app looks for it
        int closed;
        // Port 0 lets the system choose a free port, and closing the socket at the end of the try
        // leaves that port with nothing listening.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        // commit() writes the address synchronously, before the tap that starts the send.
        phone.app().getSharedPreferences("User", 0).edit().putString("mqttUrl", "tcp://127.0.0.1:" + closed).commit();
        phone.tap("sendButton");
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 30000));
        assertEquals(2, stored());
        assertTrue(standIns.cloud.received.isEmpty());
    }
}
