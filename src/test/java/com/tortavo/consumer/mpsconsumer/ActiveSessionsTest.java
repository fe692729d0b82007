/*
 * Drives MainActivity under Robolectric along the driver's path. It signs in, taps spot V1 on the
 * map, pays from the payment tab, then runs the PurchasePollingService the host starts so the
 * sessions tab lists the session. The helpers share the activity, the map and a list of service
 * intents drained from the application shadow, so a started service can still be found after
 * another helper has read it. Each test then acts on rows of the sessions list, or changes server
 * state through ParkingApiServer, and waits on the main looper for the list to redraw.
 */
package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.RemoteMessage;
import com.tortavo.consumer.services.FcmListenerService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import app.parking.ParkingSession;
import stubs.server.ParkingApiServer;

/** The sessions tab of MainActivity with a session bought through the app. */
@RunWith(RobolectricTestRunner.class)
public class ActiveSessionsTest extends AppTestSupport {
    /**
     * Set by buyOnV1 or signedInMain; tab, pay, confirm and row all read fragments through it, so
     * it must be set before any of them runs.
     */
    private MainActivity main;
    /**
     * Set asynchronously by getMapAsync; buyOnV1 waits until it is non-null and shows markers
     * before tapping.
     */
    private GoogleMap map;
    /**
     * Holds every started-service intent drained so far, because getNextStartedService yields each
     * one only once; confirm removes the poll it runs so no helper runs it twice.
     */
    private final List<Intent> services = new ArrayList<>();

    /**
     * The index is the position in the fragment manager's list; the tests use 0 for the map, 1 for
     * payment and 3 for sessions.
     */
    private Fragment tab(int position) {
        return main.getSupportFragmentManager().getFragments().get(position);
    }

    private TextView text(View in, int id) {
        return in.findViewById(id);
    }

    /** A tap on a button of the row, which the driver can only make while it is shown. */
    private void tap(View row, int id) {
        assertEquals(View.VISIBLE, row.findViewById(id).getVisibility());
        row.findViewById(id).performClick();
    }

    /** Services started so far of that class (the shadow hands each start out once). */
    private List<Intent> started(Class<?> service) {
        // Drains all new starts before filtering, so intents of other classes stay available to
        // later calls that ask for them.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) services.add(i);
        List<Intent> out = new ArrayList<>();
        // Matches on the component's class name only; the intents are returned, not removed.
        for (Intent i : services) if (i.getComponent().getClassName().equals(service.getName())) out.add(i);
        return out;
    }

    /** Purchase, Submit and the wallet on the payment tab, once the spot's rates are in; more: taps on "+". */
    private void pay(int more) {
        View payment = tab(1).getView();
        // The count is taken before paying, so the final wait looks for exactly one new purchase,
        // also on a second call in the same test.
        int purchases = ParkingApiServer.purchases().size();
        // The max-time text fills in only after the spot's rates arrive, so the wait keeps the
        // taps from running ahead of them.
        waitFor(() -> text(payment, R.id.textViewMaxTime).length() > 0);
        // Each tap adds time; with more = 1 the first test expects the server to record 30
        // minutes.
        for (int i = 0; i < more; i++) payment.findViewById(R.id.imageViewIncrement).performClick();
        payment.findViewById(R.id.btnPurchaseParking).performClick();
        // Submit on the purchase dialog opens an alert whose positive button pays from the wallet;
        // both are taken as the latest shown, so these clicks must run in this order.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ParkingApiServer.purchases().size() == purchases + 1);
    }

    /** Runs the purchase poll the host started until the session is listed; returns the first row. */
    private View confirm() {
        // A one-element array lets the lambda hand the found intent back out.
        Intent[] poll = new Intent[1];
        waitFor(() -> {
            // Only a poll flagged isPendingTransaction follows the new purchase; polls with the
            // flag false stay in services, where the violation tests pick them up.
            for (Intent i : started(PurchasePollingService.class)) if (i.getBooleanExtra("isPendingTransaction", false)) poll[0] = i;
            return poll[0] != null;
        });
        // Removed so a later call to started does not offer this pending poll again.
        services.remove(poll[0]);
        // create then startCommand runs the service as a start would, with no flags and start id
        // 1.
        Robolectric.buildService(PurchasePollingService.class, poll[0]).create().startCommand(0, 1);
        // Advances the looper clock five seconds so work the poll posts with a delay can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        return row();
    }

