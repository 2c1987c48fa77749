/*
 * Checks the background job that refreshes the bus database. Each test builds a changed copy of
 * the installed database, serves it through a ReleaseServer under a chosen release tag and runs
 * DBUpdaterService's job against that server's latest-release URL. It then inspects the installed
 * database, the DB_VERSION preference and whether the job asked to be rescheduled. The @Before
 * method launches the app, which puts busguides.db in place, and writes the newer copy to a temp
 * file; @After stops whichever server a test stored in release and deletes that file.
 */
package com.torrorio.sgbuses;

import static com.torrorio.sgbuses.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.database.sqlite.SQLiteDatabase;

import com.android.volley.Request;
import com.android.volley.toolbox.Volley;
import com.torrorio.sgbuses.stubs.ReleaseServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class DBUpdaterServiceTest {
    /**
     * The launched home screen, used as the Context for opening the database and reading
     * preferences.
     */
    SGBuses home;
    /**
     * Temp file holding the changed database that the server offers for download.
     */
    Path newer;
    ReleaseServer release;

    /** A release of the sample database with one more bus and version 100906. */
    @Before
    public void makeANewerDatabase() throws Exception {
        home = Screens.launch();
        newer = Files.createTempFile("busguides", ".db");
        // The copy starts from the database that the launch installed, so the newer file differs
        // only by bus 63, its fare stage row and the version string. REPLACE_EXISTING is needed
        // because createTempFile has already made an empty file at that path.
        Files.copy(home.getDatabasePath("busguides.db").toPath(), newer, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newer.toString(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("INSERT INTO buses VALUES ('63', 0, 'TRUNK')");
        db.execSQL("INSERT INTO fare_stage VALUES ('63', '1', '1001', '1', 0)");
        db.execSQL("UPDATE info SET version = '100906'");
        db.close();
    }

    @After
    public void stopTheStandIn() throws Exception {
        // Tests that never started a server leave release null.
        if (release != null) {
            release.stop();
        }
        Files.deleteIfExists(newer);
    }

    private ShadowJobService runJob(String tag) throws Exception {
        // The tag is what the server reports as the latest release: "v10.09.06" matches the copy's
        // version 100906, and "v10.09.05" matches the installed 100905.
        release = new ReleaseServer(newer, tag);
        return runJobAgainst(release.latestReleaseURL());
    }

    /** The address of a release service that has stopped answering. */
    private String aStoppedReleaseURL() throws Exception {
        ReleaseServer stopped = new ReleaseServer(newer, "v10.09.06");
        // Stopping the server straight after starting it leaves a URL at which nothing answers, so
        // requests to it fail.
        stopped.stop();
        return stopped.latestReleaseURL();
    }

    private ShadowJobService runJobAgainst(String releaseURL) {
        return runJobAgainst(releaseURL, () -> {});
    }

    /** Runs the job, doing duringTheJob once it has read the local version. */
    private ShadowJobService runJobAgainst(String releaseURL, Runnable duringTheJob) {
        // Building through create() gives the service its context before onStartJob is called.
        DBUpdaterService service = Robolectric.buildService(DBUpdaterService.class).create().get();
        // Points the job at the given server instead of the address the service uses by default.
        service.latestGitHubReleaseURL = releaseURL;
        // JobParameters are passed as null; the job must return true, meaning its work carries on
        // after onStartJob returns.
        assertTrue(service.onStartJob(null));
        // Runs before waitFor, so no main-looper work from the job has been processed yet when
        // this step acts.
        duringTheJob.run();
        ShadowJobService job = shadowOf(service);
        // waitFor idles the main looper and sleeps 20 ms per round, for at most 250 rounds, until
        // the shadow reports jobFinished.
        waitFor(job::getIsJobFinished);
        return job;
    }

    private List buses() {
        // Each call opens its own BusGuideDB, so it reads whatever file sits at busguides.db at
        // that moment, including one the job has replaced.
        BusGuideDB db = new BusGuideDB(home);
        db.open();
        List buses = db.getBusList(home);
        db.close();
        return buses;
    }

    private String localVersion() {
        BusGuideDB db = new BusGuideDB(home);
        db.open();
        String version = db.dbVersion();
        db.close();
        return version;
    }

    @Test
    public void theLaunchSchedulesTheUpdateOnAnyNetwork() {
        // Launching SGBuses alone must have scheduled the job under DBUpdaterService.jobID.
        JobInfo job = shadowOf(home.getSystemService(JobScheduler.class)).getPendingJob(DBUpdaterService.jobID);
        assertEquals(DBUpdaterService.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
    }

    @Test
    public void aNewerReleaseReplacesTheDatabase() throws Exception {
        // 10.09.06 is newer than the installed 100905, so the job downloads and installs the copy.
        ShadowJobService job = runJob("v10.09.06");
        assertFalse(job.getIsRescheduleNeeded());
        assertEquals("100906", localVersion());
        assertEquals(6, buses().size());
        // Buses sort by their digits: NR1 (1), 7, 14e (14), 36, 63, 190. That puts the new bus 63
        // at index 4.
        assertEquals("63", ((Map) buses().get(4)).get("bus_number"));
        assertEquals("100906", home.getSharedPreferences("PREFS_PRIVATE", 0).getString("DB_VERSION", ""));
    }

    @Test
    public void theSameVersionDownloadsNothing() throws Exception {
        // The same version as the installed one: the job stops after its first request, so the
        // download path never appears in the request log.
        ShadowJobService job = runJob("v10.09.05");
        assertFalse(job.getIsRescheduleNeeded());
        assertEquals(List.of("/repos/releases/latest"), release.requests());
        assertEquals(5, buses().size());
    }

    @Test
    public void aDownloadThatFailsItsMd5KeepsTheOldDatabaseAndRetries() throws Exception {
        release = new ReleaseServer(newer, "v10.09.06");
        // Makes the server's download fail the md5 check, so the job must keep version 100905 and
        // ask to be rescheduled.
        release.breakDownloads = true;
        ShadowJobService job = runJobAgainst(release.latestReleaseURL());
        assertTrue(job.getIsRescheduleNeeded());
        assertTrue(release.requests().contains("/download/busguides.db"));
        assertEquals("100905", localVersion());
        assertEquals(5, buses().size());
    }

    @Test
    public void aDatabaseThatCannotBeReplacedRetries() throws Exception {
        release = new ReleaseServer(newer, "v10.09.06");
        File live = home.getDatabasePath("busguides.db");
        // Swapping the live file for a directory of the same name means the download cannot be
        // moved into place. The assertTrue fails the test if either the delete or the mkdir step
        // does not succeed.
        ShadowJobService job = runJobAgainst(release.latestReleaseURL(), () -> assertTrue(live.delete() && live.mkdir()));
        assertTrue(release.requests().contains("/download/busguides.db"));
        assertTrue(job.getIsRescheduleNeeded());
        // The stored version must stay 100905 when the install fails, even though the download
        // itself succeeded.
        assertEquals("100905", home.getSharedPreferences("PREFS_PRIVATE", 0).getString("DB_VERSION", ""));
    }

    @Test
    public void aFailedRequestStillReachesItsListener() throws Exception {
        String url = aStoppedReleaseURL();
        // A one-element array, because the lambda cannot assign to a local variable.
        boolean[] called = { false };
        // The address answers nothing, so this passes only if Utils' request calls the listener on
        // failure as well as on success.
        Volley.newRequestQueue(home).add(Utils.makeJsonObjectRequest_Listener(home, Request.Method.GET, url, json -> called[0] = true));
        waitFor(() -> called[0]);
    }

    @Test
    public void anUnreachableReleaseRetries() throws Exception {
        // An unreachable server counts as a failure to retry, and the local database is left as it
        // was.
        assertTrue(runJobAgainst(aStoppedReleaseURL()).getIsRescheduleNeeded());
        assertEquals("100905", localVersion());
    }
}
