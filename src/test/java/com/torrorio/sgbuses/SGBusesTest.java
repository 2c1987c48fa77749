/*
 * Checks what launching the home screen does. Launching installs the bundled database and stores
 * its version, builds the four tabs, and shows the Changes dialog on the first launch only. It
 * also starts LocationFixerService, stops it on pause and starts it again on resume.
 */
package com.torrorio.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class SGBusesTest {
    @Test
    public void launchInstallsTheDatabaseBuildsTabsAndShowsChangesOnce() {
        // setup() runs create, start and resume, so the database is installed and the service is
        // started before the checks.
        ActivityController<SGBuses> launch = Robolectric.buildActivity(SGBuses.class).setup();
        SGBuses home = launch.get();

        BusGuideDB db = new BusGuideDB(home);
        db.open();
        List buses = db.getBusList(home);
        db.close();
        assertEquals(5, buses.size());
        assertEquals("NR1", ((Map) buses.get(0)).get("bus_number"));
        assertEquals("100905", home.getSharedPreferences("PREFS_PRIVATE", 0).getString("DB_VERSION", ""));

        ShadowTabHost tabs = shadowOf(home.getTabHost());
        String[] labels = { "Bookmarks", "Nearby", "Buses", "Roads" };
        // The tag order differs from the label order: tab4 is Nearby, the second tab.
        String[] tags = { "tab0", "tab4", "tab1", "tab3" };
        for (int i = 0; i < tags.length; i++) {
            assertEquals(labels[i], shadowOf(tabs.getSpecByTag(tags[i])).getIndicatorLabel());
        }
        // The Buses tab opens its list with the "browse" page extra.
        assertEquals("browse", shadowOf(tabs.getSpecByTag("tab1")).getContentAsIntent().getStringExtra("page"));

        AlertDialog changes = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changes.isShowing());
        assertEquals("Changes", shadowOf(changes).getTitle().toString());

        Intent service = shadowOf(home).getNextStartedService();
        assertEquals(LocationFixerService.class.getName(), service.getComponent().getClassName());
        launch.pause();
        // Pausing the home screen stops the location service, and resuming starts it again.
        assertEquals(LocationFixerService.class.getName(), shadowOf(home).getNextStoppedService().getComponent().getClassName());
        launch.resume();
        assertEquals(LocationFixerService.class.getName(), shadowOf(home).getNextStartedService().getComponent().getClassName());

        // Clears the first launch's dialog, so the check below sees only what a second launch
        // shows.
        ShadowDialog.reset();
        Robolectric.buildActivity(SGBuses.class).setup();
        // The Changes dialog has already been shown once, so the second launch shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
