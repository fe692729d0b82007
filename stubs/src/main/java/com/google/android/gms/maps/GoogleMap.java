// Stand-in for the Google Maps Android API's com.google.android.gms.maps.GoogleMap, handed out by the
// stand-in SupportMapFragment.getMapAsync. It keeps its markers and listeners, accepts camera moves
// and counts as loaded once handed out, so a map-loaded callback is posted to the main looper.
// A screen stands in for the user's touch and eye, which the real map gets from its view:
// tap(LatLng) is a tap at that point (on a marker it goes to the OnMarkerClickListener, or shows the
// marker's info window when there is no listener or it returns false; elsewhere it closes the info
// window and goes to the OnMapClickListener), tapInfoWindow() is a tap on the info window shown, and
// getMarkersShown() lists the markers drawn, oldest first.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMapClickListener mapClickListener;
    private OnMapLoadedCallback mapLoadedCallback;
    private boolean loaded;
    private CameraPosition cameraPosition;

    GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    /** Removes all markers from the map. */
    public final void clear() {
        markers.clear();
    }

    public final void animateCamera(CameraUpdate update) {
        cameraPosition = update.position;
    }

    /**
     * Null until the first animateCamera here; the real map always reports its current position.
     */
    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Ignored here; the real map draws the location layer and throws SecurityException without
     * location permission.
     */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    /** Called once the map has rendered; on a map already rendered, right away (posted). */
    public final void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        mapLoadedCallback = callback;
        if (loaded) {
            fireMapLoaded();
        }
    }

    /** Marks the map rendered; the stand-in SupportMapFragment calls it when it hands the map out. */
    void onLoaded() {
        loaded = true;
        fireMapLoaded();
    }

    private void fireMapLoaded() {
        final OnMapLoadedCallback callback = mapLoadedCallback;
        if (callback == null) {
            return;
        }
        mapLoadedCallback = null;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapLoaded();
            }
        });
    }

    // Touch and eye of the stand-in screen (see the top comment).

    public void tap(LatLng point) {
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (marker.getPosition().equals(point)) {
                if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
                    marker.showInfoWindow();
                }
                return;
            }
        }
        for (Marker marker : markers) {
            marker.hideInfoWindow();
        }
        if (mapClickListener != null) {
            mapClickListener.onMapClick(point);
        }
    }

    public void tapInfoWindow() {
        for (Marker marker : markers) {
            if (marker.isInfoWindowShown()) {
                if (infoWindowClickListener != null) {
                    infoWindowClickListener.onInfoWindowClick(marker);
                }
                return;
            }
        }
    }

    public List<Marker> getMarkersShown() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }
}
