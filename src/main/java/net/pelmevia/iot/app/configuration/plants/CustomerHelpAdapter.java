/*
 * Turns two parallel string lists into list rows: the constructor keeps both lists and hands the
 * names list to ArrayAdapter, and getView inflates a new customer_help_cell for each position,
 * putting that position's name in its title view and its description in its desc view.
 */
package net.pelmevia.iot.app.configuration.plants;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import net.pelmevia.iot.app.R;

public class CustomerHelpAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final List<String> names;
    private final List<String> descriptions;

    public CustomerHelpAdapter(@NonNull Activity activity, List<String> names, List<String> description) {
        // The row count comes from names alone, so descriptions needs at least as many entries, or
        // get throws IndexOutOfBoundsException for the extra rows.
        super(activity, R.layout.dashboardcell, names);
        this.activity = activity;
        this.names = names;
        this.descriptions = description;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(activity);
        // convertView is never reused, so every call builds a fresh row.
        View view = inflater.inflate(R.layout.customer_help_cell, null, true);

        TextView nameText = (TextView) view.findViewById(R.id.title);

        nameText.setText(this.names.get(position));
        TextView descriptionText = (TextView) view.findViewById(R.id.desc);

        descriptionText.setText(this.descriptions.get(position));
        return view;

    }
}
