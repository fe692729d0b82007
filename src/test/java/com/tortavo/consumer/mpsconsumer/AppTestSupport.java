package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.tortavo.consumer.services.ApplicationController;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import app.storage.ConsumerDbHelper;
import stubs.server.ParkingApiServer;

/**
 * Shared by the app's Robolectric tests: the stand-in API server back at its seed, a fresh database
 * and preferences, waiting on the main looper for Volley's answers, and signing in as the app does.
 */
public abstract class AppTestSupport {
    protected static final String EMAIL = "driver@example.com";
    protected static final String PASSWORD = "Parking#2024";
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws Exception {
        // The server is started, then reset to its seed data, so each test begins from the same
        // accounts and sessions.
        ParkingApiServer.start();
        ParkingApiServer.reset();
        // The database singleton is cleared here as in ConsumerDbHelperTest, so this test's
        // context gets a new database.
        Field instance = ConsumerDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Mode 0 is MODE_PRIVATE.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", 0);
    }

    /** Nothing of one test answers in the next: its requests are cancelled and its broadcast receivers dropped. */
    @After
    public void dropLeftovers() throws Exception {
        RequestQueue queue = ApplicationController.getInstance().getRequestQueue();
        // Late Volley answers from one test would otherwise be delivered into the next test's
        // activities.
        queue.cancelAll(request -> true);
        queue.stop();
        // mInstance is the name of LocalBroadcastManager's private singleton field. Clearing it
        // gives the next test a manager with no receivers.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /** Runs the main looper until the condition holds; fails after 10 s. */
    protected static void waitFor(BooleanSupplier condition) {
        // 500 tries with 20 ms sleeps add up to about 10 s, not counting the time spent idling.
        for (int i = 0; i < 500; i++) {
            // Idling first runs the callbacks Volley has posted to the main thread before the
            // condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                // The sleep gives Volley's worker threads time to answer.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /** The next activity the given one starts, once it has started one. */
    protected static Intent nextStarted(Activity activity) {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Signs in through LoginActivity (agreement accepted) and returns the intent it opens MainActivity with. */
    protected Intent signIn(String email, String password) {
        // With the agreement already accepted, signing in goes straight on to MainActivity.
        prefs.edit().putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.edtUsername)).setText(email);
        ((EditText) login.findViewById(R.id.edtPassword)).setText(password);
        login.findViewById(R.id.btnSignIn).performClick();
        return nextStarted(login);
    }

    /** MainActivity as LoginActivity opens it for the seeded driver, with the location permission granted. */
    protected MainActivity signedInMain() {
        // The permission is granted before MainActivity is built, so its location check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = signIn(EMAIL, PASSWORD);
        assertNotNull(intent);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }
}
