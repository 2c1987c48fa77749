/*
 * Keeps the stop pins of a map overlay in a list and turns a tap on a pin into a broadcast
 * carrying that pin's index, nearby flag, stop name, road name and database row. ItemizedOverlay
 * reads the pins back through createItem and size, so both must agree with the list.
 */
package com.torrorio.sgbuses;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;

import java.util.ArrayList;

/**
 * Stop pins drawn with one marker; a tap on pin i broadcasts com.torrorio.sgbuses.mapPinTapped
 * for MapViewController to show the balloon.
 */
public class BusStopLocationOverlay extends ItemizedOverlay<BusStopOverlayItem> {
	private final Context context;
	private final ArrayList<BusStopOverlayItem> items = new ArrayList<BusStopOverlayItem>();

	public BusStopLocationOverlay(Context context, Drawable marker) {
		// boundCenterBottom puts the bottom centre of the marker on each stop's point, so the pin
		// tip sits on the stop.
		super(boundCenterBottom(marker));
		this.context = context;
	}

	public void addOverlay(BusStopOverlayItem item) {
		items.add(item);
		// populate() makes ItemizedOverlay read the items again through size and createItem, so
		// each pin has to be added through this method to be drawn and tappable.
		populate();
	}

	public BusStopOverlayItem get(int index) {
		return items.get(index);
	}

	@Override
	protected BusStopOverlayItem createItem(int index) {
		return items.get(index);
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	protected boolean onTap(int index) {
		BusStopOverlayItem item = items.get(index);
		Intent intent = new Intent("com.torrorio.sgbuses.mapPinTapped");
		intent.putExtra("index", index);
		intent.putExtra("isNearby", item.isNearby);
		intent.putExtra("stop_name", item.getTitle());
		intent.putExtra("road_name", item.getSnippet());
		intent.putExtra("info", item.info);
		context.sendBroadcast(intent);
		// Returning true marks the tap as handled by this overlay.
		return true;
	}
}
