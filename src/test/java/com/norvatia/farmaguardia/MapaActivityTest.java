/*
 * Follows a pharmacy card to its map. A click on the card for id 2 starts an activity, which the
 * test builds from the captured intent. It then reads the map's only marker row and the info
 * window that a tap opens.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapaActivityTest extends Fixtures {

    @Test
    public void mapFromAPharmacyCardShowsItsPinWithItsName() {
        FichaActivity card = Robolectric.buildActivity(FichaActivity.class, new Intent().putExtra("id", 2)).setup().get();
        card.findViewById(R.id.fichatv1).performClick();
        MapaActivity map = Robolectric.buildActivity(MapaActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();

        ViewGroup pins = markers(map, R.id.map);
        assertEquals(1, pins.getChildCount());
        ViewGroup pin = (ViewGroup) pins.getChildAt(0);
        // Child 1 of a row is the title, because the map adds the icon view first and the title
        // second.
        assertEquals("Farmacia Atocha", ((TextView) pin.getChildAt(1)).getText().toString());

        // a tap on the pin opens its info window
        pin.performClick();
        // The tapped info window is inserted into the same view right after its row, so the search
        // from the marker list finds it.
        assertEquals("Calle de Atocha 20", ((TextView) pins.findViewById(R.id.snippet)).getText().toString());
    }
}
