/*
 * Drives the add-device flow end to end under Robolectric. Phone taps captions and menu items and
 * reads the screen on top and its text, while StandIns supplies the logged-in cloud and the
 * advertising sensors the screens talk to. setUp marks the first sensor as not configured and
 * makes NFC hardware present but off. It then walks from the launch screen through add_device and
 * presentation to choose_device, so every test begins there. Each test follows one branch and
 * checks the screen on top and the shared JSON store of global_variables.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.pairmanually;
import net.pelmevia.iot.app.configuration.presentation;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_back;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_end;
import net.pelmevia.iot.app.configuration.wakeup.wakeup_power_sensor;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.lauchscreen;
import net.pelmevia.iot.app.main.sensor_application;
import net.pelmevia.iot.app.wegnology.configuration.qrcodemain;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_sensor_position;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import net.pelmevia.iot.app.configuration.nfc_read;
import net.pelmevia.iot.app.main.settings.powersensor;
import net.pelmevia.iot.app.wegnology.configuration.qrcode;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.Sensor;
import stubs.StandIns;

/** Adding a device from the device list: choosing it, finding the sensor, waking it. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceTest {
    StandIns standIns;
    Phone phone = new Phone();
    /**
     * The harness's first sensor; tests use its name and firmware, and check whether it was
     * authenticated.
     */
    Sensor.FirstGen motor;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        motor = (Sensor.FirstGen) standIns.sensors.get(0);
        motor.status = 0xff; // not configured yet
        ShadowNfcAdapter.setNfcHardwareExists(true); // NFC is there but off
        // The package manager also reports the NFC feature; the adapter itself stays disabled
        // until newSensorWithNfc enables it.
        shadowOf(phone.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        phone.start(lauchscreen.class);
        phone.menu("add_device");
        assertEquals(presentation.class, phone.top().getClass());
        // Next on the intro leads to choose_device.
        phone.tap(phone.app().getString(R.string.caption_next));
        assertEquals(choose_device.class, phone.top().getClass());
        phone.tap(phone.app().getString(R.string.presentation_cancel)); // NFC off: do without it
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    JSONObject data() {
        // Reads the live store, so assertions see what the screens wrote after the last action.
        return ((global_variables) phone.app()).getJsonData();
    }

    /**
     * Chooses a new sensor and skips its intro. It then picks an application in a dialog and
     * confirms, which with NFC off lands on pairmanually; newSensorWithNfc takes the same steps
     * and reaches nfc_read.
     */
    void newSensor() {
        phone.tap(phone.app().getString(R.string.choose_device_cell_sensor_new));
        assertEquals(sensor_application.class, phone.top().getClass());
        phone.tap(phone.app().getString(R.string.presentation_cancel));
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        assertEquals(pairmanually.class, phone.top().getClass());
        // Advances the harness and runs pending main-thread work, so the listed sensors are on
        // screen before a test taps one by name.
        standIns.tick();
        phone.settle();
    }

    /** With NFC on, a new sensor's type chosen leads to the tag reading screen. */
    void newSensorWithNfc() {
        // Enabling the adapter before the choice is what sends the flow to nfc_read instead of
        // pairmanually.
        shadowOf(NfcAdapter.getDefaultAdapter(phone.app())).setEnabled(true);
        phone.tap(phone.app().getString(R.string.choose_device_cell_sensor_new));
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        assertEquals(nfc_read.class, phone.top().getClass());
    }

    @Test
    public void newSensorFromTheListIsWokenAndGoesToTheQrScreen() throws Exception {
        newSensor();
        phone.tap(motor.name);
        // The exchange with the sensor finishes asynchronously; waitFor polls for up to 10000 ms
        // for qrcodemain.
        phone.waitFor(() -> phone.top() instanceof qrcodemain, 10000);
        assertEquals(qrcodemain.class, phone.top().getClass());
        // The sensor saw a successful handshake, and the store then holds what identifies it:
        // type, firmware, subscription type and id.
        assertTrue(motor.authenticated);
        assertEquals("MCS001", data().getString("deviceType"));
        assertEquals(motor.fwVersion, data().getString("fwVersion"));
        assertEquals("sensor_motorscan_default", data().getString("subscriptionDeviceType"));
        // The same id is expected after the NFC path and after activation below.
        assertEquals("0012d687", data().getString("deviceId"));
        // From qrcodemain the camera option opens qrcode; back returns to qrcodemain, whose list
        // option opens the plant list.
        phone.tap(phone.app().getString(R.string.camera_camera));
        assertEquals(qrcode.class, phone.top().getClass());
        phone.back();
        phone.tap(phone.app().getString(R.string.caption_choose_from_list));
        assertEquals(wegnology_plants.class, phone.top().getClass());
    }

    @Test
    public void theIntroMovesOnWithThePhonesPosition() {
        // Back from choose_device returns to the intro, and only a reported position moves it on
        // again.
        phone.back(); // the intro again
        assertEquals(presentation.class, phone.top().getClass());
        phone.locate(-26.3045, -48.8487);
        assertEquals(choose_device.class, phone.top().getClass());
    }

    @Test
    public void withNfcOnTheSensorIsReadByTagOrFromTheList() {
        newSensorWithNfc();
        // Even with NFC on, nfc_read still offers manual pairing through the control named
        // pairmanually.
        phone.tap("pairmanually");
        assertEquals(pairmanually.class, phone.top().getClass());
    }

    @Test
    public void powerSensorScreenOpensWithoutItsNativeLibrary() {
        // Two backs leave choose_device and the intro, reaching the launch screen's menu.
        phone.back();
        phone.back();
        phone.menu("settings");
        phone.tap(phone.app().getString(R.string.settingscell_powerdevice));
        assertEquals(powersensor.class, phone.top().getClass());
        // With NFC off, the power sensor screen shows its NFC-off title.
        assertTrue(phone.describe().contains(phone.app().getString(R.string.powersensor_nfcofftitle)));
        phone.start(wakeup_power_sensor.class); // reached only back from nfc_read once it set activate2
        assertEquals(wakeup_power_sensor.class, phone.top().getClass());
    }

    @Test
    public void configuredSensorIsNotOffered() {
        // Status 0, unlike the 0xff of setUp, makes the motor a configured sensor, and the pairing
        // list leaves it out.
        motor.status = 0;
        newSensor();
        assertFalse(phone.describe().contains(motor.name));
    }

    @Test
    public void activationWakesTheSensorAndEnds() throws Exception {
        // A second, unconfigured sensor of type MCS002 joins the harness before the activation
        // flow looks for sensors.
        Sensor.FirstGen generic = new Sensor.FirstGen("C4:64:E3:10:00:03", "GENERIC SCAN", "MCS002");
        generic.status = 0xff;
        standIns.sensors.add(generic);
        // Activation passes the attached and back steps before the sensor list appears.
        phone.tap(phone.app().getString(R.string.choose_device_cell_activate));
        phone.tap(phone.app().getString(R.string.wakeup_attached_next));
        assertEquals(wakeup_back.class, phone.top().getClass());
        phone.tap(phone.app().getString(R.string.wakeup_back_next));
        standIns.tick();
        phone.settle();
        phone.tap(generic.name);
        phone.waitFor(() -> phone.top() instanceof wakeup_end, 10000);
        assertEquals(wakeup_end.class, phone.top().getClass());
        // The sensor received an activate command, and its id was stored.
        assertTrue(generic.received.containsKey("activate"));
        assertEquals("0012d687", data().getString("deviceId"));
    }

    @Test
    public void newSensorByItsNfcTagIsWokenAndGoesToTheQrScreen() throws Exception {
        newSensorWithNfc();
        // the phone touches the tag: the NFC service fills the foreground dispatch's intent in
        shadowOf(NfcAdapter.getDefaultAdapter(phone.app())).getIntent().send(phone.app(), 0,
                new android.content.Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, motor.nfcTag()));
        // Each poll also ticks the harness, so the sensor exchange the tag starts can move on
        // while the test waits.
        phone.waitFor(() -> {
            standIns.tick();
            return phone.top() instanceof qrcodemain;
        }, 15000);
        assertEquals(qrcodemain.class, phone.top().getClass());
        assertEquals("MCS001", data().getString("deviceType"));
        assertEquals(motor.fwVersion, data().getString("fwVersion"));
        assertEquals("0012d687", data().getString("deviceId"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theQrScreenFindsTheAssetOfACode() throws Exception {
        // A plant, then an asset with the plant as its parent; the code read later is the asset's
        // id.
        JSONObject plant = standIns.cloud.assets.add("group_plant", "Plant Jaragua", null);
        JSONObject asset = standIns.cloud.assets.add("group_motor", "Pump motor", plant.getString("id"));
        phone.start(qrcode.class);
        // the camera's barcode detector hands the screen's processor a code it read
        java.lang.reflect.Field detector = qrcode.class.getDeclaredField("barcodeDetector");
        detector.setAccessible(true);
        // The processor field is found by its type rather than by name, then handed one detection
        // whose raw value is the asset id.
        for (java.lang.reflect.Field field : com.google.android.gms.vision.Detector.class.getDeclaredFields())
            if (field.getType() == com.google.android.gms.vision.Detector.Processor.class) {
                field.setAccessible(true);
                com.google.android.gms.vision.barcode.Barcode code = new com.google.android.gms.vision.barcode.Barcode();
                code.rawValue = asset.getString("id");
                android.util.SparseArray<com.google.android.gms.vision.barcode.Barcode> codes = new android.util.SparseArray<>();
                codes.put(0, code);
                ((com.google.android.gms.vision.Detector.Processor<com.google.android.gms.vision.barcode.Barcode>) field.get(detector.get(phone.top())))
                        .receiveDetections(new com.google.android.gms.vision.Detector.Detections<>(codes, new com.google.android.gms.vision.Frame.Metadata(), true));
            }
        phone.waitFor(() -> phone.top() instanceof wegnology_sensor_position, 10000);
        assertEquals(wegnology_sensor_position.class, phone.top().getClass());
        // The screen stored the asset and the id of its parent plant.
        assertEquals(asset.getString("id"), data().getJSONObject("asset").getString("id"));
        assertEquals(plant.getString("id"), data().getString("plantId"));
    }

    @Test
    public void aRefusedCameraIsSaid() {
        // The same refused answer is checked on each of the three camera screens, with request
        // code 1 for each.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(net.pelmevia.iot.app.configuration.camera.camera.class,
                qrcode.class, net.pelmevia.iot.app.SecondVersion.Activation.SecondGenerationQRCode.class)) {
            // the user answers the camera question with no
            phone.start(screen).onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA},
                    new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
            phone.settle();
            // The screen's name is the assertion message, so a failure says which screen lacked
            // the camera_permission text.
            assertTrue(screen.getSimpleName(), phone.describe().contains(phone.app().getString(R.string.camera_permission)));
            // Leaves the screen before the next one starts.
            phone.back();
        }
    }
}
