/*
 * Drives a two-step password reset against the server for the stored home subdomain. The user
 * enters an email and taps generate, which validates it and posts it under request code 71;
 * handleJson then disables that button, enables the reset button and shows the server's message.
 * The user then types the token and a new password twice; hasAllFields and validatePassword must
 * both pass before a JSON body goes out under request code 72, and success shows a dialog whose OK
 * runs goToLogin. The reset body carries the email captured at the last generate tap, not the
 * field's current text, and handleError re-enables whichever button sent the failed request.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import app.communication.ApiCommunicator;
import app.communication.AppUtils;
import app.parking.EndpointUrls;
import app.parking.LocationRegistry;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class ForgotPasswordActivity extends Activity implements ApiCommunicator.ResultHandler {

    EditText emailField,tokenField,newPasswordField,confirmPasswordField;
    TextView backTextView;
    Button generateTokenButton, resetPasswordButton;
    RelativeLayout progressLayout;
    Switch rememberMeSwitch;
    SharedPreferences preferences;
    String logTag = ForgotPasswordActivity.class.getSimpleName();
    ApiCommunicator serverClient;
    /**
     * Set only after validatePassword passes; both the reset body and the remember-me preferences
     * store this value.
     */
    String validatedPassword;
    /**
     * Values captured from the form: email is set on each generate tap and reused by the reset
     * request, while the other three are refreshed by hasAllFields.
     */
    String email, subdomain, resetToken, newPassword, confirmPassword;

    public ForgotPasswordActivity() {
        new ArrayList<>();
    }

    //Methods
    private void goToLogin() {
        Intent i = new Intent(this,LoginActivity.class);
        // Writes the login flags before launching the login screen; commit is synchronous, so
        // LoginActivity reads the new values. Both the reset success dialog and the back button
        // land here.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("IS_FIRST_TIME_LOGIN",true);
        // With remember-me on, the reset email and validated password are saved as credentials;
        // otherwise only the flag is cleared and any earlier saved values stay.
        if(rememberMeSwitch.isChecked()){
            editor.putBoolean("REMEMBER_ME",true);
            editor.putString("USER_EMAIL_ID", email);
            editor.putString("USER_PASSWORD", validatedPassword);
        }else{
            editor.putBoolean("REMEMBER_ME",false);
        }
        editor.putBoolean("AUTO_LOGIN",true);
        editor.commit();
        startActivity(i);
        overridePendingTransition( R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        // Finishing removes this screen, so back from the login screen does not return to the
        // reset form.
        finish();
    }

    private Boolean hasAllFields(){
        Boolean result = Boolean.FALSE;
        // Reads the three reset fields into the shared strings that validatePassword and the reset
        // body use, so this must run first; none of them is trimmed.
        resetToken = tokenField.getText().toString();
        newPassword = newPasswordField.getText().toString();
        confirmPassword = confirmPasswordField.getText().toString();
        if((!resetToken.equalsIgnoreCase(""))
                && (!newPassword.equalsIgnoreCase(""))
                && (!confirmPassword.equalsIgnoreCase("")))
        {
            result = Boolean.TRUE;
        }
        return result;
    }

    private void hideProgress(){
        progressLayout.setVisibility(View.GONE);
    }

    private void showMessage(String message, final Boolean goToHome){
        AlertDialog.Builder messageBox = new AlertDialog.Builder(this);
        // Blank lines around the message pad the dialog; with goToHome set, OK also leaves for the
        // login screen.
        messageBox.setMessage("\n"+message+"\n")
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                if(goToHome) {
                                    goToLogin();
                                }
                            }
                        }
                )
                .show();
    }

    private void showProgress() {
        progressLayout.setVisibility(View.VISIBLE);
    }

    private Boolean validateEmail(){
        Boolean valid = Boolean.FALSE;
        // String.matches requires the whole address to fit the pattern, so trailing text fails it;
        // on failure the user sees a dialog and no request is sent.
        if (email.matches("[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+(?:.[a-zA-Z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?.)+[a-zA-Z0-9](?:[a-zA-Z0-9-]*[a-zA-Z0-9])?")) {
            valid = Boolean.TRUE;
        }else{
            String message = "Email id is not valid";
            showMessage(message, Boolean.FALSE);
        }
        return valid;
    }

    private Boolean validatePassword() {
        Boolean result = Boolean.FALSE;
        String match = "Passwords do not match. Please re-enter";
        String length = "Password should be atleast 7 characters";
        String weak = "Password should have atleast one ";
        // Checks run in the order length, match, strength, and only the first failure is shown;
        // for example "abc" gets the length message even if the confirmation differs.
        if (newPassword.length() >= 7) {
            if (newPassword.equals(confirmPassword)) {
                //validate password for weakness
                Boolean upper = Boolean.FALSE;
                Boolean lower = Boolean.FALSE;
                Boolean number = Boolean.FALSE;
                Boolean special = Boolean.FALSE;
                char[] ch = newPassword.toCharArray();
                // Characters that are neither lower case, upper case nor digits, spaces included,
                // count as special; the loop stops as soon as lower, upper and a digit or special
                // character have all been seen.
                for(char c : ch) {
                    if(Character.isLowerCase(c)) {
                        lower = Boolean.TRUE;
                    } else if(Character.isUpperCase(c)) {
                        upper = Boolean.TRUE;
                    } else if(Character.isDigit(c)) {
                        number = Boolean.TRUE;
                    } else {
                        special = Boolean.TRUE;
                    }
                    if(lower && upper && (number || special)) {
                        result = Boolean.TRUE;
                        break;
                    }
                }
                // Only the first missing class is named: "abcdef1" has lower case and a digit but
                // no upper case, so it asks for an upper case letter, while "Abcdefg" asks for a
                // digit or special character.
                if (!result) {
                    if (!lower) {
                        weak = weak + "\n" + "lower case letter ";
                    } else if (!upper) {
                        weak = weak + "\n" + "upper case letter ";
                    } else if (!number || !special) {
                        weak = weak + "\n" + "digit or special character";
                    }
                    showMessage(weak, Boolean.FALSE);
                } else {
                    validatedPassword = newPassword;
                    result = Boolean.TRUE;
                }
            } else {
                showMessage(match, Boolean.FALSE);
            }
        } else {
            showMessage(length, Boolean.FALSE);
        }
        return result;
    }

    @Override
    public void handleError(VolleyError error, int requestCode) {
        // 71 is the token request and 72 the reset request; re-enabling the button that sent it
        // lets the user retry.
        if (requestCode == 71) {
            generateTokenButton.setEnabled(true);
        } else if (requestCode == 72) {
            resetPasswordButton.setEnabled(true);
        }
        hideProgress();
        String message = AppUtils.getErrorMessage(error);
        showMessage(message, Boolean.FALSE);
        Log.e(logTag, "Error response :" + error.getMessage());
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // A tap outside the focused text field clears its focus and hides the keyboard; the event
        // is still passed on, so the tapped view receives it as well.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            View v = getCurrentFocus();
            if (v instanceof EditText) {
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);
                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY())) {
                    v.clearFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }
        return super.dispatchTouchEvent( event );
    }

    @Override
    public void handleJson(JSONObject response, int requestCode) {
        hideProgress();
        Log.d(logTag, response.toString());
        // A token response disables generating again and opens the reset step; a missing message
        // key shows an empty dialog instead of failing.
        if (requestCode == 71) {
            generateTokenButton.setEnabled(false);
            resetPasswordButton.setEnabled(true);
            String message;
            try {
                message = response.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                message = "";
            }
            showMessage(message, Boolean.FALSE);
        } else if (requestCode == 72) {
            // Disabling reset stops a second submission while the success dialog leads on to
            // login.
            resetPasswordButton.setEnabled(false);
            String message = "The password has been changed successfully.";
            showMessage(message, Boolean.TRUE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_reset);
        // From Lollipop onward the status bar is drawn in the app's blue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_mps_blue_status_bar));
        }
        preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        emailField = (EditText)findViewById(R.id.EdtTextEmailId);
        tokenField = (EditText)findViewById(R.id.EdtTextToken);
        newPasswordField = (EditText)findViewById(R.id.EdtTextNewPassword);
        confirmPasswordField = (EditText)findViewById(R.id.EdtTextConfirmNewPassword);
        progressLayout = (RelativeLayout)findViewById(R.id.rlProgressBar);
        generateTokenButton = (Button)findViewById(R.id.buttonGenerateToken);
        resetPasswordButton = (Button)findViewById(R.id.buttonResetPassword);
        rememberMeSwitch = (Switch)findViewById(R.id.switchRememberMe);
        backTextView = (TextView)findViewById(R.id.textViewBack);

        final String environment = getString(R.string.ENVIRONMENT);
        // The registry is loaded before listLocations is read below, and the environment is
        // selected before any getUrl call in the click handlers.
        LocationRegistry.loadLocations(environment);
        // Before any sign-in on this device there is no home subdomain: a municipality of the registry takes the requests.
        subdomain = preferences.getString("HOME_SUBDOMAIN", LocationRegistry.listLocations().get(0).getSubdomain());
        EndpointUrls.selectEnvironment(environment);
        // Clicking or touching the email field re-enables generating, which a successful token
        // response disabled; onTouch returns false so the field still handles the touch.
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                generateTokenButton.setEnabled(true);
            }
        });
        emailField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                generateTokenButton.setEnabled(true);
                return false;
            }
        });
        backTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        generateTokenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the token and both passwords keeps values typed for an earlier token
                // from being submitted with the new one.
                tokenField.setText("");
                newPasswordField.setText("");
                confirmPasswordField.setText("");
                email = emailField.getText().toString().trim();
                email = email.replaceAll("\\s", "");
                if (validateEmail()) {
                    showProgress();
                    // A new communicator is built for each request, with this activity receiving
                    // the result under code 71.
                    serverClient = new ApiCommunicator(ForgotPasswordActivity.this);
                    serverClient.postUserEmail(71, subdomain,
                            email, EndpointUrls.getUrl("URL_REQUEST_RESET_PASSWORD"));
                }
            }
        });
        resetPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (hasAllFields()) {
                    if (validatePassword()) {
                        // The body nests the fields under a user object, sending the validated
                        // password as both password and confirmation.
                        JSONObject user = new JSONObject();
                        JSONObject body = new JSONObject();
                        try {
                            user.put("email", email);
                            user.put("reset_token", resetToken);
                            user.put("password", validatedPassword);
                            user.put("password_confirmation", validatedPassword);
                            body.put("user", user);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showProgress();
                        serverClient = new ApiCommunicator(ForgotPasswordActivity.this);
                        serverClient.submitJson(72, subdomain, body,
                                EndpointUrls.getUrl("URL_CONFIRM_RESET_PASSWORD"));
                    }
                } else {
                    AppUtils.showToast(ForgotPasswordActivity.this, "All fields are mandatory");
                }
            }
        });
    }

    @Override
    public void onBackPressed(){
        goToLogin();
    }
}
