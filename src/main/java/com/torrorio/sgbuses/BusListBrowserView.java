/*
 * Shows a list of bus services in one activity, and intent extras choose which list: search
 * results, all buses, bookmarked buses, or the buses at one stop. On stop pages, initializeBusList
 * builds one Element per row in arrivalTime, at the same indexes as busesList, and asks for the
 * whole stop's arrival times in one bulk request. Two broadcast receivers are registered in
 * onResume and dropped in onPause. ElementsUpdated hands each service's JSON result to the
 * matching Element, and RedrawTableReceiver has the adapter redraw on the UI thread.
 * EfficientAdapter draws each row from busesList and, when arrivalTime is non-null, from that
 * row's Element. Long clicks open a popup of ActionItems built in onCreate; each item acts on
 * selectedRowPosition to refresh times or save bookmarks through Preferences.
 */
package com.torrorio.sgbuses;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * List activity built on GenericViewController, whose list methods (setListAdapter, getListView,
 * onListItemClick) it uses. Most of its state is in package-private fields that the inner
 * listeners and receivers read directly.
 */
public class BusListBrowserView extends GenericViewController {
	/** Tag identifying this activity */
	final String ACTIVITY_TAG = "BusListBrowser";

	/** List of arrival time of a stop */
	List arrivalTime;

	/** List of busNumbers from a stop */
	List busesList;

	/** Receiver that receives a message on every update of a bus row item */
	RedrawTableReceiver redrawTableReceiver;

	/**
	 * Receiver for the bulk result broadcast. A new one is created and registered in each onResume
	 * and unregistered in onPause, so this field always names the instance currently registered.
	 */
	ElementsUpdated elementsUpdated;

	/** Context of the BusListBrowserView */
	Context context;

	/** Row of the Bus Number that the user has last selected */
	int selectedRowPosition;

	/** Row of the Bus Number that the user has long clicked */
	int longClickRowPosition;

	/** ActionItem for showing the options of the user */
	ActionItem actionItemArrivalTime, actionItemBookmarkBuses, actionItemBookmarkBusesAndStops,
			actionItemRemoveBookmarkedBuses, actionItemCrossApplication;

	/**
	 * Popup item that bookmarks the current stop rather than a bus; only stop pages offer it.
	 */
	ActionItem actionItemBookmarkBusStop;

	/** Dialog */
	private final int DIALOG_REMOVE_BOOKMARK = 1, DIALOG_ADD_BOOKMARK = 2;

	/**
	 * Handled by onCreateDialog together with the two bookmark ids; it must stay distinct from
	 * them because the switch dispatches on the value alone.
	 */
	private static final int DIALOG_INSTALL_SBS_NEXT_BUS = 8;

	/** whether the page displays results of a search */
	boolean isSearch;

	/** Type of page, that is, whether it's a browse page or a bookmark page */
	String page;

	/** BusGuide Database that stores our information on indexes */
	BusGuideDB busguideDB;

	/**
	 * Set as the list adapter in onCreate. Calling its notifyDataSetChanged is how every path here
	 * redraws rows after Element fields or busesList change.
	 */
	EfficientAdapter baseAdapter;

	/** Typeface */
	Typeface futuraHeavyFont, futuraMediumFont;

	/** real stop id */
	String real_stop_id;

	/** real stop name */
	String stop_name;

	@Override
	public void onDestroy() {
		super.onDestroy();
    }

	@Override
	public void onStart() {
		super.onStart();

		refreshAd();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Order matters here: the layout is set before initializeBusList, which writes the stop name
	 * into title_text on stop pages, and busesList is filled before the adapter is attached,
	 * because getCount reads its size.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both fonts are loaded once and shared by every row view the adapter inflates, so rows do
		// no asset loading of their own.
		futuraHeavyFont = Typeface.createFromAsset(getAssets(), "FuturaHeavy.ttf");
		futuraMediumFont = Typeface.createFromAsset(getAssets(), "FuturaMedium.ttf");

		// outside the tab host, pick the layout that has a title bar
		if (!this.getIntent().hasCategory(Intent.CATEGORY_TAB)) {
			Intent intent = this.getIntent();
			intent.getData();
			Bundle bundle = intent.getExtras();

			// Key data would be isSearch
			boolean isSearch = bundle.getBoolean("isSearch");

			// keys in the bundle would be page
			if (!isSearch) {
				// The local isSearch shadows the field, which initializeBusList sets later. An
				// intent that is not a search must carry a "page" extra, because toString is
				// called on it directly.
				page = bundle.get("page").toString();
			}

			// by default, there's only a back button on the title bar
			if (isSearch) {	// there's only a back button and a search button
				// Search, browse and bookmark pages share activity_generic; any other page value,
				// such as a stop page, gets activity_home_search_map.
				this.setContentView(R.layout.activity_generic);
			} else if (page.equals("browse")) {
				// then there's only a back button and a search button
				this.setContentView(R.layout.activity_generic);
			} else if (page.equals("bookmark")) {
				// then there's only a back button and an edit button
				this.setContentView(R.layout.activity_generic);
			} else {
				// then there's only a back button and a search button
				this.setContentView(R.layout.activity_home_search_map);
			}

            // A title extra takes precedence over the activity's own title; stop pages later
            // overwrite this label with the stop name in initializeBusList.
            String title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
            ((TextView)findViewById(R.id.title_text)).setText(title == null ? getTitle() : title);
		} else {
			// this is the Search Tab
			this.setContentView(R.layout.activity_list_content);
		}

		// Kept for code inside inner classes, namely the install dialog's button and the adapter's
		// animation loading.
		context = this;

		initializeBusList();

		baseAdapter = new EfficientAdapter(this);
		this.setListAdapter(baseAdapter);
		// With this key mode, typing keys the activity does not handle starts a local search.
		this.setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);

