/*
 * Robolectric tests that walk the browse screens, following each list tap to the activity it
 * starts. One path goes from buses to directions to a route to the buses at a stop; the other goes
 * from roads to stops to the buses at a stop. Home is launched before each test, and its tab specs
 * give the starting intents: tab1 for buses and tab3 for roads. One test checks that both road
 * list screens detach their letter overlay when destroyed.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.count;
import static com.torrorio.sgbuses.Screens.openNext;
import static com.torrorio.sgbuses.Screens.row;
import static com.torrorio.sgbuses.Screens.tap;
import static com.torrorio.sgbuses.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    SGBuses home;

    @Before
    public void launch() {
        home = Screens.launch();
    }

    @Test
    public void busesToDirectionsToRouteToTheBusesAtAStop() {
        // The buses screen is built from the intent of home's tab1 spec, so it starts with the
        // same extras as that tab.
        BusListBrowserView buses = Robolectric.buildActivity(BusListBrowserView.class,
                shadowOf(shadowOf(home.getTabHost()).getSpecByTag("tab1")).getContentAsIntent()).setup().get();
        assertEquals("7", text(row(buses, 1), R.id.titleLabel));
        tap(buses, 1);

        DirectionListBrowserView directions = openNext(buses);
        assertEquals(2, count(directions));
        // These labels come from DirectionListBrowserView: the capitalised start and end stop
        // names joined by "to".
        assertEquals("Orchard Blvd Stn to Somerset Stn", text(row(directions, 0), R.id.titleLabel));
        assertEquals("Opp Lucky Plaza to Orchard Blvd Stn", text(row(directions, 1), R.id.titleLabel));
        tap(directions, 0);

        FareStageListBrowserView route = openNext(directions);
        assertEquals("7", ((TextView) route.findViewById(R.id.title_text)).getText().toString());
        assertEquals(5, count(route));
        assertEquals("Orchard Stn", text(row(route, 2), R.id.stopNameLabel));
        assertEquals("Orchard Road", text(row(route, 2), R.id.roadNameLabel));
        assertEquals("09022", text(row(route, 2), R.id.realStopIdLabel));
        tap(route, 2);

        BusListBrowserView atStop = openNext(route);
        // The title keeps the upper-case stop name from the database, while the rows show
        // capitalised names.
        assertEquals("ORCHARD STN", ((TextView) atStop.findViewById(R.id.title_text)).getText().toString());
        assertEquals(4, count(atStop));
        assertEquals("14e", text(row(atStop, 1), R.id.titleLabel));
        assertEquals("SBS Transit", text(row(atStop, 1), R.id.companyLabel));

        // Another route opened from there leaves the first one showing and opening its own stops.
        assertEquals("190", text(row(atStop, 3), R.id.titleLabel));
        tap(atStop, 3);
        DirectionListBrowserView directions190 = openNext(atStop);
        tap(directions190, 0);
        FareStageListBrowserView route190 = openNext(directions190);
        assertEquals("Tanglin Mall", text(row(route190, 0), R.id.stopNameLabel));
        assertEquals("Paterson Hill", text(row(route, 1), R.id.stopNameLabel));
        // After route 190 has been loaded, route 7's row 1 still maps to stop 09101 and still
        // opens PATERSON HILL.
        Screens.longPress(route, 1);
        Screens.tapAction("Map");
        assertEquals("09101", Screens.mapStop(route));
        tap(route, 1);
        assertEquals("PATERSON HILL", ((TextView) openNext(route).findViewById(R.id.title_text)).getText().toString());
        // The first bus list still answers long presses after the screens opened above it, and its
        // Bus stop action bookmarks the stop named in its title.
        Screens.longPress(atStop, 0);
        Screens.tapAction("Bus stop");
        assertEquals("ORCHARD STN added to bookmarks", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aClosedRoadListTakesItsLetterOverlayAlong() {
        for (Class<? extends ListActivity> screen : List.of(RoadListBrowserView.class, RoadListResultBrowserView.class)) {
            ActivityController<? extends ListActivity> shown = Robolectric.buildActivity(screen,
                    new Intent(home, screen).putExtra("search", true).putExtra("search_text", "orchard")).setup();
            // Idling the main looper runs the work each screen has posted, after which the overlay
            // must have a parent.
            shadowOf(Looper.getMainLooper()).idle();
            // The overlay is read by reflection from the field mDialogText.
            View overlay = ReflectionHelpers.getField(shown.get(), "mDialogText");
            assertNotNull(overlay.getParent());
            // Pausing, stopping and destroying runs the full teardown. Afterwards the overlay must
            // have no parent, and the class name in the failure message shows which screen kept
            // it.
            shown.pause().stop().destroy();
            assertNull(screen.getSimpleName(), overlay.getParent());
        }
    }

    @Test
    public void roadsToStopsToTheBusesAtAStop() {
        RoadListBrowserView roads = Robolectric.buildActivity(RoadListBrowserView.class,
                shadowOf(shadowOf(home.getTabHost()).getSpecByTag("tab3")).getContentAsIntent()).setup().get();
        assertEquals(4, count(roads));
        assertEquals("Scotts Road", text(row(roads, 1), R.id.titleLabel));
        tap(roads, 1);

        StopListBrowserView stops = openNext(roads);
        assertEquals("SCOTTS ROAD", ((TextView) stops.findViewById(R.id.title_text)).getText().toString());
        assertEquals(3, count(stops));
        assertEquals("Far East Plaza", text(row(stops, 0), R.id.titleLabel));
        assertEquals("09211", text(row(stops, 0), R.id.realStopIdLabel));
        tap(stops, 0);

        // peekNextStartedActivity reads the intent without taking it off the queue, so openNext
        // below can still start it.
        Intent busList = shadowOf(stops).peekNextStartedActivity();
        // A tap in a road's stop list opens the bus list with page "specific".
        assertEquals("specific", busList.getStringExtra("page"));
        BusListBrowserView atStop = openNext(stops);
        assertEquals(2, count(atStop));
        assertEquals("NR1", text(row(atStop, 0), R.id.titleLabel));
        assertEquals("14e", text(row(atStop, 1), R.id.titleLabel));
    }
}
