package com.torrorio.sgbuses;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.torrorio.sgbuses.stubs.ArrivalTimeServer;

import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Starts SGBuses under Robolectric and prints what its screens show. Run it with
 * mvn -q test -Dtest=Start; the plain test run skips it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        ArrivalTimeServer arrivals = new ArrivalTimeServer(Clock.systemUTC());
        Element.arrivalTimeServiceURL = arrivals.baseURL();
        System.out.println("Arrival-time stand-in: " + arrivals.baseURL());

        SGBuses home = Robolectric.buildActivity(SGBuses.class).setup().get();

        ShadowTabHost tabs = shadowOf(home.getTabHost());
        StringBuilder labels = new StringBuilder("Tabs:");
        for (String tag : new String[] { "tab0", "tab4", "tab1", "tab3" }) {
            labels.append(" [").append(shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel()).append("]");
        }
        System.out.println(labels);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println(shadowOf(dialog).getMessage().toString().trim());
        dialog.dismiss();

        TabHost.TabSpec busesTab = tabs.getSpecByTag("tab1");
        BusListBrowserView buses = Robolectric.buildActivity(BusListBrowserView.class,
                shadowOf(busesTab).getContentAsIntent()).setup().get();
        System.out.println();
        System.out.println("Buses tab: " + ((TextView) buses.findViewById(R.id.title_text)).getText());
        printRows(buses.getListView(), R.id.titleLabel, R.id.companyLabel);

        Screens.tap(buses, 1);
        DirectionListBrowserView directions = Screens.openNext(buses);
        System.out.println();
        System.out.println("Tap 7, its directions:");
        printRows(directions.getListView(), R.id.titleLabel);

        Screens.tap(directions, 0);
        FareStageListBrowserView route = Screens.openNext(directions);
        System.out.println();
        System.out.println("Tap the first, the route of " + ((TextView) route.findViewById(R.id.title_text)).getText() + ":");
        printRows(route.getListView(), R.id.stopNameLabel, R.id.roadNameLabel, R.id.realStopIdLabel);

        Screens.tap(route, 2);
        BusListBrowserView atStop = Screens.openNext(route);
        Screens.waitFor(() -> {
            for (Object element : atStop.arrivalTime) {
                if (!((Element) element).hasFinishedLoading) {
                    return false;
                }
            }
            return true;
        });
        System.out.println();
        System.out.println("Tap the third, the buses at " + ((TextView) atStop.findViewById(R.id.title_text)).getText()
                + " (next, then subsequent and third, in minutes):");
        printRows(atStop.getListView(), R.id.titleLabel, R.id.companyLabel, R.id.nextBusArrivalTimeLabel,
                R.id.subsequentBusArrivalTimeLabel);
        arrivals.stop();
    }

    static void printRows(ListView list, int... labelIds) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            StringBuilder line = new StringBuilder("  ");
            for (int id : labelIds) {
                line.append(String.format("%-22s", ((TextView) row.findViewById(id)).getText()));
            }
            System.out.println(line.toString().replaceAll("\\s+$", ""));
        }
    }
}
