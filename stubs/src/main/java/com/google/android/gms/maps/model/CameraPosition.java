// Stand-in for the Google Maps Android API's com.google.android.gms.maps.model.CameraPosition and its
// Builder, with the target and zoom the app sets.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    public final LatLng target;
    public final float zoom;

    CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    public static final class Builder {

        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng location) {
            this.target = location;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        /**
         * A null target passes here; the real one throws.
         */
        public CameraPosition build() {
            return new CameraPosition(target, zoom);
        }
    }
}
