/*
 * Robolectric tests that bookmarks made from the route, stop and bus lists appear in the tabs of
 * BookmarksViewController and can be deleted there. They also check that Preferences keeps fare
 * stages apart from stops. bookmarkTab builds a new bookmarks screen on each call and opens the
 * intent behind the tab with the given tag, so each call reads the saved bookmarks again.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.count;
import static com.torrorio.sgbuses.Screens.longPress;
import static com.torrorio.sgbuses.Screens.open;
import static com.torrorio.sgbuses.Screens.row;
import static com.torrorio.sgbuses.Screens.tapAction;
import static com.torrorio.sgbuses.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class BookmarksTest {
    private static <T extends Activity> T bookmarkTab(String tag) {
        // setup() runs the lifecycle through resume, so the tabs exist before their specs are
        // read.
        BookmarksViewController bookmarks = Robolectric.buildActivity(BookmarksViewController.class).setup().get();
        ShadowTabHost tabs = shadowOf(bookmarks.getTabHost());
        return open(shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent());
    }

    private static void delete(ListActivity list) {
        // Delete always acts on row 0, so calling it repeatedly empties a list from the top.
        longPress(list, 0);
        tapAction("Delete");
    }

    @Test
    public void bookmarksFromTheRouteStopsAndBusesShowInTheBookmarksTabAndDeleteThere() {
        SGBuses home = Screens.launch();
        FareStageListBrowserView route = open(new Intent(home, FareStageListBrowserView.class)
                .setData(Uri.parse("sgbuses://?bus_number=7&direction=1")));
        // One long press on route stop 2 is followed by three action taps, which bookmark the
        // stop, bus 7 and the pair of 7 with 09022, as the tabs below read back. Route rows title
        // the stop action "Bus stop", while stop lists use "Bus Stop".
        longPress(route, 2);
        tapAction("Bus stop");
        tapAction("Bus");
        tapAction("Bus+Stop");
        StopListBrowserView roadStops = open(new Intent("com.torrorio.sgbuses.STOP_LIST", Uri.parse("sgbuses://?road_name=SCOTTS ROAD")));
        // Row 2 of Scotts Road becomes the second stop bookmark, listed below as Grand Hyatt.
        longPress(roadStops, 2);
        tapAction("Bus Stop");
        BusListBrowserView atStop = open(new Intent("com.torrorio.sgbuses.BUS_LIST",
                Uri.parse("sgbuses://?real_stop_id=09211&stop_name=FAR EAST PLAZA")).putExtra("page", "browse_by_real_stop_id"));
        // Bus row 1 at Far East Plaza is 14e, which gives the second pair.
        longPress(atStop, 1);
        tapAction("Bus+Stop");

        // Stops are listed in the order they were saved, with the capitalised road name as
        // description.
        StopListBrowserViewWithRoad stops = bookmarkTab("stops");
        assertEquals(2, count(stops));
        assertEquals("Orchard Stn", text(row(stops, 0), R.id.titleLabel));
        assertEquals("Orchard Road", text(row(stops, 0), R.id.descriptionLabel));
        assertEquals("Grand Hyatt", text(row(stops, 1), R.id.titleLabel));
        delete(stops);
        delete(stops);
        assertEquals(0, count(stops));

        BusListBrowserView buses = bookmarkTab("buses");
        assertEquals(1, count(buses));
        assertEquals("7", text(row(buses, 0), R.id.titleLabel));
        delete(buses);
        assertEquals(0, count(buses));

        BusAndBusStopViewController pairs = bookmarkTab("bus_and_stops");
        assertEquals(2, count(pairs));
        assertEquals("7", text(row(pairs, 0), R.id.busNameLabel));
        assertEquals("Orchard Stn", text(row(pairs, 0), R.id.stopNameLabel));
        assertEquals("09022", text(row(pairs, 0), R.id.realStopIdLabel));
        assertEquals("14e", text(row(pairs, 1), R.id.busNameLabel));
        delete(pairs);
        delete(pairs);

        // A new bookmarks screen confirms that the deletions were saved and not only removed from
        // the list on screen.
        assertEquals(0, count(bookmarkTab("bus_and_stops")));
    }

    @Test
    public void aSavedFareStageIsListedApartFromStopsAndRemoved() {
        Preferences preferences = new Preferences(Screens.launch());
        preferences.open();
        // saveStopList and saveFareStageList take their fields in different orders. A stop is
        // saved too, so the removal below can be seen to leave it in place.
        preferences.saveStopList("1001", "ORCHARD STN", "1", "ORCHARD ROAD", "09022");
        preferences.saveFareStageList("1101", "09101", "PATERSON HILL", "PATERSON ROAD", "7");
        List fareStages = preferences.getFareStageList();
        assertEquals(1, fareStages.size());
        assertEquals("PATERSON HILL", ((Map) fareStages.get(0)).get("stop_name"));
        assertEquals("7", ((Map) fareStages.get(0)).get("bus_number"));
        // A fare stage is removed by its id, real stop id and bus number.
        preferences.removeFareStageList("1101", "09101", "7");
        assertEquals(0, preferences.getFareStageList().size());
        assertEquals(1, preferences.getStopList().size());
        preferences.close();
    }
}
