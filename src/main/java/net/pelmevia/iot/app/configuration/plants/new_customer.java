/*
 * Collects a new customer's tax ID, name, billing address and email, then submits them to the
 * backend through the shared API object. When the screen resumes, the form is filled from a
 * "customer" object kept in the application's shared data, or else from a reverse-geocoded device
 * location. The country comes from a picker built from the platform's locales, and the chosen
 * country sets countryCode, which the JSON builders and validation read. confirm validates every
 * field and sends a flat customer object; on success the new customer is appended to the shared
 * "customers" array and the app moves to the new-plant screen. Each help button first saves the
 * form, then opens a help screen with per-country descriptions.
 */
package net.pelmevia.iot.app.configuration.plants;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.welcome;
import net.pelmevia.iot.app.wegnology.configuration.wegnology_newplant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each field below is bound in onCreate, so no method that reads the views may run before
 * setContentView and the findViewById calls there.
 */
public class new_customer extends AppCompatActivity {

    /**
     * Progress indicator: confirm shows it before validating, and every failed check or error
     * response hides it again, so it stays visible only while a request is in flight.
     */
    private ProgressBar spinner;
    private TextView taxIdLabel;
    private EditText taxIdText;
    private TextView clientNameLabel;
    private EditText clientNameText;
    /**
     * Extra message shown only when the client name is shorter than three characters, and hidden
     * again at the start of each confirm.
     */
    private TextView nameError;
    private TextView countryLabel;
    private TextView countryText;
    private TextView streetLabel;
    private EditText streetText;
    private TextView numberLabel;
    private EditText numberText;
    private TextView cityLabel;
    private EditText cityText;
    private TextView stateLabel;
    private EditText stateText;
    private TextView zipcodeLabel;
    private EditText zipcodeText;
    private TextView emailLabel;
    private EditText emailText;
    private TextView districtLabel;
    private EditText districtText;

    /**
     * Application object cast in onCreate; it holds the shared JSON data, stores objects and
     * arrays by key, and shows or reports errors.
     */
    global_variables globalVariables;
    /**
     * ISO country code used in the payload and in validation; it stays null until the geocoder,
     * the country picker or a restored customer sets it.
     */
    String countryCode;

    /**
     * Country entries of the form {"name", "code"}, unique by display name and sorted by name in
     * onCreate; the picker and onResume index into it.
     */
    JSONArray countries;

