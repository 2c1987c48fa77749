/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
