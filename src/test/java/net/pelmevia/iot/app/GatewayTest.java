package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.CXE2Configuration.AddMacAddress;
import net.pelmevia.iot.app.CXE2Configuration.FindWifi;
import net.pelmevia.iot.app.CXE2Configuration.GatewayConfigured;
import net.pelmevia.iot.app.CXE2Configuration.GatewayName;
import net.pelmevia.iot.app.CXEConfiguration.add_mac_address;
import net.pelmevia.iot.app.CXEConfiguration.find_wifi;
import net.pelmevia.iot.app.CXEConfiguration.gateway_configured;
import net.pelmevia.iot.app.CXEConfiguration.gateway_name;
import net.pelmevia.iot.app.main.lauchscreen;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Phone;
import stubs.StandIns;

/** CXE and CXE2 gateways: from the device list, turned on, found on Wi-Fi, named and stored under a plant. */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
    StandIns standIns;
    Phone phone = new Phone();
    JSONObject plant;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        // The plant is made under a new customer asset; its id is kept to check the gateway's
        // parentId.
        plant = standIns.cloud.assets.add("group_plant", "North Plant",
                standIns.cloud.assets.add("group_customer", "Acme Mills", null).getString("id"));
        // Only this id is switched on, so searches for CC1BE0999999 find nothing.
        standIns.gatewayOn("CC1BE0123ABC");
        phone.start(lauchscreen.class);
        phone.menu("add_device");
        phone.tap(phone.app().getString(R.string.caption_next));
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    /** The gateway's row, the turn-on screen, the plant and the gateway's id: the Wi-Fi search starts. */
    void findGateway(int row, String id) {
        // The row is a string resource id, resolved to the visible label before tapping.
        phone.tap(phone.app().getString(row));
        phone.tap(phone.app().getString(R.string.caption_next));
        phone.tap("North Plant");
        phone.type("serialText", id);
        phone.tap(phone.app().getString(R.string.caption_next));
    }

    /** Names the gateway; returns its record in the cloud. */
    JSONObject name() throws Exception {
        phone.type("nicknameText", "Hall gateway");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        // Lookup is by the typed nickname; with no match the method returns null and the caller's
        // first getString throws.
        for (JSONObject device : standIns.cloud.devices.values())
            if (device.getString("name").equals("Hall gateway"))
                return device;
        return null;
    }

    @Test
    public void cxeGatewayIsSetUpOnAPlant() throws Exception {
        findGateway(R.string.choose_device_cell_cxe, "CC1BE0123ABC");
        assertEquals(gateway_name.class, phone.top().getClass());
        JSONObject gateway = name();
        assertEquals(gateway_configured.class, phone.top().getClass());
        assertEquals(plant.getString("id"), gateway.getString("parentId"));
        assertEquals("gateway_cassia_x1000", gateway.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0));
        // The stored serial is the typed id with CX in front: CC1BE0123ABC becomes CXCC1BE0123ABC.
        assertEquals("CXCC1BE0123ABC", gateway.getJSONObject("tags").getJSONArray("serialNumber").getString(0));
        assertEquals("CASSIA-X1000", gateway.getJSONObject("tags").getJSONArray("productModelId").getString(0));
    }

    @Test
    public void cxe2GatewayIsSetUpOnAPlant() throws Exception {
        findGateway(R.string.choose_device_cell_cxe2, "CC1BE0123ABC");
        assertEquals(GatewayName.class, phone.top().getClass());
        JSONObject gateway = name();
        assertEquals(GatewayConfigured.class, phone.top().getClass());
        assertEquals(plant.getString("id"), gateway.getString("parentId"));
        assertEquals("gateway_cassia_x2000", gateway.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0));
        assertEquals("CASSIA-X2000", gateway.getJSONObject("tags").getJSONArray("productModelId").getString(0));
    }

    @Test
    public void gatewayNetworkNotFoundInTime() {
        findGateway(R.string.choose_device_cell_cxe, "CC1BE0999999");
        assertEquals(find_wifi.class, phone.top().getClass());
        // The 40000 limit leaves room past the search's 30 s timer, after which the not-found
        // dialog appears.
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 40000));
        assertTrue(phone.describe().contains(phone.app().getString(R.string.cxe_configuration_network_error)));
        phone.tap("OK");
        // OK on that dialog returns to the id entry screen so another id can be typed.
        assertEquals(add_mac_address.class, phone.top().getClass());
    }

    @Test
    public void backStopsTheNetworkSearch() {
        findGateway(R.string.choose_device_cell_cxe2, "CC1BE0999999");
        android.app.Activity search = phone.top();
        assertEquals(FindWifi.class, search.getClass());
        phone.back();
        // the search closes (its receiver and its 30 s timer with it): no "not found" question comes later
        assertTrue(phone.top() instanceof AddMacAddress && search.isFinishing());
        // The result is not asserted: this wait is meant to run out, and the next line checks that
        // no dialog came in that time.
        phone.waitFor(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null, 35000);
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog() == null);
    }
}
