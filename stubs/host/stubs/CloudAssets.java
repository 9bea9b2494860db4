/*
 * Stand-in for the cloud platform (not part of the app): customers, plants, assets (motors,
 * gearboxes, machines), sensors and gateways. All are devices in CloudServer.devices:
 * {id, name, deviceClass, parentId, tags: {name: [values]}, attributes: [...]}. A device's recipe
 * is its tag DeviceRecipe (group_customer, group_plant, group_motor, sensor_motorscan_default,
 * gateway_cassia_x1000, ...) and its parent is both the field parentId and the tag parentId.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Answers the device and asset functions by reading and changing cloud.devices, the map from a
 * device's id to its JSON object.
 */
public class CloudAssets implements CloudServer.Area {
    private final CloudServer cloud;

    CloudAssets(CloudServer cloud) {
        this.cloud = cloud;
    }

    /** Adds a device of the recipe under the parent (null: none); tags are name, value pairs. */
    public JSONObject add(String recipe, String name, String parentId, String... tags) throws Exception {
        JSONObject body = new JSONObject().put("name", name).put("parentId", parentId).put("tags", new JSONObject());
        for (int i = 0; i + 1 < tags.length; i += 2)
            body.getJSONObject("tags").put(tags[i], tags[i + 1]);
        synchronized (cloud) {
            return create(recipe, body);
        }
    }

