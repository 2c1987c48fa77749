/*
 * Shows the user's bookmarked bus and stop pairs as a list, each row with live arrival times, and
 * a long-press menu of actions. onCreate loads the bookmarks from Preferences and enriches each
 * one from BusGuideDB. It starts one Element loader per row, sorts the rows by distance, then
 * rebuilds the arrivalTime list in that sorted order so that resultList and arrivalTime share
 * indices. EfficientAdapter draws rows from both lists, and RedrawTableReceiver redraws them when
 * a FINISHED_LOADING broadcast arrives. The static selectedRowPosition, set by showQuickAction,
 * tells every action item and the remove dialog which row to act on.
 */
package com.torrorio.sgbuses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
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

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BusAndBusStopViewController extends GenericViewController {

	/**
	 * Index of the row whose quick-action menu was opened last. The action listeners and
	 * onCreateDialog read it instead of taking a position argument, so it must be set before any
	 * of them runs.
	 */
	static int selectedRowPosition;
	/**
	 * The action items are static so the static showQuickAction can add them to a menu, and they
	 * are created anew on each onCreate.
	 */
	static ActionItem actionItemDirection;
	static ActionItem actionItemArrivalTime;
	static ActionItem actionItemCrossApplication;
	static ActionItem actionItemMap;
	static ActionItem actionItemDeleteBookmark;
	
	/**
	 * Bookmark maps loaded from Preferences, sorted by distance in onCreate. Each index must line
	 * up with the same index in arrivalTime.
	 */
	static List resultList;
	
	/**
	 * Dialog id passed to showDialog when no activity handles the cross-application intent.
	 */
	private static final int DIALOG_INSTALL_SBS_NEXT_BUS = 8;
	
	private final int DIALOG_REMOVE_BOOKMARK = 1;
	
	final String ACTIVITY_TAG = "BusAndBusStopView";

	BusGuideDB busguideDB;
	Typeface futuraHeavyFont, futuraMediumFont;
	/**
	 * Created and registered in onResume and unregistered in onPause, so it only redraws while the
	 * activity is in the foreground.
	 */
	RedrawTableReceiver redrawTableReceiver;

	EfficientAdapter baseAdapter;
	/**
	 * One Element per row, in the same order as resultList; getView, the refresh actions and
	 * removeBookmark all index it by row position.
	 */
	static List arrivalTime;
	
	/**
	 * Kept so the anonymous listeners and the adapter can reach this activity as a Context or
	 * Activity.
	 */
	Context context;
	
	@Override
	public void onDestroy() {
		super.onDestroy();	
	}

	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_list_content);
		
		futuraHeavyFont = Typeface.createFromAsset(getAssets(), "FuturaHeavy.ttf");
		futuraMediumFont = Typeface.createFromAsset(getAssets(), "FuturaMedium.ttf");

		arrivalTime = new ArrayList();
		this.context = this;
		
		// The bookmark list is read once here. Later deletions change both Preferences and this
		// in-memory list.
		Preferences p = new Preferences(this);
		p.open();
		resultList = p.getBusAndStopList();
		p.close();
		
		// The database stays open through the enrichment loop and is closed only after the adapter
		// is set.
		busguideDB = new BusGuideDB(this);
		busguideDB.open();
		
		// Assigned again here, so the list created above is discarded. Both run before
		// anything reads arrivalTime.
		arrivalTime = new ArrayList();
		
		// Elements are collected here in bookmark order, then copied into arrivalTime in sorted
		// order further down.
		ArrayList arrivalTimeUnsorted = new ArrayList();
		
		for (int i = 0; i < resultList.size(); i++) {
			final Map entry = (Map) resultList.get(i);
			final String busNumber = (String) entry.get("bus_number");
			String realStopId = (String) entry.get("real_stop_id");
			
			// Looks up this bus at this stop. Any exception in the block below, such as a missing
			// or non-numeric field, sends the entry to the catch path, which builds a row without
			// arrival times.
			Map details = busguideDB.getBusAndBusStopInfo(busNumber, realStopId);
			
			try {
			
				// Parsing company_id doubles as a check: a null or non-numeric value throws and
				// skips arrival support for this row.
				int companyId = Integer.parseInt(details.get("company_id").toString());
				
				entry.put("company_id", details.get("company_id"));
				
				// The company label is chosen by id: 0 keeps the first label, and any other id
				// selects the second.
				String company = "SBS";	
				
				if (companyId != 0) {
					company = "SMRT";
				}
				
				HashMap searchParams = new HashMap();
				searchParams.put("company", company);
				
				{
				
					String extBusNumber;
					String paddedBusNumber = busNumber;
					
					// A numeric bus number is left-padded to three digits, so "7" becomes "007"
					// and "67" becomes "067". A non-numeric one of length 2 or 3 is padded to four
					// characters, so "12X" becomes "012X". Longer values are left as they are.
					try {
						int _busNumber = Integer.parseInt(busNumber);
						
						if (paddedBusNumber.length() == 1) {
							paddedBusNumber = "00" + paddedBusNumber;
						}
						else if (paddedBusNumber.length() == 2) {
							paddedBusNumber = "0" + paddedBusNumber;
						}
					}
					catch (NumberFormatException e) {
						if (paddedBusNumber.length() == 2) {
							paddedBusNumber = "00" + paddedBusNumber;
						}
						else if (paddedBusNumber.length() == 3) {
							paddedBusNumber = "0" + paddedBusNumber;
						}
					}
					
					extBusNumber = paddedBusNumber.toUpperCase();
					
					// orderId and fareStage are parsed only so that bad values throw into the
					// catch path. Their string forms are what gets stored.
					int orderId = Integer.parseInt(details.get("order_id").toString());
					float fareStage = Float.parseFloat((String) details.get("fare_stage"));
					
					entry.put("order_id", details.get("order_id"));
					entry.put("fare_stage", details.get("fare_stage")); // string
					
					searchParams.put("order_id", (String) details.get("order_id"));
					searchParams.put("fare_stage", (String) details.get("fare_stage"));
					
					// Stop ids are left-padded to five characters, so "1012" becomes "01012". The
					// padded value is written back into the entry, which the matching loop below
					// depends on.
					while (realStopId.length() < 5) {
						realStopId = "0" + realStopId;
					}				
					
					searchParams.put("extBusNumber", extBusNumber);
					searchParams.put("bus_number", busNumber);
					
					searchParams.put("real_stop_id", realStopId);
					entry.put("real_stop_id", realStopId);
					
					// get stop_type, longitude, latitude from coordinate
					
					{
						// Stop type and coordinates come from a second lookup keyed by the padded
						// stop id. They are copied into both the entry, for display and sorting,
						// and searchParams, for the loader.
						Map coordinate = busguideDB.getCoordinateOfRealStopId(realStopId);
						
						String stopType = (String) coordinate.get("stop_type"); 
						searchParams.put("stop_type", stopType);
						entry.put("stop_type", stopType);
						
						String latitude = (String) coordinate.get("latitude");
						String longitude = (String) coordinate.get("longitude");
						
						entry.put("latitude", latitude); // string
						entry.put("longitude", longitude); // string
						
						searchParams.put("latitude", latitude); // string
						searchParams.put("longitude", longitude); // string
						
						// Distance in metres from the current fix is stored as a string. "0"
						// stands for unknown, both here and in the comparator and getView.
						if (Global.locAvailable) {
							if (latitude != null && longitude != null) {
								float [] results = new float[2];
								Location.distanceBetween(Global.latitude, Global.longitude, Double.parseDouble(latitude), Double.parseDouble(longitude), results);
							
								entry.put("distance", results[0]+"");		
							}
							else {
								entry.put("distance", "0");
							}
						}
						else {
							entry.put("distance", "0");
						}
					}
					
					// Rows that reach this point support arrival times, and loading starts
					// immediately, before the list is sorted or shown.
					Element e = new Element(searchParams, this);
					e.supportArrivalTime = true;
					e.startLoading();
					
					arrivalTimeUnsorted.add(e);

					Log.d("xxxxxx","xxx"+searchParams);
				}
			}
			catch (Exception e) {
				// The fallback Element wraps the bookmark map itself and never starts loading, so
				// its row shows no arrival times.
				Element e1 = new Element((HashMap)entry, this);
				e1.supportArrivalTime = false;
				arrivalTimeUnsorted.add(e1);
			}

		}
		
		// Sorts the bookmark rows nearest first. Ties and unknown distances keep their stored
		// order, because Collections.sort is stable.
		Collections.sort(resultList, distanceNameComparator);
		
		// Rebuilds arrivalTime in the sorted order by pairing each entry with the first Element
		// whose bus_number and real_stop_id match. If two bookmarks have the same bus and stop,
		// both rows take the first match.
		for (int i = 0; i < resultList.size(); i++) {
			final Map entry = (Map) resultList.get(i);
			
			for (int j = 0; j < arrivalTimeUnsorted.size(); j++) {
				final Element el = (Element) arrivalTimeUnsorted.get(j);				
				final Map arrivalTimeUnsorted_entry = el.map;
				
				// Matches on the padded real_stop_id. The entry was padded in place above
				// and searchParams got the same value, so both sides compare equal. In the catch
				// path the Element wraps the entry map itself, so it always matches.
				if (entry.get("bus_number").equals(arrivalTimeUnsorted_entry.get("bus_number")) && entry.get("real_stop_id").equals(arrivalTimeUnsorted_entry.get("real_stop_id")) ) {
					arrivalTime.add(el);
					break;
				}
			}
		}
		
		baseAdapter = new EfficientAdapter(this);
		setListAdapter(baseAdapter);
		
		busguideDB.close();
		
		// Refresh resets the selected row's Element state and redraws, so the old times disappear
		// before the new load starts.
		actionItemArrivalTime = new ActionItem();
		actionItemArrivalTime.setTitle("Refresh");
		actionItemArrivalTime.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_clock_normal));
		actionItemArrivalTime.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Element el = (Element) arrivalTime.get(selectedRowPosition);
				el.hasFinishedLoading = false;
				el.hasInitiatedLoading = false;
				el.code = 0;
				el.nextArrivalTime = "";
				el.subsequentArrivalTime = "";
				el.thirdArrivalTime = "";
				baseAdapter.notifyDataSetChanged();
				el.startLoading();
			}
		});
			
		actionItemDeleteBookmark = new ActionItem();
		actionItemDeleteBookmark.setTitle("Delete");
		actionItemDeleteBookmark.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
		actionItemDeleteBookmark.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				// The bus number and stop name are read before removeBookmark, because that call
				// removes the entry from resultList.
				Map entry = (Map) resultList.get(selectedRowPosition);
				final String busNumber = (String) entry.get("bus_number");
				final String stopName = (String) entry.get("stop_name");

				removeBookmark(selectedRowPosition);
				
				String message = "Bus number " + busNumber + " at " + stopName + " removed from bookmarks";
				Toast.makeText(BusAndBusStopViewController.this, message, Toast.LENGTH_SHORT).show();
            
				actionItemDeleteBookmark.container.dismiss();
			}
		});

		actionItemCrossApplication = new ActionItem();
		actionItemCrossApplication.setTitle("SBS Next Bus");
		actionItemCrossApplication.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_nextbus_normal));
		// Hands the selected stop and bus to another app through a custom intent action. The ids
		// are padded the same way as in onCreate.
		actionItemCrossApplication.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				try {
					Map entry = (Map) resultList.get(selectedRowPosition);
					String busNumber = (String) entry.get("bus_number");
					String realStopID = (String)entry.get("real_stop_id");
                
					while (realStopID.length() < 5) {
						realStopID = "0" + realStopID;
					}
						
					String paddedBusNumber = busNumber;
					
					try {
						int _busNumber = Integer.parseInt(busNumber);
						
						if (paddedBusNumber.length() == 1) {
							paddedBusNumber = "00" + paddedBusNumber;
						}
						else if (paddedBusNumber.length() == 2) {
							paddedBusNumber = "0" + paddedBusNumber;
						}
					}
					catch (NumberFormatException e) {
						if (paddedBusNumber.length() == 2) {
							paddedBusNumber = "00" + paddedBusNumber;
						}
						else if (paddedBusNumber.length() == 3) {
							paddedBusNumber = "0" + paddedBusNumber;
						}
					}
					
					busNumber = paddedBusNumber.toUpperCase();
                                
					Intent i = new Intent("com.jerry.sbsNextBus.hcsbsNextBus");
                
					// The extra is the padded stop id and bus number joined by a comma, for
					// example "01012,007".
					String paramURL = realStopID + "," + busNumber;

					i.putExtra("getURL",paramURL);
					i.putExtra("fromApp", "com.torrorio.sgbuses");
                
					// If no installed activity handles the action, startActivity throws
					// ActivityNotFoundException and the install dialog is requested instead.
					startActivity(i);

				}
				catch (ActivityNotFoundException ex) {
					((Activity)context).showDialog(DIALOG_INSTALL_SBS_NEXT_BUS);
				}
				
			}
		});
			
		// Opens MapViewController for the selected stop, but only when its padded stop id has a
		// coordinate row with a latitude.
		actionItemMap = new ActionItem();
		actionItemMap.setTitle("Map");
		actionItemMap.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_map_normal));
		actionItemMap.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Map entry = (Map) resultList.get(selectedRowPosition);
				final String realStopID = (String) entry.get("real_stop_id");
				
				if (realStopID.equals("")) {
					Toast.makeText(BusAndBusStopViewController.this, "No location information available", Toast.LENGTH_SHORT).show();
				}
				else {
					
					BusGuideDB helper = new BusGuideDB(BusAndBusStopViewController.this);
					helper.open();
					HashMap coordinateEntry = (HashMap) helper.getCoordinateOfRealStopId(realStopID);
					helper.close();
					
					if (coordinateEntry.containsKey("latitude")) {

						Intent intent = new Intent(BusAndBusStopViewController.this, MapViewController.class);	
						ArrayList stopsArray = new ArrayList();
						HashMap stopsMapping = new HashMap();
						stopsMapping.put("real_stop_id", realStopID);
						stopsArray.add(stopsMapping);
						// The map screen receives a "pois" list holding one map with just the stop
						// id, sent as a Serializable HashMap extra.
						HashMap data = new HashMap();
						data.put("pois", stopsArray);
						intent.putExtra("data", data);
						startActivity(intent);
					}else {
						Toast.makeText(BusAndBusStopViewController.this, "No location information available", Toast.LENGTH_SHORT).show();
					}
				}
				
				actionItemMap.container.dismiss();
			}
		});
		
		// Opens walking-style directions in a maps web URL from the current fix to the selected
		// stop.
		actionItemDirection = new ActionItem();
		actionItemDirection.setTitle("Direction");
		actionItemDirection.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_direction_normal));
		actionItemDirection.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				Map entry = (Map) resultList.get(selectedRowPosition);
				final String realStopID = (String) entry.get("real_stop_id");
				
				if (realStopID.equals("")) {
					Toast.makeText(BusAndBusStopViewController.this, "No direction information available", Toast.LENGTH_SHORT).show();
				}
				else {
					BusGuideDB helper = new BusGuideDB(BusAndBusStopViewController.this);
					helper.open();
					HashMap coordinateEntry = (HashMap) helper.getCoordinateOfRealStopId(realStopID);
					helper.close();
					// Needs both a stored stop coordinate and a current position. A latitude or
					// longitude of exactly 0 is taken to mean no fix.
					if (!coordinateEntry.containsKey("latitude") || Global.latitude == 0 || Global.longitude == 0) {
						Toast.makeText(BusAndBusStopViewController.this, "No direction information available", Toast.LENGTH_SHORT).show();
					}
					else {
						String startAddress = "Your+Location";
						String endAddress = (String) entry.get("stop_name");
						double latSrc = Global.latitude;
						double lngSrc = Global.longitude;
						
						double latDest = Double.parseDouble((String)coordinateEntry.get("latitude"));
						double lngDest = Double.parseDouble((String)coordinateEntry.get("longitude"));
						
						// Only the stop name is URI-encoded, because the coordinates are plain
						// numbers.
						Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?f=d&saddr="+startAddress+"@"+latSrc+","+lngSrc+"&daddr="+Uri.encode(endAddress)+"@"+latDest+","+lngDest+"&hl=en&dirflg=w"));
						startActivity(intent);
					}
				}
				
				actionItemMap.container.dismiss();
			}
		});
		
		// Returning true consumes the long press, so a normal item click does not also fire.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
	        @Override
	        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
	        	onLongListItemClick(v,position,id);
	    		return true;
	        }
	    });
		
		requestInterstitialAdIfEnabled();
	}
	
	/**
	 * Records the row before the menu appears, because every action item reads selectedRowPosition
	 * when it is tapped.
	 */
	public static void showQuickAction(final View view, int rowPosition, int animationType) {
		
		selectedRowPosition = rowPosition;
		
		final QuickAction quickAction = new QuickAction(view);
		quickAction.addActionItem(actionItemArrivalTime);
		quickAction.addActionItem(actionItemMap);
		quickAction.addActionItem(actionItemDirection);
		quickAction.addActionItem(actionItemDeleteBookmark);
		quickAction.addActionItem(actionItemCrossApplication);
		quickAction.setAnimStyle(animationType);
		quickAction.show();
		

	}
	
	protected void onLongListItemClick(View v, int position, long id) {
		showQuickAction(v, position, 3);
	}
	
	/**
	 * Removes the bookmark from Preferences, then from resultList and arrivalTime at the same
	 * index to keep the two lists aligned, then redraws.
	 */
	private void removeBookmark(int position) {
		
		Preferences pref = new Preferences(this);
		pref.open();
		
        Map entry = (Map)resultList.get(position);
        final String realStopID = (String) entry.get("real_stop_id");
        final String busNumber = (String) entry.get("bus_number");
        
        pref.removeBusAndStopList(busNumber, realStopID);
        resultList.remove(position);
        arrivalTime.remove(position);
        pref.close();
        
        this.baseAdapter.notifyDataSetChanged();
	}
	
