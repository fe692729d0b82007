package app.communication;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

/**
 * The device's last known location, read once when the tracker is built. Without a location
 * permission, or when no provider has a fix yet, there is no location: latitude and longitude
 * are 0 and distanceMilesTo returns 0.
 */
public class LocationTracker {
    /**
     * This is the international mile, so 1609.344 m gives 1.0.
     */
    private static final double METERS_PER_MILE = 1609.344;
    private Location location;

    public LocationTracker(Context context) {
        // Either the fine or the coarse permission is enough to read a fix.
        boolean permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!permitted || manager == null) {
            return;
        }
        // The most recent fix among the enabled providers is kept.
        for (String provider : manager.getProviders(true)) {
            // Only cached fixes are read and no update is requested, so a fix may be old or
            // missing.
            Location last = manager.getLastKnownLocation(provider);
            // The later getTime wins. On a tie, the provider seen first is kept.
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
    }

    public double getLatitude() {
        return location != null ? location.getLatitude() : 0;
    }

    public double getLongitude() {
        return location != null ? location.getLongitude() : 0;
    }

    public double distanceMilesTo(double latitude, double longitude) {
        if (location == null) {
            // This 0 cannot be told apart from a spot at the device's own position.
            return 0;
        }
        float[] results = new float[1];
        // The distance in metres is written to results[0]. For example, 3218.688 m returns 2.0
        // miles.
        Location.distanceBetween(location.getLatitude(), location.getLongitude(), latitude, longitude, results);
        return results[0] / METERS_PER_MILE;
    }
}
