/*
 * Exercises the first screens under Robolectric. The launcher intent opens LoginActivity, which
 * finishes and opens LaunchingActivity when the agreement is not accepted; accepting stores the
 * flag and leads back to a login that stays open. The other tests start from a login with the flag
 * already set, follow the help link to its web page, and create an account through
 * RegistrationActivity. That last test checks the server and the preferences before signing in
 * with the new account.
 */
package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.parking.LocationRegistry;
import stubs.server.ParkingApiServer;

/** First start: the user agreement, the help video and creating an account. */
@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTestSupport {

    private LoginActivity login() {
        // Setting the flag first keeps LoginActivity open instead of redirecting to
        // LaunchingActivity.
        prefs.edit().putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void freshStartShowsTheAgreementAndAcceptingItKeepsLogin() {
        Application app = RuntimeEnvironment.getApplication();
        // The package's launcher intent, so the test starts where the system would.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        LoginActivity first = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        // Without the flag, the login finishes itself at once.
        assertTrue(first.isFinishing());
        Intent next = nextStarted(first);
        assertEquals(LaunchingActivity.class.getName(), next.getComponent().getClassName());

        LaunchingActivity launching = Robolectric.buildActivity(LaunchingActivity.class, next).setup().get();
        launching.findViewById(R.id.btnAcceptAgreement).performClick();
        assertTrue(prefs.getBoolean("IS_USER_AGREEMENT_ACCEPTED", false));
        next = nextStarted(launching);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertTrue(((TextView) login.findViewById(R.id.textViewVersion)).getText().toString().startsWith("Version: "));
        // Nothing started: with the flag set, the login waits for the user.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void helpVideoOpensItsPage() {
        LoginActivity login = login();
        assertEquals("Help Video", ((TextView) login.findViewById(R.id.textViewHelp)).getText().toString());
        login.findViewById(R.id.textViewHelp).performClick();
        Intent intent = nextStarted(login);
        assertEquals(HelpVideoActivity.class.getName(), intent.getComponent().getClassName());
        String url = intent.getStringExtra("URL");
        // The URL extra is passed on unchanged: the web view must load exactly it.
        assertTrue(url, url.startsWith("https://player.vimeo.com/video/"));
        HelpVideoActivity video = Robolectric.buildActivity(HelpVideoActivity.class, intent).setup().get();
        assertEquals(url, shadowOf((WebView) video.findViewById(R.id.helpVideoWebView)).getLastLoadedUrl());
    }

    @Test
    public void registrationCreatesAnAccountThatSignsIn() {
        LoginActivity login = login();
        login.findViewById(R.id.btnRegister).performClick();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, nextStarted(login)).setup().get();
        // The position of hartford is found by subdomain, so the test does not rely on the order
        // of the location list.
        int hartford = 0;
        while (!LocationRegistry.listLocations().get(hartford).getSubdomain().equals("hartford")) hartford++;
        ((Spinner) reg.findViewById(R.id.spinnerMunicipality)).setSelection(hartford);
        ((EditText) reg.findViewById(R.id.edtRegistrationEmail)).setText("new@example.com");
        ((EditText) reg.findViewById(R.id.edtRegistrationPassword)).setText("Newpass#1");
        ((EditText) reg.findViewById(R.id.edtRegistrationConfirmPassword)).setText("Newpass#2");
        reg.findViewById(R.id.btnCreateAccount).performClick();
        // A mismatched confirmation shows a toast and sends nothing to the server.
        assertEquals("Passwords do not match. Please re-enter", ShadowToast.getTextOfLatestToast());
        assertTrue(ParkingApiServer.requests().isEmpty());

        ((EditText) reg.findViewById(R.id.edtRegistrationConfirmPassword)).setText("Newpass#1");
        reg.findViewById(R.id.btnCreateAccount).performClick();
        // Success returns to LoginActivity, with the account on the server and the home subdomain
        // and first-login flag stored.
        assertEquals(LoginActivity.class.getName(), nextStarted(reg).getComponent().getClassName());
        assertNotNull(ParkingApiServer.account("new@example.com"));
        assertEquals("hartford", prefs.getString("HOME_SUBDOMAIN", null));
        assertTrue(prefs.getBoolean("IS_FIRST_TIME_LOGIN", false));

        Intent main = signIn("new@example.com", "Newpass#1");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The first sign-in after registering opens MainActivity with Flag set to Registration.
        assertEquals("Registration", main.getStringExtra("Flag"));
    }
}
