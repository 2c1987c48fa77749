/*
 * Sets up the app's main tabbed screen. onCreate first makes sure the database exists. If the
 * "DB_VERSION" preference does not match the expected string, it copies the bundled asset over the
 * database file and records the string. It then adds the Bookmarks, Nearby, Buses and Roads tabs,
 * shows the change list once for each changelog string, and schedules DBUpdaterService to run once
 * any network is available. LocationFixerService runs only between onResume and onPause. Every
 * step reads and writes the same "PREFS_PRIVATE" preferences file.
 */
package com.torrorio.sgbuses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SGBuses extends TabActivity
{
    /**
     * Passed to showDialog and matched in onCreateDialog.
     */
    private final int DIALOG_UPGRADE_WARNING = 100;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Copy database
        
        // dummy to create database
        BusGuideDB busguideDB = new BusGuideDB(this);
        // Opening and closing once before the copy makes the database through BusGuideDB, and the
        // copy below then overwrites that file.
        busguideDB.open();
        busguideDB.close();
        
        SharedPreferences mPrefs = getSharedPreferences("PREFS_PRIVATE", 0);
        // The empty default never equals the expected string, so a first run always copies the
        // asset.
        String dbVersion = mPrefs.getString("DB_VERSION", "");
        
        if (dbVersion.equals("100905") == false)
        {
            try
            {
                InputStream myInput = getAssets().open("busguides.db.mp3");
                
                // Overwrites the database created above with the bundled asset, at the path the
                // helper opens.
                OutputStream myOutput = new FileOutputStream(getDatabasePath("busguides.db"));
    
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream; the loop stops on any count that is not
                // positive.
                while ( (length = myInput.read(buffer)) > 0) 
                {
                    myOutput.write(buffer, 0, length);
                }
                Log.d("copy database", "successful");
                
                myOutput.close();
                myInput.close();
                
                SharedPreferences.Editor prefEditor = mPrefs.edit();
                prefEditor.putString("DB_VERSION", "100905");
                // The version is written only after the whole copy has succeeded. If an
                // IOException occurs it stays unchanged, so the next launch tries the copy again.
                prefEditor.commit();
            }
            catch (IOException e)
            {
                Log.d("copy database", "failed: " + e.toString());
            }
        }

        // Setup tabs
        TabHost tabHost = getTabHost();
        
        // Tabs appear in the order they are added: Bookmarks, Nearby, Buses, Roads. The tag
        // strings are only names and do not follow that order.
        tabHost.addTab(tabHost.newTabSpec("tab0").setIndicator("Bookmarks", getResources().getDrawable(R.drawable.bookmarks_icon)).setContent(new Intent(this, BookmarksViewController.class)));
        tabHost.addTab(tabHost.newTabSpec("tab4").setIndicator("Nearby", getResources().getDrawable(R.drawable.nearby_icon)).setContent(new Intent(this, NearbyViewController.class)));
        
        Intent busBrowserIntent = new Intent(this, BusListBrowserView.class);
        // Tells BusListBrowserView it is shown as the browse page.
        busBrowserIntent.putExtra("page", "browse");
        
        tabHost.addTab(tabHost.newTabSpec("tab1").setIndicator("Buses", getResources().getDrawable(R.drawable.bus_icon)).setContent(busBrowserIntent));
        tabHost.addTab(tabHost.newTabSpec("tab3").setIndicator("Roads", getResources().getDrawable(R.drawable.road_icon)).setContent(new Intent(this, RoadListBrowserView.class)));

        // Show changelog dialog once per version
        String currentChangelog = "1.3.1";
        // Holds the changelog string last shown. The dialog appears when it differs from
        // currentChangelog, and the new value is saved at once, so the dialog shows only once even
        // if it is dismissed without OK.
        String currentDismissed = mPrefs.getString("DIALOG_UPGRADE_WARNING", "");

        if (currentDismissed.equals(currentChangelog) == false)
        {
            showDialog(DIALOG_UPGRADE_WARNING);
            
            SharedPreferences.Editor prefEditor = mPrefs.edit();
            prefEditor.putString("DIALOG_UPGRADE_WARNING", currentChangelog);
            prefEditor.commit();
        }
        
        // Look for a newer bus database once a network is available.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        // Scheduling with the fixed DBUpdaterService.jobID replaces any pending job with the same
        // id instead of adding another.
        jobScheduler.schedule(new JobInfo.Builder(DBUpdaterService.jobID, new ComponentName(this, DBUpdaterService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).build());
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onStart() 
    {
        super.onStart();
        
        SharedPreferences mPrefs = getSharedPreferences("PREFS_PRIVATE", 0);
        
        // Sets the flag to true on the first start; it is not read anywhere else on this screen.
        if (mPrefs.getBoolean("CarrierInfo_UniqueDownload", false) == false)
        {
            SharedPreferences.Editor prefEditor = mPrefs.edit();
            prefEditor.putBoolean("CarrierInfo_UniqueDownload", true);
            prefEditor.commit();
        }
        
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // start location again each time the screen comes back, as onPause stops it
        startService(new Intent(this, LocationFixerService.class));
    }

    @Override
    public void onPause()
    {
        // stop location
        stopService(new Intent(this, LocationFixerService.class));
        super.onPause();
    }

    @Override
    public void onStop() 
    {
        super.onStop();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        // Any id other than DIALOG_UPGRADE_WARNING returns null.
        Dialog dialog = null;
        
        switch (id)
        {
             case DIALOG_UPGRADE_WARNING:
             {
                 String versionDescription = "\n\nVersion 1.3.1\n";
                 versionDescription = versionDescription + "- fixed: issues with bus stops not showing, arrival time not loading, or wrong order\n";
                 versionDescription = versionDescription + "- update: option to install to SD Card for OS 2.2 users\n";
                 
                 versionDescription = versionDescription + "\n\nVersion 1.3\n";
                 versionDescription = versionDescription + "- added: quick action popup to refresh arrival time and bookmark\n";

                 versionDescription = versionDescription + "\n\nVersion 1.2.1\n";
                 versionDescription = versionDescription + "- added: tap clock icon to refresh arrival time in bus stop page\n";
                 versionDescription = versionDescription + "- fixed: 2nd bus stop not loading arrival time properly\n";
                 versionDescription = versionDescription + "- added: higher-res icons\n";
                 
                 versionDescription = versionDescription + "\n\nVersion 1.2\n";
                 versionDescription = versionDescription + "- added: SMRT bus arrival time at more than 200 bus stops\n";
                 versionDescription = versionDescription + "- fixed: some or all buses not showing up at some bus stops\n";
                 
                 versionDescription = versionDescription + "\n\nVersion 1.1\n";
                 versionDescription = versionDescription + "- added: nearby bust stops\n";
                 versionDescription = versionDescription + "- fixed: bookmarked bus stops load wrong location\n";
                 versionDescription = versionDescription + "- fixed: text labels look too small in high resolution phones\n";
                 
                 dialog = new AlertDialog.Builder(SGBuses.this)
                                 .setTitle("Changes")
                                 .setMessage(versionDescription)
                                 .setPositiveButton("OK", new DialogInterface.OnClickListener()
                                 {
                                                // Empty handler; pressing OK only dismisses the
                                                // dialog.
                                                public void onClick(DialogInterface dialog, int which)
                                                {}
                                  } 
                                 )
                                 .create();
                
                 break;
             }
        }
        return dialog;
    }
}
