package com.torrorio.sgbuses;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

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
    public void start() {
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
