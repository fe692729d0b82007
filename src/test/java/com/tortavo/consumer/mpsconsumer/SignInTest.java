/*
 * Drives the sign-in and password-reset screens under Robolectric against the ParkingApiServer
 * stub, then checks what lands in the shared preferences, the ConsumerDbHelper database, the log,
 * dialogs and toasts, and the stub's request list. clickSignIn builds a LoginActivity with the
 * user agreement already accepted, fills in its fields and clicks Sign In. dialogWith then waits
 * for the alert that answer produces. Tests that expect a rejection also check that the stub's
 * request list did not grow, so validation must stop the flow on the screen.
 */
package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import app.parking.LocationRegistry;
import app.storage.ConsumerDbHelper;
import stubs.server.ParkingApiServer;

/** Signing in, its error dialogs, Remember me, and resetting a forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends AppTestSupport {

    /**
     * Returns the screen so that callers can read the Intent it starts next or click its dialogs;
     * the server's answer arrives later, so callers wait for its effect instead of reading it
     * right after the click.
     */
    private LoginActivity clickSignIn(String email, String password, boolean remember) {
        // commit writes synchronously, so the flag is already stored when setup() creates the
        // screen.
        prefs.edit().putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        ((Switch) login.findViewById(R.id.switchRememberMe)).setChecked(remember);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    /** Waits for a dialog whose message holds the text, and returns it. */
    private static AlertDialog dialogWith(String text) {
        // Both checks are needed because the latest dialog may be an older one: after the
        // wrong-password dialog, the next sign-in still sees that dialog as latest until its own
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(text));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void signInStoresTheLoginAndLoadsDataBeforeOpeningMain() {
        // signIn hands back the Intent the login screen started; its extras carry the flag and the
        // home municipality on to MainActivity.
        Intent main = signIn(EMAIL, PASSWORD);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("Login", main.getStringExtra("Flag"));
        assertEquals("hartford", main.getStringExtra("Municipality"));
        assertEquals(1, main.getIntExtra("MunicipalityId", 0));

        // The empty default makes a missing token fail, and the log check below needs a non-empty
        // token, since contains with an empty string matches every line.
        assertFalse(prefs.getString("AUTH_TOKEN", "").isEmpty());
        assertEquals("hartford", prefs.getString("HOME_SUBDOMAIN", null));
        assertEquals("Hartford, CT", prefs.getString("MUNICIPALITY_NAME", null));
        assertEquals(101, prefs.getInt("USER_ID", 0));
        assertEquals(EMAIL, prefs.getString("USER_EMAIL_ID", null));
        assertTrue(prefs.contains("KEYSTORE") && prefs.contains("TRUSTSTORE"));
        // With a default of true, only an explicitly stored false passes, so the key must be
        // written even when Remember me is off.
        assertFalse(prefs.getBoolean("AUTO_LOGIN", true));
        // not remembered: the password isn't kept; neither the token nor the user's data go to the log
        assertFalse(prefs.contains("USER_PASSWORD"));
        // Each log message is also the assertion message, so a failure shows the line that leaked.
        for (ShadowLog.LogItem line : ShadowLog.getLogs())
            assertFalse(line.msg, line.msg.contains(prefs.getString("AUTH_TOKEN", "")) || line.msg.contains("555-0100"));

        // Sign-in fills the local database before MainActivity opens: three states, lots with City
        // Garage first, and kiosk 71.
        ConsumerDbHelper db = ConsumerDbHelper.getInstance(RuntimeEnvironment.getApplication());
        assertEquals(3, db.getStates().size());
        assertEquals("City Garage", db.getLots().get(0).getName());
        assertNotNull(db.getKioskTest(71));
    }

    @Test
    public void loginResponseKeepsItsSettingsApartAndOneThatCantBeStoredStopsTheSignIn() throws Exception {
        prefs.edit().putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A minimal municipality and user shaped like the login answer; handleJson is called
        // directly, so no request is involved.
        JSONObject site = new JSONObject().put("id", 1).put("name", "Hartford, CT").put("subdomain", "hartford")
                .put("handicap_warning_text", "").put("pay_by_plate", false).put("consumer_concierge_settings", new JSONObject());
        JSONObject user = new JSONObject().put("id", 101).put("municipality_id", 1)
                .put("send_sms_as_backup_for_push_notification", true).put("auto_de_enroll_concierge", false);
        // response holds user by reference, so the phone number put on user later changes this
        // same response.
        JSONObject response = new JSONObject().put("token", "t1").put("user", user).put("municipalities", new JSONArray().put(site));
        // a user without a phone number: nothing is stored, and the sign-in goes no further
        login.handleJson(response, 0);
        dialogWith("Application is not available");
        assertFalse(prefs.contains("AUTH_TOKEN"));
        // No stored token and an empty request list show that the answer was rejected before any
        // setting was written or any follow-up request went out.
        assertTrue(ParkingApiServer.requests().isEmpty());

        user.put("phone_number", "555-0100");
        login.handleJson(response, 0);
        // Each user flag is stored under its own key; the defaults are the opposite of the
        // expected values, so a missing key fails.
        assertTrue(prefs.getBoolean("SHOULD_SEND_SMS_BACKUP_FOR_PUSH_NOTIFICATIONS", false));
        assertFalse(prefs.getBoolean("SHOULD_AUTO_DE_ENROLL_CONCIERGE", true));
    }

    @Test
    public void theNewFeatureLabelStopsChangingColourOnceTheScreenIsDestroyed() throws Exception {
        prefs.edit().putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
        // The controller is kept so that the same screen can be taken through pause, stop and
        // destroy.
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        TextView label = screen.get().findViewById(R.id.textView_new_feature);
        screen.pause().stop().destroy();
        // The real-time sleeps give any timer left by the destroyed screen the chance to post its
        // next colour change, and idle runs whatever was posted to the main looper.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        // Set after destruction: if a colour change still ran, the background would no longer be
        // transparent at the end.
        label.setBackgroundColor(Color.TRANSPARENT);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) label.getBackground()).getColor());
    }

    @Test
    public void emptyFieldsSendNothing() {
        clickSignIn(EMAIL, "", false);
        assertEquals("All fields are mandatory!", ShadowToast.getTextOfLatestToast());
        assertTrue(ParkingApiServer.requests().isEmpty());
    }

    @Test
    public void wrongPasswordOffersRetryAndLockedAccountOffersReset() {
        clickSignIn(EMAIL, "Wrong#2024", false);
        // The positive button of the invalid-credentials dialog is labelled Retry.
        assertEquals("Retry", dialogWith("Invalid email or password").getButton(DialogInterface.BUTTON_POSITIVE).getText());

        LoginActivity login = clickSignIn("locked@example.com", PASSWORD, false);
        // For a locked account, the positive button leads to ForgotPasswordActivity, read from the
        // screen that showed the dialog.
        dialogWith("Your account has been locked").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), nextStarted(login).getComponent().getClassName());
    }

    @Test
    public void rememberMeSignsInByItselfOnTheNextStart() {
        assertEquals(MainActivity.class.getName(), nextStarted(clickSignIn(EMAIL, PASSWORD, true)).getComponent().getClassName());
        // A fresh screen with nothing typed signs in by itself from the remembered login.
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), nextStarted(again).getComponent().getClassName());
        // One token request for the typed sign-in and one for the automatic one.
        assertEquals(2, ParkingApiServer.requests().stream().filter(r -> r.contains("/tokens.json")).count());
    }

    @Test
    public void resetBeforeAnySignInGoesToAMunicipalityOfTheRegistry() {
        // Nothing is stored yet, so no home subdomain is known.
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        ((EditText) forgot.findViewById(R.id.EdtTextEmailId)).setText(EMAIL);
        forgot.findViewById(R.id.buttonGenerateToken).performClick();
        dialogWith("token has been sent");
        assertNotNull(ParkingApiServer.resetToken(EMAIL));
        // Request entries read as the method followed by host and path, so the first request must
        // be a POST to the host of the registry's first location.
        String host = LocationRegistry.listLocations().get(0).getSubdomain() + ".parking-us.example/";
        assertTrue(ParkingApiServer.requests().get(0).startsWith("POST " + host));
    }

    @Test
    public void backFromResetKeepsTheRememberedSignIn() {
        nextStarted(clickSignIn(EMAIL, PASSWORD, true));
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.textViewBack).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
        assertEquals(EMAIL, prefs.getString("USER_EMAIL_ID", null));
        assertEquals(PASSWORD, prefs.getString("USER_PASSWORD", null));
    }

    @Test
    public void forgotPasswordResetsWithTheToken() {
        // With a home subdomain stored, the reset button shows from the start.
        prefs.edit().putString("HOME_SUBDOMAIN", "hartford").commit();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        assertTrue(forgot.findViewById(R.id.buttonResetPassword).isShown());
        ((EditText) forgot.findViewById(R.id.EdtTextEmailId)).setText(EMAIL);
        forgot.findViewById(R.id.buttonGenerateToken).performClick();
        dialogWith("token has been sent");
        String token = ParkingApiServer.resetToken(EMAIL);
        assertNotNull(token);
        // Request count once the token is sent; the two rejected attempts below must not add to
        // it.
        int sent = ParkingApiServer.requests().size();

        ((EditText) forgot.findViewById(R.id.EdtTextToken)).setText(token);
        EditText password = forgot.findViewById(R.id.EdtTextNewPassword);
        EditText confirmation = forgot.findViewById(R.id.EdtTextConfirmNewPassword);
        password.setText("newpass#1");
        confirmation.setText("newpass#1");
        forgot.findViewById(R.id.buttonResetPassword).performClick();
        // An all-lower-case password is refused for lacking an upper case letter.
        dialogWith("upper case letter");
        password.setText("Newpass#1");
        confirmation.setText("Newpass#2");
        forgot.findViewById(R.id.buttonResetPassword).performClick();
        dialogWith("Passwords do not match");
        assertEquals(sent, ParkingApiServer.requests().size());

        confirmation.setText("Newpass#1");
        ((Switch) forgot.findViewById(R.id.switchRememberMe)).setChecked(true);
        forgot.findViewById(R.id.buttonResetPassword).performClick();
        dialogWith("changed successfully").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(forgot).getComponent().getClassName());
        // The stub's account holds the new password, so the reset reached the server.
        assertEquals("Newpass#1", ParkingApiServer.account(EMAIL).optString("password"));
        assertEquals("Newpass#1", prefs.getString("USER_PASSWORD", null));
    }
}
