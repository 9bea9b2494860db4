/*
 * Shows parallel lists of frequencies and tolerances as rows with a text and a delete icon. Row i
 * reads frequencies.get(i) and tolerances.get(i), so both lists must keep the same length and
 * order, and a delete removes index i from both before refreshing.
 */
package net.pelmevia.iot.app.SecondVersion.Configuration;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.pelmevia.iot.app.R;

public class FrequencyAdapter extends ArrayAdapter<String> {

    private final Activity activity;

    public List<String> frequencies;
    public List<String> tolerances;


    public FrequencyAdapter(Activity activity, ArrayList<String> frequencies, List<String> tolerances) {
        // The frequencies list handed to the superclass is the same object removed from below, so
        // the row count follows each deletion.
        super(activity, R.layout.specific_frequency_cell, frequencies);

        this.activity = activity;
        this.frequencies = frequencies;
        this.tolerances = tolerances;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView= inflater.inflate(R.layout.specific_frequency_cell, null, true);

        TextView text = rowView.findViewById(R.id.text);

        ImageView deleteButton = rowView.findViewById(R.id.delete);
        deleteButton.setTag(position);

        // For example, "50" and "2" display as "50 ± 2Hz".
        text.setText(frequencies.get(position)  + " ± " + tolerances.get(position) + "Hz");

        deleteButton.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            frequencies.remove(position);
            tolerances.remove(position);
            notifyDataSetChanged();
        } });

        return rowView;
    }

}
