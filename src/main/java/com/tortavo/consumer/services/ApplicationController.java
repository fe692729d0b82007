/*
 * Gives the whole process one shared instance, one lazily built Volley request queue and a crash
 * handler. onCreate stores the instance, subscribes to process lifecycle events and replaces the
 * default uncaught-exception handler for every thread. On a crash, handleUncaughtException logs
 * the stack trace and sends it through LoggerService. It then reads the saved login values, clears
 * the preferences and wipes the app's data directory except "lib". Finally it writes those values
 * back and ends the process.
 */
package com.tortavo.consumer.services;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;

public class ApplicationController extends Application implements LifecycleObserver {

    /**
     * Global request queue for Volley
     */
    private RequestQueue requestQueue;

    /**
     * A singleton instance of the application class for easy access in other places
     */
    private static ApplicationController instance;

    /**
     * Deletes depth-first: a directory's children go before the directory itself. It stops at the
     * first child that can't be removed and returns false, leaving the remaining entries in place.
     * Otherwise the result is that of deleting the path itself.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null) {
            if (fileOrDirectory.isDirectory()) {
                for (String child : fileOrDirectory.list()) {
                    if (!deleteRecursive(new File(fileOrDirectory, child))) {
                        return false;
                    }
                }
            }
        }
        return fileOrDirectory.delete();
    }

    public void clearAppData() {
        // clearing app data

        File cacheDirectory = getCacheDir();
        // The cache directory's parent is the app's private data directory, so cache and
        // everything beside it are visited. The deleteRecursive result is ignored, so one failed
        // entry doesn't stop the loop, and the log line is written either way.
        File applicationDirectory = new File(cacheDirectory.getParent());
        if (applicationDirectory.exists()) {
            String fileNames[] = applicationDirectory.list();
            for (String fileName : fileNames) {
                if (!fileName.equals("lib")) {
                    deleteRecursive(new File(applicationDirectory, fileName));
                    Log.i("TAG", "**************** File /data/data/APP_PACKAGE/" + fileName + " DELETED *******************");
                }
            }
        }
    }

    /**
     * Runs on the crashing thread. Order matters: the saved values are read before the clear and
     * the wipe remove them, and they are written back only after the wipe.
     */
    public void handleUncaughtException(Throwable exception) {

        Log.d("ApplicationController", "handleUncaughtException");
        Log.d("ApplicationController", "handleUncaughtException Throwable toString() is: " + exception.toString());
        Log.d("ApplicationController", "handleUncaughtException Throwable getCause() is: " + exception.getCause());
        Log.d("ApplicationController", "handleUncaughtException Throwable getCause() is: " + exception.getMessage());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        exception.printStackTrace(pw);
        Log.d("ApplicationController", "handleUncaughtException Throwable sw.toString() is: " + sw.toString());

        SharedPreferences preferences = getInstance().getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);
        LoggerService.logEvent(this, "AndroidMobileCrash", sw.toString());

        Editor editor = preferences.edit();
        editor.putBoolean("crash", true);
        editor.apply();
        String user = preferences.getString("USER_EMAIL_ID", "");
        String pwd = preferences.getString("USER_PASSWORD", "");
        Boolean rememberMe = preferences.getBoolean("REMEMBER_ME", false);
        // commit is synchronous, so the cleared preferences are on disk before clearAppData
        // deletes the files beneath them.
        editor.clear().commit();

        //Clear App data before putting our saved user data
        clearAppData();

        // Besides restoring the three saved login values, this marks first-time login as done and
        // the user agreement as accepted.
        Editor preferenceEditor = instance.getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE).edit();
        preferenceEditor.putBoolean("REMEMBER_ME", rememberMe);
        preferenceEditor.putString("USER_EMAIL_ID", user);
        preferenceEditor.putString("USER_PASSWORD", pwd);
        preferenceEditor.putBoolean("IS_FIRST_TIME_LOGIN", false);
        preferenceEditor.putBoolean("IS_USER_AGREEMENT_ACCEPTED", true);
        // commit rather than apply, because System.exit on the next line ends the process and an
        // asynchronous write could be lost.
        preferenceEditor.commit();
        // Ends the process with status 2, so no other uncaught-exception handler runs after this
        // one.
        System.exit(2);
    }

    /**
     * Returns null until onCreate has run.
     */
    public static synchronized ApplicationController getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the handler is installed, because handleUncaughtException reaches preferences
        // through getInstance and instance.
        instance = this;

        // Delivers process-wide ON_START and ON_STOP to the two annotated methods below, whose
        // bodies are empty.
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable exception) {
                handleUncaughtException(exception);
            }
        });
    }

    /**
     * @return The Volley Request queue, the queue will be created if it is null
     */
    public RequestQueue getRequestQueue() {
        // lazily initialize the request queue

        if (requestQueue == null) {
            Log.d("No request queue", "Creating one");
            // Built on the application context, so the queue is not tied to any single Activity's
            // lifetime.
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Adds the specified request to the global queue using the Default TAG.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag("VolleyPatterns");
        // 30 seconds gives a 30000 ms timeout; with 0 retries a request that times out fails at
        // once.
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(30), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    /**
     * Adds the specified request to the global queue, if tag is specified
     * then it is used else Default TAG is used.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        // set the default tag if tag is empty

        req.setTag(TextUtils.isEmpty(tag) ? "VolleyPatterns" : tag);
        // Timeout is 60000 ms with no retries; a null or empty tag falls back to the same default
        // tag as the one-argument overload.
        req.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.MINUTES.toMillis(1), 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        getRequestQueue().add(req);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
    }
}
