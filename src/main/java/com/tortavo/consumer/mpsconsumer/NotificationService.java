/*
 * Posts a parking-session reminder notification and, when started for 15 minutes, sets an alarm
 * that restarts this service for a five-minute reminder. Each start reads an ExtraBundle into the
 * extras field, which showNotification and scheduleAlarm both read and scheduleAlarm rewrites, so
 * both need onStartCommand to have run first. handleJson takes a server response with
 * estimated_time_remaining, books the same follow-up when more than five minutes remain, and then
 * notifies; handleError only classifies and logs the failure.
 */
package com.tortavo.consumer.mpsconsumer;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.communication.ApiCommunicator;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

public class NotificationService extends Service implements ApiCommunicator.ResultHandler {

    String logTag = NotificationService.class.getSimpleName();
    Bundle extras=null;
    int notificationSetFor;
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no ExtraBundle the service does nothing; START_NOT_STICKY keeps the system from
        // restarting it after it is killed.
        extras = intent.getExtras().getBundle("ExtraBundle");
        if(extras != null) {
            SharedPreferences preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",Context.MODE_PRIVATE);
            preferences.edit();
            notificationSetFor = extras.getInt("NotificationSetFor");
            // 15 shows a 15-minute reminder and books the five-minute one; any other value of 5 or
            // more is reported as 5, as when the alarm restarts the service; lower values are
            // shown as given.
            if (notificationSetFor == 15) {
                showNotification(notificationSetFor);
                scheduleAlarm(15);
            } else if (notificationSetFor >= 5) {
                showNotification(5);
            } else {
                showNotification(notificationSetFor);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void handleError(VolleyError error, int requestCode) {
        // Server and network errors are rebuilt from the response body, so the final log line
        // carries the server's text instead of Volley's.
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            getString(R.string.error_network_timeout);
        } else if (error instanceof AuthFailureError) {
            Log.d(logTag, "Error Response == " + error.toString());
        } else if (error instanceof ServerError) {
            VolleyError err = new VolleyError(new String(error.networkResponse.data));
            err.getMessage();
            Log.d(logTag, "Error Response == " + err.toString());
            error = err;
        } else if (error instanceof NetworkError) {
            Log.d(logTag, "Error Response == " + error.toString());
            VolleyError err = new VolleyError(new String(error.networkResponse.data));
            err.getMessage();
            error = err;
        } else if (error instanceof ParseError) {
            Log.d(logTag, "Error Response == " + error.toString());
        }
        Log.e(logTag, "Error response :" + error.getMessage());
    }

    @Override
    public void handleJson(JSONObject json, int requestCode) {
        try {
            Log.d(logTag, "response : " + json.toString(4));
            // Without estimated_time_remaining the value stays 0 and the notification says 0
            // minutes; more than five books the five-minute alarm before notifying.
            int timeRemaining=0;
            if(json.has("exit_timestamp")){
                json.getString("exit_timestamp");
            }
            if(json.has("estimated_time_remaining")){
                timeRemaining = json.getInt("estimated_time_remaining");
            }

            if(timeRemaining > 5) {
                scheduleAlarm(timeRemaining);
            }
            showNotification(timeRemaining);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void showNotification(int timeRemaining){
        NotificationManager mNotifyMgr =
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all earlier notifications leaves only the newest reminder.
        mNotifyMgr.cancelAll();
        Intent notificationIntent;
        SharedPreferences sharedPreferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",Context.MODE_PRIVATE);
        String authToken = sharedPreferences.getString("AUTH_TOKEN", "");
        // A stored auth token opens the main screen with the notification action; without one, a
        // tap opens login.
        if(!authToken.equals("")) {
            notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
            notificationIntent.setAction("com.tortavo.consumer.mpsconsumer.NOTIFICATION");
        }else {
            notificationIntent = new Intent(getApplicationContext(),LoginActivity.class);
        }
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("Flag","Notification");
        notificationIntent.putExtra("Municipality",extras.getString("Municipality"));
        notificationIntent.putExtra("TimeRemaining",timeRemaining);
        notificationIntent.putExtra("SessionId",extras.getInt("SessionId"));
        notificationIntent.putExtra("SpotName",extras.getString("SpotName"));
        // PendingIntentId is both the request code here and the notification id;
        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent with these.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, extras.getInt("PendingIntentId"), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext());
        mBuilder.setSmallIcon(R.mipmap.sentry_mobile_icon);
        mBuilder.setContentTitle("Sentry Mobile");
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.bigText("Your parking session at the spot "+extras.getString("SpotName")+" will end in "+timeRemaining+" minutes");
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setContentText("Your parking session at the spot "+extras.getString("SpotName")+" will end in "+timeRemaining+" minutes");
        mBuilder.setContentIntent(pendingIntent);
        mBuilder.setAutoCancel(true);
        mBuilder.setPriority(Notification.PRIORITY_LOW);
        mBuilder.setColor(getResources().getColor(R.color.white));
        Notification mNotification = mBuilder.build();
        mNotifyMgr.notify(extras.getInt("PendingIntentId"), mNotification);
        Log.d(logTag,"Notification sent successfully.. Sending broadcast now..");
        // The same intent also goes out as a local broadcast, so in-app receivers get the
        // remaining time and session extras.
        LocalBroadcastManager.getInstance(this).sendBroadcast(notificationIntent);
    }

    private void scheduleAlarm(int minutesRemaining) {
        Intent alarmIntent = new Intent();
        alarmIntent.setClass(this, NotificationService.class);
        // Setting NotificationSetFor to 5 on the shared bundle makes the restarted service take
        // the five-minute branch.
        extras.putInt("NotificationSetFor", 5);
        alarmIntent.putExtra("ExtraBundle", extras);
        // Fire when only five minutes of the remaining time are left
        Calendar calendar = Calendar.getInstance();
        // Calendar is lenient, so minute values above 59 roll over; the two readings differ by
        // minutesRemaining minus 5 minutes, for example 15 gives 600000 ms, and the alarm goes off
        // that long after now.
        calendar.set(Calendar.MINUTE, minutesRemaining);
        Long current = calendar.getTimeInMillis();
        calendar.set(Calendar.MINUTE, 5);
        Long parking = calendar.getTimeInMillis();
        Long alarmTime = System.currentTimeMillis() + (current - parking);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // With PendingIntentId as request code and FLAG_UPDATE_CURRENT, a later call for the same
        // id replaces this alarm instead of adding a second one.
        PendingIntent service = PendingIntent.getService(this, extras.getInt("PendingIntentId"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmTime > 0) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, alarmTime, service);
        }
    }
}
