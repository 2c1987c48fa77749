package com.torrorio.sgbuses;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * Answers com.torrorio.sgbuses.BUS_DIRECTIONS: lists the directions of the bus named by the
 * "bus_number" query parameter as "start stop to end stop"; a row opens that direction's route.
 */
public class DirectionListBrowserView extends GenericViewController {
	String bus_number;
	List directionsList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic);

		// Only the first bus_number value is used; an intent with no data, or with no such
		// parameter, throws here.
		bus_number = getIntent().getData().getQueryParameters("bus_number").get(0);
		((TextView) findViewById(R.id.title_text)).setText(bus_number);

		BusGuideDB busguideDB = new BusGuideDB(this);
		busguideDB.open();
		directionsList = busguideDB.getDirectionsList(bus_number);
		busguideDB.close();

		for (int i = 0; i < directionsList.size(); i++) {
			Map direction = (Map) directionsList.get(i);
			// The label is written into the database row maps themselves, and the adapter reads it
			// back under "label"; for example ORCHARD BLVD STN and SOMERSET STN give "Orchard Blvd
			// Stn to Somerset Stn".
			direction.put("label", Global.capitalizeFirstLetters((String) direction.get("start_stop_name"))
					+ " to " + Global.capitalizeFirstLetters((String) direction.get("stop_stop_name")));
		}

		setListAdapter(new SimpleAdapter(this, directionsList, R.layout.roadlisting_cellitem,
				new String[] { "label" }, new int[] { R.id.titleLabel }));

		requestInterstitialAdIfEnabled();
	}

	@Override
	public void onStart() {
		super.onStart();
		refreshAd();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Map direction = (Map) directionsList.get(position);
		Uri uri = Uri.parse("sgbuses://?bus_number=" + bus_number + "&direction=" + direction.get("direction"));
		Intent intent = new Intent(this, FareStageListBrowserView.class);
		intent.setData(uri);
		startActivity(intent);
	}
}
