/*
 * Builds a three-tab bookmarks screen in which each tab hosts another list activity, chosen by the
 * class and extras of its intent. The tabs are the stop list with isSearch false, the bus list
 * with page "bookmark", and the bus and stop pairs screen. Each tab label is a TextView inflated
 * from tab_indicator by buildIndicator.
 */
package com.torrorio.sgbuses;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;
import android.widget.TextView;

/**
 * Bookmarks tab: one tab each for the bookmarked stops, buses, and bus and stop pairs.
 */
public class BookmarksViewController extends GenericTabViewController {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_results);
		((TextView) findViewById(R.id.title_text)).setText("Bookmarks");

		TabHost tabHost = getTabHost();

		// Without isSearch the stop list shows the stop bookmarks with Delete.
		Intent stops = new Intent(this, StopListBrowserViewWithRoad.class);
		// CATEGORY_TAB marks each intent as content to be run inside a tab, not as a screen of its
		// own.
		stops.addCategory(Intent.CATEGORY_TAB);
		stops.putExtra("isSearch", false);
		tabHost.addTab(tabHost.newTabSpec("stops").setIndicator(buildIndicator("Stops")).setContent(stops));

		Intent buses = new Intent(this, BusListBrowserView.class);
		buses.addCategory(Intent.CATEGORY_TAB);
		// The "bookmark" page makes BusListBrowserView list the saved buses, which BookmarksTest
		// reads from the buses tab.
		buses.putExtra("page", "bookmark");
		tabHost.addTab(tabHost.newTabSpec("buses").setIndicator(buildIndicator("Buses")).setContent(buses));

		Intent busAndStops = new Intent(this, BusAndBusStopViewController.class);
		busAndStops.addCategory(Intent.CATEGORY_TAB);
		tabHost.addTab(tabHost.newTabSpec("bus_and_stops").setIndicator(buildIndicator("Bus+Stop")).setContent(busAndStops));
	}

	private TextView buildIndicator(String label) {
		// Passing the tab widget as parent with attachToRoot false gives the label the widget's
		// layout params without adding it, so the TabHost can add it when the spec is added.
		TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator, getTabWidget(), false);
		indicator.setText(label);
		return indicator;
	}
}
