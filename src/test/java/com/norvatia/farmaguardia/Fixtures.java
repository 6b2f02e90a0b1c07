package com.norvatia.farmaguardia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the tests: fresh process state, rows written to the installed database, the local clock. */
abstract class Fixtures {
    /**
     * Taken once at class load. localTime changes the default zone, and each test puts it back.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    protected Context context;

    @Before
    public void freshState() {
        context = RuntimeEnvironment.getApplication();
        MySingleton state = MySingleton.getInstance();
        state.estabs.clear();
        state.poslat = 40.4;
        state.poslon = -3.6833;
        state.dbavailable = false;
        // The announcement is marked as shown, so launch() does not start it unless a test resets
        // the flag.
        state.announ = 1;
        // An empty publi means no image address is kept from earlier runs.
        state.publi = "";
    }

    @After
    public void restoreClock() {
        TimeZone.setDefault(ZONE);
    }

    /** Runs one statement with its values on the installed farmacias.db. */
    void sql(String statement, Object... values) {
        Database db = new Database(context);
        db.getWritableDatabase().execSQL(statement, values);
        db.close();
    }

    /** Adds a pharmacy; values in the table's column order, the missing ones NULL. */
    void pharmacy(String... values) {
        // Pads to the table's 25 columns with nulls, which are bound as NULL. Extra values are cut
        // off.
        String[] row = Arrays.copyOf(values, 25);
        sql("INSERT INTO farmacias VALUES (?" + ",?".repeat(24) + ")", (Object[]) row);
    }

    /** Moves the local time zone so that it is about hour:minute here now; returns that now. */
    static Calendar localTime(int hour, int minute) {
        long day = 86400000L;
        // The zone offset is the wanted time of day minus the current time of day, folded into
        // [-12 h, +12 h). Example: now 10:00:30 UTC, asking for 12:00, gives +1 h 59 min 30 s.
        long offset = Math.floorMod((hour * 60 + minute) * 60000L - System.currentTimeMillis() + day / 2, day) - day / 2;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
        // "About" because the clock keeps running after the offset is fixed.
        return Calendar.getInstance();
    }

    static String today(Calendar now) {
        return new java.text.SimpleDateFormat("yyyy/MM/dd").format(now.getTime());
    }

    void locate(double lat, double lon) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // updateCercanas takes the first enabled provider with a fix. The GPS fix is the one set
        // here.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lon);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    /** Starts the app as the launcher does. */
    FarmaguardiaActivity launch() {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Guards that the launcher entry is still FarmaguardiaActivity.
        assertEquals(FarmaguardiaActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FarmaguardiaActivity.class, intent).setup().get();
    }

    /** The markers' rows of a map fragment (support-v4 wraps a fragment's view in a frame). */
    static ViewGroup markers(FragmentActivity activity, int id) {
        return (ViewGroup) ((ViewGroup) activity.getSupportFragmentManager().findFragmentById(id).getView()).getChildAt(0);
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