/**
 * Builds the confirmation dialog for DIALOG_REMOVE_BOOKMARK. Any other id returns null.
 */
@Override
	
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;		
				
		// The stop name is read from the selected row for every dialog id, so selectedRowPosition
		// must be a valid index whenever this runs.
		Map entry = (Map)resultList.get(selectedRowPosition);
		String stop_label = (String)entry.get("stop_name");
		
		switch(id) {
		
		case DIALOG_REMOVE_BOOKMARK:
			String messageRemoveBookmark = "Do you want to remove " + stop_label + " from your bookmarks?";
			
			dialog = new AlertDialog.Builder(this)
	        .setTitle("Bookmark")
    		.setMessage(messageRemoveBookmark)
    		.setPositiveButton("YES", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
                    removeBookmark(selectedRowPosition);
                }
    		})
    		.setNegativeButton("NO", new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int which) {
                }
    		})
            .create();
	        break;
		
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	
	/**
	 * Orders bookmark maps by their "distance" string, parsed as a float. A missing or unparseable
	 * value counts as 0, so such rows sort before every row with a positive distance.
	 */
	private static final Comparator<Map> distanceNameComparator =
	    new Comparator<Map>(){
		@Override
	    public int compare(Map o1, Map o2){
			
			float o1_distance = 0;
			float o2_distance = 0;
			
			try {
				o1_distance = Float.parseFloat((String) o1.get("distance"));
			}
			catch (Exception e) {
				
			}
			
			try {
				o2_distance = Float.parseFloat((String) o2.get("distance"));
			}
			catch (Exception e) {
				
			}
			
			// Explicit comparisons return -1, 0 or 1. For example, 120.5 against 80.0 returns 1,
			// so the 80 m row comes first.
			if (o1_distance > o2_distance) {
				return 1;
			}
			else if (o1_distance < o2_distance) {
				return -1;
			}
			else {
				return 0;
			}
			
	    }
	};
	
	/**
	 * Redraws the list from the current Element states. It is posted by the receiver so the
	 * adapter is always notified on the UI thread.
	 */
	public Runnable updateAdapter = new Runnable() {

        public void run() {
            baseAdapter.notifyDataSetChanged();
        }
    };
	
	/**
	 * Reacts only to the FINISHED_LOADING action. Any other action reaching it is ignored.
	 */
	public class RedrawTableReceiver extends BroadcastReceiver {	        
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        if (intent.getAction().equals(context.getString(R.string.FINISHED_LOADING))) {
	        	
	        	runOnUiThread(updateAdapter);	
	        	
	        }
	    }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.refreshAd();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	/**
	 * Registration happens here and unregistration in onPause, so each resume and pause pair
	 * registers exactly one receiver.
	 */
	@Override
	public void onResume() {
		IntentFilter intentFilter = new IntentFilter(getString(R.string.FINISHED_LOADING));		
		redrawTableReceiver = new RedrawTableReceiver();		
		registerReceiver(redrawTableReceiver, intentFilter);
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		unregisterReceiver(redrawTableReceiver);
		super.onPause();
	}
	
	/**
	 * Clock button handler: the row index comes from the button's tag, which getView sets to the
	 * position on every bind.
	 */
	private View.OnClickListener onClockedButtonPressed = new View.OnClickListener() {
	    public void onClick(View v) {
	    	int row = Integer.parseInt(v.getTag().toString());
	    		    		
	    	Element el = (Element) arrivalTime.get(row);
			el.hasFinishedLoading = false;
			el.hasInitiatedLoading = false;
			el.code = 0;
			el.nextArrivalTime = "";
			el.subsequentArrivalTime = "";
			el.thirdArrivalTime = "";
			el.nextArrivalTimeShort = "";
			el.subsequentArrivalTimeShort = "";
			el.thirdArrivalTimeShort = "";
			// tapped makes the next getView run the slide animation once. The short time strings
			// and the isWab flag are cleared, so the old values are not shown while loading.
			el.tapped = true;
			el.isWab = false;
			baseAdapter.notifyDataSetChanged();
			el.startLoading();
	    }

	};
	
	/**
	 * Holds the child views of one row layout, so recycled rows skip the findViewById lookups.
	 */
	class ViewHolder {
    	TextView busNameLabel;
    	TextView stopNameLabel;
    	TextView roadNameLabel;
    	TextView distanceLabel;
		TextView realStopIdLabel;
		TextView nextBusArrivalTimeLabel;
		TextView subsequentBusArrivalTimeLabel;
		TextView noEstimateLabel;
		ImageView wabView;
		ImageView clockButton;
		ProgressBar activityIndicator;
		RelativeLayout timeLayout;
	}
	
	/**
	 * Opens the bus list for the tapped stop, using the real stop id when there is one. Otherwise
	 * it falls back to stop_id with the "specific" page.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Map entry = (Map) resultList.get(position);
		String stopID = (String)entry.get("stop_id");
		
		String stopName = (String)entry.get("stop_name");

		String realStopID = (String) entry.get("real_stop_id");
		
		// At this point real_stop_id holds the value padded in onCreate, for example "01012". An
		// empty string selects the stop_id branch.
		if (realStopID.length() > 0) {
			Log.d("stop list","browse by real_stop_id");
			
			String data = "sgbuses://?real_stop_id=" + realStopID + "&stop_name=" + Uri.encode(stopName);
			Uri busStopResourcePath = Uri.parse(data);
	        Intent busStopIntent = new Intent("com.torrorio.sgbuses.BUS_LIST");
	        busStopIntent.putExtra("page", "browse_by_real_stop_id");
	        busStopIntent.setData(busStopResourcePath);
	        startActivity(busStopIntent);

		}
		else {
			Log.d("stop list","browse by stop_id");
			
			String data = "sgbuses://?stop_id=" + stopID + "&stop_name=" + Uri.encode(stopName);
			Uri busStopResourcePath = Uri.parse(data);
	        Intent busStopIntent = new Intent("com.torrorio.sgbuses.BUS_LIST");
	        busStopIntent.putExtra("page", "specific");
	        busStopIntent.setData(busStopResourcePath);
	        startActivity(busStopIntent);
		}
	}
	
	/**
	 * Draws each row from resultList and arrivalTime at the same position. Item and id are just
	 * the position.
	 */
	private class EfficientAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		
		public EfficientAdapter(Context context) {

			super();
			
			// Cache the LayoutInflate to avoid asking for a new one each time. 
			mInflater = LayoutInflater.from(context);
			
		}

		/**
		 * Make a view to hold each row. 
		 * 
		 * @see android.widget.ListAdapter#getView(int, android.view.View,
		 *	android.view.ViewGroup)
		 */

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// A ViewHolder keeps references to children views to avoid unnecessary calls 
			// to findViewById() on each row.
				
			ViewHolder holder;
			
			// Fonts and view lookups are set up only when a row view is inflated. Recycled views
			// keep them through the tagged holder.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.busno_and_busstop_cellitem, null);
				// Creates a ViewHolder and store references to the children views 
				// we want to bind data to. 
				holder = new ViewHolder();
				holder.busNameLabel = (TextView) convertView.findViewById(R.id.busNameLabel);
				holder.stopNameLabel = (TextView) convertView.findViewById(R.id.stopNameLabel);
				holder.roadNameLabel = (TextView) convertView.findViewById(R.id.roadNameLabel);
				holder.realStopIdLabel = (TextView) convertView.findViewById(R.id.realStopIdLabel);
				holder.distanceLabel = (TextView) convertView.findViewById(R.id.distanceLabel);
				holder.subsequentBusArrivalTimeLabel = (TextView) convertView.findViewById(R.id.subsequentBusArrivalTimeLabel);
				holder.nextBusArrivalTimeLabel = (TextView) convertView.findViewById(R.id.nextBusArrivalTimeLabel);
				holder.clockButton = (ImageView) convertView.findViewById(R.id.clockButton);
				holder.activityIndicator = (ProgressBar) convertView.findViewById(R.id.activityIndicator);
				holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.timeLayout);
				holder.noEstimateLabel = (TextView) convertView.findViewById(R.id.noEstimateLabel);
				holder.wabView = (ImageView) convertView.findViewById(R.id.wabView);
					
				holder.busNameLabel.setTypeface(futuraHeavyFont);
				holder.subsequentBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
				holder.nextBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
				
				holder.stopNameLabel.setTypeface(futuraMediumFont);
				holder.roadNameLabel.setTypeface(futuraMediumFont);
				holder.realStopIdLabel.setTypeface(futuraMediumFont);
				holder.distanceLabel.setTypeface(futuraMediumFont);
				convertView.setTag(holder);
			
			} else {
				
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Bind the data efficiently with the holder.
	
			holder.clockButton.setTag(position);
			// The tag and listener are set on every bind, because a recycled view may have
			// belonged to another position.
			holder.clockButton.setOnClickListener(onClockedButtonPressed);
			// Reset on each bind, because a recycled view may still show the no-estimate label
			// from an earlier row.
			holder.noEstimateLabel.setVisibility(View.INVISIBLE);
			
			Map entry = (Map) resultList.get(position);

			String stopName = (String) entry.get("stop_name");
			final String busNumber = (String) entry.get("bus_number");

			String labelStopName = Global.capitalizeFirstLetters(stopName);
			String labelRoadName = Global.capitalizeFirstLetters((String)entry.get("road_name"));
			String labelRealStopID = (String)entry.get("real_stop_id");
			
			// Display padding of the stop id, matching what onCreate stored. An unpadded id such
			// as "1012" shows as "01012".
			while (labelRealStopID.length() < 5) {
				labelRealStopID = "0" + labelRealStopID;
			}
			String labelFare = (String)entry.get("fare_stage");
			
			int iStopType;
			
			try {
				iStopType = Integer.parseInt((String)entry.get("stop_type"));
			}
			catch(Exception e) {
				
			}
		        			
			holder.busNameLabel.setText(busNumber);
			holder.stopNameLabel.setText(labelStopName);
			holder.roadNameLabel.setText(labelRoadName);
			holder.wabView.setVisibility(View.GONE);
			
			try {
				// Stop ids containing "NOID" get no id label and no clock button. A missing id
				// throws earlier, at the padding loop, so the catch here only covers these view
				// calls.
				if (labelRealStopID.contains("NOID")) {			
					holder.realStopIdLabel.setText("");
					holder.clockButton.setVisibility(View.INVISIBLE);
					holder.activityIndicator.setVisibility(View.INVISIBLE);
				}
				else {
					holder.realStopIdLabel.setText(labelRealStopID);
					holder.clockButton.setVisibility(View.VISIBLE);
					holder.activityIndicator.setVisibility(View.INVISIBLE);
				}
				
				
		
				
			}
			catch (Exception e){

				holder.realStopIdLabel.setText("");
				holder.clockButton.setVisibility(View.INVISIBLE);
				holder.activityIndicator.setVisibility(View.INVISIBLE);
			}
			
			// Distance formatting: 0 or an unparseable value shows blank. Below 1000 it shows
			// whole metres, so 432.6 becomes "433 m". From 1000 up it shows kilometres with two
			// decimals, so 1534 becomes "1.53 km".
			if (Global.locAvailable) {
				try {
					float distance = Float.parseFloat((String) entry.get("distance"));
					
					if (distance == 0) {
						holder.distanceLabel.setText("");
					}
					else {
						if (distance < 1000) {
							DecimalFormat df = new DecimalFormat("#0 m");
				            String formatted = df.format(distance);
							holder.distanceLabel.setText(formatted);
						}
						else {
							DecimalFormat df = new DecimalFormat("#0.00 km");
				            String formatted = df.format(distance/1000);
							holder.distanceLabel.setText(formatted);
						}
					}
				}
				catch (Exception e) {
					holder.distanceLabel.setText("");
				}
			}
			else {
				holder.distanceLabel.setText("");

			}
			
			holder.nextBusArrivalTimeLabel.setText("");
			holder.subsequentBusArrivalTimeLabel.setText("");
			
			// Both time labels are cleared first, so a recycled row never shows another row's
			// times while this one is loading.
			if (arrivalTime == null) {
			}
			else {
				Element el = (Element) arrivalTime.get(position);
				
				// The spinner appears once loading starts and is hidden again when
				// hasFinishedLoading is set.
				if (el.hasInitiatedLoading) {
					holder.activityIndicator.setVisibility(View.VISIBLE);
				}
				
				if (el.hasFinishedLoading) {
					
					holder.activityIndicator.setVisibility(View.INVISIBLE);
					
					if (el.isWab) {
						holder.wabView.setVisibility(View.VISIBLE);
					}
					
					// Only a result code of 200 shows times. Any other finished result shows the
					// no-estimate label instead.
					if (el.code == 200) {
						holder.nextBusArrivalTimeLabel.setText(el.nextArrivalTimeShort);
						holder.nextBusArrivalTimeLabel.setTextColor(el.nextColor);
						
						// The second and third times are joined as "a,b" in one label. With "5"
						// and "12" the text is "5,12", the first span covers index 0 to 1, and the
						// second covers 2 to 4, skipping the comma.
						String display = el.subsequentArrivalTimeShort;
						int firstDisplayLength = el.subsequentArrivalTimeShort.length();
						int secondDisplayLength = 0;
						
						if (el.thirdArrivalTimeShort.length() > 0) {
							display += "," + el.thirdArrivalTimeShort;
							
							secondDisplayLength = el.thirdArrivalTimeShort.length();
						}
						
						Spannable spanText = new SpannableString(display);
						
						spanText.setSpan(new ForegroundColorSpan(el.subsequentColor), 0, firstDisplayLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Color the subsequent arrival time
						
						if (secondDisplayLength > 0) {
							spanText.setSpan(new ForegroundColorSpan(el.thirdColor), firstDisplayLength+1, display.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // Color the third arrival time
						}
						
						holder.subsequentBusArrivalTimeLabel.setText(spanText);
						
						// A short next time, such as a two-character value, stays large in the
						// heavy font. Anything over four characters switches to the medium font at
						// size 13 so it fits.
						if (el.nextArrivalTimeShort.length() > 4) {
							holder.nextBusArrivalTimeLabel.setTypeface(futuraMediumFont);
							holder.nextBusArrivalTimeLabel.setTextSize(13);
						}
						else {
							holder.nextBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
							holder.nextBusArrivalTimeLabel.setTextSize(35);
						}

					}
					else {
						holder.noEstimateLabel.setVisibility(View.VISIBLE);
						holder.nextBusArrivalTimeLabel.setText("");
						holder.subsequentBusArrivalTimeLabel.setText("");
					}
					
				}
				
				// The flag is cleared as soon as it is read, so the slide animation plays only on
				// the first redraw after a clock tap.
				if (el.tapped) {
					el.tapped = false;
					Animation slideUp = AnimationUtils.loadAnimation(BusAndBusStopViewController.this.context,
							R.anim.panel_anim);
			        holder.timeLayout.startAnimation(slideUp);        
				}
			}

			return convertView;		
		
		}

		@Override
		public int getCount() {
			// The row count comes from resultList alone, so arrivalTime must have at least as many
			// elements, or getView's lookup fails.
			return resultList.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
	
}