    private View row() {
        ExpandableListView list = tab(3).getView().findViewById(R.id.lvExp);
        // Waits for a visible list with a drawn child before any row is read.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        // The first group view, which is the row of the first session listed.
        return list.getChildAt(0);
    }

    /** Signs in and buys time on the virtual meter's spot V1 from the map. */
    private View buyOnV1(int more) {
        main = signedInMain();
        ((SupportMapFragment) tab(0).getChildFragmentManager().findFragmentById(R.id.mapMeterGroups)).getMapAsync(m -> map = m);
        // Waiting for markers keeps the tap from landing before the spot it selects is on the map.
        waitFor(() -> map != null && !map.getMarkersShown().isEmpty());
        // The coordinates of V1; the tap selects that spot before Pay opens the payment tab for
        // it.
        map.tap(new LatLng(39.8010, -89.6430));
        tab(0).getView().findViewById(R.id.btnPay).performClick();
        pay(more);
        return confirm();
    }

    @Test
    public void boughtSessionIsListedWithSpotPlateTimeLeftAndDirections() throws Exception {
        // One increment: the server records 30 minutes, and the row shows 29 or 30 depending on
        // whether a minute passed during the run.
        View row = buyOnV1(1);
        assertEquals("Spot : V1", text(row, R.id.textViewHeader).getText().toString());
        assertEquals("ABC123", text(row, R.id.textViewLicencePlate).getText().toString());
        assertTrue(text(row, R.id.textViewMeterExp).getText().toString().matches("Parking expires in (29|30) Mins"));
        assertEquals(30, ParkingApiServer.purchases().get(0).getInt("minutes"));
        // more than 15 minutes left: no reminder
        assertTrue(started(NotificationService.class).isEmpty());
        // Navigate from the row leads back to the sessions
        tap(row, R.id.navigateButton);
        // Navigate starts an activity from MainActivity whose Latitude extra carries V1's
        // coordinate.
        Intent navigate = nextStarted(main);
        assertEquals(39.8010, navigate.getDoubleExtra("Latitude", 0), 1e-9);
        NavigateActivity directions = Robolectric.buildActivity(NavigateActivity.class, navigate).setup().get();
        assertEquals("Parking Sessions", text(directions.getWindow().getDecorView(), R.id.textViewBackToNearBy).getText().toString());
    }

    @Test
    public void iLeftEndsTheSessionAndItLeavesTheList() throws Exception {
        View row = buyOnV1(0);
        // With its only session ended, the tab swaps the list for the awaiting text.
        tap(row, R.id.buttonIleft);
        TextView awaiting = text(tab(3).getView(), R.id.textViewAwaiting);
        waitFor(() -> awaiting.getVisibility() == View.VISIBLE);
        assertEquals("You have no active parking sessions", awaiting.getText().toString());
        JSONObject session = ParkingApiServer.sessions().get(0);
        // A year-first timestamp and zero time remaining show the server closed the session.
        assertTrue(session.getString("exit_timestamp").matches("\\d{4}-\\d\\d-\\d\\dT.*"));
        assertEquals(0, session.getInt("estimated_time_remaining"));
    }

