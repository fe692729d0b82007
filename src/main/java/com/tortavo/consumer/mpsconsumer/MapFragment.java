/*
 * Shows nearby parking on a Google map, with one marker per meter spot and one per kiosk, a
 * ViewPager of details, and Navigate and Pay buttons that pass the current selection to the host
 * activity. The host calls updateParkingItems with locations and its position. The items are
 * stored and a pending flag is set, then setupMap rebuilds every marker: at once if the map is
 * ready, otherwise from onMapReady once getMapAsync delivers the map. A tap on a marker or info
 * window records the selected spot or kiosk, moves the pager, and enables the buttons or pays
 * directly through NavigationListener. updateMarkers later refreshes icons in place and adds
 * markers for unseen items without clearing anything.
 */
package com.tortavo.consumer.mpsconsumer;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import app.communication.AppUtils;
import app.parking.MeterSpot;
import app.parking.ParkingLocation;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.tortavo.consumer.services.LoggerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own listener for marker taps, info-window taps, pager page changes and map
 * readiness, so all selection state lives in this fragment's fields.
 */
public class MapFragment extends Fragment implements GoogleMap
        .OnMarkerClickListener, ViewPager.OnPageChangeListener, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {





    /**
     * Passed as the tag for every LoggerService event from this fragment.
     */
    private String TAG = "NearbyParkingFragment";
    private NavigationListener parkingListener;
    private View rootView;
    /**
     * Keyed by spot unique id. A duplicate id replaces the earlier entry, so only the newest
     * marker for that id can be found here, although the earlier marker stays drawn.
     */
    private final HashMap<String, Marker> meterMarkers = new HashMap<>();
    /**
     * Keyed by the kiosk location's getId2() value.
     */
    private final HashMap<Integer, Marker> kioskMarkers = new HashMap<>();


    /**
     * Null until onMapReady. createMeterMarker and createKioskMarker dereference it, so they, and
     * updateMarkers when it meets new items, need the map to be ready first.
     */
    private GoogleMap map;


    /**
     * Last page index recorded by onPageSelected. setPagerItem scrolls back to it.
     */
    private int currentPage = 0;
    /**
     * Set together with isSpotSelected, and selectedKiosk together with isKioskSelected, by
     * onMarkerClick and onInfoWindowClick. Both handlers clear all four first, so at most one
     * selection is non-null.
     */
    MeterSpot selectedSpot = null;
    ParkingLocation selectedKiosk = null;


    Button navigateButton;
    Button payButton;


    /**
     * Pager positions index these lists in marker-creation order. setupMap empties them and
     * updateMarkers appends to them.
     */
    private ArrayList<MeterSpot> spots = new ArrayList<MeterSpot>();
    private ArrayList<ParkingLocation> kiosks = new ArrayList<ParkingLocation>();


    TextView networkErrorView;
    Boolean isSpotSelected = false;
    Boolean isKioskSelected = false;
    /**
     * Starts true, so only the first onMapLoaded animates the camera; it is then set to false.
     */
    Boolean isMapExpanded = true;


    SupportMapFragment mapFragment;


    /**
     * Overlay hidden when the map finishes loading or when hideMapTouchBlocker is called.
     */
    LinearLayout mapTouchBlocker;
    /**
     * Sends the selected spot's or kiosk's coordinates to the host. When neither flag is set, for
     * example after tapping a marker found in neither marker map, it only logs the flags.
     */
    View.OnClickListener navigateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {


            if(isSpotSelected)
            {
                // selectedSpot is non-null here because the flag and the field are always assigned
                // together.
                LoggerService.logEvent(getActivity(), TAG, "Navigate button is clicked for the spot " + selectedSpot.getName());
                parkingListener.onNavigateTo(selectedSpot.getLatitude(), selectedSpot.getLongitude());
            }
            else if(isKioskSelected)
            {
                LoggerService.logEvent(getActivity(), TAG, "Navigate button is clicked for the kiosk " + selectedKiosk.getKioskLabel());

                // A kiosk's position comes from getLatitude() and getLongitude(), the same pair
                // createKioskMarker uses for the marker.
                parkingListener.onNavigateTo(selectedKiosk.getLatitude(), selectedKiosk.getLongitude());
            }
            else
            {
                LoggerService.logEvent(getActivity(), TAG, "Navigate button is clicked with flags isSpotSelected:" + isSpotSelected +" isKioskSelected:"+ isKioskSelected);
            }


        }

    };

    /**
     * Hands the selected MeterSpot to onPaySpot, or the kiosk ParkingLocation to onPayKiosk. With
     * no selection it only logs.
     */
    View.OnClickListener payClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if(isSpotSelected)
            {
                LoggerService.logEvent(getActivity(), TAG, "Pay button is clicked for the spot " + selectedSpot.getName());
                parkingListener.onPaySpot(selectedSpot);
            }
            else if(isKioskSelected)
            {
                LoggerService.logEvent(getActivity(), TAG, "Pay button is clicked for the kiosk " + selectedKiosk.getKioskLabel());
                parkingListener.onPayKiosk(selectedKiosk);
            }
            else
            {
                LoggerService.logEvent(getActivity(), TAG, "Pay button is clicked with flags isSpotSelected:" + isSpotSelected +" isKioskSelected:"+ isKioskSelected);
            }


        }
    };






    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public MapFragment() {
    }

    /**
     * Caches the host as NavigationListener and fails attachment with ClassCastException if the
     * host does not implement it. onDetach clears the reference.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            parkingListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }


    /**
     * Wires the map callbacks and rebuilds every marker from parkingItems. It needs map to be
     * non-null and onCreateView to have run, since it touches viewPager and mapTouchBlocker.
     */
    private void setupMap() {
        // setMyLocationEnabled needs fine or coarse location permission. When both are denied it
        // returns before registering any listener or touching markers, and onMapReady still clears
        // hasPendingMapUpdate afterwards.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED) {

            return;
        }


        map.setMyLocationEnabled(true);
        map.setOnMarkerClickListener(this);
        map.setOnInfoWindowClickListener(this);

        UiSettings settings = map.getUiSettings();
        // Hides the Google Maps toolbar that otherwise appears for a tapped marker.
        settings.setMapToolbarEnabled(false);



        // A tap on bare map greys out the buttons and makes them unclickable. The selection fields
        // and flags keep their values.
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                disableButtons();
            }
        });


        // Setup the viewPager
        viewPager.setOnPageChangeListener(this);
        // The margin is 40 pixels between pages. Turning off clipToPadding lets neighbouring pages
        // show inside the pager's padding.
        viewPager.setPageMargin(40);
        viewPager.setClipToPadding(false);


        // After the tiles load, hides the touch blocker and, the first time only, animates to the
        // stored latitude and longitude at zoom 10. The fields are read when the callback runs, so
        // an update that arrives before loading changes the target.
        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {

                mapTouchBlocker.setVisibility(View.GONE);
                if(isMapExpanded)
                {
                    isMapExpanded = false;
                    LoggerService.logEvent(getActivity(), TAG, "Collapsing maps programmatically");
                    CameraPosition.Builder builder = new CameraPosition.Builder();
                    builder.target(new LatLng(latitude, longitude));
                    builder.zoom(10);
                    CameraPosition cameraPosition = builder.build();
                    CameraUpdate cu = CameraUpdateFactory.newCameraPosition(cameraPosition);
                    map.animateCamera(cu);
                }

            }
        });



        // Markers, spots and kiosks are rebuilt from parkingItems on every setup.
        map.clear();
        // Emptying the lookups along with map.clear() keeps keys from pointing at markers that are
        // no longer on the map.
        meterMarkers.clear();
        kioskMarkers.clear();
        spots.clear();
        kiosks.clear();

        // With an empty list the map stays cleared and a toast reports that nothing is nearby.
        if(parkingItems.size() >= 1)
        {   String meterString = "";
            String kioskString = "";
            for (int a = 0; a < parkingItems.size(); a++) {

                ParkingLocation pl = parkingItems.get(a);
                ArrayList<MeterSpot> thisSpots = pl.getSpots();
                // The location kind ("Meter", "VirtualMeter", "Kiosk", "VirtualKiosk",
                // case-insensitive) is read from getFriendlyType(); any other value adds no marker.
                String type = pl.getFriendlyType();


                // Each spot of a meter location gets its own marker and pager slot. The location
                // itself never enters kiosks.
                if (type.equalsIgnoreCase("Meter") || type.equalsIgnoreCase("VirtualMeter")) {
                    for (MeterSpot spot : thisSpots) {
                        spots.add(spot);
                        Marker marker = createMeterMarker(spot, type);
                        meterMarkers.put(spot.getUniqueId(), marker);

                        meterString += (pl.getFriendlyName()+"_"+spot.getLegacySpotId()+"_" + spot.getUniqueId() + "\n");
                    }
                } else if (type.equalsIgnoreCase("Kiosk") || type.equalsIgnoreCase("VirtualKiosk")) {
                    // A kiosk location gets a single marker for the whole lot, not one per spot.
                    kiosks.add(pl);
                    Marker marker = createKioskMarker(pl);
                    kioskMarkers.put(pl.getId2(), marker);

                    kioskString += (pl.getKioskLabel()+"_"+ pl.getId2()+"\n");
                }

            }


        }
        else
        {
            AppUtils.showToast(getActivity(), "No meters nearby");
        }


    }


    /**
     * Replaces the stored items and position, then draws through setupMap now if the map exists,
     * or requests it asynchronously so onMapReady draws. Without Play services or a map fragment
     * it only shows a toast.
     */
    public void updateParkingItems(ArrayList<ParkingLocation> result,
                                   double curLatitude, double curLongitude) {

        // clear() then addAll() copies the elements into this fragment's own list, so later
        // changes to the caller's list do not alter what setupMap draws.
        parkingItems.clear();
        parkingItems.addAll(result);

        latitude = curLatitude;
        longitude = curLongitude;
        // Only onMapReady resets this flag.
        hasPendingMapUpdate = true;
        // tell fragment map has to be reloaded
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) == ConnectionResult
                .SUCCESS) {
            if (mapFragment != null) {
                if (this.map != null) {
                    setupMap();
                } else {
                    try {
                        // Any exception here is logged with its message and stack trace, and map
                        // stays null until a later getMapAsync succeeds.
                        MapsInitializer.initialize(getActivity());
                        mapFragment.getMapAsync(this);
                    } catch (Exception e) {
                        LoggerService.logEvent(getActivity(), TAG, e.getMessage());
                        e.printStackTrace();
                    }
                }
            } else {
                AppUtils.showToast(getActivity(), "Map cannot be loaded at this moment");
            }
        } else {
            AppUtils.showToast(getActivity(), "Google play isGoogleServicesAvailable not installed");
        }


        // Returns the pager to currentPage without changing the selection.
        setPagerItem(0, 0, true, false);


    }


    /**
     * Adds a marker titled with the meter group name and colours it by fill level: up to 85 gives
     * lot_75, above 85 up to 98 gives lot_yellow_75, above 98 gives lot_red_75. For example, 100
     * spots with 1 free is 99, so red.
     */
    Marker createKioskMarker(ParkingLocation pl)
    {

        // Fill level is the percentage of spots taken: 100 spots with 20 free gives 80, so lot_75;
        // 0 free keeps 100, so lot_red_75.
        int totalSpots = pl.getSpotCapacity();
        int spotsAvailable = pl.getSpotsAvailable();
        LatLng latLng = new LatLng(pl.getLatitude(), pl.getLongitude());
        Marker kioskMarker = map.addMarker(new MarkerOptions().position(latLng).title(pl.getMeterGroupName()));



        float parkingFull = 100;
        // Zero free spots is treated as full without computing, so a lot with no capacity and
        // nothing free never divides by zero.
        if (spotsAvailable != 0)
            parkingFull = 100f * (totalSpots - spotsAvailable) / totalSpots;
        BitmapDescriptor customMarker;
        if (parkingFull <= 85)
            customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.lot_75);
        else if (parkingFull <= 98 && parkingFull > 85)
            customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.lot_yellow_75);
        else
            customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.lot_red_75);
        kioskMarker.setIcon(customMarker);

        return kioskMarker;
    }

    /**
     * Type "Meter" picks meter_75 when getAvailable() is true and meter_red_75 otherwise. Any
     * other type, including "VirtualMeter", gets legacy_75 whatever its availability.
     */
    Marker createMeterMarker(MeterSpot spot, String type)
    {


        LatLng latLng = new LatLng(spot.getLatitude(), spot.getLongitude());
        Marker out = map.addMarker(new MarkerOptions().position(latLng).title(spot.getName()));


        BitmapDescriptor customMarker;
        if (type.equalsIgnoreCase("Meter")) {
            if (spot.getAvailable())
                customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.meter_75);
            else
                customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.meter_red_75);
        } else
            customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.legacy_75);
        out.setIcon(customMarker);
        return out;
    }

    /**
     * Applies the enabled drawables, white text and clickability. getActivity() must be non-null,
     * so this only works while the fragment is attached.
     */
    private void enableButtons() {
        navigateButton.setBackground(getActivity().getResources().getDrawable(R.drawable.navigate_enabled));
        payButton.setBackground(getActivity().getResources().getDrawable(R.drawable.pay_enabled));
        navigateButton.setTextColor(getActivity().getResources().getColor(R.color.color_mps_white));
        payButton.setTextColor(getActivity().getResources().getColor(R.color.color_mps_white));
        navigateButton.setClickable(true);
        payButton.setClickable(true);

    }

    /**
     * Restores the inactive look and blocks clicks. Selection state is left as it is.
     */
    public void disableButtons() {

        navigateButton.setBackground(getActivity().getResources().getDrawable(R.drawable.navigate));
        payButton.setBackground(getActivity().getResources().getDrawable(R.drawable.pay));
        navigateButton.setTextColor(getActivity().getResources().getColor(R.color.white_transparent));
        payButton.setTextColor(getActivity().getResources().getColor(R.color.white_transparent));
        navigateButton.setClickable(false);
        payButton.setClickable(false);


    }

    /**
     * Linear scan that returns the first key whose value equals the argument, or null when none
     * does. value must be non-null. HashMap order is unspecified, so if two keys hold equal
     * values, which one comes back is not fixed.
     */
    private static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }


    /**
     * Lets the host remove the overlay before the map reports that it has loaded.
     */
    public void hideMapTouchBlocker()
    {
        mapTouchBlocker.setVisibility(View.GONE);
    }

    /**
     * A repeat call returns the cached rootView, so views are looked up and click listeners bound
     * only on the first inflation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater,
                   ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if (this.rootView != null) {
            return this.rootView;
        }
        rootView = inflater.inflate(
                R.layout.fragment_near_by_parking, container, false);
        viewPager = (ViewPager) rootView.findViewById(R.id.meterDetailsViewPager);
        networkErrorView = (TextView) rootView.findViewById(R.id.networkError);
        // With saving disabled, the pager does not restore its own current item; currentPage and
        // setPagerItem drive it instead.
        viewPager.setSaveEnabled(false);

        navigateButton = (Button) rootView.findViewById(R.id.btnNavigation);
        payButton = (Button) rootView.findViewById(R.id.btnPay);
        navigateButton.setOnClickListener(navigateClickListener);
        payButton.setOnClickListener(payClickListener);

        mapTouchBlocker = (LinearLayout)rootView.findViewById(R.id.llMapTouchBlocker);




        networkErrorView.setVisibility(View.GONE);
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * true shows the network error text; false hides it.
     */
    public void setNetworkErrorVisible(boolean value) {
        if (value)
            networkErrorView.setVisibility(View.VISIBLE);
        else
            networkErrorView.setVisibility(View.GONE);
    }


    /**
     * Scrolls the pager to currentPage, using smoothScroll to choose animation.
     */
    void setPagerItem(int position, int offset, boolean smoothScroll, boolean selectTab) {

        viewPager.setCurrentItem(currentPage, smoothScroll);

    }


    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    /**
     * Opens the info window of the marker for the newly selected page and records the page in
     * currentPage. When both marker maps are empty nothing happens.
     */
    @Override
    public void onPageSelected(int i) {


        // The page position indexes the spots, or the kiosks while a kiosk is selected (as
        // onMarkerClick pages), and the marker is fetched by the id stored at that position.
        if (meterMarkers.size() > 0 && !isKioskSelected)
        {
            // i must be below spots.size(), since spots.get(i) is read before the marker lookup.
            Marker marker = meterMarkers.get(spots.get(i).getUniqueId());
            marker.showInfoWindow();
            currentPage = i;
        }
        else if (kioskMarkers.size() > 0)
        {
            Marker marker = kioskMarkers.get(kiosks.get(i).getId2());
            marker.showInfoWindow();
            currentPage = i;
        }

    }


    /**
     * Clears the old selection, then maps the tapped marker to its list index. Returning true
     * consumes the tap, so the map neither moves the camera nor opens the info window by itself;
     * showInfoWindow is called explicitly below.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        isSpotSelected = false;
        isKioskSelected = false;

        selectedSpot = null;
        selectedKiosk = null;

        // containsValue guarantees getKeyByValue returns a key. This matters in the kiosk branch,
        // where the Integer key is unboxed to int.
        if (meterMarkers.containsValue(marker)) {
            isSpotSelected = true;
            // pos falls back to 0, so an id missing from spots selects the first spot. For
            // example, key "A" with spots [B, A] gives pos 1.
            int pos = 0;

            String markerText = getKeyByValue(meterMarkers,marker);
            for(int a= 0; a< spots.size(); a++)
            {
                if(markerText.contentEquals(spots.get(a).getUniqueId()))
                {
                    pos = a;
                    break;
                }
            }
            viewPager.setCurrentItem(pos, true);
            selectedSpot = spots.get(pos);

        } else if (kioskMarkers.containsValue(marker)) {
            isKioskSelected = true;
            int pos = 0;
            int markerText = getKeyByValue(kioskMarkers, marker);
            for(int a= 0; a< kiosks.size(); a++)
            {
                if(markerText == (kiosks.get(a).getId2()))
                {
                    pos = a;
                    break;
                }
            }
            viewPager.setCurrentItem(pos, true);
            selectedKiosk = kiosks.get(pos);

        }
        else
        {
            String whichTitle = marker.getTitle();
            LoggerService.logEvent(getActivity(), TAG, "Title that doesn't has key in the hashmap: "+whichTitle);
        }
        marker.showInfoWindow();

        // The buttons are enabled even for an unknown marker; their listeners then just log
        // because neither flag is set.
        enableButtons();
        return true;
    }









    /**
     * Resolves the selection the same way as onMarkerClick, but pays right away through the host
     * instead of enabling buttons. A marker in neither map is ignored.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {
        isSpotSelected = false;
        isKioskSelected = false;

        selectedSpot = null;
        selectedKiosk = null;

        if (meterMarkers.containsValue(marker)) {
            isSpotSelected = true;
            int pos = 0;

            String markerText = getKeyByValue(meterMarkers,marker);
            for(int a= 0; a< spots.size(); a++)
            {
                if(markerText.contentEquals(spots.get(a).getUniqueId()))
                {
                    pos = a;
                    break;
                }
            }
            viewPager.setCurrentItem(pos, true);
            selectedSpot = spots.get(pos);
            parkingListener.onPaySpot(selectedSpot);
        } else if (kioskMarkers.containsValue(marker)) {
            isKioskSelected = true;
            int pos = 0;
            int markerText = getKeyByValue(kioskMarkers, marker);
            for(int a= 0; a< kiosks.size(); a++)
            {
                if(markerText == (kiosks.get(a).getId2()))
                {
                    pos = a;
                    break;
                }
            }
            viewPager.setCurrentItem(pos, true);
            selectedKiosk = kiosks.get(pos);
            parkingListener.onPayKiosk(selectedKiosk);
        }
    }

    // android life cycle callbacks

    Boolean hasPendingMapUpdate = false;
    /**
     * Items from the last updateParkingItems call, which setupMap rebuilds from. updateMarkers
     * never adds to this list.
     */
    ArrayList<ParkingLocation> parkingItems = new ArrayList<ParkingLocation>();
    /**
     * Camera target for the first onMapLoaded. Both start at 0.0 until updateParkingItems supplies
     * a position.
     */
    Double latitude=0.0;
    Double longitude=0.0;

    /**
     * Bound in onCreateView; setupMap and the marker handlers expect it to be set.
     */
    private ViewPager viewPager;


    /**
     * Reuses a SupportMapFragment already held by the child manager, or creates and commits one,
     * then requests the map. onMapReady draws only if updateParkingItems ran first.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        mapFragment = (SupportMapFragment) fm.findFragmentById(R.id.mapMeterGroups);
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance();
            FragmentTransaction t = fm.beginTransaction();
            t.replace(R.id.mapMeterGroups, mapFragment);
            t.commit();
        }
        mapFragment.getMapAsync(this);
    }

    /**
     * Removes whatever fragment the parent manager holds under the map container id, when one is
     * found.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Fragment mMapFragment = getParentFragmentManager().findFragmentById(R.id.mapMeterGroups);
        if (mMapFragment != null) {
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            ft.remove(mMapFragment);
            ft.commit();
        }

    }


    @Override
    public void onResume() {
        super.onResume();





    }




    /**
     * Keeps the map, and runs setupMap only for data that arrived before the map was ready. The
     * flag is then cleared so a later callback does not redraw without new data.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.map = googleMap;

        if (hasPendingMapUpdate) {
            setupMap();
            hasPendingMapUpdate = false;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Drops the host reference that onAttach took.
        this.parkingListener = null;
    }


    /**
     * Merges result into the existing markers without clearing. Known spots and kiosks get fresh
     * icons; unknown ones get new markers appended to spots or kiosks, which keeps pager positions
     * aligned. Markers for items absent from result stay, and the position arguments, parkingItems
     * and the camera are left untouched.
     */
    public void updateMarkers(ArrayList<ParkingLocation> result,
                              double curLatitude, double curLongitude) {


        for (ParkingLocation pl : result) {
            boolean needsMarker = false;
            Marker marker;
            BitmapDescriptor customMarker;
            String type = pl.getFriendlyType();
            // Only plain "Meter" is handled here. "VirtualMeter" has its own branch below, and any
            // other type is skipped.
            if (type.equalsIgnoreCase("Meter")) {
                ArrayList<MeterSpot> thisSpots = pl.getSpots();

                for (MeterSpot spot : thisSpots) {
                    marker = meterMarkers.get(spot.getUniqueId());
                    if(marker != null) {

                        if(spot.getAvailable())
                        {
                            customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.meter_75);
                        }
                        else
                        {
                            customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.meter_red_75);
                        }
                        marker.setIcon(customMarker);
                        needsMarker = false;
                    }
                    else
                    {
                        needsMarker = true;
                    }
                    if(needsMarker)
                    {
                        spots.add(spot);
                        marker = createMeterMarker(spot, type);
                        meterMarkers.put(spot.getUniqueId(), marker);
                        needsMarker = false;
                    }



                }


            }
            else if (type.equalsIgnoreCase("Kiosk") || type.equalsIgnoreCase("VirtualKiosk")) {



                int totalSpots = pl.getSpotCapacity();
                int spotsAvailable = pl.getSpotsAvailable();

                // Kiosks are matched by getId2(), the same key setupMap used.
                marker = kioskMarkers.get(pl.getId2());
                if(marker != null) {
                    // Same fill-level rule as createKioskMarker: 50 capacity with 10 free gives 80,
                    // so lot_75.
                    float parkingFull = 100;
                    if (spotsAvailable != 0)
                        parkingFull = 100f * (totalSpots - spotsAvailable) / totalSpots;
                    if (parkingFull <= 85) {
                        customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.lot_75);
                    } else if (parkingFull <= 98 && parkingFull > 85) {
                        customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.lot_yellow_75);
                    } else {
                        customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.lot_red_75);
                    }
                    marker.setIcon(customMarker);
                    needsMarker = false;
                }
                else
                {
                    needsMarker = true;
                }
                if(needsMarker) {
                    kiosks.add(pl);
                    marker = createKioskMarker(pl);
                    kioskMarkers.put(pl.getId2(), marker);
                    needsMarker = false;
                }


            }
            else if (type.equalsIgnoreCase("VirtualMeter")) {

                // Existing virtual meter markers always get legacy_75, matching what
                // createMeterMarker gives any type other than "Meter".
                ArrayList<MeterSpot> thisSpots = pl.getSpots();
                for (MeterSpot spot : thisSpots) {
                    marker = meterMarkers.get(spot.getUniqueId());
                    if(marker != null) {

                        customMarker = BitmapDescriptorFactory.fromResource(R.mipmap.legacy_75);

                        marker.setIcon(customMarker);
                        needsMarker = false;
                    }
                    else
                    {
                        needsMarker = true;
                    }
                    if(needsMarker) {
                        spots.add(spot);
                        marker = createMeterMarker(spot, type);
                        meterMarkers.put(spot.getUniqueId(), marker);
                        needsMarker = false;
                    }

                }




            }
        }


    }

    /**
     * Contract the host activity must implement: navigation receives the coordinates, and paying
     * receives either the selected spot or the kiosk location.
     */
    public interface NavigationListener {
        void onNavigateTo(Double latitude, Double longitude);
        void onPaySpot(MeterSpot spot);
        void onPayKiosk(ParkingLocation kiosk);

    }


}
