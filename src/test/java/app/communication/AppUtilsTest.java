/*
 * Checks that AppUtils.getErrorMessage turns Volley errors into user-facing text: the "error"
 * field of a JSON server body, a non-JSON body shown as it came, and one shared network string for
 * timeouts and lost connections.
 */
package app.communication;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.tortavo.consumer.mpsconsumer.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    /**
     * Builds a ServerError whose response carries the status and body bytes, not-modified false, a
     * network time of 0 and no headers.
     */
    private static ServerError serverError(int status, String body) {
        return new ServerError(new NetworkResponse(status, body.getBytes(), false, 0, new ArrayList<Header>()));
    }

    @Test
    public void errorMessageIsTheServerBodyMessage() {
        assertEquals("Your account has been locked",
                AppUtils.getErrorMessage(serverError(423, "{\"error\":\"Your account has been locked\"}")));
        // a body that is not JSON is shown as it came
        assertEquals("Upgrade Required", AppUtils.getErrorMessage(serverError(426, "Upgrade Required")));
    }

    @Test
    public void timeoutAndNoConnectionGiveTheNetworkText() {
        // Read from resources, so the test follows whatever text the string resource holds.
        String expected = RuntimeEnvironment.getApplication().getString(R.string.error_network_timeout);
        assertEquals(expected, AppUtils.getErrorMessage(new TimeoutError()));
        assertEquals(expected, AppUtils.getErrorMessage(new NoConnectionError()));
    }
}
