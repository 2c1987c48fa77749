/*
 * A map screen that shows the bus stops named in the launching intent as blue pins, and adds
 * nearby stops as green pins when panning stops while the map is zoomed in. onCreate builds the
 * map, its overlays and the balloon view, then runs drawPins on a worker thread; drawPins reads
 * stop locations from BusGuideDB and posts overlay and camera changes back to the UI thread.
 * Broadcast receivers registered in onResume and removed in onPause handle pin taps and map
 * motion. allAnnotationIDs lists the stop IDs already seen, so nearby loads skip them, and
 * isLoadingNearby lets only one nearby load run at a time. A pin tap fills the balloon, places it
 * at the pin, and its info button opens that stop's bus list.
 */
package com.torrorio.sgbuses;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapViewController extends MapActivity {
	ProgressDialog progressDialog;
	ArrayList pois; //bus stops retrieved from the database
	Drawable customPin;
	Drawable customPinNearby;
	BusStopLocationOverlay busStopOverlay;
	BusStopLocationOverlay nearbyOverlay;
	MyLocationOverlay myLocationOverlay;
	List<Overlay> mapOverlays;
	/**
	 * Index into nearbyOverlay when clicked_nearby is true, otherwise into busStopOverlay.
	 */
	int clicked_pin_index;
	boolean clicked_nearby = false;
	LocationManager locMgr;
	Context context;
	TextView nameLabel;
	TextView descLabel;
	RelativeLayout infoViewBackground;
	ImageButton infoButton;
	String clickedJsonText;
	Geocoder geocoder;
	String fullAddress;
	List<Address> lAdd;
	/**
	 * Written by the nearby-load worker thread and read by insertNearby on the UI thread.
	 */
	List nearbyStops;
	String nearbyListingURL;
	/**
	 * Stop IDs from drawPins and from each nearby load, including stops whose coordinates were
	 * zero and got no pin.
	 */
	List allAnnotationIDs;

	ExtendedMapView mapView;
	MapController mapController;
	ZoomControls myZoom;
	LinearLayout mZoomLayout;

	MapBaloon mapBaloon;
	
	final String ACTIVITY_TAG = "MapView";

	IntentFilter onPinTapFilter;
	OnPinTapReceiver onPinTapReceiver;

	IntentFilter motionStoppedEventFilter;
	MotionStoppedEventReceiver motionStoppedEventReceiver;
	
	IntentFilter motionStartedEventFilter;
	MotionStartedEventReceiver motionStartedEventReceiver;
	
	/**
	 * Set in MotionStoppedEventReceiver and cleared at the end of insertNearby or on the load's
	 * failure path.
	 */
	boolean isLoadingNearby;

	public Runnable hideProgressDialog = new Runnable() {
		public void run() {
			progressDialog.hide();
		}
	};

	/**
	 * Posted to the UI thread after a nearby load, and adds green pins only for stops whose IDs
	 * are not yet in allAnnotationIDs.
	 */
	public Runnable insertNearby = new Runnable() {
		public void run() {
			try {
				boolean hasPins = false;
				
				boolean dup;
				for (int i=0; i<nearbyStops.size(); i++) {
					HashMap loc = (HashMap)nearbyStops.get(i);
					double latitude = Double.parseDouble((String) loc.get("latitude"));
					double longitude = Double.parseDouble((String) loc.get("longitude"));

					String StopID = (String) loc.get("real_stop_id");
					dup = true;
					// The ID is recorded even when its coordinates turn out to be zero, so later
					// loads skip that stop too.
					if (allAnnotationIDs.indexOf(StopID) == -1) {
						dup = false;
						allAnnotationIDs.add(StopID);
					}

					// Degrees become microdegrees, truncated by intValue: 1.3521 gives 1352100.
					int latE6 = new Double(latitude*1000000).intValue();
					int lngE6 = new Double(longitude*1000000).intValue();
					// A zero coordinate is treated as missing and gets no pin.
					if (latE6 != 0 && lngE6 != 0 && !dup) {
						GeoPoint point = new GeoPoint(latE6, lngE6);
						BusStopOverlayItem item = new BusStopOverlayItem(point, (String)loc.get("stop_name"), (String)loc.get("road_name"));
						item.info = loc;
						item.isNearby = true;
						nearbyOverlay.addOverlay(item);
						hasPins = true;
					}
				}

				if (hasPins && !mapOverlays.contains(nearbyOverlay)) {
					// The overlay object is added to mapOverlays once; later loads add pins to it.
					mapOverlays.add(nearbyOverlay);
				}
			} catch (Exception e) {
			}

			// Runs even when a row fails to parse, so the spinner stops and the next load is
			// allowed.
			setProgressBarIndeterminateVisibility(false);
			isLoadingNearby = false;
		}
	};

	/**
	 * Body of the worker thread started by MotionStoppedEventReceiver.
	 */
	private Runnable LoadNearbyListing = new Runnable()
	{
		public void run()
		{
			loadNearbyListingNow();
		}
	};

	/** Called on new creation (launching)
	 of the activity. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; it enables the title-bar spinner toggled by
		// setProgressBarIndeterminateVisibility.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.mapview);
		TextView title = (TextView)findViewById(R.id.title_text);
		title.setText("Map");
		context = this;

		// Created before the worker thread starts, because drawPins adds to it.
		allAnnotationIDs = new ArrayList();

		infoViewBackground = (RelativeLayout) findViewById(R.id.infoView);
		nameLabel = (TextView) findViewById(R.id.nameLabel);
		descLabel = (TextView) findViewById(R.id.descLabel);

		infoViewBackground.setVisibility(View.INVISIBLE);

		infoButton = (ImageButton) findViewById(R.id.map_info_button); 

		pois = new ArrayList();

		mapView = (ExtendedMapView) findViewById(R.id.mapview);
		mapController = mapView.getController();

		myZoom = (ZoomControls) mapView.getZoomControls();

		mZoomLayout = (LinearLayout) findViewById(R.id.zoomview);
		// Moves the map's own zoom controls into the zoomview container from the layout.
		mZoomLayout.addView(myZoom);

		myLocationOverlay = new MyLocationOverlay(this, mapView);
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		mapView.getOverlays().add(myLocationOverlay);
		
		//load layout
		LayoutInflater bLayout = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		// Inflated with no parent, so the layout's root must be a MapBaloon for this cast to
		// succeed.
		mapBaloon = (MapBaloon) bLayout.inflate(R.layout.baloon_layout, null);
		//apply layout parameters
		RelativeLayout.LayoutParams bParams = new RelativeLayout.LayoutParams(200, 100);
		bParams.addRule(RelativeLayout.CENTER_VERTICAL);
		bParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// These parameters are replaced by MapView.LayoutParams when a pin tap adds the balloon to
		// the map.
		mapBaloon.setLayoutParams(bParams);
		//hide the info view whenever the map is touched
		mapView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				infoViewBackground.setVisibility(View.INVISIBLE);
				// Returning false leaves the touch to the map, so panning and zooming still work.
				return false;
			}
		});

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);

		myLocationOverlay.enableMyLocation();
		mapView.getOverlays().add(myLocationOverlay);
		// The map's live overlay list; adding to it shows an overlay on the map.
		mapOverlays = mapView.getOverlays();
		customPin = getResources().getDrawable(R.drawable.bus_stop_pin_blue);
		customPinNearby = getResources().getDrawable(R.drawable.bus_stop_pin_green);
		busStopOverlay = new BusStopLocationOverlay(this, customPin);
		customPinNearby = getResources().getDrawable(R.drawable.bus_stop_pin_green);
		nearbyOverlay = new BusStopLocationOverlay(this, customPinNearby);

		// drawPins hides the dialog when it finishes, pins or not.
		progressDialog.show();
		DrawPinsInThread dpt = new DrawPinsInThread();
		Thread calcThread = new Thread(dpt);
		calcThread.start();
	}

	public void onHomeClick(View view) {
		Intent intent = new Intent(this, SGBuses.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Runs on the worker thread and expects the intent to carry a "data" HashMap whose "pois"
	 * entry lists real_stop_ids.
	 */
	public void drawPins() {
		Bundle extras = getIntent().getExtras();
		HashMap data = (HashMap)extras.get("data");
		List busList = (List)data.get("pois"); //list of real_stop_ids
		BusGuideDB db = new BusGuideDB(this);
		db.open();
		this.pois = db.getLocationInfoForRealStopIds(busList);
		db.close();

		//include the user's location in the bounds when it is available
		int latMin = 1000000000;
		// Sentinel bounds: the first positive coordinate seen replaces both the min and the max.
		int latMax = 0;
		int lngMin = 1000000000;
		int lngMax = 0;
		if (Global.locAvailable) {
			// The user's position in microdegrees, the same unit as the pins.
			int userLat = (int) (Global.latitude * 1E06);
			int userLng = (int) (Global.longitude * 1E06);
			latMin = Math.min(latMin, userLat);
			latMax = Math.max(latMax, userLat);
			lngMin = Math.min(lngMin, userLng);
			lngMax = Math.max(lngMax, userLng);
		}

		boolean hasPins = false;
		try {
			for (int i=0; i<pois.size(); i++) {
				HashMap loc = (HashMap)pois.get(i);
				double latitude = Double.parseDouble((String) loc.get("latitude"));
				double longitude = Double.parseDouble((String) loc.get("longitude"));
				String StopID = (String) loc.get("real_stop_id");
				int latE6 = new Double(latitude*1000000).intValue();
				int lngE6 = new Double(longitude*1000000).intValue();
				// Recorded before the zero check, so nearby loads never re-pin these stops.
				allAnnotationIDs.add(StopID);
				if (latE6 != 0 && lngE6 != 0) {
					GeoPoint point = new GeoPoint(latE6, lngE6);
					BusStopOverlayItem item = new BusStopOverlayItem(point, (String)loc.get("stop_name"), (String)loc.get("road_name"));
					item.info = loc;
					busStopOverlay.addOverlay(item);
					
					if(latMin > latE6) {
						latMin = latE6;
					}
					if(latMax < latE6) {
						latMax = latE6;
					}
					if(lngMin > lngE6) {
						lngMin = lngE6;
					}
					if(lngMax < lngE6) {
						lngMax = lngE6;
					}
					
					hasPins = true;
				}
			}
			if (hasPins) {
				// the overlay list is drawn on the UI thread, so the overlay is added there
				runOnUiThread(new Runnable() {
					public void run() {
						mapOverlays.add(busStopOverlay);
					}
				});
			}
		} catch (Exception e) {
			Log.d("Error", e.toString());
		}

		// Adds a 20% margin: latitudes 1300000 to 1400000 give a span of 120000 and a center of
		// 1350000.
		final int latSpan = (int) ((latMax - latMin)  * 1.2), lngSpan = (int)((lngMax - lngMin) * 1.2);
		final GeoPoint center = new GeoPoint( ((latMax + latMin) / 2), ((lngMax + lngMin) / 2)); //center on the midpoint of the bounds
		// Without pins or the user's location nothing set the bounds, and the map stays as it is.
		if (hasPins || Global.locAvailable) {
			runOnUiThread(new Runnable() {
				public void run() {
					mapController.zoomToSpan(latSpan, lngSpan);
					mapController.animateTo(center);
				}
			});
		}
		// Runs whatever happened above, so the dialog never stays up.
		runOnUiThread(hideProgressDialog);
	}

	public void onStart() {
		super.onStart();
	}

	public void onStop() {
		super.onStop();
	}

	public void onResume() {
		// Fresh receivers are registered on each resume; onPause unregisters the same instances.
		onPinTapFilter = new IntentFilter("com.torrorio.sgbuses.mapPinTapped");
		onPinTapReceiver = new OnPinTapReceiver();
		registerReceiver(onPinTapReceiver, onPinTapFilter);

		motionStoppedEventFilter = new IntentFilter("com.torrorio.sgbuses.mapMotionStopped");
		motionStoppedEventReceiver = new MotionStoppedEventReceiver();
		registerReceiver(motionStoppedEventReceiver, motionStoppedEventFilter);
		
		motionStartedEventFilter = new IntentFilter("com.torrorio.sgbuses.mapMotionStarted");
		motionStartedEventReceiver = new MotionStartedEventReceiver();
		registerReceiver(motionStartedEventReceiver, motionStartedEventFilter);

		// onPause turns these off
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		super.onResume();
	}

	public void onPause() {
		// Pairs with the registrations in onResume.
		unregisterReceiver(onPinTapReceiver);
		unregisterReceiver(motionStoppedEventReceiver);
		unregisterReceiver(motionStartedEventReceiver);

		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Reads the stream to its end in chunks of up to 4096 bytes, appending each as a String in the
	 * platform default charset; the stream is not closed here.
	 */
	static public String slurp(final InputStream is)
	throws IOException {
		final StringBuffer out = new StringBuffer();
		final byte[] b = new byte[4096];
		for (int n; (n = is.read(b)) != -1;) {
			out.append(new String(b, 0, n));
		}
		return out.toString();
	}

	/**
	 * Runs on a worker thread, searches around the map's current center and passes 500 to
	 * getNearbyStops as is.
	 */
	private void loadNearbyListingNow() {
		try {
			// The center's microdegrees become degrees: 1350000 / 1E06 = 1.35.
			double mapCenterLat = mapView.getMapCenter().getLatitudeE6() / 1E06;
			double mapCenterLng = mapView.getMapCenter().getLongitudeE6() / 1E06;
			BusGuideDB db = new BusGuideDB(this);
			db.open();
			nearbyStops = db.getNearbyStops(mapCenterLat, mapCenterLng, 500);
			db.close();
			runOnUiThread(insertNearby);
			// Returning here skips the failure path below.
			return;
		} catch (Exception e) {
		}
		// Reached only on failure, so the spinner stops and later loads are allowed, on the UI
		// thread that owns the spinner.
		runOnUiThread(new Runnable() {
			public void run() {
				setProgressBarIndeterminateVisibility(false);
				isLoadingNearby = false;
			}
		});
	}

	//Receives map motion-stopped broadcasts and loads nearby stops when zoomed in far enough
	public class MotionStoppedEventReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			double latSpan = mapView.getLatitudeSpan(); 
			double longSpan = mapView.getLongitudeSpan();
			// Spans are in microdegrees, so a 30000 span gives 0.03 and passes the 0.04 check,
			// while 50000 does not.
			if (latSpan / 1e6 < .04 && longSpan / 1e6 < .04 && ! isLoadingNearby) {
				// Set on the UI thread before the thread starts, so a second motion-stopped
				// broadcast cannot start another load.
				isLoadingNearby = true;
				setProgressBarIndeterminateVisibility(true);

				mapView.getMapCenter().getLatitudeE6(); 
				mapView.getMapCenter().getLongitudeE6(); 

				Thread thread =  new Thread(null, LoadNearbyListing,  "loadNearbyListing");
				thread.start();
			}
		}
	}
	
	//Receives map motion-started broadcasts
	public class MotionStartedEventReceiver extends BroadcastReceiver {
		/**
		 * Only hides the balloon; a later pin tap removes it from the map and adds it back.
		 */
		@Override 
		public void onReceive(Context context, Intent intent) {
			//clear baloon
			mapBaloon.setVisibility(View.GONE);
		}
	}

	//Receives pin tap broadcasts and shows the balloon for the tapped stop
	public class OnPinTapReceiver extends BroadcastReceiver {
		@Override 
		public void onReceive(Context context, Intent intent) {
			Bundle b = intent.getExtras();
			// Broadcasts with no extras, or whose "info" is not a HashMap, are ignored.
			if (b == null || !(b.get("info") instanceof HashMap)) {
				return;
			}
			int pinIndex = b.getInt("index");
			boolean pinNearby = b.getBoolean("isNearby");
			// Checks that the broadcast index still points at a pin in the matching overlay; a
			// stale index ends the handler quietly.
			try {
				GeoPoint pinPoint;
				if (pinNearby) {
					pinPoint = nearbyOverlay.get(pinIndex).getPoint();
				} else {
					pinPoint = busStopOverlay.get(pinIndex).getPoint();
				}
				if (pinPoint == null) {
					return;
				}
			} catch (IndexOutOfBoundsException e) {
				return;
			}
			// Stored only after the index is checked, since the info button reads it later.
			clicked_pin_index = pinIndex;

			String stopNameStr = b.getString("stop_name");
			String roadNameStr = b.getString("road_name");
			HashMap info = (HashMap) b.get("info");
			String real_stop_id = (String)info.get("real_stop_id");
			List searchResults;

			clicked_nearby = pinNearby;
			// The bus list query runs on the main thread, which is where broadcast receivers run.
			BusGuideDB db = new BusGuideDB(getBaseContext());
			db.open();
			searchResults = db.getBusListFromRealStopId(real_stop_id);
			db.close();

			String busList = "";
			// Joins the bus numbers with commas: "2" and "12" give "2, 12", and no results leave
			// an empty string.
			for (int i=0; i<searchResults.size(); i++) {
				HashMap br = (HashMap)searchResults.get(i);
				String thisBus = (String) br.get("bus_number");
				if (i == 0) {
					busList = thisBus;
				} else {
					busList += ", " + thisBus;
				}
			}

			// Detaches the balloon from any earlier pin so it can be added again with new position
			// parameters.
			mapView.removeView(mapBaloon);
			mapBaloon.setVisibility(View.VISIBLE);
			
			int wX = getWindowManager().getDefaultDisplay().getWidth();
			// A 480-pixel-wide display gives a balloon 440 wide and 220 tall.
			int mapBaloonW = wX - 40;
			int mapBaloonH = mapBaloonW / 2;
			//inject stuff into Views here
			TextView stopNameLabel = (TextView) mapBaloon.findViewById(R.id.stop_name_label);
			stopNameLabel.setText(stopNameStr);
			TextView roadNameLabel = (TextView)mapBaloon.findViewById(R.id.road_name_label);
			roadNameLabel.setText(roadNameStr);
			TextView real_stop_id_label = (TextView)mapBaloon.findViewById(R.id.real_stop_id_label);
			real_stop_id_label.setText(real_stop_id);
			TextView info_label = (TextView)mapBaloon.findViewById(R.id.services_label);
			info_label.setText(busList);
			
			if(clicked_nearby) {
				mapController.animateTo(
						nearbyOverlay.get(clicked_pin_index).getPoint());
				// BOTTOM with CENTER_HORIZONTAL puts the balloon's bottom center, where its
				// pointer tip is drawn, on the pin.
				mapView.addView(mapBaloon, new MapView.LayoutParams(
						mapBaloonW, 
						mapBaloonH, 
						nearbyOverlay.get(clicked_pin_index).getPoint(), 
						MapView.LayoutParams.CENTER_HORIZONTAL|MapView.LayoutParams.BOTTOM));
			} else {
				mapController.animateTo(
						busStopOverlay.get(clicked_pin_index).getPoint());
				mapView.addView(mapBaloon, new MapView.LayoutParams(
						mapBaloonW, 
						mapBaloonH, 
						busStopOverlay.get(clicked_pin_index).getPoint(), 
						MapView.LayoutParams.CENTER_HORIZONTAL|MapView.LayoutParams.BOTTOM));
			}

			ImageView info_button = (ImageView)mapBaloon.findViewById(R.id.info_button);
			info_button.setOnClickListener(new android.view.View.OnClickListener() {
				// Reads clicked_nearby and clicked_pin_index when the button is clicked, so it
				// uses the most recently tapped pin.
				public void onClick(View v) {
					HashMap info;
					if(clicked_nearby) {
						info = nearbyOverlay.get(clicked_pin_index).info;
					} else {
						info = busStopOverlay.get(clicked_pin_index).info;
					}
					// The stop name is URI-encoded, but the real_stop_id is inserted as it is.
					Uri data = Uri.parse("sgbuses://?real_stop_id=" + info.get("real_stop_id") + "&stop_name=" + Uri.encode((String) info.get("stop_name")));
					Intent intent = new Intent("com.torrorio.sgbuses.BUS_LIST");
					intent.putExtra("page", "browse_by_real_stop_id");
					intent.setData(data);
					startActivity(intent);
				}
			});
		}
	}

	/**
	 * Lets drawPins run on a plain Thread started from onCreate.
	 */
	class DrawPinsInThread implements Runnable {
		public void run() {
			drawPins();
		}
	}
}
