/*
 * Base list screen that adds search and home buttons and manages ads. refreshAd requests a native
 * ad into the view with id adview. If it loads, any banner is removed; if it fails, the native
 * view is collapsed to zero height and an adaptive banner is loaded into banner_adview_container
 * instead. requestInterstitialAdIfEnabled applies a local ten-minute cap stored in shared
 * preferences before loading an interstitial, which is shown as soon as it arrives. The banner
 * AdView is the only ad released in onDestroy.
 */
package com.torrorio.sgbuses;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.ads.mediation.inmobi.InMobiAdapter;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

import java.util.Calendar;
import java.util.TimeZone;

public class GenericViewController extends ListActivity {
    /**
     * Resource ids of the ad unit strings, resolved with getString each time a request is built.
     */
    private static final int BANNER_AD_UNIT_ID =
            R.string.ADMOB_BANNER_AD_UNIT_ID;
    private static final int INTERSTITIAL_AD_UNIT_ID =
            R.string.ADMOB_INTERSTITAL_AD_UNIT_ID;
    private static final int NATIVE_AD_UNIT_ID =
            R.string.ADMOB_NATIVE_AD_UNIT_ID;
    // Banner ad
    private FrameLayout adContainerView;
    /**
     * Created only by loadBanner, so it stays null unless the native ad failed to load.
     */
    private AdView adView;
    // Native ad
    private NativeAd nativeAd;
    // Interstitial ad
    private InterstitialAd interstitialAd;

    public void onSearchClick(View v) {
        onSearchRequested();
    }

    public boolean onSearchRequested() {
        // Opens the search UI with no preset query and no app data, limited to this app; returning
        // true marks the request handled.
        startSearch(null, false, null,false);
        return true;
    }

