/*
 * Lists the bus stops on one road, read from the local database by the road name in the launching
 * intent's data URI. A custom adapter draws each row and hides the stop-id label and clock button
 * when the real stop id contains "NOID" or is missing. Tapping a row opens the bus list for that
 * stop. Long-pressing a row or tapping its clock button stores the row in selectedRowPosition and
 * opens a quick-action popup whose bookmark, map and direction items read that position back. The
 * database handle opened in onCreate is closed in onPause.
 */
package com.torrorio.sgbuses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopListBrowserView extends GenericViewController {
	// Logging, variables
	final String ACTIVITY_TAG = "StopListBrowserView";

	String page;
	/**
	 * Handle opened in onCreate and closed in onPause; the map and direction actions open their
	 * own short-lived instances instead of using it.
	 */
	BusGuideDB busguideDB;

	/**
	 * Rows returned by getStopList, each a Map read by keys such as stop_id, stop_name, road_id
	 * and real_stop_id; list positions serve as row ids throughout this class.
	 */
	List stopList;
	/**
	 * Shared by every row title; loaded from assets in each onCreate before the adapter is set.
	 */
	static Typeface futuraMediumFont;

	/**
	 * The row position arrives as the button's tag, set in getView, and is parsed back from its
	 * string form before the popup opens with animation style 2.
	 */
	private View.OnClickListener onClockedButtonPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int pos = Integer.parseInt(v.getTag().toString());
			showQuickAction(v, pos, 2);
		}
	};

	/**
	 * Reads stopList directly, so getCount follows its size and both getItem and getItemId return
	 * the position itself.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return stopList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows reuse the ViewHolder stored in their tag, so findViewById and the font
		 * change run only when a row is first inflated.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.stop_listing_cell_item, null);
				holder = new ViewHolder();
				holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
				holder.descriptionLabel = (TextView) convertView.findViewById(R.id.descriptionLabel);
				holder.realStopIdLabel = (TextView) convertView.findViewById(R.id.realStopIdLabel);

				holder.clockButton = (ImageView) convertView.findViewById(R.id.clockButton);

				holder.titleLabel.setTypeface(futuraMediumFont);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Event when user click on the bus details button on the list view.
			holder.clockButton.setTag(position);
			holder.clockButton.setOnClickListener(onClockedButtonPressed);

			// Populate the value
			Map stopInfo = (Map) stopList.get(position);
			String stopName = Global.capitalizeFirstLetters((String) stopInfo.get("stop_name"));
			holder.titleLabel.setText(stopName);

			String realStopID = (String) stopInfo.get("real_stop_id");
			// A null id makes contains throw, and the catch hides the label and button just as the
			// NOID case does; for example, real_stop_id "NOID12" shows neither.
			try {
				if (realStopID.contains("NOID")) {
					holder.realStopIdLabel.setText("");
					holder.realStopIdLabel.setVisibility(View.INVISIBLE);
					holder.clockButton.setVisibility(View.INVISIBLE);
				} else {
					holder.realStopIdLabel.setText(realStopID);
					holder.realStopIdLabel.setVisibility(View.VISIBLE);
					holder.clockButton.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				holder.realStopIdLabel.setText("");
				holder.realStopIdLabel.setVisibility(View.INVISIBLE);
				holder.clockButton.setVisibility(View.INVISIBLE);
			}

			return convertView;
		}

		/**
		 * Caches a row's child views so they are looked up once per inflated row.
		 */
		static class ViewHolder {
			TextView titleLabel;
			TextView descriptionLabel;
			TextView realStopIdLabel;
			ImageView clockButton;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Set from the first road_name query parameter of the intent data; also stored with each
	 * bookmark.
	 */
	String road_name;

	// Page Initialisations
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("onCreate", "StopListBrowserView");

		// Variables Initialisation
		futuraMediumFont = Typeface.createFromAsset(getAssets(), "FuturaMedium.ttf");

		// Displaying of the views
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_search_map);

		// Load road_name from intent
		Intent intent = getIntent();
		// getQueryParameters returns every value for the key and only the first is used, so the
		// intent data must be present and carry at least one road_name.
		List<String> road_names = intent.getData().getQueryParameters("road_name");
		road_name = road_names.get(0);

		Log.d("onCreate", this.road_name);

		// Open database
		busguideDB = new BusGuideDB(this);
		// The database must be open before getStopList reads from it.
		busguideDB.open();

		stopList = busguideDB.getStopList(road_name);

		// Title Label
		setTitle(road_name);
		((TextView) findViewById(R.id.title_text)).setText(getTitle());

		// Adapter for the listview
		setListAdapter(new EfficientAdapter(this));
		// Returning true consumes the long press, so the regular item click is not delivered as
		// well.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
				onLongListItemClick(view, position, id);
				return (true);
			}
		});

		// The three action items are built once here and reused by every popup; their listeners
		// read selectedRowPosition, which showQuickAction sets before showing.
		actionItemBookmark = new ActionItem();
		actionItemBookmark.setTitle("Bus Stop");
		actionItemBookmark.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
		actionItemBookmark.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map stopDetails = (Map) stopList.get(selectedRowPosition);
				String stopName = (String) stopDetails.get("stop_name");

				// Bookmarks the row at once, without the confirmation dialog that onCreateDialog
				// offers.
				addBookmark(selectedRowPosition);

				String message = stopName + " added to bookmarks";
				Context context = StopListBrowserView.this;
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(context, message, duration);
				toast.show();
			}
		});

		actionItemMap = new ActionItem();
		actionItemMap.setTitle("Map");
		actionItemMap.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_map_normal));
		actionItemMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map stopDetails = (Map) stopList.get(selectedRowPosition);
				String realStopId = (String) stopDetails.get("real_stop_id");
				// Only a missing or empty id is tested here; a "NOID" value goes on to the
				// coordinate lookup and shows the toast only if no latitude is found.
				if (realStopId == null || realStopId.equals("")) {
					Toast.makeText(StopListBrowserView.this, "No location information available", Toast.LENGTH_SHORT).show();
				} else {
					// A separate instance is opened and closed around the single lookup rather
					// than using the field.
					BusGuideDB	busguideDB = new BusGuideDB(StopListBrowserView.this);
					busguideDB.open();
					Map coordinates = busguideDB.getCoordinateOfRealStopId(realStopId);
					busguideDB.close();
					// A missing latitude key means no coordinates were found; otherwise the map
					// receives only this stop's id inside a one-entry pois list.
					if (coordinates.containsKey("latitude")) {
						Intent intent = new Intent(StopListBrowserView.this, MapViewController.class);
						List stops = new ArrayList();
						Map stop = new HashMap();
						stop.put("real_stop_id", realStopId);
						stops.add(stop);

						Map mapData = new HashMap();
						mapData.put("pois", stops);
						intent.putExtra("data", (HashMap)mapData);
						startActivity(intent);
					} else {
						Toast.makeText(StopListBrowserView.this, "No location information available", Toast.LENGTH_SHORT).show();
					}
				}
				actionItemMap.container.dismiss();
			}
		});

		actionItemDirection = new ActionItem();
		actionItemDirection.setTitle("Direction");
		actionItemDirection.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_direction_normal));
		actionItemDirection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map stopDetails = (Map) stopList.get(selectedRowPosition);
				String realStopId = (String) stopDetails.get("real_stop_id");

				if (realStopId == null || realStopId.equals("")) {
					Toast.makeText(StopListBrowserView.this, "No direction information available", Toast.LENGTH_SHORT).show();
				} else {
					BusGuideDB	busguideDB = new BusGuideDB(StopListBrowserView.this);
					busguideDB.open();
					Map coordinates = busguideDB.getCoordinateOfRealStopId(realStopId);
					busguideDB.close();
					// A Global.latitude or longitude of zero counts as no known user position, so
					// directions need both a stop coordinate and a user fix.
					if (coordinates.containsKey("latitude") && Global.latitude != 0 && Global.longitude != 0) {
						
						String destName = (String) stopDetails.get("stop_name");
						
						// Coordinates come back as strings; a non-numeric value makes parseDouble
						// throw NumberFormatException.
						double endLat = Double.parseDouble((String) coordinates.get("latitude"));
						double endLong = Double.parseDouble((String) coordinates.get("longitude"));
						
						// The stop name is encoded, so spaces or '&' in the name keep the query
						// whole. "dirflg=w" asks for walking directions.
						String url = "http://maps.google.com/maps?f=d" + "&saddr=Your+Location@" + Global.latitude + "," + Global.longitude + "&daddr=" + Uri.encode(destName) + "@" + endLat + "," + endLong
								+ "&hl=en" + "&dirflg=w";

						// ACTION_VIEW on an http URL lets the system choose which app opens it.
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					} else {
						Toast.makeText(StopListBrowserView.this, "No direction information available", Toast.LENGTH_SHORT).show();
					}
				}
				actionItemMap.container.dismiss();
			}
		});

		requestInterstitialAdIfEnabled();
	}
	
	ActionItem actionItemBookmark;
	ActionItem actionItemMap;
	ActionItem actionItemDirection;

	/**
	 * Sends every row of stopList as pois, unlike the map action item, which sends a single stop.
	 */
	public void onMapClick(View v) {
		Intent intent = new Intent(this, MapViewController.class);

		Map mapData = new HashMap();
		mapData.put("pois", stopList);
		intent.putExtra("data", (HashMap)mapData);

		this.startActivity(intent);
	}

	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		appData.putInt("tab", SearchResultViewController.TAB_INDEX_BUSSTOPS);
		startSearch(null, false, appData, false);
		return true;
	}

	// Events
	// Invoked when the page is paused.
	@Override
	public void onPause() {
		// Pairs with the open in onCreate.
		busguideDB.close();

		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The ad is refreshed each time the screen becomes visible again.
		refreshAd();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	// Invoked when the user clicked on an item on the listview.
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Map stopDetails = (Map) stopList.get(position);
		String stopID = (String) stopDetails.get("stop_id");
		String stopName = (String) stopDetails.get("stop_name");

		// Navigate to the bus list of the selected stop.
		String uri_link = "sgbuses://?stop_id=" + stopID + "&stop_name=" + Uri.encode(stopName);
		// The stop name is URI-encoded so spaces or '&' keep the query intact, while stop_id is
		// appended as is.
		Uri uri = Uri.parse(uri_link);

		// Started by action string; the target receives page "specific" plus the stop in the data
		// URI.
		Intent intent = new Intent("com.torrorio.sgbuses.BUS_LIST");
		intent.putExtra("page", "specific");
		intent.setData(uri);
		startActivity(intent);
	}

	int selectedRowPosition;

	/**
	 * Stores the position for the action items to read.
	 */
	public void showQuickAction(View view, int position, int animationStyle) {
		// The action item listeners read this field only when tapped, so it must be set before the
		// popup is shown.
		selectedRowPosition = position;

		// A new popup is built on each call, but the same three action items are added to it.
		QuickAction quickAction = new QuickAction(view);
		quickAction.addActionItem(actionItemBookmark);
		quickAction.addActionItem(actionItemMap);
		quickAction.addActionItem(actionItemDirection);

		// Set animation.
		quickAction.setAnimStyle(animationStyle);
		quickAction.show();
	}

	/**
	 * Chooses the row that onCreateDialog and its YES handlers act on.
	 */
	int longClickRowPosition;

	protected void onLongListItemClick(View view, int position, long id) {
		showQuickAction(view, position, 3);
	}

	/**
	 * Removes the bookmark whose stop_id matches the row at the given list position.
	 */
	private void removeBookmark(int id) {
		Preferences preferences = new Preferences(this);
		preferences.open();
		preferences.removeStopList((String) ((Map) stopList.get(id)).get("stop_id"));
		preferences.close();
	}

	/**
	 * Saves the row's ids and stop name together with this screen's road_name.
	 */
	private void addBookmark(int id) {
		Preferences preferences = new Preferences(this);
		preferences.open();
		Map bookmarkedStopDetails = (Map) stopList.get(id);
		String bookmarked_stop_id = (String) bookmarkedStopDetails.get("stop_id");
		String bookmarked_stop_name = (String) bookmarkedStopDetails.get("stop_name");
		String road_id = (String) bookmarkedStopDetails.get("road_id");
		String real_stop_id = (String) bookmarkedStopDetails.get("real_stop_id");
		preferences.saveStopList(bookmarked_stop_id, bookmarked_stop_name, road_id, road_name, real_stop_id);
		preferences.close();
	}

	/**
	 * Dialog ids matched in onCreateDialog.
	 */
	private final int DIALOG_REMOVE_BOOKMARK = 1;
	private final int DIALOG_ADD_BOOKMARK = 2;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
		Map stopDetails = (Map) stopList.get(longClickRowPosition);
		String stopName = (String) stopDetails.get("stop_name");
		String message;
		switch (id) {
		case DIALOG_REMOVE_BOOKMARK:
			message = "Do you want to remove " + stopName + " from your bookmarks?";
			builder = new AlertDialog.Builder(this).setTitle("Bookmark").setMessage(message).setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeBookmark(longClickRowPosition);
				}
			}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {

				}
			});

			dialog = builder.create();

			break;
		case DIALOG_ADD_BOOKMARK:
			message = "Do you want to add " + stopName + " to your bookmarks?";
			builder = new AlertDialog.Builder(this).setTitle("Bookmark").setMessage(message).setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					addBookmark(longClickRowPosition);
				}
			}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
				// Declining only closes the dialog.
				public void onClick(DialogInterface dialog, int whichButton) { }
			});

			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}
}
