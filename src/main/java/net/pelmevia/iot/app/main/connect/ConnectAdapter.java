/*
 * Fills a device list with one row per entry. names, images, clockStates and serials are parallel
 * lists indexed by row position, and names is also the adapter's backing list, so it sets the row
 * count. getView decodes each hex serial with hexToBytes and uses that to choose between the plain
 * cell and the second cell, which adds a clock or sync icon and a serial number.
 */
package net.pelmevia.iot.app.main.connect;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelmevia.iot.app.R;

public class ConnectAdapter extends ArrayAdapter<String> {

    private final Activity activity;

    /**
     * These lists are public and are read on every getView call. images needs an entry for each
     * position in names, and clockStates does too when the second cell is used; serials is either
     * empty or has an entry for each position as well.
     */
    public ArrayList<String> names;
    public List<Integer> images;
    public List<String> clockStates;
    public List<String> serials;

    public ConnectAdapter(Activity activity, ArrayList<String> names, List<Integer> images, List<String> clockStates, List<String> serials) {

        super(activity, R.layout.connectcell, names);

        this.activity = activity;

        this.names = names;
        this.images = images;
        this.clockStates = clockStates;
        this.serials = serials;
    }

    /**
     * Turns each pair of hex digits into one byte, high digit first, so "1f" gives 31. A string of
     * odd length makes the last charAt call throw.
     */
    public static byte[] hexToBytes( String s ) {

        final int len = s.length();
        final byte[] data = new byte[ len / 2 ];

        for ( int i = 0; i < len; i += 2 ) {

            data[ i / 2 ] = (byte) ( ( Character.digit( s.charAt( i ), 16 ) << 4 ) + Character.digit( s.charAt( i + 1 ), 16 ) );
        }

        return data;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = activity.getLayoutInflater();

        // Both layouts are inflated on every call and the recycled view argument is not used; only
        // one of the two is returned.
        View rowView = inflater.inflate(R.layout.connectcell, null, true);
        View rowViewV2 = inflater.inflate(R.layout.connectcellv2, null, true);

        TextView text = rowView.findViewById(R.id.text);
        ImageView deviceImg = rowView.findViewById(R.id.deviceImg);
        ImageView clock = rowView.findViewById(R.id.clock);

        TextView textV2 = rowViewV2.findViewById(R.id.text);
        ImageView deviceImgV2 = rowViewV2.findViewById(R.id.deviceImg);
        ImageView clockV2 = rowViewV2.findViewById(R.id.clock);
        TextView serial = rowViewV2.findViewById(R.id.serial);

        // An empty serials list skips decoding, and every row then gets the plain cell.
        if(serials.size() != 0) {

            try {

                // Bytes 14 to 21 are read below. A serial shorter than 22 bytes, or a missing
                // entry at this position, throws and lands in the catch.
                byte[] serialHex = hexToBytes(serials.get(position));
                String serialItem = String.format("%02x%02x%02x", serialHex[14], serialHex[15], serialHex[16]);

                // devices with bytes 14-16 equal to 270606 use the cell that also shows the serial number
                if (serialItem.equals("270606")) {

                    // clockStates holds text flags: "true" shows the clock icon, "trueSync" shows
                    // the sync icon, and anything else hides the icon.
                    if (clockStates.get(position).equals("true")) {

                        clockV2.setImageResource(R.drawable.clock);
                        clockV2.setVisibility(View.VISIBLE);

                    } else if (clockStates.get(position).equals("trueSync")) {

                        clockV2.setImageResource(R.drawable.sync);
                        clockV2.setVisibility(View.VISIBLE);

                    } else {

                        clockV2.setVisibility(View.INVISIBLE);
                    }

                    textV2.setText(names.get(position));
                    deviceImgV2.setImageResource(images.get(position));

                    serialItem = String.format("%02x", serialHex[17]);

                    // When byte 17 is 0x0a, bytes 17 to 21 print as two-digit decimals; otherwise
                    // they print as hex. Bytes 10,1,2,3,4 give "1001020304" in the decimal branch
                    // and "0a01020304" in the hex branch.
                    if(serialItem.equals("0a")) {

                        serial.setText(String.format(Locale.US, "%02d%02d%02d%02d%02d", serialHex[17], serialHex[18], serialHex[19], serialHex[20], serialHex[21]));

                    } else {

                        serial.setText(String.format("%02x%02x%02x%02x%02x", serialHex[17], serialHex[18], serialHex[19], serialHex[20], serialHex[21]));
                    }

                    return rowViewV2;

                } else {

                    // The plain cell shows only the name and image, with the clock icon always
                    // hidden.
                    text.setText(names.get(position));
                    deviceImg.setImageResource(images.get(position));
                    clock.setVisibility(View.INVISIBLE);

                    return rowView;
                }

            } catch(Exception x) {

                // Any exception thrown while decoding or formatting the serial falls back to the
                // plain cell.
                text.setText(names.get(position));
                deviceImg.setImageResource(images.get(position));
                clock.setVisibility(View.INVISIBLE);

                return rowView;
            }

        } else {

            text.setText(names.get(position));
            deviceImg.setImageResource(images.get(position));
            clock.setVisibility(View.INVISIBLE);

            return rowView;
        }
    }
}
