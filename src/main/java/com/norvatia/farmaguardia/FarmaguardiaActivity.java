/*
 * Runs the app's main screen: three action-bar tabs, each bound by position to one fragment, with
 * the announcement started on the first creation in the process. updateCercanas fills the shared
 * list of open pharmacies. It takes a last known position, rebuilds the distances in a copy of
 * farmacias.db, puts that copy back over the installed file, reads the pharmacies open now nearest
 * first and refreshes whichever list tab is shown. Position, list, database flag and announcement
 * flag all live in MySingleton, shared across the process.
 */
package com.norvatia.farmaguardia;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.holoeverywhere.app.Activity;

/**
 * Launcher: three tabs (nearest open pharmacy, open pharmacies, provinces) and the announcement
 * once per start; loads the open pharmacies nearest to the current position into estabs.
 */
public class FarmaguardiaActivity extends Activity implements ActionBar.TabListener {

    /**
     * Item id shared by onCreateOptionsMenu and onOptionsItemSelected; both must use it for the
     * info screen to open.
     */
    private static final int MENU_INFO = 1;
    // Columns of one estabs row, as AbiertasFragment and CercanaFragment read it
    private static final String[] ESTAB_COLUMNS = {"id", "nombre", "direccion", "localidad", "lat", "lon",
            "distancia", "tlf", "provincia", "12h", "24h"};

    /**
     * Built once with the activity and indexed by tab position, so the order must match the addTab
     * calls: 0 Cercana, 1 Abiertas, 2 Provincias. Switching tabs puts these same instances back
     * rather than new ones.
     */
    private final Fragment[] tabs = {new CercanaFragment(), new AbiertasFragment(), new TodasFragment()};
    /**
     * The fragment last put on screen by onTabSelected, null until a tab is first selected;
     * updateCercanas uses it to choose what to refresh.
     */
    private Fragment shown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar bar = getSupportActionBar();
        // Tabs mode must be set for the tabs to show; the first tab added becomes the selected
        // one, so the screen opens on Cercana.
        bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        bar.addTab(bar.newTab().setText("Cercana").setTabListener(this));
        bar.addTab(bar.newTab().setText("Abiertas").setTabListener(this));
        bar.addTab(bar.newTab().setText("Provincias").setTabListener(this));

        // The flag is set to 1 before the announcement starts, so any later creation of this
        // activity in the same process, such as a second launch, skips it.
        if (MySingleton.getInstance().announ == 0) {
            MySingleton.getInstance().announ = 1;
            startActivity(new Intent(this, Announcement.class));
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Positions 0 to 2 index the tabs array directly, so each tab needs a fragment at its
        // position.
        shown = tabs[tab.getPosition()];
        // Replacing the root content view swaps out the previous tab's fragment, which is why
        // onTabUnselected has nothing to do.
        ft.replace(android.R.id.content, shown);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_INFO, Menu.NONE, "Información");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any other item, Up included, is still reported as handled because true is returned
        // regardless.
        if (item.getItemId() == MENU_INFO) {
            startActivity(new Intent(this, WebActivity.class));
        }
        return true;
    }

    /**
     * Takes the last known position, rebuilds the distances in the database, reads the pharmacies
     * open now nearest first into estabs and refreshes the tab shown.
     */
    public void updateCercanas() {
        MySingleton single = MySingleton.getInstance();
        // Without the permission no provider is asked, and poslat and poslon keep their previous
        // values.
        if (checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only enabled providers are listed; the first one with a stored location wins, so the
            // list order decides between them. If none has one, the old position stands.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    single.poslat = location.getLatitude();
                    single.poslon = location.getLongitude();
                    break;
                }
            }
        }

        // The installed database is copied, its distances rebuilt in the copy, and the copy put back
        Database db = new Database(this);
        // Opening and closing once makes sure farmacias.db exists on disk and is not held open
        // while its file is copied.
        db.getReadableDatabase();
        db.close();
        File installed = getDatabasePath("farmacias.db");
        File copy = getDatabasePath("farmacias_copy.db");
        try {
            // Files.copy without REPLACE_EXISTING fails when the target exists, so any earlier
            // copy is deleted first; deleteDatabase also removes its journal files.
            deleteDatabase(copy.getName());
            Files.copy(installed.toPath(), copy.toPath());
            DBFarmacias_copy rebuilt = new DBFarmacias_copy(this);
            // Distances are recomputed in the copy from the position just found, or from the
            // previous one if none was found.
            rebuilt.updateDB(single.poslat, single.poslon);
            rebuilt.close();
            // For the same reason as above, the installed file must be gone before the rebuilt
            // copy is copied onto its path.
            deleteDatabase(installed.getName());
            Files.copy(copy.toPath(), installed.toPath());
        } catch (IOException e) {
            // A failure is only logged; the query below still runs on whatever farmacias.db holds
            // at that point.
            Log.e("FarmaguardiaActivity", "No se han podido actualizar las distancias", e);
        }
        // Set whether or not the rebuild succeeded.
        single.dbavailable = true;

        Calendar now = Calendar.getInstance();
        // Three values from one reading of the clock. The day is Calendar's number, Sunday 1 to
        // Saturday 7. The time is 24-hour text such as 18:05, and the date looks like 2030/01/08.
        // Duty and holiday rows are written in these same forms.
        Cursor cursor = db.getNearest(now.get(Calendar.DAY_OF_WEEK),
                new SimpleDateFormat("HH:mm").format(now.getTime()),
                new SimpleDateFormat("yyyy/MM/dd").format(now.getTime()));
        // Cleared first so the list holds only this query's rows, and stays empty when nothing is
        // open.
        single.estabs.clear();
        // The do/while reads the current row before moving on, so it relies on getNearest
        // returning the cursor already on its first row; the count check keeps an empty result
        // from being read.
        if (cursor.getCount() > 0) {
            do {
                List<String> row = new ArrayList<String>();
                for (String column : ESTAB_COLUMNS) {
                    // getColumnIndex gives -1 for a missing name, so the query must return every
                    // column in ESTAB_COLUMNS; each row's values 0 to 10 follow that list, with
                    // distancia at 6.
                    row.add(cursor.getString(cursor.getColumnIndex(column)));
                }
                // The schedule columns follow distancia where the table has them
                for (int i = 13; i < cursor.getColumnCount(); i++) {
                    // Row length therefore varies with the query: eleven named values plus one for
                    // each column from index 13 on.
                    row.add(cursor.getString(i));
                }
                single.estabs.add(row.toArray(new String[0]));
            } while (cursor.moveToNext());
        }
        cursor.close();
        db.close();

        // Only the two list tabs are refreshed; with the provinces tab shown, or shown still null,
        // nothing is.
        if (shown instanceof CercanaFragment) {
            ((CercanaFragment) shown).refresh();
        } else if (shown instanceof AbiertasFragment) {
            ((AbiertasFragment) shown).refresh();
        }
    }
}
