/*
 * Builds one list row per JSON object, choosing the layout from its "type" field: header, footer,
 * error, a measurement cell ("cell" or "cell2") with name, value and unit, or an image cell
 * showing a battery icon. Each getView call inflates every candidate layout, fills the one the
 * type selects and returns it. An unknown type, or any exception while reading fields, falls back
 * to the error layout. Measurement text colours come from an optional "color" status field.
 */
package net.pelmevia.iot.app.SecondVersion.main.cells;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.pelmevia.iot.app.R;

import org.json.JSONObject;

public class CellAdapter extends ArrayAdapter<JSONObject> {
    private final Activity activity;
    /**
     * getView reads each row's JSON from this list by position.
     */
    private final List<JSONObject> items;
    public CellAdapter(Activity activity, List<JSONObject> items) {
        super(activity, R.layout.mfm_dash_cell, items);
        this.activity = activity;
        this.items = items;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // All five layouts are inflated on every call and the passed-in view is not reused, so
        // each row gets fresh views.
        LayoutInflater inflater = activity.getLayoutInflater();
        View rowView_header = inflater.inflate(R.layout.conditionsmotorsheader, null, true);
        View rowView_footer = inflater.inflate(R.layout.measuresfooter, null, true);
        View rowView = inflater.inflate(R.layout.dashboardcell, null, true);
        View rowView_image = inflater.inflate(R.layout.dashboardcell_image, null, true);
        View rowView_error = inflater.inflate(R.layout.cell_error, null, true);
        // Holds the view a type branch picks; it stays null when no branch matches or a read
        // throws before a set call.
        AtomicReference<View> observedView = new AtomicReference<>();

        TextView value = rowView.findViewById(R.id.value);
        TextView unit = rowView.findViewById(R.id.unit);
        TextView title = rowView.findViewById(R.id.title);
        TextView titleimage = rowView_image.findViewById(R.id.title);
        ImageView image = rowView_image.findViewById(R.id.icon);
        TextView header = rowView_header.findViewById(R.id.text);
        TextView footer = rowView_footer.findViewById(R.id.textLabel);
        TextView error = rowView_error.findViewById(R.id.error);
        JSONObject data = items.get(position);
        try{
            // getString throws if "type" is missing, which jumps to the catch with nothing chosen.
            String type = data.getString("type");
            if(type.equals("header")){
                header.setText(data.getString("name"));
                observedView.set(rowView_header);
            }else if (type.equals("footer")){
                footer.setText("    "+data.getString("name"));
                observedView.set(footer);
            }else if(type.equals("error")){
                error.setText(data.getString("name"));
                observedView.set(rowView_error);
            }else if(type.equals("cell2") ||type.equals("cell")){
                title.setText(data.getString("name"));
                value.setText(data.getString("measure"));
                unit.setText(data.getString("unit"));
                int color;
                // isNull is true for a missing key as well as JSON null, so both give white.
                if(data.isNull("color")){
                    value.setTextColor(Color.parseColor("#ffffff"));
                    color = Color.parseColor("#ffffff");
                }else {
                    String status = data.getString("color");
                    // "Info" gives #00d464, "Warn" #ffd464, "Error" #fb6964 and anything else
                    // white; e.g. "Warn" paints both value and unit #ffd464.
                    if (status.equals("Info")) {
                        value.setTextColor(Color.parseColor("#00d464"));
                        color = Color.parseColor("#00d464");
                    } else if (status.equals("Warn")) {
                        value.setTextColor(Color.parseColor("#ffd464"));
                        color = Color.parseColor("#ffd464");
                    } else if (status.equals("Error")) {
                        value.setTextColor(Color.parseColor("#fb6964"));
                        color = Color.parseColor("#fb6964");
                    } else {
                        value.setTextColor(Color.parseColor("#ffffff"));
                        color = Color.parseColor("#ffffff");
                    }
                }
                // unit takes the same colour chosen above for value.
                unit.setTextColor(color);
                observedView.set(rowView);
            }else if(type.equals("cellImage")){
                titleimage.setText(data.getString("name"));
                String measure = data.getString("measure");
                // measure "0", "1" and "2" select greenbattery, yellowbattery and redbattery; any
                // other value makes the icon INVISIBLE, keeping its space while the title still
                // shows.
                if(measure.equals("0")){
                    image.setImageResource(R.drawable.greenbattery);
                }else if (measure.equals("1")){
                    image.setImageResource(R.drawable.yellowbattery);
                }else if(measure.equals("2")){
                    image.setImageResource(R.drawable.redbattery);
                }else{
                    image.setVisibility(View.INVISIBLE);
                }
                observedView.set(rowView_image);
            }

        }catch (Exception e){
            // Any failure, such as a "cell" without "unit", is printed and the partly filled views
            // are discarded.
            e.printStackTrace();
        }

        // The error layout is the fallback, e.g. for type "chart", so the result is never null;
        // its text is set here only when the error branch ran.
        return observedView.get() != null ? observedView.get() : rowView_error;
    }
}
