/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

import android.content.Context;

/** The user's position and compass; this stand-in has no device behind it and only keeps switches. */
public class MyLocationOverlay extends Overlay {
    private boolean myLocationEnabled;
    private boolean compassEnabled;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        myLocationEnabled = true;
        // Always true; the real one may return false.
        return true;
    }

    public void disableMyLocation() {
        myLocationEnabled = false;
    }

    public boolean enableCompass() {
        compassEnabled = true;
        return true;
    }

    public void disableCompass() {
        compassEnabled = false;
    }
}
