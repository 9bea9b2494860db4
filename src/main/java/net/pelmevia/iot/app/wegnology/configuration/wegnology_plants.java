/*
 * Lists the plants returned by the API and opens the next page when one is tapped. onResume and a
 * swipe refresh call loadPlants(null). loadPlants rebuilds the parallel plants and plantNames
 * lists from the response, fills the ListView, then calls loadCustomers to store the customers
 * array in the app data for other pages. A tap stores the plant's id and parent in the app data,
 * and the isGateway and isGateway2 flags choose the next page. A 401 from either request opens the
 * welcome page.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.pelmevia.iot.app.configuration.plants.new_customer_main;
import net.pelmevia.iot.app.CXE2Configuration.AddMacAddress;
import net.pelmevia.iot.app.CXEConfiguration.add_mac_address;
import net.pelmevia.iot.app.CXEConfiguration.turnOnGateway;
import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.choose_device.choose_device;
import net.pelmevia.iot.app.configuration.plants.PlantAdapter;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_plants extends AppCompatActivity {

    private ListView plantList;
    TextView noResults;
    SwipeRefreshLayout refreshLayout;
    /**
     * plants and plantNames are kept in the same order. List row i shows plantNames[i] and maps to
     * plants[i], an object with name, id and parent.
     */
    public JSONArray plants = new JSONArray();
    ArrayList<String> plantNames = new ArrayList<String>();
    JSONArray customers = new JSONArray();
    global_variables app;

    /**
     * Gets the customers from the API and puts them in the app array "customers"
     */
    public void loadCustomers() {
        // On 200, the customers come from data.devices.items in the response.
        API.getInstance().getCustomers(new API.ResponseCallback<JSONObject>() {
            @SuppressLint("RestrictedApi")
            @Override
            public void onResult(JSONObject response) {
                try {
                    int statusCode = response.getInt("statusCode");
                    if (statusCode == 200) {
                        JSONObject data = response.getJSONObject("data");
                        Log.e("costumers:", data.toString());
                        customers = data.getJSONObject("devices").getJSONArray("items");

                        // The array is stored under "customers" in the app data, which the new
                        // plant page reads.
                        app.putArray("customers", customers);
                        refreshLayout.setRefreshing(false);
                    } else if (statusCode == 401) {
                        Intent intent = new Intent(wegnology_plants.this, welcome.class);
                        startActivity(intent);
                    } else {
                        String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        app.showErrorDialog(wegnology_plants.this,message);
                    }
                    // The refresh indicator is stopped after any status code, as long as parsing
                    // did not throw.
                    refreshLayout.setRefreshing(false);
                } catch (Exception e) {
                    app.reportError(wegnology_plants.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Lists the plants, then loads the customers
     */
    public void loadPlants(String afterId) {
        // A null afterId empties both lists first, so a refresh replaces the rows instead of
        // appending duplicates.
        if (afterId == null) {
            plants = new JSONArray();
            plantNames.clear();
            JSONArray devices = new JSONArray();
        }

        API.getInstance().getPlants(new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject response) {
                try {
                    int statusCode = response.getInt("statusCode");
                    if (statusCode == 200) {
                        JSONArray devices;
                        JSONObject data = response.getJSONObject("data");
                        devices = data.getJSONObject("devices").getJSONArray("items");
                        noResults.setVisibility(View.INVISIBLE);

                        // Each device becomes {name, id, parent}, with the API's "parentId" stored
                        // as "parent". Its name is added to plantNames at the same index.
                        for (int i = 0; i < devices.length(); i++) {
                            String model = devices.getJSONObject(i).getString("name");
                            String plantId = devices.getJSONObject(i).getString("id");
                            String parent = devices.getJSONObject(i).getString("parentId");
                            JSONObject jsonModel = new JSONObject();
                            jsonModel.put("name", model);
                            jsonModel.put("id", plantId);
                            jsonModel.put("parent", parent);
                            plants.put(jsonModel);
                            plantNames.add(model);
                        }
                        // Both branches stop the refresh indicator and go on to load customers. An
                        // empty result shows the no-results text instead.
                        if (plantNames.size() > 0) {
                            noResults.setVisibility(View.INVISIBLE);
                            PlantAdapter adapter = new PlantAdapter(wegnology_plants.this, plantNames);
                            plantList.setAdapter(adapter);
                            refreshLayout.setRefreshing(false);
                            loadCustomers();
                        } else {
                            noResults.setVisibility(View.VISIBLE);
                            refreshLayout.setRefreshing(false);
                            loadCustomers();
                        }
                    } else if (statusCode == 401) {
                        Intent intent = new Intent(wegnology_plants.this, welcome.class);
                        startActivity(intent);
                    } else {
                        String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                        app.showErrorDialog(wegnology_plants.this,message);
                        refreshLayout.setRefreshing(false);
                    }
                } catch (Exception e) {
                    app.reportError(wegnology_plants.this, e.toString());
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        Intent intent;
        try {

            // Back leads to the gateway power-on page when the app data has an "isGateway" key,
            // and to choose_device otherwise.
            if (app.getJsonData().has("isGateway")) {
                intent = new Intent(wegnology_plants.this, turnOnGateway.class);
            } else if (app.getJsonData().has("isReplace")) {
                intent = new Intent(this, choose_device.class);
            } else {
                intent = new Intent(this, choose_device.class);
            }
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_plants); //add the layout
        // Change App style
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(R.color.background)));//set color background
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));// set title font color
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\">" + getString(R.string.wegnology_plants_select) + " MFM</font>"));
        API.setContext(this);
        app = (global_variables) this.getApplication();
        plantList = (ListView) findViewById(R.id.plantList);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        // Sets the colour of the pull-to-refresh spinner.
        refreshLayout.setColorSchemeColors(Color.parseColor("#00579D"));
        noResults = (TextView) findViewById(R.id.noresults);
        noResults.setVisibility(View.INVISIBLE);
        // The add button opens the new customer page.
        findViewById(R.id.addWegnologyPlantButton).setOnClickListener(view -> startActivity(new Intent(this, new_customer_main.class)));

        plantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> l, View v, int position, long id) {
                Intent intent;
                try {
                    // The row position indexes plants directly, because the adapter was built from
                    // plantNames in the same order.
                    JSONObject plantInfo = plants.getJSONObject(position);

                    ((global_variables) getApplication()).putString("plantId", plantInfo.getString("id"));
                    ((global_variables) getApplication()).putString("customerId", plantInfo.getString("parent"));

                    // Is in add device flow

                    if (!app.getJsonData().isNull("isGateway")) {
                        intent = new Intent(wegnology_plants.this, add_mac_address.class);

                    } else if (!app.getJsonData().isNull("isGateway2")) {
                        intent = new Intent(wegnology_plants.this, AddMacAddress.class);

                    } else {
                        // Go to the assets page

                        intent = new Intent(wegnology_plants.this, wegnology_assets.class);
                    }
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Go to manual add device
                    intent = new Intent(wegnology_plants.this, add_mac_address.class);
                    startActivity(intent);
                }

            }
        });
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadPlants(null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; go back
        int itemId = item.getItemId();
        // The action bar home icon behaves the same as the back button.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume() {
        super.onResume();
        // The indicator is shown until a loadPlants or loadCustomers callback turns it off.
        refreshLayout.setRefreshing(true);
        loadPlants(null);
    }
}
