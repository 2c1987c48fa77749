/*
 * Drives MapViewController under Robolectric. The tests cover opening the map from a route's map
 * button, fitting its span and centre around the stops and the user, and tapping a pin to show the
 * balloon. They also cover re-enabling location following after a pause and resume, and loading
 * nearby stops once the map comes to rest at a small enough span. Tests set the static Global
 * location fields before opening a screen, so the map starts from a known position. waitFor polls
 * the main looper because pins and spans arrive only after background work.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.open;
import static com.torrorio.sgbuses.Screens.openNext;
import static com.torrorio.sgbuses.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    SGBuses home;

    @Before
    public void launch() {
        home = Screens.launch();
    }

    private static String text(MapViewController map, int id) {
        // Reads one text field of the balloon that a pin tap shows.
        return ((TextView) map.mapBaloon.findViewById(id)).getText().toString();
    }

    /** A finger that touches the map and lifts; the map reports that it stopped a second later. */
    private static void touch(MapViewController map) {
        // Both events use the same time and point (100, 100), so the gesture has no movement and
        // no duration.
        long now = SystemClock.uptimeMillis();
        map.mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        map.mapView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    @Test
    public void theRoutesStopsGetBluePinsFittedWithTheUserAndAPinTapShowsTheBalloon() {
        // The user's position, 1310000 in E6, is north of every stop, so it sets the top edge of
        // the fitted box.
        Global.latitude = 1.3100;
        Global.longitude = 103.8325;
        Global.locAvailable = true;
        FareStageListBrowserView route = open(new Intent(home, FareStageListBrowserView.class)
                .setData(Uri.parse("sgbuses://?bus_number=7&direction=1")));
        route.onMapClick(null);
        MapViewController map = openNext(route);
        // A span below 20000 shows that the fit around the stops and user has been applied.
        waitFor(() -> map.mapOverlays.contains(map.busStopOverlay) && map.mapView.getLatitudeSpan() < 20000);

        // Route 7, direction 1, has five stops in the sample database.
        assertEquals(5, map.busStopOverlay.size());
        // Latitude runs from the southmost stop, 1300600, to the user, 1310000: 9400 E6, padded by
        // 1.2 to 11280, with a tolerance of 2.
        assertEquals((1310000 - 1300600) * 1.2, map.mapView.getLatitudeSpan(), 2);
        // Longitude runs from 103828000 to 103839000: 11000, padded to 13200.
        assertEquals((103839000 - 103828000) * 1.2, map.mapView.getLongitudeSpan(), 2);
        // The centre is the midpoint of the two longitude edges, 103833500.
        assertEquals((103839000 + 103828000) / 2, map.mapView.getMapCenter().getLongitudeE6(), 1);

        // Index 2 is the pin for stop 09022, ORCHARD STN.
        map.busStopOverlay.onTap(2);
        shadowOf(Looper.getMainLooper()).idle();
        // The balloon is shown by being attached to the map view itself.
        assertSame(map.mapView, map.mapBaloon.getParent());
        assertEquals("ORCHARD STN", text(map, R.id.stop_name_label));
        assertEquals("ORCHARD ROAD", text(map, R.id.road_name_label));
        assertEquals("09022", text(map, R.id.real_stop_id_label));
        assertEquals("7, 14e, 36, 190", text(map, R.id.services_label));

        map.mapBaloon.findViewById(R.id.info_button).performClick();
        // The info button opens the list of buses at the tapped stop.
        Intent busList = shadowOf(map).getNextStartedActivity();
        assertEquals("browse_by_real_stop_id", busList.getStringExtra("page"));
        assertEquals("09022", busList.getData().getQueryParameter("real_stop_id"));
    }

    @Test
    public void theUsersPositionIsFollowedAgainWhenTheMapComesBack() {
        HashMap data = new HashMap();
        // An empty pois list leaves the map with no stop pins to fit.
        data.put("pois", new ArrayList());
        ActivityController<MapViewController> shown = Robolectric.buildActivity(MapViewController.class,
                new Intent(home, MapViewController.class).putExtra("data", data)).setup();
        shown.pause().resume();
        // myLocationEnabled is private, so it is read by reflection; it must be true again after
        // the resume.
        assertTrue((Boolean) ReflectionHelpers.getField(shown.get().myLocationOverlay, "myLocationEnabled"));
    }

    @Test
    public void onceTheMapStopsZoomedInTheStopsAroundItsCentreGetGreenPinsOnce() throws Exception {
        // With no user position, only the single stop shapes the view, which gives a latitude span
        // of 0.
        Global.locAvailable = false;
        HashMap stop = new HashMap();
        stop.put("real_stop_id", "09022");
        ArrayList pois = new ArrayList();
        pois.add(stop);
        HashMap data = new HashMap();
        data.put("pois", pois);
        MapViewController map = open(new Intent(home, MapViewController.class).putExtra("data", data));
        waitFor(() -> map.mapOverlays.contains(map.busStopOverlay) && map.mapView.getLatitudeSpan() == 0);

        map.mapController.zoomToSpan(50000, 50000);
        touch(map);
        // Waits longer than the one-second delay, so the stop report has been processed before the
        // check.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        // At a span of 50000 the map is too far out, so no nearby stops are loaded.
        assertEquals(0, map.nearbyOverlay.size());

        map.mapController.zoomToSpan(10000, 10000);
        touch(map);
        waitFor(() -> map.nearbyOverlay.size() > 0 && !map.isLoadingNearby);
        // At a span of 10000 the nine stops around the centre are loaded and marked as nearby.
        assertEquals(9, map.nearbyOverlay.size());
        assertEquals(true, map.nearbyOverlay.get(0).isNearby);

        // A second stop report at the same place must not add the same stops again, so the count
        // stays at nine.
        map.sendBroadcast(new Intent("com.torrorio.sgbuses.mapMotionStopped"));
        shadowOf(Looper.getMainLooper()).idle();
        waitFor(() -> !map.isLoadingNearby);
        assertEquals(9, map.nearbyOverlay.size());
    }
}
