// Stand-in for Google Maps' CameraUpdateFactory (the library can't be had here): makes the camera updates the map accepts.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Ignores all its arguments, unlike Google Maps, which fits the camera to the bounds.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate();
    }
}
