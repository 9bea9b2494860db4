/*
 * Shows a searchable, pull-to-refresh list of the assets under the selected plant, then opens the
 * next setup screen based on the tapped asset and the active mode. loadAssets either fetches every
 * device of the plant or runs a name search. It keeps only devices whose first DeviceRecipe entry
 * suits the subscription device type and fills three parallel collections (assets, assetNames,
 * assetRecipes), which the list adapter and both click handlers read by the same index. The mode
 * comes from keys in the shared application JSON store (editDevice, editDeviceNewGen, isReplace,
 * isConfigNewGen), which decide the filtering, the button icon and the next screen. onCreate wires
 * the views and listeners, and onResume clears the search and reloads, so each return to the
 * screen refetches the list.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.Configuration.SecondGenName;
import net.pelmevia.iot.app.generic_configuration.generic_name;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.tab.tab;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_name;
import net.pelmevia.iot.app.wegnology.gearbox.configuration.wegnology_gearbox_sensor_name;

import org.json.JSONArray;
import org.json.JSONObject;

public class wegnology_assets extends AppCompatActivity {

    /**
     * Filtered assets in display order. Entry i matches assetNames and assetRecipes entry i and
     * the row position the click listener receives, so the three must always be appended together.
     */
    public JSONArray assets = new JSONArray();
    /**
     * Application object, cast in onCreate, whose JSON data carries state between screens. It is
     * null until onCreate runs, so loadAssets and the listeners depend on onCreate having run
     * first.
     */
    global_variables globals;
    FloatingActionButton addButton;
    SearchView searchView;
    TextView noResults;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Row labels handed to AssetCellAdapter, kept parallel to assets.
     */
    ArrayList<String> assetNames;
    /**
     * First DeviceRecipe entry for each row, handed to the adapter alongside the names and kept
     * parallel to assets.
     */
    ArrayList<String> assetRecipes;
    /**
     * Replaced with an empty array whenever loadAssets runs with a null filter.
     */
    JSONArray newAssets = new JSONArray();
    private ListView assetList;
    /**
     * True while the search box holds non-empty text. It makes loadAssets call searchDevices
     * instead of the full plant listing, and a successful search response sets it back to false.
     */
    boolean searching;
    /**
     * Latest search text, written by both query listeners and sent to searchDevices.
     */
    String query;

    /**
     * Starts the lists, flag and query in an empty, non-null state so loadAssets can clear and
     * append before any search has happened.
     */
    public wegnology_assets() {
        this.assetNames = new ArrayList<>();
        this.assetRecipes = new ArrayList<>();
        this.searching = false;
        this.query = "";
    }

    /**
     * Fetches assets asynchronously and fills the parallel collections inside the response
     * callback, then rebuilds the adapter. A null filter clears every collection first; a non-null
     * filter keeps the current entries, so new results are appended after them. Exceptions thrown
     * before the request is sent are reported through globals.
     */
    public void loadAssets(String filter) {
        //Get the assets of the selected plant
        try {
            // Token expiry is checked before any request so that an expired session is dealt with
            // first.
            globals.checkTokenExpired(wegnology_assets.this);
            // Clearing here, before the request, means a slow response still starts from empty
            // lists, and the adapter is rebuilt only when the callback runs.
            if (filter == null) {
                this.assets = new JSONArray();
                this.assetNames.clear();
                this.assetRecipes.clear();
                this.newAssets = new JSONArray();
            }
            //Get user plant
            String plantId = globals.getJsonData().getString("plantId");
            // The search path sends the current query scoped to the plant, and the full path
            // fetches the plant device with its children.
            if (searching) {
                //Search assets matching the query
                API.getInstance2().searchDevices(query, plantId, new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {
                            // Only status 200 is parsed, and the list sits at data.devices.items.
                            if (result.getInt("statusCode") == 200) {
                                JSONArray devices = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items");
                                for (int x = 0; x < devices.length(); x++) {
                                    //Only display the Group Gearbox Device
                                    JSONObject tags = devices.getJSONObject(x).getJSONObject("tags");
                                    // For the sensor_motorscan_gearbox subscription only
                                    // group_gearbox assets pass; for any other type only
                                    // group_motor or group_machine pass. matches() must match the
                                    // whole string, and these patterns hold no regex
                                    // metacharacters, so each test acts as an exact comparison.
                                    if (globals.getJsonData().getString("subscriptionDeviceType").equals("sensor_motorscan_gearbox")) {
                                        if (tags.getJSONArray("DeviceRecipe").getString(0).matches("group_gearbox")) {
                                            //Get data form asset
                                            String assetName = devices.getJSONObject(x).getString("name");
                                            // Only the first DeviceRecipe element counts; an empty
                                            // array throws and ends the loop through the catch
                                            // below.
                                            String deviceRecipe2 = devices.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0);
                                            String assetId = devices.getJSONObject(x).getString("id");
                                            JSONObject assetTags = devices.getJSONObject(x).getJSONObject("tags");
                                            //Create JSONObject
                                            JSONObject filteredAsset = new JSONObject();
                                            filteredAsset.put("name", assetName);
                                            filteredAsset.put("id", assetId);
                                            filteredAsset.put("tags", assetTags);
                                            filteredAsset.put("recipe", devices.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0));
                                            if (devices.getJSONObject(x).getJSONObject("tags").has("power"))
                                                filteredAsset.put("power", devices.getJSONObject(x).getJSONObject("tags").getString("power"));
                                            //assignment to the arrays for visualization
                                            if (globals.getJsonData().isNull("editDevice")) {
                                                assets.put(filteredAsset);
                                                assetNames.add(assetName);
                                                assetRecipes.add(deviceRecipe2);
                                            } else {
                                                JSONObject onLoadDevice = globals.getJsonData().getJSONObject("device");
                                                String deviceConfigId = filteredAsset.getString("id");
                                                String onLoadParent = onLoadDevice.getString("parentId");
                                                if (deviceConfigId.equals(onLoadParent)) {
                                                    assets.put(filteredAsset);
                                                    assetNames.add(assetName);
                                                    assetRecipes.add(deviceRecipe2);
                                                }
                                            }
                                        }
                                    } else {
                                        //Filter devices by recipe
                                        if (tags.getJSONArray("DeviceRecipe").getString(0).matches("group_motor") || tags.getJSONArray("DeviceRecipe").getString(0).matches("group_machine")) {
                                            //Get data form asset
                                            String assetName = devices.getJSONObject(x).getString("name");
                                            String deviceRecipe2 = devices.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0);
                                            String assetId = devices.getJSONObject(x).getString("id");
                                            JSONObject assetTags = devices.getJSONObject(x).getJSONObject("tags");
                                            //Create JSONObject
                                            JSONObject filteredAsset = new JSONObject();
                                            filteredAsset.put("name", assetName);
                                            filteredAsset.put("id", assetId);
                                            filteredAsset.put("tags", assetTags);
                                            filteredAsset.put("recipe", devices.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0));
                                            if (devices.getJSONObject(x).getJSONObject("tags").has("power"))
                                                filteredAsset.put("power", devices.getJSONObject(x).getJSONObject("tags").getString("power"));
                                            //assignment to the arrays for visualization
                                            if (globals.getJsonData().isNull("editDevice") && globals.getJsonData().isNull("editDeviceNewGen")) {
                                                assets.put(filteredAsset);
                                                assetNames.add(assetName);
                                                assetRecipes.add(deviceRecipe2);
                                            } else {
                                                JSONObject onLoadDevice = globals.getJsonData().getJSONObject("device");
                                                String deviceConfigId = filteredAsset.getString("id");
                                                String onLoadParent = onLoadDevice.getString("parentId");
                                                if (deviceConfigId.equals(onLoadParent)) {
                                                    assets.put(filteredAsset);
                                                    assetNames.add(assetName);
                                                    assetRecipes.add(deviceRecipe2);
                                                }
                                            }
                                        }
                                    }
                                }
                                // Resetting the flag after a successful search means the next
                                // pull-to-refresh or resume lists every asset again unless the
                                // user types a new query.
                                searching = false;
                                //Fill list if there are assets found
                                if (assetNames.size() > 0) {
                                    noResults.setVisibility(View.INVISIBLE);
                                    AssetCellAdapter AssetCellAdapter = new AssetCellAdapter(wegnology_assets.this, assetNames, assetRecipes);
                                    assetList.setAdapter(AssetCellAdapter);
                                    swipeRefresh.setRefreshing(false);
                                } else {
                                    swipeRefresh.setRefreshing(false);
                                    noResults.setVisibility(View.VISIBLE);
                                }
                            } else if (result.getInt("statusCode") == 401) {
                                //If token expired load main page
                                Intent intent = new Intent(wegnology_assets.this, welcome.class);
                                startActivity(intent);
                            } else {
                                // Any other status shows a dialog built from the response's
                                // statusCode and function fields between two localized strings,
                                // for example "Error 500-searchDevices: " followed by the IoT
                                // error text.
                                String error = getString(R.string.error) + " " + result.getString("statusCode")
                                        + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                                globals.showErrorDialog(wegnology_assets.this, error);
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            swipeRefresh.setRefreshing(false);
                            globals.reportError(wegnology_assets.this, e.toString());
                        }
                    }
                });
            } else {
                //Load all assets of the plant
                API.getInstance2().getDeviceById(plantId, new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject result) {
                        try {

                            if (result.getInt("statusCode") == 200) {
                                JSONObject data = result.getJSONObject("data");
                                // Prints the raw payload to standard output.
                                System.out.println(data);
                                //Get all my assets
                                JSONArray assets = data.getJSONObject("devices").getJSONArray("items");
                                for (int x = 0; x < assets.length(); x++) {
                                    //Filter devices by subscription device type
                                    JSONObject tags = assets.getJSONObject(x).getJSONObject("tags");
                                    // The subscription type is re-read for each item. A missing
                                    // key throws and ends the whole load through the catch.
                                    String subscriptionDevice = globals.getJsonData().getString("subscriptionDeviceType");
                                    System.out.println(subscriptionDevice);
                                    // Same recipe rule as the search path: gearbox subscriptions
                                    // list group_gearbox, and all others list group_motor or
                                    // group_machine.
                                    if (subscriptionDevice.equals("sensor_motorscan_gearbox")) {
                                        if (tags.getJSONArray("DeviceRecipe").getString(0).matches("group_gearbox")) {
                                            //Get data form asset
                                            String assetName = assets.getJSONObject(x).getString("name");
                                            String deviceRecipe2 = assets.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0);
                                            String assetId = assets.getJSONObject(x).getString("id");
                                            JSONObject assetTags = assets.getJSONObject(x).getJSONObject("tags");
                                            //Create JSONObject
                                            JSONObject filteredAsset = new JSONObject();
                                            filteredAsset.put("name", assetName);
                                            filteredAsset.put("id", assetId);
                                            filteredAsset.put("tags", assetTags);
                                            filteredAsset.put("recipe", assets.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0));
                                            if (assets.getJSONObject(x).getJSONObject("tags").has("power"))
                                                filteredAsset.put("power", assets.getJSONObject(x).getJSONObject("tags").getString("power"));
                                            //assignment to the arrays for visualization
                                            if (globals.getJsonData().isNull("editDevice")) {
                                                // Appends to the field, not the shadowing local, so
                                                // the position-to-asset mapping used by the click
                                                // handlers stays in step with the names.
                                                wegnology_assets.this.assets.put(filteredAsset);
                                                assetNames.add(assetName);
                                                assetRecipes.add(deviceRecipe2);
                                            } else {
                                                JSONObject onLoadDevice = globals.getJsonData().getJSONObject("device");
                                                String deviceConfigId = filteredAsset.getString("id");
                                                String onLoadParent = onLoadDevice.getString("parentId");
                                                if (deviceConfigId.equals(onLoadParent)) {
                                                    wegnology_assets.this.assets.put(filteredAsset);
                                                    assetNames.add(assetName);
                                                    assetRecipes.add(deviceRecipe2);
                                                }
                                            }
                                        }
                                    } else {
                                        //Filter devices by recipe
                                        if (tags.getJSONArray("DeviceRecipe").getString(0).matches("group_motor") || tags.getJSONArray("DeviceRecipe").getString(0).matches("group_machine")) {
                                            //Get data form asset
                                            String assetName = assets.getJSONObject(x).getString("name");
                                            String deviceRecipe2 = assets.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0);
                                            String assetId = assets.getJSONObject(x).getString("id");
                                            JSONObject assetTags = assets.getJSONObject(x).getJSONObject("tags");
                                            //Create JSONObject
                                            JSONObject filteredAsset = new JSONObject();
                                            filteredAsset.put("name", assetName);
                                            filteredAsset.put("id", assetId);
                                            filteredAsset.put("tags", assetTags);
                                            filteredAsset.put("recipe", assets.getJSONObject(x).getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0));
                                            if (assets.getJSONObject(x).getJSONObject("tags").has("power"))
                                                filteredAsset.put("power", assets.getJSONObject(x).getJSONObject("tags").getString("power"));
                                            //assignment to the arrays for visualization
                                            if (globals.getJsonData().isNull("editDevice") && globals.getJsonData().isNull("editDeviceNewGen")) {
                                                wegnology_assets.this.assets.put(filteredAsset);
                                                assetNames.add(assetName);
                                                assetRecipes.add(deviceRecipe2);
                                            } else {
                                                JSONObject onLoadDevice = globals.getJsonData().getJSONObject("device");
                                                String deviceConfigId = filteredAsset.getString("id");
                                                String onLoadParent = onLoadDevice.getString("parentId");
                                                if (deviceConfigId.equals(onLoadParent)) {
                                                    wegnology_assets.this.assets.put(filteredAsset);
                                                    assetNames.add(assetName);
                                                    assetRecipes.add(deviceRecipe2);
                                                }
                                            }
                                        }
                                    }
                                }
                                //Fill the list if there are assets found
                                if (assetNames.size() > 0) {
                                    noResults.setVisibility(View.INVISIBLE);
                                    AssetCellAdapter AssetCellAdapter = new AssetCellAdapter(wegnology_assets.this, assetNames, assetRecipes);
                                    assetList.setAdapter(AssetCellAdapter);
                                    swipeRefresh.setRefreshing(false);
                                } else {
                                    swipeRefresh.setRefreshing(false);
                                    noResults.setVisibility(View.VISIBLE);

                                }
                            } else if (result.getInt("statusCode") == 401) {
                                //If token expired load main page
                                Intent intent = new Intent(wegnology_assets.this, welcome.class);
                                startActivity(intent);
                            } else {
                                String error = getString(R.string.error) + " " + result.getString("statusCode")
                                        + "-" + result.getString("function") + ": " + getString(R.string.erroriot);
                                globals.showErrorDialog(wegnology_assets.this, error);
                                swipeRefresh.setRefreshing(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            swipeRefresh.setRefreshing(false);
                            globals.reportError(wegnology_assets.this, e.toString());
                        }
                    }
                });
            }
        } catch (Exception e) {
            globals.reportError(wegnology_assets.this, e.toString());
        }
    }

    /**
     * Back does not call super, so this screen is not finished. It opens a new screen instead: the
     * tab screen when the editDevice key is present, otherwise the plant list. has() looks only at
     * key presence, unlike the isNull checks used elsewhere in this class.
     */
    @Override
    public void onBackPressed() {
        try {
            Intent intent;
            if (globals.getJsonData().has("editDevice")) {
                intent = new Intent(this, tab.class);
            } else {
                intent = new Intent(this, wegnology_plants.class);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen: it styles the action bar, obtains globals, binds the views and registers
     * the list, refresh, button and search listeners. No load starts here, because onResume
     * follows and starts it.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_assets);
        //Light action bar
        getSupportActionBar().setElevation(0);
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.background));
        getSupportActionBar().setBackgroundDrawable(colorDrawable);
        // Masking with 0xFFFFFF drops the alpha byte, and %06X prints six hex digits: a font
        // colour of 0xFF1A2B3C becomes "#1A2B3C", which the HTML font tag in the title accepts.
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + color + "  face=\"Times New Roman\">" + getString(R.string.wegnology_asset_select) + "</font>"));
        //Initialize SDK
        API.initialize(this);
        //Set global variables
        globals = (global_variables) getApplication();
        //Hash xml variables on code
        assetList = (ListView) findViewById(R.id.assetList);
        // The spinner colour is fixed, independent of the theme resources.
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swiperefreshAsset);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00579D"));
        noResults = (TextView) findViewById(R.id.noresults);
        // Hidden until a load finishes with no matches.
        noResults.setVisibility(View.INVISIBLE);
        //Hash fab button
        addButton = (FloatingActionButton) findViewById(R.id.addWegnologyAssetButton);
        // In either edit mode the add button shows the edit icon, and its click handler switches
        // to editing the listed parent asset.
        addButton.setVisibility(View.VISIBLE);
        if (!globals.getJsonData().isNull("editDevice") || !globals.getJsonData().isNull("editDeviceNewGen")) {
            addButton.setImageResource(R.drawable.edit);
        }
        //Configurate item list selection
        assetList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Stores the tapped asset in globals under "asset" and chooses the next screen from
            // the asset's first DeviceRecipe entry and the mode keys in the shared data.
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
                try {
                    // The row position indexes the assets array directly, which holds only because
                    // the adapter was built from lists appended in the same order.
                    JSONObject asset = assets.getJSONObject(position);
                    Intent intent;
                    ((global_variables) wegnology_assets.this.getApplication()).putObject("asset", asset);
                    // In replace mode every asset type goes to sensor selection, and the recipe is
                    // not examined.
                    if (!globals.getJsonData().isNull("isReplace")) {
                        intent = new Intent(wegnology_assets.this, wegnology_select_sensor.class);
                        startActivity(intent);
                    } else {
                        // For motors, the presence of isConfigNewGen wins over every edit key and
                        // goes straight to sensor positioning; the early return skips the shared
                        // startActivity below.
                        if (asset.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_motor")) {
                            if (globals.getJsonData().has("isConfigNewGen")) {
                                intent = new Intent(wegnology_assets.this, wegnology_sensor_position.class);
                                startActivity(intent);
                                return;
                            }
                            // Second-generation edit goes to SecondGenName, a fresh configuration
                            // (no editDevice) goes to sensor positioning, and first-generation
                            // edit reuses the edited device's stored position.
                            if (!globals.getJsonData().isNull("editDeviceNewGen")) {
                                intent = new Intent(wegnology_assets.this, SecondGenName.class);
                            } else if (globals.getJsonData().isNull("editDevice")) {
                                intent = new Intent(wegnology_assets.this, wegnology_sensor_position.class);
                            } else {
                                // The device type follows from the stored position: "center" gives
                                // MCS001, while any other value, such as "drive", gives MCS002.
                                // Both store the position and open generic_name.
                                String currentPosition = globals.getJsonData().getJSONObject("device").getJSONObject("tags").getString("position");
                                if (currentPosition.equals("center")) {
                                    globals.putString("devicePosition", currentPosition);
                                    globals.putString("deviceType", "MCS001");
                                    intent = new Intent(wegnology_assets.this, generic_name.class);
                                } else {
                                    globals.putString("devicePosition", currentPosition);
                                    globals.putString("deviceType", "MCS002");
                                    intent = new Intent(wegnology_assets.this, generic_name.class);
                                }
                            }
                        } else if (asset.getJSONObject("tags").getJSONArray("DeviceRecipe").getString(0).equals("group_gearbox")) {
                            // Gearbox assets always set device type MCS005 and go to the gearbox
                            // sensor naming screen, whatever the mode keys say.
                            globals.putString("deviceType", "MCS005");
                            intent = new Intent(wegnology_assets.this, wegnology_gearbox_sensor_name.class);
                        } else {
                            // Any remaining recipe (group_machine after the load filter) gets
                            // MCS007 with a center position for new-generation setup, and MCS002
                            // otherwise.
                            if (globals.getJsonData().has("isConfigNewGen")) {
                                globals.putString("deviceType", "MCS007");
                                globals.putString("devicePosition", "center");
                                intent = new Intent(wegnology_assets.this, SecondGenName.class);
                            } else {
                                globals.putString("deviceType", "MCS002");
                                intent = new Intent(wegnology_assets.this, generic_name.class);
                            }
                        }
                        // Each branch that reaches this point has assigned intent.
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    globals.reportError(wegnology_assets.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
        //Configure pull to refresh logic
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // setQuery("", false) changes the text without submitting it, and the change listener
            // then sees empty text and clears searching, so the following loadAssets(null) lists
            // every asset.
            @Override
            public void onRefresh() {
                searchView.setQuery("", false);
                loadAssets(null);
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            // Without an edit key this opens asset creation. In edit mode it copies the first
            // listed asset, which is the parent kept by the edit filter, into globals and opens
            // the matching naming screen. An empty list makes getJSONObject(0) throw, and that
            // error is reported.
            @Override
            public void onClick(View view) {
                if (globals.getJsonData().isNull("editDevice") && globals.getJsonData().isNull("editDeviceNewGen")) {
                    Intent intent = new Intent(wegnology_assets.this, new_asset.class);
                    startActivity(intent);
                } else {
                    try {
                        // The recipe is also stored as deviceRecipe for later screens.
                        JSONObject tags = assets.getJSONObject(0).getJSONObject("tags");
                        String recipe = tags.getJSONArray("DeviceRecipe").getString(0);
                        globals.putString("deviceRecipe", recipe);
                        // Motor tags are copied into characteristics. Some keep the whole array
                        // and others only its first element, and two are renamed: "in" becomes in1
                        // and motorVoltage becomes v1. Any required tag that is missing throws and
                        // aborts the edit; only minSpeed and application are optional.
                        if (recipe.equals("group_motor")) {
                            JSONObject asset = assets.getJSONObject(0);
                            JSONObject newAsset = new JSONObject();
                            newAsset.put("name", asset.getString("name"));
                            newAsset.put("id", asset.getString("id"));
                            JSONObject characteristics = new JSONObject();
                            characteristics.put("efficiency", tags.getJSONArray("efficiency"));
                            characteristics.put("frequency", tags.getJSONArray("frequency"));
                            characteristics.put("ilIn", tags.getJSONArray("ilIn"));
                            characteristics.put("power", tags.getJSONArray("power"));
                            characteristics.put("powerFactor", tags.getJSONArray("powerFactor"));
                            characteristics.put("serviceFactor", tags.getJSONArray("serviceFactor"));
                            characteristics.put("poles", tags.getJSONArray("poles"));
                            characteristics.put("speed", tags.getJSONArray("speed"));
                            characteristics.put("frame", tags.getJSONArray("frame").getString(0));
                            characteristics.put("enclosure", tags.getJSONArray("enclosure").getString(0));
                            characteristics.put("manufacturer", tags.getJSONArray("manufacturer").getString(0));
                            characteristics.put("insulationClass", tags.getJSONArray("insulationClass").getString(0));
                            characteristics.put("in1", tags.getJSONArray("in"));
                            characteristics.put("v1", tags.getJSONArray("motorVoltage"));
                            characteristics.put("line", tags.getJSONArray("line").getString(0));
                            characteristics.put("frontBearingSize", tags.getJSONArray("frontBearingSize").getString(0));
                            characteristics.put("rearBearingSize", tags.getJSONArray("rearBearingSize").getString(0));
                            characteristics.put("serialNumber", tags.getJSONArray("serialNumber").getString(0));
                            characteristics.put("fedByInverter", tags.getJSONArray("fedByInverter").getString(0));
                            characteristics.put("maxSpeed", tags.getJSONArray("maxSpeed").getString(0));
                            // Tags absent from the asset are skipped, since isNull is true for
                            // missing keys.
                            if (!tags.isNull("minSpeed")) {
                                characteristics.put("minSpeed", tags.getJSONArray("minSpeed").getString(0));
                            }
                            if (!tags.isNull("application")) {
                                globals.putString("motorApplication", tags.getJSONArray("application").getString(0));
                            }
                            newAsset.put("characteristics", characteristics);
                            // The same object is stored under both newAsset and machine, so later
                            // screens reading either key see one instance.
                            globals.putObject("newAsset", newAsset);
                            globals.putObject("machine", newAsset);
                            Intent intent = new Intent(wegnology_assets.this, motor_asset_name.class);
                            startActivity(intent);
                        } else if (recipe.equals("group_gearbox")) {
                            JSONObject asset = assets.getJSONObject(0);
                            JSONObject newAsset = new JSONObject();
                            newAsset.put("name", asset.getString("name"));
                            newAsset.put("id", asset.getString("id"));
                            JSONObject characteristics = new JSONObject();
                            // Gearbox tags whose first element is "-" are left out. The result
                            // goes under "tags" rather than "characteristics", unlike the motor
                            // branch, and each of these tag arrays must exist or the edit aborts.
                            if (!tags.getJSONArray("motorMaxSpeed").getString(0).equals("-")) {
                                characteristics.put("motorMaxSpeed", tags.getJSONArray("motorMaxSpeed").getString(0));
                            }
                            if (!tags.getJSONArray("application").getString(0).equals("-")) {
                                characteristics.put("application", tags.getJSONArray("application").getString(0));
                            }
                            if (!tags.getJSONArray("serialNumber").getString(0).equals("-")) {
                                characteristics.put("serialNumber", tags.getJSONArray("serialNumber").getString(0));
                            }
                            if (!tags.getJSONArray("motorFedByInverter").getString(0).equals("-")) {
                                characteristics.put("motorFedByInverter", tags.getJSONArray("motorFedByInverter").getString(0));
                            }
                            if (!tags.getJSONArray("motorFrequency").getString(0).equals("-")) {
                                characteristics.put("motorFrequency", tags.getJSONArray("motorFrequency").getString(0));
                            }
                            if (!tags.getJSONArray("motorSpeed").getString(0).equals("-")) {
                                characteristics.put("motorSpeed", tags.getJSONArray("motorSpeed").getString(0));
                            }
                            newAsset.put("tags", characteristics);
                            globals.putObject("newAsset", newAsset);
                            globals.putObject("machine", newAsset);
                            Intent intent = new Intent(wegnology_assets.this, wegnology_gearbox_name.class);
                            startActivity(intent);
                        } else {
                            // Other recipes pass the stored asset object itself. The next screen
                            // depends on the deviceType already in globals, and if that key is
                            // missing getString throws and the error is reported.
                            JSONObject asset = assets.getJSONObject(0);
                            globals.putObject("newAsset", asset);
                            if (!tags.isNull("application")) {
                                globals.putString("application", tags.getJSONArray("application").getString(0));
                            }
                            Intent intent;
                            if (globals.getJsonData().getString("deviceType").equals("MCS005")) {
                                globals.putObject("machine", asset);
                                intent = new Intent(wegnology_assets.this, wegnology_gearbox_name.class);
                            } else {
                                //To new generic name activity
                                intent = new Intent(wegnology_assets.this, new_generic_active_name.class);
                            }
                            startActivity(intent);
                        }
                    } catch (Exception e) {
                        globals.reportError(wegnology_assets.this, e.toString());
                        e.printStackTrace();
                    }
                }
            }

        });
        //Add listener for search
        searchView = (SearchView) findViewById(R.id.search);
        // setIconifiedByDefault(false) keeps the search field expanded instead of collapsed into
        // an icon.
        searchView.setQueryHint(getString(R.string.connect_find));
        searchView.setIconifiedByDefault(false);
        //Add query Listener
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting starts the spinner and fetches. An empty submission clears searching, so
            // it reloads the full list rather than sending an empty query. Returning false leaves
            // the SearchView's default submit handling in place.
            @Override
            public boolean onQueryTextSubmit(String query) {
                swipeRefresh.setRefreshing(true);
                searching = true;
                wegnology_assets.this.query = query;
                if (query.length() == 0) {
                    searching = false;
                } else {
                    searching = true;
                }
                loadAssets(null);
                return false;
            }

            // Typing only records the text and the mode flag, with no fetch. The search runs on
            // submit, while a refresh or resume clears the text and lists everything.
            @Override
            public boolean onQueryTextChange(String s) {
                wegnology_assets.this.query = s;
                if (s.length() == 0) {
                    searching = false;
                } else {
                    searching = true;
                }
                return false;
            }
        });
    }

    /**
     * Runs after onCreate, so globals and the views exist. Clearing the search (which resets
     * searching through the change listener) and reloading on every resume keeps the list current
     * when the user returns from the creation or edit screens.
     */
    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume() {
        super.onResume();
        //clear typed search
        searchView.setQuery("", false);
        //Show refresh status bar and load all devices
        swipeRefresh.setRefreshing(true);
        loadAssets(null);
    }
}
