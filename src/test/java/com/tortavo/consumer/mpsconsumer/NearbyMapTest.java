package com.tortavo.consumer.mpsconsumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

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
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.799);
        here.setLongitude(-89.644);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        main = signedInMain();
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof MapFragment) nearby = (MapFragment) f;
        ((SupportMapFragment) nearby.getChildFragmentManager().findFragmentById(R.id.mapMeterGroups)).getMapAsync(m -> map = m);
        waitFor(() -> map != null && map.getMarkersShown().size() == 5);
    }

    private Marker marker(String title) {
        for (Marker m : map.getMarkersShown()) if (title.equals(m.getTitle())) return m;
        throw new AssertionError("no marker " + title);
    }

    private void choose(String title) {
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
        assertEquals(new LatLng(39.8010, -89.6430), marker("V1").getPosition());
        assertTrue(ParkingApiServer.requests().toString().contains("hartford.parking-us.example/api/v1/nearby_devices.json"));
        // a tap off the markers disables both buttons again
        map.tap(new LatLng(0, 0));
        assertFalse(nearby.getView().findViewById(R.id.btnNavigation).isClickable());
    }

    /** How many of the four tabs show their "No network connection" banner. */
    private int networkBanners() {
        int shown = 0;
        for (Fragment tab : main.getSupportFragmentManager().getFragments())
            if (tab.getView().findViewById(R.id.networkError).getVisibility() == View.VISIBLE) shown++;
        return shown;
    }

    @Test
    public void noNetworkShowsTheBannerOnEveryTabUntilTheNextAnswer() throws Exception {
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
        ViewPager pager = main.findViewById(R.id.viewPager);
        choose("V1");
        nearby.getView().findViewById(R.id.btnPay).performClick();
        assertEquals(1, pager.getCurrentItem());
        Fragment payment = main.getSupportFragmentManager().getFragments().get(1);
        assertEquals("V1", ((TextView) payment.getView().findViewById(R.id.edtSpotID)).getText().toString());
        waitFor(() -> ParkingApiServer.requests().toString().contains("devices/12/parking_sessions.json?spot_identifier=1"));

        choose("City Garage");
        nearby.getView().findViewById(R.id.btnPay).performClick();
        assertEquals(2, pager.getCurrentItem());
        waitFor(() -> ParkingApiServer.requests().toString().contains("hartford.parking-us.example/api/v1/permit_rates.json"));
    }
}
