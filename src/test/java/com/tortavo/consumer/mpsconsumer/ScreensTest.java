package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each screen's own onCreate inflates its layout and finds the views it casts and uses. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends AppTestSupport {

    @Test
    public void screensInflateTheirLayoutsAndFindTheirViews() {
        prefs.edit().putBoolean("IS_USER_AGREEMENT_ACCEPTED", true).commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertTrue(((TextView) login.findViewById(R.id.textViewVersion)).getText().toString().startsWith("Version: "));
        assertEquals("Help Video", ((TextView) login.findViewById(R.id.textViewHelp)).getText().toString());

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        assertTrue(forgot.findViewById(R.id.buttonResetPassword).isShown() && !forgot.isFinishing());

        Intent intent = new Intent().putExtra("Latitude", 1.5).putExtra("Longitude", 2.5).putExtra("Flag", "active");
        NavigateActivity navigate = Robolectric.buildActivity(NavigateActivity.class, intent).setup().get();
        assertEquals("Parking Sessions", ((TextView) navigate.findViewById(R.id.textViewBackToNearBy)).getText().toString());
        String url = shadowOf((WebView) navigate.findViewById(R.id.navigateWebView)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("&daddr=1.5,2.5"));
    }
}
