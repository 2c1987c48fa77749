/* Stand-in for Google Maps v1 (a renderer, not rebuilt here): no tiles are drawn. */
package com.google.android.maps;

/** Something drawn over the map. */
public abstract class Overlay {
}
