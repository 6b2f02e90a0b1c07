/*
 * Opens FichaActivity by int id and checks its timetable text. It must show the pharmacy's own
 * hours where it has them and the province's otherwise, plus today's duty, the 24-hour label and
 * the slot coloured as open now. highlighted collects the text under spans of that colour, so an
 * empty result means nothing is marked open.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FichaActivityTest extends Fixtures {

    /**
     * setup runs create through resume, so the card is filled when this returns.
     */
    private FichaActivity open(int id) {
        return Robolectric.buildActivity(FichaActivity.class, new Intent().putExtra("id", id)).setup().get();
    }

    /** The timetable text in the open-now colour. */
    private static String highlighted(FichaActivity card) {
        Spanned timetable = (Spanned) ((TextView) card.findViewById(R.id.fichatv4)).getText();
        StringBuilder out = new StringBuilder();
        for (ForegroundColorSpan span : timetable.getSpans(0, timetable.length(), ForegroundColorSpan.class)) {
            // The mask drops the alpha byte, so the colour matches at any opacity.
            if ((span.getForegroundColor() & 0xffffff) == 0x9bcaa5) {
                out.append(timetable.subSequence(timetable.getSpanStart(span), timetable.getSpanEnd(span)));
            }
        }
        return out.toString();
    }

    @Test
    public void cardShowsItsOwnTimetableElseTheProvincesWithTodaysDutyAndUpCloses() {
        // At noon 2's 09:00 to 22:00 duty is on and 4's 20:00 to 22:00 duty is still to come.
        String today = today(localTime(12, 0));
        sql("INSERT INTO guardias VALUES (2, ?, '09:00', '', '', '22:00', '', '')", today);
        sql("INSERT INTO guardias VALUES (4, ?, '20:00', '', '', '22:00', '', '')", today);
        // own hours left NULL: weekday hours only (10), none at all (11)
        pharmacy("10", "Farmacia 10", "", "", "Madrid", "Madrid", "", "", "0", "0", "40.4", "-3.7", "0", "08:00", "22:00");
        pharmacy("11", "Farmacia 11", "", "", "Madrid", "Madrid", "", "", "0", "0", "40.4", "-3.7", "0");

        FichaActivity atocha = open(2);
        assertEquals("Farmacia Atocha", text(atocha, R.id.fichatv2));
        String timetable = text(atocha, R.id.fichatv4);
        assertTrue(timetable, timetable.contains("Entre semana\n\nDesde 09:30h. hasta 14:00h."));
        assertTrue(timetable, timetable.contains("Guardia hoy\n\nDesde 09:00h. hasta 22:00h."));
        assertTrue(highlighted(atocha).contains("Desde 09:00h. hasta 22:00h."));

        String getafe = text(open(4), R.id.fichatv4);
        assertTrue(getafe, getafe.contains("Entre semana\n\nDesde 08:00h. hasta 22:00h."));
        assertTrue(getafe, getafe.contains("Sábados\n\nDesde 09:00h. hasta 21:00h."));
        // The 09:30 start seen on the other Madrid cards must not appear here.
        assertFalse(getafe, getafe.contains("09:30"));
        // a duty later today shows its hours, not yet highlighted
        assertTrue(getafe, getafe.contains("Guardia hoy\n\nDesde 20:00h. hasta 22:00h."));

        String ownWeekdays = text(open(10), R.id.fichatv4);
        // endsWith: with only weekday hours of its own, nothing follows that block.
        assertTrue(ownWeekdays, ownWeekdays.endsWith("Entre semana\n\nDesde 08:00h. hasta 22:00h.\n\n"));
        String noOwnHours = text(open(11), R.id.fichatv4);
        // With no hours of its own it shows the province's, the same 09:30 start as Atocha.
        assertTrue(noOwnHours, noOwnHours.contains("Entre semana\n\nDesde 09:30h. hasta 14:00h."));

        String sol = text(open(1), R.id.fichatv4);
        assertTrue(sol, sol.contains("Abierta 24 horas"));
        assertFalse(sol, sol.contains("Entre semana"));

        shadowOf(atocha).clickMenuItem(android.R.id.home);
        assertTrue(atocha.isFinishing());
    }

    @Test
    public void firstTwelveHourSlotIsHighlightedOnlyWhileOpen() {
        // Chamberí has its own 12h hours, 08:00 to 20:00; Retiro has the province's, 09:00 to 21:00
        localTime(12, 0);
        // At 12:00 both first 12h slots are open, so each is the only coloured text.
        assertEquals("Desde 08:00h. hasta 20:00h.", highlighted(open(6)));
        assertEquals("Desde 09:00h. hasta 21:00h.", highlighted(open(3)));

        localTime(22, 30);
        // At 22:30 both slots have ended and nothing is coloured.
        assertEquals("", highlighted(open(6)));
        assertEquals("", highlighted(open(3)));
    }
}
