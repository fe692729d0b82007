/*
 * Ships JSON log lines to a collector over a client-certificate TLS socket, running each send as
 * JobIntentService work. The static helpers fill a string-resource template with user email, app
 * version, device, model, environment and event id, then enqueue the text. onHandleWork sends it
 * only when socketFactory exists. Sends that fail on I/O are stored through ConsumerDbHelper.
 * socketFactory, host, appVersion and fallbackLogger are static and set only by init(Context).
 * Until init has built a factory, logEvent drops messages and queued work is discarded without
 * sending.
 */
package com.tortavo.consumer.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.storage.ConsumerDbHelper;

import com.tortavo.consumer.mpsconsumer.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

public class LoggerService extends JobIntentService {
    /**
     * Null until init succeeds; every send path checks it first.
     */
    private static SSLSocketFactory socketFactory;

    private static String appVersion;
    private static String host;
    private static int port = 5234;
    private static String TAG = "LoggerService";
    private static Context appContext;
    SharedPreferences prefs;
    private static ConsumerDbHelper fallbackLogger;

    /**
     * Must run before any log can be sent. It returns early, leaving socketFactory unchanged, if
     * either stored key store string is empty. appVersion joins versionName and versionCode, e.g.
     * "2.4" and 57 give "2.4.57".
     */
    public void init(Context context) {
        prefs = context.getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);
        fallbackLogger = ConsumerDbHelper.getInstance(context);
        host = "events-collector.example";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), 0);
            appVersion = String.format("%s.%s", info.versionName, info.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        try {
            // Client key and certificate come from a Base64 PKCS12 blob in preferences. The
            // trusted certificates come from a separate Base64 BKS blob.
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            String keyString = prefs.getString("KEYSTORE", "");
            if (keyString.equals("")) return;
            InputStream keyInputStream = new ByteArrayInputStream(Base64.decode(keyString, Base64.DEFAULT));
            keyStore.load(keyInputStream, "KEYSTORE_PASSWORD".toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
            KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
            keyInputStream.close();

            KeyStore trustStore = KeyStore.getInstance("BKS");
            String trustString = prefs.getString("TRUSTSTORE", "");
            if (trustString.equals("")) return;
            InputStream trustInputStream = new ByteArrayInputStream(Base64.decode(trustString, Base64.DEFAULT));
            trustStore.load(trustInputStream, "KEYSTORE_PASSWORD".toCharArray());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(trustStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // A null SecureRandom makes the TLS context use the platform default source.
            sslContext.init(keyManagers, trustManagers, null);
            socketFactory = sslContext.getSocketFactory();


        } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | UnrecoverableKeyException | KeyManagementException e) {
            // On any failure socketFactory keeps its previous value, so logging stays off if it
            // was never built.
            Log.e(TAG, "initSSLSocketFactory: Couldn't initialize socket factory " + e.getLocalizedMessage());
            e.printStackTrace();
        }

    }

    public static void logMessage(Context context, String message) {
        startLogService(context, message);
    }

    public static void logJsonEvent(Context context, String eventId, JSONObject json, String exceptionMessage) {
        SharedPreferences prefs = context.getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);
        // quote escapes quotes and backslashes and wraps the result in quotes, which substring
        // removes so the text fits inside the template's string. E.g. {"a":1} becomes {\"a\":1}.
        // appVersion prints as "null" if init never ran.
        String eventData = JSONObject.quote(json.toString());
        String message = String.format(context.getString(R.string.elk_log_json_msg),
                prefs.getString("USER_EMAIL_ID", "NOT_FOUND"),
                appVersion,
                android.os.Build.DEVICE,
                android.os.Build.MODEL,
                context.getString(R.string.ENVIRONMENT),
                eventId,
                eventData.substring(1, eventData.length() - 1),
                exceptionMessage);
        startLogService(context, message);
    }

    public static void logEvent(Context context, String eventId, String message) {
        // Drops the message silently rather than queueing work that could not be sent.
        if (socketFactory == null) return;
        SharedPreferences prefs = context.getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Activity.MODE_PRIVATE);
        // make sure message doesn't have any newlines or tabs in it
        if (message.contains("\n") || message.contains("\r") || message.contains("\t")) {
            // Runs before quote escaping, so the backslashes it adds are not altered by the next
            // step.
            message = escapeNewlines(message);
        }
        // a quote in the message would end its JSON string early
        message = message.replace("\"", "\\\"");
        String fullMessage = String.format(context.getString(R.string.elk_log_msg),
                prefs.getString("USER_EMAIL_ID", "NOT_FOUND"),
                appVersion,
                android.os.Build.DEVICE,
                android.os.Build.MODEL,
                context.getString(R.string.ENVIRONMENT),
                eventId,
                message);

        startLogService(context, fullMessage);
    }

    private static String escapeNewlines(String input) {
        // Each control character becomes two backslash characters and a letter. E.g. a line break
        // in "a\nb" becomes a\\nb, which a JSON reader decodes as a literal backslash followed by
        // n.
        return input.replace("\n", "\\\\n")
                .replace("\r", "\\\\r")
                .replace("\t", "\\\\t");
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //  Inner workings of the logger service
    /////////////////////////////////////////////////////////////////////////////////////////////////
    private static void startLogService(Context context, String message) {
        // Job id 1 is used for all work; JobIntentService expects one fixed id per service class.
        Intent intent = new Intent(context, LoggerService.class);
        intent.setAction("LOGGER_SERVICE_ACTION_LOG");
        intent.putExtra("EXTRA_LOG", message);
        enqueueWork(context, LoggerService.class, 1, intent);
    }

    /**
     * Runs on the work thread and opens a new socket for each message. Text that isn't valid JSON
     * is logged and dropped, not stored. Only an IOException stores the message for later.
     */
    private void sendLog(String json) {
        if (json == null) return;
        try {
            // validate that the JSON is truly JSON
            new JSONObject(json);

            // Opens the connection; the TLS handshake happens no later than the first write.
            Socket client = socketFactory.createSocket(host, port);
            if (client == null) return;
            OutputStream out = client.getOutputStream();
            // No charset is given, so the platform default encoding is used.
            OutputStreamWriter ow = new OutputStreamWriter(out);
            ow.write(json);
            ow.flush();
            ow.close();
            out.close();
            client.close();
        } catch (IOException e) {
            // if sending fails, persist the log message
            fallbackLogger.insertPendingLog(json);
            Log.d(TAG, "couldn't send log:" + e.toString());
        } catch (JSONException e) {
            Log.e(TAG, "Invalid json, didn't send log:" + json);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    //  Service logic
    /////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCreate() {
        super.onCreate();
        // Stored here because onHandleWork uses it for the local broadcast.
        appContext = getApplicationContext();
    }

    @Override
    protected void onHandleWork(final Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        if (action == null) return;
        if (action.equalsIgnoreCase("LOGGER_SERVICE_ACTION_LOG")) {
            final String log = intent.getStringExtra("EXTRA_LOG");
            // Empty or missing text is skipped before any network work.
            if (TextUtils.isEmpty(log)) return;
            Log.d(TAG, " got log: " + log);
            // Without a factory the work item is dequeued and discarded; it is not stored in the
            // fallback database.
            if(socketFactory != null) {
                sendLog(log);
            }
        } else if (action.equalsIgnoreCase("ACTION_TRIGGER_SERVICE")) {
            // Re-sends the received intent unchanged to local receivers instead of logging
            // anything.
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }
}
