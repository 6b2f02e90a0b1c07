/*
 * Checks the launcher. It must show three tabs and, from a given position, the nearest open
 * pharmacy first, with estabs sorted by distance. The announcement starts only once, and the
 * default position stands when location is denied.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FarmaguardiaActivityTest extends Fixtures {

    @Test
    public void startShowsTheNearestOpenPharmacyInTheFirstOfThreeTabs() {
        // Fixtures sets the flag to 1; 0 makes this launch the first of the run.
        MySingleton.getInstance().announ = 0;
        // beside the 24h pharmacy of Toledo, open on any day at any time
        locate(39.8585, -4.0226);
        FarmaguardiaActivity activity = launch();

        assertEquals(3, activity.getSupportActionBar().getTabCount());
        assertEquals("Farmacia Zocodover", text(activity, R.id.fichatv2));
        assertEquals("0 m", text(activity, R.id.distancia));
        List<String[]> open = MySingleton.getInstance().estabs;
        assertEquals("7", open.get(0)[0]);
        for (int i = 1; i < open.size(); i++) {
            // Index 6 is distancia, compared as integers.
            assertTrue(Integer.parseInt(open.get(i - 1)[6]) <= Integer.parseInt(open.get(i)[6]));
        }
        assertEquals(Announcement.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // the announcement comes once a run of the app
        assertNull(shadowOf(launch()).getNextStartedActivity());
    }

    @Test
    public void withoutLocationPermissionTheDefaultPositionStands() {
        locate(39.8585, -4.0226);
        // locate granted the permission and set a location; denying it afterwards means that
        // location is never read.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        // These are the values freshState put in MySingleton, left untouched.
        assertEquals(40.4, MySingleton.getInstance().poslat, 0);
        assertEquals(-3.6833, MySingleton.getInstance().poslon, 0);
    }
}
