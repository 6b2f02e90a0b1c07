// Stand-in for Google Maps' UiSettings (the library can't be had here): the stand-in map has no controls, so the flags change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
