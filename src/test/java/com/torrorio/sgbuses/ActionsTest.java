/*
 * Robolectric tests of the long-press action popup on stop and route lists, and of the home
 * button. The @Before opens the Orchard Road stop list and clears the position in Global. Most
 * tests then long-press a row, tap an action by its title and check the toast, started activity or
 * dialog that follows.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.count;
import static com.torrorio.sgbuses.Screens.longPress;
import static com.torrorio.sgbuses.Screens.open;
import static com.torrorio.sgbuses.Screens.row;
import static com.torrorio.sgbuses.Screens.tapAction;
import static com.torrorio.sgbuses.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActionsTest {
    StopListBrowserView stops;

    @Before
    public void openOrchardRoad() {
        Screens.launch();
        stops = open(new Intent("com.torrorio.sgbuses.STOP_LIST", Uri.parse("sgbuses://?road_name=ORCHARD ROAD")));
        // Global's fields are static and outlive each test, so they are reset here to the
        // no-position state.
        Global.latitude = 0;
        Global.longitude = 0;
        Global.locAvailable = false;
    }

    @Test
    public void directionOpensWalkingDirectionsFromTheFixOrSaysThereAreNone() {
        longPress(stops, 0);
        tapAction("Direction");
        assertNull(shadowOf(stops).getNextStartedActivity());
        assertEquals("No direction information available", ShadowToast.getTextOfLatestToast());

        // Setting the three fields by hand does what LocationFixerService.storeFix would do.
        Global.latitude = 1.3050;
        Global.longitude = 103.8300;
        Global.locAvailable = true;
        longPress(stops, 0);
        tapAction("Direction");
        Intent directions = shadowOf(stops).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        // The start is the stored position and the destination is the stop's name and coordinates.
        // The doubles print in Double.toString form, so 1.3050 becomes 1.305 and 103.8300 becomes
        // 103.83, and the space in ORCHARD STN is encoded as %20.
        assertEquals("http://maps.google.com/maps?f=d&saddr=Your+Location@1.305,103.83&daddr=ORCHARD%20STN@1.3043,103.832&hl=en&dirflg=w",
                directions.getData().toString());
    }

    @Test
    public void aStopWithoutARealIdHasNoMapOrDirections() {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(stops.getDatabasePath("busguides.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The new stop takes its road_id from ORCHARD ROAD and has a NULL real_stop_id; the
        // assertion below shows it lands in the list's last row.
        db.execSQL("INSERT INTO bus_stops (stop_id, stop_name, road_id, real_stop_id)"
                + " SELECT '1999', 'ORCHARD TURN', road_id, NULL FROM road_names WHERE road_name = 'ORCHARD ROAD'");
        db.close();
        // The list is opened again because the screen from the @Before was filled before the
        // insert.
        StopListBrowserView withTheStop = open(new Intent("com.torrorio.sgbuses.STOP_LIST", Uri.parse("sgbuses://?road_name=ORCHARD ROAD")));
        int last = count(withTheStop) - 1;
        assertEquals("Orchard Turn", text(row(withTheStop, last), R.id.titleLabel));
        Global.latitude = 1.3050;
        Global.longitude = 103.8300;
        Global.locAvailable = true;

        longPress(withTheStop, last);
        tapAction("Map");
        assertEquals("No location information available", ShadowToast.getTextOfLatestToast());
        longPress(withTheStop, last);
        tapAction("Direction");
        assertEquals("No direction information available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(withTheStop).getNextStartedActivity());
        longPress(withTheStop, last);
        tapAction("Bus Stop");
        // The Bus Stop tap above bookmarked the stop without a real id, so Map from the bookmark
        // list gives the same no-location toast.
        StopListBrowserViewWithRoad bookmarks = open(new Intent(withTheStop, StopListBrowserViewWithRoad.class).putExtra("isSearch", false));
        assertEquals("Orchard Turn", text(row(bookmarks, 0), R.id.titleLabel));
        longPress(bookmarks, 0);
        tapAction("Map");
        assertEquals("No location information available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mapOpensTheMapWithThatStop() {
        longPress(stops, 0);
        tapAction("Map");
        assertEquals("09022", Screens.mapStop(stops));
    }

    @Test
    public void sbsNextBusOffersItsInstallWhenNoAppTakesItsIntent() {
        // checkActivities(true) makes Robolectric check started intents against registered
        // activities, so the next-bus intent has no handler and the app shows its install dialog
        // instead.
        shadowOf(stops.getApplication()).checkActivities(true);
        FareStageListBrowserView route = open(new Intent(stops, FareStageListBrowserView.class)
                .setData(Uri.parse("sgbuses://?bus_number=7&direction=1")));
        longPress(route, 2);
        tapAction("SBS Next Bus");
        AlertDialog install = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Bus Arrival Time with SBSNextBus", shadowOf(install).getTitle().toString());
    }

    @Test
    public void homeReturnsToSGBuses() {
        stops.onHomeClick(null);
        Intent home = shadowOf(stops).getNextStartedActivity();
        assertEquals(SGBuses.class.getName(), home.getComponent().getClassName());
        // Masking checks that FLAG_ACTIVITY_CLEAR_TOP is set while allowing other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
