/* Stand-in for the Google Mobile Ads native templates (not rebuilt here): an empty frame. */
package com.google.android.ads.nativetemplates;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.ads.nativead.NativeAd;

public class TemplateView extends FrameLayout {
    public TemplateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStyles(NativeTemplateStyle styles) {
        setBackground(styles.getMainBackgroundColor());
    }

    /**
     * Ignores the ad; the real template fills its views with it.
     */
    public void setNativeAd(NativeAd nativeAd) {
    }
}
