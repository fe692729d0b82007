/*
 * Drives the payment tab of a signed-in MainActivity under Robolectric. Each test first calls
 * pickSpot, which chooses a municipality and a spot through their dialogs. It then calls pay to
 * press through purchase, confirmation and the wallet or card choice, and checks the requests,
 * purchases, checkouts and balance that ParkingApiServer records. pickSpot sets the main and pay
 * fields, and fragment, shown and every test read them, so a spot must be picked first. Purchase
 * polling and the minute refresh are driven by idling the main looper for fixed durations instead
 * of waiting in real time.
 */
package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.braintreepayments.api.dropin.DropInActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import stubs.server.ParkingApiServer;

/** Meter payment through MainActivity and PaymentFragment against the stand-in server (spots A1, A2 of Hartford). */
@RunWith(RobolectricTestRunner.class)
public class MeterPaymentTest extends AppTestSupport {
    /**
     * Set by pickSpot, so it is null until a spot has been picked; fragment reads it.
     */
    private MainActivity main;
    /**
     * Root view of the PaymentFragment, taken once in pickSpot; shown, pay and the tests look up
     * their views in it.
     */
    private View pay;

    /** Signs in, picks Hartford from the municipality dialog, finds the spot by name (load more) and picks it. */
    private void pickSpot(String name) {
        pickSpot("Hartford, CT", "hartford", name);
    }

    /** As above, in the municipality of that name and subdomain. */
    private void pickSpot(String municipality, String subdomain, String name) {
        main = signedInMain();
        // The fragment or its view may not exist right after sign-in, and getView would give null
        // without this wait.
        waitFor(() -> fragment(PaymentFragment.class) != null && fragment(PaymentFragment.class).getView() != null);
        pay = fragment(PaymentFragment.class).getView();
        pay.findViewById(R.id.txtViewMunicipalityName).performClick();
        // The municipality list is the newest dialog, and every row equal to the name is clicked,
        // so a name listed twice would be clicked twice.
        ListView sites = ShadowDialog.getLatestDialog().findViewById(R.id.lstTitle);
        for (int i = 0; i < sites.getCount(); i++)
            if (municipality.equals(sites.getItemAtPosition(i))) sites.performItemClick(null, i, 0);
        // Waits until the nearby_devices request goes to the chosen subdomain, which shows the
        // municipality change took effect before the spot search begins.
        waitFor(() -> ParkingApiServer.requests().stream().anyMatch(r -> r.startsWith("GET " + subdomain + ".parking-us.example/api/v1/nearby_devices")));
        pay.findViewById(R.id.edtSpotID).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ((EditText) picker.findViewById(R.id.edtSearchBar)).setText(name);
        ListView list = picker.findViewById(R.id.lstTitle);
        Adapter rows = list.getAdapter();
        // The last row must read "Load more..", and clicking it searches for the typed name. The
        // search is done when the adapter holds one row starting with the name and " (", for
        // example "A1 (". The wait reads rows again, so it relies on the list keeping the same
        // adapter instance.
        row(rows, list, rows.getCount() - 1, "Load more..").performClick();
        waitFor(() -> rows.getCount() == 1 && ((TextView) row(rows, list, 0, null)).getText().toString().startsWith(name + " ("));
        row(rows, list, 0, null).performClick();
        // The spot has loaded once either the rate panel or the maintenance panel is visible; A2
        // ends in the maintenance panel.
        waitFor(() -> shown(R.id.rlHideRate) || shown(R.id.rlMaintenanceMode));
    }

    /**
     * Builds a fresh row from the adapter instead of reading a laid-out child, so no layout pass
     * is needed; the row is cast to TextView only when expected is not null.
     */
    private static View row(Adapter rows, ListView list, int position, String expected) {
        View row = rows.getView(position, null, list);
        if (expected != null) assertEquals(expected, ((TextView) row).getText().toString());
        return row;
    }

