/*
 * Shows each string of a list as one row: getView uses the activity's inflater to inflate a new
 * plantscell layout for the position and writes the string at that index into its text view, while
 * ArrayAdapter sizes the list from the same list passed to the superclass.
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

public class PlantAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final List<String> names;

    public PlantAdapter(@NonNull Activity activity, List<String> names) {
        super(activity, R.layout.add_schedule_cell, names);
        this.activity = activity;
        this.names = names;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // convertView is ignored, so each call inflates a new row.
        View view = inflater.inflate(R.layout.plantscell, null, true);

        TextView nameText = (TextView) view.findViewById(R.id.text);
        nameText.setText(this.names.get(position));

        return view;

    }

}