    @Override
    public JSONObject handle(CloudServer cloud, String function, JSONObject body, String user) throws Exception {
        // Any function not named here gives null.
        switch (function) {
            case "getPlants":
                return list(function, withTag("DeviceRecipe", "group_plant"));
            case "getCustomers":
            case "getCustomerGroupDevices":
                return list(function, withTag("DeviceRecipe", "group_customer"));
            case "createCustomer": {
                if (body.optString("name").isEmpty())
                    return CloudServer.envelope(400, function, CloudServer.message("the customer needs a name"));
                // Uniqueness is checked only against the first value of each customer's taxNumber
                // tag. An empty or missing tax number skips the check, so any number of customers
                // may have none.
                if (!body.optString("taxNumber").isEmpty())
                    for (JSONObject customer : withTag("DeviceRecipe", "group_customer"))
                        if (customer.getJSONObject("tags").optJSONArray("taxNumber") != null
                                && customer.getJSONObject("tags").getJSONArray("taxNumber").optString(0).equals(body.getString("taxNumber")))
                            return CloudServer.envelope(409, function, CloudServer.message("a customer with this tax number exists"));
                // The copy, made through its JSON text, lets name be removed without changing the
                // caller's body. Every other field becomes a tag as an array of text: {name: "A",
                // taxNumber: 123} gives tags {taxNumber: ["123"], DeviceRecipe:
                // ["group_customer"]}.
                JSONObject tags = new JSONObject(body.toString());
                tags.remove("name");
                JSONObject customer = create("group_customer", new JSONObject().put("name", body.getString("name")).put("tags", tags));
                return CloudServer.envelope(200, function, new JSONObject().put("customer", customer));
            }
            case "searchDevices": {
                // the asset search of a plant: its devices whose name holds the typed text
                if (!cloud.devices.containsKey(body.optString("plantId")))
                    return CloudServer.envelope(404, function, CloudServer.message("no such plant"));
                // The match ignores case. Only direct children of the plant are searched, not
                // their own children. An empty query matches every child, and a body without query
                // makes getString throw.
                List<JSONObject> found = new ArrayList<>();
                for (JSONObject device : children(body.getString("plantId")))
                    if (device.getString("name").toLowerCase().contains(body.getString("query").toLowerCase()))
                        found.add(device);
                return list(function, found);
            }
            case "createDevice":
                return created(function, body.optString("recipe"), body.optJSONObject("device"));
            case "createAsset":
                return created(function, body.optString("recipe"), body.optJSONObject("asset"));
            case "updateDeviceById":
                return created(function, body.optString("recipe"), body.optJSONObject("device"));
            // The asset's id comes under assetId, where the other two update functions use
            // deviceId.
            case "editAsset":
                return updated(function, body.optString("assetId"), body.optJSONObject("asset"));
            case "updateDevice":
            case "updateDeviceRecord":
                return updated(function, body.optString("deviceId"), body.optJSONObject("device"));
            // The stored object itself is put in the reply, not a copy of it.
            case "getDevice": {
                JSONObject device = cloud.devices.get(body.optString("deviceId"));
                return device == null ? CloudServer.envelope(404, function, CloudServer.message("no such device"))
                        : CloudServer.envelope(200, function, new JSONObject().put("device", device));
            }
            // Despite its name, this lists the direct children of the plant given as plantId.
            case "getDeviceById":
                if (!cloud.devices.containsKey(body.optString("plantId")))
                    return CloudServer.envelope(404, function, CloudServer.message("no such plant"));
                return list(function, children(body.getString("plantId")));
            case "getDevicesByParentId":
                if (!cloud.devices.containsKey(body.optString("parentId")))
                    return CloudServer.envelope(404, function, CloudServer.message("no such device"));
                return list(function, children(body.getString("parentId")));
            // A missing tagKey or tagValue is read as empty text.
            case "getDevicesByTag":
            case "findDevices":
                return list(function, withTag(body.optString("tagKey"), body.optString("tagValue")));
            case "getDeviceRecipe": {
                // the recipe (subscription) of the registered sensor; 204: not registered yet
                JSONObject device = cloud.deviceByTag("serialNumber", body.optString("serialNumber"));
                if (device == null)
                    return CloudServer.envelope(204, function, new JSONObject());
                // create always sets DeviceRecipe as a one-element array, so its first value is
                // the recipe. An update whose tags hold DeviceRecipe replaces that array.
                return CloudServer.envelope(200, function, new JSONObject()
                        .put("name", device.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0)));
            }
            default:
                return null;
        }
    }

    /** {devices: {items, count}}, the list shape the screens read. */
    static JSONObject list(String function, List<JSONObject> devices) throws Exception {
        // count is the size of the full list; nothing is paged.
        return CloudServer.envelope(200, function, new JSONObject().put("devices",
                new JSONObject().put("items", new JSONArray(devices)).put("count", devices.size())));
    }

    /**
     * A device matches when any value of the tag equals the given text. The break adds each device
     * once, even if the value repeats in its array.
     */
    List<JSONObject> withTag(String tag, String value) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject device : cloud.devices.values()) {
            JSONArray values = device.getJSONObject("tags").optJSONArray(tag);
            for (int i = 0; values != null && i < values.length(); i++)
                if (values.optString(i).equals(value)) {
                    found.add(device);
                    break;
                }
        }
        return found;
    }

    /**
     * Only the parentId field is compared, so only direct children are found. A device without a
     * parent reads as empty text and matches no real id.
     */
    List<JSONObject> children(String parentId) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject device : cloud.devices.values())
            if (parentId.equals(device.optString("parentId")))
                found.add(device);
        return found;
    }

    /** Creates the device; 520 (disabled) or 521 (enabled) when a device has its serial number, with data.id. */
    private JSONObject created(String function, String recipe, JSONObject body) throws Exception {
        // A missing recipe reads as empty text. A body, name and recipe that are missing or blank
        // give 400 before anything else is checked.
        if (body == null || recipe.trim().isEmpty() || body.optString("name").isEmpty())
            return CloudServer.envelope(400, function, CloudServer.message("a name and a recipe are needed"));
        // parentId wins over parent: {parent: "p1"} gives "p1". Empty means no parent, which is
        // allowed.
        String parent = body.optString("parentId", body.optString("parent"));
        if (!parent.isEmpty() && !cloud.devices.containsKey(parent))
            return CloudServer.envelope(404, function, CloudServer.message("no such parent"));
        JSONObject tags = body.optJSONObject("tags");
        // The serial may be plain or an array, whose first value is used: {serialNumber: ["S1",
        // "S2"]} gives "S1". A missing or empty serial skips the duplicate check.
        Object serial = tags == null ? null : tags.opt("serialNumber");
        serial = serial instanceof JSONArray ? ((JSONArray) serial).optString(0) : serial;
        JSONObject existing = serial == null || serial.toString().isEmpty() ? null : cloud.deviceByTag("serialNumber", serial.toString());
        if (existing != null) {
            JSONArray enabled = existing.getJSONObject("tags").optJSONArray("enabled");
            // Only a first enabled value of exactly "false" counts as disabled. A device without
            // that tag gives 521.
            boolean disabled = enabled != null && enabled.optString(0).equals("false");
            return CloudServer.envelope(disabled ? 520 : 521, function, CloudServer.message("a device with this serial number exists")
                    .put("id", existing.getString("id")));
        }
        return CloudServer.envelope(200, function, create(recipe.trim(), body));
    }

    private JSONObject create(String recipe, JSONObject body) throws Exception {
        // The id is the first 24 of the 32 hex digits of a random UUID. The class is the recipe's
        // text before its first underscore: "sensor_motorscan_default" gives "sensor", and a
        // recipe without an underscore is its own class.
        JSONObject device = new JSONObject().put("id", UUID.randomUUID().toString().replace("-", "").substring(0, 24))
                .put("name", body.getString("name"))
                .put("deviceClass", recipe.contains("_") ? recipe.substring(0, recipe.indexOf('_')) : recipe)
                .put("tags", new JSONObject())
                .put("attributes", body.optJSONArray("attributes") == null ? new JSONArray() : body.getJSONArray("attributes"));
        // merge runs before DeviceRecipe is set, so a DeviceRecipe tag in the body is overwritten
        // by the recipe argument.
        merge(device, body);
        device.getJSONObject("tags").put("DeviceRecipe", new JSONArray().put(recipe));
        cloud.devices.put(device.getString("id"), device);
        return device;
    }

    /**
     * Any field the body leaves out keeps its value. A non-empty name replaces the old one, and
     * attributes are replaced as a whole. Tags are merged key by key, so a listed tag replaces its
     * whole array and the other tags stay. The reply's data is the device itself, not {device} as
     * in getDevice.
     */
    private JSONObject updated(String function, String id, JSONObject body) throws Exception {
        JSONObject device = cloud.devices.get(id);
        if (device == null || body == null)
            return CloudServer.envelope(404, function, CloudServer.message("no such device"));
        String parent = body.optString("parentId", body.optString("parent"));
        if (!parent.isEmpty() && !cloud.devices.containsKey(parent))
            return CloudServer.envelope(404, function, CloudServer.message("no such parent"));
        if (!body.optString("name").isEmpty())
            device.put("name", body.getString("name"));
        if (body.optJSONArray("attributes") != null)
            device.put("attributes", body.getJSONArray("attributes"));
        merge(device, body);
        return CloudServer.envelope(200, function, device);
    }

    /** Takes the body's parent and tags into the device; every tag is kept as an array of text. */
    private static void merge(JSONObject device, JSONObject body) throws Exception {
        String parent = body.optString("parentId", body.optString("parent"));
        if (!parent.isEmpty()) {
            device.put("parentId", parent);
            device.getJSONObject("tags").put("parentId", new JSONArray().put(parent));
        }
        JSONObject tags = body.optJSONObject("tags");
        for (Iterator<String> keys = tags == null ? null : tags.keys(); keys != null && keys.hasNext(); ) {
            String key = keys.next();
            // Each value becomes text: 5 gives ["5"], [1, "a"] gives ["1", "a"] and a nested
            // object gives its JSON text.
            Object value = tags.get(key);
            JSONArray values = new JSONArray();
            if (value instanceof JSONArray)
                for (int i = 0; i < ((JSONArray) value).length(); i++)
                    values.put(((JSONArray) value).optString(i));
            else
                values.put(value.toString());
            device.getJSONObject("tags").put(key, values);
        }
    }
}
