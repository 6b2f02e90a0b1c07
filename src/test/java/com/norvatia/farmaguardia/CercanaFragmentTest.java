/*
 * Drives the nearest-pharmacy tab shown on launch. The position is placed on a pharmacy, and a
 * duty makes it open now. The card must show its name, distance, address, timetable and phone, and
 * each row must start the intended screen or intent. A second case checks that a duty not yet
 * begun still lists its hours.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CercanaFragmentTest extends Fixtures {

    @Test
    public void cardShowsTheNearestOpenPharmacyAndItsRowsOpenItsScreens() {
        // on duty all day today, so open now whatever the day
        String today = today(localTime(12, 0));
        // Values follow the guardias columns in table order; pharmacy 2 is Farmacia Atocha, as the
        // card shows.
        sql("INSERT INTO guardias VALUES (2, ?, '00:00', '', '', '23:59', '', '')", today);
        // Atocha's own coordinates, hence 0 m.
        locate(40.4120, -3.6990);
        FarmaguardiaActivity activity = launch();

        assertEquals("Farmacia Atocha", text(activity, R.id.fichatv2));
        assertEquals("0 m", text(activity, R.id.distancia));
        assertEquals("Calle de Atocha 20 28012 (Madrid)", text(activity, R.id.fichatv3));
        String timetable = text(activity, R.id.fichatv4);
        assertTrue(timetable, timetable.contains("Entre semana\n\nDesde 09:30h. hasta 14:00h.\n\nDesde 17:00h. hasta 20:30h."));
        assertTrue(timetable, timetable.contains("Sábados\n\nDesde 10:00h. hasta 14:00h."));
        assertTrue(timetable, timetable.contains("Guardia hoy\n\nDesde 00:00h. hasta 23:59h."));
        assertEquals("Llamar 915550002", text(activity, R.id.fichatv7));

        activity.findViewById(R.id.relatv1).performClick();
        Intent duties = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), duties.getComponent().getClassName());
        // The duties page takes the id as text, unlike the int extra that FichaActivity takes.
        assertEquals("2", duties.getStringExtra("id"));

        activity.findViewById(R.id.relatv2).performClick();
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // saddr comes from the position doubles, printed without trailing zeros, while daddr uses
        // the stored coordinate text as it is: 40.4120 and -3.6990.
        assertEquals("http://maps.google.com/maps?saddr=40.412,-3.699&daddr=40.4120,-3.6990", directions.getDataString());

        activity.findViewById(R.id.relatv3).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:915550002", call.getDataString());

        activity.findViewById(R.id.fichatv1).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapaActivity.class.getName(), map.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        ArrayList<String[]> pins = (ArrayList<String[]>) map.getSerializableExtra("pins");
        // The pin is {lat, lon, name, street}; the card's address line adds more after the street.
        assertArrayEquals(new String[] {"40.4120", "-3.6990", "Farmacia Atocha", "Calle de Atocha 20"}, pins.get(0));
    }

    @Test
    public void aDutyLaterTodayShowsItsHours() {
        // Farmacia Sol is open 24h; its duty today has not begun
        String today = today(localTime(12, 0));
        sql("INSERT INTO guardias VALUES (1, ?, '20:00', '', '', '22:00', '', '')", today);
        // Sol's coordinates, so Sol is the nearest card; at 12:00 its 20:00 duty has not begun.
        locate(40.4168, -3.7038);
        String timetable = text(launch(), R.id.fichatv4);
        assertTrue(timetable, timetable.contains("Guardia hoy\n\nDesde 20:00h. hasta 22:00h."));
    }
}
