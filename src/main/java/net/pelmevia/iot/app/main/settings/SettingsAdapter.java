/*
 * Builds the rows of the settings screen from a fixed table of positions rather than from the list
 * contents. Positions 0, 2, 6, 11 and 14 are blank section headers, 15 is a red logout row and 16
 * is a footer showing the app version. The remaining positions are icon cells with a title.
 * Position 1 also counts the measures saved in the local store and shows that number as a badge.
 */
package net.pelmevia.iot.app.main.settings;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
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
import net.pelmevia.iot.app.libraries.database.MeasureStore;

public class SettingsAdapter extends ArrayAdapter<String> {

    private final Activity activity;

    /**
     * The item strings are never displayed; only their count matters, since the base adapter uses
     * the list size to decide how many positions are requested, so reaching position 17 takes 18
     * entries.
     */
    public SettingsAdapter(Activity activity, List<String> items) {
        super(activity, R.layout.settingscell, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View cell = inflater.inflate(R.layout.settingscell, null, true);
        View header = inflater.inflate(R.layout.settingsheader, null, true);
        View settingsCellLogout = inflater.inflate(R.layout.settingscelllogout, null, true);
        View settingsCellLogoutLocation = inflater.inflate(R.layout.measuresfooter, null,true);


        final AtomicReference<View> item = new AtomicReference<View>();

        final TextView title = (TextView) cell.findViewById(R.id.text);
        final ImageView icon = (ImageView) cell.findViewById(R.id.deviceImg);
        final TextView counter = (TextView) cell.findViewById(R.id.item_counter);
        final TextView titleLogout = (TextView) settingsCellLogout.findViewById(R.id.text);
        final TextView headerTitle = (TextView) header.findViewById(R.id.text);
        final TextView footerTitle = (TextView) settingsCellLogoutLocation.findViewById(R.id.textLabel);
        // Section headers get empty text, so they only separate the groups of rows.
        if(position == 0) {
            headerTitle.setText("");
            item.set(header);
        }
        if(position == 1) {

            title.setText(R.string.settingscell_measures);
            icon.setImageResource(R.drawable.measures);
            // Queries the store each time this row is drawn, only to count its rows; the cursor is
            // closed before the count is used.
            MeasureStore measureStore = new MeasureStore(activity);
            Cursor savedMeasures = measureStore.getAllMeasures();
            int quantity = savedMeasures.getCount();
            savedMeasures.close();
            if(quantity == 0) {
                // INVISIBLE hides the badge but keeps its layout space.
                counter.setVisibility(View.INVISIBLE);
            } else {
                counter.setText(String.valueOf(quantity));
            }
            item.set(cell);
        }
        if (position == 2) {
            //Notifications Header
            headerTitle.setText("");
            item.set(header);

        }
        if (position == 3) {
            //Notifications
            title.setText(R.string.settingscell_notifications);
            icon.setImageResource(R.drawable.notify);
            // Rows that carry no count hide the badge that the shared cell layout contains.
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if (position == 4) {
            //Measure Units
            title.setText(R.string.settingscell_measureunits);
            icon.setImageResource(R.drawable.measureunits);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if (position == 5) {
            //Power Device
            title.setText(R.string.settingscell_powerdevice);
            icon.setImageResource(R.drawable.powersensor);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if (position == 6) {
            //Help Header
            headerTitle.setText("");
            item.set(header);

        }
        if (position == 7) {
            //User Manual
            title.setText(R.string.settingscell_manual);
            icon.setImageResource(R.drawable.manual);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if (position == 8) {
            //FAQ
            title.setText(R.string.settingscell_faq);
            icon.setImageResource(R.drawable.faq);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if(position == 9) {
            //Service Location
            title.setText(R.string.settingscell_service_location);
            icon.setImageResource(R.drawable.servicelocation);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if (position == 10) {
            //Report Problem
            title.setText(R.string.settingscell_report_problem);
            icon.setImageResource(R.drawable.bug);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if(position == 11) {
            //Privacy Policy Header
            headerTitle.setText("");
            item.set(header);
        }
        if (position == 12) {
            //Privacy Policy
            title.setText(R.string.settingscell_privacy);
            icon.setImageResource(R.drawable.privacy);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if (position == 13) {
            //Terms
            title.setText(R.string.settingscell_terms);
            icon.setImageResource(R.drawable.terms);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        if(position == 14) {
            headerTitle.setText("");
            item.set(header);
        }
        if (position == 15) {
            //Logout
            titleLogout.setText(R.string.settingscell_logout);
            // The logout row uses its own layout, and its text is drawn in red.
            titleLogout.setTextColor(Color.RED);
            item.set(settingsCellLogout);
        }

        if(position == 16) {

            PackageInfo pInfo = null;
            try {

                // Looks up this package's installed versionName and shows it after the version
                // label and a space; if the lookup throws, the footer keeps its layout text but is
                // still returned.
                pInfo = getContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                footerTitle.setText( getContext().getResources().getString(R.string.settingscell_version) + " " + pInfo.versionName);

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            item.set(settingsCellLogoutLocation);
        }
        // An ordinary icon cell placed after the footer, drawn only when the list holds 18 or more
        // items.
        if (position == 17) {
            title.setText(R.string.caption_find_active_title);
            icon.setImageResource(R.drawable.sensor_second_gen);
            counter.setVisibility(View.INVISIBLE);
            item.set(cell);
        }
        return item.get();
    }
}
