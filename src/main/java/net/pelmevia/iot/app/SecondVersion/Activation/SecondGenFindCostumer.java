/*
 * Lists customer groups fetched from the API and lets the user pick one to continue the flow.
 * onResume shows the refresh spinner and calls loadCustomers. loadCustomers asks the API for
 * customer group devices and, on a 200 response, appends each item's name and id to two parallel
 * collections and binds the names to the list through PlantAdapter. Tapping row i reads the id at
 * the same index in customers, stores it as "customerId" in the application-wide global_variables,
 * and opens SecondGenFindMac. Pulling to refresh reloads the list, a 401 opens the welcome screen,
 * and both back and the home arrow open SecondGenSerial.
 */
package net.pelmevia.iot.app.SecondVersion.Activation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.plants.PlantAdapter;
import net.pelmevia.iot.app.configuration.plants.new_customer_main;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenFindCostumer extends AppCompatActivity {

    /**
     * Holds one {name, id} object per row, in the same order as customerNames, so a list position
     * indexes both.
     */
    public JSONArray customers = new JSONArray();
    ArrayList<String> customerNames = new ArrayList<String>();
    global_variables globals;
    private ListView plantList;
    private FloatingActionButton addPlantButton;
    SwipeRefreshLayout refreshLayout;

    /**
     * Passing null clears both collections first. Any other value keeps them, so the fetched items
     * are appended after the existing ones. The result arrives through a callback, and the adapter
     * and the spinner are updated only there.
     */
    public void loadCustomers(String backDataInfo) {

        if (backDataInfo == null) {

            customers = new JSONArray();
            customerNames = new ArrayList<String>();

        }

        API.getInstance2().getCustomerGroupDevices(new API.ResponseCallback<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                try {

                    // Status 200 builds the list and 401 goes to the welcome screen. Every other
                    // code shows an error dialog built from the statusCode and function fields. A
                    // missing field or malformed JSON lands in the catch and is reported through
                    // globals.
                    int statusCode = result.getInt("statusCode");

                    if (statusCode == 200) {

                            // Expects data.devices.items to be an array whose elements each carry
                            // string fields name and id.
                            JSONArray devices = result.getJSONObject("data").getJSONObject("devices").getJSONArray("items");

                            for (int x = 0; x < devices.length(); x++) {
                                String name = devices.getJSONObject(x).getString("name");
                                String id = devices.getJSONObject(x).getString("id");

                                JSONObject device = new JSONObject();
                                device.put("name", name);
                                device.put("id", id);
                                customers.put(device);

                                customerNames.add(name);
                            }

                            // A new adapter wrapping the whole customerNames list is set on every
                            // load, so the rows show everything accumulated so far.
                            PlantAdapter plantAdapter = new PlantAdapter(SecondGenFindCostumer.this, customerNames);

                            plantList.setAdapter(plantAdapter);

                            refreshLayout.setRefreshing(false);

                    } else if (statusCode == 401) {

                        Intent intent = new Intent(SecondGenFindCostumer.this, welcome.class);
                        startActivity(intent);

                    } else {
                        String errorMessage = getString(R.string.error) + " " +
                                result.getString("statusCode") + "-" +
                                result.getString("function") + ": " + getString(R.string.erroriot);
                        globals.showErrorDialog(SecondGenFindCostumer.this, errorMessage);
                        refreshLayout.setRefreshing(false);
                    }

                } catch (Exception e) {
                    globals.reportError(SecondGenFindCostumer.this, e.toString());
                    e.printStackTrace();
                }
            }
        });

    }


    @Override
    public void onBackPressed() {
        try {

            Intent intent = new Intent(SecondGenFindCostumer.this, SecondGenSerial.class);
            startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_find_costumer);

        // Masking with 0xFFFFFF drops the alpha byte so the color prints as six hex digits, e.g.
        // 0xFF336699 becomes "#336699", the form the HTML font tag in the title uses.
        String alterColor = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        this.getSupportActionBar().setElevation(0);

        this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        String name = getString(R.string.wegnology_plants_select);
        this.getSupportActionBar().setTitle(Html.fromHtml("<font color=" + alterColor + "  face=\"Times New Roman\">" + name + "</font>"));

        // API must be initialized and globals assigned here, before onResume calls loadCustomers
        // and its callback uses them.
        API.initialize(this);
        globals = (global_variables) getApplication();

        plantList = (ListView) findViewById(R.id.plantList);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeColors(Color.parseColor("#00579D"));

        addPlantButton = (FloatingActionButton) findViewById(R.id.addWegnologyPlantButton);
        // Hidden here and again in onResume, so the click handler set below only runs if something
        // else makes the button visible.
        addPlantButton.setVisibility(View.INVISIBLE);

        plantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                try {
                    // Position i matches the index in customers because loadCustomers appends the
                    // names and the objects in the same loop.
                    JSONObject customer = customers.getJSONObject(i);
                    globals.putString("customerId", customer.getString("id"));
                    Intent intent = new Intent(SecondGenFindCostumer.this, SecondGenFindMac.class);
                    startActivity(intent);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadCustomers(null);
            }

        });

        // Looks up the same view as addPlantButton. Tapping it sets "isNewGemCustomer" to "ok" in
        // globals and then opens new_customer_main.
        FloatingActionButton refreshButton = (FloatingActionButton) findViewById(R.id.addWegnologyPlantButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    globals.putString("isNewGemCustomer", "ok");

                }catch (JSONException e) {
                    e.printStackTrace();
                }

                Intent intent = new Intent(SecondGenFindCostumer.this, new_customer_main.class);
                startActivity(intent);

            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        if (item.getItemId() == android.R.id.home) {

            onBackPressed();

            return true;
        }

        return false;
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onResume() {
        super.onResume();
        // The spinner is switched off only inside the callback, on a 200 or an unexpected status
        // code.
        refreshLayout.setRefreshing(true);
        addPlantButton.setVisibility(View.INVISIBLE);
        loadCustomers(null);

    }
}
