/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad is ever served. */
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    /** Every load reports a failed load to its callback. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, InterstitialAdLoadCallback callback) {
        // Fails synchronously; the real load answers later.
        callback.onAdFailedToLoad(LoadAdError.noFill());
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
