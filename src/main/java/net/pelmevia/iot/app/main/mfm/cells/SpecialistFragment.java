/*
 * Shows a device's specialist diagnostics and operating figures as a sectioned list. onCreateView
 * takes "mfmDevice" from the application's shared JSON and uses its first serial number to request
 * the last specialist data. It then returns the view at once. The asynchronous callback turns the
 * response's "data" into rows through buildSpecialistList and gives them to a new
 * SpecialistAdapter. Codes 502, 503 and 504 show the same rows under an extra error row, 401 opens
 * the welcome screen, and unlisted codes raise an error dialog. The fields set in onCreateView are
 * read later by that callback.
 */
package net.pelmevia.iot.app.main.mfm.cells;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;
import org.json.JSONObject;

public class SpecialistFragment extends Fragment {

    /**
     * Application object holding the shared JSON and the error dialog; set in onCreateView before
     * the request is started.
     */
    global_variables app;

    /**
     * The "mfmDevice" entry of the shared JSON; its tags.serialNumber[0] names the device in the
     * request.
     */
    JSONObject device;

    /**
     * Receives the adapter that the response callback creates.
     */
    ListView list;

    /**
     * Hidden by the callback for codes 200, 502, 503 and 504; code 401 and unlisted codes leave it
     * as the layout set it.
     */
    ProgressBar spinner;


