// Stand-in for Google Maps' Marker (the library can't be had here): a marker's texts, with its title shown in the map's row for it.
package com.google.android.gms.maps.model;

import android.widget.TextView;

public final class Marker {
    private final TextView titleView;
    private final String snippet;
    private String title;

    public Marker(MarkerOptions options, TextView titleView) {
        this.titleView = titleView;
        this.snippet = options.getSnippet();
        setTitle(options.getTitle());
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        titleView.setText(title);
    }

    public String getSnippet() {
        return snippet;
    }
}
