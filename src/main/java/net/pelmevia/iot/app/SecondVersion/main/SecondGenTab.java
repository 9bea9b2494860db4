/*
 * Device screen for a second-generation unit. It sets the toolbar title from the deviceName field
 * of the application's JSON data, then puts four fragment pages in a ViewPager and binds a
 * TabLayout to it. Pages and tab labels come from the inner SectionsPagerAdapter through shared
 * index positions. Both the back key and the up arrow return to the connect screen and finish this
 * activity.
 */
package net.pelmevia.iot.app.SecondVersion.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.SecondVersion.main.cells.SecondGenDashboardFragment;
import net.pelmevia.iot.app.SecondVersion.main.more.DeviceMoreFragment;
import net.pelmevia.iot.app.SecondVersion.main.events.EventsFragment;
import net.pelmevia.iot.app.SecondVersion.main.specialist.SpecialistFragment;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;

import org.json.JSONException;
import org.json.JSONObject;

public class SecondGenTab extends AppCompatActivity {
    global_variables state;
    private SecondGenTab.SectionsPagerAdapter sectionsPagerAdapter;
    private ViewPager viewPager;

    /**
     * Finishing after starting the connect screen removes this screen from the back stack, so back
     * does not return here.
     */
    @Override
    public void onBackPressed() {
        Intent i = new Intent(this, connect.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.second_gen_tab);

        String equipmentName = null;
        state = (global_variables) getApplication();

        try {
            JSONObject jsonData = state.getJsonData();
            // If deviceName is missing, getString throws, the catch logs it, and the toolbar gets
            // a null title.
            equipmentName = jsonData.getString("deviceName");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Toolbar toolbar = findViewById(R.id.mfm_toolbar);
        toolbar.setTitle(equipmentName);
        toolbar.setTitleTextColor(getResources().getColor(R.color.font));
        toolbar.setBackgroundColor(getResources().getColor(R.color.background));
        // The toolbar must become the support action bar before getSupportActionBar() is called on
        // the next lines; otherwise those calls would have no bar to act on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The adapter uses the activity's support fragment manager, so the pages live in this
        // activity's fragment state.
        sectionsPagerAdapter = new SecondGenTab.SectionsPagerAdapter(getSupportFragmentManager());

        viewPager = findViewById(R.id.mfm_container);
        viewPager.setAdapter(sectionsPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.mfm_tabs);
        // setupWithViewPager builds one tab per page and takes each label from getPageTitle, so
        // the tabs follow the adapter's count and order.
        tabLayout.setupWithViewPager(viewPager);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The up arrow is enabled in onCreate, and its press is sent through onBackPressed, so
            // it leaves the same way as the back key.
            case android.R.id.home:{
                onBackPressed();
                return true;
            }
        }
        return false;
    }

    /**
     * Four fixed pages. The count returned by getCount() must match the cases in getItem() and
     * getPageTitle(), and each index must give the same page in both.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = new SecondGenDashboardFragment();
                    break;
                case 1:
                    fragment = new EventsFragment();
                    break;
                case 2:
                    fragment = new SpecialistFragment();
                    break;
                case 3:
                    fragment = new DeviceMoreFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Must stay equal to the number of cases in getItem and getPageTitle, or the pager
            // asks for a position that has no page.
            return 4;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Tab labels follow the same index order as the pages in getItem().
            String res = null;
            switch (position) {
                case 0:
                    res = getString(R.string.mfm_tab_dashboard);
                    break;
                case 1:
                    res = getString(R.string.mfm_tab_events);
                    break;
                case 2:
                    res = getString(R.string.mfm_tab_specialist);
                    break;
                case 3:
                    // Position 3 pairs the secong_gen_menu label with DeviceMoreFragment in
                    // getItem.
                    res = getString(R.string.secong_gen_menu);
                    break;
            }
            return res;
        }
    }
}
