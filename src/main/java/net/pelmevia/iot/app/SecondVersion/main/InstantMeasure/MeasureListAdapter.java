/*
 * Builds each row of a list from three parallel string lists. A row whose flag is "header" shows
 * only its title in a header layout. Any other row shows a title, a description and an icon chosen
 * by the row's position. The titles list is also passed to ArrayAdapter, so its size sets the row
 * count, and the other two lists must be at least that long.
 */
package net.pelmevia.iot.app.SecondVersion.main.InstantMeasure;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelmevia.iot.app.R;

public class MeasureListAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final List<String> titles;
    private final List<String> descriptions;
    /**
     * Per-row marker; only the exact string "header" turns a row into a header row, and any other
     * value gives a normal cell.
     */
    private final List<String> headerFlags;

    public MeasureListAdapter(Activity activity, List<String> titles, List<String> descriptions, List<String> headerFlags) {
        super(activity, R.layout.vibmeasurecell2, titles);
        this.activity = activity;
        this.titles = titles;
        this.descriptions = descriptions;
        this.headerFlags = headerFlags;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Both layouts are inflated on every call and the recycled view argument is never reused,
        // so each row costs two inflations whichever branch it takes. With a null root, inflate
        // returns the root of the inflated layout.
        LayoutInflater inflater = LayoutInflater.from(activity);
        View cell = inflater.inflate(R.layout.vibmeasurecell2, null, true);
        View header = inflater.inflate(R.layout.conditionsmotorsheader, null, true);

        TextView cell_text = (TextView) header.findViewById(R.id.text);
        if (headerFlags.get(position).equals("header")) {
            cell_text.setText(titles.get(position));
            return header;
        }

        TextView title = (TextView) cell.findViewById(R.id.title);
        TextView desc = (TextView) cell.findViewById(R.id.desc);
        ImageView icon = (ImageView) cell.findViewById(R.id.icon);

        // Icons are tied to the fixed positions 0, 2, 3, 4, 5, 7 and 8. Positions 1 and 6, and any
        // position past 8, keep whatever image the cell layout defines.
        if( position == 0 ) icon.setImageResource(R.drawable.axis_icon);
        if( position == 2 ) icon.setImageResource(R.drawable.type_icon);
        if( position == 3 ) icon.setImageResource(R.drawable.lines_icon);
        if( position == 4 ) icon.setImageResource(R.drawable.frequency_icon);
        if( position == 5 ) icon.setImageResource(R.drawable.scale_icon);
        if( position == 7 ) icon.setImageResource(R.drawable.values_icon);
        if( position == 8 ) icon.setImageResource(R.drawable.sendmail_icon);

        title.setText(titles.get(position));
        desc.setText(descriptions.get(position));
        return cell;
    }

}
