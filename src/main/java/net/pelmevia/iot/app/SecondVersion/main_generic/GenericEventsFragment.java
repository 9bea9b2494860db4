/*
 * Shows a device's recent events as a list inside a swipe-to-refresh fragment. When the view is
 * created it reads the "mfmDevice" object from the application's shared parameters. If that object
 * already holds "lastEvents", those are shown at once; otherwise the spinner appears and
 * loadEvents requests them through the API singleton. buildEventRows turns raw event objects into
 * display rows framed by a header row and a footer row, and showEvents hands them to EventsAdapter
 * or shows the no-results view. The events field is shared by these steps, so it must be filled by
 * buildEventRows before showEvents reads it.
 */
package net.pelmevia.iot.app.SecondVersion.main_generic;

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

public class GenericEventsFragment extends Fragment {

    public ProgressBar progressBar;
    TextView spinnerLabel, noResultsView;
    ListView listView;
    global_variables globalVariables;
    JSONObject device;
    /**
     * Rows produced by buildEventRows and read by showEvents; it stays null until one of the load
     * paths assigns it.
     */
    ArrayList<JSONObject> events;
    ArrayList<String> state= new ArrayList<String>();
    ArrayList<String> color= new ArrayList<String>();
    ArrayList<String> descripion= new ArrayList<String>();
    ArrayList<String> date= new ArrayList<String>();
    SwipeRefreshLayout swipeRefresh;

    public GenericEventsFragment() {
        // Starts as an empty object, so if onCreateView cannot read "mfmDevice", a later refresh
        // fails at getString("id") with a JSONException that the refresh listener reports.
        device = new JSONObject();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sg_generic_events, container, false);
         spinnerLabel = view.findViewById(R.id.spinnerLabel);
        listView = view.findViewById(R.id.list);
        noResultsView = view.findViewById(R.id.noresults);
        progressBar = view.findViewById(R.id.spinner);
        noResultsView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        spinnerLabel.setVisibility(View.INVISIBLE);
        swipeRefresh = view.findViewById(R.id.swiperefresh);
        swipeRefresh.setColorSchemeColors(Color.parseColor("#00579D"));
        // The application object is a global_variables, whose parameters carry the device and
        // flags set by other screens.
        globalVariables = (global_variables) getActivity().getApplication();
        JSONObject parameters = globalVariables.getParameters();

        try {
            // getJSONObject throws when "mfmDevice" is missing, which lands in the catch below and
            // shows the permission error text.
            device = parameters.getJSONObject("mfmDevice");
            // isNull is true both when the key is absent and when it holds JSON null, and both
            // cases fall through to a network load.
            if (!device.isNull("lastEvents")) {
                events = buildEventRows(device.getJSONArray("lastEvents"));
                showEvents();
            }
            else{
                progressBar.setVisibility(View.VISIBLE);
                spinnerLabel.setVisibility(View.VISIBLE);
                loadEvents();

            }

        }
        catch (Exception e){
            e.printStackTrace();
            progressBar.setVisibility(View.INVISIBLE);
            spinnerLabel.setVisibility(View.VISIBLE);
            spinnerLabel.setText(getText(R.string.measures_errorpermission));

        }

        // A JSONException here, such as a device without "id", is reported and stops the refresh.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                try {