    /**
     * Prefills country, street, city, postal code and email from the device coordinates found
     * under device.characteristics in the shared data. Any failure (missing keys, geocoder I/O
     * error, empty result) is caught and leaves the form as it was.
     */
    public void fillAddressFromLocation (){
        try {
            JSONObject jsonData = globalVariables.getJsonData();
            JSONObject deviceData = jsonData.getJSONObject("device");
            JSONObject characteristics = deviceData.getJSONObject("characteristics");
            final double latitude = characteristics.getDouble("latitude");
            final double longitude = characteristics.getDouble("longitude");

            Geocoder geocoder = new Geocoder(this);
            // A position of exactly 0,0 counts as "no location", so the lookup and every field
            // fill, the email included, are skipped.
            if(latitude != 0 || longitude != 0) {
                // Asks for at most one address; get(0) on an empty result throws
                // IndexOutOfBoundsException, which the catch below absorbs before any field is
                // written.
                List<android.location.Address> listLocation = geocoder.getFromLocation(latitude, longitude, 1);
                countryCode = listLocation.get(0).getCountryCode();
                Log.d("New plant", "Address:" + listLocation.get(0));

                //Fill address fields from the geocoded device location
                countryText.setText(listLocation.get(0).getCountryName());
                streetText.setText(listLocation.get(0).getThoroughfare());
                // The sub-admin area is used as the city.
                cityText.setText(listLocation.get(0).getSubAdminArea());
                zipcodeText.setText(listLocation.get(0).getPostalCode());

                // The email is the value stored under key "User" in the private "User"
                // preferences, or an empty string if none is stored.
                SharedPreferences sharedPreferences = getSharedPreferences("User", MODE_PRIVATE);
                String email = sharedPreferences.getString("User", "");
                emailText.setText(email);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads every form field into a nested object with a "billingAddress" child, stores it under
     * "customer" in the shared data and returns it. onResume reads this same nested shape back, so
     * a change to these keys must be mirrored there.
     */
    public JSONObject buildCustomerJson() {
        //Usual json creation
        JSONObject customerObject = new JSONObject();

        //Fill parent level of jobject
        try {
            customerObject.put("taxNumber", taxIdText.getText().toString());
            customerObject.put("name", clientNameText.getText().toString());

            //Fill billingAddress portion of jobject.
            JSONObject billingAddressObject = new JSONObject();
            billingAddressObject.put("city", cityText.getText().toString());
            // Taken from the countryCode field rather than from the visible country text, so it is
            // whatever the picker, geocoder or restore last set, and may be null.
            billingAddressObject.put("countryCode", countryCode);
            billingAddressObject.put("district", districtText.getText().toString());
            billingAddressObject.put("email", emailText.getText().toString());
            billingAddressObject.put("number", numberText.getText().toString());
            billingAddressObject.put("postalCode", zipcodeText.getText().toString());
            // Joined as country code, hyphen, state: countryCode "BR" with state "SP" gives
            // "BR-SP". onResume splits on the hyphen to get "SP" back.
            billingAddressObject.put("stateCode", countryCode + "-" + stateText.getText().toString());
            billingAddressObject.put("street", streetText.getText().toString());

            customerObject.put("billingAddress", billingAddressObject);

            // Storing the object here lets the form survive leaving the screen; the help buttons
            // and the country picker call this method before they open.
            globalVariables.putObject("customer",customerObject);
        }
        catch (Exception e) {
            globalVariables.reportError(this,e.toString());
            e.printStackTrace();
        }

        return customerObject;
    }

    /**
     * Builds the same data as buildCustomerJson, but with the billing address fields flattened
     * into prefixed top-level keys. This is the shape confirm sends to createCustomer, and it is
     * also stored under "customer".
     */
    public JSONObject buildFlatCustomerJson() {
        //Usual json creation
        JSONObject customerObject = new JSONObject();

        //Fill parent level of jobject
        try {
            customerObject.put("taxNumber", taxIdText.getText().toString());
            customerObject.put("name", clientNameText.getText().toString());

            //Fill billingAddress portion of jobject.
            customerObject.put("billingAddressCity", cityText.getText().toString());
            // As in the nested version, this may be null if no country was chosen; confirm blocks
            // sending in that case.
            customerObject.put("billingAddressCountryCode", countryCode);
            customerObject.put("billingAddressDistrict", districtText.getText().toString());
            customerObject.put("billingAddressEmail", emailText.getText().toString());
            customerObject.put("billingAddressNumber", numberText.getText().toString());
            customerObject.put("billingAddressPostalCode", zipcodeText.getText().toString());
            // Same "<country>-<state>" joining as the nested builder; "BR" and "SP" give "BR-SP".
            customerObject.put("billingAddressStateCode", countryCode + "-" + stateText.getText().toString());
            customerObject.put("billingAddressStreet", streetText.getText().toString());

            // Replaces whatever is stored under "customer", including a nested object from
            // buildCustomerJson, with this flat form.
            globalVariables.putObject("customer",customerObject);
        }
        catch (Exception e) {
            globalVariables.reportError(this,e.toString());
            e.printStackTrace();
        }

        return customerObject;
    }

    /**
     * Validates the form and, if every check passes, sends the customer to the API. Every check
     * runs even after one fails, so all bad fields turn red at once. Because each failure requests
     * focus, the last failing field in check order ends up focused.
     */
    public void confirm(View view){
        // Resets every label to the normal colour first, so labels flagged red on an earlier
        // attempt are cleared before this round of checks.
        taxIdLabel.setTextColor(getResources().getColor(R.color.weg));
        clientNameLabel.setTextColor(getResources().getColor(R.color.weg));
        countryLabel.setTextColor(getResources().getColor(R.color.weg));
        stateLabel.setTextColor(getResources().getColor(R.color.weg));
        cityLabel.setTextColor(getResources().getColor(R.color.weg));
        districtLabel.setTextColor(getResources().getColor(R.color.weg));
        streetLabel.setTextColor(getResources().getColor(R.color.weg));
        numberLabel.setTextColor(getResources().getColor(R.color.weg));
        zipcodeLabel.setTextColor(getResources().getColor(R.color.weg));
        emailLabel.setTextColor(getResources().getColor(R.color.weg));
        try {
            boolean send = true;
            nameError.setVisibility(View.INVISIBLE);
            // Shown optimistically; any failing check below hides it again.
            spinner.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(taxIdText.getText().toString())) {
                taxIdLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                // A TextView label is not focusable by default, so requestFocus would have no
                // effect without this call.
                taxIdLabel.setFocusableInTouchMode(true);
                taxIdLabel.requestFocus();
                send = false;
            }
            if (TextUtils.isEmpty(clientNameText.getText().toString())) {
                clientNameLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                clientNameLabel.setFocusableInTouchMode(true);
                clientNameLabel.requestFocus();
                send = false;
            }

            // An empty name also fails here, so both name checks fire and the extra message shows.
            // Length counts characters: "Al" (2) fails, while "Ana" and even three spaces (3)
            // pass.
            if (clientNameText.getText().toString().length()<3) {
                clientNameLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                nameError.setVisibility(View.VISIBLE);
                clientNameLabel.setFocusableInTouchMode(true);
                clientNameLabel.requestFocus();
                send = false;
            }

            // Covers both null and empty; countryCode is null when nothing set it.
            if (TextUtils.isEmpty(countryCode)) {
                countryLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                countryLabel.setFocusableInTouchMode(true);
                countryLabel.requestFocus();
                send = false;
            }
            // Applies only to Brazil. The tax ID must be exactly 11 or 14 characters long; for
            // example "12345678901" (11) passes and "1234567890" (10) fails. Only the length is
            // checked, so punctuation counts toward it. The null-safe "BR".equals form avoids an
            // exception when countryCode is null.
            if ("BR".equals(countryCode) && (!(taxIdText.getText().toString().length() == 11) && !(taxIdText.getText().toString().length() == 14))) {
                taxIdLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                taxIdLabel.setFocusableInTouchMode(true);
                taxIdLabel.requestFocus();
                send = false;
                // This is the only check that also opens an error dialog; the others just colour
                // their label.
                globalVariables.showErrorDialog(this, getString(R.string.new_client_id_error));
            }
            if (TextUtils.isEmpty(streetText.getText().toString())) {
                streetLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                streetLabel.setFocusableInTouchMode(true);
                streetLabel.requestFocus();
                send = false;
            }
            if (TextUtils.isEmpty(numberText.getText().toString())) {
                numberLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                numberLabel.setFocusableInTouchMode(true);
                numberLabel.requestFocus();
                send = false;
            }
            if (TextUtils.isEmpty(cityText.getText().toString())) {
                cityLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                cityLabel.setFocusableInTouchMode(true);
                cityLabel.requestFocus();
                send = false;
            }
            if (TextUtils.isEmpty(stateText.getText().toString())) {
                stateLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                stateLabel.setFocusableInTouchMode(true);
                stateLabel.requestFocus();
                send = false;
            }
            if (TextUtils.isEmpty(zipcodeText.getText().toString())) {
                zipcodeLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                zipcodeLabel.setFocusableInTouchMode(true);
                zipcodeLabel.requestFocus();
                send = false;
            }
            if (TextUtils.isEmpty(emailText.getText().toString())) {
                emailLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                emailLabel.setFocusableInTouchMode(true);
                emailLabel.requestFocus();
                send = false;
            }

            // The district check sits in the same if/else chain as the send decision. An empty
            // district never clears send, but it still blocks the request because the else branch
            // is skipped; a non-empty district sends only when no earlier check failed.
            if (TextUtils.isEmpty(districtText.getText().toString())) {
                districtLabel.setTextColor(Color.RED);
                spinner.setVisibility(View.INVISIBLE);
                districtLabel.setFocusableInTouchMode(true);
                districtLabel.requestFocus();
            } else if(send == true) {

                //Add new customer through the API.
                JSONObject customerJSONObj = buildFlatCustomerJson();

                // The request is asynchronous: the callback below handles both success and every
                // error status, and its exceptions are reported rather than rethrown.
                API.getInstance2().createCustomer(customerJSONObj, new API.ResponseCallback<JSONObject>() {
                    @Override
                    public void onResult(JSONObject jsonObject) {
                        try {
                            // The response is a wrapper object with "statusCode", "function" and
                            // "data" keys rather than the bare server payload.
                            int statusCode = jsonObject.getInt("statusCode");
                            if(statusCode == 200 || statusCode == 201) { //Success
                                JSONObject newCustomerData = jsonObject.getJSONObject("data");
                                Log.e ("customer created", ""+newCustomerData);
                                JSONObject newCustomer = (JSONObject) newCustomerData.getJSONObject("customer");
                                // Appends the created customer to the shared "customers" array so
                                // later screens can see it without reloading.
                                globalVariables.getJsonData().getJSONArray("customers").put(newCustomer);
                                spinner.setVisibility(View.INVISIBLE);
                                AlertDialog.Builder builder = new AlertDialog.Builder(new_customer.this);
                                builder.setTitle(getString(R.string.more_success));
                                builder.setMessage(getString(R.string.new_customer_success));
                                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Leaving is tied to the OK button, so the success dialog
                                        // must be confirmed before the new-plant screen opens.
                                        Intent intent = new Intent(new_customer.this, wegnology_newplant.class);
                                        startActivity(intent);
                                        dialog.dismiss();
                                    }
                                });
                                AlertDialog alert11 = builder.create();
                                alert11.show();
                            }
                            else { //Some error occurred
                                if (statusCode == 404) {
                                    // Error text has the form "<error label> <status>-<function>:
                                    // <detail>". Each status below picks its own detail string.
                                    String error = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + getString(R.string.plants_error_connection);
                                    globalVariables.showErrorDialog(new_customer.this, error);
                                    spinner.setVisibility(View.INVISIBLE);
                                } else if (statusCode == 401) { //Unauthorized
                                    // An unauthorized response sends the user back to the welcome
                                    // screen; the spinner is not hidden on this path.
                                    Intent intent = new Intent(new_customer.this, welcome.class);
                                    startActivity(intent);
                                } else if (statusCode == 409) {
                                    String error = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + getString(R.string.new_client_error_add);
                                    globalVariables.showErrorDialog(new_customer.this, error);
                                    spinner.setVisibility(View.INVISIBLE);
                                } else if (statusCode == 550) {
                                    String error = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + getString(R.string.new_client_error_tax);
                                    globalVariables.showErrorDialog(new_customer.this, error);
                                    spinner.setVisibility(View.INVISIBLE);
                                } else if (statusCode == 400) {
                                    // For 400 the detail comes from the server's data.message
                                    // instead of a local string resource.
                                    String error = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + jsonObject.getJSONObject("data").getString("message");
                                    globalVariables.showErrorDialog(new_customer.this, error);
                                    spinner.setVisibility(View.INVISIBLE);
                                } else { //iot error
                                    // Any status not matched above gets the generic detail.
                                    String error = getString(R.string.error) + " " + jsonObject.getString("statusCode") + "-" + jsonObject.getString("function") + ": " + getString(R.string.erroriot);
                                    globalVariables.showErrorDialog(new_customer.this, error);
                                    spinner.setVisibility(View.INVISIBLE);
                                }
                            }

                        }
                        catch (Exception e) {
                            // Reached when the response lacks expected keys, for example no
                            // "data.customer" on success or no "function" on an error.
                            globalVariables.reportError(new_customer.this,e.toString());
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            globalVariables.reportError(this,e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Opens a dialog with a scrolling list of all country names, positioned on the current
     * country. Changing the value sets both the visible country text and countryCode. OK keeps the
     * choice, falls back to the first country if none was ever set, then moves focus to the street
     * field.
     */
    public void countryButton(View view) {
        // Saves the current form under "customer" before the dialog takes over.
        buildCustomerJson();

        // Built fresh on each tap, so the list always reflects the current contents of countries.
        final NumberPicker countryList = new NumberPicker(this);
        final String[] countryNames = new String[countries.length()];

        int listPosition = 0;
        try {
            // Fills the display array and finds the index of the current code in one pass; codes
            // are compared exactly, so case must match.
            for (int i = 0; i<countries.length(); i++) {
                JSONObject country = countries.getJSONObject(i);
                countryNames[i] = country.getString("name");
                String code = country.getString("code");
                // NumberPicker values run from 1 to n, so index i is shown as value i + 1. With no
                // code chosen, listPosition is 0, so the picker opens on the first name. A code
                // not in the list leaves it at 0, which is the first name.
                if (countryCode == null)
                    listPosition = 0;
                else {
                    if (countryCode.equals(code))
                        listPosition = i;
                }
            }
            // Values are 1-based while the arrays are 0-based, so each value v shows
            // countryNames[v - 1].
            countryList.setMinValue(1);
            countryList.setMaxValue(countryNames.length);
            countryList.setDisplayedValues(countryNames);
            // With countries ["Argentina", "Brazil", "Chile"] and countryCode "BR", listPosition
            // is 1 and the picker opens on value 2, "Brazil".
            countryList.setValue(listPosition+1);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // This fires only when the value changes. Opening the picker and pressing OK without
        // scrolling leaves countryText and countryCode untouched, which is why the OK handler has
        // its own fallback.
        countryList.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldValue, int newValue) {
                // Reverses the 1-based shift: value 3 maps to index 2.
                countryText.setText(countryNames[newValue - 1]);
                try {
                    // Fill country code
                    JSONObject country = countries.getJSONObject(newValue-1);
                    countryCode = country.getString("code");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(countryList);
        builder.setTitle(getString(R.string.newplant_country));
        // OK keeps whatever the listener already applied; this handler only covers the empty case
        // and moves the cursor on.
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Applies only when no country was ever shown. The default is the first entry,
                // which matches the value the picker opens on when no code is set.
                if(countryText.getText().length() == 0) {
                    countryText.setText(countryNames[0]);
                    try {
                        // Fill country code
                        JSONObject country = countries.getJSONObject(0);
                        countryCode = country.getString("code");
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                final InputMethodManager m = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The delay of 100 ms gives the dialog time to close before focus moves; otherwise
                // the keyboard request could go to the closing window instead of the street field.
                streetText.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        streetText.requestFocus();
                        m.showSoftInput(streetText, 0);
                    }
                }, 100);
            }
        });
        builder.show();
    }

    /**
     * Hides the soft keyboard for the window that holds the given view; presumably wired to a
     * layout click so tapping outside an input closes it.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before any findViewById call, since every view field below comes from this
        // layout.
        setContentView(R.layout.new_costumer);
        //Initialize spinner
        spinner = findViewById(R.id.spinner);
        // Hidden until confirm starts a submission.
        spinner.setVisibility(View.INVISIBLE);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));
        // Masking with 0xFFFFFF drops the alpha byte to make a #RRGGBB string: colour 0xFFFFFFFF
        // becomes "#FFFFFF".
        String colorCodeWhite = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color=" + colorCodeWhite + "  face=\"Times New Roman\">" + getString(R.string.new_customer) + "</font>"));

        taxIdLabel = findViewById(R.id.taxIdLabel);
        taxIdText = findViewById(R.id.taxIdText);
        clientNameLabel = findViewById(R.id.clientNameLabel);
        clientNameText = findViewById(R.id.clientNameText);
        nameError = findViewById(R.id.nameError);
        // Starts hidden; confirm shows it only for a name that is too short.
        nameError.setVisibility(View.INVISIBLE);
        countryLabel = findViewById(R.id.countryLabel);
        countryText = findViewById(R.id.countryText);
        streetLabel = findViewById(R.id.streetLabel);
        streetText = findViewById(R.id.streetText);
        numberLabel = findViewById(R.id.numberLabel);
        numberText = findViewById(R.id.numberText);
        cityLabel = findViewById(R.id.cityLabel);
        cityText = findViewById(R.id.cityText);
        stateLabel = findViewById(R.id.stateLabel);
        stateText = findViewById(R.id.stateText);
        zipcodeLabel = findViewById(R.id.zipcodeLabel);
        zipcodeText = findViewById(R.id.zipcodeText);
        emailLabel = findViewById(R.id.emailLabel);

        emailText = findViewById(R.id.emailText);
        districtLabel = findViewById(R.id.districtLabel);
        districtText = findViewById(R.id.districtText);

        //Build the list of countries from the available locales, sorted by name
        try {
            // Built once per creation; countryButton and onResume both rely on it being filled and
            // sorted here.
            countries = new JSONArray();
            JSONObject country;
            ArrayList<String> countriesList = new ArrayList<String>();
            // Each platform locale yields a country display name in the device language and a
            // country code; many locales share a country, so names repeat.
            Locale[] locales = Locale.getAvailableLocales();
            for (Locale locale : locales) {
                String name = locale.getDisplayCountry();
                String code = locale.getCountry();
                country = new JSONObject();
                // Language-only locales have an empty country name and are skipped. Duplicates are
                // matched by display name, so the first locale seen for a name supplies its code.
                if (name.length() > 0 && !countriesList.contains(name)) {
                    country.put("name", name);
                    country.put("code",code);
                    countries.put(country);
                    countriesList.add(name);
                }
            }
            Log.e ("s", "Countries: "+countries);
            int i,j;
            // Exchange sort in place: for each i, any later entry with a smaller name is swapped
            // into position i, so after pass i position i holds the i-th smallest.
            // String.compareTo orders by character code and is case-sensitive, not locale-aware.
            for (i=0; i<countries.length(); i++) {
                for (j=i+1; j<countries.length(); j++) {
                    if (countries.getJSONObject(i).getString("name").compareTo(countries.getJSONObject(j).getString("name")) > 0) {
                        JSONObject momentaryCountry = countries.getJSONObject(i);
                        countries.put(i, countries.getJSONObject(j));
                        countries.put(j,momentaryCountry);
                    }
                }
            }
        }
        catch (JSONException e) {
            globalVariables.reportError(this,e.toString());
            e.printStackTrace();
        }
        // Set only here, after the country list, so the methods that run after onCreate (onResume
        // and the button handlers) can use it.
        globalVariables = (global_variables) getApplication();
        // Sets up the shared API object with this activity before confirm calls
        // API.getInstance2().
        API.initialize(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            JSONObject jsonData = globalVariables.getJsonData();
            // True when the key is absent or holds JSON null; a customer stored by either builder
            // takes the else branch.
            if(jsonData.isNull("customer")) {
                fillAddressFromLocation();
            }
            else {
                // Restores the nested shape written by buildCustomerJson; a missing key throws,
                // the catch below absorbs it, and any fields not yet set stay as they were.
                JSONObject customer = jsonData.getJSONObject("customer");
                taxIdText.setText(customer.getString("taxNumber"));
                clientNameText.setText(customer.getString("name"));
                JSONObject billingAddress = customer.getJSONObject("billingAddress");
                cityText.setText(billingAddress.getString("city"));
                countryCode = billingAddress.getString("countryCode");
                // Shows the name for the restored code; if several entries share the code, the
                // last match is shown, and if none does, the country text is left unchanged.
                for (int i = 0; i < countries.length(); i++) {
                    if (countries.getJSONObject(i).getString("code").equals(countryCode)) {
                        countryText.setText(countries.getJSONObject(i).getString("name"));
                    }
                }
                // Undoes the joining done by the builders: "BR-SP" splits into ["BR", "SP"] and
                // "SP" is shown. A value with no hyphen has no index 1 and throws, ending the
                // restore at this point.
                String stateCode = billingAddress.getString("stateCode");
                String[] stateCodeSplit = stateCode.split("-");
                stateText.setText(stateCodeSplit[1]);
                districtText.setText(billingAddress.getString("district"));
                emailText.setText(billingAddress.getString("email"));
                numberText.setText(billingAddress.getString("number"));
                zipcodeText.setText(billingAddress.getString("postalCode"));
                streetText.setText(billingAddress.getString("street"));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the form, builds a list of {name, description} pairs for state-level tax IDs, stores
     * it under "customerHelp" and opens the help screen, which reads that key.
     */
    public void stateIdHelpButton (View view){
        // Saving first lets onResume restore the typed values when the user comes back from the
        // help screen.
        buildCustomerJson();
        JSONArray helpArray = new JSONArray();
        JSONObject helpObject = new JSONObject();

        try {
            helpObject.put("name", getString(R.string.new_client_argentina));
            helpObject.put("description", getString(R.string.new_client_argentina_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_brazil));
            helpObject.put("description", getString(R.string.new_client_brazil_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_bulgaria));
            helpObject.put("description", getString(R.string.new_client_bulgaria_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_mexico));
            helpObject.put("description", getString(R.string.new_client_mexico_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_netherlands));
            helpObject.put("description", getString(R.string.new_client_netherlands_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_russia));
            helpObject.put("description", getString(R.string.new_client_russia_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_ukraine));
            helpObject.put("description", getString(R.string.new_client_ukraine_state_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            // The help screen reads this array by key, so the key name must match on both sides.
            globalVariables.putArray("customerHelp", helpArray);
            Intent intent = new Intent(this, customer_help.class);
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as stateIdHelpButton, but with national tax ID descriptions; entries keep the
     * order they are added in.
     */
    public void taxHelpButton (View view){
        buildCustomerJson();
        JSONArray helpArray = new JSONArray();
        JSONObject helpObject = new JSONObject();

        try {
            helpObject.put("name", getString(R.string.new_client_argentina));
            helpObject.put("description", getString(R.string.new_client_argentina_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_belgium));
            helpObject.put("description", getString(R.string.new_client_belgium_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_brazil));
            helpObject.put("description", getString(R.string.new_client_brazil_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_bulgaria));
            helpObject.put("description", getString(R.string.new_client_bulgaria_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_chile));
            helpObject.put("description", getString(R.string.new_client_chile_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_china));
            helpObject.put("description", getString(R.string.new_client_china_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_colombia));
            helpObject.put("description", getString(R.string.new_client_colombia_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_croatia));
            helpObject.put("description", getString(R.string.new_client_croatia_tax_desc));
            helpArray.put(helpObject);

            // Croatia appears twice, with a second description from a separate string, so the help
            // list may hold more than one entry per country.
            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_croatia));
            helpObject.put("description", getString(R.string.new_client_croatia_tax_desc2));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_czechRepublic));
            helpObject.put("description", getString(R.string.new_client_czechRepublic_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_france));
            helpObject.put("description", getString(R.string.new_client_france_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_greece));
            helpObject.put("description", getString(R.string.new_client_greece_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_hungary));
            helpObject.put("description", getString(R.string.new_client_hungary_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_italy));
            helpObject.put("description", getString(R.string.new_client_italy_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_mexico));
            helpObject.put("description", getString(R.string.new_client_mexico_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_netherlands));
            helpObject.put("description", getString(R.string.new_client_netherlands_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_norway));
            helpObject.put("description", getString(R.string.new_client_norway_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_peru));
            helpObject.put("description", getString(R.string.new_client_peru_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_philippines));
            helpObject.put("description", getString(R.string.new_client_philippines_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_poland));
            helpObject.put("description", getString(R.string.new_client_poland_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_portugal));
            helpObject.put("description", getString(R.string.new_client_portugal_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_romania));
            helpObject.put("description", getString(R.string.new_client_romania_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_russia));
            helpObject.put("description", getString(R.string.new_client_russia_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_slovakia));
            helpObject.put("description", getString(R.string.new_client_slovakia_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_slovenia));
            helpObject.put("description", getString(R.string.new_client_slovenia_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_southkorea));
            helpObject.put("description", getString(R.string.new_client_southkorea_tax_desc));
            helpArray.put(helpObject);

            // South Korea likewise gets a second entry with its own description.
            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_southkorea));
            helpObject.put("description", getString(R.string.new_client_southkorea_tax_desc2));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_spain));
            helpObject.put("description", getString(R.string.new_client_spain_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_switzerland));
            helpObject.put("description", getString(R.string.new_client_switzerland_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_taiwan));
            helpObject.put("description", getString(R.string.new_client_taiwan_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_thailand));
            helpObject.put("description", getString(R.string.new_client_thailand_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_turkey));
            helpObject.put("description", getString(R.string.new_client_turkey_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_ukraine));
            helpObject.put("description", getString(R.string.new_client_ukraine_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_unitedkingdom));
            helpObject.put("description", getString(R.string.new_client_unitedkingdom_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_unitedstates));
            helpObject.put("description", getString(R.string.new_client_unitedstates_tax_desc));
            helpArray.put(helpObject);

            helpObject = new JSONObject();
            helpObject.put("name", getString(R.string.new_client_venezuela));
            helpObject.put("description", getString(R.string.new_client_venezuela_tax_desc));
            helpArray.put(helpObject);

            // Stored under the same key as the state help, so whichever help button was tapped
            // last decides what the help screen shows.
            globalVariables.putArray("customerHelp", helpArray);
            Intent intent = new Intent(this, customer_help.class);
            startActivity(intent);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
