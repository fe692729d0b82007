/*
 * Turns Firebase data messages into local notifications. Each message's push_type chooses which
 * extra carries the alert text; unknown types are dropped. A known type gets its notification
 * channel created if needed. The notification is posted under the mobile_alert_history_id value,
 * the same intent is broadcast locally, and an acknowledgement goes to the server. The ack's
 * result returns through handleJson or handleError, which only log. prefs is loaded in
 * onMessageReceived before handlePushMessage reads it.
 */
package com.tortavo.consumer.services;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.tortavo.consumer.mpsconsumer.LoginActivity;
import com.tortavo.consumer.mpsconsumer.MainActivity;
import com.tortavo.consumer.mpsconsumer.R;

import app.communication.ApiCommunicator;
import app.communication.AppUtils;
import app.parking.EndpointUrls;

import org.json.JSONObject;

import java.util.Map;

public class FcmListenerService extends FirebaseMessagingService implements ApiCommunicator.ResultHandler {
    String TAG = "FcmListenerService";
    /**
     * Shared by channel creation and the notification builder, so notifications post to the
     * channel created here.
     */
    String channelId = "DEFAULT";
    SharedPreferences prefs;
    ApiCommunicator pushAcker;


    @Override
    public void onMessageReceived(RemoteMessage message) {
        // Must be assigned before handlePushMessage, which reads the login flags from this field.
        prefs = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);

        message.getFrom();

