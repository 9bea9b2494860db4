/*
 * Builds the rows of an asset list from two parallel lists: each row shows the name at its index
 * and an icon picked from the group string at the same index. Motor groups get the motor icon,
 * gearbox groups the gearbox icon, and anything else the generic machine icon.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelmevia.iot.app.R;

public class AssetCellAdapter extends ArrayAdapter<String> {
    /**
     * The activity supplies the layout inflater used for every row.
     */
    private final Activity activity;
    private final List<String> names;
    /**
     * The groups list must be at least as long as names, because getView reads both lists at the
     * same position.
     */
    private final List<String> groups;

    public AssetCellAdapter(Activity activity, List<String> names, List<String> groups) {
        super(activity, R.layout.assets_cell, names);
        this.activity = activity;
        this.names = names;
        this.groups = groups;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A fresh row is inflated on every call, and the recycled view passed in is not reused.
        View rowView = inflater.inflate(R.layout.assets_cell, null, true);

        TextView txtTitle = rowView.findViewById(R.id.text);
        txtTitle.setText(names.get(position));

        ImageView icon = (ImageView) rowView.findViewById(R.id.icon);
        // Only the exact strings "group_motor" and "group_gearbox" pick a specific icon; any other
        // group value falls through to the machine drawable.
        icon.setImageResource(groups.get(position).equals("group_motor") ? R.drawable.motor
                : groups.get(position).equals("group_gearbox") ? R.drawable.gearbox
                : R.drawable.machine);
        return rowView;
    }
}