                    loadEvents();
                } catch (JSONException e) {
                    e.printStackTrace();
                    swipeRefresh.setRefreshing(false);
                    globalVariables.showException(getActivity(), e.toString());
                }
            }
        });
        return view;
    }

    public void loadEvents() throws JSONException {
        // Throws JSONException to the caller when the device has no "id", before any request is
        // made.
        String id = device.getString("id");
        System.out.println("last events");
        // The request goes out only when "mfmMeasures" is absent or null; otherwise the method
        // just clears the refresh indicator, spinner and label.
        if (globalVariables.getParameters().isNull("mfmMeasures")) {
            API.getInstance().getLastEvents(id, "generic", new API.ResultCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject result) {
                    try {
                        // The same "statusCode" key is read as an int here for branching and as a
                        // string below for the error text.
                        int statusCode = result.getInt("statusCode");
                        if (statusCode == 200) {
                            JSONObject data = result.getJSONObject("data");
                            events = buildEventRows(data.getJSONArray("items"));
                            showEvents();
                        } else if (statusCode == 504) {
                            // A gateway timeout still carries the event data
                            JSONObject data = result.getJSONObject("data");
                            events = buildEventRows(data.getJSONArray("items"));
                            showEvents();
                        } else if (statusCode == 401) {
                            // A 401 response sends the user to the welcome screen instead of
                            // showing the list.
                            Intent i = new Intent(getActivity(), welcome.class);
                            startActivity(i);
                        } else {
                            swipeRefresh.setRefreshing(false);
                            progressBar.setVisibility(View.INVISIBLE);
                            spinnerLabel.setVisibility(View.INVISIBLE);
                            // For a 500 response, for example, the text reads as the error string,
                            // then "500-", the "function" value, ": " and the IoT error string.
                            String errorMsg = getString(R.string.error) + " " + result.getString("statusCode") + "-" +
                                    result.getString("function") + ": " + getString(R.string.erroriot);
                            globalVariables.showError(getActivity(), errorMsg);
                        }

                    } catch (Exception e) {
                        swipeRefresh.setRefreshing(false);
                        globalVariables.showException(getActivity(), e.toString());
                        e.printStackTrace();
                    }
                }


            });
        } else {
            swipeRefresh.setRefreshing(false);
            progressBar.setVisibility(View.INVISIBLE);
            spinnerLabel.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Builds one header row, one "cell" row per array element and one footer row, so two events
     * give four rows. Any exception is swallowed, leaving the rows built so far, which may lack
     * the footer.
     */
    public ArrayList<JSONObject> buildEventRows(JSONArray array) {
        ArrayList<JSONObject> list = new ArrayList<>();
        try {

            JSONObject eventName = new JSONObject();
            eventName.put("type", "header");
            eventName.put("name", getString(R.string.mfm_tab_event_header));
            list.add(eventName);

            for(int i=0;i<array.length();i++) {
                JSONObject event = new JSONObject();
                event.put("type", "cell");
                String state;
                // Only the exact value "new" maps to the new label; every other state maps to the
                // acknowledged label. A missing "state" key throws and ends the loop.
                if(array.getJSONObject(i).getString("state").equals("new")){
                    state = getString(R.string.mfm_tab_event_new);
                }
                else{
                    state = getString(R.string.mfm_tab_event_acknoledged);
                }

                event.put("state",state);
                String descripion;
                // When the default locale's display language name equals the Portuguese name, the
                // event's "message" is used as its text; otherwise its "subject" is used.
                if(Locale.getDefault().getDisplayLanguage().equals("português")){
                    descripion = array.getJSONObject(i).getString("message");}
                else{
                    descripion = array.getJSONObject(i).getString("subject");
                }
                event.put("description", descripion);
                // The event's "level" is stored under the "color" key of the row.
                event.put("color",array.getJSONObject(i).getString("level"));
                event.put("createdAt",array.getJSONObject(i).getString("creationDate"));
                list.add(event);
            }


            JSONObject rowEnd = new JSONObject();
            rowEnd.put("type", "footer");
            rowEnd.put("name", getString(R.string.mfm_tab_event_footer));
            list.add(rowEnd);


        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    public void showEvents() {
        try {
            // Only the header and footer rows: there are no events
            if (events.size() < 3) {
                noResultsView.setVisibility(View.VISIBLE);
                spinnerLabel.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.INVISIBLE);
                swipeRefresh.setRefreshing(false);
            } else {
                progressBar.setVisibility(View.INVISIBLE);
                spinnerLabel.setVisibility(View.INVISIBLE);
                listView.setVisibility(View.VISIBLE);
                // A new adapter is built on every call, replacing whatever list the previous load
                // showed.
                EventsAdapter adapter = new EventsAdapter(getActivity(), events);
                listView.setAdapter(adapter);

                // The refresh indicator is stopped here and in the no-events branch.
                swipeRefresh.setRefreshing(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
            globalVariables.showException(getActivity(), e.toString());
        }
    }


}
