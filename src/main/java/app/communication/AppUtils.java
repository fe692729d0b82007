package app.communication;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.tortavo.consumer.mpsconsumer.R;
import com.tortavo.consumer.services.ApplicationController;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Small UI helpers shared by the screens, and the text shown for a failed request.
 */
public class AppUtils {

    /**
     * The toast is LENGTH_LONG, so each call stays on screen longer than a short toast.
     */
    public static void showToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * A timeout or a missing connection gives the error_network_timeout text. Otherwise the
     * server's reply body is used: the "error" value of a JSON body, or the body as it came.
     * Without a body the error's own message is used, so the result is never null.
     */
    public static String getErrorMessage(VolleyError error) {
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            return ApplicationController.getInstance().getString(R.string.error_network_timeout);
        }
        if (error.networkResponse != null && error.networkResponse.data != null
                && error.networkResponse.data.length > 0) {
            // Android's default charset is UTF-8, so the body is decoded as UTF-8.
            String body = new String(error.networkResponse.data);
            try {
                // A JSON array or plain-text body throws here and is returned whole. A JSON object
                // without "error" is returned as its raw text.
                return new JSONObject(body).optString("error", body);
            } catch (JSONException e) {
                return body;
            }
        }
        return error.getMessage() != null ? error.getMessage() : "Something went wrong, please try later";
    }

    /**
     * Status texts from the server arrive in lower case; the first letter is capitalised.
     */
    public static String formatMessage(String message) {
        if (message == null || message.isEmpty()) {
            // Null and "" come back unchanged, so callers can still receive null.
            return message;
        }
        // For example, "paid" becomes "Paid". toUpperCase uses the default locale.
        return message.substring(0, 1).toUpperCase() + message.substring(1);
    }

    public static void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
