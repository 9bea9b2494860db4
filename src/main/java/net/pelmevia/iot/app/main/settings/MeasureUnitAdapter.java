/*
 * Shows a short choice list in which row 0 is a section header and each later row is a text cell.
 * Each text cell gets an image taken from a parallel options list at the same position. A caller
 * marks the chosen row by putting a nonzero image id at its index and 0 at the others, then
 * installs a new adapter.
 */
package net.pelmevia.iot.app.main.settings;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;

public class MeasureUnitAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final String[] titles;
    private final List<Integer> options;

    /**
     * options must hold at least as many entries as titles, because getView reads it at every
     * non-header position; the layout passed to the base class is not the one getView inflates.
     */
    public MeasureUnitAdapter(Activity activity, String[] titles, List<Integer> options) {
        super(activity, R.layout.add_schedule_cell, titles);
        this.activity = activity;
        this.titles = titles;
        this.options = options;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View cell = inflater.inflate(R.layout.measureunits_cell, null, true);
        View header = inflater.inflate(R.layout.settingsheader, null, true);

        final AtomicReference<View> item = new AtomicReference<View>();

        final TextView headerText = (TextView) header.findViewById(R.id.text);
        final TextView textItem = (TextView) cell.findViewById(R.id.text);

        final ImageView check = (ImageView) cell.findViewById(R.id.check);

        if(position == 0) {
            headerText.setText(titles[position]);
            item.set(header);
        } else {
            textItem.setText(titles[position]);
            check.setImageResource(this.options.get(position));
            item.set(cell);
        }

        return item.get();
    }

}
