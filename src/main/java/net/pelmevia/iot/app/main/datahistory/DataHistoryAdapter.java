/*
 * Shows a list whose first row is a header with the given text, while every other row shows the
 * title and description at its position. titles is also the adapter's backing list, so it sets the
 * row count, and its entry at index 0 is never displayed.
 */
package net.pelmevia.iot.app.main.datahistory;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;

public class DataHistoryAdapter extends ArrayAdapter<String> {

    private final Activity activity;

    private final List<String> titles;
    private final List<String> descriptions;
    private final String header;

    public DataHistoryAdapter(Activity activity, List<String> titles, List<String> descriptions, String header) {

        super(activity, R.layout.datahistorycell, titles);

        this.activity = activity;

        this.titles = titles;
        this.descriptions = descriptions;
        this.header = header;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView = inflater.inflate(R.layout.datahistorycell, null, true);
        // Both layouts are inflated on every call; the AtomicReference only carries whichever one
        // the branch below picks.
        View headerView = inflater.inflate(R.layout.settingsheader, null, true);

        AtomicReference<View> chosenView = new AtomicReference<>();

        TextView titleText = rowView.findViewById(R.id.title);
        TextView descText = rowView.findViewById(R.id.desc);
        TextView headerTitle = headerView.findViewById(R.id.text);

        // the first row shows the header instead of a data entry
        if (position == 0) {

            headerTitle.setText(header);
            chosenView.set(headerView);

        } else {

            titleText.setText(titles.get(position));
            // descriptions must be at least as long as titles, or this call throws
            // IndexOutOfBoundsException for the last rows.
            descText.setText(descriptions.get(position));

            chosenView.set(rowView);
        }

        return chosenView.get();
    }
}
