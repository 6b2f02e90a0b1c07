/*
 * Checks the page the web screen builds. For a pharmacy id it renders the HTML of upcoming duties,
 * read back from the shadow's last loadDataWithBaseURL call; without an id it loads a fixed info
 * page URL. Each call to open builds a fresh activity, so rows inserted just before are seen.
 */
package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends Fixtures {

    private static WebView open(Intent intent) {
        return (WebView) Robolectric.buildActivity(WebActivity.class, intent).setup().get().findViewById(R.id.webview);
    }

    private static String duties(String id) {
        return shadowOf(open(new Intent().putExtra("id", id))).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void upcomingDutiesShowTheFutureOnesWithMonthNamesAndSlots() {
        // The six time columns after the date hold three starts, then three ends: 09:00 pairs with
        // 14:00, 17:00 with 22:00, and the empty third pair prints no line.
        sql("INSERT INTO guardias VALUES (1, '2099/03/05', '09:00', '17:00', '', '14:00', '22:00', '')");
        sql("INSERT INTO guardias VALUES (1, '2001/01/01', '08:00', '', '', '15:00', '', '')");
        String page = duties("1");
        assertTrue(page, page.contains("<h2>Farmacia Sol</h2>Puerta del Sol 1"));
        // 2099/03/05 is shown as 5 Marzo 2099: the day without a leading zero and the Spanish
        // month name.
        assertTrue(page, page.contains("Próximas guardias:</p><p class='verde'>5 Marzo 2099</p>"
                + "<p>Desde: 09:00&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Hasta: 14:00</p>"
                + "<p>Desde: 17:00&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;Hasta: 22:00</p><hr />"));
        assertFalse(page, page.contains("2001"));
    }

    @Test
    public void withNoDutiesOrOnlyPastOnesTheNoDutiesTextShows() {
        String none = "No hay guardias próximas para esta farmacia";
        assertTrue(duties("3").contains(none));
        sql("INSERT INTO guardias VALUES (3, '2001/01/01', '08:00', '', '', '15:00', '', '')");
        // A past row alone still counts as no upcoming duty.
        assertTrue(duties("3").contains(none));
    }

    @Test
    public void theMenuOpensTheInfoPage() {
        FarmaguardiaActivity activity = launch();
        shadowOf(activity).clickMenuItem(1);
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), info.getComponent().getClassName());
        assertFalse(info.hasExtra("id"));
        assertEquals("https://duty-info.example/info_app/index.html", shadowOf(open(info)).getLastLoadedUrl());
    }
}
