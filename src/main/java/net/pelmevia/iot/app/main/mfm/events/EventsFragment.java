/*
 * Lists a device's recent events. onCreateView binds the views and takes "mfmDevice" from the
 * application's shared JSON. If the device already carries "lastEvents", those are shown at once.
 * Otherwise loadEvents uses cached "mfmMeasures" or fetches measurements from the API. Every path
 * turns the raw events into header, cell and footer rows with buildEventList, stores them in the
 * events field, and has showEvents hand that field to EventsAdapter.
 */
package net.pelmevia.iot.app.main.mfm.events;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Locale;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsFragment extends Fragment {

    /**
     * Rows for the adapter; null until a load path has run buildEventList.
     */
    ArrayList<JSONObject> events;
    /**
     * Empty until onCreateView replaces it with "mfmDevice"; loadEvents on the empty object throws
     * JSONException for the missing tags.
     */
    JSONObject device = new JSONObject();
    global_variables app;
    TextView noResults;
    public ProgressBar spinner;
    ListView eventsList;

    /**
     * Wraps the raw events in a header and a footer; each event becomes a cell with state,
     * description, color and createdAt, the keys EventsAdapter reads. A missing field in any event
     * stops the loop, and the header and earlier events are returned without a footer.
     */
    public ArrayList<JSONObject> buildEventList(JSONArray eventList) {

        ArrayList<JSONObject> items = new ArrayList<>();
        try {
            JSONObject header = new JSONObject();
            header.put("type", "header");
            header.put("name", getString(R.string.mfm_tab_event_header));
            items.add(header);

            for (int i = 0; i < eventList.length(); i++) {
                JSONObject item = new JSONObject();
                item.put("type", "cell");
                // Any state other than "new" is shown as acknowledged.
                item.put("state", ((eventList.getJSONObject(i).getString("state").equals("new")) ? getString(R.string.mfm_tab_event_new) : getString(R.string.mfm_tab_event_acknoledged)));
                // getDisplayLanguage answers in the default locale, so a Portuguese default
                // matches "português" and shows "message"; all others show "subject".
                item.put("description", (Locale.getDefault().getDisplayLanguage().equals("português")) ? eventList.getJSONObject(i).getString("message") : eventList.getJSONObject(i).getString("subject"));
                // level passes through as the color key that EventsAdapter maps for info, error
                // and critical.
                item.put("color", eventList.getJSONObject(i).getString("level"));
                item.put("createdAt", eventList.getJSONObject(i).getString("creationDate"));
                items.add(item);
            }

            JSONObject footer = new JSONObject();
            footer.put("type", "footer");
            footer.put("name", getString(R.string.mfm_tab_event_footer));
            items.add(footer);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Fetches only while the shared data has no "mfmMeasures"; otherwise the events of those
     * measures are shown. Throws if the device has no tags.serialNumber[0].
     */
    public void loadEvents() throws JSONException {
        final String devEUI = device.getJSONObject("tags").getJSONArray("serialNumber").getString(0);

        if (app.getJsonData().isNull("mfmMeasures")) {


            API.getInstance2().getMeasurements(devEUI, "default", new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject pL){
                    try {

                        System.out.println(pL);
                        JSONObject data;
                        // 401 opens the welcome screen and leaves the spinner showing; 200 and 504
                        // both render data.events.
                        switch (pL.getInt("statusCode"))
                        {
                            case (401) :
                                Intent intent = new Intent(getActivity().getBaseContext(), welcome.class);
                                startActivity(intent);
                                break;
                            case (504) :
                                data = pL.getJSONObject("data");
                                events = buildEventList(data.getJSONArray("events"));
                                showEvents();
                                break;
                            case(200) :
                                data = pL.getJSONObject("data");
                                System.out.println(data.getJSONArray("events"));
                                events = buildEventList(data.getJSONArray("events"));
                                showEvents();
                                break;

                            default :
                                spinner.setVisibility(View.INVISIBLE);
                                String error = getString(R.string.error) + " "
                                        + pL.getString("statusCode") + "-" + pL.getString("function")
                                        + ": " + getString(R.string.erroriot);
                                app.showErrorDialog(getActivity().getBaseContext(), error);
                        }

                    } catch (Exception e) {
                        // Failures here, such as a missing data.events, are reported and printed,
                        // and the spinner keeps its state.
                        app.reportError(app, e.toString());
                        e.printStackTrace();
                    }


                }
            });
        } else {
            // Cached measures are shown without a request.
            events = buildEventList(app.getJsonData().getJSONObject("mfmMeasures").getJSONArray("events"));
            showEvents();
        }
    }

    /**
     * An empty list makes noResults visible and leaves the spinner as it was; otherwise the
     * spinner is hidden and a new adapter is set. A null events field throws inside the try and is
     * reported.
     */
    public void showEvents() {
        try {
            if (events.size() == 0)
                noResults.setVisibility(View.VISIBLE);
            else {
                spinner.setVisibility(View.INVISIBLE);
                EventsAdapter adapter = new EventsAdapter(getActivity(), events);

                eventsList.setAdapter(adapter);
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.reportError(app, e.toString());
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mfm_events, container, false);
        eventsList = view.findViewById(R.id.list);
        noResults = view.findViewById(R.id.noresults);
        spinner = view.findViewById(R.id.spinner);
        // Both start hidden; the spinner is shown only on the path that may start a request.
        noResults.setVisibility(View.INVISIBLE);
        spinner.setVisibility(View.INVISIBLE);

        // The views and app must be set before loadEvents or showEvents run, because both read
        // them.
        app = (global_variables) getActivity().getApplication();
        global_variables appData = app;

        JSONObject jsonData = appData.getJsonData();
        try {
            device = jsonData.getJSONObject("mfmDevice");

            // Events already embedded in the device skip loadEvents entirely.
            if (device.isNull("lastEvents")) {
                spinner.setVisibility(View.VISIBLE);
                loadEvents();
            } else {
                events = buildEventList(device.getJSONArray("lastEvents"));
                showEvents();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // A missing "mfmDevice", or a failure in loadEvents such as no serial number, is
            // reported with the activity's base context, and the view is returned unfilled.
            app.reportError(getActivity().getBaseContext(), e.toString());
        }

        return view;
    }
}
