/*
 * Asks the server to start a password reset for an entered e-mail address. onCreate binds the
 * views, hides the spinner and its caption, calls API.initialize and keeps the Application as
 * global_variables. The button listener checks only that the e-mail field is non-empty, then posts
 * {"email": ...} through API.getInstance2().requestPasswordReset. On status 200 an AlertDialog
 * explains the result, and its OK button opens wegnology_login. Other statuses and unreadable
 * responses hide the spinner and show an error through showErrorDialog.
 */
package net.pelmevia.iot.app.wegnology;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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

import net.pelmevia.iot.app.R;
import net.pelmevia.iot.app.libraries.API.API;
import net.pelmevia.iot.app.libraries.global_variables;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The views are looked up once in onCreate and read afterwards by the button listener, the
 * response callback and the dialog's OK handler.
 */
public class wegnology_forgot_password extends androidx.appcompat.app.AppCompatActivity {
    EditText emailInput;
    Button retrieveButton;
    TextView spinnerText, emailLabel;
    ProgressBar spinner;
    global_variables globalVariables;

    /**
     * Closes the soft keyboard for the window holding the given view by passing that window's
     * token to the input method manager.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wegnology_forgot_password);

        getSupportActionBar().setElevation(0);

        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background)));

        // The same alpha-stripping mask as on the other screens, with the operands swapped and the
        // same result: 0xFF336699 gives "#336699".
        String color = String.format("#%06X", 0xFFFFFF & getResources().getColor(R.color.font));
        getSupportActionBar().setTitle(Html.fromHtml("<font color="+color+"  face=\"Times New Roman\"></font>"));

        emailInput = findViewById(R.id.txtEmailRetrive);
        retrieveButton = findViewById(R.id.btnRetrive);
        emailLabel = findViewById(R.id.emailLabelForgotten);
        spinnerText = findViewById(R.id.spinnerText);
        spinner = findViewById(R.id.spinner);

        spinner.setVisibility(View.INVISIBLE);
        spinnerText.setVisibility(View.INVISIBLE);

        // Initialization comes before the listener below can issue requestPasswordReset.
        API.initialize(this);

        globalVariables = (global_variables) getApplication();

        retrieveButton. setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    boolean okToPost = true;
                    // matches("") treats the empty string as a regex against the whole text, so it
                    // is true only for empty input; a single space passes the check.
                    if(emailInput.getText().toString().matches("")) {
                        okToPost = false;

                        emailLabel.setTextColor(Color.RED);
                    } else {
                        // On this screen the label color is reset on every tap that passes the
                        // check, before the request is sent.
                        emailLabel.setTextColor(getResources().getColor(R.color.weg));
                    }

                    if(okToPost) {
                        JSONObject postData = new JSONObject();

                        // The spinner stays visible from here until a status is handled; on
                        // success it is hidden only when OK is tapped.
                        spinner.setVisibility(View.VISIBLE);
                        spinnerText.setVisibility(View.VISIBLE);

                        postData.put("email", emailInput.getText().toString());

                        // The response is expected to hold an int statusCode, and also a function
                        // value on failure.
                        API.getInstance2().requestPasswordReset(postData, new API.ResponseCallback<JSONObject>() {
                            @Override
                            public void onResult(JSONObject response) {
                                try {
                                    int statusCode = response.getInt("statusCode");

                                    // Success shows a dialog rather than navigating at once, so
                                    // the user reads the message before moving on.
                                    if(statusCode == 200) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(wegnology_forgot_password.this);
                                        String title = getString(R.string.forgot_password_success);
                                        String message = getString(R.string.forgot_password_message);
                                        builder.setTitle(title);
                                        builder.setMessage(message);

                                        // Only this OK handler hides the spinner and moves on to
                                        // the login screen.
                                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                spinner.setVisibility(View.INVISIBLE);
                                                spinnerText.setVisibility(View.INVISIBLE);

                                                Intent intent = new Intent(wegnology_forgot_password.this, wegnology_login.class);
                                                startActivity(intent);
                                            }
                                        });

                                        AlertDialog dialog = builder.create();
                                        dialog.show();
                                    } else {
                                        // Both the 404 branch and the fallback hide the spinner
                                        // and show the same "error code-function: erroriot" text.
                                        if (statusCode == 404) {
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);

                                            String errorString = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                            globalVariables.showErrorDialog(wegnology_forgot_password.this, errorString);
                                        } else {
                                            spinner.setVisibility(View.INVISIBLE);
                                            spinnerText.setVisibility(View.INVISIBLE);

                                            String errorString = getString(R.string.error) + " " + response.getString("statusCode") + "-" + response.getString("function") + ": " + getString(R.string.erroriot);
                                            globalVariables.showErrorDialog(wegnology_forgot_password.this, errorString);
                                        }
                                    }
                                } catch (JSONException e) {
                                    // Reached when statusCode or function is missing. Unlike the
                                    // create-user screen, this path hides the spinner and shows a
                                    // generic error without a code.
                                    e.printStackTrace();
                                    spinner.setVisibility(View.INVISIBLE);
                                    spinnerText.setVisibility(View.INVISIBLE);

                                    String errorString = getString(R.string.error) + ": " + getString(R.string.erroriot);
                                    globalVariables.showErrorDialog(wegnology_forgot_password.this, errorString);
                                }
                            }
                        });
                    }
                } catch (JSONException e) {
                    // Only postData.put can throw here; the trace is printed and the spinner,
                    // already shown by then, is left visible.
                    e.printStackTrace();
                }
            }
        });
    }
}