    @Test
    public void buyMoreTimeExtendsTheSessionFromThePaymentTab() {
        View row = buyOnV1(0);
        // Buying more moves the pager to item 1, the payment tab, with the row's spot filled in.
        tap(row, R.id.purchaseMoreButton);
        assertEquals(1, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        assertEquals("V1", text(tab(1).getView(), R.id.edtSpotID).getText().toString());
        pay(0);
        confirm();
        // row() is read again because the list redraws; one child afterwards shows the new time
        // extended the session rather than adding a second.
        waitFor(() -> text(row(), R.id.textViewMeterExp).getText().toString().matches("Parking expires in (29|30) Mins"));
        assertEquals(1, ((ExpandableListView) tab(3).getView().findViewById(R.id.lvExp)).getChildCount());
    }

    @Test
    public void sessionInViolationOpensItsTicket() throws Exception {
        buyOnV1(0);
        // Puts the first server session in violation with 501; the test expects its ticket to read
        // Expired meter and $35.00.
        ParkingApiServer.issueViolation(ParkingApiServer.sessions().get(0).getInt("id"), 501);
        // the host's active-sessions poll brings the new state
        Intent poll = started(PurchasePollingService.class).get(0);
        // The host's poll carries the flag false, unlike the pending one confirm removed from
        // services.
        assertFalse(poll.getBooleanExtra("isPendingTransaction", true));
        Robolectric.buildService(PurchasePollingService.class, poll).create().startCommand(0, 1);
        // Thirty seconds of looper time let the poll's delayed work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // row() is called anew on each check, since the list draws fresh views after the update.
        waitFor(() -> row().findViewById(R.id.viewViolationButton).getVisibility() == View.VISIBLE);
        assertEquals("Parking expired", text(row(), R.id.textViewMeterExp).getText().toString());
        tap(row(), R.id.viewViolationButton);
        // The dialog appears after a request, so its title is polled; String.valueOf turns a null
        // title into text instead of throwing.
        waitFor(() -> "Violation".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        String ticket = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(ticket, ticket.contains("Expired meter") && ticket.contains("$35.00") && ticket.contains("ABC123"));
    }

    @Test
    public void eachRowsViolationButtonOpensItsOwnTicket() throws Exception {
        buyOnV1(0);
        // Kept so the wait below can tell when the payment tab has loaded the second spot's rates.
        String hartfordMaxTime = text(tab(1).getView(), R.id.textViewMaxTime).getText().toString();
        started(PurchasePollingService.class);
        // Draining and then clearing means only polls started from here on are run below.
        services.clear();
        // The coordinates of spot S1, the second spot bought.
        map.tap(new LatLng(39.4061, -88.7902));
        tab(0).getView().findViewById(R.id.btnPay).performClick();
        waitFor(() -> !text(tab(1).getView(), R.id.textViewMaxTime).getText().toString().equals(hartfordMaxTime));
        pay(0);
        confirm();
        ExpandableListView list = tab(3).getView().findViewById(R.id.lvExp);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        for (JSONObject s : ParkingApiServer.sessions())
            ParkingApiServer.issueViolation(s.getInt("id"), s.getString("municipality_subdomain").equals("hartford") ? 501 : 502);
        for (Intent poll : started(PurchasePollingService.class))
            if (!poll.getBooleanExtra("isPendingTransaction", true)) Robolectric.buildService(PurchasePollingService.class, poll).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        for (String[] spotAndFine : new String[][]{{"Spot : V1", "Fine: $35.00"}, {"Spot : S1", "Fine: $25.00"}}) {
            View[] row = new View[1];
            waitFor(() -> {
                // Rows are found by header rather than position, so the test holds for either
                // order of the two sessions.
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView header = list.getChildAt(i).findViewById(R.id.textViewHeader);
                    if (header != null && header.getText().toString().equals(spotAndFine[0])) row[0] = list.getChildAt(i);
                }
                return row[0] != null && row[0].findViewById(R.id.viewViolationButton).getVisibility() == View.VISIBLE;
            });
            tap(row[0], R.id.viewViolationButton);
            // The latest dialog must show this row's own fine; the other row's ticket would fail
            // the wait.
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(spotAndFine[1]));
        }
    }

    @Test
    public void aSessionWithoutItsSpotStoredLeavesTheOtherSessionsTheirOwnSpots() throws Exception {
        buyOnV1(0);
        ExpandableListView list = tab(3).getView().findViewById(R.id.lvExp);
        // A non-negative value means the row has its spot's extended data, so the session read
        // next is complete.
        waitFor(() -> ((ParkingSession) list.getExpandableListAdapter().getGroup(0)).getMaxtimeMinutesRemaining() >= 0);
        ParkingSession bought = (ParkingSession) list.getExpandableListAdapter().getGroup(0);
        // a session of this account bought elsewhere, so no spot of it is stored here, listed first
        ParkingSession elsewhere = new ParkingSession(ParkingApiServer.sessions().get(0));
        elsewhere.setId(bought.getId() + 1);
        ((ActiveSessionFragment) tab(3)).showSessions(new ArrayList<>(List.of(elsewhere, bought)));
        // Only the bought session stays listed, with its own spot V1 and id.
        assertEquals("Spot : V1", text(row(), R.id.textViewHeader).getText().toString());
        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        assertEquals(bought.getId(), ((ParkingSession) list.getExpandableListAdapter().getGroup(0)).getId());
    }

