/*
 * Checks the Nearby screen and the nearby-stop query. Each test clears the static Global position,
 * launches SGBuses and turns off both the GPS and the network providers on the shadow
 * LocationManager. This lets a test decide when a location arrives. The main test enables GPS,
 * refreshes so the screen starts LocationFixerService, runs that service and feeds it a location,
 * then checks the list, the map extras and bookmarking. Other tests cover receiver registration
 * across pause and resume, the settings prompt when no provider is on, and the ordering of the raw
 * query.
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest {
    SGBuses home;
    ShadowLocationManager location;

    @Before
    public void launchWithoutAFix() {
        // Global keeps the position in static fields, so they are reset before each launch.
        Global.latitude = 0;
        Global.longitude = 0;
        Global.locAvailable = false;
        home = Screens.launch();
        // Removes the LocationFixerService start that the launch made, so later
        // getNextStartedService calls see only starts made by the test.
        shadowOf(home).getNextStartedService();
        location = shadowOf((LocationManager) home.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    @Test
    public void aFixFromLocationFixerServiceFillsTheListNearestFirst() {
        NearbyViewController nearby = open(new Intent(home, NearbyViewController.class));
        // With no position there is no adapter, only a toast.
        assertNull(nearby.getListAdapter());
        assertEquals("Location not available. Please try again later.", ShadowToast.getTextOfLatestToast());

        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on, refresh starts LocationFixerService rather than offering the settings.
        nearby.onRefreshClick(null);
        Intent fixer = shadowOf(nearby).getNextStartedService();
        assertEquals(LocationFixerService.class.getName(), fixer.getComponent().getClassName());
        // Starts the service with the intent the screen sent: flags 0, startId 1.
        Robolectric.buildService(LocationFixerService.class, fixer).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3045);
        fix.setLongitude(103.8325);
        // Delivers the location to listeners registered with the shadow manager, including the
        // service's listener.
        location.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1.3045, Global.latitude, 0);
        assertTrue(Global.locAvailable);
        // Eleven stops come back, nearest first, from ORCHARD STN at 60 m to SOMERSET STN at 842 m
        // in the last row, index 10.
        assertEquals(11, count(nearby));
        assertEquals("ORCHARD STN", text(row(nearby, 0), R.id.titleLabel));
        assertEquals("ORCHARD ROAD", text(row(nearby, 0), R.id.descriptionLabel));
        assertEquals("60 m", text(row(nearby, 0), R.id.distanceLabel));
        assertEquals("SOMERSET STN", text(row(nearby, 10), R.id.titleLabel));
        assertEquals("842 m", text(row(nearby, 10), R.id.distanceLabel));

        nearby.onMapClick(null);
        Intent map = shadowOf(nearby).getNextStartedActivity();
        // The map button passes every listed stop as a pin.
        assertEquals(11, ((List) ((Map) map.getSerializableExtra("data")).get("pois")).size());

        longPress(nearby, 0);
        // The "Bus Stop" quick action bookmarks the long-pressed stop. The bookmarks list, opened
        // with isSearch false, then holds exactly that stop.
        tapAction("Bus Stop");
        StopListBrowserViewWithRoad bookmarks = open(new Intent(home, StopListBrowserViewWithRoad.class).putExtra("isSearch", false));
        assertEquals("09022", ((Map) bookmarks.stopList.get(0)).get("real_stop_id"));
        assertEquals(1, count(bookmarks));
    }

    @Test
    public void aNearbyScreenShownAgainListensForFixesOnceAndNotWhilePaused() {
        ActivityController<NearbyViewController> shown = Robolectric.buildActivity(NearbyViewController.class,
                new Intent(home, NearbyViewController.class)).setup();
        // Two pause and resume cycles must still leave exactly one receiver, so resuming does not
        // register a duplicate.
        shown.pause().resume().pause().resume();
        assertEquals(1, locationReceivers());
        shown.pause();
        assertEquals(0, locationReceivers());
    }

    private int locationReceivers() {
        int receivers = 0;
        // Counts only NearbyViewController's receivers among all the receivers registered on the
        // application.
        for (ShadowApplication.Wrapper wrapper : shadowOf(home.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getBroadcastReceiver() instanceof NearbyViewController.LocationUpdateReceiver) {
                receivers++;
            }
        }
        return receivers;
    }

    @Test
    public void refreshWithEveryProviderOffOffersTheLocationSettings() {
        NearbyViewController nearby = open(new Intent(home, NearbyViewController.class));
        // With every provider off, refresh offers the location settings instead of starting a
        // service.
        nearby.onRefreshClick(null);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Location services", shadowOf(offer).getTitle().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button opens the system location settings for a result, and no service is
        // started.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(nearby).getNextStartedActivityForResult().intent.getAction());
        assertNull(shadowOf(nearby).getNextStartedService());
    }

    @Test
    public void nearbyStopsLieInsideTheBoxAroundThePointNearestFirst() {
        BusGuideDB db = new BusGuideDB(home);
        db.open();
        // A query around 1.3043, 103.832 with 500 as the third argument returns ten stops.
        List stops = db.getNearbyStops(1.3043, 103.832, 500);
        db.close();

        List<String> ids = new ArrayList<String>();
        float last = 0;
        for (Object stop : stops) {
            ids.add((String) ((Map) stop).get("real_stop_id"));
            // Distance comes back as a string; each one must be at least the one before, so the
            // list is nearest first.
            float distance = Float.parseFloat((String) ((Map) stop).get("distance"));
            assertTrue(distance >= last);
            last = distance;
        }
        assertEquals(10, ids.size());
        assertEquals("09022", ids.get(0));
        assertTrue(ids.contains("09141"));
        // 08057 lies outside the box and must not be returned.
        assertTrue(!ids.contains("08057"));
    }
}
