/*
 * Exercises the local SQLite cache helper under Robolectric by inserting lists of models and
 * reading them back. The helper is a singleton. setUp clears its static instance by reflection
 * before calling getInstance, and tearDown closes it and clears it again, so each test gets a
 * fresh helper on the current application context. Cached tables keep the first row for a repeated
 * id, and purchased spots outlive clearAll. Pending-log inserts are steered by a counter and a
 * flag in SharedPreferences.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.parking.ConciergeVehicle;
import app.parking.StateProvince;
import app.parking.MeterSpot;
import app.parking.ParkingFacility;
import app.parking.ParkingLocation;
import app.parking.MeterGroup;
import app.parking.ParkingSession;
import app.parking.Site;

@RunWith(RobolectricTestRunner.class)
public class ConsumerDbHelperTest {
    private Context context;
    private ConsumerDbHelper db;

    @Before
    public void setUp() throws Exception {
        // Clearing first makes getInstance build a helper for this test's context rather than
        // reuse one from an earlier test.
        resetSingleton();
        context = RuntimeEnvironment.getApplication();
        db = ConsumerDbHelper.getInstance(context);
    }

    @After
    public void tearDown() throws Exception {
        // Closing before the reset releases the database this helper opened.
        db.close();
        resetSingleton();
    }

    // the helper is a process-wide singleton holding the previous test's application context
    private static void resetSingleton() throws Exception {
        Field f = ConsumerDbHelper.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * The subdomain is the lowercased name, so site(1, "Town") stores "town".
     */
    private static Site site(int id, String name) {
        Site s = new Site();
        s.setId(id);
        s.setName(name);
        s.setSubdomain(name.toLowerCase());
        s.setLatitude(40.5);
        s.setLongitude(-73.5);
        return s;
    }

    private static StateProvince state(int id, String name) {
        StateProvince s = new StateProvince();
        s.setId(id);
        s.setName(name);
        return s;
    }

    /**
     * MeterGroup needs the context here; city, latitude and maximum duration are set so the
     * read-back can check columns other than the key.
     */
    private MeterGroup group(int id, String name) {
        MeterGroup g = new MeterGroup(context);
        g.setLocationId(id);
        g.setName(name);
        g.setCity("Springfield");
        g.setLatitude(40.25);
        g.setParkingMaximumDurationMinutes(120);
        return g;
    }

    /**
     * Sets session type 30, bay 1 and comments "Lot 1" as baseline values, so the update test can
     * tell which columns an update rewrote.
     */
    private static MeterSpot spot(int sessionId, String type, String plate) {
        MeterSpot s = new MeterSpot();
        s.setParkingSessionId(sessionId);
        s.setDeviceType(type);
        s.setLicencePlate(plate);
        s.setSpotName("A" + sessionId);
        s.setSubDomain("town");
        s.setNotificationSet(false);
        s.setSessionType(30);
        s.setBayNumber(1);
        s.setComments("Lot 1");
        return s;
    }

    @Test
    public void platesAreReplacedOnlyAfterDelete() {
        // Plates come back in insert order with their state or province ids.
        db.insertLicencePlates(new ArrayList<>(Arrays.asList(
                new ConciergeVehicle("ABC123", 5), new ConciergeVehicle("XYZ9", 7))));
        ArrayList<ConciergeVehicle> plates = db.getLicencePlates();
        assertEquals(2, plates.size());
        assertEquals("ABC123", plates.get(0).getPlateNumber());
        assertEquals(7, plates.get(1).getStateProvId());

        // a second batch without delete collides on column_id 0 and is dropped
        db.insertLicencePlates(new ArrayList<>(Arrays.asList(new ConciergeVehicle("NEW1", 3))));
        assertEquals("ABC123", db.getLicencePlates().get(0).getPlateNumber());

        // deleteLicencePlates must run before a new batch for the new plates to be stored.
        db.deleteLicencePlates();
        db.insertLicencePlates(new ArrayList<>(Arrays.asList(new ConciergeVehicle("NEW1", 3))));
        plates = db.getLicencePlates();
        assertEquals(1, plates.size());
        assertEquals("NEW1", plates.get(0).getPlateNumber());
    }

    @Test
    public void municipalitiesStatesAndMeterGroupsKeepFirstCopyOfAnId() {
        // Site 1 appears twice; the first copy, Town, is the one stored.
        db.insertMunicipalities(new ArrayList<>(Arrays.asList(site(1, "Town"), site(1, "Other"), site(2, "City"))));
        ArrayList<Site> sites = db.getMunicipalities();
        assertEquals(2, sites.size());
        assertEquals("Town", sites.get(0).getName());
        assertEquals("town", sites.get(0).getSubdomain());
        assertEquals(-73.5, sites.get(0).getLongitude(), 0);

        // id -1 is the picker's placeholder and is not stored
        db.insertStates(new ArrayList<>(Arrays.asList(state(-1, "Select"), state(5, "NY"), state(5, "XX"), state(6, "NJ"))));
        ArrayList<StateProvince> states = db.getStates();
        assertEquals(2, states.size());
        assertEquals("NY", states.get(0).getName());
        assertEquals(6, states.get(1).getId());

        // Both groups share location id 9, so only Main St is kept, along with its city and
        // maximum duration.
        db.insertMeterGroups(new ArrayList<>(Arrays.asList(group(9, "Main St"), group(9, "Dup"))));
        ArrayList<MeterGroup> groups = db.getMeterGroups();
        assertEquals(1, groups.size());
        assertEquals("Main St", groups.get(0).getName());
        assertEquals("Springfield", groups.get(0).getCity());
        assertEquals(120, groups.get(0).getParkingMaximumDurationMinutes());
    }

    @Test
    public void lotsKiosksAndMetersReadBack() {
        ParkingFacility lot = new ParkingFacility(context);
        lot.setFacilityId(4);
        lot.setName("Garage");
        lot.setSpaces(80);
        lot.setLatitude(40.0);
        lot.setLongitude(-74.0);
        lot.setGated(true);
        // The gated flag and space count survive the round trip.
        db.insertLots(new ArrayList<>(Arrays.asList(lot)));
        ArrayList<ParkingFacility> lots = db.getLots();
        assertEquals(1, lots.size());
        assertEquals("Garage", lots.get(0).getName());
        assertEquals(80, lots.get(0).getSpaces());
        assertTrue(lots.get(0).getGated());

        ParkingLocation kiosk = new ParkingLocation();
        kiosk.setId(31);
        kiosk.setFriendlyName("Kiosk 31");
        kiosk.setKioskLabel("North lot");
        kiosk.setMeterGroupId(4);
        kiosk.setMunicipalitySubdomain("town");
        db.insertKioskTests(new ArrayList<>(Arrays.asList(kiosk)));
        // getKioskTest looks a kiosk up by id and returns its label, group id and subdomain.
        ParkingLocation back = db.getKioskTest(31);
        assertEquals(31, back.getId2());
        assertEquals("Kiosk 31", back.getFriendlyName());
        assertEquals("North lot", back.getKioskLabel());
        assertEquals(4, back.getMeterGroupId());
        assertEquals("town", back.getMunicipalitySubdomain());
        // an unknown meter gives an empty location, not null
        assertEquals(0, db.getKioskTest(99).getId2());

        // a meter's spots are stored as a serialized blob and come back as objects
        ParkingLocation meter = new ParkingLocation();
        meter.setId(12);
        meter.setSpots(new ArrayList<>(Arrays.asList(spot(0, "Meter", null), spot(1, "Meter", null))));
        db.insertMeters(new ArrayList<>(Arrays.asList(meter)));
        ArrayList<ParkingLocation> meters = db.getMeters();
        assertEquals(12, meters.get(0).getId2());
        assertEquals(2, meters.get(0).getSpots().size());
        // The helper named spot 1 "A1", and that name survives the blob.
        assertEquals("A1", meters.get(0).getSpots().get(1).getName());
    }

    @Test
    public void purchasedSpotInsertUpdateAndDelete() {
        MeterSpot available = spot(100, "Meter", "ABC123");
        available.setAvailable(true);
        // Spot 100 is stored as available while spot 200 keeps the default, so the readers can be
        // checked for both values.
        db.insertPurchasedSpot(available);
        db.insertPurchasedSpot(spot(200, "Kiosk", "XYZ9"));
        // Lookups use the parking session id, so 101 is not found.
        assertTrue(db.isParkingSessionPurchased(100));
        assertFalse(db.isParkingSessionPurchased(101));
        assertEquals(2, db.getPurchasedSpots().size());
        // the availability flag comes back from both readers
        assertTrue(db.getPurchasedSpots().get(0).getAvailable());
        assertFalse(db.getPurchasedSpots().get(1).getAvailable());
        assertTrue(db.getPurchasedSpotBySession(100).getAvailable());

        // a session already stored is not replaced by a second insert
        db.insertPurchasedSpot(spot(100, "Meter", "OTHER"));
        MeterSpot stored = db.getPurchasedSpotBySession(100);
        assertEquals("ABC123", stored.getLicencePlate());
        assertEquals("town", stored.getSubDomain());
        // The stored copy keeps its subdomain and notification flag from the first insert.
        assertFalse(stored.getNotificationSet());

        // an update writes the duration columns of its device type only
        for (int id : new int[] {100, 200}) {
            MeterSpot update = spot(id, id == 100 ? "Meter" : "Kiosk", null);
            update.setTimePurchased(45);
            update.setSessionType(90);
            update.setBayNumber(2);
            update.setComments("Lot 2");
            db.updatePurchasedSpot(id, update);
        }
        // For the meter, time 45 and session type 90 are written while bay 1 and "Lot 1" stay; for
        // the kiosk, time 45, bay 2 and "Lot 2" are written while session type stays 30.
        MeterSpot meter = db.getPurchasedSpotBySession(100);
        MeterSpot kiosk = db.getPurchasedSpotBySession(200);
        assertEquals(45, meter.getTimePurchased());
        assertEquals(90, meter.getSessionType());
        assertEquals(1, meter.getBayNumber());
        assertEquals("Lot 1", meter.getComments());
        assertEquals(45, kiosk.getTimePurchased());
        assertEquals(30, kiosk.getSessionType());
        assertEquals(2, kiosk.getBayNumber());
        assertEquals("Lot 2", kiosk.getComments());

        // The notification flag is updated on its own, by session id.
        db.updateNotificationSetting(100, true);
        assertTrue(db.getPurchasedSpotBySession(100).getNotificationSet());

        // clearAll empties the cached tables but keeps purchased spots
        db.insertLicencePlates(new ArrayList<>(Arrays.asList(new ConciergeVehicle("ABC123", 5))));
        db.clearAll();
        assertEquals(0, db.getLicencePlates().size());
        assertEquals(2, db.getPurchasedSpots().size());

        // The delete returns the number of rows removed: 1 the first time, then 0 once the row is
        // gone, and the reader then returns null.
        assertEquals(1, db.deletePurchasedSpot(100));
        assertNull(db.getPurchasedSpotBySession(100));
        assertEquals(0, db.deletePurchasedSpot(100));
    }

    @Test
    public void pendingTransactionsStoreOneResultPerId() {
        // A second insert for id 1 does not replace its result, so "pending" stays and two rows
        // remain.
        db.insertPendingTransaction(1, "pending");
        db.insertPendingTransaction(1, "failed");
        db.insertPendingTransaction(2, "failed");
        ArrayList<ParkingSession> pending = db.getPendingTransactions();
        assertEquals(2, pending.size());
        assertEquals("pending", pending.get(0).getResult());

        // The delete takes the id as text and returns the row count, which is 0 for an unknown id.
        assertEquals(1, db.deletePendingParkingSession("1"));
        assertEquals(0, db.deletePendingParkingSession("9"));
        pending = db.getPendingTransactions();
        assertEquals(1, pending.size());
        assertEquals(2, pending.get(0).getId());
    }

    @Test
    public void pendingLogsAreInsertedUntilTheCounterPassesFifty() {
        // The counter and insert flag live in the app's private preferences, which this test reads
        // and edits directly.
        SharedPreferences prefs = context.getSharedPreferences("CONSUMER_APP_MOBILE_PREFERENCES", Context.MODE_PRIVATE);
        db.insertPendingLog("{\"a\":1}");
        db.insertPendingLog("{\"b\":2}");
        assertEquals(Arrays.asList("{\"a\":1}", "{\"b\":2}"), db.getPendingLogRequests());
        // Two inserts in insert mode leave the counter at 2, with insert mode still on.
        assertEquals(2, prefs.getInt("LOG_COUNTER", 0));
        assertTrue(prefs.getBoolean("IS_INSERT_PENDING_LOGS", true));

        // past 50 the counter restarts and insert mode is switched off for good
        prefs.edit().putInt("LOG_COUNTER", 51).commit();
        // With the counter forced to 51, this insert leaves it at 2, turns insert mode off and
        // replaces the second stored log, so the rows read a then c.
        db.insertPendingLog("{\"c\":3}");
        assertEquals(2, prefs.getInt("LOG_COUNTER", 0));
        assertFalse(prefs.getBoolean("IS_INSERT_PENDING_LOGS", true));
        assertEquals(Arrays.asList("{\"a\":1}", "{\"c\":3}"), db.getPendingLogRequests());

        // once the rows are deleted, overwrite mode still keeps the next log
        db.deletePendingLogRequests();
        db.insertPendingLog("{\"d\":4}");
        assertEquals(Arrays.asList("{\"d\":4}"), db.getPendingLogRequests());
    }
}
