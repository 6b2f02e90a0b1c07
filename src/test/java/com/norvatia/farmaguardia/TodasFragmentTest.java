/*
 * Checks the province list on navigation item 2: it starts with two provinces, a search narrows
 * it, and a tap on a row starts the pharmacy list for that province, named in the intent.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TodasFragmentTest extends Fixtures {

    @Test
    public void searchNarrowsTheProvincesAndARowOpensItsPharmacies() {
        FarmaguardiaActivity activity = launch();
        activity.getSupportActionBar().setSelectedNavigationItem(2);
        // Lets work posted by the navigation change run before the list is looked up.
        ShadowLooper.idleMainLooper();

        ListView list = (ListView) activity.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Madrid", list.getAdapter().getItem(0));

        ((EditText) activity.findViewById(R.id.input_search_query)).setText("TOL");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Toledo", list.getAdapter().getItem(0));

        // Row 0 of the narrowed list is now Toledo, not Madrid as before the search.
        shadowOf(list).performItemClick(0);
        Intent pharmacies = shadowOf(activity).getNextStartedActivity();
        assertEquals(EstablecimientosActivity.class.getName(), pharmacies.getComponent().getClassName());
        assertEquals("Toledo", pharmacies.getStringExtra("nombre"));
    }
}
