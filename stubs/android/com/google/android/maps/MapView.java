/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the centre and span its MapController sets, its overlays and its child views; no tiles
 * are drawn.
 */
public class MapView extends ViewGroup {
    GeoPoint center = new GeoPoint(0, 0);
    int latitudeSpan = 360000000;
    int longitudeSpan = 360000000;
    private final MapController controller = new MapController(this);
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private ZoomControls zoomControls;

    /**
     * The API key is ignored here, while Maps v1 needs a valid key to load its map tiles.
     */
    public MapView(Context context, String apiKey) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getLatitudeSpan() {
        return latitudeSpan;
    }

    public int getLongitudeSpan() {
        return longitudeSpan;
    }

    /** Zoom buttons that halve or double the span. */
    public View getZoomControls() {
        if (zoomControls == null) {
            zoomControls = new ZoomControls(getContext());
            zoomControls.setOnZoomInClickListener(new OnClickListener() {
                public void onClick(View v) {
                    controller.zoomToSpan(latitudeSpan / 2, longitudeSpan / 2);
                }
            });
            zoomControls.setOnZoomOutClickListener(new OnClickListener() {
                public void onClick(View v) {
                    controller.zoomToSpan(latitudeSpan * 2, longitudeSpan * 2);
                }
            });
        }
        return zoomControls;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** Children with a point are placed by their alignment around where the point projects. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int x = 0;
            int y = 0;
            if (child.getLayoutParams() instanceof LayoutParams) {
                LayoutParams params = (LayoutParams) child.getLayoutParams();
                if (params.point != null) {
                    // Points are placed by a straight linear scaling from the centre, whereas Maps
                    // v1 uses a Mercator projection. For example, a point 10000 east of the centre
                    // with a longitude span of 100000 on a 500 px wide view lands at
                    // 10000/100000*500 + 250 = 300 px.
                    x = (int) ((params.point.getLongitudeE6() - center.getLongitudeE6()) / (double) longitudeSpan * (r - l)) + (r - l) / 2;
                    y = (int) ((center.getLatitudeE6() - params.point.getLatitudeE6()) / (double) latitudeSpan * (b - t)) + (b - t) / 2;
                    if ((params.alignment & LayoutParams.CENTER_HORIZONTAL) != 0) {
                        x -= child.getMeasuredWidth() / 2;
                    }
                    if ((params.alignment & LayoutParams.BOTTOM) != 0) {
                        y -= child.getMeasuredHeight();
                    }
                }
            }
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
        }
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public static final int BOTTOM = 80;
        public static final int CENTER_HORIZONTAL = 1;

        public GeoPoint point;
        public int alignment;

        public LayoutParams(int width, int height, GeoPoint point, int alignment) {
            super(width, height);
            this.point = point;
            this.alignment = alignment;
        }
    }
}
