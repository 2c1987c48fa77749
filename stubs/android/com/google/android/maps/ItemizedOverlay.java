/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/** Pins that share one marker; onTap(i) runs when pin i is tapped. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    /**
     * Marker ignored here; the real overlay draws it per pin.
     */
    public ItemizedOverlay(Drawable defaultMarker) {
    }

    /** Sets the marker's bounds so that its bottom centre sits on the pin's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    /** Reads every item from createItem, as the overlay must do after its items change; no pins are drawn. */
    protected final void populate() {
        for (int i = 0; i < size(); i++) {
            createItem(i);
        }
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }
}
