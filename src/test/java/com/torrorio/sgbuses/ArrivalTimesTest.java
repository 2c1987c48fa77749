/*
 * Robolectric tests of arrival-time loading against a local ArrivalTimeServer built on a fixed
 * clock. Before each test, its base URL replaces Element.arrivalTimeServiceURL. The screen tests
 * open bus lists, routes and bus and stop bookmarks, and wait until every Element in the screen's
 * arrivalTime list has finished loading. They then compare the query strings the server recorded
 * with the labels, colours and wheelchair icon shown in the rows. The last two tests drive Element
 * directly.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.open;
import static com.torrorio.sgbuses.Screens.row;
import static com.torrorio.sgbuses.Screens.text;
import static com.torrorio.sgbuses.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.torrorio.sgbuses.stubs.ArrivalTimeServer;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ArrivalTimesTest {
    /** 09:58 in Singapore. */
    static final Clock CLOCK = Clock.fixed(Instant.parse("2026-12-12T01:58:00Z"), ZoneOffset.UTC);
    ArrivalTimeServer server;
    SGBuses home;

    @Before
    public void startTheStandIn() throws Exception {
        home = Screens.launch();
        server = new ArrivalTimeServer(CLOCK);
        // arrivalTimeServiceURL is static, so every Element asks this server until @After stops
        // it.
        Element.arrivalTimeServiceURL = server.baseURL();
    }

    @After
    public void stopTheStandIn() {
        server.stop();
    }

    /**
     * An empty list counts as loaded, since the loop finds no Element still loading.
     */
    private static boolean loaded(List arrivalTime) {
        for (Object element : arrivalTime) {
            if (!((Element) element).hasFinishedLoading) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void theBusesAtAStopShowTheirTimesFromTheStopsBulkRequest() {
        BusListBrowserView atStop = open(new Intent("com.torrorio.sgbuses.BUS_LIST",
                Uri.parse("sgbuses://?real_stop_id=09022&stop_name=ORCHARD STN")).putExtra("page", "browse_by_real_stop_id"));
        waitFor(() -> loaded(atStop.arrivalTime));

        // Each recorded request has to be the stop-wide query with no svc parameter, so all rows
        // at this stop are filled without a request per service.
        for (String request : server.requests()) {
            assertEquals("busstop=09022", request);
        }
        View seven = row(atStop, 0);
        assertEquals("7", text(seven, R.id.titleLabel));
        assertEquals("Arr", text(seven, R.id.nextBusArrivalTimeLabel));
        assertEquals(Color.RED, ((TextView) seven.findViewById(R.id.nextBusArrivalTimeLabel)).getCurrentTextColor());
        // The later buses share one Spanned label, "8,16", whose first number is green and second
        // orange (0xFFFFA500), so colour is set per bus and not per label.
        Spanned later = (Spanned) ((TextView) seven.findViewById(R.id.subsequentBusArrivalTimeLabel)).getText();
        assertEquals("8,16", later.toString());
        assertEquals(Color.GREEN, later.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(0xFFFFA500, later.getSpans(2, 4, ForegroundColorSpan.class)[0].getForegroundColor());
        assertEquals(View.VISIBLE, seven.findViewById(R.id.wabView).getVisibility());

        View oneNinety = row(atStop, 3);
        assertEquals("24", text(oneNinety, R.id.nextBusArrivalTimeLabel));
        assertEquals("49", text(oneNinety, R.id.subsequentBusArrivalTimeLabel));
        // wabView is visible on the row for 7 and gone on the row for 190, so its visibility is
        // set row by row.
        assertEquals(View.GONE, oneNinety.findViewById(R.id.wabView).getVisibility());
    }

    @Test
    public void aRowsClockRefreshesThatRowAlone() {
        BusListBrowserView atStop = open(new Intent("com.torrorio.sgbuses.BUS_LIST",
                Uri.parse("sgbuses://?real_stop_id=09022&stop_name=ORCHARD STN")).putExtra("page", "browse_by_real_stop_id"));
        waitFor(() -> loaded(atStop.arrivalTime));
        // Requests made so far are counted, so that only those caused by the clock tap are
        // compared below.
        int before = server.requests().size();

        row(atStop, 1).findViewById(R.id.clockButton).performClick();
        Element fourteen = (Element) atStop.arrivalTime.get(1);
        // Right after the tap only row 1's Element is loading again, while row 0 keeps its
        // finished state.
        assertFalse(fourteen.hasFinishedLoading);
        assertTrue(((Element) atStop.arrivalTime.get(0)).hasFinishedLoading);
        waitFor(() -> fourteen.hasFinishedLoading);
        // Refreshing one row adds its service to the query, here svc=14e, instead of repeating the
        // stop-wide request.
        assertEquals(List.of("busstop=09022&svc=14e"), server.requests().subList(before, server.requests().size()));
        assertEquals("9", text(row(atStop, 1), R.id.nextBusArrivalTimeLabel));
    }

    @Test
    public void aRouteStopsClockLoadsItsTimeAndAStopTheServiceDoesNotKnowShowsNoEstimate() {
        FareStageListBrowserView route = open(new Intent(home, FareStageListBrowserView.class)
                .setData(Uri.parse("sgbuses://?bus_number=190&direction=1")));
        // Both rows are requested before either one is awaited, so the two loads may overlap.
        row(route, 2).findViewById(R.id.clockButton).performClick();
        row(route, 0).findViewById(R.id.clockButton).performClick();
        waitFor(() -> ((Element) route.arrivalTime.get(2)).hasFinishedLoading && ((Element) route.arrivalTime.get(0)).hasFinishedLoading);

        assertEquals("24", text(row(route, 2), R.id.nextBusArrivalTimeLabel));
        assertEquals(View.INVISIBLE, row(route, 2).findViewById(R.id.noEstimateLabel).getVisibility());
        // The server has no time for row 0's stop: its short label stays empty and noEstimateLabel
        // turns visible, while on row 2 that label stays INVISIBLE, not GONE.
        assertEquals("", text(row(route, 0), R.id.nextBusArrivalTimeLabel));
        assertEquals(View.VISIBLE, row(route, 0).findViewById(R.id.noEstimateLabel).getVisibility());
    }

    @Test
    public void busAndStopBookmarksLoadTheirTimesWhenOpened() {
        Preferences preferences = new Preferences(home);
        preferences.open();
        // The pair saved here is the only row the bus and stop screen will list.
        preferences.saveBusAndStopList("36", "09022");
        preferences.close();

        BusAndBusStopViewController pairs = open(new Intent(home, BusAndBusStopViewController.class));
        // On this screen arrivalTime is read as a static field, not from the activity instance as
        // on the other screens.
        waitFor(() -> loaded(BusAndBusStopViewController.arrivalTime));
        // Opening the screen alone makes exactly one request, naming both the stop and the
        // service.
        assertEquals(List.of("busstop=09022&svc=36"), server.requests());
        assertEquals("4", text(row(pairs, 0), R.id.nextBusArrivalTimeLabel));
    }

    @Test
    public void aBusWhoseTimesWereLoadedIsRememberedForAutoLoading() {
        HashMap bus = new HashMap();
        bus.put("bus_number", "7");
        Element element = new Element(bus, home);
        // A new Element for bus 7 does not auto-load until saveLastLoadedBusNumber has been
        // called.
        assertFalse(element.shouldAutoLoadArrivalTime());
        element.saveLastLoadedBusNumber();
        assertTrue(element.shouldAutoLoadArrivalTime());
    }

    @Test
    public void setArrivalTimeReadsTimesWheelchairsAndColours() throws Exception {
        HashMap row = new HashMap();
        row.put("bus_number", "7");
        row.put("real_stop_id", "09022");
        Element element = new Element(row, home);
        // JSONObject accepts the unquoted keys and single quotes. The assertions give the mapping
        // of t: 0 shows Arriving and Arr, -1 shows No estimate available with an empty short form,
        // and -2 shows Not operating now; load_clr sets the colours.
        element.setArrivalTime(new JSONObject("{result_status:'OK', results:[{service_no:'7',"
                + " nextbus:{t:0, wab:1, load_clr:'00FF00'}, subsequentbus:{t:-1, wab:1, load_clr:'FFA500'},"
                + " thirdbus:{t:-2, wab:0}}]}"));
        assertEquals(200, element.code);
        assertEquals("Next bus: Arriving (WAB)", element.nextArrivalTime);
        assertEquals("Arr", element.nextArrivalTimeShort);
        assertEquals("Subsequent bus: No estimate available (WAB)", element.subsequentArrivalTime);
        assertEquals("", element.subsequentArrivalTimeShort);
        assertEquals("Third bus: Not operating now", element.thirdArrivalTime);
        assertTrue(element.isWab);
        assertEquals(Color.GREEN, element.nextColor);
        assertEquals(0xFFFFA500, element.subsequentColor);
        // thirdbus has no load_clr, and its colour is white.
        assertEquals(Color.WHITE, element.thirdColor);

        Element other = new Element(row, home);
        other.setArrivalTime(new JSONObject("{result_status:'OK', results:[{service_no:'14e',"
                + " nextbus:{t:5, wab:0}, subsequentbus:{t:9, wab:0}, thirdbus:{t:20, wab:0}}]}"));
        // The only result is for service 14e, which does not match this row's bus 7, so code stays
        // 0 while hasFinishedLoading is still set and the row stops waiting.
        assertEquals(0, other.code);
        assertTrue(other.hasFinishedLoading);
        // A NO_SUCH_BUS_STOP status with no results also leaves code at 0.
        other.setArrivalTime(new JSONObject("{result_status:'NO_SUCH_BUS_STOP', results:[]}"));
        assertEquals(0, other.code);
    }
}
