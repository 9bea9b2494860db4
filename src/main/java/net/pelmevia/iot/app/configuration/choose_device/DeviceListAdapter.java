/*
 * Supplies the rows of the device list shown by choose_device, drawing each title from the list it
 * is given either as a section header or as a device cell with an icon. getView picks the layout
 * and icon from the position alone, so the meaning of each index is shared with choose_device's
 * title list and click handler.
 */
package net.pelmevia.iot.app.configuration.choose_device;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.pelmevia.iot.app.R;

/**
 * Rows are chosen by position, not by content. Positions 0, 4 and 8 are section headers, and 1, 2,
 * 3, 5, 6, 7, 9 and 10 are device rows with fixed icons. This must stay in step with the order in
 * choose_device.initCellTitles.
 */
public class DeviceListAdapter extends ArrayAdapter<String> {
    /**
     * Kept for its layout inflater, which is why the constructor takes an Activity rather than any
     * Context.
     */
    private final Activity activity;
    /**
     * The same list handed to the superclass, read by position in getView.
     */
    private final List<String> deviceNames;

    public DeviceListAdapter(Activity context, List<String> names) {
        super(context, R.layout.choose_devicecell, names);
        this.activity = context;
        this.deviceNames = names;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            LayoutInflater inflater = activity.getLayoutInflater();
            // A new row and header are inflated on every call and only one of them is returned.
            // The recycled view passed in is not reused, so a row never shows leftover content
            // from another position.
            View row = inflater.inflate(R.layout.choose_devicecell, null, true);
            View viewHeader = inflater.inflate(R.layout.device_header, null, true);
            inflater.inflate(R.layout.device_footer, null, true);
            View selectedView = null;

            ImageView icon = row.findViewById(R.id.deviceImgChoose);

            // For example, position 4 becomes a header holding the title at index 4, while
            // position 7 becomes a device row with the second-generation icon and the title at
            // index 7.
            if(position == 0 || position == 4 || position == 8){
                TextView txtTitle = viewHeader.findViewById(R.id.text);
                txtTitle.setText(deviceNames.get(position));
                selectedView = viewHeader;

            }
            else if(position == 1 || position == 6) {
                // Positions 1 and 6 share this icon, as do 5 and 7, and 9 and 10; only 2 and 3
                // have icons of their own.
                icon.setImageResource(R.drawable.sensoractivate);
                TextView txtTitle = row.findViewById(R.id.deviceNameLabel);
                txtTitle.setText(deviceNames.get(position));
                selectedView = row;
            }
            else if(position == 2) {
                icon.setImageResource(R.drawable.motorscan);
                TextView txtTitle = row.findViewById(R.id.deviceNameLabel);
                txtTitle.setText(deviceNames.get(position));
                selectedView = row;
            }
            else if(position == 3) {
                icon.setImageResource(R.drawable.replace_sensor);
                TextView txtTitle = row.findViewById(R.id.deviceNameLabel);
                txtTitle.setText(deviceNames.get(position));
                selectedView = row;
            }

            else if(position == 5 || position == 7) {
                icon.setImageResource(R.drawable.sensor_second_gen);
                TextView txtTitle = row.findViewById(R.id.deviceNameLabel);
                txtTitle.setText(deviceNames.get(position));
                selectedView = row;
            }
            else if(position == 9 || position == 10) {
                icon.setImageResource(R.drawable.gateway);
                TextView txtTitle = row.findViewById(R.id.deviceNameLabel);
                txtTitle.setText(deviceNames.get(position));
                selectedView = row;
            }
            // For any position outside 0 to 10, selectedView stays null and null is returned.
            return selectedView;
        } catch (Exception e) {
            // An inflation or lookup error, such as a list shorter than the position asks for, is
            // printed and the method returns null.
            e.printStackTrace();
        }
        return null;
    }
}
