/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/** Pins that share one marker; onTap(i) runs when pin i is tapped. */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private List<Item> items = new ArrayList<Item>();

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    /** Sets the marker's bounds so that its bottom centre sits on the pin's point. */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(-width / 2, -height, width - width / 2, 0);
        return marker;
    }

    /** Reads every item from createItem, as the overlay must do after its items change. */
    protected final void populate() {
        List<Item> populated = new ArrayList<Item>();
        for (int i = 0; i < size(); i++) {
            populated.add(createItem(i));
        }
        items = populated;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected boolean onTap(int index) {
        return false;
    }
}
