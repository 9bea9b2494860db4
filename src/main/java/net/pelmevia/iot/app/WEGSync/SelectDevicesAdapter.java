/*
 * Supplies the list rows for a device-selection screen. Each row shows a name and an image from
 * parallel lists and a serial decoded from the matching hex payload, or it is blanked when that
 * payload does not decode to the expected bytes. Taps reach markPosition, which records positions
 * first in a selected list and then in a confirmed list. getView reads both lists to pick each
 * row's background; for a confirmed row it clears the last marked position from both lists, so a
 * second tap on a row turns its highlight off again. names, images and hexPayloads are read by the
 * same index.
 */
package net.pelmevia.iot.app.WEGSync;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.pelmevia.iot.app.R;

public class SelectDevicesAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    public ArrayList<String> names;
    public java.util.List<Integer> images;
    /**
     * Last position passed to markPosition, or -1 until the first tap; when getView clears a
     * confirmed mark it uses this value, not the row being drawn.
     */
    private int selectedPosition;
    public List<String> hexPayloads;
    private List<Integer> selectedPositions;
    private List<Integer> confirmedPositions;

    public SelectDevicesAdapter(Activity context, ArrayList<String> names,java.util.List<Integer> images,List<String> hexPayloads) {
        super(context, R.layout.select_devices_cell, names);
        this.activity = context;
        this.names = names;
        this.images = images;
        this.selectedPosition = -1;
        this.hexPayloads = hexPayloads;
        this.selectedPositions = new ArrayList<>();
        this.confirmedPositions = new ArrayList<>();
    }

    /**
     * Turns each pair of hex characters into one byte, high digit first, e.g. "1aFF" gives {0x1a,
     * (byte)0xff}; an odd-length string throws when the last pair is read.
     */
    public static byte[] hexToBytes(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    private class ViewHolder {
        RelativeLayout layout;
        TextView text, serial;
        ImageView image;

    }

    private boolean isSelected(int pos){
        Boolean selected = false;
        for(int position : selectedPositions){
            if(position == pos)
                selected = true;
        }

        return selected;
    }

    private boolean isConfirmed(int pos){
        Boolean confirmed = false;
        for(int position : confirmedPositions){
            if(position == pos)
                confirmed = true;
        }

        return confirmed;
    }

    /**
     * The first tap on a position adds it to selectedPositions; a tap on an already selected
     * position adds it to confirmedPositions instead. notifyDataSetChanged then redraws the rows
     * and getView resolves the confirmed state. Example: tapping row 3 twice gives selected [3],
     * then confirmed [3], after which the redraw removes 3 from both lists.
     */
    public void markPosition(int position){
        selectedPosition = position;

        //If it is not selected yet, mark as selected, else mark as confirmed
        if(!isSelected(selectedPosition)){
            selectedPositions.add(selectedPosition);
        }else{
            confirmedPositions.add(selectedPosition);
        }
        notifyDataSetChanged();

    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View rowView = view;
        LayoutInflater inflater = activity.getLayoutInflater();

        if (view == null) {
            rowView = inflater.inflate(R.layout.select_devices_cell, null, true);
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.layout = (RelativeLayout) rowView.findViewById(R.id.syncLayout);
            viewHolder.text = (TextView) rowView.findViewById(R.id.text);
            viewHolder.image = (ImageView) rowView.findViewById(R.id.deviceImg);
            viewHolder.serial = (TextView) rowView.findViewById(R.id.serial);
            rowView.setTag(viewHolder);
        }

        // fill data
        ViewHolder holder = (ViewHolder) rowView.getTag();


        // A confirmed row is drawn unhighlighted, and clearing the mark from both lists lets the
        // next tap start the select cycle over.
        if(isConfirmed(position)){
            // Remove the last marked position from both lists
            for(int i = 0; i < selectedPositions.size(); i++)
                if(selectedPositions.get(i) == selectedPosition)
                    selectedPositions.remove(i);

            for(int i = 0; i < confirmedPositions.size(); i++)
                if(confirmedPositions.get(i) == selectedPosition)
                    confirmedPositions.remove(i);

            holder.layout.setBackgroundColor(rowView.getResources().getColor(R.color.background));
        }else{
            if(isSelected(position)){
                holder.layout.setBackgroundColor(rowView.getResources().getColor(R.color.weg));
            }else{
                holder.layout.setBackgroundColor(rowView.getResources().getColor(R.color.background));
            }
        }

        try{
            // Bytes 14 to 16, printed as lowercase hex, must equal the code below for the row to
            // show data, and bytes 17 to 21 form the serial. A payload shorter than 22 bytes or a
            // missing list index throws; the exception is caught and control falls through to the
            // blank row.
            byte[] data = hexToBytes(hexPayloads.get(position));

            String nmcodes = String.format("%02x%02x%02x", data[14], data[15], data[16]);
            if (nmcodes.equals("270606")) {
                holder.text.setText(names.get(position));
                holder.image.setImageResource(images.get(position));
                String serial = String.format("%02x%02x%02x%02x%02x", data[17], data[18], data[19], data[20], data[21]);
                holder.serial.setText(serial);
                return rowView;
            }


        }catch(Exception e){
            e.printStackTrace();
        }


        // Reached when the code check fails or decoding threw; a recycled row's old text and image
        // are cleared so data from another position does not stay visible.
        holder.text.setText("");
        holder.serial.setText("");
        holder.image.setImageDrawable(null);
        return rowView;
    }
}
