/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner slot that stays empty. */
public class AdView extends View {
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
