/*
 * Collects a new user's first name, last name, e-mail and password, checks them when the button is
 * tapped, and sends them with a language tag through API.getInstance2().updateUser. onCreate binds
 * the views, hides the progress spinner and its caption, calls API.initialize(this) and keeps the
 * Application cast to global_variables for showing dialogs. The click listener runs every field
 * check and marks failing fields with red labels. Only when all checks pass does it show the
 * spinner, reset the labels and post. The response callback hides the spinner and, on status 200,
 * shows a success message and opens wegnology_login; any other status shows an error built from
 * the response's statusCode and function.
 */
package net.pelmevia.iot.app.wegnology;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Locale;

import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The view fields are assigned in onCreate and read later by the click listener and the response
 * callback, so they must be bound before the button can be tapped.
 */
public class wegnology_create_user extends androidx.appcompat.app.AppCompatActivity {
    EditText clientNameInput, emailInput, clientSurnameInput, passwordInput, confirmPasswordInput;
    Button createUserButton;
    TextView spinnerTextCreateUser;
    TextView userNameLabel, emailLabel, userSurnameLabel, passwordLabel, passwordConfirmLabel;
    ProgressBar createUserSpinner;
    /**
     * The cast in onCreate throws ClassCastException if the running Application is not a
     * global_variables instance.
     */
    global_variables globalVariables;

