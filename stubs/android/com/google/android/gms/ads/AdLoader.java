/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;

/** Loads native ads; every load reports a failed load to its AdListener. */
public class AdLoader {
    private final AdListener adListener;

    private AdLoader(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            // Fails at once, inside loadAd; the real SDK answers later.
            adListener.onAdFailedToLoad(LoadAdError.noFill());
        }
    }

    public static class Builder {
        private AdListener adListener;

        public Builder(Context context, String adUnitId) {
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(adListener);
        }
    }
}
