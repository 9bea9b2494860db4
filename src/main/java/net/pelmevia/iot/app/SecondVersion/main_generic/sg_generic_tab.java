/*
 * Hosts three tabs for one generic device (dashboard, events, and a further menu) in a ViewPager
 * linked to a TabLayout. The toolbar title comes from "deviceName" in the application's shared
 * parameters. The system back button and the toolbar home button both go back to the connect
 * activity and finish this one.
 */
package net.pelmevia.iot.app.SecondVersion.main_generic;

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
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;

import org.json.JSONException;

public class sg_generic_tab extends AppCompatActivity {
    private ViewPager pager;
    private TabPagerAdapter tabAdapter;
    global_variables globalVariables;

    @Override
    public void onBackPressed() {
        Intent i = new Intent(sg_generic_tab.this, connect.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sg_generic_tab);
        globalVariables = (global_variables) getApplication();
        String name = null;
        try {
            // If "deviceName" is missing, the exception is only logged and the toolbar gets a null
            // title.
            name = globalVariables.getParameters().getString("deviceName");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Toolbar t = (Toolbar) findViewById(R.id.mfm_toolbar);
        t.setTitle(name);
        t.setTitleTextColor(getResources().getColor(R.color.font));
        t.setBackgroundColor(getResources().getColor(R.color.background));
        // setSupportActionBar must run before getSupportActionBar, which would otherwise return no
        // toolbar for the two calls below.
        setSupportActionBar(t);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        tabAdapter = new TabPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.mfm_container);
        pager.setAdapter(tabAdapter);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.mfm_tabs);
        tabLayout.setupWithViewPager(pager);


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled, by routing it to onBackPressed so both exits behave
        // alike; any other item returns false.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return false;
    }

    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the cases in getPageTitle and getItem: a position without a case gets a
            // null title and a null fragment.
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.mfm_tab_dashboard);
                case 1:
                    return getString(R.string.mfm_tab_events);
                case 2:
                    return getString(R.string.secong_gen_menu);

            }
            return null;
        }

        @Override
        public Fragment getItem(int i) {
            // Each position gets a new fragment instance, which the FragmentPagerAdapter keeps and
            // reuses once created.
            switch (i) {

                case 0:
                    return new GenericDashFragment();
                case 1:
                    return new GenericEventsFragment();
                case 2:
                    return new DeviceMoreFragment();


            }
            return null;
        }
    }

}