    /**
     * Asks the input method manager to close the soft keyboard for the window that holds the given
     * view; the flag 0 adds no extra conditions to the hide request.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(net.pelmevia.iot.app.R.layout.wegnology_create_user);

        // Elevation 0 removes the action bar's shadow, so the bar blends with the background color
        // set on the next line.
        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(net.pelmevia.iot.app.R.color.background)));

        // getColor returns ARGB, and masking with 0xFFFFFF drops the alpha byte so %06X always
        // yields six hex digits. For example, 0xFF336699 becomes "#336699".
        String color = String.format("#%06X", getResources().getColor(net.pelmevia.iot.app.R.color.font) & 0xFFFFFF);
        // The font tag wraps no text, so the color and face apply to nothing visible unless text
        // is placed inside the tag.
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+color+"  face=\"Times New Roman\"></font>"));

        createUserSpinner = findViewById(net.pelmevia.iot.app.R.id.spinnerCreateUser);
        emailLabel = findViewById(net.pelmevia.iot.app.R.id.emailLabel);
        userNameLabel = findViewById(net.pelmevia.iot.app.R.id.userNameLabel);
        userSurnameLabel = findViewById(net.pelmevia.iot.app.R.id.userSurnameLabel);
        passwordLabel = findViewById(net.pelmevia.iot.app.R.id.passwordLabel);
        passwordConfirmLabel = findViewById(net.pelmevia.iot.app.R.id.passwordConfirmLabel);
        spinnerTextCreateUser = findViewById(net.pelmevia.iot.app.R.id.spinnerTextCreateUser);
        clientNameInput = findViewById(net.pelmevia.iot.app.R.id.txtClientName);
        emailInput = findViewById(net.pelmevia.iot.app.R.id.txtEmail);
        clientSurnameInput = findViewById(net.pelmevia.iot.app.R.id.txtClientSurname);
        passwordInput = findViewById(net.pelmevia.iot.app.R.id.txtPassword);
        confirmPasswordInput = findViewById(net.pelmevia.iot.app.R.id.txtConfirmPassword);
        createUserButton = findViewById(net.pelmevia.iot.app.R.id.btnCreateUser);

        // The spinner and its caption start hidden and are shown only while a request is in
        // flight.
        createUserSpinner.setVisibility(View.INVISIBLE);
        spinnerTextCreateUser.setVisibility(View.INVISIBLE);

        // Runs before the click listener can make any request from this screen.
        API.initialize(this);

        globalVariables = (global_variables) getApplication();

        createUserButton. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only postData.put can throw JSONException in this outer block; the exception is
                // printed and the tap has no further effect.
                try {
                    JSONObject postData = new JSONObject();

                    // Every check runs even after one has failed, so all bad fields are flagged in
                    // a single tap instead of stopping at the first.
                    boolean okToPost = true;
                    if(clientNameInput.getText().toString().equals("")) {
                        userNameLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }
                    if(clientSurnameInput.getText().toString().equals("")) {
                        userSurnameLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }
                    if(emailInput.getText().toString().equals("")) {
                        emailLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }
                    if(passwordInput.getText().toString().equals("")) {
                        passwordLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }
                    if(confirmPasswordInput.getText().toString().equals("")) {
                        passwordConfirmLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }

                    // A mismatch turns both password labels red. Labels are reset only in the
                    // success branch, so a red label stays red until a later tap passes every
                    // check.
                    if(!passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
                        passwordLabel.setTextColor(Color.RED);
                        passwordConfirmLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }

                    // The raw text length is checked, so "abcdefg" (7 characters) fails and
                    // "abcdefgh" (8) passes. An empty password fails here as well as in the empty
                    // check above.
                    if(passwordInput.getText().toString().length() < 8) {
                        passwordLabel.setTextColor(Color.RED);
                        okToPost = false;
                    }

                    if(okToPost) {
                        // Labels return to R.color.weg only here, after every check has passed.
                        createUserSpinner.setVisibility(View.VISIBLE);
                        spinnerTextCreateUser.setVisibility(View.VISIBLE);
                        userNameLabel.setTextColor(getResources().getColor(net.pelmevia.iot.app.R.color.weg));
                        userSurnameLabel.setTextColor(getResources().getColor(net.pelmevia.iot.app.R.color.weg));
                        emailLabel.setTextColor(getResources().getColor(net.pelmevia.iot.app.R.color.weg));
                        passwordLabel.setTextColor(getResources().getColor(net.pelmevia.iot.app.R.color.weg));
                        passwordConfirmLabel.setTextColor(getResources().getColor(net.pelmevia.iot.app.R.color.weg));

                        // Values are sent exactly as typed, with no trimming, so a trailing space
                        // in the e-mail is posted as part of it.
                        postData.put("firstName", clientNameInput.getText().toString());
                        postData.put("lastName", clientSurnameInput.getText().toString());
                        postData.put("email", emailInput.getText().toString());
                        postData.put("password", passwordInput.getText().toString());

                        // toLanguageTag yields a tag such as "pt-BR". A device set to "pt-PT" or
                        // to plain "en" matches none of the listed tags.
                        String localLanguage = Locale.getDefault().toLanguageTag();

                        System.out.println(localLanguage);

                        // Only these language tags are sent as they are; any other falls back to en-US
                        if(!localLanguage.equals("en-US") && !localLanguage.equals("pt-BR") && !localLanguage.equals("zh-CN") && !localLanguage.equals("es-ES")) {
                            localLanguage = "en-US";
                        }

                        postData.put("language", localLanguage);

                        // The callback assumes the response always carries an int statusCode, and
                        // also a function value on failure; if either is missing, the catch below
                        // is reached.
                        API.getInstance2().updateUser(postData, new API.ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject response) {
                                try {
                                    // Hiding the spinner before any branching guarantees it
                                    // disappears for every parsed response; the hides inside the
                                    // branches repeat this.
                                    createUserSpinner.setVisibility(View.INVISIBLE);
                                    spinnerTextCreateUser.setVisibility(View.INVISIBLE);
                                    int statusCode = response.getInt("statusCode");
                                    if(statusCode == 200) {
                                        createUserSpinner.setVisibility(View.INVISIBLE);
                                        spinnerTextCreateUser.setVisibility(View.INVISIBLE);

                                        String errorString = getString(net.pelmevia.iot.app.R.string.wegnology_user_success);
                                        // The success text goes through showErrorDialog, the same
                                        // helper used for failures. wegnology_login is started
                                        // straight after, without waiting for the dialog to be
                                        // dismissed.
                                        globalVariables.showErrorDialog(wegnology_create_user.this, errorString);

                                        Intent intent = new Intent(wegnology_create_user.this, wegnology_login.class);
                                        startActivity(intent);
                                    }
                                    else {
                                        // Both the 404 branch and the fallback build the same
                                        // message. For example, status 500 with function "x" gives
                                        // the error string + " 500-x: " + the erroriot string.
                                        if (statusCode == 404) {
                                            String errorString = getString(net.pelmevia.iot.app.R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(net.pelmevia.iot.app.R.string.erroriot);
                                            globalVariables.showErrorDialog(wegnology_create_user.this, errorString);

                                            createUserSpinner.setVisibility(View.INVISIBLE);
                                            spinnerTextCreateUser.setVisibility(View.INVISIBLE);
                                        } else {
                                            String errorString = getString(net.pelmevia.iot.app.R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(net.pelmevia.iot.app.R.string.erroriot);
                                            globalVariables.showErrorDialog(wegnology_create_user.this, errorString);

                                            createUserSpinner.setVisibility(View.INVISIBLE);
                                            spinnerTextCreateUser.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // By this point the spinner is already hidden, because that
                                    // happens before statusCode is read; no dialog is shown for an
                                    // unreadable response.
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
