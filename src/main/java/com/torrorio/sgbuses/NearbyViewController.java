package com.torrorio.sgbuses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that lists bus stops near the last known location, with a long-press menu to bookmark a
 * stop, show it on the map or get walking directions to it.
 */
public class NearbyViewController extends GenericViewController {
	// dynamic font
	static Typeface futuraMediumFont;

	// list of stops
	static List stopList;

	// ProgressDialog
	ProgressDialog progressDialog;

	// Quick action item
	ActionItem actionItemBookmark;
	/**
	 * The map and direction listeners dismiss their popup through actionItemMap.container.
	 */
	ActionItem actionItemMap;
	ActionItem actionItemDirection;

	/**
	 * Rebuilt on each refresh because stopList is reassigned rather than changed in place.
	 */
	EfficientAdapter baseAdapter;

	// Receiver for receiving location update status
	IntentFilter locationUpdateFilter;
	LocationUpdateReceiver locationUpdateReceiver;

	// selected row position
	int longClickRowPosition;
	/**
	 * Set by showQuickAction and read later by the quick action listeners, so they act on the row
	 * that opened the menu.
	 */
	int selectedRowPosition;

	// flags for dialogs
	private final int DIALOG_REMOVE_BOOKMARK = 1;
	private final int DIALOG_ADD_BOOKMARK = 2;

	final String ACTIVITY_TAG = "NearbyView";

