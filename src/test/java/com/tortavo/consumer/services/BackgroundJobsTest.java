/*
 * Exercises the background services under Robolectric: PurchasePollingService polling a purchase's
 * status and the active sessions, NotificationService's expiry reminders and their alarm,
 * FcmListenerService's push handling, LoggerService sending lines to the collector or keeping
 * them, and the default uncaught-exception handler. Before each test, listen records every local
 * NOTIFICATION broadcast and counts the Volley requests queued and finished on the shared queue.
 * pass moves the main-looper clock and then waits until those counts match, so counts read after
 * it are settled. Requests, acks, reset tokens and accounts are read from the ParkingApiServer
 * stub.
 */
package com.tortavo.consumer.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.JobIntentService;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.firebase.messaging.RemoteMessage;
import com.tortavo.consumer.mpsconsumer.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.Permission;
import java.time.Duration;
import java.util.*;
import java.util.stream.Collectors;

import app.communication.ApiCommunicator;
import app.parking.EndpointUrls;
import app.parking.ParkingDetails;
import app.storage.ConsumerDbHelper;
import stubs.server.LogCollector;
import stubs.server.ParkingApiServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest extends AppTestSupport {
    private Application app;
    /**
     * Every NOTIFICATION broadcast in arrival order; tests index into it by push order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final int[] queue = new int[2]; // requests queued, requests answered

    /** A ResultHandler for requests the test itself makes; keeps the last answer. */
    static class Answers extends ContextWrapper implements ApiCommunicator.ResultHandler {
        JSONObject json;
        Answers(Context base) { super(base); }
        public void handleJson(JSONObject answer, int id) { json = answer; }
        public void handleError(VolleyError error, int id) { fail("request " + id + " failed: " + error); }
    }

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) { broadcasts.add(intent); }
        }, new IntentFilter("com.tortavo.consumer.mpsconsumer.NOTIFICATION"));
        // The listener sits on the application's shared queue, so requests made by the services
        // and by the test are both counted.
        ApplicationController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queue[0]++;
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) queue[1]++;
        });
    }

    /** Lets the seconds pass on the main looper, then waits until every request sent has been answered. */
    private void pass(int seconds) {
        // idleFor runs every main-looper task that falls due within the span, including the
        // services' timers; pass(0) only runs what is due now and then waits for answers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        // Equal counts mean that no queued request is still waiting for its finished event.
        waitFor(() -> queue[1] == queue[0]);
    }

    private static long sent(String path) {
        // Counts by substring, so a path matches whatever method and host the stub records with
        // it.
        return ParkingApiServer.requests().stream().filter(r -> r.contains(path)).count();
    }

    private List<String> received(String extra) {
        // Only broadcasts that carry the extra are kept, in arrival order, so index 0 is the first
        // of them.
        return broadcasts.stream().filter(i -> i.hasExtra(extra)).map(i -> i.getStringExtra(extra)).collect(Collectors.toList());
    }

    /** As MainActivity starts it. */
    private Intent polling(int purchaseId, boolean pending) {
        // A purchase id with pending true polls that purchase's status; id 0 with pending false
        // polls the active sessions.
        return new Intent(app, PurchasePollingService.class).putExtra("SubDomain", "hartford")
                .putExtra("PurchaseId", purchaseId).putExtra("isPendingTransaction", pending);
    }

    private void startPolling(int purchaseId, boolean pending) {
        // Each call builds a new service instance and starts it with start id 1.
        Robolectric.buildService(PurchasePollingService.class, polling(purchaseId, pending)).create().startCommand(0, 1);
    }

    @Test
    public void pollingAsksEveryFiveSecondsUntilAResultThenFollowsTheActiveSessionsUntilNoneIsLeft() throws Exception {
        signIn(EMAIL, PASSWORD);
        // With 12 pending answers set, the thirteenth status request is the first to get a result,
        // which is why sent stops at 13.
        ParkingApiServer.setPendingPolls(12);
        Answers answers = new Answers(app);
        ParkingDetails details = new ParkingDetails();
        details.setDeviceId(11);
        details.setSpotId("1");
        details.setParkingDuration(30);
        // The purchase goes through ApiCommunicator directly, and its answer supplies the id to
        // poll.
        new ApiCommunicator(answers).postParkingPurchase(35, "hartford", details, EndpointUrls.getUrl("URL_PURCHASE_PARKING"));
        waitFor(() -> answers.json != null);
        int purchaseId = answers.json.getJSONObject("purchase_parking").getInt("id");
        String status = "purchase_parking/" + purchaseId + ".json";
        startPolling(purchaseId, true);
        // This puts the checks on the polling ticks: at 4 s there is no request, one more second
        // reaches the first at 5 s, and each further 5 s adds one.
        pass(4);
        for (int poll = 0; poll <= 14; poll++) {
            // At the check after 5·poll seconds, poll requests have gone out, capped at 13; poll
            // 14 shows no fourteenth, so the result ends status polling.
            assertEquals(Math.min(poll, 13), sent(status));
            assertEquals(poll >= 12 ? 1 : 0, received("RemovePendingDialog").size()); // 12 "pending" answers
            assertEquals(poll >= 13 ? 1 : 0, received("PollingResponse").size());
            pass(poll == 0 ? 1 : 5);
        }
        JSONObject result = new JSONObject(received("PollingResponse").get(0));
        assertEquals("success", result.getString("result"));

        String sessions = "GET hartford.parking-us.example/api/v1/parking_sessions.json";
        startPolling(0, false);
        // Sessions are asked for every 30 s: none by 29 s, the first at 30 s with its answer
        // broadcast by the check a second later, the second at 60 s.
        pass(29);
        for (int poll = 0; poll < 2; poll++) {
            assertEquals(poll, sent(sessions));
            pass(1);
            assertEquals(poll + 1, received("ActiveSessionsResponse").size());
            pass(29);
        }
        JSONObject list = new JSONObject(received("ActiveSessionsResponse").get(1));
        // The second list shows the session the successful purchase opened.
        assertEquals(result.getInt("parking_session_id"), list.getJSONArray("parking_sessions").getJSONObject(0).getInt("id"));
        // Cleared so that the wait below stops on the end-session answer, not on the purchase
        // answer still held.
        answers.json = null;
        new ApiCommunicator(answers).sendEndSession(70, "hartford", result.getInt("parking_session_id"), "", EndpointUrls.getUrl("URL_END_SESSION"));
        waitFor(() -> answers.json != null);
        // The tick at 90 s comes after the session has ended, so the third sessions request
        // returns an empty list.
        pass(1);
        pass(60);
        assertEquals(3, sent(sessions)); // the empty list stops it
        assertEquals(0, new JSONObject(received("ActiveSessionsResponse").get(2)).getJSONArray("parking_sessions").length());
    }

    @Test
    public void failedStatusRequestsCountTowardTheDialogEventAndTheFailureAt180() throws Exception {
        startPolling(999, true); // not signed in: every status request fails
        // Requests go out every 5 s whether they fail or not: the twelfth failure still fires the
        // dialog event, the 180th ends polling with a failed result, and the 181st tick sends
        // nothing.
        for (int poll = 1; poll <= 181; poll++) {
            pass(5);
            assertEquals(Math.min(poll, 180), sent("purchase_parking/999.json"));
            assertEquals(poll >= 12 ? 1 : 0, received("RemovePendingDialog").size());
            assertEquals(poll >= 180 ? 1 : 0, received("PollingResponse").size());
        }
        // Compared as exact text, so key order and spacing of the failure result matter.
        assertEquals("{\"id\":0,\"result\":\"failed\",\"match_attempts\":30}", received("PollingResponse").get(0));
    }

    @Test
    public void theRunningServiceStartedAgainKeepsOneLoopAndTellsTheDialogEventOfEachPurchase() {
        // One instance whose onStartCommand is called directly, to see what a restart does to a
        // loop that is already running.
        PurchasePollingService service = Robolectric.buildService(PurchasePollingService.class).create().get();
        String sessions = "GET hartford.parking-us.example/api/v1/parking_sessions.json";
        service.onStartCommand(polling(0, false), 0, 1); // not signed in: the sessions requests fail and it goes on
        pass(10);
        // Restarting at 10 s moves the first run to 40 s; two loops would have sent six requests,
        // at 30, 60 and 90 s and at 40, 70 and 100 s.
        service.onStartCommand(polling(0, false), 0, 2); // before its first run
        pass(90);
        assertEquals(3, sent(sessions)); // at 40, 70 and 100 s
        service.onStartCommand(polling(998, true), 0, 3);
        service.onStartCommand(polling(0, false), 0, 4); // the sessions go on beside the purchase
        pass(60); // 12 failed status requests
        assertEquals(12, sent("purchase_parking/998.json"));
        service.onStartCommand(polling(999, true), 0, 5); // the next purchase
        pass(60);
        // Purchase 999 reaches its own twelfth failure within the next 60 s, so the dialog event
        // comes once per purchase, not once per service.
        assertEquals(2, received("RemovePendingDialog").size());
    }

    private static String text(Notification shown) {
        return shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent opens(Notification shown) {
        // The Intent saved in the notification's content PendingIntent, which is what tapping it
        // opens.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void expiryReminderOpensTheAppOrSignInAndIsRepeatedAtFiveMinutes() {
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Time before the first start, the lower bound for the alarm check.
        long before = System.currentTimeMillis();
        for (boolean signedIn : new boolean[] {false, true}) {
            // An empty token counts as signed out, so the first run's notification opens
            // LoginActivity and the second's opens MainActivity.
            prefs.edit().putString("AUTH_TOKEN", signedIn ? "token" : "").commit();
            Bundle extras = new Bundle(); // as MainActivity starts it
            extras.putInt("NotificationSetFor", 15);
            extras.putString("Municipality", "hartford");
            extras.putInt("SessionId", 7);
            extras.putString("SpotName", "A1");
            extras.putInt("PendingIntentId", 7);
            Robolectric.buildService(NotificationService.class,
                    new Intent(app, NotificationService.class).putExtra("ExtraBundle", extras)).create().startCommand(0, 1);
            Notification shown = notifications.getNotification(7);
            assertEquals("Your parking session at the spot A1 will end in 15 minutes", text(shown));
            assertEquals(text(shown), shown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
            Intent open = opens(shown);
            assertEquals((signedIn ? MainActivity.class : LoginActivity.class).getName(), open.getComponent().getClassName());
            // The four extras are joined into one string so that a single comparison shows every
            // one that differs.
            assertEquals("Notification 15 7 hartford", open.getStringExtra("Flag") + " " + open.getIntExtra("TimeRemaining", 0)
                    + " " + open.getIntExtra("SessionId", 0) + " " + open.getStringExtra("Municipality"));
        }
        // started for 15, it set one alarm for ten minutes later that starts it again for 5, the last reminder
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 600000 ms is ten minutes; the bounds allow for the time between the first start and now.
        assertTrue(alarm.getTriggerAtMs() >= before + 600000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 600000);
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        // The alarm's saved Intent starts the service again, now for 5 minutes, and no further
        // alarm follows.
        Robolectric.buildService(NotificationService.class, shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 2);
        assertEquals("Your parking session at the spot A1 will end in 5 minutes", text(notifications.getNotification(7)));
        assertNull(alarms.peekNextScheduledAlarm());
    }

    private static RemoteMessage push(String type, int id, String... more) {
        Map<String, String> data = new HashMap<>();
        data.put("push_type", type);
        data.put("alert", "Alert " + id);
        // The history id doubles as the notification id the tests look up.
        data.put("mobile_alert_history_id", "" + id);
        data.put("channel_msg_number", "1");
        // more alternates keys and values, so its length must be even.
        for (int k = 0; k < more.length; k += 2) data.put(more[k], more[k + 1]);
        return new RemoteMessage.Builder("app").setData(data).build();
    }

    @Test
    public void eachKnownPushShowsANotificationBroadcastsItsExtrasAndIsAcked() {
        // Logged in with a home subdomain, which is why each ack is recorded under hartford.
        prefs.edit().putString("HOME_SUBDOMAIN", "hartford").putBoolean("IS_LOGGED_IN", true).commit();
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        String[][] pushes = { // push_type, the extra it is broadcast under, more data
                {"expiring_session", "expiring_session", "id", "7", "estimated_time_remaining", "12"},
                {"purchase_parking", "purchase_parking"},
                {"concierge_communication", "concierge_communication"},
                {"concierge_vehicle_tag_registration_failed", "concierge_vehicle_tag_registration"},
                {"concierge_vehicle_tag_registration_active", "concierge_vehicle_tag_registration"},
                {"consolidated_purchase", "consolidated_purchase"},
                {"concierge_de_enrolled", "concierge_de_enrolled"},
                {"violation", "violation", "id", "501", "municipality_subdomain", "hartford", "parking_session_id", "9"},
                {"mystery", null}};
        for (int i = 0; i < pushes.length; i++) {
            int id = 100 + i;
            // The columns from the third on are the key and value pairs passed as more.
            fcm.onMessageReceived(push(pushes[i][0], id, Arrays.copyOfRange(pushes[i], 2, pushes[i].length)));
            // Runs the work posted for the push and waits for its ack request to be answered.
            pass(0);
            // An unknown type shows nothing and broadcasts nothing: the count stays at i because
            // each earlier push added exactly one broadcast.
            if (pushes[i][1] == null) {
                assertNull(notifications.getNotification(id));
                assertEquals(i, broadcasts.size());
                continue;
            }
            assertEquals("Alert " + id, text(notifications.getNotification(id)));
            Intent open = opens(notifications.getNotification(id));
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            // The push type is the assertion message, so a failure names the push; both concierge
            // registration types share one extra name.
            assertEquals(pushes[i][0], "Alert " + id, open.getStringExtra(pushes[i][1]));
            assertEquals("Alert " + id, broadcasts.get(i).getStringExtra(pushes[i][1]));
            assertEquals("hartford/" + id, ParkingApiServer.acks().get(i));
        }
        // Every push except the unknown one was acked.
        assertEquals(pushes.length - 1, ParkingApiServer.acks().size());
        Intent expiring = broadcasts.get(0), violation = broadcasts.get(7);
        // The string data 7 and 12 reach the broadcast as int extras.
        assertEquals("7 12", expiring.getIntExtra("SessionId", 0) + " " + expiring.getIntExtra("EstTimeRemaining", 0));
        assertEquals("501 hartford 9", violation.getIntExtra("violation_id", 0) + " " + violation.getStringExtra("violation_subdomain")
                + " " + violation.getIntExtra("violation_parking_session_id", 0));

        // signed out with "remember me": it opens sign-in, which is told to sign in by itself
        prefs.edit().putBoolean("IS_LOGGED_IN", false).putBoolean("REMEMBER_ME", true).commit();
        fcm.onMessageReceived(push("purchase_parking", 200));
        pass(0);
        assertEquals(LoginActivity.class.getName(), opens(notifications.getNotification(200)).getComponent().getClassName());
        // Both defaults are false, so both flags must have been stored as true.
        assertTrue(prefs.getBoolean("AUTO_LOGIN", false) && prefs.getBoolean("GOTO_ACCOUNT_DETAILS", false));

        // a push without its history id and channel number is still shown; one without a type is skipped
        Map<String, String> partial = new HashMap<>();
        partial.put("push_type", "purchase_parking");
        partial.put("alert", "Alert 0");
        // Without a history id, the notification is shown under id 0.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(partial).build());
        partial.remove("push_type");
        partial.put("mobile_alert_history_id", "300");
        // The same map with its type removed and a history id of 300 added: no notification 300
        // appears.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(partial).build());
        pass(0);
        assertEquals("Alert 0", text(notifications.getNotification(0)));
        assertNull(notifications.getNotification(300));
    }

    @Test
    public void loggedLinesReachTheCollectorOverTlsOrAreKeptWhenItCannotBeReached() throws Exception {
        signIn(EMAIL, PASSWORD); // stores the ELK keys and sets the logger up with them
        LoggerService logger = Robolectric.buildService(LoggerService.class).create().get();
        // a JSON event keeps its payload; its work, dropped by the job scheduler here, is taken as before Android O
        Map<?, ?> enqueuers = ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer");
        int sdk = Build.VERSION.SDK_INT;
        // Below Android O, JobIntentService starts the service for each enqueued Intent, so
        // Robolectric records those Intents as started services.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        enqueuers.clear(); // made for the job scheduler, and made again after
        // Cleared so that getNextStartedService returns the two logging Intents in the order they
        // were made.
        shadowOf(app).clearStartedServices();
        try {
            LoggerService.logJsonEvent(app, "ApiCommunicator", new JSONObject().put("plate_number", "AB 123"), "postAddLicencePlate");
            LoggerService.logEvent(app, "AndroidMobileCrash", "For input string: \"x1\"");
        } finally {
            // Restored in finally so that a failing log call cannot leave the fake SDK level in
            // place for later code.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            enqueuers.clear();
        }
        logger.onHandleWork(shadowOf(app).getNextStartedService());
        waitFor(() -> LogCollector.lines().stream().anyMatch(l -> l.contains("AB 123")));
        String line = LogCollector.lines().stream().filter(l -> l.contains("AB 123")).findFirst().get();
        // event_data holds the payload as a JSON string, compared as exact text.
        assertEquals("{\"plate_number\":\"AB 123\"}", new JSONObject(line).getString("event_data"));
        // so does a logged message with quotes in it
        logger.onHandleWork(shadowOf(app).getNextStartedService());
        waitFor(() -> LogCollector.lines().stream().anyMatch(l -> l.contains("x1")));
        line = LogCollector.lines().stream().filter(l -> l.contains("x1")).findFirst().get();
        assertEquals("For input string: \"x1\"", new JSONObject(line).getString("message"));
        // logEvent enqueues this intent as job work, which Robolectric drops: it is handed over as the job would
        Intent work = new Intent(app, LoggerService.class).setAction("LOGGER_SERVICE_ACTION_LOG");
        // work is reused; each putExtra replaces EXTRA_LOG.
        logger.onHandleWork(work.putExtra("EXTRA_LOG", "{\"n\":-1}"));
        waitFor(() -> LogCollector.lines().contains("{\"n\":-1}"));
        // With the server down, every line below fails to send and is kept in the pending-log
        // table.
        ParkingApiServer.stop(); // the collector too
        try {
            for (int i = 0; i <= 100; i++) logger.onHandleWork(work.putExtra("EXTRA_LOG", "{\"n\":" + i + "}"));
        } finally {
            // Started again in finally so that a failure here does not leave later tests without a
            // server.
            ParkingApiServer.start();
        }
        // kept in a ring of 50 (sign-in starts the counter at 1): the last 50 lines, across two turns of it
        Set<String> last50 = new HashSet<>();
        // n runs from 0 to 100, 101 lines in all; only n from 51 to 100 remain in the 50 slots,
        // and the -1 line, already delivered, is not kept.
        for (int i = 51; i <= 100; i++) last50.add("{\"n\":" + i + "}");
        List<String> kept = ConsumerDbHelper.getInstance(app).getPendingLogRequests();
        assertEquals(50, kept.size());
        assertEquals(last50, new HashSet<>(kept));

        // trigger work is passed on as a local broadcast, also where nothing of the process has used them yet
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        logger.onHandleWork(new Intent("ACTION_TRIGGER_SERVICE"));
    }

    @Test
    public void uncaughtExceptionClearsTheAppDataButKeepsTheRememberedSignIn() throws Exception {
        // A remembered login plus a token, so that what the handler clears can be told apart from
        // what it keeps.
        prefs.edit().putString("USER_EMAIL_ID", EMAIL).putString("USER_PASSWORD", PASSWORD).putBoolean("REMEMBER_ME", true)
                .putString("AUTH_TOKEN", "token").commit();
        // A pending log row makes the database file exist before the crash.
        ConsumerDbHelper.getInstance(app).insertPendingLog("{}");
        File file = new File(app.getFilesDir(), "kept.txt");
        assertTrue(file.createNewFile());
        // the handler ends with System.exit(2); a security manager turns that into an exception here
        System.setSecurityManager(new SecurityManager() {
            // Allowing every other check lets the manager be installed and removed again.
            @Override public void checkPermission(Permission permission) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            // Called directly on the installed default handler; it must end in exit, otherwise
            // fail reports that it returned.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
            fail("no exit");
        } catch (SecurityException e) {
            assertEquals("exit 2", e.getMessage());
        } finally {
            // Removed in finally so that exit checks stop throwing for the code that runs next.
            System.setSecurityManager(null);
        }
        assertFalse(file.exists());
        assertFalse(app.getDatabasePath("mps_consumer_data").exists());
        // The token and the crash key are gone along with the rest of the data.
        assertFalse(prefs.contains("AUTH_TOKEN") || prefs.contains("crash"));
        assertEquals(EMAIL, prefs.getString("USER_EMAIL_ID", ""));
        assertEquals(PASSWORD, prefs.getString("USER_PASSWORD", ""));
        // With defaults of false, both flags must be stored as true after the handler ran, and
        // IS_FIRST_TIME_LOGIN, whose default is true, must be stored as false.
        assertTrue(prefs.getBoolean("REMEMBER_ME", false) && prefs.getBoolean("IS_USER_AGREEMENT_ACCEPTED", false));
        assertFalse(prefs.getBoolean("IS_FIRST_TIME_LOGIN", true));
    }
}
