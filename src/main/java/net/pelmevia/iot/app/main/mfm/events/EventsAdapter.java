/*
 * Renders the rows built by EventsFragment, choosing a header, footer or event-cell layout from
 * each item's "type". Event cells show the state, the description and an icon picked from "color".
 * They also show the age of "createdAt" as relative text from formatElapsed, counted in whole
 * days.
 */
package net.pelmevia.iot.app.main.mfm.events;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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

public class EventsAdapter extends ArrayAdapter<JSONObject> {

    private final Activity activity;
    /**
     * The same list passed to the superclass; getView reads its row by position.
     */
    private final List<JSONObject> items;

    public EventsAdapter(Activity activity, List<JSONObject> items) {
        super(activity, R.layout.mfm_events_cell, items);
        this.activity = activity;
        this.items = items;
    }

    /**
     * Converts a yyyy-MM-dd'T'HH:mm:ss timestamp, read as GMT, into text based on whole elapsed
     * days. Empty, "null" or unparsable input gives the never text.
     */
    public String formatElapsed(String aStarted) {
        String elapsed;

        if (aStarted.equals("") || aStarted.equals("null"))
            return activity.getString(R.string.conditionsmotors_never);


        try {


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));
            Date startedDate = sdf.parse(aStarted);
            Date currentDate = new Date(System.currentTimeMillis());



            // toDays truncates, so 23 hours count as 0 days, and a future timestamp gives a
            // negative count; both show as today.
            long interval = (TimeUnit.MILLISECONDS.toDays(currentDate.getTime() - startedDate.getTime()));


            // Years start at 365 days: 400 days gives the single-year text and 800 gives "2" with
            // the years text. 364 days falls through to months as 364 / 30 = 12.
            if (interval > 364) {
                long years = interval / 365;
                if (years == 1)
                    elapsed = activity.getString(R.string.conditionsmotors_year);
                else
                    elapsed = (interval / 365) + " " + this.activity.getString(R.string.conditionsmotors_years);
            } else if (interval > 30) {
                // 31 to 59 days give the single-month text. 30 days is not over 30, so it goes to
                // weeks as 30 / 7 = 4.
                long months = interval / 30;
                if (months == 1)
                    elapsed = activity.getString(R.string.conditionsmotors_month);
                else
                    elapsed = (interval / 30) + " " + this.activity.getString(R.string.conditionsmotors_months);
            } else {

                // 7 to 13 days are one week; 1 day is yesterday, and 2 to 6 days print the count
                // with the days text.
                if (interval > 6) {
                    long weeks = interval / 7;
                    if (weeks == 1)
                        elapsed = activity.getString(R.string.conditionsmotors_week);
                    else
                        elapsed = (weeks) + " " + this.activity.getString(R.string.conditionsmotors_weeks);
                } else {
                    if (interval == 0) {
                        elapsed = activity.getString(R.string.conditionsmotors_today);
                    } else if (interval < 0) {
                        elapsed = activity.getString(R.string.conditionsmotors_today);
                    } else if (interval == 1) {
                        elapsed = activity.getString(R.string.conditionsmotors_yesterday);
                    } else
                        elapsed = interval + " " + this.activity.getString(R.string.conditionsmotors_days);
                }


            }


        } catch (ParseException e) {
            e.printStackTrace();
            elapsed = activity.getString(R.string.conditionsmotors_never);
        }

        return elapsed;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater layoutInflater = activity.getLayoutInflater();

        // Each call inflates all three layouts anew and returns one of them; the view argument is
        // not read.
        View rowView = layoutInflater.inflate(R.layout.mfm_events_cell, null, true),
                rowView2 = layoutInflater.inflate(R.layout.conditionsmotorsheader, null, true),
                rowView3 = layoutInflater.inflate(R.layout.measuresfooter, null, true);

        // Holds the row to return. It falls back to the event cell when "type" or another field
        // can't be read.
        AtomicReference<View> v = new AtomicReference<>();

        TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
        ImageView deviceImg = (ImageView) rowView.findViewById(R.id.deviceImg);
        TextView textTime = (TextView) rowView.findViewById(R.id.textTime);
        TextView textDescription = (TextView) rowView.findViewById(R.id.textDescription);
        TextView headerText = (TextView) rowView2.findViewById(R.id.text);
        TextView footerText = (TextView) rowView3.findViewById(R.id.textLabel);


        JSONObject item = items.get(position);

        try {
            String type = item.getString("type");

            // Headers return the conditionsmotorsheader row. Footers return the label view itself,
            // with the name indented by four spaces.
            if (type.equals("header")) {
                headerText.setText(item.getString("name"));
                v.set(rowView2);
            } else if (type.equals("footer")) {

                footerText.setText("    " + item.getString("name"));
                v.set(footerText);
            } else {
                txtTitle.setText(item.getString("state"));
                textDescription.setText(item.getString("description"));
                // An explicit JSON null in createdAt shows the never text without calling
                // formatElapsed.
                textTime.setText((item.isNull("createdAt")) ? activity.getString(R.string.conditionsmotors_never) : formatElapsed(item.getString("createdAt")));

                // info, error and critical map to green, yellow and red icons; any other value
                // keeps the layout's default image.
                String color = item.getString("color");
                if(color.equals("info")){
                    deviceImg.setImageResource(R.drawable.green);
                }if(color.equals("error")){
                    deviceImg.setImageResource(R.drawable.yellow);
                }if(color.equals("critical")){
                    deviceImg.setImageResource(R.drawable.red);
                }

                v.set(rowView);
            }

        } catch (Exception e) {
            e.printStackTrace();
            v.set(rowView);
        }

        return v.get();
    }


}
