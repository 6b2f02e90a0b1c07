/*
 * Checks the open-pharmacies tab from Farmacia Sol's position. List rows and map markers must
 * match one to one and be sorted by the distance at index 6. The first row is Sol, marked by a
 * larger name and a different pin. Tapping a row opens the card, and the map link opens the full
 * map, each with matching extras.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AbiertasFragmentTest extends Fixtures {

    @Test
    public void listsTheOpenPharmaciesNearestFirstOnTheListAndTheMap() {
        // Sol's own coordinates, so Sol sits at distance 0 and must come first.
        locate(40.4168, -3.7038);
        FarmaguardiaActivity activity = launch();
        // Index 1 is the Abiertas tab; idling the main looper lets the fragment switch and any
        // posted work finish before the views are read.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) activity.findViewById(R.id.listView);
        ListAdapter rows = list.getAdapter();
        ViewGroup map = markers(activity, R.id.map2);
        // the two 24h pharmacies are open at any time
        assertTrue(rows.getCount() >= 2);
        assertEquals(rows.getCount(), map.getChildCount());
        // Text sizes come back in pixels; dividing by scaledDensity turns them into sp for the 17
        // and 14 comparisons.
        float sp = activity.getResources().getDisplayMetrics().scaledDensity;
        for (int i = 0; i < rows.getCount(); i++) {
            String[] row = (String[]) rows.getItem(i);
            if (i > 0) {
                // Distances are compared as numbers, since as text "10" would sort before "9".
                assertTrue(Float.parseFloat(((String[]) rows.getItem(i - 1))[6]) <= Float.parseFloat(row[6]));
            }
            TextView name = (TextView) rows.getView(i, null, list).findViewById(R.id.nombre);
            assertEquals(row[1], name.getText().toString());
            assertEquals(i == 0 ? 17 : 14, name.getTextSize() / sp, 0.01);
            ViewGroup marker = (ViewGroup) map.getChildAt(i);
            assertEquals(row[1], ((TextView) marker.getChildAt(1)).getText().toString());
            int pin = shadowOf(((ImageView) marker.getChildAt(0)).getDrawable()).getCreatedFromResId();
            assertEquals(i == 0 ? R.drawable.ic_pin2 : R.drawable.ic_pin, pin);
        }
        assertEquals("Farmacia Sol", ((String[]) rows.getItem(0))[1]);

        shadowOf(list).performItemClick(1);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(FichaActivity.class.getName(), card.getComponent().getClassName());
        // Position 1 is the second row; its id, parsed from text, must arrive as the int extra.
        assertEquals(Integer.parseInt(((String[]) rows.getItem(1))[0]), card.getIntExtra("id", -1));

        // textView2 opens the full map, whose pins list must hold one pin per row.
        activity.findViewById(R.id.textView2).performClick();
        Intent all = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), all.getComponent().getClassName());
        assertEquals(rows.getCount(), ((ArrayList<?>) all.getSerializableExtra("pins")).size());
    }
}
