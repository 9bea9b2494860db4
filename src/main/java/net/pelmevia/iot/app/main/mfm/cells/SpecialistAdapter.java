/*
 * Turns a list of JSON rows into list cells for a dashboard. Each row's "type" picks a header,
 * footer, error or measure layout. Measure rows show a name, a value, a unit, a status color and a
 * relative "last connection" label. getView reads the row at the requested position and fills one
 * freshly inflated layout, calling formatLastConnection for the label. Both methods read string
 * resources from the held activity.
 */
package net.pelmevia.iot.app.main.mfm.cells;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;

import org.json.JSONObject;

public class SpecialistAdapter extends ArrayAdapter<JSONObject> {

    private final Activity activity;
    /**
     * Same list handed to the base adapter, so getView indexes exactly the rows the base adapter
     * counts.
     */
    private final List<JSONObject> items;
    public SpecialistAdapter(Activity activity, List<JSONObject> items) {
        super(activity, R.layout.mfm_dash_cell, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Returns a relative label for how long ago a timestamp was; an empty value, the literal text
     * "null" and an unparsable value all give the "never" string.
     */
    public String formatLastConnection(String lastConnection) {
        String lastConnectionFormatted;
        if(lastConnection.equals("") || lastConnection.equals("null")){
            lastConnectionFormatted = activity.getString(R.string.conditionsmotors_never);
        } else {
            try {
                // The pattern has no zone field and the zone is set to GMT, so the timestamp is
                // read as UTC.
                SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
                sdfUTC.setTimeZone(TimeZone.getTimeZone("gmt"));
                Date timestamp = sdfUTC.parse(lastConnection);
                Date today = new Date(System.currentTimeMillis());
                long diff = today.getTime() - timestamp.getTime();
                // toDays truncates, so 47 hours gives 1 day, and a future timestamp less than a
                // day ahead gives 0.
                long days = TimeUnit.MILLISECONDS.toDays(diff);
                // Buckets are checked from largest to smallest with integer division: 400 days
                // gives 400/365 = 1 and the singular year text, 800 gives "2" plus the plural, 45
                // gives 45/30 = 1 month, 20 gives 20/7 = 2 weeks, and 3 gives "3" plus the days
                // text.
                if(days > 364) {
                    if((days / 365) == 1) lastConnectionFormatted = activity.getString(R.string.conditionsmotors_year);
                    else lastConnectionFormatted = (days / 365) + " " + activity.getString(R.string.conditionsmotors_years);
                } else if(days > 30){
                    // Reached for 31 to 364 days, so the count runs from 1 to 12 months.
                    if((days / 30) == 1) lastConnectionFormatted = activity.getString(R.string.conditionsmotors_month);
                    else lastConnectionFormatted = (days / 30) + " " + activity.getString(R.string.conditionsmotors_months);
                } else if(days > 6) {
                    // Reached for 7 to 30 days, so the count runs from 1 to 4 weeks.
                    if((days / 7) == 1) lastConnectionFormatted = activity.getString(R.string.conditionsmotors_week);
                    else lastConnectionFormatted = (days / 7) + " " + activity.getString(R.string.conditionsmotors_weeks);
                } else if(days == 0) {
                    lastConnectionFormatted = activity.getString(R.string.conditionsmotors_today);
                } else if(days < 0) {
                    lastConnectionFormatted = activity.getString(R.string.conditionsmotors_today);
                } else if(days == 1) {
                    lastConnectionFormatted = activity.getString(R.string.conditionsmotors_yesterday);
                } else  {
                    lastConnectionFormatted = days + " " + activity.getString(R.string.conditionsmotors_days);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable timestamp is shown the same way as one that never connected.
                lastConnectionFormatted = activity.getString(R.string.conditionsmotors_never);
            }
        }
        return lastConnectionFormatted;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View cell = inflater.inflate(R.layout.mfm_specialist_cell, null, true);
        View header = inflater.inflate(R.layout.conditionsmotorsheader, null, true);
        View footer = inflater.inflate(R.layout.measuresfooter, null,true);
        View error = inflater.inflate(R.layout.cell_error,null,true);

        // Stays empty until a branch finishes, which lets the catch tell whether a view was
        // already chosen.
        final AtomicReference<View> item = new AtomicReference<View>();

        final TextView title = (TextView) cell.findViewById(R.id.title);
        final TextView measure = (TextView) cell.findViewById(R.id.value);
        final TextView unit = (TextView) cell.findViewById(R.id.unit);
        final TextView connectionDate = (TextView) cell.findViewById(R.id.measureDate);
        final TextView headerTitle = (TextView) header.findViewById(R.id.text);
        final TextView footerTitle = (TextView) footer.findViewById(R.id.textLabel);
        final TextView errorTitle = (TextView) error.findViewById(R.id.error);

        JSONObject jsonObject = items.get(position);

        try{

            String type = jsonObject.getString("type");

            if(type.equals("header")){
                headerTitle.setText(jsonObject.getString("name"));
                item.set(header);
            }else if(type.equals("footer")){
                // The footer label is indented by four leading spaces.
                footerTitle.setText("    "+jsonObject.getString("name"));
                item.set(footer);
            }else if(type.equals("error")){
                errorTitle.setText(jsonObject.getString("name"));
                item.set(error);
            }else{
                title.setText(jsonObject.getString("name"));
                measure.setText(jsonObject.getString("measure"));
                unit.setText(jsonObject.getString("unit"));

                // isNull is true for a missing key or a JSON null; an empty string still reaches
                // formatLastConnection, which maps it to never.
                if(jsonObject.isNull("lastConnection")) {
                    connectionDate.setText(activity.getString(R.string.conditionsmotors_never));
                } else {
                    connectionDate.setText(formatLastConnection(jsonObject.getString("lastConnection")));
                }
                // A missing "color" key throws here, so the catch returns the cell with name,
                // value, unit and date filled but the default text color.
                String color = jsonObject.getString("color");
                // The statuses ok, alert and learning each map to a fixed color, and any other
                // value gets the final default color.
                if(color.equals("ok")) measure.setTextColor(Color.parseColor("#00d464"));
                else if(color.equals("alert")) measure.setTextColor(Color.parseColor("#ffd464"));
                else if(color.equals("learning")) measure.setTextColor(Color.parseColor("#33CCFF"));
                else measure.setTextColor(Color.parseColor("#ffffff"));
                item.set(cell);
            }

        }catch (Exception e){
            e.printStackTrace();
            // Any failure, such as a missing "type" or "name", falls back to the measure cell with
            // whatever fields were set before the throw.
            if (item.get() == null) item.set(cell);
        }

        // Never null here, because every branch and the catch set a view.
        return item.get();
    }


}
