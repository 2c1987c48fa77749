/* Stand-in for the Google Mobile Ads SDK (not rebuilt here): no ad is ever served. */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** A banner slot that stays empty, as big as its AdSize. */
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

    /** Measures to the AdSize, in dp times the screen's density; nothing before one is set. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (adSize == null) {
            setMeasuredDimension(0, 0);
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density));
    }

    /**
     * Never loads; the real view requests and shows a banner.
     */
    public void loadAd(AdRequest adRequest) {
    }

    public void destroy() {
    }
}
