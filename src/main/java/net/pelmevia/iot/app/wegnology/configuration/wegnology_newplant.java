/*
 * Collects a name, a customer and a timezone for a new plant, then sends them to the API to create
 * it. onCreate binds the views and parses the fixed timezone list. onResume reads latitude,
 * longitude and customers from the app data. customerButton and timezoneButton open number-picker
 * dialogs that store the chosen customerId and timezoneId in fields. confirm checks that the form
 * is filled and the terms switch is on before it calls createPlant, which builds the request from
 * those fields and the stored email. On success createPlant opens the plants list; on a 401 it
 * opens the welcome page.
 */
package net.pelmevia.iot.app.wegnology.configuration;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.configuration.plants.new_customer;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.settings.terms;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wegnology_newplant extends AppCompatActivity {
    global_variables app;
    TextView clientLabel, clientText, timezoneLabel, timezoneText, nameLabel, nameText, searching;
    private ProgressBar progressBar;
    /**
     * Both stay 0 until onResume reads them from the app data. If that read fails, they keep their
     * previous values, so on a first failed read createPlant sends "0.000000,0.000000".
     */
    public double latitude = 0, longitude = 0;
    /**
     * Both are null until a picker dialog sets them. customerId is the "id" of the chosen
     * customer. timezoneId is the "code" string of the chosen timezone, such as "-4.5" or "+5.75".
     */
    String customerId, timezoneId;
    JSONArray customers, timezones;
    /**
     * Zero-based index into customers of the last customer picked, written together with
     * customerId.
     */
    int selectedCustomerIndex;

    public wegnology_newplant() {
        new Handler();
    }

    /**
     * Creates a new plant with the information filled in the page:
     * timezone, parent(customer), name, geolocation:
     * Lat, Long = from the app data
     */
    public void createPlant() {

        try
        {
            // Each branch of the API callback hides the spinner again once a response arrives.
            progressBar.setVisibility(View.VISIBLE);
            final JSONObject jsonObject= new JSONObject();
            final EditText nameInput = findViewById(R.id.nameText);

            // The name comes straight from the EditText. confirm has already checked that it is
            // not empty.
            jsonObject.put("name", nameInput.getText().toString());

            // parent is customerId, which the picker sets at the same time as clientText, so the
            // non-empty check on clientText in confirm implies that an id was chosen.
            jsonObject.put("parent", customerId);

            JSONObject jsonObjectTag = new JSONObject();


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            sdf.setTimeZone(TimeZone.getTimeZone("gmt"));

            // The offset code is sent as a string, for example "+5.5" when "(GMT +5:30) Mumbai,
            // Kolkata" was picked.
            jsonObjectTag.put("timezoneId",timezoneId);

            SharedPreferences prefs = getSharedPreferences("User", Context.MODE_PRIVATE);
            // Reads the "User" key from the private "User" preferences file. "NOPLATFORM" is sent
            // when no user is stored.
            String emailAddress = prefs.getString("User",  "NOPLATFORM");

            jsonObjectTag.put("addressEmail",emailAddress);
            // Locale.US makes the decimal separator a point, so the comma only separates the two
            // values. %f gives six decimals, so latitude -23.5 and longitude -46.6 become
            // "-23.500000,-46.600000".
            jsonObjectTag.put("geolocation",String.format(Locale.US,"%f,%f",latitude, longitude));

            jsonObject.put("tags",jsonObjectTag);

            // The body has the shape
            // {"name","parent","tags":{"timezoneId","addressEmail","geolocation"}} and is created
            // with type "group_plant". The callback branches on the response's "statusCode".
            API.getInstance().createDevice(jsonObject, "group_plant", new API.ResponseCallback<JSONObject>() {
                @Override
                public void onResult(JSONObject response) {
                    try {
                        int statusCode = response.getInt("statusCode");
                        // On 200 the form is cleared so that it comes back empty, and then the
                        // plants list is opened.
                        if (statusCode == 200) {
                            nameInput.setText("", TextView.BufferType.EDITABLE);
                            timezoneText.setText("");
                            clientText.setText("");
                            searching.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                            Intent intent = new Intent(wegnology_newplant.this, wegnology_plants.class);
                            startActivity(intent);
                        } else if (statusCode == 401) {
                            Intent intent = new Intent(wegnology_newplant.this, welcome.class);
                            startActivity(intent);
                            searching.setVisibility(View.INVISIBLE);

                            progressBar.setVisibility(View.INVISIBLE);
                        } else {
                            // The dialog text joins the response's statusCode and function fields
                            // between the two error strings, for example "<error>
                            // 500-createDevice: <erroriot>".
                            String message = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                            app.showErrorDialog(wegnology_newplant.this,message);
                            searching.setVisibility(View.INVISIBLE);
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        searching.setVisibility(View.INVISIBLE);
                        progressBar.setVisibility(View.INVISIBLE);
                        app.reportError(wegnology_newplant.this, e.toString());
                    }
                }
            });
        }
        catch (Exception e) {app.reportError(this,e.toString());}
    }

    /**
     * Confirm information is not empty
     * Checks that the terms of service were accepted
     * Calls the create plant function
     */
    public void confirm(View v){
        try {
            // A fade from full to 10% alpha gives visual feedback on the tapped button.
            Animation anim = new AlphaAnimation(1.0f, 0.1f);
            v.startAnimation(anim);
            // Fields are checked in the order client, name, timezone. The first empty one turns
            // its label red and takes focus, and later fields are not checked. A field that passes
            // resets its label to the weg colour. For example, with a client chosen but no name,
            // clientLabel is reset, nameLabel turns red, and the timezone label is left as it was.
            if (clientText.getText().length() == 0) {
                clientLabel.setTextColor(Color.RED);
                // The label must be focusable in touch mode for requestFocus to move focus to it.
                clientLabel.setFocusableInTouchMode(true);
                clientLabel.requestFocus();

            } else {
                clientLabel.setTextColor(getResources().getColor(R.color.weg));
                if (nameText.getText().length() == 0) {
                    nameLabel.setTextColor(Color.RED);
                    nameLabel.setFocusableInTouchMode(true);
                    nameLabel.requestFocus();
                } else {
                    nameLabel.setTextColor(getResources().getColor(R.color.weg));
                    if (timezoneText.getText().length() == 0) {
                        timezoneLabel.setTextColor(Color.RED);
                        timezoneLabel.setFocusableInTouchMode(true);
                        timezoneLabel.requestFocus();
                    } else {
                        timezoneLabel.setTextColor( getResources().getColor(R.color.weg));
                        Switch termsSwitch = (Switch) findViewById(R.id.switch2);
                        boolean isSwitchOn = termsSwitch.isChecked();
                        // The plant is only created when the terms switch is on. Otherwise a
                        // dialog shows the terms message.
                        if (isSwitchOn) {
                            createPlant();
                        } else {
                            app.showErrorDialog(wegnology_newplant.this,getString(R.string.newplant_termsmessage));
                        }
                    }
                }
            }
        } catch (Exception e) {
            app.reportError(this,e.toString());
        }
    }

    /**
     *  Choose the customer from a list
     */
    public void customerButton(View v) {
        try {
            final NumberPicker np = new NumberPicker(this);
            // get customers from the app data
            customers = app.getJsonData().getJSONArray("customers");
            final String[] customerNames = new String[customers.length()];

            int selectedItem = 0;
            // Builds customerNames in the same order as customers. selectedItem becomes the index
            // whose id equals the current customerId, and stays 0 when nothing matches or nothing
            // is chosen yet.
            for (int i = 0; i < customers.length(); i++) {
                JSONObject customer = customers.getJSONObject(i);
                customerNames[i] = customer.getString("name");
                String customerId = customer.getString("id");
                if ((this.customerId != null) && (this.customerId.equals(customerId)))
                    selectedItem = i;
            }

            // The picker values run from 1 to n, and value v maps to array index v-1. For example,
            // with three customers and the current one at index 2, the picker starts at 3.
            np.setMinValue(1);
            np.setMaxValue(customerNames.length);
            np.setDisplayedValues(customerNames);
            np.setValue(selectedItem + 1);

            // The listener fires only when the user scrolls the picker. It updates the text,
            // customerId and index at once, so the three stay in step.
            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    int realValue = newVal - 1;
                    clientText.setText(customerNames[realValue]);
                    try {
                        customerId = customers.getJSONObject(realValue).getString("id");
                        selectedCustomerIndex = realValue;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(np);
            builder.setTitle(getString(R.string.newplant_client));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // If the user pressed OK without scrolling and nothing was chosen before, the
                    // first customer is taken. An earlier choice is kept as it is.
                    if (clientText.getText().length() == 0) {
                        clientText.setText(customerNames[0]);
                        try {
                            customerId = customers.getJSONObject(0).getString("id");
                            selectedCustomerIndex = 0;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.show();
        }
        catch (Exception e) {
            app.reportError(this,e.toString());
        }
    }

    /**
     *  Calls the keyboard close function
     */
    public void hideKeyboard(View v) {
        // Hides the soft keyboard attached to the window of the tapped view.
        InputMethodManager imm = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     *  Go to the new customer page
     */
    public void newCostumer(View v) {
        // Opens the new customer page. Customers created there are picked up by onResume or
        // customerButton on return.
        Intent intent = new Intent(this, new_customer.class);
        startActivity(intent);
    }

    /**
     * Go to the terms page
     */
    public void newPlant(View v) {
        // Opens the terms page, whose acceptance the switch checked in confirm stands for.
        Intent intent = new Intent(this, terms.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_newplant); //add the layout
        progressBar = (ProgressBar) findViewById(R.id.spinner);
        progressBar.setVisibility(View.INVISIBLE);
        // Change App style
        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));//set color background
        // The mask drops the alpha byte, leaving six hex digits. For example, 0xFF336699 gives
        // "#336699", which is used in the HTML font tag of the title.
        String hex = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));// set title font color
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + hex + "  face=\"Times New Roman\">" + getString(R.string.newplant_newplant) + "</font>"));

        // app gives access to the shared app data and to the error dialog and report calls used
        // throughout.
        app = (global_variables) this.getApplication();
        API.setContext(this);

        try {
            Locale[] locale = Locale.getAvailableLocales();
            ArrayList<String> countries = new ArrayList<>();

            // timezones offered in the picker, with their GMT offset as code
            String timezoneJSON = "[{\"name\":\"(GMT -12:00) Eniwetok, Kwajalein\",\"code\":\"-12\"},{\"name\":\"(GMT -11:00) Midway Island, Samoa\",\"code\":\"-11\"},{\"name\":\"(GMT -10:00) Hawaii\",\"code\":\"-10\"},{\"name\":\"(GMT -9:00) Alaska\",\"code\":\"-9\"},{\"name\":\"(GMT -8:00) Pacific Time(US & Canada)\",\"code\":\"-8\"},{\"name\":\"(GMT -7:00) Mountain Time(US & Canada)\",\"code\":\"-7\"},{\"name\":\"(GMT -6:00) Central Time, Mexico City\",\"code\":\"-6\"},{\"name\":\"(GMT -5:00) Eastern Time, Bogota, Lima\",\"code\":\"-5\"},{\"name\":\"(GMT -4:30) Eniwetok,Kwajalein\",\"code\":\"-4.5\"},{\"name\":\"(GMT -4) Atlantic Time, La Paz, Santiago\",\"code\":\"-4\"},{\"name\":\"(GMT -3:30) Newfoundland\",\"code\":\"-3.5\"},{\"name\":\"(GMT -3) Brasil, Buenos Aires, Georgetown\",\"code\":\"-3\"},{\"name\":\"(GMT -2) Mid-Atlantic\",\"code\":\"-2\"},{\"name\":\"(GMT -1) Azores,Cape Verde Islands\",\"code\":\"-1\"},{\"name\":\"(GMT) London, Lisboa, Casablanca\",\"code\":\"0\"},{\"name\":\"(GMT +1) Brussels, Copenhagen, Madrid, Paris\",\"code\":\"+1\"},{\"name\":\"(GMT +2) South Africa, Cairo\",\"code\":\"+2\"},{\"name\":\"(GMT +3) Baghdad, Riyadh, Kaliningrad\",\"code\":\"+3\"},{\"name\":\"(GMT +3:30) Tehran\",\"code\":\"+3.5\"},{\"name\":\"(GMT +4) Abu Dhabi, Muscat, Baku, Moscow\",\"code\":\"+4\"},{\"name\":\"(GMT +4:30) Kabul\",\"code\":\"+4.5\"},{\"name\":\"(GMT +5) Islamabad, Karachi\",\"code\":\"+5\"},{\"name\":\"(GMT +5:30) Mumbai, Kolkata\",\"code\":\"+5.5\"},{\"name\":\"(GMT +5:45) Kathmandu\",\"code\":\"+5.75\"},{\"name\":\"(GMT +6) Almaty, Dhaka, Colombo\",\"code\":\"+6\"},{\"name\":\"(GMT +6:30) Yangon, Cocos Islands\",\"code\":\"+6.5\"},{\"name\":\"(GMT +7:00) Bangkok, Hanoi, Jakarta\",\"code\":\"+7\"},{\"name\":\"(GMT +8) Beijing, Perth, Singapore, Hong Kong\",\"code\":\"+8\"},{\"name\":\"(GMT +9) Tokyo, Seoul, Osaka\",\"code\":\"+9\"},{\"name\":\"(GMT +9:30) Adelaide, Darwin\",\"code\":\"+9.5\"},{\"name\":\"(GMT +10) Eastern Australia, Guam\",\"code\":\"+10\"},{\"name\":\"(GMT +11) Magadan, Solomon Islands\",\"code\":\"+11\"},{\"name\":\"(GMT +12) Auckland, Fiji, Wellington\",\"code\":\"+12\"}]";
            // The timezones are parsed once here. Each "code" is the GMT offset in hours, with
            // fractions as decimals, such as "+5.75" for +5:45.
            timezones = new JSONArray(timezoneJSON);
            // If the customers key is missing, the error is reported, but the timezones parsed
            // above are kept.
            customers = app.getJsonData().getJSONArray("customers");
        } catch (Exception e) {
            app.reportError(this, e.toString());
            e.printStackTrace();
        }

        timezoneText = (TextView) findViewById(R.id.timezoneText);
        nameText = (EditText) findViewById(R.id.nameText);
        nameLabel = (TextView) findViewById(R.id.name);
        timezoneLabel = (TextView) findViewById(R.id.timezone);
        clientLabel = (TextView) findViewById(R.id.clientLabel);
        clientText = (TextView) findViewById(R.id.clientText);
        Button newCostumer = (Button) findViewById(R.id.newClient);
        searching = (TextView) findViewById(R.id.searching);
        Button newPlant = (Button) findViewById(R.id.newPlant);
        final Switch terms = (Switch) findViewById(R.id.switch2);
        Button confirm = (Button) findViewById(R.id.confirm);
        // The searching text starts hidden. onResume shows it while the app data is read.
        searching.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner and the searching text are shown while app data is read. They are hidden
        // again once the read ends.
        progressBar.setVisibility(View.VISIBLE);
        searching.setVisibility(View.VISIBLE);
        try {
            // onResume runs on every return to the page, so location and customers are refreshed,
            // for example after a customer is created. A missing key stops the reads at that point
            // and leaves the later fields unchanged.
            latitude = app.getJsonData().getDouble("latitude");
            longitude = app.getJsonData().getDouble("longitude");
            customers = app.getJsonData().getJSONArray("customers");
            progressBar.setVisibility(View.INVISIBLE);
            searching.setVisibility(View.INVISIBLE);
        } catch (JSONException e) {
            progressBar.setVisibility(View.INVISIBLE);
            searching.setVisibility(View.INVISIBLE);
            e.printStackTrace();
        }
    }

    /**
     * Choose the timezone from a list
     */
    public void timezoneButton(View v) {
        final NumberPicker np = new NumberPicker(this);
        // This relies on timezones having been parsed in onCreate.
        final String[] timezoneNames = new String[timezones.length()];

        int selectedItem = 0;
        try {
            // Finds the index whose code equals the current timezoneId so that the picker opens on
            // it, or on the first entry when none matches.
            for (int i = 0; i < timezones.length(); i++) {
                JSONObject timezone = timezones.getJSONObject(i);
                timezoneNames[i] = timezone.getString("name");
                String tzId = timezone.getString("code");
                if ((timezoneId != null) && (timezoneId.equals(tzId)))
                    selectedItem = i;
            }

            np.setMinValue(1);
            np.setMaxValue(timezoneNames.length);
            np.setDisplayedValues(timezoneNames);
            np.setValue(selectedItem + 1);

            np.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    // Picker value newVal maps to index newVal-1, so value 1 is "(GMT -12:00)
                    // Eniwetok, Kwajalein" with code "-12".
                    timezoneText.setText(timezoneNames[newVal - 1]);
                    try {
                        timezoneId = timezones.getJSONObject(newVal - 1).getString("code");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(np);
            builder.setTitle(getString(R.string.newplant_timezone));
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Pressing OK without scrolling and with no earlier choice selects the first
                    // timezone, code "-12".
                    if (timezoneText.getText().length() == 0) {
                        timezoneText.setText(timezoneNames[0]);
                        try {
                            timezoneId = timezones.getJSONObject(0).getString("code");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            builder.show();
        }
        catch (Exception e) {
            app.reportError(this,e.toString());
        }
    }
}
