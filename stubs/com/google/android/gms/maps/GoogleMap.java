// Stand-in for Google Maps' GoogleMap (the library can't be had here): keeps its markers and lists each as a row (icon, title) in the map's view; a tap on a row shows the info window below it.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final LinearLayout view;
    private final List<Marker> markers = new ArrayList<Marker>();
    private final UiSettings uiSettings = new UiSettings();
    private InfoWindowAdapter infoWindowAdapter;

    GoogleMap(LinearLayout view) {
        this.view = view;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void clear() {
        markers.clear();
        view.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        Context context = view.getContext();
        final LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        ImageView icon = new ImageView(context);
        if (options.getIcon() != null) {
            icon.setImageResource(options.getIcon().getResourceId());
        }
        TextView title = new TextView(context);
        row.addView(icon);
        row.addView(title);
        final Marker marker = new Marker(options, title);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showInfoWindow(marker, row);
            }
        });
        markers.add(marker);
        view.addView(row);
        return marker;
    }

    /**
     * Does nothing in this stub, unlike Google Maps, where moveCamera repositions the camera.
     */
    public void moveCamera(CameraUpdate update) {
    }

    private void showInfoWindow(Marker marker, View row) {
        if (infoWindowAdapter == null) {
            return;
        }
        // Only getInfoContents is asked here, and a null adapter shows nothing; Google Maps first
        // tries getInfoWindow and, with no adapter, shows a default window with title and snippet.
        View contents = infoWindowAdapter.getInfoContents(marker);
        if (contents == null) {
            return;
        }
        if (contents.getParent() != null) {
            ((ViewGroup) contents.getParent()).removeView(contents);
        }
        view.addView(contents, view.indexOfChild(row) + 1);
    }
}
