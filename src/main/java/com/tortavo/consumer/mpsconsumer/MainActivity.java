/*
 * Runs the signed-in parking screen: a four-page pager whose fragments call back into this
 * activity, which sends each server request through a fresh ApiCommunicator and routes every JSON
 * reply by its request id in handleJson. Startup waits until all four fragment views exist, then
 * onTabsReady registers the broadcast receiver and loads nearby devices and active sessions. The
 * three working subdomains and the spot of the last purchase are shared state: tab selections set
 * them, and later requests and replies read them. Purchased spots are kept in the local database,
 * because the sessions tab lists only sessions whose spot is stored there.
 */
package com.tortavo.consumer.mpsconsumer;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.braintreepayments.api.dropin.DropInResult;
import com.tortavo.consumer.services.LoggerService;

import app.communication.ApiCommunicator;
import app.communication.AppUtils;
import app.communication.LocationTracker;
import app.parking.ConciergeVehicle;
import app.parking.DateUtils;
import app.parking.EndpointUrls;
import app.parking.MeterSpot;
import app.parking.ParkingDetails;
import app.parking.ParkingLocation;
import app.parking.ParkingRate2;
import app.parking.ParkingRate3;
import app.parking.ParkingSession;
import app.parking.Site;
import app.parking.Ticket;
import app.storage.ConsumerDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Hosts the four tabs (nearby map, meter payment, lot permits, active sessions) and makes their
 * server requests. Request ids: 20 kiosks, 61 active sessions, 30 nearby devices for the map, 31
 * nearby refresh, 32 a municipality's meters, 33 spot sessions, 34 possible rates, 35 purchase,
 * 36 merchant purchase, 37 add plate, 38 plates, 39 spot search, 40/41 client token (meter/lot),
 * 42/43 card checkout (meter/lot), 44 permit rates, 45 active permits, 46 permit purchase, 47 end
 * session, 48 violation, 49 a listed session's extended data.
 */
