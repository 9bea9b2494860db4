/*
 * Draws a list of option rows from parallel arrays. A row with an empty description becomes a
 * section header that shows only its title. Every other row becomes an option with a title, a
 * description and a status icon. The two selection screens in this package build a new instance on
 * every change and swap it into their ListView.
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
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;

public class OptionListAdapter extends ArrayAdapter <String>
{
    private final Activity activity;
    private final String[] titles;
    /**
     * Drawable id for each row, read only for option rows; the screens pass 0 for rows without a
     * check, so the list needs an entry at every option index.
     */
    private final List<Integer> iconResources;
    private final String[] descriptions;

    public OptionListAdapter(Activity activity, String[] titles, List<Integer> iconResource, String[] desc)
    {
        super(activity, R.layout.add_schedule_cell, titles);
        this.activity = activity;
        this.titles = titles;
        this.iconResources = iconResource;
        descriptions = desc;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup)
    {
        LayoutInflater inflater = activity.getLayoutInflater();
        View opt_cell = inflater.inflate(R.layout.instant_measure_lines_cell, null, true);
        View header= inflater.inflate(R.layout.settingsheader, null, true);
        // Only holds whichever of the two inflated views the branch below picks, so that one
        // return statement can hand it back.
        AtomicReference<View> view_return = new AtomicReference<>();

        TextView cell_text=header.findViewById(R.id.text);
        TextView header_title = opt_cell.findViewById(R.id.title);
        TextView desc = opt_cell.findViewById(R.id.desc);
        ImageView icon = opt_cell.findViewById(R.id.check);

        // The empty string is the only header marker. For example, entry 0 "" yields the header
        // view, while entry 1 "...: 0.019 s" yields the option row with the icon from
        // iconResources.get(1).
        if(!descriptions[i].equals("")){
            header_title.setText(titles[i]);
            desc.setText(descriptions[i]);
            icon.setImageResource(iconResources.get(i));
            view_return.set(opt_cell);
        }
        else{
            cell_text.setText(titles[i]);
            view_return.set(header);
        }

        return view_return.get();
    }
}
