package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.StandIns;

/** Plants and assets: picking a plant, creating motor and generic assets, customers and plants. */
@RunWith(RobolectricTestRunner.class)
public class AssetTest {
    StandIns standIns;
    Phone phone = new Phone();
    JSONObject customer, plant;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        customer = standIns.cloud.assets.add("group_customer", "Acme Mills", null, "taxNumber", "12345678000190");
        plant = standIns.cloud.assets.add("group_plant", "North Plant", customer.getString("id"));
        standIns.cloud.assets.add("group_motor", "Fan motor", plant.getString("id"));
        standIns.cloud.machines.addMotor("1234567890", new JSONObject().put("material", "11234567").put("frame", "132S")
                .put("insulationClass", "F").put("enclosure", "IP55").put("v1", "[\"220,380,440\"]").put("v2", "[\"\"]")
                .put("v3", "[\"\"]").put("in1", "[\"25.6,14.8,12.8\"]").put("in2", "[\"\"]").put("in3", "[\"\"]")
                .put("power", "[\"7.5\"]").put("efficiency", "[\"90.4\"]").put("ilIn", "[\"7.8\"]")
                .put("powerFactor", "[\"0.84\"]").put("frequency", "[\"60\"]").put("poles", "[\"4\"]")
                .put("serviceFactor", "[\"1.15\"]").put("speed", "[\"1760\"]").put("line", "W22")
                .put("frontBearingSize", "6308").put("rearBearingSize", "6207"));
        // what the add-device screens before the plant list leave (wakeup_sync for a motor-scan)
        global_variables app = (global_variables) phone.app();
        app.putString("deviceType", "MCS001");
        app.putString("subscriptionDeviceType", "sensor_motorscan_default");
        phone.start(wegnology_plants.class);
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void pickingAPlantListsItsAssets() {
        phone.tap("North Plant");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        assertTrue(phone.describe(), phone.describe().contains("Fan motor"));
    }

    @Test
    public void motorAssetFromASerialNumber() throws Exception {
        phone.tap("North Plant");
        phone.tap("addWegnologyAssetButton");
        phone.tap("txtNewAsset");
        phone.tap("OK");
        phone.tap("btnConfirmNewAsset");
        phone.type("txtNewAssetMotor", "Pump motor 3");
        phone.tap("btnConfirmMotorAsset");
        phone.type("serialText", "1234567890");
        phone.tap(phone.app().getString(R.string.caption_find));
        System.out.println(phone.describe());
        phone.tap(phone.app().getString(R.string.serialnumber_confirm));
        System.out.println(phone.describe());
        phone.tap("txtSupplyVoltage");
        phone.tap("OK");
        phone.tap("btnConfirm");
        System.out.println(phone.describe());
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap("confirm");
        System.out.println(phone.describe());
        phone.type("txtFrontBearing", "6308");
        phone.type("txtRearBearing", "6207");
        phone.tap("btnConfirm");
        System.out.println(phone.describe());
        phone.tap("OK");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        assertTrue(phone.describe().contains("Pump motor 3"));
    }
}
