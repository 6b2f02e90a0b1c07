/*
 * Opens one province's pharmacy list from a "nombre" extra and checks the grouping by locality,
 * the search filter, the card opened from a row and the Up button.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EstablecimientosActivityTest extends Fixtures {

    /** The rows shown: a header as "# locality", a pharmacy by its name. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            String[] row = (String[]) list.getAdapter().getItem(i);
            out.add(row[0].equals("separator") ? "# " + row[1] : row[1]);
        }
        return out;
    }

    @Test
    public void pharmaciesOfAProvinceGroupedByLocalityWithSearchAndUp() {
        EstablecimientosActivity activity = Robolectric.buildActivity(EstablecimientosActivity.class,
                new Intent().putExtra("nombre", "Madrid")).setup().get();
        assertEquals("Madrid", activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.listview);
        List<String> all = rows(list);
        // Localities come in alphabetical order, each header followed by its pharmacies.
        assertEquals(List.of("# Alcobendas", "Farmacia Alcobendas", "# Getafe", "Farmacia Getafe Centro", "# Madrid"),
                all.subList(0, 5));
        // Nine rows: three headers and six pharmacies.
        assertEquals(9, all.size());
        assertTrue(all.containsAll(List.of("Farmacia Sol", "Farmacia Atocha", "Farmacia Retiro", "Farmacia Chamberí")));

        EditText search = (EditText) activity.findViewById(R.id.input_search_query);
        // The filter ignores case, and each match keeps its locality header above it.
        search.setText("getafe");
        assertEquals(List.of("# Getafe", "Farmacia Getafe Centro"), rows(list));
        search.setText("RETIRO");
        assertEquals(List.of("# Madrid", "Farmacia Retiro"), rows(list));

        // After the RETIRO filter only two rows are left, so position 1 is Farmacia Retiro, id 3.
        shadowOf(list).performItemClick(1);
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(FichaActivity.class.getName(), card.getComponent().getClassName());
        assertEquals(3, card.getIntExtra("id", -1));

        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
