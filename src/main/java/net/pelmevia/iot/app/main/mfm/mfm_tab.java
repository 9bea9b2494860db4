package net.pelmevia.iot.app.main.mfm;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.mfm.events.EventsFragment;
import net.pelmevia.iot.app.main.mfm.cells.SpecialistFragment;
import net.pelmevia.iot.app.main.mfm.dashboard.MeasuresFragment;

import org.json.JSONException;

/**
 * Three-tab screen showing measures, events and specialist pages for the device named in the
 * global JSON data.
 */
public class mfm_tab extends androidx.appcompat.app.AppCompatActivity {

    // region fields

    private ViewPager viewPager;

    private MfmPagerAdapter pagerAdapter;

    global_variables globals;

    // endregion

    // region state methods

    /**
     * Redirects the user to the connect page when the back button is pressed
     *
     */
    @Override
    public void onBackPressed() {

        // The connect screen is started in place of this activity.
        Intent intent = new Intent(this, connect.class);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mfm_tab);

        globals = (global_variables) getApplication();

        // If "deviceName" is missing, the error is only logged and the toolbar title is set to
        // null.
        String deviceModel = null;

        try {

            deviceModel = globals.getJsonData().getString("deviceName");

        } catch (JSONException e) {

            e.printStackTrace();
        }

        Toolbar myToolbar =  findViewById(R.id.mfm_toolbar);
        myToolbar.setTitle(deviceModel);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.font));
        myToolbar.setBackgroundColor(getResources().getColor(R.color.background));

        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        pagerAdapter = new MfmPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.mfm_container);
        viewPager.setAdapter(pagerAdapter);

        TabLayout tabLayout = findViewById(R.id.mfm_tabs);
        tabLayout.setupWithViewPager(viewPager);
    }

    // endregion

    // region overridden methods

    /**
     * Handles the top left up option the same way as the back button
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The home (up) item behaves like back. Other items return false, so they are left to the
        // default handling.
        if ( item.getItemId() == android.R.id.home ) {

            onBackPressed();

            return true;
        }

        return false;
    }

    // endregion

    // region inner classes

    public class MfmPagerAdapter extends FragmentPagerAdapter {

        // region constructors

        public MfmPagerAdapter(FragmentManager fm) {

            super(fm);
        }

        // endregion

        // region overridden methods

        @Override
        public int getCount() {

            // This must equal the number of cases in getPageTitle and getItem. Positions outside 0
            // to 2 get a null title and fragment.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {

            switch (position) {

                case 0:

                    return getString(R.string.mfm_tab_last_measurement_header);

                case 1:

                    return getString(R.string.mfm_tab_events);

                case 2:

                    return getString(R.string.mfm_tab_specialist);

                default:

                    return null;
            }
        }

        /**
         * A new fragment is created for each position. The order here must match the titles
         * returned by getPageTitle.
         */
        @Override
        public Fragment getItem(int position) {

            switch (position) {

                case 0:

                    return new MeasuresFragment();

                case 1:

                    return new EventsFragment();

                case 2:

                    return new SpecialistFragment();

                default:

                    return null;
            }
        }

        // endregion
    }

    // endregion
}
