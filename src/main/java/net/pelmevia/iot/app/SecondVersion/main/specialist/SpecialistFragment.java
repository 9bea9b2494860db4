/*
 * Shows a device's specialist readings as a pull-to-refresh list in two groups, diagnostics and
 * consumption. onCreateView reads the device from the application-wide JSON data and reads
 * threshold tags of three attribute names. It then calls loadSpecialist, which takes the first
 * serial number and asks the API for the latest specialist data. The callback turns the returned
 * data into list rows with buildSpecialistItems and hands them to a SpecialistAdapter, adding a
 * message row on top for not-ready, blocked and expired replies. colorForLevel and measureLabel
 * map the same integer levels to a color key and a display text.
 */
package net.pelmevia.iot.app.SecondVersion.main.specialist;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.mfm.cells.SpecialistAdapter;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistFragment extends Fragment{
    ListView specialistList;
    ProgressBar spinner;
    global_variables appVariables;
    SwipeRefreshLayout refreshLayout;
    /**
     * Set in onCreateView from mfmDevice; loadSpecialist reads the serial number from it, so it
     * stays null until then.
     */
    JSONObject device;
    TextView statusLabel;

    /**
     * Builds 13 rows when every resource string resolves: a diagnostic header, five diagnostic
     * cells, a diagnostic footer, a consumption header, four consumption cells and a consumption
     * footer. Each cell reads its own key from dataCell, an object with value and time, inside its
     * own try block. One missing or malformed entry therefore turns only that cell into a
     * placeholder. A failure outside those inner blocks ends the build early and returns the rows
     * made so far.
     */
    public ArrayList<JSONObject> buildSpecialistItems(JSONObject dataCell) {
        ArrayList<JSONObject> returnList = new ArrayList<>();
        try {
            // diagnostico items
            JSONObject headerdiagnosticCell = new JSONObject();
            headerdiagnosticCell.put("type", "header");
            headerdiagnosticCell.put("name", getString(R.string.mfm_tab_specialist_diagnostic_header));
            returnList.add(headerdiagnosticCell);

            JSONObject unbalanceCell = new JSONObject();
            unbalanceCell.put("type", "cell");
            unbalanceCell.put("name", getString(R.string.mfm_specialist_umbalance));
            // value is read as an int and mapped by measureLabel and colorForLevel; e.g. value 1
            // gives the alert text with color alert.
            try{
                unbalanceCell.put("measure", measureLabel(dataCell.getJSONObject("unbalance").getInt("value")));
                unbalanceCell.put("lastConnection", dataCell.getJSONObject("unbalance").getString("time"));
                unbalanceCell.put("unit", "");
                unbalanceCell.put("color", colorForLevel(dataCell.getJSONObject("unbalance").getInt("value")));
            }
            catch (Exception e){
                unbalanceCell.put("measure", "-");
                unbalanceCell.put("unit", "");
                unbalanceCell.put("color", "Normal");
            }
            returnList.add(unbalanceCell);

            // Same pattern as the unbalance cell, reading the misalignment key; the bearing,
            // unknown and activeField cells below repeat it with their own keys.
            JSONObject misalignmentCell = new JSONObject();
            misalignmentCell.put("type", "cell");
            misalignmentCell.put("name", getString(R.string.mfm_specialist_misalignment));
            try{
                misalignmentCell.put("measure", measureLabel(dataCell.getJSONObject("misalignment").getInt("value")));
                misalignmentCell.put("lastConnection", dataCell.getJSONObject("misalignment").getString("time"));
                misalignmentCell.put("unit", "");
                misalignmentCell.put("color", colorForLevel(dataCell.getJSONObject("misalignment").getInt("value")));
            }
            catch (Exception e){
                misalignmentCell.put("measure", "-");
                misalignmentCell.put("unit", "");
                misalignmentCell.put("color", "Normal");
            }
            returnList.add(misalignmentCell);

            JSONObject bearingCell = new JSONObject();
            bearingCell.put("type", "cell");
            bearingCell.put("name", getString(R.string.mfm_specialist_bearing));
            try{
                bearingCell.put("measure", measureLabel(dataCell.getJSONObject("bearing").getInt("value")));
                bearingCell.put("lastConnection", dataCell.getJSONObject("bearing").getString("time"));
                bearingCell.put("unit", "");
                bearingCell.put("color", colorForLevel(dataCell.getJSONObject("bearing").getInt("value")));
            }
            catch (Exception e){
                bearingCell.put("measure", "-");
                bearingCell.put("unit", "");
                bearingCell.put("color", "Normal");
            }
            returnList.add(bearingCell);

            JSONObject unknownCell = new JSONObject();
            unknownCell.put("type", "cell");
            unknownCell.put("name", getString(R.string.mfm_specialist_unknown));
            try{
                unknownCell.put("measure", measureLabel(dataCell.getJSONObject("unknown").getInt("value")));
                unknownCell.put("lastConnection", dataCell.getJSONObject("unknown").getString("time"));
                unknownCell.put("unit", "");
                unknownCell.put("color", colorForLevel(dataCell.getJSONObject("unknown").getInt("value")));
            }
            catch (Exception e){
                unknownCell.put("measure", "-");
                unknownCell.put("unit", "");
                unknownCell.put("color", "Normal");
            }
            returnList.add(unknownCell);

            JSONObject activeFieldCell = new JSONObject();
            activeFieldCell.put("type", "cell");
            activeFieldCell.put("name", getString(R.string.mfm_specialist_active_field));
            try{
                activeFieldCell.put("measure", measureLabel(dataCell.getJSONObject("activeField").getInt("value")));
                activeFieldCell.put("lastConnection", dataCell.getJSONObject("activeField").getString("time"));
                activeFieldCell.put("unit", "");
                activeFieldCell.put("color", colorForLevel(dataCell.getJSONObject("activeField").getInt("value")));
            }
            catch (Exception e){
                activeFieldCell.put("measure", "-");
                activeFieldCell.put("unit", "");
                activeFieldCell.put("color", "Normal");
            }
            returnList.add(activeFieldCell);

            JSONObject footerCell = new JSONObject();
            footerCell.put("type", "footer");
            footerCell.put("name", getString(R.string.mfm_tab_specialist_diagnostic_footer));
            returnList.add(footerCell);

            // consumo items
            JSONObject headerConsumptionCell = new JSONObject();
            headerConsumptionCell.put("type", "header");
            headerConsumptionCell.put("name", getString(R.string.mfm_tab_specialist_consumption_header));
            returnList.add(headerConsumptionCell);

            // Consumption cells read value as a double and show it with one decimal, e.g. 42.36
            // becomes "42.4". String.format uses the default locale, so some locales print "42,4".
            // These cells always carry color "Normal" and differ only in unit: % here, kW for
            // output power and kWh for both totals.
            JSONObject loadCell = new JSONObject();
            loadCell.put("type", "cell");
            loadCell.put("name", getString(R.string.mfm_specialist_load));
            try {
                loadCell.put("measure", String.format("%.1f", dataCell.getJSONObject("load").getDouble("value")));
                loadCell.put("lastConnection", dataCell.getJSONObject("load").getString("time"));
                loadCell.put("unit", "%");
                loadCell.put("color", "Normal");
            } catch (Exception e) {
                loadCell.put("measure", "-");
                loadCell.put("unit", "");
                loadCell.put("color", "Normal");
            }
            returnList.add(loadCell);

            JSONObject outputPowerCell = new JSONObject();
            outputPowerCell.put("type", "cell");
            outputPowerCell.put("name", getString(R.string.mfm_specialist_output_power));
            try {
                outputPowerCell.put("measure", String.format("%.1f", dataCell.getJSONObject("outputPower").getDouble("value")));
                outputPowerCell.put("lastConnection", dataCell.getJSONObject("outputPower").getString("time"));
                outputPowerCell.put("unit", "kW");
                outputPowerCell.put("color", "Normal");
            } catch (Exception e) {
                outputPowerCell.put("measure", "-");
                outputPowerCell.put("unit", "");
                outputPowerCell.put("color", "Normal");
            }
            returnList.add(outputPowerCell);

            JSONObject consumption24hCell = new JSONObject();
            consumption24hCell.put("type", "cell");
            consumption24hCell.put("name", getString(R.string.mfm_specialist_consumption_day));
            try {
                consumption24hCell.put("measure", String.format("%.1f", dataCell.getJSONObject("consumption24h").getDouble("value")));
                consumption24hCell.put("lastConnection", dataCell.getJSONObject("consumption24h").getString("time"));
                consumption24hCell.put("unit", "kWh");
                consumption24hCell.put("color", "Normal");
            } catch (Exception e) {
                consumption24hCell.put("measure", "-");
                consumption24hCell.put("unit", "");
                consumption24hCell.put("color", "Normal");
            }
            returnList.add(consumption24hCell);

            JSONObject consumption30dCell = new JSONObject();
            consumption30dCell.put("type", "cell");
            consumption30dCell.put("name", getString(R.string.mfm_specialist_consumption_month));
            try {
                consumption30dCell.put("measure", String.format("%.1f", dataCell.getJSONObject("consumption30d").getDouble("value")));
                consumption30dCell.put("lastConnection", dataCell.getJSONObject("consumption30d").getString("time"));
                consumption30dCell.put("unit", "kWh");
                consumption30dCell.put("color", "Normal");
            } catch (Exception e) {
                consumption30dCell.put("measure", "-");
                consumption30dCell.put("unit", "");
                consumption30dCell.put("color", "Normal");
            }
            returnList.add(consumption30dCell);

            JSONObject footerConsumptionCell = new JSONObject();
            footerConsumptionCell.put("type", "footer");
            footerConsumptionCell.put("name", getString(R.string.mfm_tab_specialist_consumption_footer));
            returnList.add(footerConsumptionCell);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return returnList;
    }

    /**
     * -1 maps to learning and 1 to alert; every other value, including 0 and 2, maps to ok.
     * measureLabel uses the same split, so the two must change together to keep text and color
     * matched.
     */
    public String colorForLevel(int level){
        if(level == -1)
            return "learning";
        else if(level == 1)
            return "alert";
        else
            return "ok";
    }
    /**
     * Takes the first entry of the device's tags.serialNumber array. If tags, the array or its
     * first entry is missing, the outer catch shows the no-specialist text instead of calling the
     * API. All list updates happen in the callback, one branch per status code, and each branch
     * and the callback's catch stop the refresh indicator.
     */
    public void loadSpecialist() {
        try{
            String serialNumber = device.getJSONObject("tags").getJSONArray("serialNumber").getString(0);
            API.getInstance2().getLastSpecialistData(serialNumber, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        switch (response.getInt("statusCode")) {
                            // On success the rows are rendered with no message row.
                            case 200: // OK 200
                                statusLabel.setVisibility(View.INVISIBLE);
                                spinner.setVisibility(View.INVISIBLE);
                                JSONObject data = response.getJSONObject("data");
                                ArrayList<JSONObject> items = buildSpecialistItems(data);
                                // A new adapter per reply replaces the whole list.
                                SpecialistAdapter ad = new SpecialistAdapter(getActivity(), items);
                                specialistList.setAdapter(ad);
                                refreshLayout.setRefreshing(false);
                            break;
                            // 502, 503 and 504 still render the returned data and insert a row of
                            // type error at index 0, so the message sits above the diagnostic
                            // header; 502 uses the no-specialist text.
                            case 502: // NOT READY YET 502

                                spinner.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);

                                JSONObject dataNotReady = response.getJSONObject("data");
                                ArrayList<JSONObject> itemsNotReady = buildSpecialistItems(dataNotReady);
                                JSONObject notReadyLabel = new JSONObject();
                                notReadyLabel.put("type", "error");
                                notReadyLabel.put("name", getString(R.string.mfm_no_specialist));
                                itemsNotReady.add(0, notReadyLabel);

                                SpecialistAdapter specialistAdapterNotReady = new SpecialistAdapter(getActivity(), itemsNotReady);
                                specialistList.setAdapter(specialistAdapterNotReady);
                                refreshLayout.setRefreshing(false);
                            break;
                            // 503 uses the blocked text.
                            case 503: // BLOCKED 503
                                spinner.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);

                                JSONObject dataBlocked = response.getJSONObject("data");
                                ArrayList<JSONObject> itemsBlocked = buildSpecialistItems(dataBlocked);
                                JSONObject blockedLabel = new JSONObject();
                                blockedLabel.put("type", "error");
                                blockedLabel.put("name", getString(R.string.mfm_blocked_specialist));
                                itemsBlocked.add(0, blockedLabel);

                                SpecialistAdapter specialistAdapterBlocked = new SpecialistAdapter(getActivity(), itemsBlocked);
                                specialistList.setAdapter(specialistAdapterBlocked);
                                refreshLayout.setRefreshing(false);
                            break;
                            // 504 uses the expired text.
                            case 504: // EXPIRED 504
                                spinner.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);

                                JSONObject dataExpired = response.getJSONObject("data");
                                ArrayList<JSONObject> itemsExpired = buildSpecialistItems(dataExpired);
                                JSONObject expiredLabel = new JSONObject();
                                expiredLabel.put("type", "error");
                                expiredLabel.put("name", getString(R.string.mfm_expired_specialist));
                                itemsExpired.add(0, expiredLabel);

                                SpecialistAdapter specialistAdapterExpired = new SpecialistAdapter(getActivity(), itemsExpired);
                                specialistList.setAdapter(specialistAdapterExpired);
                                refreshLayout.setRefreshing(false);
                            break;
                            // A 401 opens the welcome screen and leaves the current list as it is.
                            case 401:
                                spinner.setVisibility(View.INVISIBLE);
                                refreshLayout.setRefreshing(false);
                                Intent intentLogin = new Intent(getActivity(), welcome.class);
                                startActivity(intentLogin);
                                break;
                            default:
                                statusLabel.setVisibility(View.INVISIBLE);
                                spinner.setVisibility(View.INVISIBLE);
                                // The dialog title joins the error text, the status code, a dash,
                                // the function name from the reply and the IoT error text.
                                String tit3 = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                appVariables.showErrorDialog(getActivity(), tit3);
                                refreshLayout.setRefreshing(false);
                    } } catch (Exception e) { refreshLayout.setRefreshing(false); e.printStackTrace();}
                }
            });
        } catch (Exception e) { refreshLayout.setRefreshing(false); e.printStackTrace();
            // Reached before any request is made, so the list is left unchanged while the status
            // label shows the no-specialist text.
            spinner.setVisibility(View.INVISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(getText(R.string.mfm_no_specialist));
        }
    }
    /**
     * -1 gives the learning text, 1 the alert text and any other value the ok text, matching
     * colorForLevel's split.
     */
    public String measureLabel(int number){
        if(number == -1)
            return getString(R.string.mfm_specialist_learning);
        else if(number == 1)
            return getString(R.string.mfm_specialist_alert);
        else
            return getString(R.string.mfm_specialist_ok);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.second_gen_specialist, container, false);
        // Supplies the shared JSON data and the error dialog used by the callback; it must be set
        // before loadSpecialist runs.
        appVariables = (global_variables) getActivity().getApplication();

        specialistList = root.findViewById(R.id.mfmList);
        spinner = root.findViewById(R.id.spinner);
        refreshLayout = root.findViewById(R.id.swiperefresh);
        statusLabel = root.findViewById(R.id.spinnerLabel);

        refreshLayout.setColorSchemeColors(Color.parseColor("#00579D"));

        // Runs before loadSpecialist, which uses API.getInstance2().
        API.initialize(getActivity());

        try {
            device = appVariables.getJsonData().getJSONObject("mfmDevice");
            // The attributes array is looked up again on each pass. For surfaceTemperature, velX
            // and velY, both thldWUP and thldCUP must be numbers in attributeTags. A missing one
            // throws JSONException, which jumps to the catch before loadSpecialist runs.
            // Attributes with other names are passed over.
            for (int i = 0; i < device.getJSONArray("attributes").length(); i++) {
                final JSONObject attribute = device.getJSONArray("attributes").getJSONObject(i);
                double thldWUP;
                double thldCUP;

                if (attribute.getString("name").equals("surfaceTemperature")) {
                    thldWUP = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    thldCUP = attribute.getJSONObject("attributeTags").getDouble("thldCUP");

                } else if (attribute.getString("name").equals("velX")) {
                    thldWUP = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    thldCUP = attribute.getJSONObject("attributeTags").getDouble("thldCUP");

                } else if (attribute.getString("name").equals("velY")) {
                    thldWUP = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    thldCUP = attribute.getJSONObject("attributeTags").getDouble("thldCUP");

                }
                else if (attribute.getString("name").equals("surfaceTemperature")) {
                    thldWUP = attribute.getJSONObject("attributeTags").getDouble("thldWUP");
                    thldCUP = attribute.getJSONObject("attributeTags").getDouble("thldCUP");
                }
            }

            // The first load runs straight away; later loads come only from a swipe.
            loadSpecialist();
            // Registered inside the try, so when reading the device fails no refresh listener is
            // attached.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadSpecialist();
                }
            });
        } catch (JSONException e) {
            // Shown when mfmDevice, its attributes or a required threshold is missing; the spinner
            // is hidden and the status label shows the no-connection text.
            spinner.setVisibility(View.INVISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(getText(R.string.no_internet_connection));
            e.printStackTrace();
        }
        return root;
    }
}
