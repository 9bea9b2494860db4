/*
 * Shows a device's recent events in a pull-to-refresh list. On view creation it reads the device
 * object from the application-wide JSON data. Cached lastEvents are turned into list rows right
 * away; otherwise a spinner is shown and loadEvents asks the API. Both paths feed buildEventItems,
 * whose rows are stored in events and rendered by showEvents through an EventsAdapter. The view
 * fields, device and appVariables are all set in onCreateView, so it must run before loadEvents,
 * the API callback or the refresh listener use them.
 */
package net.pelmevia.iot.app.SecondVersion.main.events;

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
import java.util.Locale;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.mfm.events.EventsAdapter;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment {
    ListView listView;
    /**
     * Rows from the latest buildEventItems call; showEvents reads this list, so it must be
     * assigned first.
     */
    ArrayList<JSONObject> events;
    ArrayList<JSONObject> spinnerItems = new ArrayList<>();
    ArrayList<JSONObject> labelsItems = new ArrayList<>();
    ArrayList<JSONObject> datesItems = new ArrayList<>();
    public ProgressBar spinner;
    /**
     * Replaced in onCreateView by the mfmDevice object; loadEvents reads its id.
     */
    JSONObject device = new JSONObject();
    global_variables appVariables;
    TextView statusLabel, emptyView;
    SwipeRefreshLayout refreshLayout;
    public EventsFragment() {

    }

    /**
     * Wraps the events in one header row and one footer row, with one cell row per event in
     * between, so n events give n + 2 rows. Each cell carries a state text, a description, a color
     * taken from level and createdAt taken from creationDate. If any lookup throws, the rows built
     * so far are returned without the footer.
     */
    public ArrayList<JSONObject> buildEventItems(JSONArray eventsParam){
        ArrayList<JSONObject> returnList = new ArrayList<>();
        try{
            JSONObject headerCell = new JSONObject();
            headerCell.put("type", "header");
            headerCell.put("name", getString(R.string.mfm_tab_event_header));
            returnList.add(headerCell);
            for (int i = 0; i < eventsParam.length(); i++) {
                JSONObject cell = new JSONObject();
                cell.put("type", "cell");
                // Only a state of exactly "new" shows the new label; every other state, including
                // unknown ones, shows the acknowledged label.
                cell.put("state", eventsParam.getJSONObject(i).getString("state").equals("new")? getString(R.string.mfm_tab_event_new): getString(R.string.mfm_tab_event_acknoledged));
                // The default locale's language name, as displayed in that locale, picks the
                // field: exactly "português" uses message, and any other language uses subject.
                String txtDescription = Locale.getDefault().getDisplayLanguage().equals("português")? eventsParam.getJSONObject(i).getString("message") : eventsParam.getJSONObject(i).getString("subject");
                cell.put("description", txtDescription);
                cell.put("color", eventsParam.getJSONObject(i).getString("level"));
                cell.put("createdAt", eventsParam.getJSONObject(i).getString("creationDate"));
                returnList.add(cell);
            }
            JSONObject footerCell = new JSONObject();
            footerCell.put("type", "footer");
            footerCell.put("name", getString(R.string.mfm_tab_event_footer));
            returnList.add(footerCell);
        } catch (Exception e){
            e.printStackTrace();
        }
        return returnList;
    }

    /**
     * Fetches only when the shared data has no mfmMeasures entry or holds JSON null there;
     * otherwise it just stops the refresh indicator and hides the spinner and status label. A
     * missing device id throws JSONException to the caller before any request is made.
     */
    public void loadEvents() throws JSONException {
        String deviceId = device.getString("id");
        System.out.println("last events");
        JSONObject data = appVariables.getJsonData();
        if (data.isNull("mfmMeasures"))
            API.getInstance2().getEventsByDeviceId(deviceId, "default", new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        // 200 and 504 are handled alike: both rebuild the rows from data.items and
                        // show them.
                        switch (response.getInt("statusCode")) {
                            case 200:
                                JSONObject dataObject = response.getJSONObject("data");
                                events = buildEventItems(dataObject.getJSONArray("items"));
                                showEvents();
                                break;
                            case 401:
                                //PRECISA FAZER LOGIN
                                refreshLayout.setRefreshing(false);
                                // A 401 sends the user to the welcome screen.
                                Intent intentLogin = new Intent(getActivity(), welcome.class);
                                startActivity(intentLogin);
                                break;
                            case 504:
                                JSONObject dataObjectExpired = response.getJSONObject("data");
                                events = buildEventItems(dataObjectExpired.getJSONArray("items"));
                                showEvents();
                                break;
                            default:
                                refreshLayout.setRefreshing(false);
                                spinner.setVisibility(View.INVISIBLE);
                                statusLabel.setVisibility(View.INVISIBLE);
                                // The dialog title joins the error text, the status code, a dash,
                                // the function name from the reply and the IoT error text, e.g.
                                // status 500 in function f gives "<error> 500-f: <erroriot>".
                                String tit3 = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                appVariables.showErrorDialog(getActivity(), tit3);
                        }
                    }
                    catch (Exception e){
                        // Any parsing failure, such as a missing data or items key, clears the
                        // loading state and reports the exception text through the application
                        // object.
                        refreshLayout.setRefreshing(false);
                        spinner.setVisibility(View.INVISIBLE);
                        statusLabel.setVisibility(View.INVISIBLE);
                        appVariables.reportError(getActivity(), e.toString());
                        e.printStackTrace();
                    }
                }
            });
        else{
            refreshLayout.setRefreshing(false);
            spinner.setVisibility(View.INVISIBLE);
            statusLabel.setVisibility(View.INVISIBLE);
        }
    }

    public void showEvents(){
        try {
            // Fewer than 3 rows means no event cells. For example, 0 events build 2 rows (header
            // and footer) and show the empty view, while 1 event builds 3 rows and shows the list.
            // A partial list from a failed build also lands here.
            if(events.size() < 3){
                emptyView.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);
                refreshLayout.setRefreshing(false);
            } else {
                spinner.setVisibility(View.INVISIBLE);
                statusLabel.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                // A new adapter is set on each call, so a refresh replaces the whole list.
                EventsAdapter ad = new EventsAdapter(getActivity(), events);
                listView.setAdapter(ad);
                refreshLayout.setRefreshing(false);
            }

        }
        catch (Exception e){
            e.printStackTrace();
            appVariables.reportError(getActivity(), e.toString());
        }
    }
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //get views
        View root = inflater.inflate(R.layout.second_gen_events, container, false);
        statusLabel = root.findViewById(R.id.spinnerLabel);
        listView = root.findViewById(R.id.list);
        emptyView = root.findViewById(R.id.noresults);
        spinner = root.findViewById(R.id.spinner);

        //hide elements
        emptyView.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);
        statusLabel.setVisibility(View.INVISIBLE);



        refreshLayout = root.findViewById(R.id.swiperefresh);
        refreshLayout.setColorSchemeColors(Color.parseColor("#00579D"));
        appVariables = (global_variables) getActivity().getApplication();
        JSONObject data = appVariables.getJsonData();
        try {
            device = data.getJSONObject("mfmDevice");

            // isNull is true both when lastEvents is absent and when it holds JSON null; either
            // case triggers a network load.
            if (device.isNull("lastEvents")) {
                // not loaded yet
                spinner.setVisibility(View.VISIBLE);
                statusLabel.setVisibility(View.VISIBLE);
                loadEvents();
            } else {
                // has events
                events = buildEventItems(device.getJSONArray("lastEvents"));
                showEvents();
            }
        } catch (Exception e) {
            // Reached when mfmDevice is missing or loadEvents throws, e.g. when the device has no
            // id; the status label then shows the no-connection text.
            e.printStackTrace();
            spinner.setVisibility(View.INVISIBLE);
            statusLabel.setVisibility(View.VISIBLE);
            statusLabel.setText(getText(R.string.no_internet_connection));
        }

        // A swipe calls loadEvents again, which fetches only under the same mfmMeasures condition.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {
                    loadEvents();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        return root;
    }
}
