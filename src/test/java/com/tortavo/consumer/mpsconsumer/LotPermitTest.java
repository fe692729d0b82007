package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.braintreepayments.api.dropin.DropInActivity;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.parking.MeterSpot;
import app.parking.ParkingRate2;
import app.storage.ConsumerDbHelper;
import stubs.server.ParkingApiServer;

/** Lot permits through MainActivity and LotPaymentFragment against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class LotPermitTest extends AppTestSupport {

    /**
     * Both are set by the helpers: main by openGarage or the test itself, lot by chooseHartford.
     */
    private MainActivity main;
    private LotPaymentFragment lot;

    /** Signed in, Hartford chosen through the lot tab's municipality list and City Garage through its lot list; rates listed. */
    private Spinner openGarage() {
        main = signedInMain();
        chooseHartford();
        return chooseGarage();
    }

    /** Hartford chosen through the lot tab's municipality list; its lots listed. */
    private void chooseHartford() {
        // lot stays null if MainActivity hosts no LotPaymentFragment, and the next line then
        // fails.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof LotPaymentFragment) lot = (LotPaymentFragment) f;
        TextView municipality = lot.getView().findViewById(R.id.txtViewMunicipalityName);
        // The placeholder text shows the fragment has finished setting itself up and will answer
        // the click.
        waitFor(() -> "Select Municipality >".equals(municipality.getText().toString()));
        municipality.performClick();
        ListView sites = ShadowDialog.getLatestDialog().findViewById(R.id.lstTitle);
        int hartford = 0;
        while (!"Hartford, CT".equals(sites.getAdapter().getItem(hartford))) hartford++;
        sites.performItemClick(null, hartford, 0);
        assertEquals("Hartford, CT >", municipality.getText().toString());
        // The lots arrive from the server asynchronously after the municipality is picked.
        waitFor(() -> lot.lots.size() > 0);
    }

    /** Chooses City Garage in the lot list; returns the permit spinner once the server's rates are listed anew. */
    private Spinner chooseGarage() {
        Spinner permits = lot.getView().findViewById(R.id.spinnerSelectPermit);
        // Keeps the current adapter, so the wait below only passes once a new one is set, not on
        // an earlier list that already had two rows.
        Object shown = permits.getAdapter();
        TextView lotView = lot.getView().findViewById(R.id.edtLotID);
        waitFor(() -> "Select Lot".equals(lotView.getText().toString()));
        lotView.performClick();
        ListView lots = ShadowDialog.getLatestDialog().findViewById(R.id.lstTitle);
        // Hartford has exactly one lot, City Garage, so row 0 is always it.
        assertEquals(1, lots.getAdapter().getCount());
        // Clicks the view the adapter builds for the row rather than performing an item click on
        // the list.
        lots.getAdapter().getView(0, null, lots).performClick();
        assertEquals("City Garage", lotView.getText().toString());
        // Two rows: the tests read the day pass at position 1.
        waitFor(() -> permits.getAdapter() != shown && permits.getAdapter().getCount() == 2);
        return permits;
    }

    /** Picks the daily permit; returns the date picker the fragment shows for it. */
    private DatePickerDialog pickDailyPermit() {
        Spinner permits = lot.getView().findViewById(R.id.spinnerSelectPermit);
        // The two-argument form: Robolectric's one-argument setSelection calls the listener a second time.
        permits.setSelection(1, false);
        DatePickerDialog[] picker = new DatePickerDialog[1];
        // The date picker is found under the empty tag; the one-slot array carries it out of the
        // lambda, which cannot assign a local.
        waitFor(() -> (picker[0] = (DatePickerDialog) main.getSupportFragmentManager().findFragmentByTag("")) != null);
        return picker[0];
    }

    /** Picks a day in the date picker as its OK button would, then confirms the purchase shown. */
    private void chooseDayAndConfirm(DatePickerDialog picker, Calendar day) {
        // Calls the date listener directly with what the OK button would pass; Calendar.MONTH is
        // zero-based here too.
        picker.getOnDateSetListener().onDateSet(picker, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.dismiss();
        TextView rateText = lot.getView().findViewById(R.id.textViewSelectMinutesRate);
        // The label shows the month plus one, so a month index of 2 reads as 3.
        assertEquals("Selected Date:" + (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + "/"
                + day.get(Calendar.YEAR), rateText.getText().toString());
        View purchase = lot.getView().findViewById(R.id.btnPurchaseParking);
        assertEquals(View.VISIBLE, purchase.getVisibility());
        purchase.performClick();
        Dialog confirmation = ShadowDialog.getLatestDialog();
        // $5.00 is the day pass's cost of 500 cents.
        assertEquals("Total Fee: $5.00", ((TextView) confirmation.findViewById(R.id.textViewTotalAmount)).getText().toString());
        confirmation.findViewById(R.id.btnSubmit).performClick();
    }

    /**
     * Each call returns a new Calendar, so moving one of them leaves the others unchanged.
     */
    private static Calendar tomorrow() {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        return day;
    }

    private static boolean marked(DatePickerDialog picker, Calendar day) {
        return picker.isHighlighted(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Municipality and lot chosen, the lot's permit rates are listed; a daily permit for a day
     * picked in the date picker, paid from the wallet, is held by the server and charged. With two
     * such permits, the picker marks both days they cover and not the day between.
     */
    @Test
    public void dailyPermitsFromWalletAreBoughtAndTheirDaysMarked() throws Exception {
        assertEquals("Garage day pass - $5.00", openGarage().getAdapter().getItem(1));
        // Three separate instances: day, the day after (between), and the day after that (later).
        Calendar day = tomorrow(), between = tomorrow(), later = tomorrow();
        between.add(Calendar.DAY_OF_MONTH, 1);
        later.add(Calendar.DAY_OF_MONTH, 2);
        DatePickerDialog picker = pickDailyPermit();
        assertFalse(marked(picker, day));
        chooseDayAndConfirm(picker, day);
        // The positive button pays from the wallet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ParkingApiServer.permits().size() == 1);

        JSONObject bought = ParkingApiServer.permits().get(0), permit = bought.getJSONObject("permit");
        assertEquals(EMAIL, bought.getString("email"));
        assertEquals("hartford", bought.getString("subdomain"));
        // 401 is the day pass rate's id, the same one the card test expects.
        assertEquals(401, bought.getInt("permit_rate_id"));
        assertEquals(500, permit.getInt("cost"));
        assertEquals("ABC123", permit.getJSONArray("permit_plates").getJSONObject(0).getString("plate"));
        // The wallet starts at 5000 cents; 5000 minus the 500-cent permit leaves 4500.
        assertEquals(4500, ParkingApiServer.account(EMAIL).getInt("balance"));

        // The purchase resets the lot form; the lot chosen again, its permits are loaded anew.
        chooseGarage();
        waitFor(() -> lot.parkingPermits.size() == 1);
        picker = pickDailyPermit();
        // The day bought first is now marked, since the reloaded permit covers it.
        assertTrue(marked(picker, day));
        assertFalse(marked(picker, between));
        // Buying later rather than between leaves a gap day, which must stay unmarked.
        chooseDayAndConfirm(picker, later);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ParkingApiServer.permits().size() == 2);

        chooseGarage();
        waitFor(() -> lot.parkingPermits.size() == 2);
        picker = pickDailyPermit();
        assertTrue(marked(picker, day));
        assertTrue(marked(picker, later));
        assertFalse(marked(picker, between));
    }

    /**
     * Pay by card: the drop-in closing without a nonce buys nothing; with a nonce the total fee is
     * checked out (request code 120) and then the permit is bought.
     */
    @Test
    public void cardPaymentBuysPermitOnlyWithNonce() throws Exception {
        openGarage();
        // No nonce is set at this point, so the first drop-in run closes without one.
        chooseDayAndConfirm(pickDailyPermit(), tomorrow());

        payByCard();
        // Without a nonce nothing is checked out and no permit is bought.
        assertTrue(ParkingApiServer.checkouts().isEmpty());
        assertTrue(ParkingApiServer.permits().isEmpty());

        DropInActivity.setNonceForTest("fake-valid-nonce");
        // The failed card attempt ended the flow, so the purchase and its confirmation are started
        // again.
        lot.getView().findViewById(R.id.btnPurchaseParking).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSubmit).performClick();
        payByCard();
        waitFor(() -> ParkingApiServer.permits().size() == 1);
        List<JSONObject> checkouts = ParkingApiServer.checkouts();
        assertEquals(1, checkouts.size());
        assertEquals("fake-valid-nonce", checkouts.get(0).getString("nonce"));
        // The amount checked out is the full fee in cents: 500 for $5.00.
        assertEquals(500, checkouts.get(0).getInt("amount"));
        assertEquals(401, ParkingApiServer.permits().get(0).getInt("permit_rate_id"));
        // The card top-up pays for the permit: the wallet ends where it began.
        assertEquals(5000, ParkingApiServer.account(EMAIL).getInt("balance"));
    }

    /**
     * With a second plate (XYZ789, Indiana) added, the plate picked last, the first one too, is the
     * one plate on the permit, with its own state. A purchase stored for the lot pre-selects its
     * own plate.
     */
    @Test
    public void permitIsForThePlatePickedAndAStoredPurchasePicksItsPlate() throws Exception {
        openGarage();
        // Row 2 of the dialog's state list.
        addPlate("XYZ789", 2);
        Spinner plates = lot.getView().findViewById(R.id.spinnerLicencePlate);
        waitFor(() -> plates.getCount() == 2);
        assertEquals("XYZ789", plates.getItemAtPosition(1));
        // Picks the new plate and then the first one again, so the permit must follow the latest
        // choice and not the first change.
        choosePlate(plates, 1);
        choosePlate(plates, 0);
        chooseDayAndConfirm(pickDailyPermit(), tomorrow());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ParkingApiServer.permits().size() == 1);
        JSONArray onPermit = ParkingApiServer.permits().get(0).getJSONObject("permit").getJSONArray("permit_plates");
        assertEquals(1, onPermit.length());
        assertEquals("ABC123", onPermit.getJSONObject(0).getString("plate"));
        // The plate keeps the state code stored with it, not the one of the plate added later.
        assertEquals(1, onPermit.getJSONObject(0).getInt("country_code"));

        // A purchase stored with the lot's id as meter id and ABC123 as plate, for the lot form to
        // find when the lot is chosen again.
        MeterSpot bought = new MeterSpot();
        bought.setSpotName("City Garage");
        bought.setUniqueId("lot-purchase");
        bought.setSubDomain("hartford");
        bought.setParkingSessionId(9001);
        bought.setPaymentNumber(1);
        bought.setGisPath("Hours");
        bought.setNotificationSet(false);
        bought.setLicencePlate("ABC123");
        bought.setMeterId(lot.lots.get(0).getId2());
        ConsumerDbHelper.getInstance(main).insertPurchasedSpot(bought);
        chooseGarage();
        // The stored purchase's plate is selected when the lot is chosen.
        assertEquals("ABC123", plates.getSelectedItem());
    }

    /** Adds a plate through the lot tab's add-plate dialog; state is the row in the dialog's state list. */
    private void addPlate(String number, int state) {
        lot.getView().findViewById(R.id.imageButtonAddLicencePlate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTextNewLicence)).setText(number);
        ((Spinner) dialog.findViewById(R.id.spinnerStates)).setSelection(state);
        dialog.findViewById(R.id.btnAdd).performClick();
    }

    /** Picks the plate in the spinner as a user does; with a lot chosen, its permits are listed anew. */
    private void choosePlate(Spinner plates, int position) {
        Spinner permits = lot.getView().findViewById(R.id.spinnerSelectPermit);
        Object shown = permits.getAdapter();
        // The two-argument form keeps the spinner from calling the listener twice.
        plates.setSelection(position, false);
        waitFor(() -> permits.getAdapter() != shown && permits.getAdapter().getCount() == 2);
    }

    /**
     * A permit sold in minutes (10 to 12) offers each count; the one picked is priced at the rate
     * times the count.
     */
    @Test
    public void minutePermitOffersItsMinutes() throws Exception {
        Spinner permits = openGarage();
        ArrayList<ParkingRate2> rates = new ArrayList<>();
        // 5 cents a minute, sold in counts from 10 to 12: three choices, listed as "$0.05".
        rates.add(new ParkingRate2(new JSONObject("{\"id\": 402, \"name\": \"Garage minutes\", \"rate_type\": \"minutes\","
                + " \"parker_type\": \"Normal\", \"min\": 10, \"max\": 12, \"base\": 0, \"rate\": 5, \"days\": 0,"
                + " \"enabled_from\": \"\", \"enabled_to\": \"\", \"permit_holder_category_name\": \"Public\","
                + " \"permit_group\": {\"id\": 41, \"name\": \"Garage permits\"}}")));
        // Hands the rates to the fragment directly instead of loading them from the server.
        lot.onPermitsLoaded(rates, 0, 0);
        waitFor(() -> "Garage minutes - $0.05".equals(permits.getAdapter().getItem(1)));
        permits.setSelection(1, false);
        Spinner counts = lot.getView().findViewById(R.id.spinnerHoursOrMinutes);
        waitFor(() -> counts.getAdapter() != null);
        assertEquals(3, counts.getAdapter().getCount());
        assertEquals("Select Minutes", ((TextView) lot.getView().findViewById(R.id.textViewSelectDateOrHoursOrMinutes)).getText().toString());
        // Position 2 is 12 minutes: 12 × 5 cents = 60 cents, shown as $0.60.
        counts.setSelection(2, false);
        TextView rateText = lot.getView().findViewById(R.id.textViewSelectMinutesRate);
        waitFor(() -> "Selected Minutes: 12".equals(rateText.getText().toString()));
        lot.getView().findViewById(R.id.btnPurchaseParking).performClick();
        assertEquals("Total Fee: $0.60", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textViewTotalAmount)).getText().toString());
    }

    /**
     * With no states and no plates stored: adding a plate in the meter tab and in the lot tab asks
     * for the state, and a purchase stored under the lot's kiosk name leaves its permits listed.
     */
    @Test
    public void withNoStatesOrPlatesStoredPlatesAskForTheStateAndPermitsAreListed() {
        // Location permission is granted before MainActivity is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = signIn(EMAIL, PASSWORD);
        ConsumerDbHelper store = ConsumerDbHelper.getInstance(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = store.getWritableDatabase();
        // Empties the states table and the stored plates before MainActivity starts, so both tabs
        // start with nothing to offer.
        db.delete("states", null, null);
        db.close();
        store.deleteLicencePlates();
        main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LotPaymentFragment) lot = (LotPaymentFragment) f;
            if (f instanceof PaymentFragment) {
                waitFor(() -> f.getView() != null);
                f.getView().findViewById(R.id.imageButtonAddLicencePlate).performClick();
                Dialog dialog = ShadowDialog.getLatestDialog();
                ((EditText) dialog.findViewById(R.id.edtTextNewLicence)).setText("XYZ789");
                dialog.findViewById(R.id.btnAdd).performClick();
                // A new plate cannot be added while no state is chosen.
                assertEquals("\nPlease select the State\n", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
            }
        }
        // Keeps the meter tab's alert, so the check below proves the lot tab showed one of its
        // own.
        AlertDialog payAnswer = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> lot.getView() != null);
        lot.getView().findViewById(R.id.imageButtonAddLicencePlate).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edtTextNewLicence)).setText("XYZ789");
        dialog.findViewById(R.id.btnAdd).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != payAnswer);
        assertEquals("\nPlease select the State\n", String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        dialog.findViewById(R.id.btnClose).performClick();

        chooseHartford();
        MeterSpot bought = new MeterSpot();
        // The kiosk label matches the lot, but the meter id below is one more than the lot's, so
        // the purchase matches only by name.
        bought.setSpotName(lot.lots.get(0).getKioskLabel());
        bought.setUniqueId("lot-purchase");
        bought.setSubDomain("hartford");
        bought.setParkingSessionId(9001);
        bought.setNotificationSet(false);
        bought.setLicencePlate("ABC123");
        bought.setMeterId(lot.lots.get(0).getId2() + 1);
        store.insertPurchasedSpot(bought);
        // Even with that purchase stored, the lot's permit rates are still listed.
        assertEquals("Garage day pass - $5.00", chooseGarage().getAdapter().getItem(1));
    }

    /** Chooses "Credit/Debit card", runs the drop-in the fragment starts and hands its result to MainActivity. */
    private void payByCard() {
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button pays by card.
        options.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowActivity shadow = shadowOf(main);
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Plain starts (LoginActivity opening MainActivity) share the list with request code -1.
        waitFor(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null && started[0].requestCode == 120);
        assertEquals(DropInActivity.class.getName(), started[0].intent.getComponent().getClassName());
        Activity dropIn = Robolectric.buildActivity(DropInActivity.class, started[0].intent).setup().get();
        Intent result = shadowOf(dropIn).getResultIntent();
        // Hands the drop-in's result code and intent back to MainActivity as its activity result.
        shadow.receiveResult(started[0].intent, shadowOf(dropIn).getResultCode(), result);
    }
}
