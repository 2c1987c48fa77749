/*
 * Drives SGBuses under Robolectric from its home activity through each tab and prints what every
 * screen shows, with arrivals answered by a local server and the database update checked against a
 * local release server. The bus screens form one chain: after each Screens.tap, Screens.openNext
 * builds the activity that the tap started, so buses lead to directions, then a route, then the
 * buses at one stop. A simulated GPS fix is then given to the location service that SGBuses
 * started, before the Nearby tab and its map are built. Last, the pending update job is run
 * against a copy of the installed database.
 */
package com.torrorio.sgbuses;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.location.Location;
import android.location.LocationManager;

import com.torrorio.sgbuses.stubs.ArrivalTimeServer;
import com.torrorio.sgbuses.stubs.ReleaseServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Clock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowLocationManager;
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
        // Set before the home activity is built, so arrival lookups made by Element go to the
        // loopback server.
        Element.arrivalTimeServiceURL = arrivals.baseURL();
        System.out.println("Arrival-time stand-in: " + arrivals.baseURL());

        SGBuses home = Robolectric.buildActivity(SGBuses.class).setup().get();

        ShadowTabHost tabs = shadowOf(home.getTabHost());
        StringBuilder labels = new StringBuilder("Tabs:");
        // Tags are printed in this chosen order; tab1 and tab4 are opened below as the Buses and
        // Nearby screens.
        for (String tag : new String[] { "tab0", "tab4", "tab1", "tab3" }) {
            labels.append(" [").append(shadowOf(tabs.getSpecByTag(tag)).getIndicatorLabel()).append("]");
        }
        System.out.println(labels);

        // If setup showed no dialog, getLatestDialog gives null and the calls below fail.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getTitle());
        System.out.println(shadowOf(dialog).getMessage().toString().trim());
        dialog.dismiss();

        TabHost.TabSpec busesTab = tabs.getSpecByTag("tab1");
        // The tab's content intent is used to build its activity on its own, apart from the
        // TabHost.
        BusListBrowserView buses = Robolectric.buildActivity(BusListBrowserView.class,
                shadowOf(busesTab).getContentAsIntent()).setup().get();
        System.out.println();
        System.out.println("Buses tab: " + ((TextView) buses.findViewById(R.id.title_text)).getText());
        printRows(buses.getListView(), R.id.titleLabel, R.id.companyLabel);

        // Index 1 is the second row; openNext then returns the activity that this tap started.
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
        // Arrival rows load in the background; waiting until every Element reports
        // hasFinishedLoading keeps the printed times filled in, and an empty list passes at once.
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

        // The location fix: GPS reports a position by Orchard Stn to the service that SGBuses started.
        ShadowLocationManager location = shadowOf((LocationManager) home.getSystemService(LocationManager.class));
        location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // getNextStartedService takes the intent SGBuses itself started, so the service runs as
        // the app asked, with start id 1.
        Robolectric.buildService(LocationFixerService.class, shadowOf(home).getNextStartedService()).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(1.3045);
        fix.setLongitude(103.8325);
        location.simulateLocation(fix);
        NearbyViewController nearby = Robolectric.buildActivity(NearbyViewController.class,
                shadowOf(tabs.getSpecByTag("tab4")).getContentAsIntent()).setup().get();
        System.out.println();
        System.out.println("Nearby tab, with a fix at " + Global.latitude + "," + Global.longitude + ":");
        printRows(nearby.getListView(), R.id.titleLabel, R.id.descriptionLabel, R.id.realStopIdLabel, R.id.distanceLabel);

        // A null view goes straight to the map handler, whose started activity openNext then
        // returns.
        nearby.onMapClick(null);
        MapViewController map = Screens.openNext(nearby);
        // 360000000 is MapView's starting span, so a smaller span shows that zoomToSpan has run;
        // the overlay must also be in place.
        Screens.waitFor(() -> map.mapOverlays.contains(map.busStopOverlay) && map.mapView.getLatitudeSpan() < 360000000);
        System.out.println();
        // E6 values divided by 1e6 give degrees, so a centre latitude of 1304500 prints as 1.3045.
        System.out.println("Map button: " + map.busStopOverlay.size() + " blue pins, centre "
                + map.mapView.getMapCenter().getLatitudeE6() / 1e6 + "," + map.mapView.getMapCenter().getLongitudeE6() / 1e6
                + ", span " + map.mapView.getLatitudeSpan() / 1e6 + " x " + map.mapView.getLongitudeSpan() / 1e6 + " degrees");
        map.busStopOverlay.onTap(0);
        // The balloon counts as shown once it has a parent view.
        Screens.waitFor(() -> map.mapBaloon.getParent() != null);
        System.out.println("Tap the first pin, the balloon:");
        for (int id : new int[] { R.id.stop_name_label, R.id.road_name_label, R.id.real_stop_id_label, R.id.services_label }) {
            System.out.println("  " + ((TextView) map.mapBaloon.findViewById(id)).getText());
        }

        // The database update that SGBuses scheduled, against a release of the installed database.
        JobInfo update = shadowOf(home.getSystemService(JobScheduler.class)).getPendingJob(DBUpdaterService.jobID);
        // The release server serves this temporary copy rather than the app's own database file.
        Path served = Files.createTempFile("busguides", ".db");
        Files.copy(home.getDatabasePath("busguides.db").toPath(), served, StandardCopyOption.REPLACE_EXISTING);
        ReleaseServer release = new ReleaseServer(served, "v10.09.06");
        DBUpdaterService updater = Robolectric.buildService(DBUpdaterService.class).create().get();
        // Set before onStartJob so the job's release lookup reaches the local server.
        updater.latestGitHubReleaseURL = release.latestReleaseURL();
        // Null job parameters are passed; completion is read from the shadow's finished flag
        // instead of the return value.
        updater.onStartJob(null);
        ShadowJobService job = shadowOf(updater);
        Screens.waitFor(job::getIsJobFinished);
        System.out.println();
        System.out.println("Database update (" + update.getService().getShortClassName() + ", any network) against release v10.09.06:");
        System.out.println("  requests " + release.requests() + ", retry " + job.getIsRescheduleNeeded()
                + ", DB_VERSION now " + home.getSharedPreferences("PREFS_PRIVATE", 0).getString("DB_VERSION", ""));
        release.stop();
        Files.delete(served);
    }

    /**
     * Builds each row through the adapter with no recycled view, so every row is printed even
     * though the ListView never laid it out. Each label is padded to 22 characters and trailing
     * blanks are trimmed, so labels "A" and "B" print as two spaces, "A", 21 spaces, then "B".
     */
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
