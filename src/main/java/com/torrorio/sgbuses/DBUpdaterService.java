/*
 * Runs as a scheduled job that keeps the local bus database in step with the latest GitHub
 * release. onStartJob sets up the paths and a Volley queue, then checkAndDownloadNewDatabase reads
 * the local version and fetches the release metadata. Only when the tag differs from the local
 * version does it fetch the expected MD5 from the release's info.json and download the database
 * file to a temporary path through FileDownloader. Each step hands its result to the next through
 * a listener callback, and the last callback either copies the verified file over the live
 * database or ends the job asking for a retry. Because all of this completes asynchronously, the
 * job stays open until a callback calls jobFinished with the stored params.
 */
package com.torrorio.sgbuses;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteException;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class DBUpdaterService extends JobService {
    /**
     * Endpoint returning the newest release; its tag_name is the remote version and its assets
     * list holds the download URLs.
     */
    String latestGitHubReleaseURL =
            "https://api.github.com/repos/example-owner/Singapore-Bus-Services/releases/latest";
    /**
     * The download target is kept apart from the live file so the database in use is only
     * overwritten after the hash check passes.
     */
    String temporaryDBPath;
    String finalDBPath;
    RequestQueue requestQueue;
    /**
     * Kept from onStartJob because the asynchronous callbacks need it to call jobFinished.
     */
    JobParameters params;

    public static final int jobID = 20210631;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.d("DBUpdaterService", "onStartJob");
        this.params = params;
        temporaryDBPath = getDatabasePath("busguides-tmp.db").getPath();
        finalDBPath = getDatabasePath("busguides.db").getPath();
        Toast.makeText(this, "Updating bus db", Toast.LENGTH_SHORT).show();
        // One queue serves both the release request and the later MD5 request.
        requestQueue = Volley.newRequestQueue(getApplicationContext());

        checkAndDownloadNewDatabase();
        // Returning true keeps the job alive after this method returns; every path through the
        // request callbacks, and a SQLiteException on the local version read, calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Log.d("DBUpdaterService", "onStopJob");
        // Returning false tells the scheduler not to reschedule the job when the system stops it
        // early.
        return false;
    }

    /**
     * Reads the local version synchronously and closes the database before any network call, so
     * the callbacks only hold the resulting string.
     */
    private void checkAndDownloadNewDatabase() {
        try {
            BusGuideDB dbAdapter = new BusGuideDB(this);
            dbAdapter.open();
            String localDBVersion = dbAdapter.dbVersion();
            dbAdapter.close();

            OnLatestDBVersionInGitHubReleaseRequestCompletedListener releaseListener = new OnLatestDBVersionInGitHubReleaseRequestCompletedListener() {
                @Override
                public void onRequestCompleted(String tagName, String infoURL, String dbURL) {
                    Log.d("DBUpdaterService", "tagName: " + tagName);
                    try {
                        // Calling equals on a null reference throws NullPointerException rather
                        // than returning true, so a failed lookup reaches the catch block below,
                        // which also retries; a release without either asset leaves its URL empty.
                        if(tagName.equals(null) || infoURL.isEmpty() || dbURL.isEmpty()) {
                            Log.d("DBUpdaterService", "Unable to fetch info and db path");
                            jobFinished(params, true);
                        } else {
                            // Turns a tag into the form compared with the local version, for
                            // example v1.2.3 becomes v123 after removing dots and 123 after
                            // removing every v.
                            String latestDBVersion = tagName.replace(".",
                                    "").replaceAll("v", "");
                            Log.d("DBUpdaterService", "latest version : " + latestDBVersion);
                            Log.d("DBUpdaterService", "local version : " + localDBVersion);

                            // A plain string comparison, so any difference, older or newer,
                            // triggers a download.
                            if(!latestDBVersion.equals(localDBVersion)) {
                                Log.d("DBUpdaterService", "should update local db");
                                OnMD5RequestCompletedListener listener = new OnMD5RequestCompletedListener() {
                                    // expectedMD5Hash is null when info.json could not be fetched
                                    // or lacked db_md5; the download still runs, but the
                                    // comparison below then fails and the job asks for a retry.
                                    public void onRequestCompleted(final String expectedMD5Hash) {
                                        Log.d("DBUpdaterService", "MD5: " + expectedMD5Hash);
                                        FileDownloaderListener downloadListener = new FileDownloaderListener() {
                                            @Override
                                            public void onDownloadCompleted(String downloadedFilePath, String md5Hash) {
                                                // Compares against the lowercase hex digest that
                                                // FileDownloader produces; equals is case sensitive.
                                                if(md5Hash.equals(expectedMD5Hash)) {
                                                    Log.d("DBUpdaterService", "Download file is intact, will replace existing DB");
                                                    boolean replaced = replaceDB(latestDBVersion,
                                                            downloadedFilePath, finalDBPath);
                                                    // false means the job succeeded and should not be
                                                    // retried; true on a failed copy or the mismatch
                                                    // path asks the scheduler to retry later.
                                                    jobFinished(params, !replaced);
                                                } else {
                                                    Log.e("DBUpdaterService", "Downloaded DB is corrupted, has mismatched MD5 hash");
                                                    jobFinished(params, true);
                                                }
                                            }
                                        };
                                        FileDownloader fileDownloader = new FileDownloader();
                                        fileDownloader.listener = downloadListener;
                                        // Runs the transfer off the main thread;
                                        // onDownloadCompleted is delivered after it finishes,
                                        // whether or not the transfer succeeded.
                                        fileDownloader.execute(dbURL, temporaryDBPath);
                                    }
                                };
                                // db_md5 is the key read from the info.json object.
                                JsonObjectRequest md5Request = getMD5(infoURL, "db_md5",
                                        listener);
                                requestQueue.add(md5Request);

                            } else {
                                Log.d("DBUpdaterService", "There are no changes to db");
                                // Nothing to do, so the job ends as a success with no retry.
                                jobFinished(params, false);
                            }
                        }
                    } catch (NullPointerException e) {
                        Log.e("DBUpdaterService", "Unable to fetch info and db path with error: " + e.getLocalizedMessage());
                        jobFinished(params, true);
                    }
                }
            };
            // The release request is built only after the local version is known, since its
            // callback compares against that value.
            JsonObjectRequest releaseRequest = getLatestDBVersionInGithubRelease(releaseListener);
            requestQueue.add(releaseRequest);
        } catch (SQLiteException sqlE) {
            Log.e("DBUpdaterService", "Error fetching local db version: " + sqlE.getLocalizedMessage());
            // The local version could not be read, so no network request is made and the job asks
            // for a retry.
            jobFinished(params, true);
        }

    }

    /**
     * Copies the verified temporary file byte for byte over the live database, then records the
     * new version in shared preferences only after the copy loop completes. Returns false when the
     * copy fails.
     */
    private boolean replaceDB(String latestVersion, String tmpDBPath, String originalDBPath) {
        try {
            // Opening the output stream truncates the live database file before any byte is
            // copied.
            InputStream in =  new FileInputStream(tmpDBPath);
            OutputStream out = new FileOutputStream(originalDBPath);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop.
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            Log.d("DBUpdaterService/Remote", "DB replaced successfully");
            out.close();
            in.close();

            SharedPreferences.Editor editor = getSharedPreferences(
                    "PREFS_PRIVATE", MODE_PRIVATE).edit();
            editor.putString("DB_VERSION", latestVersion);
            // commit writes synchronously, so the new version is stored before the caller calls
            // jobFinished.
            editor.commit();
        } catch(IOException ioe) {
            Log.e("DBUpdaterService/Remote", "failed to replace db: " + ioe.toString());
            return false;
        }
        return true;

    }

    /**
     * Fetches a JSON object and passes the string stored under key to the listener, or null on a
     * network error or when the key is absent.
     */
    private JsonObjectRequest getMD5(String infoURL,
                                     final String key,
                                     final OnMD5RequestCompletedListener listener) {
        return new JsonObjectRequest(Request.Method.GET, infoURL, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            String value = response.getString(key);
                            listener.onRequestCompleted(value);
                        } catch (Exception e) {
                            Log.e("DBUpdaterService", e.toString());
                            e.printStackTrace();
                            listener.onRequestCompleted(null);
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("DBUpdaterService", error.toString());
                listener.onRequestCompleted(null);
            }
        });
    }

    /**
     * Parses the latest release into its tag and the download URLs of the busguides.db and
     * info.json assets; any parse or network error yields three nulls, which the caller treats as
     * a failed lookup.
     */
    private JsonObjectRequest getLatestDBVersionInGithubRelease(final OnLatestDBVersionInGitHubReleaseRequestCompletedListener listener) {
        Log.d("DBUpdaterService", "getLatestDBVersionInGithubRelease");
        return new JsonObjectRequest(Request.Method.GET, latestGitHubReleaseURL, null,
                new Response.Listener<JSONObject>() {
                    public void onResponse(JSONObject response) {
                        try {
                            String tagName = response.getString("tag_name");
                            JSONArray assets = response
                                    .getJSONArray("assets");

                            String dbURL="";
                            String infoURL = "";
                            // When two assets share a name the later one wins; an asset that is
                            // not found leaves its URL empty.
                            for (int i = 0; i < assets.length(); i++) {
                                JSONObject asset = assets
                                        .getJSONObject(i);
                                String name = asset.getString("name");
                                String url = asset
                                        .getString("browser_download_url");
                                if(name.equals("busguides.db")) {
                                    dbURL = url;
                                } else if(name.equals("busguides_flat.db")) {
                                } else if(name.equals("info.json")) {
                                    infoURL = url;
                                }
                            }
                            listener.onRequestCompleted(tagName, infoURL, dbURL);

                        } catch (Exception e) {
                            Log.e("DBUpdaterService", e.toString());
                            e.printStackTrace();
                            listener.onRequestCompleted(null, null, null);
                        }
                    }
                }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                Log.e("DBUpdaterService", error.toString());
                listener.onRequestCompleted(null, null, null);
            }
        });
    }
}