	/**
	 * Builds the three quick action items once, so every QuickAction shown later reuses the same
	 * objects and listeners.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nearby);

		TextView titleTextView = (TextView) findViewById(R.id.title_text);
		titleTextView.setText(getTitle());

		// dynamic fonts
		futuraMediumFont = Typeface.createFromAsset(getAssets(),
				"FuturaMedium.ttf");

		// progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("loading...");
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);

		this.getListView().setOnItemLongClickListener(
				new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(AdapterView<?> parent,
							View view, int position, long id) {
						onLongListItemClick(view, position, id);
						return true;
					}
				});

		// listener to bookmark item
		actionItemBookmark = new ActionItem();
		actionItemBookmark.setTitle("Bus Stop");
		actionItemBookmark.setIcon(this.getResources().getDrawable(
				R.drawable.hidden_menu_button_bookmark_normal));
		actionItemBookmark.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The stop name is read before addBookmark so the toast can show the same row
				// that was bookmarked.
				String stopName = (String) ((Map) stopList
						.get(selectedRowPosition)).get("stop_name");

				addBookmark(selectedRowPosition);
				Toast.makeText(NearbyViewController.this,
						stopName + " added to bookmarks", Toast.LENGTH_SHORT)
						.show();

				// dismiss the quick action view
				actionItemBookmark.container.dismiss();
			}// onClick(View v)
		});

		// listener to map item
		actionItemMap = new ActionItem();
		actionItemMap.setTitle("Map");
		actionItemMap.setIcon(this.getResources().getDrawable(
				R.drawable.hidden_menu_button_map_normal));
		actionItemMap.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// start map view with a specific bus stop
				String realStopId = (String) ((Map) stopList
						.get(selectedRowPosition)).get("real_stop_id");

				// An empty real stop id means the stop cannot be looked up for coordinates, so the
				// database is not opened.
				if (realStopId.equals(""))
					Toast.makeText(NearbyViewController.this,
							"No location information available",
							Toast.LENGTH_SHORT).show();
				else {

					// extract latitude and longitude
					BusGuideDB busGuideDB = new BusGuideDB(
							NearbyViewController.this);
					busGuideDB.open();

					HashMap result = (HashMap) busGuideDB
							.getCoordinateOfRealStopId(realStopId);
					busGuideDB.close();

					// The lookup returns a map without "latitude" when the stop has no
					// coordinates.
					if (result.containsKey("latitude")) {
						Intent mapIntent = new Intent(NearbyViewController.this,
								MapViewController.class);

						// This local list holds only the chosen stop and hides the static field of
						// the same name, so the map shows a single point.
						ArrayList stopList = new ArrayList();
						Map realStopList = new HashMap();
						realStopList.put("real_stop_id", realStopId);

						stopList.add(realStopList);

						Map dataBundle = new HashMap();
						dataBundle.put("pois", stopList);

						mapIntent.putExtra("data", (HashMap) dataBundle);
						startActivity(mapIntent);
					} else { // no location information
						Toast.makeText(NearbyViewController.this,
								"No location information available",
								Toast.LENGTH_SHORT).show();
					}
				}

				// Runs on every path, including the no-location toast, so the popup always closes.
				actionItemMap.container.dismiss();
			}// onClick(View v)
		});

		// listener to direction item
		actionItemDirection = new ActionItem();
		actionItemDirection.setTitle("Direction");
		actionItemDirection.setIcon(this.getResources().getDrawable(
				R.drawable.hidden_menu_button_direction_normal));
		actionItemDirection.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// launch walking directions to a specific bus stop
				Map stopItem = (Map) stopList.get(selectedRowPosition);
				String realStopId = (String) stopItem.get("real_stop_id");

				if (realStopId.equals(""))
					Toast.makeText(NearbyViewController.this,
							"No direction information available",
							Toast.LENGTH_SHORT).show();
				else {

					// extract latitude and longitude
					BusGuideDB busGuideDB = new BusGuideDB(
							NearbyViewController.this);
					busGuideDB.open();

					HashMap result = (HashMap) busGuideDB
							.getCoordinateOfRealStopId(realStopId);
					busGuideDB.close();

					// A zero latitude or longitude is taken to mean the current fix is not known,
					// so no route is built from it.
					if (result.containsKey("latitude")
							&& Global.latitude != 0 && Global.longitude != 0) {

						// get bus stop name
						String busStopName = (String) stopItem.get("stop_name");
						// build the url for launching direction activity
						double latitude = Double.parseDouble((String) result
								.get("latitude"));
						double longitude = Double.parseDouble((String) result
								.get("longitude"));

						// The stop name is encoded, so spaces or '&' in a name keep the URL
						// whole. dirflg=w asks for walking directions.
						String url = "http://maps.google.com/maps?f=d&saddr=Your+Location@"
								+ Global.latitude
								+ ","
								+ Global.longitude
								+ "&daddr="
								+ Uri.encode(busStopName)
								+ "@"
								+ latitude
								+ ","
								+ longitude
								+ "&hl=en&dirflg=w";

						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse(url));
						startActivity(i);
					} else {
						Toast.makeText(NearbyViewController.this,
								"No direction information available",
								Toast.LENGTH_SHORT).show();
					}
				}

				// dismiss the quick action view
				actionItemMap.container.dismiss();
			}// onClick(View v)
		});

		// request interstitial ad if enabled
		requestInterstitialAdIfEnabled();
	}// onCreate(Bundle savedInstanceState)

	/**
	 * Passes the whole current stop list to the map. If no location was ever found, stopList is
	 * still null.
	 */
	public void onMapClick(View v) {
		// show all nearby stops on the map
		Intent mapIntent = new Intent(this, MapViewController.class);
		Map bundle = new HashMap();
		bundle.put("pois", stopList);
		mapIntent.putExtra("data", (HashMap) bundle);
		startActivity(mapIntent);
	}// onMapClick(View v)

	public void onDestroy() {
		super.onDestroy();
	}// onDestroy()

	/**
	 * Opens the search UI on the bus stop tab rather than the default tab.
	 */
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();

		appData.putInt("tab",
				SearchResultViewController.TAB_INDEX_BUSSTOPS);

		startSearch(null, false, appData, false);

