/*
 * Signs a user in with an e-mail and password and stores the session on success. onCreate binds
 * the views, opens the "User" SharedPreferences file, pre-fills both inputs from its saved User
 * and Password entries, and calls API.initialize. The login button validates the fields and posts
 * them through API.getInstance2().login. On status 200 it reads data.result.authToken, writes
 * Token, User, Password and LastDate to the same preferences, then opens connect. A link opens
 * wegnology_forgot_password, and both the back key and the action-bar home item start welcome.
 */
package net.pelmevia.iot.app.wegnology;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;
import net.pelmevia.iot.app.main.connect.connect;
import net.pelmevia.iot.app.main.welcome;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * preferences is shared between the prefill in onCreate and the write after a successful login;
 * the other view fields are bound once in onCreate.
 */
public class wegnology_login extends androidx.appcompat.app.AppCompatActivity {
    EditText emailInput, passwordInput;
    Button loginButton;
    TextView loginLabel, passwordLabel, forgotPasswordLink, spinnerText;
    ProgressBar spinner;
    global_variables globalVariables;

    /**
     * Private preferences file named "User", holding the keys Token, User, Password and LastDate.
     */
    SharedPreferences preferences;

    /**
     * Closes the soft keyboard for the window that holds the given view.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * super.onBackPressed() normally finishes this activity, and welcome is started afterwards.
     * Back therefore leads to welcome rather than to whichever screen opened login.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        Intent intent = new Intent(wegnology_login.this, welcome.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_login);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+color+"  face=\"Times New Roman\"></font>"));

        // Opened before the prefill below, which reads from it.
        preferences = getSharedPreferences("User", Context.MODE_PRIVATE);

        emailInput = findViewById(R.id.txtEmail);
        passwordInput = findViewById(R.id.txtPassword);
        loginButton = findViewById(R.id.btnLogin);
        forgotPasswordLink = findViewById(R.id.txtForgortPass);
        loginLabel = findViewById(R.id.loginLabel);
        passwordLabel = findViewById(R.id.passwordLabel);
        spinner = findViewById(R.id.spinner);
        spinnerText = findViewById(R.id.spinnerText);

        globalVariables = (global_variables) getApplication();

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        API.initialize(this);

        // The inputs are pre-filled only when a saved User exists; the password then comes from
        // "Password", defaulting to an empty string.
        try {
            String fromPhone = preferences.getString("User", "");
            if (!fromPhone.equals("")) {
                emailInput.setText(fromPhone);
                passwordInput.setText(preferences.getString("Password", ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        loginButton. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean okToPost = true;
                // matches("") is true only for empty text, so whitespace-only input passes this
                // check.
                if(emailInput.getText().toString().matches("")) {
                    okToPost = false;

                    // Red labels are reset to R.color.weg only when both fields are non-empty.
                    loginLabel.setTextColor(Color.RED);
                }

                if(passwordInput.getText().toString().matches("")) {
                    okToPost = false;
                    passwordLabel.setTextColor(Color.RED);
                }

                if(okToPost) {
                    // The catch at the end covers a failing put and any exception thrown while
                    // starting the login call; it hides the spinner without showing a dialog.
                    try {
                        spinner.setVisibility(View.VISIBLE);
                        spinnerText.setVisibility(View.VISIBLE);

                        loginLabel.setTextColor(getResources().getColor(R.color.weg));
                        passwordLabel.setTextColor(getResources().getColor(R.color.weg));

                        JSONObject postData = new JSONObject();

                        postData.put("email", emailInput.getText().toString());
                        postData.put("password", passwordInput.getText().toString());

                        API.getInstance2().login(postData, new API.ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject response) {
                                try {
                                    // statusCode decides the branch; a missing statusCode goes
                                    // straight to the JSONException handler.
                                    int statusCode = response.getInt("statusCode");
                                    if(statusCode == 200) {
                                        // The token is read from the path data → result →
                                        // authToken. A missing level at any point throws
                                        // JSONException, and the catch then shows a generic error.
                                        JSONObject data = response.getJSONObject("data");
                                        JSONObject results  = data.getJSONObject("result");
                                        String token = results.getString("authToken");

                                        SharedPreferences.Editor editor = preferences.edit();
                                        editor.putString("Token", token);
                                        // User and Password are read from the inputs when the
                                        // response arrives, not when the tap happened, so edits
                                        // made during the request are what get saved.
                                        editor.putString("User", emailInput.getText().toString());
                                        editor.putString("Password", passwordInput.getText().toString());
                                        // The timestamp uses a two-digit year, month and day, then
                                        // time on a 24-hour clock, in the default time zone and
                                        // locale.
                                        String currentDateandTime = new SimpleDateFormat("yy-MM-dd HH:mm:ss").format(new Date());
                                        editor.putString("LastDate", currentDateandTime);
                                        // apply updates the in-memory preferences at once and
                                        // writes to disk in the background, so a later read in
                                        // this process sees the new values right away.
                                        editor.apply();

                                        spinner.setVisibility(View.INVISIBLE);
                                        spinnerText.setVisibility(View.INVISIBLE);

                                        Intent intent = new Intent(wegnology_login.this, connect.class);
                                        startActivity(intent);
                                    } else {
                                        // 404 and the fallback show the erroriot text; 401 differs
                                        // only in ending with the wegnology_login_incorrect text.
                                        if (statusCode == 404) {
                                            String errorString = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                            globalVariables.showErrorDialog(wegnology_login.this, errorString);

                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                        } else if(statusCode == 401) {
                                            String errorString = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.wegnology_login_incorrect);
                                            globalVariables.showErrorDialog(wegnology_login.this, errorString);

                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                        } else {
                                            String errorString = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                            globalVariables.showErrorDialog(wegnology_login.this, errorString);

                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // A response with no statusCode, no function on an error path,
                                    // or no token path ends here with a generic error dialog.
                                    e.printStackTrace();

                                    spinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);
                                    globalVariables.showErrorDialog(wegnology_login.this, getString(R.string.error) + ": " + getString(R.string.erroriot));
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();

                        spinner.setVisibility(View.INVISIBLE);
                        spinnerText.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        // Opens the reset screen without finishing this one, so back from there returns to login.
        forgotPasswordLink. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(wegnology_login.this, wegnology_forgot_password.class);
                startActivity(intent);
            }
        });
    }

    /**
     * The home/up item goes through onBackPressed, so it also ends on welcome. Other items return
     * false and are left to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return false;
        }
    }
}
