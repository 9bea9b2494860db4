/*
 * Drives the plant, asset and customer screens through a Phone object under Robolectric and checks
 * what the screens show and what lands in the StandIns cloud. setUp stores one customer, one plant
 * under it and one motor asset under that plant, then opens the plant list. The ids of those
 * records are the parent ids the tests expect. Tests move on by tapping view ids or visible texts,
 * typing into fields and pressing OK on pickers. They then read the cloud's devices through named
 * and customers, and each tag assertion reads the first element of the tag's array.
 */
package net.pelmevia.iot.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.pelmevia.iot.app.configuration.application;
import net.pelmevia.iot.app.configuration.plants.new_customer;
import net.pelmevia.iot.app.configuration.plants.new_customer_main;
import net.pelmevia.iot.app.configuration.serialnumber.addserialnumber;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.wegnology.configuration.new_asset;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_assets;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_newplant;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_plants;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_application;

import org.json.JSONArray;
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
    /**
     * Started in each setUp and stopped in tearDown.
     */
    StandIns standIns;
    Phone phone = new Phone();
    /**
     * The customer and plant stored in setUp; their ids are the expected parent ids, and the
     * customer's tax number is the one the refusal test types again.
     */
    JSONObject customer, plant;

    @Before
    public void setUp() throws Exception {
        standIns = StandIns.start(0, 0);
        standIns.loggedIn("ana@example.com", "secret123");
        // The taxNumber tag 12345678000190 is the value customerWithATaxNumberTakenIsRefused
        // reuses to get its refusal.
        customer = standIns.cloud.assets.add("group_customer", "Acme Mills", null, "taxNumber", "12345678000190");
        // The plant is parented to the customer's id, and the motor below to the plant's id;
        // pickingAPlantListsItsAssets expects that motor under North Plant.
        plant = standIns.cloud.assets.add("group_plant", "North Plant", customer.getString("id"));
        standIns.cloud.assets.add("group_motor", "Fan motor", plant.getString("id"));
        // Makes serial 1234567890 known, the serial motorAssetFromASerialNumber finds;
        // unknownSerialThenNameplateTyped types 9999999999, which setUp does not register.
        standIns.motorModel("1234567890");
        // what the add-device screens before the plant list leave (wakeup_sync for a motor-scan)
        global_variables app = (global_variables) phone.app();
        app.putString("deviceType", "MCS001");
        app.putString("subscriptionDeviceType", "sensor_motorscan_default");
        // Every test begins on this plant list unless it starts another screen itself.
        phone.start(wegnology_plants.class);
    }

    @After
    public void tearDown() {
        phone.close();
        standIns.stop();
    }

    @Test
    public void pickingAPlantListsItsAssets() {
        phone.tap("North Plant");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        // describe() is passed as the message, so a failure prints what the screen showed.
        assertTrue(phone.describe(), phone.describe().contains("Fan motor"));
    }

    @Test
    public void searchingTheAssetsListsThoseThatMatch() throws Exception {
        // A second motor under the same plant gives the search something to leave out.
        standIns.cloud.assets.add("group_motor", "Pump motor", plant.getString("id"));
        phone.tap("North Plant");
        // The cloud's device count before searching; the last assertion checks that the search
        // stored nothing.
        int devices = standIns.cloud.devices.size();
        ((android.widget.SearchView) phone.find("search")).setQuery("fan", true);
        phone.settle();
        String shown = phone.describe();
        assertTrue(shown, shown.contains("Fan motor") && !shown.contains("Pump motor"));
        assertEquals(devices, standIns.cloud.devices.size());
    }

    /** The position of an application in a screen's list. */
    static int indexOf(JSONArray applications, String name) throws Exception {
        // Returns the first matching index, or -1 when no application has that name; an element
        // without a name makes getString throw JSONException.
        for (int i = 0; i < applications.length(); i++)
            if (applications.getJSONObject(i).getString("name").equals(name))
                return i;
        return -1;
    }

    @Test
    public void laminatorAndRollerTableAreToldApart() throws Exception {
        // The laminator caption comes from resources, so the test follows whatever text the app
        // shows for it.
        String laminator = phone.app().getString(R.string.application_laminator);
        ((global_variables) phone.app()).putObject("machine", new JSONObject().put("tags", new JSONObject().put("application", "motor_appl_pump")));
        // The same steps run against both pickers, with the machine already tagged with the pump
        // application, which differs from the laminator picked below.
        for (Class<? extends android.app.Activity> screen : java.util.Arrays.asList(application.class, wegnology_gearbox_application.class)) {
            // start returns the opened activity, which is kept so the test can call its own
            // selectApplication.
            android.app.Activity picker = phone.start(screen);
            phone.tap("applicationText");
            // the picker turned to the laminator, then OK
            if (picker instanceof application)
                ((application) picker).selectApplication(indexOf(((application) picker).buildApplicationList(), laminator));
            else
                ((wegnology_gearbox_application) picker).selectApplication(indexOf(((wegnology_gearbox_application) picker).buildApplicationList(), laminator));
            phone.tap("OK");
            // the screen opened again shows the choice
            assertEquals(laminator, ((android.widget.TextView) phone.start(screen).findViewById(R.id.applicationText)).getText().toString());
        }
    }

    @Test
    public void motorAssetFromASerialNumber() throws Exception {
        phone.tap("North Plant");
        // The first choice of the asset-type picker leads to the motor name field typed below.
        phone.tap("addWegnologyAssetButton");
        phone.tap("txtNewAsset");
        phone.tap("OK");
        phone.tap("btnConfirmNewAsset");
        phone.type("txtNewAssetMotor", "Pump motor 3");
        phone.tap("btnConfirmMotorAsset");
        phone.tap(phone.app().getString(R.string.camera_camera)); // no nameplate in sight here
        // Backs out of the camera so the serial can be typed by hand.
        phone.back();
        phone.type("serialText", "1234567890");
        phone.tap(phone.app().getString(R.string.caption_find));
        // Confirms the motor found for serial 1234567890.
        phone.tap(phone.app().getString(R.string.serialnumber_confirm));
        // Supply voltage and then application are each taken as their picker's first choice.
        phone.tap("txtSupplyVoltage");
        phone.tap("OK");
        phone.tap("btnConfirm");
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap("confirm");
        phone.type("txtFrontBearing", "6308");
        phone.type("txtRearBearing", "6207");
        phone.tap("btnConfirm");
        phone.tap("OK");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        assertTrue(phone.describe().contains("Pump motor 3"));
        // The record is found by name among all cloud devices, and each tag keeps its value as the
        // first element of an array.
        JSONObject tags = named("Pump motor 3").getJSONObject("tags");
        assertEquals("group_motor", tags.getJSONArray("DeviceRecipe").getString(0));
        assertEquals(plant.getString("id"), tags.getJSONArray("parentId").getString(0));
        assertEquals("1234567890", tags.getJSONArray("serialNumber").getString(0));
        assertEquals("6308", tags.getJSONArray("frontBearingSize").getString(0));
        assertEquals("6207", tags.getJSONArray("rearBearingSize").getString(0));
        // Only the presence of these two derived bearing tags is checked, not their values.
        assertTrue(tags.has("BPFIf") && tags.has("BPFOr"));
    }

    @Test
    public void unknownSerialThenNameplateTyped() throws Exception {
        phone.tap("North Plant");
        phone.tap("addWegnologyAssetButton");
        phone.tap("txtNewAsset");
        phone.tap("OK");
        phone.tap("btnConfirmNewAsset");
        phone.type("txtNewAssetMotor", "Old motor");
        phone.tap("btnConfirmMotorAsset");
        phone.type("serialText", "9999999999");
        phone.tap(phone.app().getString(R.string.caption_find));
        // the cloud is asked again every 3 s before the screen gives up
        assertTrue(phone.waitFor(() -> phone.dialog() != null, 25000));
        // Confirming that dialog opens the hand-entry screen, as the next assertion checks.
        phone.tap(phone.app().getString(R.string.serialnumber_confirm));
        assertEquals(addserialnumber.class, phone.top().getClass());
        // the nameplate typed by hand instead
        phone.type("manufacturer", "Siemens");
        phone.tap("line");
        phone.tap("OK"); // the first line, then the poles picker opens: 2 poles
        phone.tap("OK");
        phone.tap("frame");
        phone.tap("OK");
        phone.type("power", "5,5");
        phone.type("frequency", "60");
        phone.type("speed", "3550");
        phone.type("voltage", "440");
        phone.type("current", "9.4");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        phone.tap("txtSupplyVoltage");
        phone.tap("OK");
        phone.tap("btnConfirm");
        phone.tap("applicationText");
        phone.tap("OK");
        phone.tap("confirm");
        phone.menu("advanced"); // bearings of another maker
        phone.tap("manufacturer");
        phone.tap("OK"); // NSK
        phone.type("txtFrontBearing", "6204");
        phone.type("txtRearBearing", "NU208");
        phone.tap("btnConfirm");
        phone.tap("OK");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        JSONObject tags = named("Old motor").getJSONObject("tags");
        assertEquals("Siemens", tags.getJSONArray("manufacturer").getString(0));
        assertEquals("NU208", tags.getJSONArray("rearBearingSize").getString(0));
        assertTrue(tags.has("BPFIr"));
    }

    @Test
    public void genericAsset() throws Exception {
        phone.tap("North Plant");
        phone.tap("addWegnologyAssetButton");
        phone.tap("txtNewAsset");
        ((new_asset) phone.top()).selectAsset(1); // the wheel turned to the pump
        phone.tap("OK");
        phone.tap("btnConfirmNewAsset");
        // A non-motor asset goes to a nickname screen instead of the motor name field used in the
        // motor tests.
        phone.type("nicknameText", "Water pump");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        phone.type("serialnumber", "P-778");
        phone.type("manufacturer", "KSB");
        phone.type("model", "Etanorm 50");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        phone.tap("OK");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        assertTrue(phone.describe().contains("Water pump"));
        JSONObject tags = named("Water pump").getJSONObject("tags");
        // Picker index 1 is stored with the group_machine recipe and the pump application.
        assertEquals("group_machine", tags.getJSONArray("DeviceRecipe").getString(0));
        assertEquals("pump", tags.getJSONArray("application").getString(0));
        assertEquals("KSB", tags.getJSONArray("manufacturer").getString(0));
    }

    @Test
    public void genericAssetEdited() throws Exception {
        // what the More tab of an installed MCS002 sensor leaves before it opens the asset list
        JSONObject machine = standIns.cloud.assets.add("group_machine", "Conveyor", plant.getString("id"), "application", "conveyor");
        global_variables app = (global_variables) phone.app();
        // The device's parentId points at the conveyor, which is the asset the edit changes.
        app.putObject("device", new JSONObject().put("name", "Sensor 1").put("parentId", machine.getString("id")));
        app.putString("plantId", plant.getString("id"));
        // With editDevice set, the add button leads straight to the name screen with no asset-type
        // step, as the taps below show.
        app.putString("editDevice", "ok");
        app.putString("deviceType", "MCS002");
        app.putString("subscriptionDeviceType", "sensor_motorscan_generic");
        phone.start(wegnology_assets.class);
        phone.tap("addWegnologyAssetButton");
        phone.type("nicknameText", "Conveyor 2");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        phone.type("manufacturer", "Acme");
        phone.tap(phone.app().getString(R.string.caption_confirm));
        phone.tap("OK");
        assertEquals(wegnology_assets.class, phone.top().getClass());
        // The assertions read the record assets.add returned, renamed to Conveyor 2 and tagged
        // with the typed manufacturer.
        assertEquals("Conveyor 2", machine.getString("name"));
        assertEquals("Acme", machine.getJSONObject("tags").getJSONArray("manufacturer").getString(0));
    }

    @Test
    public void customerAndPlantCreated() throws Exception {
        // newCustomer ends on its confirm tap; OK then closes the result and the new-plant screen
        // follows.
        newCustomer("Beta Foods", "98765432000155");
        phone.tap("OK");
        assertEquals(wegnology_newplant.class, phone.top().getClass());
        // Two customers: the one from setUp plus Beta Foods.
        assertEquals(2, customers());
        // The client picker's first choice is the setUp customer, as the parentId assertion at the
        // end shows.
        phone.tap("clientText");
        phone.tap("OK");
        phone.type("nameText", "South Plant");
        phone.tap("timezoneText");
        phone.tap("OK");
        ((android.widget.Switch) phone.find("switch2")).setChecked(true);
        phone.tap("confirm");
        assertEquals(wegnology_plants.class, phone.top().getClass());
        assertTrue(phone.describe().contains("South Plant"));
        assertEquals(customer.getString("id"), named("South Plant").getString("parentId"));
    }

    @Test
    public void customerWithATaxNumberTakenIsRefused() throws Exception {
        // The tax number equals the setUp customer's, so the form stays open with the error text
        // and the count stays at 1.
        newCustomer("Acme Again", "12345678000190");
        assertEquals(new_customer.class, phone.top().getClass());
        assertTrue(phone.describe().contains(phone.app().getString(R.string.new_client_error_add)));
        assertEquals(1, customers());
    }

    @Test
    public void thePlantListOpensCustomerCreation() {
        phone.tap("addWegnologyPlantButton");
        assertEquals(new_customer_main.class, phone.top().getClass());
        // Back from customer creation returns to the plant list.
        phone.back();
        assertEquals(wegnology_plants.class, phone.top().getClass());
    }

    /** The add-customer screens, from the plant list's add button. */
    void newCustomer(String name, String taxNumber) {
        phone.tap("addWegnologyPlantButton");
        phone.tap("newCustomerButton");
        // The tax help must show its description before the form is filled; back closes it again.
        phone.tap(phone.app().getString(R.string.caption_tax_help));
        assertTrue(phone.describe().contains(phone.app().getString(R.string.new_client_brazil_tax_desc)));
        phone.back();
        phone.tap("countryText");
        // The country picker's first choice.
        phone.tap("OK");
        phone.type("taxIdText", taxNumber);
        phone.type("clientNameText", name);
        phone.type("streetText", "Rua das Flores");
        phone.type("numberText", "120");
        phone.type("districtText", "Centro");
        phone.type("cityText", "Joinville");
        phone.type("stateText", "SC");
        phone.type("zipcodeText", "89201-000");
        phone.type("emailText", "office@example.com");
        // The last tap only submits; callers check success or refusal themselves.
        phone.tap(phone.app().getString(R.string.caption_confirm));
    }

    /**
     * Counts cloud devices whose first DeviceRecipe is group_customer; a stored device without
     * that tags object and array makes getJSONObject or getJSONArray throw JSONException.
     */
    int customers() throws Exception {
        int count = 0;
        for (JSONObject device : standIns.cloud.devices.values())
            if (device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_customer"))
                count++;
        return count;
    }

    /**
     * Returns the first device with this exact name in the map's iteration order, and fails the
     * test with an AssertionError when none has it.
     */
    JSONObject named(String name) throws Exception {
        for (JSONObject device : standIns.cloud.devices.values())
            if (device.getString("name").equals(name))
                return device;
        throw new AssertionError("not in the cloud: " + name);
    }
}
