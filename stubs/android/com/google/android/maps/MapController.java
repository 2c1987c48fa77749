/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.center = point;
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        // Kept exact; the real map rounds to a zoom level.
        mapView.latitudeSpan = latSpanE6;
        mapView.longitudeSpan = lonSpanE6;
    }
}