        handlePushMessage(message.getData());

    }

    @Override
    public void onNewToken(String refreshedToken) {
        super.onNewToken(refreshedToken);
        // The refreshed token is only logged here and not sent anywhere.
        Log.d("NEW_TOKEN", refreshedToken);
    }

    private void sendAck(int notificationId) {
        SharedPreferences sharedPreferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);
        // The ack is sent only when a non-empty HOME_SUBDOMAIN is stored; otherwise nothing is
        // acknowledged.
        String domain = sharedPreferences.getString("HOME_SUBDOMAIN", "");
        Log.e(TAG, domain);
        if (domain != null && !domain.equalsIgnoreCase("")) {
            // A new communicator per ack; this service receives its result callbacks.
            pushAcker = new ApiCommunicator(this);
            pushAcker.ackPushNotification(94, domain, EndpointUrls.getUrl("URL_ACK_PUSH_NOTIFICATION"), notificationId);
        }
    }

    /******
     * @param data dictionary of key value pairs with alert, push_type and ids
     */

    private void handlePushMessage(Map<String, String> data) {

        // A missing push_type becomes "", which matches no case below, so no notification is
        // shown.
        String pushType = data.containsKey("push_type") ? data.get("push_type") : "";
        String pushMessageContent = "";

        if (data.containsKey("alert")) {
            pushMessageContent = data.get("alert");
        }
        LoggerService.logEvent(this, TAG, "Push notification received " + data.toString());
        Boolean displayNotification = true;

        int id = 0;
        int parkingSessionId = 0;
        // A missing key gives 0, and a non-numeric value makes parseInt throw. The value is both
        // the PendingIntent request code and the notification id. For example, "512" gives id 512,
        // and a later message with 512 replaces that notification; messages without the key all
        // share 0.
        int notificationId = data.containsKey("mobile_alert_history_id") ? Integer.parseInt(data.get("mobile_alert_history_id")) : 0;
        int channelMessageNumber = data.containsKey("channel_msg_number") ? Integer.parseInt(data.get("channel_msg_number")) : 0;

        Boolean isLoggedIn = prefs.getBoolean("IS_LOGGED_IN", false);
        Boolean rememberMe = prefs.getBoolean("REMEMBER_ME", false);

        Intent pushNotificationIntent = null;
        // A logged-in user is sent to MainActivity, anyone else to LoginActivity. With remember-me
        // set, two flags are saved, each by its own commit.
        if (isLoggedIn) {
            pushNotificationIntent = new Intent(this, MainActivity.class);
        } else {
            pushNotificationIntent = new Intent(this, LoginActivity.class);
            if (rememberMe) {
                prefs.edit().putBoolean("AUTO_LOGIN", true).commit();
                prefs.edit().putBoolean("GOTO_ACCOUNT_DETAILS", true).commit();
            }
        }

        // The same intent is both the notification's content intent and the local broadcast below;
        // the action is what local receivers match on.
        pushNotificationIntent.setAction("com.tortavo.consumer.mpsconsumer.NOTIFICATION");

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // The channel is created only once. Its settings are fixed by Android after creation,
            // so edits here won't reach devices that already have it.
            if (notificationManager.getNotificationChannel(channelId) == null) {

                NotificationChannel notificationChannel = new NotificationChannel(channelId, "Sentry Mobile", NotificationManager.IMPORTANCE_DEFAULT);

                notificationChannel.setDescription("Channel description");

                notificationChannel.enableLights(true);

                notificationChannel.setLightColor(Color.RED);

                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});

                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }

        }

        // Each known type stores the alert text under its own extra key. expiring_session and
        // violation also parse numeric fields; a missing field makes parseInt throw on null.
        if (pushType.equalsIgnoreCase("expiring_session")) {

            id = Integer.parseInt(data.get("id"));
            int estRemParkTime = Integer.parseInt(data.get("estimated_time_remaining"));
            pushNotificationIntent.putExtra("expiring_session", pushMessageContent);
            pushNotificationIntent.putExtra("SessionId", id);
            pushNotificationIntent.putExtra("EstTimeRemaining", estRemParkTime);

        } else if (pushType.equalsIgnoreCase("purchase_parking")) {

            pushNotificationIntent.putExtra("purchase_parking", pushMessageContent);
        } else if (pushType.equalsIgnoreCase("concierge_communication")) {

            pushNotificationIntent.putExtra("concierge_communication", pushMessageContent);
        } else if (pushType.equalsIgnoreCase("concierge_vehicle_tag_registration_failed") || pushType.equalsIgnoreCase("concierge_vehicle_tag_registration_active")) {

            pushNotificationIntent.putExtra("concierge_vehicle_tag_registration", pushMessageContent);
        } else if (pushType.equalsIgnoreCase("consolidated_purchase")) {

            pushNotificationIntent.putExtra("consolidated_purchase", pushMessageContent);

        } else if (pushType.equalsIgnoreCase("concierge_de_enrolled")) {
            pushNotificationIntent.putExtra("concierge_de_enrolled", pushMessageContent);
        } else if (pushType.equalsIgnoreCase("violation")) {
            id = Integer.parseInt(data.get("id"));
            String municipalitySubdomain = data.get("municipality_subdomain");
            parkingSessionId = Integer.parseInt(data.get("parking_session_id"));
            pushNotificationIntent.putExtra("violation", pushMessageContent);
            pushNotificationIntent.putExtra("violation_id", id);
            pushNotificationIntent.putExtra("violation_subdomain", municipalitySubdomain);
            pushNotificationIntent.putExtra("violation_parking_session_id", parkingSessionId);

        } else {
            // Unknown types get no notification, no local broadcast and no ack.
            displayNotification = false;
        }



        if (displayNotification) {
            // FLAG_ONE_SHOT lets the pending intent fire only once, so a second tap on the same
            // notification opens nothing.
            PendingIntent newPendingIntent = PendingIntent.getActivity(this, notificationId, pushNotificationIntent, PendingIntent.FLAG_ONE_SHOT);

            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

            notificationBuilder = notificationBuilder.setSmallIcon(R.mipmap.sentry_mobile_icon)
                    .setContentTitle("Sentry Mobile")
                    .setContentText(pushMessageContent)
                    .setAutoCancel(true)
                    .setSound(alarmSound)
                    .setContentIntent(newPendingIntent)
                    .setColor(getResources().getColor(R.color.color_mps_blue))
                    .setDefaults(NotificationCompat.DEFAULT_ALL);

            // notify with an id already showing replaces that notification instead of adding one.
            notificationManager.notify(notificationId, notificationBuilder.build());

            //send the broadcast with the extra
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(pushNotificationIntent);

            // Acknowledges only after the notification is posted and broadcast.
            sendAck(notificationId);
        }
    }

    @Override
    public void handleJson(JSONObject jsonObject, int requestId) {
        LoggerService.logEvent(this, TAG, "Acking completed successfully");
    }

    @Override
    public void handleError(VolleyError error, int requestId) {
        String errorMessage = AppUtils.getErrorMessage(error);
        LoggerService.logEvent(this, TAG, errorMessage);
    }

}
