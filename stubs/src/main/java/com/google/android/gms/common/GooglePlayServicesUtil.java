// Stand-in for Google Play services' com.google.android.gms.common.GooglePlayServicesUtil: the
// availability check always answers SUCCESS, as on a device with Google Play services installed.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
