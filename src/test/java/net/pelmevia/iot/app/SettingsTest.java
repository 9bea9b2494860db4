package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.settings.settings;
import net.pelmevia.iot.app.main.welcome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.StandIns;

/** Settings reached from the device list: units of measurement, help links, log-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    StandIns standIns;
    Phone phone = new Phone();
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        // These are the same User preferences the app writes; the tests read Token and
        // systemOfMeasurement from them.
        prefs = phone.app().getSharedPreferences("User", Context.MODE_PRIVATE);
        phone.start(lauchscreen.class);
        phone.menu("settings");
        assertEquals(settings.class, phone.top().getClass());
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    @Test
    public void unitsAreSavedOnceTheCloudAgrees() throws Exception {
        phone.tap(phone.app().getString(R.string.settingscell_measureunits));
        phone.tap(phone.app().getString(R.string.measureunits_imperial));
        phone.menu("Save");
        // The preference holds the upper-case name, while the cloud user's unit tag is lower case.
        assertEquals("IMPERIAL", prefs.getString("systemOfMeasurement", null));
        assertEquals("imperial", standIns.cloud.users.get("ana@example.com").getJSONObject("userTags").getString("unit"));
        assertTrue(phone.describe().contains(phone.app().getString(R.string.measureunits_successdesc)));
    }

    @Test
    public void unitsAreNotSavedWhenTheCloudRefuses() {
        // With an expired token the cloud refuses the save, the app returns to welcome and the
        // units preference is never written.
        prefs.edit().putString("Token", "expired").commit();
        phone.tap(phone.app().getString(R.string.settingscell_measureunits));
        phone.tap(phone.app().getString(R.string.measureunits_imperial));
        phone.menu("Save");
        assertEquals(welcome.class, phone.top().getClass());
        assertFalse(prefs.contains("systemOfMeasurement"));
    }

    @Test
    public void helpOpensTheBrowser() {
        phone.tap(phone.app().getString(R.string.settingscell_manual));
        // The help link leaves the app as a view intent; only its https scheme is checked.
        Intent page = phone.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getData().toString().startsWith("https://"));
    }

    @Test
    public void logOutForgetsTheTokenAndOpensWelcome() {
        // Logging out removes the Token key entirely rather than leaving it empty.
        phone.tap(phone.app().getString(R.string.settingscell_logout));
        assertEquals(welcome.class, phone.top().getClass());
        assertFalse(prefs.contains("Token"));
    }
}
