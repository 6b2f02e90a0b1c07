/*
 * Reads each pin of the intent's list as text, parsing its first two values as latitude and
 * longitude, and adds a marker for it. The camera is then fitted around every point. An adapter
 * fills the inside of each marker's info window with its title and snippet, and Up closes the
 * screen.
 */
package com.norvatia.farmaguardia;

import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.widget.TextView;

/**
 * Shows the pins of the "pins" extra, each {lat, lon, title, snippet}, on a map.
 */
public class MapaActivity extends Activity {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mapa);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        GoogleMap map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        map.setInfoWindowAdapter(new MyInfoWindowAdapter());
        // Collects every pin point so the camera can fit them all; building bounds from no points
        // throws, so the extra must hold at least one pin.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        // The cast is unchecked, hence the annotation; the extra must be present and each array
        // must hold at least four values, the first two numeric text.
        for (String[] pin : (ArrayList<String[]>) getIntent().getSerializableExtra("pins")) {
            LatLng point = new LatLng(Double.parseDouble(pin[0]), Double.parseDouble(pin[1]));
            map.addMarker(new MarkerOptions()
                    .position(point)
                    .title(pin[2])
                    .snippet(pin[3])
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_pin)));
            builder.include(point);
        }
        // The overload with width and height sizes the box itself, 320 by 480 px with 3 px
        // padding, so it can run in onCreate before the map view has been measured.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 320, 480, 3));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the screen; every item is reported handled.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * An inner class, so the field below can use the activity's layout inflater.
     */
    class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once when the adapter is made and reused for every marker, each call
         * overwriting its two texts.
         */
        private final View myContentsView = getLayoutInflater().inflate(R.layout.infowindow, null);

        @Override
        public View getInfoContents(Marker marker) {
            ((TextView) myContentsView.findViewById(R.id.title)).setText(marker.getTitle());
            ((TextView) myContentsView.findViewById(R.id.snippet)).setText(marker.getSnippet());
            return myContentsView;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Null keeps the map's default window frame and asks getInfoContents for what goes
            // inside it.
            return null;
        }
    }
}