		// let's initialize actionitem for arrival time menu
		actionItemArrivalTime = new ActionItem();

		actionItemArrivalTime.setTitle("Refresh");
		actionItemArrivalTime.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_clock_normal));
		// Refresh item: clears the selected row's Element so the redraw shows no times and no
		// spinner, then starts loading for that row alone. Only stop pages offer it, because only
		// they have arrivalTime.
		actionItemArrivalTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Element busInformation;
				busInformation = (Element) arrivalTime.get(selectedRowPosition);
				busInformation.hasFinishedLoading = false;
				busInformation.hasInitiatedLoading = false;
				busInformation.code = 0;
				busInformation.nextArrivalTime = "";
				busInformation.subsequentArrivalTime = "";
				busInformation.thirdArrivalTime = "";
				baseAdapter.notifyDataSetChanged();

				// Loading starts only after the cleared state has been queued for redraw.
				busInformation.startLoading();

			}
		});

		// let's initialize actionitem for remove bookmarked bus menu
		actionItemRemoveBookmarkedBuses = new ActionItem();

		actionItemRemoveBookmarkedBuses.setTitle("Delete");
		actionItemRemoveBookmarkedBuses.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
		actionItemRemoveBookmarkedBuses.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bus number is read before removeBookmarkedBuses, because that call replaces
				// busesList; afterwards the same index may name another bus or be past the end.
				Map map = (Map) busesList.get(selectedRowPosition);

				String busNumber = (String) map.get("bus_number");

				removeBookmarkedBuses(selectedRowPosition);

				String text = "Bus number " + busNumber + " removed from bookmarks";
				Toast.makeText(BusListBrowserView.this, text, Toast.LENGTH_SHORT).show();
				// Closes the popup that holds this item, through the item's container field.
				actionItemRemoveBookmarkedBuses.container.dismiss();
			}
		});

		// let's initialize actionitem for bookmark bus stop and bus service
		actionItemBookmarkBusesAndStops = new ActionItem();

		actionItemBookmarkBusesAndStops.setTitle("Bus+Stop");
		actionItemBookmarkBusesAndStops.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
		// Bus+Stop item: saves the bus number together with real_stop_id. The toast uses
		// stop_name, which is set only on stop pages.
		actionItemBookmarkBusesAndStops.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map map = (Map) busesList.get(selectedRowPosition);

				String busNumber = (String) map.get("bus_number");

				addBookmark(selectedRowPosition);

				String text = "Bus number " + busNumber + " at " + stop_name + " added to bookmarks";
				Toast.makeText(BusListBrowserView.this, text, Toast.LENGTH_SHORT).show();


			}
		});

		actionItemBookmarkBuses = new ActionItem();

		actionItemBookmarkBuses.setTitle("Bus");
		actionItemBookmarkBuses.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
		// Bus item: saves the bus number alone; every page type offers it.
		actionItemBookmarkBuses.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Map map = (Map) busesList.get(selectedRowPosition);

				String busNumber = (String) map.get("bus_number");

				addBusToBookmark(selectedRowPosition);

				String text = "Bus number " + busNumber + " added to bookmarks";
				Toast.makeText(BusListBrowserView.this, text, Toast.LENGTH_SHORT).show();

			}
		});

		actionItemBookmarkBusStop = new ActionItem();
		
		actionItemBookmarkBusStop.setTitle("Bus stop");
		actionItemBookmarkBusStop.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
		// Bus stop item: saves the stop for real_stop_id. The toast appears even when
		// addBusStopToBookmark saves nothing because one of the stop's fields was missing.
		actionItemBookmarkBusStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				addBusStopToBookmark(selectedRowPosition);

				String text = stop_name + " added to bookmarks";
				Toast.makeText(BusListBrowserView.this, text, Toast.LENGTH_SHORT).show();

			}
		});

		// this ListView is for the actual bus listing
		ListView listView = getListView();
		// Returning true consumes the long press, so the normal tap handler (which opens
		// directions) does not also run for it.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onLongListItemClick(view, position, id);
				return true;
			}
		});
		
		listView.setFastScrollEnabled(true);

		// let's request interstitial ad if the user has not disabled ad
		requestInterstitialAdIfEnabled();
	}

	
	/**
	 * Opens the map only when the database has a latitude for real_stop_id. It passes a HashMap
	 * under "data" whose "pois" list holds one map containing real_stop_id; an empty stop id or a
	 * missing coordinate shows a toast instead.
	 */
	public void onMapClick(View v) {
		Context context = this;
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		
		if (real_stop_id.equals("")) {
			String text = "No location information available";
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
		} else {
			busguideDB = new BusGuideDB(context);
			busguideDB.open();
			
			// The database is closed right after this single lookup; the returned map is still
			// used after the close.
			Map coordinate = (HashMap) busguideDB.getCoordinateOfRealStopId(real_stop_id);
			busguideDB.close();

			if (coordinate.containsKey("latitude")) {
				Intent intent = new Intent(this, MapViewController.class);

				HashMap mapData	= new HashMap<String, List<Map<String, String>>>();
				Map<String, String> poi = new HashMap<String, String>();

				poi.put("real_stop_id", real_stop_id);

				list.add(poi);
				mapData.put("pois", list);

				// HashMap is Serializable, so putExtra can carry the whole nested structure.
				intent.putExtra("data", mapData);
				startActivity(intent);
			} else {
				String text = "No location information available";
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Unlike the per-row Refresh item, this clears every Element's load flags and texts and
	 * redraws, but starts no load.
	 */
	public void onRefreshClick(View v) {

		Element busInformation;
		for (int i = 0; i < arrivalTime.size(); i++) {
			busInformation = (Element) arrivalTime.get(i);
			busInformation.hasFinishedLoading = false;
			busInformation.hasInitiatedLoading = false;
			busInformation.code = 0;
			busInformation.nextArrivalTime = "";
			busInformation.subsequentArrivalTime = "";
			busInformation.thirdArrivalTime = "";
		}

		baseAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onSearchRequested() {
		// Opens the search UI with no initial query, no preselected text, no app data and local
		// rather than global search; returning true reports the request as handled.
		this.startSearch(null, false, null, false);

		return true;
	}

	/**
	 * Fills busesList, and on stop pages also arrivalTime, from the intent and the database; one
	 * BusGuideDB is opened at the start and closed at the end. It runs from onCreate and again
	 * from every onResume, so each return to the activity reloads the list and, on stop pages,
	 * rebuilds all Elements and requests times again.
	 */
	public void initializeBusList() {
		busguideDB = new BusGuideDB(this);
		busguideDB.open();

		Intent intent = this.getIntent();
		Uri data = intent.getData();
		Bundle bundle = intent.getExtras();

		// Key data would be isSearch
		isSearch = bundle.getBoolean("isSearch");

		// keys in the bundle would be page
		if (!isSearch) {
			page = bundle.get("page").toString();
		}

		if (isSearch) {
			String query = bundle.getString("query");
			busesList = busguideDB.getBusListForQuery(query);

			// no need to load arrival time, because when you are browsing, you
			// have long clicks instead
			arrivalTime = null;
		} else if (page.equals("browse")) {
			busesList = busguideDB.getBusList(this);

			// no need to load arrival time, because when you are browsing, you
			// have long clicks instead
			arrivalTime = null;
		} else if (page.equals("bookmark")) {
			// The bookmark page resolves the bus numbers stored in Preferences into full rows
			// through getBusList(List).
			Preferences preferences = new Preferences(this);
			preferences.open();

			List bookmarkList = preferences.getBusList();
			busesList = busguideDB.getBusList(bookmarkList);

			// no need to load arrival time, because when you are browsing, you
			// have long clicks instead
			arrivalTime = null;

			preferences.close();

			// An empty bookmark list still shows an empty list; the toast only explains how to add
			// bookmarks.
			if (busesList.size() == 0) {
				String text = "No bookmarks found\nTo create bookmarks, hold down on the row for a few seconds";
				Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			}
		} else {
			if (page.equals("browse_by_real_stop_id")) {
				// Stop pages take their parameters from the intent URI's query; get(0) uses the
				// first value when a key repeats.
				real_stop_id = data.getQueryParameters("real_stop_id").get(0);
				stop_name = data.getQueryParameters("stop_name").get(0);
				((TextView)findViewById(R.id.title_text)).setText(stop_name);

				busesList = busguideDB.getBusListFromRealStopId(real_stop_id);
			} else if (page.equals("specific")) {
				String stop_id = data.getQueryParameters("stop_id").get(0);
				stop_name = data.getQueryParameters("stop_name").get(0);
				((TextView)findViewById(R.id.title_text)).setText(stop_name);

				busesList = busguideDB.getBusList(stop_id);
				// The "specific" page starts from stop_id, so real_stop_id has to be looked up;
				// the other stop page is handed real_stop_id directly.
				real_stop_id = busguideDB.getRealStopId(stop_id);
			}
			
			//This load the arrayList with busnumber and
			//ArrivalElement, the HashMap stored in Element,
			// contains also stop_type as well.
			arrivalTime = new ArrayList();
			// Each row gets an Element whose map carries company, query_url, extBusNumber,
			// bus_number, real_stop_id and stop_type. The row map itself also receives stop_type,
			// so the adapter and the long-click code can read it from busesList.
			for (int i = 0; i < busesList.size(); i++) {
				Map busItem = (Map) busesList.get(i);

				String busNumber = (String) busItem.get("bus_number");
				int companyId = Integer.parseInt(busItem.get("company_id").toString());
				String company = (String) busItem.get("company_name");
				
				HashMap map = new HashMap();
				map.put("company", company);
				

				// first we initialize busNumberExt which is used on the querying
				String busNumberExt;
				// The parse only tests whether the number is all digits. Numeric numbers are
				// padded to three characters: "7" becomes "007", "14" becomes "014", and "123"
				// stays. Others are padded to four: "7A" becomes "007A", and "14e" becomes "014e",
				// which is upper-cased to "014E" below.
				try {
					int num = Integer.parseInt(busNumber);

					if (busNumber.length() == 1) {
						busNumberExt = "00" + busNumber;
					} else if (busNumber.length() == 2) {
						busNumberExt = "0" + busNumber;
					} else {
						busNumberExt = busNumber;
					}
				} catch (NumberFormatException exception) {
					if (busNumber.length() == 2) {
						busNumberExt = "00" + busNumber;
					} else if (busNumber.length() == 3) {
						busNumberExt = "0" + busNumber;
					} else {
						busNumberExt = busNumber;
					}
				}
				busNumberExt = busNumberExt.toUpperCase();
				int orderId = Integer.parseInt(busItem.get("order_id").toString());
				
				float fareStage = Float.parseFloat((String) busItem.get("fare_stage"));

				// Two different query_url forms are stored depending on whether order_id is 0;
				// both end with real_stop_id.
				if (orderId == 0) {
					map.put("query_url", "http://www.sbstransit.com.sg/mobileiris/mobresult_dep.aspx?intcode=" + real_stop_id);
				} else {
					map.put("query_url", "http://www.sbstransit.com.sg/mobileiris/index_nextbus.aspx?stopcode=" + real_stop_id);
				}
				map.put("extBusNumber", busNumberExt);
				map.put("bus_number", busNumber);
				map.put("real_stop_id", real_stop_id);
				
				// Queried for every row with the same real_stop_id, so all rows on a page get the
				// same stop type.
				String stopType = busguideDB.stopType(real_stop_id);
				map.put("stop_type", stopType);
				
				busItem.put("stop_type", stopType);

				Element element = new Element(map, this);
				arrivalTime.add(element);
			} // end of for loop

			// Called only after every row's Element exists, because it marks all of them as
			// loading.
			loadArrivalTimeForAllBuses();
		}

		busguideDB.close();
	}

	/**
	 * Makes a separate Element holding only real_stop_id and starts one bulk request on it. It
	 * then marks each row Element hasInitiatedLoading, so the adapter shows a spinner on every row
	 * until that row reports finished.
	 */
	private void loadArrivalTimeForAllBuses() {
		HashMap mapData= new HashMap();
		mapData.put("real_stop_id", real_stop_id);

		Element element = new Element(mapData, this);
		element.startLoadingBulkArrivalTime();

		// set initiated true
		for (int i = 0; i < arrivalTime.size(); i++) {
			Element e = (Element) arrivalTime.get(i);
			e.hasInitiatedLoading = true;
		}
	}		

	@Override
	public void onResume() { // called when this activity is started
		// Both receivers are registered before initializeBusList starts new requests, so a
		// broadcast that arrives once the reload has begun has a receiver waiting.
		IntentFilter intentFilter = new IntentFilter(getString(R.string.FINISHED_LOADING));
		redrawTableReceiver = new RedrawTableReceiver();
		registerReceiver(redrawTableReceiver, intentFilter);

		// this registers for receiving updates on all buses that are loaded to its initial stages
		IntentFilter intentFilter2 = new IntentFilter("sg.nextbus.bulkloadingcompleted");
		elementsUpdated = new ElementsUpdated();
		registerReceiver(elementsUpdated, intentFilter2);

		// After this reload, busesList and arrivalTime are new objects. The adapter reads the
		// fields directly, so its next redraw uses them.
		super.onResume();
		
		// reload the list every time the activity comes back
		initializeBusList();
	}

	@Override
	public void onPause() {

		// stop receiving messages
		//  about arrival time updates for each row
		unregisterReceiver(redrawTableReceiver);
		// Each receiver registered in onResume is unregistered here, keeping registrations paired
		// one to one.
		unregisterReceiver(elementsUpdated);

		super.onPause();
	}

	/**
	 * Shared Runnable that RedrawTableReceiver posts with runOnUiThread, so notifyDataSetChanged
	 * runs on the UI thread.
	 */
	public Runnable updateAdapter = new Runnable() {
		@Override
		public void run() {
			baseAdapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		Map map = (Map) busesList.get(position);
		String busNumber = (String)(map.get("bus_number"));
		Uri data = Uri.parse("sgbuses://?bus_number=" + busNumber);
		
		Intent intent = new Intent("com.torrorio.sgbuses.BUS_DIRECTIONS");
		intent.setData(data);
		startActivity(intent);
	}

	/**
	 * Chooses the popup items by page. Search and browse pages offer only Bus, and the bookmark
	 * page offers only Delete. Stop pages offer Bus+Stop, Bus stop and Bus, with Refresh first
	 * when arrivalTime is non-null. Every branch stores the position in selectedRowPosition, which
	 * the item listeners read.
	 */
	protected void onLongListItemClick(View v, int position, long id) {
		// Let's use the new more compact popup menu that is called quick action
		if (isSearch) {
			this.selectedRowPosition = position;
			QuickAction quickAction = new QuickAction(v);
			quickAction.addActionItem(actionItemBookmarkBuses);

			quickAction.setAnimStyle(3);

			// this shows a popup menu
			quickAction.show();

		} else if (page.equals("bookmark")) {
			this.selectedRowPosition = position;
			QuickAction quickAction = new QuickAction(v);
			quickAction.addActionItem(actionItemRemoveBookmarkedBuses);

			quickAction.setAnimStyle(3);

			// this shows a popup menu
			quickAction.show();

		} else if (page.equals("browse")) {
			this.selectedRowPosition = position;
			QuickAction quickAction = new QuickAction(v);
			quickAction.addActionItem(actionItemBookmarkBuses);

			quickAction.setAnimStyle(3);

			// this shows a popup menu
			quickAction.show();
		} else {
			this.selectedRowPosition = position;
			Map map = (Map) busesList.get(position);
			String busNumber = (String) map.get("bus_number");
			int companyId = Integer.parseInt(map.get("company_id").toString());
			try {
				Integer.parseInt((String) map.get("stop_type"));
			} catch(Exception e) {}
			String company = (String) map.get("company_name");

			QuickAction quickAction = new QuickAction(v);

			// Create action item menu depending on whether arrival times are shown
			if (arrivalTime != null) {
				quickAction.addActionItem(actionItemArrivalTime);
				quickAction.addActionItem(actionItemBookmarkBusesAndStops);
				quickAction.addActionItem(actionItemBookmarkBusStop);
				quickAction.addActionItem(actionItemBookmarkBuses);
			} else {
				quickAction.addActionItem(actionItemBookmarkBusesAndStops);
				quickAction.addActionItem(actionItemBookmarkBusStop);
				quickAction.addActionItem(actionItemBookmarkBuses);
			}

			quickAction.setAnimStyle(3);
			quickAction.show();
		}
	}

	/**
	 * Removes the bookmark by bus number, reads back the remaining bookmark list, rebuilds
	 * busesList with a freshly opened database and redraws, so the deleted row disappears at once.
	 */
	private void removeBookmarkedBuses(int index) {
		Preferences preferences = new Preferences(this);
		preferences.open();
		Map map = (Map) busesList.get(index);
		String busNumber = (String) map.get("bus_number");
		preferences.removeBusList(busNumber);

		List bookmarkList = preferences.getBusList();
		preferences.close();

		busguideDB = new BusGuideDB(this);
		busguideDB.open();

		busesList = busguideDB.getBusList(bookmarkList);

		busguideDB.close();
		baseAdapter.notifyDataSetChanged();
	}

	/**
	 * Takes the same steps as removeBookmarkedBuses but is reached from the remove dialog, and it
	 * queries through the busguideDB field instead of opening a new database.
	 */
	private void removeBookmark(int index) {
		Preferences preferences = new Preferences(this);
		preferences.open();
		Map map = (Map) busesList.get(index);
		String busNumber = (String) map.get("bus_number");
		preferences.removeBusList(busNumber);

		List bookmarkList = preferences.getBusList();
		preferences.close();

		busesList = busguideDB.getBusList(bookmarkList);

		baseAdapter.notifyDataSetChanged();
	}

	private void addBusToBookmark(int index) {
		Preferences preferences = new Preferences(this);
		preferences.open();
		Map map = (Map) busesList.get(index);
		String busNumber = (String) map.get("bus_number");
		preferences.saveBusList(busNumber);

		preferences.close();
	}

	/**
	 * Saves the pair of the row's bus number and the page's current real_stop_id.
	 */
	private void addBookmark(int index) {
		Preferences preferences = new Preferences(this);
		preferences.open();
		Map map = (Map) busesList.get(index);
		String busNumber = (String) map.get("bus_number");
		preferences.saveBusAndStopList(busNumber, real_stop_id);

		preferences.close();		
	}
	
	/**
	 * Looks up stop_id, road_id and road_name for real_stop_id. The stop is saved with stop_name
	 * only when those three and real_stop_id are all non-null; otherwise nothing is stored.
	 */
	private void addBusStopToBookmark(int index) {
		BusGuideDB busguideDB = new BusGuideDB(this);
		busguideDB.open();
		Map busStopInfo = (HashMap) busguideDB.getInfoForRealStopID(real_stop_id);
		busguideDB.close();
		
		String Stop_id = (String)busStopInfo.get("stop_id");
		String RoadId = (String)busStopInfo.get("road_id");
		String RoadName = (String) busStopInfo.get("road_name");


		if (Stop_id != null && RoadId != null && RoadName != null && real_stop_id != null) {
			Preferences preferences = new Preferences(this);
			preferences.open();

			preferences.saveStopList(Stop_id, stop_name, RoadId, RoadName, real_stop_id);
			preferences.close();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		// The bus number is read before the switch, so every dialog id reads the busesList row at
		// longClickRowPosition, including the install dialog, which does not use it.
		Map map = (Map) busesList.get(longClickRowPosition);
		String busNumber = (String) map.get("bus_number");

		String message;

		switch(id) {
		case DIALOG_ADD_BOOKMARK:
			message = "Do you want to add " + busNumber + " to your bookmarks?";
			dialog = new AlertDialog.Builder(this)
			.setTitle("Bookmark")
			.setMessage(message)
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					addBookmark(longClickRowPosition);
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.create();
			break;

		case DIALOG_REMOVE_BOOKMARK:
			message = "Do you want to remove " + busNumber + " from your bookmarks?";
			dialog = new AlertDialog.Builder(this)
			.setTitle("Bookmark")
			.setMessage(message)
			.setPositiveButton("YES", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					removeBookmark(longClickRowPosition);
				}
			})
			.setNegativeButton("NO", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {}
			})
			.create();
			break;
		case DIALOG_INSTALL_SBS_NEXT_BUS:
			dialog = new AlertDialog.Builder(this)
			.setTitle("Bus Arrival Time with SBSNextBus")
			.setMessage("You do not have SBSNextBus installed, or you are using an outdated version. SBSNextBus is required to obtain arrival time.")
			.setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Opens a store search page with ACTION_VIEW, started through the stored
					// activity context.
					Uri uri = Uri.parse("http://market.android.com/search?q=pname:com.jerry.sbsNextBus");
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					context.startActivity(intent);
				}
			})
			.setNegativeButton("Later", new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {}
			})
			.create();
			break;
		default:
			// Unrecognised ids produce no dialog.
			dialog = null;
			break;
		} // end of switch statement

		return dialog;
	} // end of onCreateDialog method

	/**
	 * Redraws the list whenever an arrival time has finished loading.
	 */
	public class RedrawTableReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Set the table content here ~ the function to refresh
			if (intent.getAction().equals(context.getString(R.string.FINISHED_LOADING))) {
				runOnUiThread(updateAdapter);
			}
		}
	}

	/**
	 * Parses the "JSON" extra and, for each entry under "results", builds a one-entry object
	 * {"result_status":"OK","results":[entry]}. That object goes to every Element whose bus_number
	 * equals the entry's service_no. Any exception, such as a missing extra, malformed JSON or a
	 * missing key, is swallowed and ends processing of the remaining entries.
	 */
	public class ElementsUpdated extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String jsonString = intent.getStringExtra("JSON");

			try {
				JSONObject object = new JSONObject(jsonString);
				JSONArray bulkResults = object.getJSONArray("results");

				for(int i = 0; i < bulkResults.length(); i++) {
					JSONObject result = (JSONObject) bulkResults.get(i);

					JSONObject temp = new JSONObject();
					temp.put("result_status", "OK");
					JSONArray results2 = new JSONArray();
					results2.put(result);
					temp.put("results", results2);

					String serviceNo = result.getString("service_no");


					for(int j = 0; j < arrivalTime.size(); j++) {
						Element element = (Element) arrivalTime.get(j);
						Map map = element.map;
						// Matches on the unpadded bus_number, so service_no must equal it exactly,
						// letter case included; for example, "14e" does not match "14E".
						if (((String) map.get("bus_number")).equals(serviceNo)) {
							element.setArrivalTime(temp);
		}}}} catch(Exception e) {}
		}}

	/**
	 * List adapter that reuses row views through a ViewHolder.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public EfficientAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return busesList.size();
		}

		public Object getItem(int position) {
			// Returns the position rather than the row map; row data is always read from busesList
			// by index.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a row only when ListView has no recycled view to offer. A recycled view keeps
		 * whatever the previous row set on it, so each visibility and text below is set again on
		 * every call.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no need
			// to re-inflate it. We only inflate a new View when the convertView supplied
			// by ListView is null.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.buslisting_cellitem2, null);

				// Creates a ViewHolder and store references to the children views
				// we want to bind data to.
				holder = new ViewHolder();
				holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
				holder.companyLabel = (TextView) convertView.findViewById(R.id.companyLabel);
				holder.clockButton = (ImageView) convertView.findViewById(R.id.clockButton);
				holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.timeLayout);
				holder.nextBusArrivalTimeLabel = (TextView) convertView.findViewById(R.id.nextBusArrivalTimeLabel);
				holder.subsequentBusArrivalTimeLabel = (TextView) convertView.findViewById(R.id.subsequentBusArrivalTimeLabel);
				holder.activityIndicator = (ProgressBar) convertView.findViewById(R.id.activityIndicator);
				holder.noEstimateLabel = (TextView) convertView.findViewById(R.id.noEstimateLabel);
				holder.wabView = (ImageView) convertView.findViewById(R.id.wabView);

				// set typeface
				holder.titleLabel.setTypeface(futuraHeavyFont);
				holder.nextBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
				holder.subsequentBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
				holder.companyLabel.setTypeface(futuraMediumFont);
				holder.noEstimateLabel.setTypeface(futuraMediumFont);
				convertView.setTag(holder);
			} else {
				// Get the ViewHolder back to get fast access to the child views.
				holder = (ViewHolder) convertView.getTag();
			}

			// Bind the data efficiently with the holder.
			Map map = (Map) busesList.get(position);

			String busNumber = (String) map.get("bus_number");
			int companyId = Integer.parseInt(map.get("company_id").toString());
			try {
				Integer.parseInt((String) map.get("stop_type"));
			} catch(Exception e) {}

			String company = (String) map.get("company_name");

			// Retrieve/assign arrival time
			holder.clockButton.setTag(position);
			holder.clockButton.setOnClickListener(onClockedButtonPressed);
			// Reset before binding, because a recycled view may still show these from another row.
			holder.noEstimateLabel.setVisibility(View.INVISIBLE);
			holder.wabView.setVisibility(View.GONE);
			if (arrivalTime != null) {
				// Make the clock button and time label visible, by showing the clock
				// it's implied that you can see the arrival time
				holder.timeLayout.setVisibility(View.VISIBLE);
				holder.activityIndicator.setVisibility(View.INVISIBLE);
			} else {
				holder.timeLayout.setVisibility(View.INVISIBLE);
				holder.activityIndicator.setVisibility(View.INVISIBLE);

				// INVISIBLE still reserves space, so on pages without arrival times the time
				// layout is also shrunk to zero size to take no room.
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.timeLayout.getLayoutParams();
				layoutParams.width = 0;
				layoutParams.height = 0;
				holder.timeLayout.setLayoutParams(layoutParams);
			}

			holder.titleLabel.setText(busNumber);
			holder.companyLabel.setText(company);
			String hexColor = (String) map.get("color");
			// The stored colour is hex without a leading '#'; for example, "FF0000" is parsed as
			// "#FF0000".
			int color = Color.parseColor("#" + hexColor);
			holder.companyLabel.setTextColor(color);
			// Cleared first so rows that are still loading, or never loaded, show no time left
			// over from a recycled view.
			holder.nextBusArrivalTimeLabel.setText("");
			holder.subsequentBusArrivalTimeLabel.setText("");

			if (arrivalTime != null) {
				Element busInformation = (Element) arrivalTime.get(position);

				String extBusNumber = busInformation.getStringFromMap("extBusNumber");

				// The spinner is visible while loading has started and hidden once it has
				// finished; a finished row also shows the wab icon when isWab is set.
				if (busInformation.hasInitiatedLoading) {
					holder.activityIndicator.setVisibility(View.VISIBLE);
				}

				if (busInformation.hasFinishedLoading) {
					holder.activityIndicator.setVisibility(View.INVISIBLE);
					if(busInformation.isWab) {
						holder.wabView.setVisibility(View.VISIBLE);
					}

					// A finished load with code 200 shows times; any other code shows the
					// no-estimate label instead.
					if (busInformation.code == 200) {
						holder.nextBusArrivalTimeLabel.setText(busInformation.nextArrivalTimeShort);
						holder.nextBusArrivalTimeLabel.setTextColor(busInformation.nextColor);

						String str = busInformation.subsequentArrivalTimeShort;
						int subsequentTimeLength = busInformation.subsequentArrivalTimeShort.length();
      					int thirdTimeLength = 0;

      					if (busInformation.thirdArrivalTimeShort.length() > 0) {
							str += "," + busInformation.thirdArrivalTimeShort;
							thirdTimeLength = busInformation.thirdArrivalTimeShort.length();
						}

						// The second and third times share one label as "second,third", each with
						// its own colour. For "5" and "12", str is "5,12": characters 0 to 1 take
						// subsequentColor, 2 to 4 take thirdColor, and the comma keeps the label's
						// colour.
						Spannable arrivalTimeString = new SpannableString(str);
						arrivalTimeString.setSpan(new ForegroundColorSpan(busInformation.subsequentColor), 0, subsequentTimeLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						if (thirdTimeLength > 0) {
							arrivalTimeString.setSpan(new ForegroundColorSpan(busInformation.thirdColor), subsequentTimeLength + 1, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						}

						holder.subsequentBusArrivalTimeLabel.setText(arrivalTimeString);

						// change font, to protect aganist extremely long text
						if (busInformation.nextArrivalTimeShort.length() > 4) {
							holder.nextBusArrivalTimeLabel.setTypeface(futuraMediumFont);
							holder.nextBusArrivalTimeLabel.setTextSize(13);
						} else {
							holder.nextBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
							holder.nextBusArrivalTimeLabel.setTextSize(35);

						}

					} else {	// show no estimate label
						holder.noEstimateLabel.setVisibility(View.VISIBLE);
						holder.nextBusArrivalTimeLabel.setText("");
						holder.subsequentBusArrivalTimeLabel.setText("");
					}
				}

				// tapped is set by the clock button and cleared here, so the panel animation plays
				// only on the first redraw after a tap.
				if (busInformation.tapped) {
					busInformation.tapped = false;

					Animation animation = AnimationUtils.loadAnimation(context, R.anim.panel_anim);
					holder.timeLayout.startAnimation(animation);
				}
			}

			return convertView;
		}

		/**
		 * Caches the row's child views in the row's tag, so rebinding needs no findViewById calls.
		 */
		class ViewHolder {
			TextView titleLabel;
			TextView nextBusArrivalTimeLabel;
			TextView subsequentBusArrivalTimeLabel;
			TextView companyLabel;
			TextView noEstimateLabel;
			ImageView clockButton;
			ImageView wabView;

			RelativeLayout timeLayout;
			ProgressBar activityIndicator;
		}
	} // end of EfficientAdapter class

	/*** CALLBACK LISTENERS ***/
	private View.OnClickListener onClockedButtonPressed = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The row index comes from the tag that getView put on this clock button.
			selectedRowPosition = Integer.parseInt(v.getTag().toString());		// global object

			// Clears more than the Refresh item does, including the short texts and isWab, and
			// sets tapped so the next getView animates this row's time panel before loading
			// restarts.
			Element busItem = (Element) arrivalTime.get(selectedRowPosition);
			busItem.hasFinishedLoading = false;
			busItem.hasInitiatedLoading = false;
			busItem.code = 0;
			busItem.nextArrivalTime = "";
			busItem.subsequentArrivalTime = "";
			busItem.thirdArrivalTime = "";
			busItem.nextArrivalTimeShort = "";
			busItem.subsequentArrivalTimeShort = "";
			busItem.thirdArrivalTimeShort = "";
			busItem.tapped = true;
			busItem.isWab = false;
			baseAdapter.notifyDataSetChanged();

			busItem.startLoading();
		}
	};
} // end of BusListBrowserView class