    public void onHomeClick(View view) {
        Intent goBackToMain = new Intent(this, SGBuses.class);
        // CLEAR_TOP returns to an existing SGBuses by finishing the screens above it.
        goBackToMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goBackToMain);
    }

    /**
     * Subclass layouts must contain the adview template inside a RelativeLayout, because its
     * layout params are cast, and banner_adview_container for the fallback, since both are looked
     * up by id.
     */
    public void refreshAd() {
        AdLoader.Builder builder = new AdLoader.Builder(this, getString(NATIVE_AD_UNIT_ID));

        builder.forNativeAd(
                new NativeAd.OnNativeAdLoadedListener() {
                    @Override
                    public void onNativeAdLoaded(NativeAd ad) {
               
                        ColorDrawable background = new ColorDrawable(Color.WHITE);
                        NativeTemplateStyle styles = new
                                NativeTemplateStyle.Builder().withMainBackgroundColor(background).build();

                        TemplateView template = GenericViewController.this.findViewById(R.id.adview);
                        template.setStyles(styles);
                        template.setNativeAd(ad);
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) template.getLayoutParams();
                        // WRAP_CONTENT undoes the zero height set by removeNativeAd so the
                        // template grows to fit the ad.
                        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                        template.setLayoutParams(params);
                    }
                });

        AdLoader adLoader = builder
                .withAdListener(
                        new AdListener() {
                            @Override
                            public void onAdLoaded() {
                                super.onAdLoaded();
                                // native ad replaces any banner
                                if (adContainerView != null) {
                                    removeBanner();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                Log.e("nativead", "failedtoload " + loadAdError.getCode());
                                // show banner
                                GenericViewController.this.removeNativeAd();
                                GenericViewController.this.adContainerView = GenericViewController.this.findViewById(R.id.banner_adview_container);
                                // Posting queues loadBanner on the UI thread behind pending work
                                // such as layout, so getBannerAdSize is more likely to read a
                                // measured width.
                                GenericViewController.this.adContainerView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                loadBanner();
                                            }
                                        });
                            }
                        })
                .build();

        Bundle myArgs = new Bundle();
        // Network extras for the InMobi mediation adapter, sent with the native request.
        myArgs.putString("COUNTRY", "Singapore");myArgs.putString("CITY", "Singapore");myArgs.putString("STATE", "Singapore");myArgs.putString("LOGLEVEL", "LOGLEVEL_DEBUG");
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(InMobiAdapter.class, myArgs).build();
        adLoader.loadAd(adRequest);
    }

    public void removeNativeAd() {
        TemplateView template = GenericViewController.this.findViewById(R.id.adview);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) template.getLayoutParams();
        // A zero height hides the native template without removing it, so a later load can restore
        // it.
        params.height = 0;
        template.setLayoutParams(params);
    }

    @Override
    public void onDestroy() {
        // adView is null when no banner was ever loaded.
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void removeBanner() {
        this.adContainerView.removeAllViews();
    }

    private void loadBanner() {
        // Create a new ad view.
        adView = new AdView(this);
        adView.setAdUnitId(getString(BANNER_AD_UNIT_ID));
        // Clears whatever the container holds so repeated fallbacks don't stack banners.
        adContainerView.removeAllViews();
        adContainerView.addView(adView);

        AdSize adSize = getBannerAdSize();
        adView.setAdSize(adSize);
        Bundle myArgs = new Bundle();
        myArgs.putString("COUNTRY", "Singapore");myArgs.putString("CITY", "Singapore");myArgs.putString("STATE", "Singapore");myArgs.putString("LOGLEVEL", "LOGLEVEL_DEBUG");

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().addNetworkExtrasBundle(InMobiAdapter.class, myArgs).build();
        adView.loadAd(adRequest);
    }

    private AdSize getBannerAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        // Width of the container in pixels, which is zero before layout.
        float adWidthPixels = adContainerView.getWidth();

        // If the ad hasn't been laid out, default to the full screen width.
        if (adWidthPixels == 0) {
            adWidthPixels = outMetrics.widthPixels;
        }

        // Converts pixels to dp as the adaptive size expects, for example 1080 px at density 2.625
        // gives 411 dp.
        int adWidth = (int) (adWidthPixels / density);


        // Returns an anchored adaptive banner size for the current orientation at that width.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }



    public void requestInterstitialAdIfEnabled() {
        Calendar utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Epoch milliseconds; the UTC time zone affects calendar fields, not this value.
        Long now = utcCalendar.getTimeInMillis();
        SharedPreferences prefs = getSharedPreferences(
                "PREFS_PRIVATE", MODE_PRIVATE);
        // 0 is the default when no time has been stored, meaning no interstitial was ever
        // requested.
        Long last = prefs.getLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", 0);
        if(last== 0) {
            Log.d("I-AD", "First request for interstitial ad");
            requestInterstitialAd();
            SharedPreferences.Editor editor = prefs.edit();
            // Stores the request time, not the time an ad was shown, so a failed load still starts
            // the cap.
            editor.putLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", now);
            editor.commit();
        } else {
            Long idealFrequencyInSeconds = (long) (10*60);
            // The stored value is in milliseconds; for example 700000 ms since the last request
            // gives 700 s, which exceeds 600 and sends a request, while 300000 ms gives 300 s and
            // is capped.
            Long timeDifference = (now-last)/1000;
            Log.d("I-AD", "time difference "+ timeDifference );
            Log.d("I-AD", "now "+ now );
            Log.d("I-AD", "last "+ last );
            if( timeDifference > idealFrequencyInSeconds) {
                Log.d("I-AD", "Send request");
                requestInterstitialAd();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("LAST_INTERSTITIAL_AD_SHOWN_TIME", now);
                editor.commit();
            } else {
                Log.d("I-AD", "Local frequency cap: "+ timeDifference);
            }
        }
    }

    private void requestInterstitialAd() {
        // Unlike the native and banner requests, this one carries no InMobi extras.
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(INTERSTITIAL_AD_UNIT_ID), adRequest,
            new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    interstitialAd = ad;
                    Log.i("I-AD", "onAdLoaded");
                    interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Called when fullscreen content is dismissed.
                            Log.d("I-AD", "The ad was dismissed.");
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // Called when fullscreen content failed to show.
                            Log.d("I-AD", "The ad failed to show.");
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Called when fullscreen content is shown.
                            // Make sure to set your reference to null so you don't
                            // show it a second time.
                            interstitialAd = null;
                            Log.d("I-AD", "The ad was shown.");
                        }
                    });
                    // Shown as soon as it loads, so the only control over timing is when
                    // requestInterstitialAdIfEnabled is called.
                    interstitialAd.show(GenericViewController.this);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    Log.i("I-AD", loadAdError.getMessage());
                    // Leaves no ad reference after a failed load.
                    interstitialAd = null;
                }
            });
    }
}