		return true;
	}

	/**
	 * Stores the row first, because the action listeners read selectedRowPosition when they are
	 * clicked, not when the menu is shown.
	 */
	public void showQuickAction(View v, int rowPosition, int animStyle) {
		// Get the position of the long clicked item
		selectedRowPosition = rowPosition;

		// Setup the drop down menu
		QuickAction qa = new QuickAction(v);
		qa.addActionItem(actionItemBookmark);
		qa.addActionItem(actionItemMap);
		qa.addActionItem(actionItemDirection);

		qa.setAnimStyle(animStyle);
		qa.show();
	}// showQuickAction(View v)

	protected void onLongListItemClick(View v, int pos, long id) {
		// 3 is the animation style handed to QuickAction.setAnimStyle.
		this.showQuickAction(v, pos, 3);
	}

	/**
	 * Copies the row's stop fields into a type 0 bookmark. A duplicate is ignored if the table
	 * rejects it with a constraint error.
	 */
	private void addBookmark(int selectedRowPosition) {
		Preferences preferences = new Preferences(this);
		preferences.open();

		Map stop = (Map) stopList.get(selectedRowPosition);

		String stopID = (String) stop.get("stop_id");
		String stopName = (String) stop.get("stop_name");
		String roadID = (String) stop.get("road_id");
		String realStopID = (String) stop.get("real_stop_id");
		String roadName = (String) stop.get("road_name");

		preferences.saveStopList(stopID, stopName, roadID, roadName,
				realStopID);
		preferences.close();

	}// addBookmark(int selectedRowPosition)

	/**
	 * Only DIALOG_ADD_BOOKMARK is handled. The stop name is read before the switch, so stopList
	 * must already hold longClickRowPosition for any id.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		String stopName = (String) ((Map) stopList.get(longClickRowPosition))
				.get("stop_name");

		switch (id) {
		case DIALOG_ADD_BOOKMARK:
			String msg = "Do you want to add " + stopName
					+ " to your bookmarks?";
			dialog = new AlertDialog.Builder(this)
					.setTitle("Bookmark")
					.setMessage(msg)
					.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									addBookmark(longClickRowPosition);
								}
							})
					.setNegativeButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// user clicked NO
									// do nothing
								}
							}).create();
			break;

		default:
			dialog = null;
		}

		return dialog;

	}// onCreateDialog(int id)

	/**
	 * Refreshes the ad on each start so that only a visible activity asks for ads.
	 */
	public void onStart() {
		super.onStart();

		// only call refreshing while this activity is visible
		this.refreshAd();
	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * A new receiver is registered on every resume and unregistered in onPause. The list is also
	 * reloaded here, so returning to the screen shows stops for the latest stored fix.
	 */
	public void onResume() {
		// Register the action for receiving result of location update
		// from Location Fixer Intent Service
		locationUpdateFilter = new IntentFilter(
				"com.torrorio.sgbuses.location_updated");
		locationUpdateReceiver = new LocationUpdateReceiver();
		registerReceiver(locationUpdateReceiver, locationUpdateFilter);

		this.getNearbyStops();

		super.onResume();
	}

	public void onPause() {
		unregisterReceiver(locationUpdateReceiver);
		super.onPause();
	}

	/**
	 * Looks up stops within 1000 of the global position, presumably metres given the "m"
	 * formatting below. When no location is known, the old list and adapter stay as they were.
	 */
	public void getNearbyStops() {
		if (Global.locAvailable) {
			// Search in BusGuideDB
			BusGuideDB busGuideDB = new BusGuideDB(this);
			busGuideDB.open();
			stopList = busGuideDB.getNearbyStops(Global.latitude,
					Global.longitude, 1000);

			busGuideDB.close();

			baseAdapter = new EfficientAdapter(this);
			setListAdapter(baseAdapter);
		} else {
			Toast.makeText(this, "Location not available. Please try again later.", Toast.LENGTH_SHORT).show();
		}
	}

	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Map stopItem = (Map) stopList.get(position);
		Uri data = Uri.parse("sgbuses://?real_stop_id="
				+ stopItem.get("real_stop_id") + "&stop_name="
				+ Uri.encode((String) stopItem.get("stop_name")));

		Intent intent = new Intent("com.torrorio.sgbuses.BUS_LIST");
		intent.putExtra("page", "browse_by_real_stop_id");
		intent.setData(data);

		// start activity
		startActivity(intent);
	}// onListItemClick(ListView l, View v, int position, long id)

	/**
	 * If neither GPS nor network location is on, offers the location settings screen. Otherwise it
	 * starts a fix and waits for the broadcast to hide the progress dialog.
	 */
	public void onRefreshClick(View v) {
		// check for location service status
		LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& !manager
						.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("Location services")
					.setMessage(
							"Location providers are not available. Enable GPS or network providers.")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									Intent intent = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);

									startActivityForResult(intent, 1);
								}// onClick(DialogInterface dialog, int
								// whichButton)
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}// onClick(DialogInterface dialog, int
								// whichButton)
							}).create();

			alertDialog.show();
		} else {
			progressDialog.show();

			// launching location fixer service
			Intent locationFixServiceIntent = new Intent(this,
					LocationFixerService.class);
			startService(locationFixServiceIntent);
		}
	}// onRefreshClick(View v)

	/**
	 * Reloads the nearby list when LocationFixerService announces a new fix, then hides the
	 * progress dialog.
	 */
	public class LocationUpdateReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// just act on notification
			if (action.equals("com.torrorio.sgbuses.location_updated")) {
				// update list view
				getNearbyStops();

				progressDialog.hide();
			}
		}

	}// LocationUpdateReceiver

	/**
	 * Static, so it reads the static stopList and font and holds no reference to the activity.
	 */
	private static class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			// Cache the LayoutInflate to avoid asking for a new one each time.
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * The number of items in the list is determined by the number of stops in our list.
		 *
		 * @see android.widget.ListAdapter#getCount()
		 */
		public int getCount() {
			return stopList.size();
		}

		/**
		 * Since the data comes from a list, just returning the index is sufficent to get at the data. If we were using
		 * a more complex data structure, we would return whatever object represents one row in the list.
		 *
		 * @see android.widget.ListAdapter#getItem(int)
		 */
		public Object getItem(int position) {
			// Returns the index, not the stop map; callers look the row up in stopList themselves.
			return position;
		}

		/**
		 * Use the array index as a unique id.
		 *
		 * @see android.widget.ListAdapter#getItemId(int)
		 */
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Make a view to hold each row.
		 *
		 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			// A ViewHolder gets the component from convertView. The pattern
			// is used to avoid multiple lookups in the listview.
			ViewHolder holder;

			// When convertView is not null, we can reuse it directly, there is
			// no need to re-inflate it. We only inflate a new View when the
			// convertView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stop_and_road_cellitem,
						null);

				// Creates a ViewHolder and store references to the four children
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.titleLabel = (TextView) convertView
						.findViewById(R.id.titleLabel);
				holder.descriptionLabel = (TextView) convertView
						.findViewById(R.id.descriptionLabel);
				holder.realStopIdLabel = (TextView) convertView
						.findViewById(R.id.realStopIdLabel);
				holder.distanceLabel = (TextView) convertView
						.findViewById(R.id.distanceLabel);

				holder.titleLabel.setTypeface(futuraMediumFont);
				holder.descriptionLabel.setTypeface(futuraMediumFont);
				holder.realStopIdLabel.setTypeface(futuraMediumFont);
				holder.distanceLabel.setTypeface(futuraMediumFont);

				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			Map stopItem = (Map) stopList.get(position);

			// extract data
			String stopName = (String) stopItem.get("stop_name");
			String roadName = (String) stopItem.get("road_name");
			String realStopID = (String) stopItem.get("real_stop_id");

			holder.titleLabel.setText(stopName);
			holder.descriptionLabel.setText(roadName);

			// Ids containing "NOID" show as blank. The catch also blanks the label when the id is
			// null.
			try {
				// rectify the name of the real stop id
				if (realStopID.contains("NOID"))
					holder.realStopIdLabel.setText("");
				else
					holder.realStopIdLabel.setText(realStopID);
			} catch (Exception e) {
				holder.realStopIdLabel.setText("");
			}// try - catch

			// Rows are expected to carry a "distance" string only when a location is known;
			// parseFloat throws if it is missing.
			if (Global.locAvailable) {
				// extract distance
				float distance = Float.parseFloat((String) stopItem
						.get("distance"));
				// setup formatter
				DecimalFormat df;

				// Below 1000 the value is shown whole with "m", for example 850 becomes "850 m".
				// Otherwise it is divided by 1000, so 1234 becomes "1.23 km".
				if (distance < 1000) {
					df = new DecimalFormat("#0 m");
					String distanceFormatted = df
							.format(distance);
					holder.distanceLabel.setText(distanceFormatted);
				} else {
					df = new DecimalFormat("#0.00 km");
					String distanceFormatted = df
							.format(distance / 1000);
					holder.distanceLabel.setText(distanceFormatted);
				}// if
			} else {
				holder.distanceLabel.setText("");
			}

			return convertView;
		}// getView(int position, View convertView, ViewGroup parent)

		static class ViewHolder {
			TextView titleLabel;
			TextView descriptionLabel;
			TextView realStopIdLabel;
			TextView distanceLabel;

		}// ViewHolder
	}
}// NearbyViewController
