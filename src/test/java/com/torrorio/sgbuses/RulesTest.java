/*
 * Checks small rules of the data layer and text helpers: bus ordering, word capitalisation, and
 * padding of stop ids to five digits when bookmarks are saved and fare stages are looked up. Tests
 * that touch the database launch SGBuses first, so the bundled database is installed.
 */
package com.torrorio.sgbuses;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void busesSortByTheDigitsOfTheirNumber() {
        SGBuses home = Screens.launch();
        BusGuideDB db = new BusGuideDB(home);
        db.open();
        List<String> order = new ArrayList<String>();
        for (Object bus : db.getBusList(home)) {
            order.add((String) ((Map) bus).get("bus_number"));
        }
        // An empty query matches no buses.
        assertEquals(0, db.getBusListForQuery("").size());
        db.close();
        // The order follows the digits: NR1 (1), 7, 14e (14), 36, 190.
        assertEquals(List.of("NR1", "7", "14e", "36", "190"), order);
    }

    @Test
    public void capitalizeFirstLettersCapitalizesEachWordAndRejectsNull() {
        assertEquals("Opp Orchard Stn", Global.capitalizeFirstLetters("OPP ORCHARD STN"));
        // Each word keeps only its first letter upper case, and the double space is kept.
        assertEquals("Orchard  Blvd Stn", Global.capitalizeFirstLetters("orchard  bLVD stn"));
        assertEquals("", Global.capitalizeFirstLetters(""));
        try {
            Global.capitalizeFirstLetters(null);
            // Reached only if null was accepted without a NullPointerException.
            throw new AssertionError("null was accepted");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void bookmarkedStopIdsArePaddedToFiveDigits() {
        SGBuses home = Screens.launch();
        Preferences preferences = new Preferences(home);
        preferences.open();
        // The last argument, "9022", is stored padded as "09022".
        preferences.saveStopList("1001", "ORCHARD STN", "1", "ORCHARD ROAD", "9022");
        assertEquals("09022", ((Map) preferences.getStopList().get(0)).get("real_stop_id"));
        preferences.close();

        BusGuideDB db = new BusGuideDB(home);
        db.open();
        // The lookup with the unpadded "9022" still finds bus 7's fare stage, 2.
        assertEquals("2", db.getBusAndBusStopInfo("7", "9022").get("fare_stage"));
        db.close();
    }
}
