/*
 * Checks search results and road search. search() sends an ACTION_SEARCH intent that the manifest
 * resolves to SearchResultViewController, with the first tab chosen through the appData bundle.
 * tab() opens a tab's content intent as a separate list screen. One test checks matching by bus,
 * stop, stop number and road, and another checks an empty query result. A third checks that
 * opening a second list leaves earlier lists their own rows, and a fourth checks road search, the
 * saved query and the jump straight to a single match.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.count;
import static com.torrorio.sgbuses.Screens.open;
import static com.torrorio.sgbuses.Screens.row;
import static com.torrorio.sgbuses.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before
    public void launch() {
        // The launch installs the database that every search reads.
        Screens.launch();
    }

    private static SearchResultViewController search(String query, int tab) {
        Bundle appData = new Bundle();
        // The "tab" value in appData picks the tab shown first.
        appData.putInt("tab", tab);
        return open(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query)
                .putExtra(SearchManager.APP_DATA, appData));
    }

    private static <T extends ListActivity> T tab(SearchResultViewController results, String tag) {
        ShadowTabHost tabs = shadowOf(results.getTabHost());
        // Each tab's content is an intent; opening it builds that list as its own activity.
        return open(shadowOf(tabs.getSpecByTag(tag)).getContentAsIntent());
    }

    @Test
    public void searchListsMatchingBusesStopsStopNumbersAndRoadsOnTheChosenTab() {
        SearchResultViewController results = search("orchard", SearchResultViewController.TAB_INDEX_ROADS);
        assertEquals(SearchResultViewController.TAB_INDEX_ROADS, results.getTabHost().getCurrentTab());

        ListActivity stops = tab(results, SearchResultViewController.TAG_BUSSTOPS);
        // "orchard" matches three stop names, which are shown capitalised.
        assertEquals(3, count(stops));
        assertEquals("Opp Orchard Stn", text(row(stops, 0), R.id.titleLabel));
        ListActivity roads = tab(results, SearchResultViewController.TAG_ROADS);
        assertEquals(2, count(roads));
        assertEquals("Orchard Boulevard", text(row(roads, 0), R.id.titleLabel));
        // No bus number contains "orchard".
        assertEquals(0, count(tab(results, SearchResultViewController.TAG_BUSES)));

        ListActivity buses = tab(search("1", 0), SearchResultViewController.TAG_BUSES);
        // "1" matches NR1, 14e and 190; 7 and 36 do not contain it.
        assertEquals(3, count(buses));
        assertEquals("NR1", text(row(buses, 0), R.id.titleLabel));
        ListActivity numbers = tab(search("0902", 0), SearchResultViewController.TAG_BUSSTOPNUMBERS);
        // "0902" matches two stop numbers, and 09023 comes first.
        assertEquals(2, count(numbers));
        assertEquals("09023", text(row(numbers, 0), R.id.realStopIdLabel));
    }

    @Test
    public void aListOpenedAgainLeavesTheFirstOneItsOwnRows() {
        SearchResultViewController results = search("plaza", 0);
        ListActivity stops = tab(results, SearchResultViewController.TAG_BUSSTOPS);
        // Opening the stop-number tab after the stops tab must not change the stops list's rows,
        // which the checks that follow read.
        tab(results, SearchResultViewController.TAG_BUSSTOPNUMBERS);
        assertEquals("Lucky Plaza", text(row(stops, 1), R.id.titleLabel));
        Screens.longPress(stops, 1);
        Screens.tapAction("Map");
        // Long-pressing and choosing Map sends that row's stop, 09037, as the first pin.
        assertEquals("09037", Screens.mapStop(stops));
        Screens.tap(stops, 1);
        BusListBrowserView atStop = Screens.openNext(stops);
        assertEquals("LUCKY PLAZA", ((TextView) atStop.findViewById(R.id.title_text)).getText().toString());

        RoadListBrowserView roads = open(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), RoadListBrowserView.class));
        tab(search("scott", SearchResultViewController.TAB_INDEX_ROADS), SearchResultViewController.TAG_ROADS);
        // The road list opened earlier still shows its own first row after another road search has
        // been opened.
        assertEquals("Orchard Road", text(row(roads, 0), R.id.titleLabel));
        Screens.tap(roads, 0);
        StopListBrowserView roadStops = Screens.openNext(roads);
        assertEquals("ORCHARD ROAD", ((TextView) roadStops.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Orchard Stn", text(row(roadStops, 0), R.id.titleLabel));
        // A second road search for "scotts", which opens its single match, must not disturb
        // roadStops, which is long-pressed next.
        Screens.openNext(open(new Intent(roads, RoadListResultBrowserView.class).putExtra("search", true).putExtra("search_text", "scotts")));
        Screens.longPress(roadStops, 0);
        Screens.tapAction("Map");
        assertEquals("09022", Screens.mapStop(roadStops));
    }

    @Test
    public void aQueryThatMatchesNothingShowsEmptyLists() {
        SearchResultViewController results = search("zzz", 0);
        for (String tag : new String[] { SearchResultViewController.TAG_BUSES, SearchResultViewController.TAG_BUSSTOPS,
                SearchResultViewController.TAG_BUSSTOPNUMBERS, SearchResultViewController.TAG_ROADS }) {
            assertEquals(0, count(tab(results, tag)));
        }
    }

    @Test
    public void roadSearchListsMatchesSavesTheQueryAndOpensASingleMatch() {
        RoadListResultBrowserView roads = open(new Intent().setClass(org.robolectric.RuntimeEnvironment.getApplication(),
                RoadListResultBrowserView.class).putExtra("search", true).putExtra("search_text", "orchard"));
        // Road search for "orchard" gives two roads, shown here in upper case.
        assertEquals(2, count(roads));
        assertEquals("ORCHARD BOULEVARD", text(row(roads, 0), R.id.titleLabel));
        Uri suggestions = Uri.parse("content://" + RoadSearchSuggestionProvider.AUTHORITY + "/suggestions");
        // The query is saved to the suggestions provider asynchronously, so the test polls the
        // provider until "orchard" is the first stored query.
        Screens.waitFor(() -> {
            Cursor cursor = roads.getContentResolver().query(suggestions, new String[] { "query" }, null, null, null);
            boolean saved = cursor.moveToFirst() && cursor.getString(0).equals("orchard");
            cursor.close();
            return saved;
        });

        RoadListResultBrowserView none = open(new Intent(roads, RoadListResultBrowserView.class)
                .putExtra("search", true).putExtra("search_text", "zzz"));
        assertEquals(0, count(none));
        // A query with no matches shows an empty list and a toast.
        assertEquals("No Matches Found", ShadowToast.getTextOfLatestToast());

        RoadListResultBrowserView single = open(new Intent(roads, RoadListResultBrowserView.class)
                .putExtra("search", true).putExtra("search_text", "scotts"));
        // "scotts" matches a single road, so the screen opens that road's stops at once; openNext
        // picks up that started screen.
        StopListBrowserView stops = Screens.openNext(single);
        assertEquals(3, count(stops));
        // The first result screen still shows its own two roads.
        assertEquals(2, count(roads));
        assertEquals("ORCHARD BOULEVARD", text(row(roads, 0), R.id.titleLabel));

        // Without the search extras, the screen lists nothing.
        assertEquals(0, count(open(new Intent(roads, RoadListResultBrowserView.class))));
    }
}
