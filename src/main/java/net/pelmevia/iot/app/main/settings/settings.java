/*
 * Settings menu that maps fixed list positions to actions. These open other screens of the app,
 * the system notification settings or a web page, or log out by clearing stored session values.
 * The list is filled with eighteen entries and shown through SettingsAdapter, and the click
 * handler relies on that order. Back and the toolbar home button both start the connect screen.
 */
package net.pelmevia.iot.app.main.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.pelmevia.iot.app.SecondVersion.main.Identification.FindSensor;
import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.settings.measures.measures;
import net.pelmevia.iot.app.main.welcome;

public class settings extends AppCompatActivity {

    ListView listView;

    /**
     * Back starts the connect screen as a new activity rather than only finishing this one.
     */
    @Override
    public void onBackPressed() {
        Intent back = new Intent(this, connect.class);
        startActivity(back);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        //toolbar
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking keeps only the RGB part of the font colour, so 0xFF336699 becomes "#336699".
        String textColorCode = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + textColorCode + "  face=\"Times New Roman\">" + getString(R.string.settings_title) + "</font>"));

        //view elements
        listView = findViewById(R.id.list);

        global_variables app = (global_variables) getApplication();

        // Each position is tested on its own, and any position not listed, such as 0, 2, 6 or 11,
        // does nothing.
        listView.setOnItemClickListener((parent, view, position, id) -> {

            if (position == 1) {
                Intent intent = new Intent(settings.this, measures.class);
                startActivity(intent);
            }

            if (position == 3) {
                Intent intent = new Intent();
                // The extras are set both as the plain "app_package" and "app_uid" keys and as the
                // APP_PACKAGE extra, so that both older and newer Android releases open this app's
                // notification page.
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");

                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);

                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                startActivity(intent);
            }

            if (position == 4) {
                Intent intent = new Intent(settings.this, measureunits.class);
                startActivity(intent);
            }

            if (position == 5) {
                Intent intent = new Intent(settings.this, powersensor.class);
                startActivity(intent);
            }

            if (position == 7) {
                Intent manual = new Intent(Intent.ACTION_VIEW, Uri.parse("https://static.vendor.example/downloads/motor-scan-installation-manual.pdf"));
                startActivity(manual);
            }

            if (position == 8) {
                Intent faq = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/institutional/BR/pt/contact/faq?search=&filter=motor-fleet-management#faq-anchor"));
                startActivity(faq);
            }

            // Positions 9 and 10 open the same address in a browser.
            if (position == 9) {
                Intent chat = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.vendor.example/chat/"));
                startActivity(chat);
            }

            if (position == 10) {
                Intent chatEletric = new Intent(Intent.ACTION_VIEW, Uri.parse("https://chat.vendor.example/chat/"));
                startActivity(chatEletric);
            }

            // Positions 12 and 13 both open the terms screen.
            if (position == 12) {
                Intent telegram = new Intent(this, terms.class);
                startActivity(telegram);
            }

            if (position == 13) {
                Intent thermistor = new Intent(this, terms.class);
                startActivity(thermistor);
            }

            if (position == 17) {
                startActivity(new Intent(settings.this, FindSensor.class));
            }

            if (position == 15) {

                // Removing Token and LastDate logs the user out. commit writes them synchronously,
                // so the change is stored before the welcome screen starts.
                SharedPreferences sharedPref = getSharedPreferences("User", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.remove("Token");
                editor.remove("LastDate");
                editor.commit();

                Intent logout = new Intent(this, welcome.class);
                // Clearing the task means Back from the welcome screen cannot return to this
                // screen or earlier ones.
                logout.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(logout);

            }

        });

        //list items
        ArrayList<String> arrayList = new ArrayList<>();
        // Eighteen entries give positions 0–17. The click handler depends on this order, so
        // adding or removing an entry shifts every mapping.
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");
        arrayList.add("");

        SettingsAdapter arrayAdapter = new SettingsAdapter(this, arrayList);
        listView.setAdapter(arrayAdapter);

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar home button takes the same path as Back, and every other item returns false
        // and is left to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }

}
