/*
 * Checks the ad layout and the interstitial timing on the bus list screen. openBusList launches
 * SGBuses first so the database is installed, then builds BusListBrowserView with the "browse"
 * page extra, the same extra the Buses tab passes. One test checks that when the native ad slot
 * collapses to zero height, a banner AdView is added and laid out below the list. The other test
 * back-dates the stored interstitial timestamp in PREFS_PRIVATE around a ten-minute limit.
 */
package com.torrorio.sgbuses;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GenericViewControllerAdsTest {
    private BusListBrowserView openBusList() {
        Intent intent = new Intent().putExtra("page", "browse");
        Screens.launch();
        return Robolectric.buildActivity(BusListBrowserView.class, intent).setup().get();
    }

    @Test
    public void failedNativeAdFallsBackToTheBanner() {
        BusListBrowserView screen = openBusList();
        shadowOf(Looper.getMainLooper()).idle();

        // The native ad slot has been collapsed to height 0.
        assertEquals(0, screen.findViewById(R.id.adview).getLayoutParams().height);
        FrameLayout banner = screen.findViewById(R.id.banner_adview_container);
        assertEquals(1, banner.getChildCount());
        assertTrue(banner.getChildAt(0) instanceof AdView);

        // Laid out in its window, the banner is 50 dp high and the list above it shows rows.
        shadowOf(Looper.getMainLooper()).idle();
        float density = screen.getResources().getDisplayMetrics().density;
        // A standard banner is 50 dp; at a density of 1.5, for example, that is 75 px.
        assertEquals(Math.round(50 * density), banner.getChildAt(0).getHeight());
        ListView list = screen.getListView();
        // The list must end at or above the banner's top edge, so the banner covers no rows.
        assertTrue(list.getBottom() <= banner.getTop());
        assertEquals("NR1", ((TextView) list.getChildAt(0).findViewById(R.id.titleLabel)).getText().toString());
    }

    @Test
    public void interstitialIsRequestedAtMostOnceInTenMinutes() {
        BusListBrowserView screen = openBusList();
        SharedPreferences prefs = screen.getSharedPreferences("PREFS_PRIVATE", 0);
        long first = prefs.getLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", 0);
        // Opening the screen alone must already have requested one interstitial and stored when it
        // did so.
        assertTrue(first > 0);

        long nineMinutesAgo = System.currentTimeMillis() - 9 * 60 * 1000;
        // commit() writes the value synchronously, so it is in place before
        // requestInterstitialAdIfEnabled reads it.
        prefs.edit().putLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", nineMinutesAgo).commit();
        screen.requestInterstitialAdIfEnabled();
        // Nine minutes is inside the ten-minute limit, so no request is made and the timestamp is
        // left unchanged.
        assertEquals(nineMinutesAgo, prefs.getLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", 0));

        long elevenMinutesAgo = System.currentTimeMillis() - 11 * 60 * 1000;
        prefs.edit().putLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", elevenMinutesAgo).commit();
        screen.requestInterstitialAdIfEnabled();
        // Eleven minutes is past the limit, so a request is made and the timestamp moves forward
        // to the current time.
        assertTrue(prefs.getLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", 0) > elevenMinutesAgo);
    }
}
