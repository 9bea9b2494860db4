package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.TextView;

import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.termsofuse;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.wegnology_forgot_password;
import net.pelmevia.iot.app.wegnology.wegnology_login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.StandIns;

/** The screens a user meets first: start-up routes, terms, account, the device list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    StandIns standIns;
    Phone phone = new Phone();
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        // Unlike the other test classes, setUp logs no user in, so the User preferences start
        // without a token or terms.
        prefs = phone.app().getSharedPreferences("User", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    @Test
    public void launcherRoutesToTermsThenDeviceListOrWelcome() {
        // With nothing stored, the launcher opens the terms.
        assertEquals(termsofuse.class, phone.start(lauchscreen.class).getClass());

        // Terms accepted plus a token route to the device list; removing the token routes to
        // welcome. Each check starts the launcher on a new Phone after the preferences are
        // committed.
        prefs.edit().putString("AcceptTerms1", "ok").putString("Token", "t").commit();
        assertEquals(connect.class, new Phone().start(lauchscreen.class).getClass());

        prefs.edit().remove("Token").commit();
        assertEquals(welcome.class, new Phone().start(lauchscreen.class).getClass());
    }

    @Test
    public void acceptingTermsStoresThemAndOpensWelcome() {
        phone.start(lauchscreen.class);
        phone.tap("btnAccept");
        assertEquals(welcome.class, phone.top().getClass());
        assertEquals("ok", prefs.getString("AcceptTerms1", null));
        // LastDate holds six two-digit fields, three joined by dashes and three by colons.
        assertTrue(prefs.getString("LastDate", "").matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    /**
     * Fills the sign-up form with the same password in both fields; on success the login screen
     * comes next.
     */
    void register(String email, String password) {
        phone.tap("btnRegister");
        phone.type("txtClientName", "Ana");
        phone.type("txtClientSurname", "Silva");
        phone.type("txtEmail", email);
        phone.type("txtPassword", password);
        phone.type("txtConfirmPassword", password);
        phone.tap("btnCreateUser");
    }

    @Test
    public void registerThenLogInOpensTheDeviceList() {
        phone.start(welcome.class);
        register("ana@example.com", "secret123");
        assertEquals(wegnology_login.class, phone.top().getClass());

        phone.type("txtEmail", "ana@example.com");
        phone.type("txtPassword", "secret123");
        phone.tap("btnLogin");
        assertEquals(connect.class, phone.top().getClass());
        // A successful login stores a non-empty token, the e-mail under User and a LastDate.
        assertFalse(prefs.getString("Token", "").isEmpty());
        assertEquals("ana@example.com", prefs.getString("User", null));
        assertNotNull(prefs.getString("LastDate", null));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStoresNothing() {
        phone.start(welcome.class);
        register("ana@example.com", "secret123");
        phone.type("txtEmail", "ana@example.com");
        phone.type("txtPassword", "wrong-pass");
        phone.tap("btnLogin");
        assertEquals(wegnology_login.class, phone.top().getClass());
        assertTrue(phone.describe().contains(phone.app().getString(R.string.wegnology_login_incorrect)));
        // A refused login leaves no Token key at all.
        assertFalse(prefs.contains("Token"));
    }

    @Test
    public void passwordResetIsSentForAKnownAddressOnly() {
        phone.start(welcome.class);
        register("ana@example.com", "secret123");
        phone.tap("txtForgortPass");
        // The cloud does not know this address, so its 404 is shown. OK dismisses it, and the
        // known address then gets the reset message and, after OK, the login screen.
        phone.type("txtEmailRetrive", "bob@example.com");
        phone.tap("btnRetrive");
        assertTrue(phone.describe().contains("404"));
        phone.tap("OK");

        phone.type("txtEmailRetrive", "ana@example.com");
        phone.tap("btnRetrive");
        assertTrue(phone.describe().contains(phone.app().getString(R.string.forgot_password_message)));
        phone.tap("OK");
        assertEquals(wegnology_login.class, phone.top().getClass());
    }

    @Test
    public void deviceListShowsTheScannedSensors() {
        // Skips terms and login by writing them directly, so the launcher opens the device list.
        prefs.edit().putString("AcceptTerms1", "ok").putString("Token", "t").commit();
        phone.start(lauchscreen.class);
        // After the tick the list has two rows; the second is the second-generation sensor, shown
        // by serial 1005180099.
        standIns.tick();
        ListView list = phone.top().findViewById(R.id.deviceList);
        assertEquals(2, list.getAdapter().getCount());
        TextView serial = list.getAdapter().getView(1, null, list).findViewById(R.id.serial);
        assertEquals("1005180099", serial.getText().toString());

        // a second-generation sensor holding measures not yet synchronised shows the clock
        ((stubs.Sensor.SecondGen) standIns.sensors.get(1)).stored.add(new byte[]{1, 2, 3});
        // The row is rebuilt through getView after the tick, so the adapter's current data is what
        // gets checked.
        standIns.tick();
        assertEquals(android.view.View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.clock).getVisibility());
    }
}
