/*
 * Renders the dashboard list rows, each a JSONObject whose "type" key selects one of four layouts:
 * header, footer, error banner or measurement cell. getView reads the row at its position from the
 * same list given to ArrayAdapter and fills the chosen layout. For measurement cells it maps the
 * "color" level string to a text colour. It also turns the "lastConnection" timestamp into a
 * relative phrase through formatElapsed. The rows are built elsewhere; the adapter only reads
 * them.
 */
package net.pelmevia.iot.app.main.mfm.dashboard;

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

public class MeasuresAdapter extends ArrayAdapter<JSONObject> {
    private final Activity activity;
    /**
     * Same list passed to the superclass, so the positions getView receives match the adapter's
     * count and index straight into it.
     */
    private final List<JSONObject> items;

    public MeasuresAdapter(Activity context, List<JSONObject> itens) {
        super(context, R.layout.mfm_dash_cell, itens);
        this.activity = context;
        this.items = itens;
    }

    // Turns a GMT timestamp into a relative description (today, yesterday, n days/weeks/months/years)
    public String formatElapsed(String dateFormated) {
        // An empty string or the literal text "null" gives the never-seen phrase before any
        // parsing is tried.
        if (dateFormated.equals("") || dateFormated.equals("null")) {
            return activity.getString(R.string.conditionsmotors_never);
        }

        String lastConnection;
        try {
            // The timestamp is parsed as GMT, so the difference to the device clock does not
            // depend on the local zone; text that does not fit the pattern falls to the catch and
            // also reads as never.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

            Date previousDate = sdf.parse(dateFormated);
            Date currentDate = new Date(System.currentTimeMillis());

            long difference = currentDate.getTime() - previousDate.getTime();
            // toDays truncates, so 47 hours count as 1 day. Buckets are tested largest first,
            // using integer division: 400 days gives 1 and the singular year string, 800 gives "2
            // years", 45 a month, 75 "2 months", 364 "12 months", 20 "2 weeks".
            long days = TimeUnit.MILLISECONDS.toDays(difference);

            if (days > 364) {
                if (days / 365 == 1) {
                    lastConnection = activity.getString(R.string.conditionsmotors_year);
                } else {
                    lastConnection = (days / 365) + " " + activity.getString(R.string.conditionsmotors_years);
                }
            } else if (days > 30) {
                if (days / 30 == 1) {
                    lastConnection = activity.getString(R.string.conditionsmotors_month);
                } else {
                    lastConnection = (days / 30) + " " + activity.getString(R.string.conditionsmotors_months);
                }
            } else if (days > 6) {
                if (days / 7 == 1) {
                    lastConnection = activity.getString(R.string.conditionsmotors_week);
                } else {
                    lastConnection = (days / 7) + " " + activity.getString(R.string.conditionsmotors_weeks);
                }
            } else {
                // A timestamp later than the device clock gives a negative difference and is shown
                // as today, the same as zero days.
                if (days == 0) {
                    return activity.getString(R.string.conditionsmotors_today);
                } else if (days < 0) {
                    return activity.getString(R.string.conditionsmotors_today);
                } else if (days == 1) {
                    lastConnection = activity.getString(R.string.conditionsmotors_yesterday);
                } else {
                    lastConnection = days + " " + activity.getString(R.string.conditionsmotors_days);
                }
            }
        } catch (ParseException e) {
            e.printStackTrace();
            lastConnection = activity.getString(R.string.conditionsmotors_never);
        }
        return lastConnection;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final AtomicReference<View> rootView = new AtomicReference<>();
        LayoutInflater inflater = activity.getLayoutInflater();
        // All four layouts are inflated on every call and the recycled view argument is not
        // reused, so no earlier row's text or colour can carry over.
        final View cellView = inflater.inflate(R.layout.mfm_dash_cell, null, true);
        final View headerView = inflater.inflate(R.layout.conditionsmotorsheader, null, true);
        final View footerView = inflater.inflate(R.layout.measuresfooter, null, true);
        final View errorView = inflater.inflate(R.layout.cell_error, null, true);

        TextView title = cellView.findViewById(R.id.title);
        TextView value = cellView.findViewById(R.id.value);
        TextView unit = cellView.findViewById(R.id.unit);
        TextView dateConnected = cellView.findViewById(R.id.measureDate);
        TextView headerText = headerView.findViewById(R.id.text);
        TextView footerText = footerView.findViewById(R.id.textLabel);
        TextView error = errorView.findViewById(R.id.error);

        JSONObject item = items.get(position);

        try{
            String type = item.getString("type");

            if (type.equals("header")) {
                headerText.setText(item.getString("name"));
                rootView.set(headerView);
            } else if (type.equals("footer")) {
                footerText.setText("    " + item.getString("name"));
                // Footer text is indented with four leading spaces.
                rootView.set(footerText);
            } else if (type.equals("error")) {
                error.setText(item.getString("name"));
                rootView.set(errorView);
            } else {
                title.setText(item.getString("name"));
                value.setText(item.getString("measure"));
                unit.setText(item.getString("unit"));
                // isNull is also true when the key is absent, which is how rows built without a
                // measurement (no "lastConnection") end up showing never.
                if (item.isNull("lastConnection")) {
                    dateConnected.setText(activity.getString(R.string.conditionsmotors_never));
                } else {
                    dateConnected.setText(formatElapsed(item.getString("lastConnection")));
                }
                int color = 0;
                String alarm = item.getString("color");
                // Levels come from the fragment's alarmLevel as Info, Warn or Error; anything
                // else, such as the "Normal" used for rows without alarms, takes the white
                // default. The same colour is applied to both value and unit.
                if (alarm.equals("Info")) {
                    value.setTextColor(Color.parseColor("#00d464"));
                    color = Color.parseColor("#00d464");
                } else if (alarm.equals("Warn")) {
                    value.setTextColor(Color.parseColor("#ffd464"));
                    color = Color.parseColor("#ffd464");
                } else if (alarm.equals("Error")) {
                    value.setTextColor(Color.parseColor("#fb6964"));
                    color = Color.parseColor("#fb6964");
                } else {
                    value.setTextColor(Color.parseColor("#ffffff"));
                    color = Color.parseColor("#ffffff");
                }
                unit.setTextColor(color);
                rootView.set(cellView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return rootView.get();
    }
}