    /**
     * Returns the first fragment of that class in the activity's fragment manager, or null, which
     * pickSpot's first wait relies on.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return type.cast(f);
        return null;
    }

    /**
     * Reads only the view's own visibility flag; unlike isShown, a hidden parent doesn't count
     * here.
     */
    private boolean shown(int id) {
        return pay.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Pay button, confirmation, then the payment choice (positive: wallet, negative: card). */
    private void pay(int choice) {
        // Each click opens the next dialog: the button opens a confirmation whose Submit opens an
        // alert, and choice is one of the AlertDialog button constants.
        pay.findViewById(R.id.btnPurchaseParking).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(choice).performClick();
    }

    @Test
    public void findsSpotAddsPlateAndPaysFromWalletUntilThePollConfirms() throws Exception {
        pickSpot("A1");
        // The spot lookup sends the name in lower case.
        assertTrue(ParkingApiServer.requests().stream().anyMatch(r -> r.contains("/devices/find.json?spot_name=a1")));
        // Downtown hourly, 100 cents per 60 min: the wallet unit of 25 cents buys 15 min.
        assertEquals("$0.25", ((TextView) pay.findViewById(R.id.textViewPurchaseSummary)).getText().toString());
        assertEquals("15 Mins", ((TextView) pay.findViewById(R.id.textViewTimerSelection)).getText().toString());

        // The added plate becomes the third spinner entry, which shows the spinner held two plates
        // before it.
        pay.findViewById(R.id.imageButtonAddLicencePlate).performClick();
        Dialog plateDialog = ShadowDialog.getLatestDialog();
        ((EditText) plateDialog.findViewById(R.id.edtTextNewLicence)).setText("XYZ789");
        ((Spinner) plateDialog.findViewById(R.id.spinnerStates)).setSelection(2);
        plateDialog.findViewById(R.id.btnAdd).performClick();
        Spinner plates = pay.findViewById(R.id.spinnerLicencePlate);
        waitFor(() -> plates.getCount() == 3);
        assertEquals("XYZ789", plates.getItemAtPosition(2));
        plates.setSelection(2);
        waitFor(() -> plates.getSelectedItemPosition() == 2);

        // One pending answer before success, so the purchase is still pending after the first
        // poll.
        ParkingApiServer.setPendingPolls(1);
        pay(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewInfo) != null);
        Dialog status = ShadowDialog.getLatestDialog();
        assertTrue(status.isShowing());
        // The purchase is recorded as pending at once, and the balance is already checked before
        // any poll answers.
        JSONObject purchase = ParkingApiServer.purchases().get(0);
        assertEquals("pending", purchase.getString("result"));
        assertEquals("XYZ789", purchase.getString("plate_number"));
        assertEquals(25, purchase.getInt("amount"));
        assertEquals(15, purchase.getInt("minutes"));
        assertEquals(4975, ParkingApiServer.account(EMAIL).getInt("balance"));

        // The activity only queues the polling service and Robolectric doesn't run it, so the
        // service is built here from that same intent, which carries the purchase id and the
        // pending flag.
        Intent polling = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(purchase.getInt("id"), polling.getIntExtra("PurchaseId", 0));
        assertTrue(polling.getBooleanExtra("isPendingTransaction", false));
        PurchasePollingService service = Robolectric.buildService(PurchasePollingService.class, polling).create().startCommand(0, 1).get();
        // First poll after 5 s still answers pending: the dialog stays; the next one, 5 s later, succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // purchasePollingCount counts answered polls; waiting on it keeps each assertion in step
        // with the service's requests.
        waitFor(() -> service.purchasePollingCount == 1);
        assertTrue(status.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // On success the status dialog closes and the active session list gets one group, headed
        // by the spot name.
        ExpandableListView sessions = fragment(ActiveSessionFragment.class).getView().findViewById(R.id.lvExp);
        waitFor(() -> !status.isShowing() && sessions.getExpandableListAdapter() != null
                && sessions.getExpandableListAdapter().getGroupCount() == 1);
        View header = sessions.getExpandableListAdapter().getGroupView(0, false, null, sessions);
        assertEquals("Spot : A1", ((TextView) header.findViewById(R.id.textViewHeader)).getText().toString());
        assertEquals(View.VISIBLE, sessions.getVisibility());
    }

    @Test
    public void purchaseStillPendingAfter180PollsIsReportedAsFailed() {
        pickSpot("A1");
        // The pending answers outnumber the polls, so the purchase never settles.
        ParkingApiServer.setPendingPolls(1000);
        pay(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.textViewInfo) != null);
        Intent polling = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        PurchasePollingService service = Robolectric.buildService(PurchasePollingService.class, polling).create().startCommand(0, 1).get();
        // Steps through 180 polls of 5 seconds, 900 seconds in all, waiting for each answer before
        // the next step so none is skipped; after the 180th the app shows the failure alert.
        for (int poll = 1; poll <= 180; poll++) {
            // Copy of the loop counter, because the lambda needs an effectively final value.
            int answered = poll;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            waitFor(() -> service.purchasePollingCount == answered);
        }
        waitFor(() -> "Your parking purchase could not be completed."
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void cardPaymentBuysOnlyWithANonceFromTheDropIn() {
        pickSpot("A1");
        ShadowActivity host = shadowOf(main);
        // First a drop-in that returns no nonce, then one that returns the test nonce; only the
        // second may lead to a checkout and a purchase.
        for (String nonce : new String[]{null, "fake-valid-nonce"}) {
            DropInActivity.setNonceForTest(nonce);
            pay(AlertDialog.BUTTON_NEGATIVE);
            ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
            // Skips what sign-in started (MainActivity); the drop-in is opened for result 110.
            waitFor(() -> (started[0] = host.getNextStartedActivityForResult()) != null
                    && started[0].intent.getComponent().getClassName().equals(DropInActivity.class.getName()));
            assertEquals(110, started[0].requestCode);
            Activity dropIn = Robolectric.buildActivity(DropInActivity.class, started[0].intent).setup().get();
            // The drop-in's result is handed back to the host by hand, which delivers it to the
            // activity's result handling.
            host.receiveResult(started[0].intent, shadowOf(dropIn).getResultCode(), shadowOf(dropIn).getResultIntent());
            if (nonce == null) {
                // Without a nonce, neither a checkout nor a purchase_parking request may have been
                // sent.
                assertFalse(ParkingApiServer.requests().stream().anyMatch(r -> r.contains("checkout") || r.contains("purchase_parking")));
            }
        }
        // Across both attempts there is exactly one checkout, carrying the nonce and 25 cents, and
        // one purchase of the same amount.
        waitFor(() -> ParkingApiServer.purchases().size() == 1);
        List<JSONObject> checkouts = ParkingApiServer.checkouts();
        assertEquals(1, checkouts.size());
        assertEquals("fake-valid-nonce", checkouts.get(0).optString("nonce"));
        assertEquals(25, checkouts.get(0).optInt("amount"));
        assertEquals(25, ParkingApiServer.purchases().get(0).optInt("amount"));
    }

    /**
     * Tufts' S1 sells 13-minute steps of 25 cents up to 60 minutes, the last step shorter. The
     * minute refresh keeps the chosen option and the last option's price; cancelling the
     * confirmation starts the refresh again; once the fragment is gone, it runs no more.
     */
    @Test
    public void minuteRefreshKeepsPricesRestartsAfterCancelAndEndsWithTheFragment() {
        // Starting from the first option, two clicks give the third: 3 × 25 cents = $0.75.
        pickSpot("Tufts", "tufts", "S1");
        View more = pay.findViewById(R.id.imageViewIncrement);
        TextView summary = pay.findViewById(R.id.textViewPurchaseSummary), validity = pay.findViewById(R.id.textViewValidity);
        more.performClick();
        more.performClick();
        assertEquals("$0.75", summary.getText().toString());
        // One minute of idle time fires the refresh once, and the price must still match the
        // chosen third option.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("$0.75", summary.getText().toString());
        more.performClick();
        more.performClick();
        // Two more clicks reach the fifth option, 60 minutes after 13, 26, 39 and 52, priced 5 ×
        // 25 = $1.25.
        assertEquals("1 Hr", ((TextView) pay.findViewById(R.id.textViewTimerSelection)).getText().toString());
        assertEquals("$1.25", summary.getText().toString());

        pay.findViewById(R.id.btnPurchaseParking).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // Overwriting validity lets the next 61 seconds prove that a refresh rewrote it after the
        // cancel.
        validity.setText("stale");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(validity.getText().toString().startsWith("Valid until "));

        // commitNow removes the fragment synchronously, so its teardown has run before the clock
        // moves; two minutes then pass without the text being replaced.
        main.getSupportFragmentManager().beginTransaction().remove(fragment(PaymentFragment.class)).commitNow();
        validity.setText("stale");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        assertEquals("stale", validity.getText().toString());
    }

    @Test
    public void spotInMaintenanceShowsTheTextAndNoPayButton() {
        pickSpot("A2");
        // isShown also checks parents, so the pay button or a panel holding it is hidden, and no
        // rates are requested for this spot.
        assertTrue(shown(R.id.rlMaintenanceMode));
        assertEquals("MAINTENANCE \n NO PARKING", ((TextView) pay.findViewById(R.id.textViewMaintenanceMode)).getText().toString());
        assertFalse(pay.findViewById(R.id.btnPurchaseParking).isShown());
        assertFalse(ParkingApiServer.requests().stream().anyMatch(r -> r.contains("possible_rates")));
    }
}