    /**
     * Builds 13 rows from a specialist "data" object: a diagnostic header, five status cells, a
     * footer, a consumption header, four numeric cells and a footer. Each cell carries type, name,
     * measure, unit, color, and lastConnection only when its source object was read in full. A
     * cell whose source object, "value" or "time" is missing or of the wrong type becomes "-" with
     * an empty unit and color "Normal", so one bad entry does not drop the others. A null argument
     * fails in every cell block, so all ten cells show "-". If the outer block fails, for example
     * getString while the fragment is detached, the rows added so far are returned.
     */
    public ArrayList<JSONObject> buildSpecialistList(JSONObject specialist) {

        ArrayList<JSONObject> items = new ArrayList<>();
        try {
            JSONObject header = new JSONObject();
            header.put("type", "header");
            header.put("name", getString(R.string.mfm_tab_specialist_diagnostic_header));
            items.add(header);

            // DIAGNOSTICO
            JSONObject itemUnbalance = new JSONObject();
            itemUnbalance.put("type", "cell");
            itemUnbalance.put("name", getString(R.string.mfm_specialist_umbalance));
            try {
                // The value is read once for the label and again for the color. For example, 1
                // gives the alert label with color "alert", and 0 gives the ok label with "ok".
                // The label is written before "time" is read, so a missing "time" ends in the
                // catch below, which overwrites the label with "-".
                itemUnbalance.put("measure", labelForStatus(specialist.getJSONObject("unbalance").getInt("value")));
                itemUnbalance.put("lastConnection", specialist.getJSONObject("unbalance").getString("time"));
                itemUnbalance.put("unit", "");
                itemUnbalance.put("color", colorForStatus(specialist.getJSONObject("unbalance").getInt("value")));
            } catch (Exception e) {
                // Fallback for any failure above. "Normal" is not one of the three colors
                // colorForStatus returns, and no lastConnection is written.
                itemUnbalance.put("measure", "-");
                itemUnbalance.put("unit", "");
                itemUnbalance.put("color", "Normal");
            }
            items.add(itemUnbalance);

            JSONObject itemMisalignment = new JSONObject();
            itemMisalignment.put("type", "cell");
            itemMisalignment.put("name", getString(R.string.mfm_specialist_misalignment));
            try {
                itemMisalignment.put("measure", labelForStatus(specialist.getJSONObject("misalignment").getInt("value")));
                itemMisalignment.put("lastConnection", specialist.getJSONObject("misalignment").getString("time"));
                itemMisalignment.put("unit", "");
                itemMisalignment.put("color", colorForStatus(specialist.getJSONObject("misalignment").getInt("value")));
            } catch (Exception e) {
                itemMisalignment.put("measure", "-");
                itemMisalignment.put("unit", "");
                itemMisalignment.put("color", "Normal");
            }
            items.add(itemMisalignment);

            JSONObject itemBearing = new JSONObject();
            itemBearing.put("type", "cell");
            itemBearing.put("name", getString(R.string.mfm_specialist_bearing));
            try {
                itemBearing.put("measure", labelForStatus(specialist.getJSONObject("bearing").getInt("value")));
                itemBearing.put("lastConnection", specialist.getJSONObject("bearing").getString("time"));
                itemBearing.put("unit", "");
                itemBearing.put("color", colorForStatus(specialist.getJSONObject("bearing").getInt("value")));
            } catch (Exception e) {
                itemBearing.put("measure", "-");
                itemBearing.put("unit", "");
                itemBearing.put("color", "Normal");
            }
            items.add(itemBearing);

            JSONObject itemUnknown = new JSONObject();
            itemUnknown.put("type", "cell");
            itemUnknown.put("name", getString(R.string.mfm_specialist_unknown));
            try {
                itemUnknown.put("measure", labelForStatus(specialist.getJSONObject("unknown").getInt("value")));
                itemUnknown.put("lastConnection", specialist.getJSONObject("unknown").getString("time"));
                itemUnknown.put("unit", "");
                itemUnknown.put("color", colorForStatus(specialist.getJSONObject("unknown").getInt("value")));
            } catch (Exception e) {
                itemUnknown.put("measure", "-");
                itemUnknown.put("unit", "");
                itemUnknown.put("color", "Normal");
            }
            items.add(itemUnknown);

            JSONObject itemActiveField = new JSONObject();
            itemActiveField.put("type", "cell");
            itemActiveField.put("name", getString(R.string.mfm_specialist_active_field));
            try {
                itemActiveField.put("measure", labelForStatus(specialist.getJSONObject("activeField").getInt("value")));
                itemActiveField.put("lastConnection", specialist.getJSONObject("activeField").getString("time"));
                itemActiveField.put("unit", "");
                itemActiveField.put("color", colorForStatus(specialist.getJSONObject("activeField").getInt("value")));
            } catch (Exception e) {
                itemActiveField.put("measure", "-");
                itemActiveField.put("unit", "");
                itemActiveField.put("color", "Normal");
            }
            items.add(itemActiveField);

            // Closes the diagnostic section; headers and footers carry only type and name.
            JSONObject footerDiagnostic = new JSONObject();
            footerDiagnostic.put("type", "footer");
            footerDiagnostic.put("name", getString(R.string.mfm_tab_specialist_diagnostic_footer));
            items.add(footerDiagnostic);

            // OPERAÇÃO
            JSONObject header2 = new JSONObject();
            // Second section: numeric readings shown with one decimal and a fixed unit, always
            // colored "Normal".
            header2.put("type", "header");
            header2.put("name", getString(R.string.mfm_tab_specialist_consumption_header));
            items.add(header2);

            JSONObject itemLoad = new JSONObject();
            itemLoad.put("type", "cell");
            itemLoad.put("name", getString(R.string.mfm_specialist_load));
            try {
                // String.format without a locale uses the default locale, so 42.36 becomes "42.4",
                // or "42,4" where the decimal mark is a comma.
                itemLoad.put("measure", String.format("%.1f", (specialist.getJSONObject("load").getDouble("value"))));
                itemLoad.put("lastConnection", specialist.getJSONObject("load").getString("time"));
                // The unit is stored apart from the measure; the failure branch clears it so "-"
                // shows without "%".
                itemLoad.put("unit", "%");
                itemLoad.put("color", "Normal");
            } catch (Exception e) {
                itemLoad.put("measure", "-");
                itemLoad.put("unit", "");
                itemLoad.put("color", "Normal");
            }
            items.add(itemLoad);

            JSONObject itemOutputPower = new JSONObject();
            itemOutputPower.put("type", "cell");
            itemOutputPower.put("name", getString(R.string.mfm_specialist_output_power));
            try {
                itemOutputPower.put("measure", String.format("%.1f", (specialist.getJSONObject("outputPower").getDouble("value"))));
                itemOutputPower.put("lastConnection", specialist.getJSONObject("outputPower").getString("time"));
                itemOutputPower.put("unit", "kW");
                itemOutputPower.put("color", "Normal");
            } catch (Exception e) {
                itemOutputPower.put("measure", "-");
                itemOutputPower.put("unit", "");
                itemOutputPower.put("color", "Normal");
            }
            items.add(itemOutputPower);

            JSONObject itemConsumptionDay = new JSONObject();
            itemConsumptionDay.put("type", "cell");
            itemConsumptionDay.put("name", getString(R.string.mfm_specialist_consumption_day));
            try {
                itemConsumptionDay.put("measure", String.format("%.1f", (specialist.getJSONObject("consumption24h").getDouble("value"))));
                itemConsumptionDay.put("lastConnection", specialist.getJSONObject("consumption24h").getString("time"));
                itemConsumptionDay.put("unit", "kWh");
                itemConsumptionDay.put("color", "Normal");
            } catch (Exception e) {
                itemConsumptionDay.put("measure", "-");
                itemConsumptionDay.put("unit", "");
                itemConsumptionDay.put("color", "Normal");
            }
            items.add(itemConsumptionDay);

            JSONObject itemConsumptionMonth = new JSONObject();
            itemConsumptionMonth.put("type", "cell");
            itemConsumptionMonth.put("name", getString(R.string.mfm_specialist_consumption_month));
            try {
                itemConsumptionMonth.put("measure", String.format("%.1f", (specialist.getJSONObject("consumption30d").getDouble("value"))));
                itemConsumptionMonth.put("lastConnection", specialist.getJSONObject("consumption30d").getString("time"));
                itemConsumptionMonth.put("unit", "kWh");
                itemConsumptionMonth.put("color", "Normal");
            } catch (Exception e) {
                itemConsumptionMonth.put("measure", "-");
                itemConsumptionMonth.put("unit", "");
                itemConsumptionMonth.put("color", "Normal");
            }
            items.add(itemConsumptionMonth);


            JSONObject footerOperation = new JSONObject();
            footerOperation.put("type", "footer");
            footerOperation.put("name", getString(R.string.mfm_tab_specialist_consumption_footer));
            items.add(footerOperation);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return items;
    }

    /**
     * Maps a status code to a color key: -1 gives "learning", 1 gives "alert", and any other
     * value, such as 0 or 2, gives "ok".
     */
    public String colorForStatus(int aStatus) {
        return (aStatus == -1) ? "learning" : ((aStatus == 1) ? "alert" : "ok");
    }

    /**
     * Uses the same three-way split as colorForStatus, so a cell's label and color agree; -1
     * yields the learning text beside color "learning".
     */
    public String labelForStatus(int aStatus) {
        return getString((aStatus == -1) ? R.string.mfm_specialist_learning : ((aStatus == 1) ? R.string.mfm_specialist_alert : R.string.mfm_specialist_ok));
    }

    /**
     * Inflates the layout, binds the views and starts the asynchronous request. The view is
     * returned before data arrives, so the list stays empty until the callback sets an adapter. A
     * JSONException while reading the device or its serial number means no request is sent.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mfm_specialist, container, false);
        // Outside the try, so an application that is not a global_variables makes the cast throw
        // out of onCreateView.
        app = (global_variables) getActivity().getApplication();

        list = (ListView) view.findViewById(R.id.mfmList);
        spinner = view.findViewById(R.id.spinner);


        // Prepares the API with the activity's base context before getInstance2 is used below.
        API.initialize(getActivity().getBaseContext());

        try {
            device = app.getJsonData().getJSONObject("mfmDevice");

            // Reads the warning thresholds; a missing value aborts the setup
            for (int i = 0; i < device.getJSONArray("attributes").length(); i++) {
                JSONObject attributes = device.getJSONArray("attributes").getJSONObject(i);

                if (attributes.getString("name").equals("surfaceTemperature")) {
                    double alarmMin = attributes.getJSONObject("attributeTags").getDouble("thldWUP");
                    double alarmMax = attributes.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (attributes.getString("name").equals("velX")) {
                    double alarmMin = attributes.getJSONObject("attributeTags").getDouble("thldWUP");
                    double alarmMax = attributes.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (attributes.getString("name").equals("velY")) {
                    double alarmMin = attributes.getJSONObject("attributeTags").getDouble("thldWUP");
                    double alarmMax = attributes.getJSONObject("attributeTags").getDouble("thldCUP");
                } else if (attributes.getString("name").equals("surfaceTemperature")) {
                    double alarmMin = attributes.getJSONObject("attributeTags").getDouble("thldWUP");
                    double alarmMax = attributes.getJSONObject("attributeTags").getDouble("thldCUP");
                }
            }

            // Only the first serial number is used; missing tags or an empty array throws
            // JSONException and no request is sent.
            final String devEUI = device.getJSONObject("tags").getJSONArray("serialNumber").getString(0);


            // The callback runs later and reads list, spinner and app, which are already set by
            // this point.
            API.getInstance2().getLastSpecialistData(devEUI, new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject pL){
                    try {


                        // Codes 200, 502, 503 and 504 each read "data" and render the list; 502,
                        // 503 and 504 also put a message row in front of it.
                        switch (pL.getInt("statusCode"))
                        {
                            // The spinner and list are left untouched here.
                            case (401) :
                                Intent intent = new Intent(getActivity().getBaseContext(), welcome.class);
                                startActivity(intent);
                                break;

                            case (503) :
                                spinner.setVisibility(View.INVISIBLE);
                                // data and specialist are declared in this case and only
                                // reassigned by the cases below, since switch cases share one
                                // scope; the later cases depend on these declarations.
                                JSONObject data = pL.getJSONObject("data");
                                ArrayList<JSONObject> specialist = buildSpecialistList(data);

                                JSONObject error = new JSONObject();
                                error.put("type", "error");
                                error.put("name", getString(R.string.mfm_blocked_specialist));
                                // Index 0 places the error row above the first header, ahead of
                                // the 13 rows built from the data.
                                specialist.add(0,error);
                                SpecialistAdapter adapter = new SpecialistAdapter(getActivity(), specialist);
                                list.setAdapter(adapter);
                                break;

                            case (504) :
                                spinner.setVisibility(View.INVISIBLE);
                                data = pL.getJSONObject("data");
                                specialist = buildSpecialistList(data);

                                JSONObject error2 = new JSONObject();
                                error2.put("type", "error");
                                error2.put("name", getString(R.string.mfm_expired_specialist));
                                specialist.add(0,error2);
                                SpecialistAdapter adapter2 = new SpecialistAdapter(getActivity(), specialist);
                                list.setAdapter(adapter2);
                                break;


                            case (200) :
                                spinner.setVisibility(View.INVISIBLE);
                                data = pL.getJSONObject("data");
                                specialist = buildSpecialistList(data);
                                SpecialistAdapter adapter3 = new SpecialistAdapter(getActivity(), specialist);
                                list.setAdapter(adapter3);
                                break;


                            case (502) :
                                spinner.setVisibility(View.INVISIBLE);
                                data = pL.getJSONObject("data");
                                specialist = buildSpecialistList(data);

                                JSONObject error4 = new JSONObject();
                                error4.put("type", "error");
                                error4.put("name", getString(R.string.mfm_no_specialist));
                                specialist.add(0,error4);
                                SpecialistAdapter adapterError = new SpecialistAdapter(getActivity(), specialist);
                                list.setAdapter(adapterError);
                                break;



                            // Builds "<error> <statusCode>-<function>: <erroriot>". If "function"
                            // is absent, the exception is caught below and no dialog appears.
                            default :
                                String message = getString(R.string.error) + " "
                                        + pL.getString("statusCode") + "-" + pL.getString("function")
                                        + ": " + getString(R.string.erroriot);
                                app.showErrorDialog(getActivity().getBaseContext(), message);

                        }

                    } catch (Exception e) {
                        // Exceptions in the callback are only printed. In the rendering cases a
                        // missing "data" object fails after the spinner was hidden, which leaves
                        // the list empty.
                        e.printStackTrace();
                    }
                }
            });


        } catch (JSONException e) {
            // Covers a missing "mfmDevice", attribute tag, threshold or serial number; the view is
            // still returned with an empty list.
            e.printStackTrace();
        }

        return view;
    }
}
