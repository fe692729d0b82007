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
import app.communication.ApiCommunicator;
import e.a.b.a_2;
import e.a.b.j;
import e.a.b.l;
import e.a.b.m;
import e.a.b.s;
import e.a.b.t;
import e.a.b.u;
import h.a.b_2;
import h.a.c_2;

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
        extras = intent.getExtras().getBundle("ExtraBundle");
        if(extras != null) {
            SharedPreferences preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",0);
            preferences.edit();
            notificationSetFor = extras.getInt("NotificationSetFor");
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
    public void handleUser(u error, int func) {
        if (error instanceof t || error instanceof l) {
            getString(R.string.error_network_timeout);
        } else if (error instanceof a_2) {
            Log.d(logTag, "Error Response == " + error.toString());
        } else if (error instanceof s) {
            u err = new u(new String(error.b.b));
            err.getMessage();
            Log.d(logTag, "Error Response == " + err.toString());
            error = err;
        } else if (error instanceof j) {
            Log.d(logTag, "Error Response == " + error.toString());
            u err = new u(new String(error.b.b));
            err.getMessage();
            error = err;
        } else if (error instanceof m) {
            Log.d(logTag, "Error Response == " + error.toString());
        }
        Log.e(logTag, "Error response :" + error.getMessage());
    }

    @Override
    public void handleJson(c_2 json, int func) {
        try {
            Log.d(logTag, "response : " + json.J(4));
            int timeRemaining=0;
            if(json.j("exit_timestamp")){
                json.i("exit_timestamp");
            }
            if(json.j("estimated_time_remaining")){
                timeRemaining = json.e("estimated_time_remaining");
            }

            if(timeRemaining > 5) {
                scheduleAlarm(timeRemaining);
            }
            showNotification(timeRemaining);

        } catch (b_2 e) {
            e.printStackTrace();
        }
    }

    private void showNotification(int timeRemaining){
        NotificationManager mNotifyMgr =
                (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotifyMgr.cancelAll();
        Intent notificationIntent;
        SharedPreferences sharedPreferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES",0);
        String authToken = sharedPreferences.getString("AUTH_TOKEN", "");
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
        PendingIntent pendingIntent = PendingIntent.getActivity(this, extras.getInt("PendingIntentId"), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext());
        mBuilder.p(R.mipmap.sentry_mobile_icon);
        mBuilder.j("Sentry Mobile");
        NotificationCompat.b_2 bigTextStyle = new NotificationCompat.b_2();
        bigTextStyle.g("Your parking session at the spot "+extras.getString("SpotName")+" will end in "+timeRemaining+" minutes");
        mBuilder.r(bigTextStyle);
        mBuilder.i("Your parking session at the spot "+extras.getString("SpotName")+" will end in"+timeRemaining+"minutes");
        mBuilder.h(pendingIntent);
        mBuilder.e(true);
        mBuilder.k(Notification.PRIORITY_LOW);
        mBuilder.g(getResources().getColor(R.color.white));
        Notification mNotification = mBuilder.b();
        mNotifyMgr.notify(extras.getInt("PendingIntentId"), mNotification);
        Log.d(logTag,"Notification sent successfully.. Sending broadcast now..");
        b.n.a.a_2.b(this).d(notificationIntent);
    }

    private void scheduleAlarm(int level) {
        Intent alarmIntent = new Intent();
        alarmIntent.setClass(this, NotificationService.class);
        extras.putInt("NotificationSetFor", 5);
        alarmIntent.putExtra("ExtraBundle", extras);
        // Fire when only five minutes of the remaining time are left
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.MINUTE, level);
        Long current = calendar.getTimeInMillis();
        calendar.set(Calendar.MINUTE, 5);
        Long parking = calendar.getTimeInMillis();
        Long alarmTime = System.currentTimeMillis() + (current - parking);
        AlarmManager m = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent service = PendingIntent.getService(this, extras.getInt("PendingIntentId"), alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (alarmTime > 0) {
            m.set(AlarmManager.RTC_WAKEUP, alarmTime, service);
        }
    }
}
