/*
 * Builds each row of an options list from its position alone: position 0 is a header row, later
 * positions are icon-and-label rows, and position 2 can instead be a footer row. The device model
 * passed in picks the row set: "MCS006" covers positions 0 to 4, and any other model covers 0 to
 * 6. Some rows read the shared JSON held by the application object for badge counts, the mode and
 * the admin check, while cellMode and gatewayState choose between label variants. Each call
 * inflates fresh views, and the view passed in for recycling is not used.
 */
package net.pelmevia.iot.app.main.tab.more;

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
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string list given to ArrayAdapter only sets how many rows there are; getView never reads the
 * strings themselves.
 */
public class MoreCellAdapter extends ArrayAdapter<String> {
    private final Activity activity;
    /**
     * Checked against 0, 1 and 2 to pick the labels at positions 1 and 5 for the MCS001 model.
     */
    private int cellMode;
    /**
     * The string "1" selects the turn-off-gateway label, and any other value selects the turn-on
     * label.
     */
    private String gatewayState;
    String deviceModel;
    /**
     * Assigned from the activity's Application inside getView just before the shared JSON is read.
     */
    global_variables globals;

    /**
     * The constructor only stores its arguments. deviceModel must not be null because getView
     * calls equals on it, and the same holds for gatewayState whenever a non-MCS006 row 1 is
     * shown.
     */
    public MoreCellAdapter(Activity context,
                           List<String> description,  int cellMode, String gatewayState, String deviceModel) {
        super(context, R.layout.morecell, description);

        this.activity = context;
        this.cellMode = cellMode;
        this.gatewayState = gatewayState;
        this.deviceModel = deviceModel;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View item = inflater.inflate(R.layout.morecell, null, true);
        View header = inflater.inflate(R.layout.settingsheader, null, true);
        View footer = inflater.inflate(R.layout.device_footer, null, true);

        // Holds whichever of the three inflated views is chosen. If no branch matches the
        // position, it stays empty and getView returns null.
        AtomicReference<View> result = new AtomicReference<>();

        TextView textView = (TextView) item.findViewById(R.id.text);
        ImageView imageView = (ImageView) item.findViewById(R.id.deviceImg);
        TextView textmTV = (TextView) item.findViewById(R.id.item_counter);
        TextView headerText = (TextView) header.findViewById(R.id.text);

        // This is an exact string match, so every other model string takes the seven-row branch.
        if (deviceModel.equals("MCS006")){
            if (position == 0) {
                //setSubtitle
                headerText.setText(R.string.morecell_options);
                result.set(header);
            }

            if (position == 1) {
                //setInstant measurement

                    textView.setText(R.string.instant_measurement);

                imageView.setImageResource(R.drawable.new_measure);
                textmTV.setVisibility(View.INVISIBLE);

                result.set(item);

            }

            if (position == 2) {
                //set Edit Motor data
                textView.setText(R.string.morecell_edit_motordata);
                imageView.setImageResource(R.drawable.edit_motor);
                textmTV.setVisibility(View.INVISIBLE);

                result.set(item);

            }

            if (position == 3) {
                //set Firmware Update
                textView.setText(R.string.morecell_updatefirmware);
                imageView.setImageResource(R.drawable.update);
                globals = ((global_variables) activity.getApplication());
                JSONObject json = globals.getJsonData();
                String mustUpdateFw = "no";
                // If the key is absent, getString throws, mustUpdateFw keeps its default "no" and
                // the badge stays hidden.
                try {
                    mustUpdateFw = json.getString("mustUpdateFw");
                    System.out.println("morecell " + mustUpdateFw);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any value other than "no", for example "yes", shows a fixed badge of "1" rather
                // than a count.
                if (mustUpdateFw.equals("no")) {
                    textmTV.setVisibility(View.INVISIBLE);
                }else{
                    textmTV.setText("1");
                }
                result.set(item);
            }

            if (position == 4) {
                //set Reset sensor
                textView.setText(R.string.morecell_resetsensor);
                imageView.setImageResource(R.drawable.reset);
                textmTV.setVisibility(View.INVISIBLE);
                result.set(item);
            }
        }else{
            if (position == 0) {
                //setSubtitle
                headerText.setText(R.string.morecell_options);
                result.set(header);
            }

            if (position == 1) {
                //set schedule or gateway

                if (deviceModel.equals("MCS001")) {
                    // For MCS001, cellMode 0, 1 or 2 shows the schedule row. Any other mode, such
                    // as 3, shows the gateway toggle instead.
                    if (cellMode == 0 || cellMode == 1 || cellMode == 2) {
                        textView.setText(R.string.morecell_schedule);
                        imageView.setImageResource(R.drawable.schedule);
                    }else{
                        // When gatewayState is "1", the row offers to turn the gateway off;
                        // otherwise it offers to turn it on.
                        if (gatewayState.equals("1"))
                            textView.setText(R.string.morecell_gateway_off);
                        else
                            textView.setText(R.string.morecell_gateway_on);

                        imageView.setImageResource(R.drawable.gateway);

                    }
                }else{
                    if (gatewayState.equals("1"))
                        textView.setText(R.string.morecell_gateway_off);
                    else
                        textView.setText(R.string.morecell_gateway_on);

                    imageView.setImageResource(R.drawable.gateway);
                }
                textmTV.setVisibility(View.INVISIBLE);

                result.set(item);

            }

            if (position == 2) {
                //set update location
                try{
                    globals = ((global_variables) activity.getApplication());
                    String mode = globals.getJsonData().getString("mode");

                    // Mode "1" replaces the location row with the footer, which carries the
                    // turn-off-gateway label.
                    if (mode.equals("1")){

                    TextView textLabel = footer.findViewById(R.id.textLabel);
                    textLabel.setText(R.string.morecell_turn_off_gateway);

                    result.set(footer);

                    }else{
                        textView.setText(R.string.morecell_updatelocation);
                        imageView.setImageResource(R.drawable.locationicon);
                        textmTV.setVisibility(View.INVISIBLE);
                        result.set(item);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    TextView textLabel = footer.findViewById(R.id.textLabel);
                    textLabel.setText(R.string.morecell_turn_off_gateway);

                    result.set(footer);
                }
            }

            if (position == 3) {
                //set Firmware Update
                globals = ((global_variables) activity.getApplication());
                // Admin users see the beta upgrade label and everyone else sees the normal update
                // label. Both use the same icon and badge.
                if(globals.isAdminUser(activity)){
                    textView.setText(R.string.morecell_upgradetitle_beta);
                }else{
                    textView.setText(R.string.morecell_updatefirmware);
                }

                imageView.setImageResource(R.drawable.update);
                JSONObject json = globals.getJsonData();
                int numberFw = 0;
                try {
                    // The count is stored as a string under "numberFw". A missing key leaves 0 and
                    // hides the badge, while "3" shows a badge of "3".
                    numberFw = Integer.parseInt(json.getString("numberFw"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Only exactly zero hides the badge; any other parsed value is shown as text.
                if (numberFw==0) {
                    textmTV.setVisibility(View.INVISIBLE);
                }else{
                    textmTV.setText(String.valueOf(numberFw));
                }
                result.set(item);
            }

            if (position == 4) {
                //set Edit Motor data
                if (deviceModel.equals("MCS001"))
                    textView.setText(R.string.morecell_edit_motordata);
                else
                    textView.setText(R.string.morecell_edit);
                // Both label variants share the edit_motor icon. MCS001 gets the motor-data
                // wording and other models get the generic edit wording.
                imageView.setImageResource(R.drawable.edit_motor);
                textmTV.setVisibility(View.INVISIBLE);

                result.set(item);

            }

            if (position == 5) {
                //set adjust sensores

                if (deviceModel.equals("MCS001")) {
                    // With MCS001 and cellMode 0 or 1, this row shows reset, so reset appears at
                    // both positions 5 and 6. Other modes and models show adjust.
                    if (cellMode == 0 || cellMode == 1) {
                        textView.setText(R.string.morecell_resetsensor);
                        imageView.setImageResource(R.drawable.reset);
                    }else{
                        textView.setText(R.string.morecell_adjust);
                        imageView.setImageResource(R.drawable.adjusticon);
                    }
                }else{
                    textView.setText(R.string.morecell_adjust);
                    imageView.setImageResource(R.drawable.adjusticon);
                }
                textmTV.setVisibility(View.INVISIBLE);

                result.set(item);

            }

            if (position == 6) {
                //set Reset sensor
                textView.setText(R.string.morecell_resetsensor);
                imageView.setImageResource(R.drawable.reset);
                textmTV.setVisibility(View.INVISIBLE);
                result.set(item);
            }
        }

        return result.get();
    }
}
