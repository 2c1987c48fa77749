package com.torrorio.sgbuses;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.HashMap;

/**
 * A stop pin: the title is the stop name and the snippet its road; info keeps the stop's
 * database row.
 */
public class BusStopOverlayItem extends OverlayItem {
	/**
	 * Sent as a Serializable extra in the pin-tap broadcast, so every value stored in it must be
	 * serializable too.
	 */
	public HashMap info;

	/** True for the green pins of stops found around the map centre. */
	public boolean isNearby;

	public BusStopOverlayItem(GeoPoint point, String stopName, String roadName) {
		super(point, stopName, roadName);
	}
}