    @Test
    public void aRowDrawnAgainShowsOnlyWhatItsSessionHasNow() throws Exception {
        buyOnV1(0);
        ParkingApiServer.issueViolation(ParkingApiServer.sessions().get(0).getInt("id"), 501);
        Robolectric.buildService(PurchasePollingService.class, started(PurchasePollingService.class).get(0)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> row().findViewById(R.id.viewViolationButton).getVisibility() == View.VISIBLE);
        // new time for the row: its view, drawn for the violation, is drawn again for time remaining
        ActiveSessionFragment sessionsTab = (ActiveSessionFragment) tab(3);
        // Sends 30 minutes for position 0 to the tab's resetHandler, so the row drawn for the
        // violation is drawn again.
        Message time = Message.obtain();
        time.getData().putInt("time", 30);
        time.getData().putInt("position", 0);
        sessionsTab.resetHandler.sendMessage(time);
        waitFor(() -> text(row(), R.id.textViewMeterExp).getText().toString().startsWith("Parking expires in"));
        // The reused view's violation and unlock buttons are hidden again for a session that has
        // time.
        assertEquals(View.GONE, row().findViewById(R.id.viewViolationButton).getVisibility());
        assertEquals(View.GONE, row().findViewById(R.id.unlockButton).getVisibility());
        // a lot's row view drawn again for a meter session shows the meter's expiry
        ExpandableListView list = tab(3).getView().findViewById(R.id.lvExp);
        View row = row();
        // getGroupView with the existing row as its view redraws that same view: Kiosk leaves the
        // expiry text INVISIBLE, VirtualMeter makes it VISIBLE again.
        sessionsTab.spots.get(0).setDeviceType("Kiosk");
        list.getExpandableListAdapter().getGroupView(0, false, row, list);
        assertEquals(View.INVISIBLE, text(row, R.id.textViewMeterExp).getVisibility());
        sessionsTab.spots.get(0).setDeviceType("VirtualMeter");
        list.getExpandableListAdapter().getGroupView(0, false, row, list);
        assertEquals(View.VISIBLE, text(row, R.id.textViewMeterExp).getVisibility());
    }

    @Test
    public void expiringSessionPushRefreshesTheSessionsAndItsNotificationOpensTheirTab() {
        main = signedInMain();
        // Counts requests for the sessions list: 1 at start, 2 after the push, 3 after the
        // notification opens the tab.
        Supplier<Long> asked = () -> ParkingApiServer.requests().stream().filter(r -> r.endsWith("/api/v1/parking_sessions.json")).count();
        waitFor(() -> asked.get() == 1);
        FcmListenerService fcm = Robolectric.buildService(FcmListenerService.class).create().get();
        // An expiring_session push with 12 minutes remaining; the test expects it to post a
        // notification and ask for the sessions again.
        fcm.onMessageReceived(new RemoteMessage.Builder("app").setData(Map.of("push_type", "expiring_session", "alert", "Expiring",
                "mobile_alert_history_id", "1", "channel_msg_number", "1", "id", "7", "estimated_time_remaining", "12")).build());
        waitFor(() -> asked.get() == 2);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's pending intent is unwrapped to its saved intent and handed to
        // onNewIntent as a tap would; it must select pager item 3.
        main.onNewIntent(shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent());
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getCurrentItem());
        waitFor(() -> asked.get() == 3);
    }

    @Test
    public void sessionNearItsEndGetsOneReminder() {
        buyOnV1(0);
        // With no increments, exactly one NotificationService start is expected, unlike the
        // 30-minute purchase of the first test.
        List<Intent> reminders = started(NotificationService.class);
        assertEquals(1, reminders.size());
        ExpandableListView list = tab(3).getView().findViewById(R.id.lvExp);
        // once the row has its spot's extended data, nothing is pending
        waitFor(() -> ((ParkingSession) list.getExpandableListAdapter().getGroup(0)).getMaxtimeMinutesRemaining() >= 0);
        // Kept so the wait below can see the list rebuilt with a new adapter.
        Object shown = list.getExpandableListAdapter();
        Robolectric.buildService(NotificationService.class, reminders.get(0)).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        assertTrue(shadowOf(nm).getAllNotifications().get(0).extras.getCharSequence("android.bigText").toString()
                .startsWith("Your parking session at the spot V1 will end in"));
        // the reminder's broadcast refreshes the list, and that sets no second reminder
        waitFor(() -> list.getExpandableListAdapter() != shown);
        // Still one start after the refresh: redrawing the list schedules no second reminder.
        assertEquals(1, started(NotificationService.class).size());
    }
}