public class MainActivity extends FragmentActivity implements MapFragment.NavigationListener,
        PaymentFragment.PaymentListener, LotPaymentFragment.LotPaymentListener,
        ActiveSessionFragment.ActiveSessionListener, ApiCommunicator.ResultHandler {

    private String logTag = "MainActivity";
    /**
     * Same file LaunchingActivity writes; read here for HOME_SUBDOMAIN, PARKER_TYPE and USER_ROLE.
     */
    private SharedPreferences preferences;
    /**
     * Local store of purchased spots, licence plates and municipalities; showSessions keeps only
     * sessions with a purchased-spot row here.
     */
    private ConsumerDbHelper dataManager;
    private ViewPager viewPager;

    /**
     * Created once in onCreate and called directly by this host, so these fields must be the very
     * instances the pager shows.
     */
    private MapFragment mapFragment;
    private PaymentFragment paymentFragment;
    private LotPaymentFragment lotPaymentFragment;
    private ActiveSessionFragment activeSessionFragment;

    // home subdomain from LoginActivity, and the subdomains the meter and lot tabs work in
    private String homeSubdomain, paymentSubdomain, lotSubdomain;
    // the spot of the last purchase sent, stored as purchased once the server answers
    private MeterSpot purchaseSpot;
    // the sessions the sessions tab shows
    private ArrayList<ParkingSession> shownSessions = new ArrayList<>();
    /**
     * Set once onTabsReady has run; before that a fragment view may be missing, so intent and
     * permission callbacks check it before touching the tabs.
     */
    private boolean receiverRegistered = false;

    /**
     * Broadcasts handled here never switch the tab, because handleExtras gets opened as false.
     */
    private final BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handleExtras(intent.getExtras(), false);
        }
    };

    /**
     * A new communicator for every request, since one keeps a single request id. Callers build it
     * before the URL argument is evaluated, because its constructor fills the URL table.
     */
    private ApiCommunicator api() {
        return new ApiCommunicator(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fragments are not restored from saved state: the adapter must hold the instances kept below.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Colouring the status bar needs API 21; older devices keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The draw flag must be set and the translucent flag cleared, or setStatusBarColor has
            // no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(getResources().getColor(R.color.color_mps_blue_status_bar));
        }
        preferences = getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        dataManager = ConsumerDbHelper.getInstance(this);
        // An extra on the opening intent wins over the stored home subdomain; with neither, the
        // subdomain is the empty string.
        homeSubdomain = getIntent().getStringExtra("Municipality");
        if (homeSubdomain == null)
            homeSubdomain = preferences.getString("HOME_SUBDOMAIN", "");
        // The meter and lot tabs start in the home subdomain and change only when a municipality,
        // spot or lot is picked in them.
        paymentSubdomain = homeSubdomain;
        lotSubdomain = homeSubdomain;

        mapFragment = new MapFragment();
        paymentFragment = new PaymentFragment();
        lotPaymentFragment = new LotPaymentFragment();
        activeSessionFragment = new ActiveSessionFragment();
        // This order fixes the page indices used below: 0 map, 1 meter payment, 2 lot permit, 3
        // sessions.
        final Fragment[] tabs = {mapFragment, paymentFragment, lotPaymentFragment, activeSessionFragment};
        final String[] titles = {"Nearby", "Pay Meter", "Lot Permit", "Parking Sessions"};

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // All four stay alive: the host calls into every fragment's views.
        viewPager.setOffscreenPageLimit(3);
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the other
        // three stay created but paused.
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public Fragment getItem(int position) {
                // Returns the kept instance rather than a new one, so the fragment fields above
                // are the ones on screen.
                return tabs[position];
            }

            @Override
            public int getCount() {
                return tabs.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        SlidingTabLayout tabLayout = (SlidingTabLayout) findViewById(R.id.slidingTabs);
        tabLayout.setSelectedIndicatorColors(getResources().getColor(R.color.color_mps_blue));
        tabLayout.setViewPager(viewPager);

        // Only fine location is requested, under request code 1; a grant reloads the map in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        // The pager creates the fragments' views during its first layout.
        viewPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Layout runs many times; the listener returns until every fragment has a view,
                // then removes itself so onTabsReady runs exactly once.
                for (Fragment tab : tabs) {
                    if (tab.getView() == null)
                        return;
                }
                viewPager.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                onTabsReady();
            }
        });
    }

    /**
     * Sets placeholder municipality labels, starts listening for service broadcasts, loads the map
     * (30) and the sessions (61), and last handles the opening intent's extras with opened true,
     * so a notification can still switch to the sessions tab.
     */
    private void onTabsReady() {
        lotPaymentFragment.setMunicipalityName("Select Municipality");
        paymentFragment.setMunicipality("Select Municipality");
        LocalBroadcastManager.getInstance(this).registerReceiver(notificationReceiver,
                new IntentFilter("com.tortavo.consumer.mpsconsumer.NOTIFICATION"));
        receiverRegistered = true;
        requestNearbyDevices(30);
        requestActiveSessions();
        handleExtras(getIntent().getExtras(), true);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent current; if the tabs are not ready yet, these extras are not
        // handled here, and onTabsReady later reads them through getIntent.
        setIntent(intent);
        if (receiverRegistered)
            handleExtras(intent.getExtras(), true);
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notificationReceiver);
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since one permission is asked for; before the tabs are
        // ready onTabsReady loads the map anyway.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // With the permission the tracker has a location, so the map is loaded again around it.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && receiverRegistered)
            requestNearbyDevices(30);
    }

    /**
     * Broadcasts from the services and the extras of the intents that open this activity. Only an
     * opening intent switches the tab.
     */
    private void handleExtras(Bundle extras, boolean opened) {
        if (extras == null)
            return;
        String flag = extras.getString("Flag");
        try {
            // PollingResponse holds the polling service's JSON status: success stores the
            // purchased spot and reloads sessions, failed shows an alert, and any other result
            // only closes the status dialog.
            if (extras.containsKey("PollingResponse")) {
                paymentFragment.dismissStatusDialog();
                JSONObject status = new JSONObject(extras.getString("PollingResponse"));
                if (status.optString("result").equalsIgnoreCase("success")) {
                    storePurchasedSpot(status);
                    requestActiveSessions();
                } else if (status.optString("result").equalsIgnoreCase("failed")) {
                    AppUtils.showAlertDialog(this, "Your parking purchase could not be completed.");
                }
            }
            // Both parses share one try, so a malformed PollingResponse skips this sessions block
            // as well.
            if (extras.containsKey("ActiveSessionsResponse")) {
                showSessions(new JSONObject(extras.getString("ActiveSessionsResponse")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Closes the waiting dialogs of both payment tabs, whichever one is open.
        if (extras.containsKey("RemovePendingDialog")) {
            paymentFragment.dismissStatusDialog();
            lotPaymentFragment.dismissPendingDialog();
        }
        boolean expiring = extras.containsKey("expiring_session");
        // Several of these keys can arrive together, but the session list is requested only once.
        if ("Notification".equals(flag) || expiring || extras.containsKey("purchase_parking")
                || extras.containsKey("consolidated_purchase")) {
            requestActiveSessions();
        }
        // The ticket comes back as reply 48; a missing violation_id reads as 0.
        if (extras.containsKey("violation")) {
            onViewViolation(extras.getString("violation_subdomain"), extras.getInt("violation_id"));
        }
        // Page 3 is the sessions tab; only an intent that opens the activity jumps there.
        if (opened && ("active".equals(flag) || "Notification".equals(flag) || expiring)) {
            viewPager.setCurrentItem(3);
        }
    }

    private void requestNearbyDevices(int id) {
        // A new tracker reads the newest last-known location at call time; without one the request
        // carries latitude and longitude 0.
        LocationTracker tracker = new LocationTracker(this);
        // The id chooses the handling in handleJson: 30 rebuilds the map's items, 31 only
        // refreshes its markers.
        api().getNearByDevices(id, homeSubdomain, tracker.getLatitude(), tracker.getLongitude(),
                EndpointUrls.getUrl("URL_NEAR_BY_DEVICES"));
    }

    private void requestActiveSessions() {
        // Always asked in the home subdomain; reply 61 fills the sessions tab and may start
        // polling.
        api().getActiveSessions(61, homeSubdomain, EndpointUrls.getUrl("URL_ACTIVE_SESSIONS"));
    }

    /**
     * An empty "devices" array gives an empty list; a missing one throws, and handleJson's catch
     * logs it while the tab keeps its old contents.
     */
    private ArrayList<ParkingLocation> parseDevices(JSONObject result) throws JSONException {
        ArrayList<ParkingLocation> devices = new ArrayList<>();
        JSONArray devicesArray = result.getJSONArray("devices");
        for (int i = 0; i < devicesArray.length(); i++) {
            devices.add(new ParkingLocation(devicesArray.getJSONObject(i)));
        }
        return devices;
    }

    /**
     * The sessions tab lists only sessions whose purchased spot is stored (it pairs them by
     * index). A listed session with 15 minutes or less left gets one reminder.
     */
    private void showSessions(JSONObject result) throws JSONException {
        ArrayList<ParkingSession> sessions = new ArrayList<>();
        JSONArray sessionsArray = result.getJSONArray("parking_sessions");
        for (int i = 0; i < sessionsArray.length(); i++) {
            ParkingSession session = new ParkingSession(sessionsArray.getJSONObject(i));
            // Dropping sessions without a stored spot also guarantees the
            // getPurchasedSpotBySession lookup below finds a row.
            if (!dataManager.isParkingSessionPurchased(session.getId()))
                continue;
            sessions.add(session);
            MeterSpot spot = dataManager.getPurchasedSpotBySession(session.getId());
            int remaining = session.getEstimatedTimeRemaining();
            // The stored flag limits each session to one reminder although this list is rebuilt on
            // every reply; e.g. 12 minutes left with the flag false starts NotificationService
            // with 12 and then sets the flag, so the next reply skips it.
            if (!spot.getNotificationSet() && remaining > 0 && remaining <= 15) {
                Bundle bundle = new Bundle();
                bundle.putInt("NotificationSetFor", remaining);
                bundle.putString("Municipality", spot.getSubDomain());
                bundle.putInt("SessionId", session.getId());
                bundle.putString("SpotName", session.getSpotName());
                // The session id doubles as the pending-intent id, so each session's reminder gets
                // its own id.
                bundle.putInt("PendingIntentId", session.getId());
                startService(new Intent(this, NotificationService.class).putExtra("ExtraBundle", bundle));
                dataManager.updateNotificationSetting(session.getId(), true);
            }
        }
        // Kept so that extended-data replies (49) can swap in richer sessions by id.
        shownSessions = sessions;
        activeSessionFragment.showSessions(sessions);
        // A row's violation, grace and unlock states come only with its spot's extended data.
        for (ParkingSession session : sessions)
            api().getSpotParkingSessionWithExtendedData(49, session, EndpointUrls.getUrl("URL_SPOT_PARKING_SESSIONS"));
    }

    /**
     * Stores the spot of the last purchase under the parking session the server names, or under
     * its current session while that is not known yet (pending).
     */
    private void storePurchasedSpot(JSONObject purchase) {
        // purchaseSpot is set only by submitPayment, so without a meter purchase from this
        // activity nothing is stored.
        if (purchaseSpot == null)
            return;
        int previousId = purchaseSpot.getParkingSessionId();
        // Uses the server's id, or the spot's current one when the reply has none; e.g. a spot
        // held under 0 whose reply names 812 is stored under 812 and the row under 0 is deleted.
        int sessionId = purchase.optInt("parking_session_id", previousId);
        purchaseSpot.setParkingSessionId(sessionId);
        // Updating an existing row lets the same purchase pass through here twice (pending reply,
        // then polling success) without a duplicate row.
        if (dataManager.isParkingSessionPurchased(sessionId))
            dataManager.updatePurchasedSpot(sessionId, purchaseSpot);
        else
            dataManager.insertPurchasedSpot(purchaseSpot);
        if (previousId != sessionId)
            dataManager.deletePurchasedSpot(previousId);
    }

    private void showTicket(Ticket ticket) {
        // The fine is formatted by DateUtils.formatPrice; every other field is shown as the Ticket
        // returns it.
        new AlertDialog.Builder(this)
                .setTitle("Violation")
                .setMessage("Spot: " + ticket.getSpotName()
                        + "\nLicense plate: " + ticket.getPlateNumber()
                        + "\nReason: " + ticket.getViolationReason()
                        + "\nIssued: " + ticket.getIssuedTimestamp()
                        + "\nFine: " + DateUtils.formatPrice(ticket.getViolationFee())
                        + "\nPayment due: " + ticket.getPaymentDueDate())
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    public void handleJson(JSONObject result, int requestCode) {
        // Any reply proves the network works, so the offline banner is hidden before routing.
        setNetworkErrorVisible(false);
        try {
            // toString(4) pretty-prints with indent 4 and can itself throw JSONException, which
            // lands in the catch below.
            Log.d(logTag, "Response " + requestCode + " :: " + result.toString(4));
            if (requestCode == 30) {
                LocationTracker tracker = new LocationTracker(this);
                // Reply 30 is a full load: the map receives every device plus the device location,
                // read again here.
                mapFragment.updateParkingItems(parseDevices(result), tracker.getLatitude(), tracker.getLongitude());
            } else if (requestCode == 31) {
                LocationTracker tracker = new LocationTracker(this);
                mapFragment.updateMarkers(parseDevices(result), tracker.getLatitude(), tracker.getLongitude());
            } else if (requestCode == 32) {
                // Reply 32 lists the meters of the municipality chosen in the meter tab.
                paymentFragment.updateNearbyMeters(parseDevices(result), 0);
            } else if (requestCode == 39) {
                // Reply 39, a spot search, flattens the spots of every returned device into one
                // list.
                ArrayList<MeterSpot> spots = new ArrayList<>();
                for (ParkingLocation device : parseDevices(result))
                    spots.addAll(device.getSpots());
                paymentFragment.updateSpotList(spots);
            } else if (requestCode == 33) {
                paymentFragment.handleParkingSessions(result);
            } else if (requestCode == 34) {
                // Reply 34 turns each rate_blocks entry into a ParkingRate3; the parker type comes
                // from the preferences, empty if unset.
                ArrayList<ParkingRate3> rates = new ArrayList<>();
                JSONArray ratesArray = result.getJSONArray("rate_blocks");
                for (int i = 0; i < ratesArray.length(); i++)
                    rates.add(new ParkingRate3(ratesArray.getJSONObject(i)));
                // No convenience fee is known to the app, so both are 0.
                paymentFragment.applyRates(rates, 0, 0, preferences.getString("PARKER_TYPE", ""));
            } else if (requestCode == 35 || requestCode == 36) {
                JSONObject purchase = result.optJSONObject("purchase_parking");
                // A reply without purchase_parking gives an empty status, so nothing is stored,
                // polled or dereferenced below.
                String status = purchase == null ? "" : purchase.optString("result");
                // Stored first: a success refreshes the sessions, which lists only stored spots.
                if (requestCode == 35 && (status.equalsIgnoreCase("success") || status.equalsIgnoreCase("pending")))
                    storePurchasedSpot(purchase);
                // Only reply 35 stores a spot; a merchant purchase (36) leaves the local store as
                // it is.
                paymentFragment.handlePurchaseResponse(result);
                if (status.equalsIgnoreCase("pending")) {
                    // A pending purchase goes to the polling service with its id, in the purchased
                    // spot's subdomain or, without a spot, the meter tab's.
                    Intent polling = new Intent(this, PurchasePollingService.class);
                    polling.putExtra("SubDomain", purchaseSpot != null ? purchaseSpot.getSubDomain() : paymentSubdomain);
                    polling.putExtra("PurchaseId", purchase.getInt("id"));
                    polling.putExtra("isPendingTransaction", true);
                    startService(polling);
                }
            } else if (requestCode == 37) {
                // Reply 37 only confirms the new plate; the full list is fetched again as 38.
                api().getLicensePlates(38, homeSubdomain, EndpointUrls.getUrl("URL_GET_LICENSE_PLATES"));
            } else if (requestCode == 38) {
                ArrayList<ConciergeVehicle> plates = new ArrayList<>();
                JSONArray platesArray = result.getJSONArray("license_plates");
                for (int i = 0; i < platesArray.length(); i++)
                    plates.add(new ConciergeVehicle(platesArray.getJSONObject(i)));
                // Stored plates are replaced, not merged, and then both payment tabs reload their
                // plate lists from the store.
                dataManager.deleteLicencePlates();
                dataManager.insertLicencePlates(plates);
                paymentFragment.loadPlates();
                lotPaymentFragment.loadLicencePlates();
            } else if (requestCode == 40) {
                // Replies 40 and 41 carry a payment client token for the meter and lot tab
                // respectively.
                paymentFragment.onClientTokenReceived(result.getString("client_token"));
            } else if (requestCode == 41) {
                lotPaymentFragment.setClientToken(result.getString("client_token"));
            } else if (requestCode == 42 && result.optString("result").equalsIgnoreCase("success")) {
                // A merchant's top-up buys no parking.
                if (!preferences.getString("USER_ROLE", "").equalsIgnoreCase("merchant"))
                    paymentFragment.extendSession();
            } else if (requestCode == 43 && result.optString("result").equalsIgnoreCase("success")) {
                // A successful lot checkout sends the permit purchase next; a non-success 42 or 43
                // matches no branch and does nothing.
                lotPaymentFragment.submitPermitRequest();
            } else if (requestCode == 44) {
                // Reply 44 turns each permit_rates entry into a ParkingRate2 for the lot tab.
                ArrayList<ParkingRate2> permits = new ArrayList<>();
                JSONArray permitsArray = result.getJSONArray("permit_rates");
                for (int i = 0; i < permitsArray.length(); i++)
                    permits.add(new ParkingRate2(permitsArray.getJSONObject(i)));
                // No convenience fee is known to the app, so both are 0.
                lotPaymentFragment.onPermitsLoaded(permits, 0, 0);
            } else if (requestCode == 45) {
                lotPaymentFragment.parseParkingPermits(result);
            } else if (requestCode == 46) {
                // getJSONObject throws when parking_permit is absent; a non-success result shows
                // nothing.
                if (result.getJSONObject("parking_permit").optString("result").equalsIgnoreCase("success")) {
                    AppUtils.showToast(this, "Permit purchased");
                    lotPaymentFragment.resetLotSelection();
                }
            } else if (requestCode == 47) {
                // An ended session is not edited in place; the whole list is fetched again.
                requestActiveSessions();
            } else if (requestCode == 48) {
                showTicket(new Ticket(result));
            } else if (requestCode == 49) {
                // Each returned session replaces a shown one with the same id; ids not shown are
                // ignored, and the tab redraws only when something was replaced.
                JSONArray spotSessions = result.getJSONArray("parking_sessions");
                boolean replaced = false;
                for (int i = 0; i < spotSessions.length(); i++) {
                    // Every session is built with the reply's extended_data, which must be present
                    // or the whole reply is dropped by the catch.
                    ParkingSession session = new ParkingSession(spotSessions.getJSONObject(i), result.getJSONObject("extended_data"));
                    for (int j = 0; j < shownSessions.size(); j++) {
                        if (shownSessions.get(j).getId() == session.getId()) {
                            shownSessions.set(j, session);
                            replaced = true;
                        }
                    }
                }
                if (replaced)
                    activeSessionFragment.showSessions(shownSessions);
            } else if (requestCode == 20) {
                // Reply 20 flattens the kiosks of every open lot into one list, each tagged with
                // its lot's gated flag as text ("false" when absent) and name ("" when absent).
                ArrayList<ParkingLocation> kiosks = new ArrayList<>();
                JSONArray lotsArray = result.getJSONArray("open_parking_lots");
                for (int i = 0; i < lotsArray.length(); i++) {
                    JSONObject lot = lotsArray.getJSONObject(i);
                    String isGated = lot.has("gated") ? lot.getString("gated") : "false";
                    String lotName = lot.has("name") ? lot.getString("name") : "";
                    JSONArray kiosksArray = lot.getJSONArray("kiosks");
                    for (int j = 0; j < kiosksArray.length(); j++)
                        kiosks.add(new ParkingLocation(kiosksArray.getJSONObject(j), isGated, lotName));
                }
                lotPaymentFragment.setLots(kiosks);
            } else if (requestCode == 61) {
                // The tab is filled before polling starts, and the length test counts every
                // returned session, not only the listed ones.
                showSessions(result);
                // Keeps the list fresh; the service stops itself once no session is left.
                if (result.getJSONArray("parking_sessions").length() > 0) {
                    Intent polling = new Intent(this, PurchasePollingService.class);
                    polling.putExtra("SubDomain", homeSubdomain);
                    // Unlike the pending-purchase start, this one passes PurchaseId 0,
                    // isPendingTransaction false and the home subdomain.
                    polling.putExtra("PurchaseId", 0);
                    polling.putExtra("isPendingTransaction", false);
                    startService(polling);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            // A malformed reply is logged with its request id; the tab keeps what it showed.
            LoggerService.logEvent(this, logTag, "JSONException on response " + requestCode + " : " + e.getMessage());
        }
    }

    @Override
    public void handleError(VolleyError error, int requestCode) {
        // getErrorMessage never returns null, so the toast always has text; the raw Volley message
        // goes only to the debug log.
        String errorMsg = AppUtils.getErrorMessage(error);
        LoggerService.logEvent(this, logTag, "ErrorResponse " + requestCode + ":" + errorMsg);
        Log.e(logTag, "Error response :" + error.getMessage());
        AppUtils.showToast(this, errorMsg);
        // Only connectivity failures show the banner, and it stays until some reply reaches
        // handleJson.
        if (error instanceof NoConnectionError || error instanceof TimeoutError)
            setNetworkErrorVisible(true);
    }

    /** The "No network connection" banner of the four tabs. */
    private void setNetworkErrorVisible(boolean visible) {
        // Called from both reply handlers, so it expects all four fragments to have views.
        mapFragment.setNetworkErrorVisible(visible);
        paymentFragment.setNetworkErrorVisible(visible);
        lotPaymentFragment.setNetworkErrorVisible(visible);
        activeSessionFragment.setNetworkErrorVisible(visible);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 110 is the meter tab's card payment and 120 the lot tab's; a cancelled result or no data
        // does nothing.
        if ((requestCode != 110 && requestCode != 120) || resultCode != RESULT_OK || data == null)
            return;
        DropInResult dropInResult = data.getParcelableExtra(DropInResult.EXTRA_DROP_IN_RESULT);
        // Without a nonce nothing is paid, so nothing is bought.
        if (dropInResult == null || dropInResult.getPaymentMethodNonce() == null)
            return;
        JSONObject dataPack = new JSONObject();
        try {
            dataPack.put("payment_method_nonce", dropInResult.getPaymentMethodNonce().getNonce());
            // The amount is read from the tab when the payment screen returns, not when it opened.
            dataPack.put("amount", requestCode == 110 ? paymentFragment.getPaymentAmount() : lotPaymentFragment.getTotalFee());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The checkout goes to the subdomain each tab last selected, and its reply arrives as 42
        // (meter) or 43 (lot).
        if (requestCode == 110)
            api().requestBraintreeCheckout(42, dataPack, paymentSubdomain, EndpointUrls.getUrl("URL_POST_BRAINTREE_NONCE"));
        else
            api().requestBraintreeCheckout(43, dataPack, lotSubdomain, EndpointUrls.getUrl("URL_POST_BRAINTREE_NONCE"));
    }

    // MapFragment.NavigationListener

    @Override
    public void onNavigateTo(Double latitude, Double longitude) {
        // The map sends Flag "nearby"; the sessions tab sends "active".
        navigate(latitude, longitude, "nearby");
    }

    /** NavigateActivity reads the destination and a Flag; "active" sends it back to the sessions tab. */
    private void navigate(Double latitude, Double longitude, String flag) {
        Intent intent = new Intent(this, NavigateActivity.class);
        // doubleValue unboxes, so a null coordinate throws here.
        intent.putExtra("Latitude", latitude.doubleValue());
        intent.putExtra("Longitude", longitude.doubleValue());
        intent.putExtra("Flag", flag);
        startActivity(intent);
    }

    @Override
    public void onPaySpot(MeterSpot spot) {
        // Page 1 is the meter tab; it is shown before the spot is handed over.
        viewPager.setCurrentItem(1);
        paymentFragment.setSelectedSpot(spot, 0);
    }

    @Override
    public void onPayKiosk(ParkingLocation kiosk) {
        // Page 2 is the lot permit tab.
        viewPager.setCurrentItem(2);
        lotPaymentFragment.onLotSelected(kiosk);
    }

    // PaymentFragment.PaymentListener

    @Override
    public void onMeterMunicipalitySelected(String municipalityCode) {
        // From here on the meter tab's searches, tokens and checkouts use this subdomain.
        paymentSubdomain = municipalityCode;
        LocationTracker tracker = new LocationTracker(this);
        double latitude = tracker.getLatitude(), longitude = tracker.getLongitude();
        // A stored municipality whose subdomain matches, ignoring case, replaces the device
        // location as the search centre; with several matches the last wins, and with none the
        // device location (or 0,0) is kept.
        for (Site site : dataManager.getMunicipalities()) {
            if (municipalityCode.equalsIgnoreCase(site.getSubdomain())) {
                latitude = site.getLatitude();
                longitude = site.getLongitude();
            }
        }
        api().getNearByDevices(32, municipalityCode, latitude, longitude, EndpointUrls.getUrl("URL_NEAR_BY_DEVICES"));
    }

    @Override
    public void onSpotSelected(MeterSpot selectedSpot) {
        // The subdomain follows the spot, which may differ from the municipality chosen earlier;
        // reply 33 goes to the meter tab.
        paymentSubdomain = selectedSpot.getSubDomain();
        api().getMeterRateBlocks(33, selectedSpot, EndpointUrls.getUrl("URL_SPOT_PARKING_SESSIONS"));
    }

    @Override
    public void onPlateChanged(ConciergeVehicle selectedPlate) {
        // The code shows no consumer for a lookup by plate.
    }

    @Override
    public void refreshSpot(MeterSpot selectedSpot) {
        // Reply 34 brings the rate blocks for this spot's meter group and meter.
        api().getMeterGroupsRateBlocks(34, selectedSpot.getSubDomain(), selectedSpot.getMeterGroupId(),
                selectedSpot.getMeterId(), EndpointUrls.getUrl("URL_POSSIBLE_RATE_BLOCKS"));
    }

    @Override
    public void refreshList(String refreshType) {
        // Refresh types other than these two are ignored.
        if (refreshType.equalsIgnoreCase("active_sessions"))
            requestActiveSessions();
        else if (refreshType.equalsIgnoreCase("nearby"))
            requestNearbyDevices(31);
    }

    @Override
    public void onMunicipalityRequested() {
        // Served from the local store; no request is sent.
        paymentFragment.showMunicipalities(dataManager.getMunicipalities());
    }

    @Override
    public void scanParker() {
        // The code holds no scanner through which a parker's email could be read.
    }

    @Override
    public void submitPayment(ParkingDetails parkingDetails, MeterSpot spot) {
        // The plate is copied onto the spot first, so the stored purchased spot carries it.
        spot.setLicencePlate(parkingDetails.getPlateNumber());
        // Held until reply 35 or a polling status stores it; a newer submitPayment replaces it.
        purchaseSpot = spot;
        api().postParkingPurchase(35, spot.getSubDomain(), parkingDetails, EndpointUrls.getUrl("URL_PURCHASE_PARKING"));
    }

    @Override
    public void submitMerchantPayment(int spotId, ConciergeVehicle selectedPlate, String scannedParkerEmail, int parkingFee) {
        // A merchant purchase uses the meter tab's subdomain, not the spot's.
        api().postMerchantParkingPurchase(36, paymentSubdomain, scannedParkerEmail, spotId, selectedPlate, parkingFee,
                EndpointUrls.getUrl("URL_VALIDATE_PARKER_SPACE"));
    }

    @Override
    public void addLicensePlate(String licencePlate, int state) {
        // Plates are always added in the home subdomain, whichever tab asks.
        api().postAddLicensePlate(37, homeSubdomain, licencePlate, state, EndpointUrls.getUrl("URL_ADD_LICENCE_PLATE"));
    }

    @Override
    public void startSession(MeterSpot selectedSpot, ConciergeVehicle licensePlate) {
        // The code shows no request or screen for a session shown as a QR code.
    }

    @Override
    public void loadMoreSpots(String searchString) {
        // Reply 39 replaces the meter tab's spot list with the matches.
        api().searchMatchingSpot(39, paymentSubdomain, searchString, EndpointUrls.getUrl("URL_SEARCH_SPOT"));
    }

    @Override
    public void onPaymentRequested() {
        // Reply 40 delivers the client token to the meter tab.
        api().getBraintreeToken(40, paymentSubdomain, EndpointUrls.getUrl("URL_GET_BRAINTREE_CLIENT_TOKEN"));
    }

    @Override
    public void onStatusDialogDismissed() {
        // Nothing is left to clear once a status dialog closes (the lot tab never shows one).
    }

    // LotPaymentFragment.LotPaymentListener

    @Override
    public void addLicencePlate(String licNum, int stateId) {
        // The lot tab shares the meter tab's request, so reply 37 and then 38 refresh both tabs'
        // plate lists.
        addLicensePlate(licNum, stateId);
    }

    @Override
    public void requestMunicipalities() {
        // Served from the local store; no request is sent.
        lotPaymentFragment.showMunicipalities(dataManager.getMunicipalities());
    }

    @Override
    public void onMunicipalitySelected(String subdomain) {
        // Later lot card payments and permit requests use this subdomain; reply 20 fills the lot
        // list.
        lotSubdomain = subdomain;
        api().getAllKiosks(20, subdomain, EndpointUrls.getUrl("URL_ALL_KIOSKS"));
    }

    @Override
    public void requestLotPermits(int meterGroupId, int meterId, String subdomain) {
        // Active permits (45) and rates (44) are asked for together; their replies can come in
        // either order and each is handled alone.
        lotSubdomain = subdomain;
        api().getActivePermits(45, subdomain, EndpointUrls.getUrl("URL_GET_ACTIVE_PERMITS"));
        api().getPermitRates(44, subdomain, meterGroupId, meterId, EndpointUrls.getUrl("URL_GET_PERMIT_RATES"));
    }

    @Override
    public void onPlateSelected(ConciergeVehicle plate) {
        // The code shows no consumer for a lookup by plate.
    }

    @Override
    public void onPayByCard() {
        // Uses lotSubdomain, which is still the home subdomain until a lot municipality or lot is
        // chosen.
        api().getBraintreeToken(41, lotSubdomain, EndpointUrls.getUrl("URL_GET_BRAINTREE_CLIENT_TOKEN"));
    }

    @Override
    public void submitPermit(JSONObject request, String subdomain) {
        // The permit goes to the subdomain the lot tab passes, which need not be lotSubdomain.
        api().postPermitPurchase(46, subdomain, request, EndpointUrls.getUrl("URL_PURCHASE_PERMIT"));
    }

    // ActiveSessionFragment.ActiveSessionListener

    @Override
    public void onPurchaseMeter(ParkingLocation spot) {
        // Unreachable: ActiveSessionFragment.findMeter always returns null.
    }

    @Override
    public void onViewViolation(String domain, int appealId) {
        // Reply 48 opens the ticket dialog.
        api().getViolationDetails(48, domain, appealId, EndpointUrls.getUrl("URL_VIOLATION_DETAILS"));
    }

    @Override
    public void onLeftButtonClicked(int sessionId) {
        // Listed sessions always have a stored spot, since showSessions drops the rest, so the
        // subdomain comes from that row.
        String subdomain = dataManager.getPurchasedSpotBySession(sessionId).getSubDomain();
        // The end time is the current UTC moment; reply 47 reloads the session list.
        api().sendEndSession(47, subdomain, sessionId, DateUtils.nowUtcIsoTimestamp(), EndpointUrls.getUrl("URL_END_SESSION"));
    }

    @Override
    public void onPurchaseSpot(MeterSpot spot) {
        // Same as paying a spot from the map: page 1, then the spot.
        viewPager.setCurrentItem(1);
        paymentFragment.setSelectedSpot(spot, 0);
    }

    @Override
    public void onNavigate(Double latitude, Double longitude) {
        // Flag "active" sends NavigateActivity back to the sessions tab.
        navigate(latitude, longitude, "active");
    }
}
