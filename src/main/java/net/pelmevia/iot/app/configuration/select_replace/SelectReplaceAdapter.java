/*
 * Renders labels with a distinct first and last row: position 0 shows its label in the
 * device_header layout, the last position in device_footer, and every other position in
 * select_replacecell. All three layouts are inflated on each call and only the chosen one is
 * returned.
 */
package net.pelmevia.iot.app.configuration.select_replace;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;

public class SelectReplaceAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final List<String> names;

    public SelectReplaceAdapter(@NonNull Activity activity, List<String> names) {
        super(activity, R.layout.select_replacecell, names);
        this.activity = activity;
        this.names = names;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            View cell = inflater.inflate(R.layout.select_replacecell, null, true);
            View header = inflater.inflate(R.layout.device_header, null, true);
            View footer = inflater.inflate(R.layout.device_footer, null, true);

            AtomicReference<View> view = new AtomicReference<>();
            // Position 0 is tested first, so a one-item list shows only the header; with two
            // items, position 1 is the footer and no middle cell appears.
            if (position == 0) {
                TextView headerText = (TextView) header.findViewById(R.id.text);
                headerText.setText(this.names.get(position));
                view.set(header);
            } else if (position == names.size() - 1) {
                // The footer's label sits in the view with id textLabel, while header and cell
                // both use text.
                TextView footerText = (TextView) footer.findViewById(R.id.textLabel);
                footerText.setText(this.names.get(position));
                view.set(footer);
            } else {
                TextView nameText = (TextView) cell.findViewById(R.id.text);
                nameText.setText(this.names.get(position));
                view.set(cell);
            }
            return view.get();
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

}
