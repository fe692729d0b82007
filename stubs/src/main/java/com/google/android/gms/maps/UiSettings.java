// Stand-in for the Google Maps Android API's com.google.android.gms.maps.UiSettings: the setting is
// accepted; the stand-in map draws no toolbar either way.
package com.google.android.gms.maps;

public final class UiSettings {

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
