/*
 * Seeds Robolectric's LocationManager with a GPS fix, signs in, and waits until the nearby
 * MapFragment's GoogleMap shows five markers. Tests find markers by title, and choose taps one and
 * checks that the Navigate and Pay buttons became clickable. The tests cover the marker set and
 * positions, page selection, a reload at a new location, a refresh fed straight into handleJson,
 * the network banner on every tab, and what the Navigate and Pay buttons open.
 */
package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

import stubs.server.ParkingApiServer;

/** The nearby map in MainActivity, its Navigate and Pay buttons, and NavigateActivity. */
@RunWith(RobolectricTestRunner.class)
public class NearbyMapTest extends AppTestSupport {
    private MainActivity main;
    private MapFragment nearby;
    private GoogleMap map;

    @Before
    public void openNearbyMap() {
        // The last known GPS location must be set before signedInMain, because the map loads
        // around it; these coordinates are also the saddr in the directions URL checked later.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.799);
        here.setLongitude(-89.644);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main = signedInMain();
        // Keeps the last MapFragment in the manager; nearby stays null if there is none, and the
        // next line would then throw.
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment) nearby = (MapFragment) f;
        ((SupportMapFragment) nearby.getChildFragmentManager().findFragmentById(R.id.mapMeterGroups)).getMapAsync(m -> map = m);
        // The map arrives through a callback; five markers means the first load of nearby spots
        // and kiosks has been drawn.
        waitFor(() -> map != null && map.getMarkersShown().size() == 5);
    }

    /**
     * Returns the first marker with that title and fails the test at once, instead of returning
     * null, when there is none.
     */
    private Marker marker(String title) {
        for (Marker m : map.getMarkersShown()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    private void choose(String title) {
        // Both buttons become clickable only once a marker has been chosen.
        map.tap(marker(title).getPosition());
        assertTrue(nearby.getView().findViewById(R.id.btnNavigation).isClickable());
        assertTrue(nearby.getView().findViewById(R.id.btnPay).isClickable());
    }

    @Test
    public void showsEverySeededSpotAndKioskAsMarker() {
        Set<String> titles = new TreeSet<>();
        for (Marker m : map.getMarkersShown()) titles.add(m.getTitle());
        // any_municipality: meters of both municipalities, and the garage's kiosk under its lot name
        assertEquals("[A1, A2, City Garage, S1, V1]", titles.toString());
        // A meter's marker sits at the device's own coordinates.
        assertEquals(new LatLng(39.8010, -89.6430), marker("V1").getPosition());
        assertTrue(ParkingApiServer.requests().toString().contains("hartford.parking-us.example/api/v1/nearby_devices.json"));
        // a tap off the markers disables both buttons again
        map.tap(new LatLng(0, 0));
        assertFalse(nearby.getView().findViewById(R.id.btnNavigation).isClickable());
    }

    @Test
    public void pagesAndAReloadFollowTheFreshSpots() {
        // page 1 is the second spot, with a kiosk listed too
        nearby.onPageSelected(1);
        // Selecting a page shows the info window of that page's marker.
        assertTrue(marker("A2").isInfoWindowShown());
        // the map is loaded again around Tufts: the new results replace the old ones
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location tufts = new Location(LocationManager.GPS_PROVIDER);
        tufts.setLatitude(39.4064);
        tufts.setLongitude(-88.7901);
        // The timestamp is one second ahead of the first fix.
        tufts.setTime(System.currentTimeMillis() + 1000);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, tufts);
        // A granted permission result makes the activity read the newest last known location and
        // reload the map around it.
        main.onRequestPermissionsResult(1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Compares exactly because the same double literal is read back.
        waitFor(() -> nearby.latitude == 39.4064);
        // Still five markers, so the new results replaced the old markers and were not added to
        // them.
        assertEquals(5, map.getMarkersShown().size());
        nearby.onPageSelected(0);
        assertTrue(marker("S1").isInfoWindowShown());
        // with a kiosk chosen, the pages are the kiosks
        choose("City Garage");
        nearby.onPageSelected(0);
        assertTrue(marker("City Garage").isInfoWindowShown());
    }

    @Test
    public void refreshAddsEveryNewSpotAndLotAndColoursLotsByHowFullTheyAre() throws Exception {
        // the garage with 95 of its 100 spaces taken, a new lot like it, and a new meter of three spots
        main.handleJson(new JSONObject("{devices: ["
                + "{id: 71, friendly_type: 'Kiosk', meter_group_name: 'City Garage', latitude: 39.7985, longitude: -89.646, spot_capacity: 100, spots_available: 5},"
                + "{id: 72, friendly_type: 'Kiosk', meter_group_name: 'North Lot', latitude: 39.81, longitude: -89.65, spot_capacity: 100, spots_available: 5},"
                + "{id: 13, friendly_type: 'Meter', latitude: 39.802, longitude: -89.642, spots: ["
                + "{id: 131, seq: 1, name: 'B1', available: true}, {id: 132, seq: 2, name: 'B2', available: true}, {id: 133, seq: 3, name: 'B3', available: true}]}]}"), 31);
        // City Garage is updated in place, North Lot is added, and each spot from B1 to B3 gets
        // its own marker. Both lots, with 5 of 100 spaces free, get the lot_yellow_75 icon.
        BitmapDescriptor nearlyFull = BitmapDescriptorFactory.fromResource(R.mipmap.lot_yellow_75);
        assertEquals(nearlyFull, marker("City Garage").getIcon());
        assertEquals(nearlyFull, marker("North Lot").getIcon());
        // Spots of one meter share the meter's coordinates.
        assertEquals(new LatLng(39.802, -89.642), marker("B3").getPosition());
        // Only checks that B2 exists; marker throws otherwise.
        marker("B2");
        choose("North Lot");
        nearby.getView().findViewById(R.id.btnNavigation).performClick();
        // The lot added by the refresh can be chosen at once, and Navigate passes its latitude
        // 39.81.
        assertEquals(39.81, nextStarted(main).getDoubleExtra("Latitude", 0), 1e-9);
    }

    /** How many of the four tabs show their "No network connection" banner. */
    private int networkBanners() {
        // Every fragment in the manager must have a view with a networkError child, or this
        // throws.
        int shown = 0;
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab.getView().findViewById(R.id.networkError).getVisibility() == View.VISIBLE) shown++;
        return shown;
    }

    @Test
    public void noNetworkShowsTheBannerOnEveryTabUntilTheNextAnswer() throws Exception {
        // With the server stopped, Pay on V1 gets no answer and all four tabs show the banner;
        // after a restart, the next answer hides all of them.
        ParkingApiServer.stop();
        choose("V1");
        nearby.getView().findViewById(R.id.btnPay).performClick();
        waitFor(() -> networkBanners() == 4);
        ParkingApiServer.start();
        choose("V1");
        nearby.getView().findViewById(R.id.btnPay).performClick();
        waitFor(() -> networkBanners() == 0);
    }

    @Test
    public void navigateOpensDirectionsFromHereToTheChosenSpot() {
        choose("V1");
        nearby.getView().findViewById(R.id.btnNavigation).performClick();
        Intent intent = nextStarted(main);
        assertEquals(NavigateActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(39.8010, intent.getDoubleExtra("Latitude", 0), 1e-9);
        assertEquals(-89.6430, intent.getDoubleExtra("Longitude", 0), 1e-9);
        // The directions URL takes saddr from the seeded fix and daddr from the extras, and
        // trailing zeros are dropped, so 39.8010 appears as 39.801.
        NavigateActivity navigate = Robolectric.buildActivity(NavigateActivity.class, intent).setup().get();
        String url = shadowOf((WebView) navigate.findViewById(R.id.navigateWebView)).getLastLoadedUrl();
        assertEquals("https://maps.google.com/maps?saddr=39.799,-89.644&daddr=39.801,-89.643", url);
        assertEquals("Nearby Parking", ((TextView) navigate.findViewById(R.id.textViewBackToNearBy)).getText().toString());

        // a kiosk is reached at its lot's coordinates
        choose("City Garage");
        nearby.getView().findViewById(R.id.btnNavigation).performClick();
        assertEquals(39.7985, nextStarted(main).getDoubleExtra("Latitude", 0), 1e-9);
    }

    @Test
    public void payOpensThePaymentTabOnTheSpotOrTheLotTabOnTheKiosk() {
        // Pager index 1 is the payment tab and index 2 the lot tab; the fragment at position 1 in
        // the manager is taken as the payment tab.
        ViewPager pager = main.findViewById(R.id.viewPager);
        choose("V1");
        nearby.getView().findViewById(R.id.btnPay).performClick();
        assertEquals(1, pager.getCurrentItem());
        Fragment payment = main.getSupportFragmentManager().getFragments().get(1);
        assertEquals("V1", ((TextView) payment.getView().findViewById(R.id.edtSpotID)).getText().toString());
        // Paying for V1 requests the parking sessions of device 12 with spot identifier 1.
        waitFor(() -> ParkingApiServer.requests().toString().contains("devices/12/parking_sessions.json?spot_identifier=1"));

        choose("City Garage");
        nearby.getView().findViewById(R.id.btnPay).performClick();
        assertEquals(2, pager.getCurrentItem());
        // For a kiosk, the lot tab requests permit rates from the hartford subdomain.
        waitFor(() -> ParkingApiServer.requests().toString().contains("hartford.parking-us.example/api/v1/permit_rates.json"));
    }
}
