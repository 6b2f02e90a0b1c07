/*
 * Checks Database.getNearest and the distance rebuild against the seeded farmacias.db. nearest
 * reads ids in cursor order for a given day of week and time on a fixed date, and open turns that
 * into a set where order doesn't matter. The cases cover regular hours by weekday, duties,
 * national and provincial holidays, the ten-row cap with numeric ordering, and the distances
 * written when the app launches.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the open lists rest on: what is open now, and the distances from the position. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest extends Fixtures {
    /**
     * The date used for duty and holiday rows; the day of week is passed separately, so, for
     * example, a Sunday can be checked on it.
     */
    private static final String DAY = "2030/01/08";

    /** Ids of the nearest open pharmacies on DAY, in their order. */
    private List<String> nearest(int dayOfWeek, String hora) {
        Database db = new Database(context);
        Cursor cursor = db.getNearest(dayOfWeek, hora, DAY);
        List<String> ids = new ArrayList<String>();
        // The loop reads before moving, so getNearest must hand back the cursor already on its
        // first row.
        while (!cursor.isAfterLast()) {
            ids.add(cursor.getString(cursor.getColumnIndex("id")));
            cursor.moveToNext();
        }
        db.close();
        return ids;
    }

    private Set<String> open(int dayOfWeek, String hora) {
        return new HashSet<String>(nearest(dayOfWeek, hora));
    }

    @Test
    public void openNowFollowsTheDayNationalHolidaysAndDuties() {
        // 18:00: weekday afternoons open in both provinces; on Saturday only Getafe's own hours;
        // the 12h ones (3, 6) until 21:00 and the 24h ones (1, 7) always
        assertEquals(Set.of("1", "2", "3", "4", "5", "6", "7", "8"), open(Calendar.TUESDAY, "18:00"));
        assertEquals(Set.of("1", "3", "4", "6", "7"), open(Calendar.SATURDAY, "18:00"));
        assertEquals(Set.of("1", "7"), open(Calendar.SUNDAY, "18:00"));

        sql("INSERT INTO guardias VALUES (2, ?, '17:00', '', '', '20:00', '', '')", DAY);
        sql("INSERT INTO guardias VALUES (4, ?, '09:00', '', '', '14:00', '', '')", DAY);
        // 2's duty from 17:00 to 20:00 covers 18:00; 4's from 09:00 to 14:00 does not.
        assertEquals(Set.of("1", "2", "7"), open(Calendar.SUNDAY, "18:00"));
        // At 14:00, 4's duty has just reached its end, which still counts as open, while 2's has
        // not begun.
        assertEquals(Set.of("1", "4", "7"), open(Calendar.SUNDAY, "14:00"));

        sql("INSERT INTO festivos VALUES (?)", DAY);
        // A national holiday on a Tuesday gives Sunday's result plus 2's duty: only 24h and
        // on-duty pharmacies.
        assertEquals(Set.of("1", "2", "7"), open(Calendar.TUESDAY, "18:00"));
    }

    @Test
    public void provincialHolidayKeepsOnlyDutyAnd24hPharmaciesOfThatProvince() {
        sql("INSERT INTO festivosprov VALUES (?, 'Madrid')", DAY);
        sql("INSERT INTO guardias VALUES (2, ?, '17:00', '', '', '20:00', '', '')", DAY);
        // Of the Madrid ones only 1, open 24h, and 2, on duty, stay; 7 and 8 stay as on any
        // Tuesday at 18:00.
        assertEquals(Set.of("1", "2", "7", "8"), open(Calendar.TUESDAY, "18:00"));
    }

    @Test
    public void nearestFirstByNumberAndAtMostTen() {
        assertEquals(List.of("5", "2", "3", "1", "6", "4", "7", "8"), nearest(Calendar.TUESDAY, "18:00"));
        for (int i = 10; i < 15; i++) {
            // Five more pharmacies with distances 50010 to 50014, open at 18:00 as the expected
            // list shows.
            pharmacy("" + i, "Farmacia " + i, "", "", "Madrid", "Madrid", "", "", "0", "1", "40.4", "-3.7", "" + (50000 + i));
        }
        // The new rows land between 4 and 7; with the cap of ten, 14, 7 and 8 fall off the end.
        assertEquals(List.of("5", "2", "3", "1", "6", "4", "10", "11", "12", "13"), nearest(Calendar.TUESDAY, "18:00"));
    }

    @Test
    public void distancesAreRebuiltInMetresFromThePositionKeepingNullHoursDroppingRowsWithoutCoordinates() {
        // one degree of latitude south of Farmacia Sol, its own hours left NULL; one more with no
        // coordinates at all
        pharmacy("9", "Farmacia 9", "", "", "Villa", "Madrid", "", "", "0", "0", "39.4168", "-3.7038", "0");
        // Only ten values, so its coordinates and every later column are NULL.
        pharmacy("10", "Farmacia 10", "", "", "Villa", "Madrid", "", "", "0", "0");
        // The position sits on 9, so 9 should get distance 0 and Sol one degree away.
        locate(39.4168, -3.7038);
        launch();

        Database db = new Database(context);
        Cursor rows = db.getReadableDatabase().rawQuery("SELECT id, distancia, LV_HI_1 FROM farmacias ORDER BY id", null);
        List<String> distances = new ArrayList<String>();
        while (rows.moveToNext()) {
            distances.add(rows.getString(0) + ":" + rows.getString(1));
        }
        rows.moveToLast();
        // The last row is 9; its hours column stays NULL rather than turning into text after the
        // rebuild.
        assertTrue(rows.isNull(2));
        rows.close();
        db.close();
        // 111194 m is one degree of a great circle on a sphere of radius 6371 km, about 111194.9
        // m, with the fraction dropped.
        assertEquals("1:111194", distances.get(0));
        assertEquals("9:0", distances.get(distances.size() - 1));
        assertFalse(distances.toString(), distances.toString().contains("5:"));
        assertEquals(8, distances.size());
    }
}
