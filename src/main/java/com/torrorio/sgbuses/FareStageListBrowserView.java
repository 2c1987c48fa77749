/*
 * Shows the stops of one bus route in one direction as a list, with per-row arrival times, and
 * offers per-stop actions. onCreate reads bus_number and direction from the launching Uri, loads
 * the stop maps from the database into fareStageList, and builds a parallel arrivalTime list
 * holding one Element per stop at the same index. The adapter and all click handlers index both
 * lists by row position. A long press stores the row in selectedRowPosition and opens a popup
 * whose action items read that field. A broadcast receiver, registered between onResume and
 * onPause, redraws the list when a finished-loading broadcast arrives.
 */
package com.torrorio.sgbuses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.gsm.SmsManager;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Relies on the base class for setListAdapter, getListView, onListItemClick,
 * requestInterstitialAdIfEnabled and refreshAd, none of which are defined here.
 */
public class FareStageListBrowserView extends GenericViewController  {	
    /**
     * Created once in onCreate; notifyDataSetChanged on it is called by the refresh action, the
     * clock button and the redraw receiver.
     */
    EfficientAdapter baseAdapter;
    Context context;
    /**
     * Written only by showQuickAction and read by every popup action listener, so each action
     * works on the most recently long-pressed row.
     */
    int selectedRowPosition;
    /**
     * Read only when the add-bookmark dialog is first built in onCreateDialog.
     */
    int longClickRowPosition;
    
    /**
     * Static, so it is shared by every instance of this screen and holds the value from the most
     * recent onCreate.
     */
    static boolean isSBS;
    String bus_number;
    /**
     * Each entry is a Map read with keys such as stop_id, stop_name, road_id, road_name,
     * real_stop_id, order_id, fare_stage and stop_type; its index is the list row position.
     */
    List fareStageList;            // List containing the data of each fare stage
    /**
     * Holds one Element per fare stage in the same order as fareStageList, so getView and the
     * handlers can use one position for both; the two lists must keep the same size.
     */
    List arrivalTime;
	static int arrival_position_clicked;
	
    ActionItem actionItemArrivalTime;
    ActionItem actionItemBookmarkBusAndStop;
    ActionItem actionItemBookmarkBusStop;
    ActionItem actionItemBookmarkBus;
    ActionItem actionItemCrossApplication;
    ActionItem actionItemMap;
    ActionItem actionItemDirection;
    
    String page;
    BusGuideDB busguideDB;
	/**
	 * Read by the positive button of the DIALOG_YES_NO_IRIS dialog at the moment it is pressed,
	 * not when the dialog is built.
	 */
	String sendTo;
	String messageContent;
	
	/* Dialog Window Types */
	private static final int DIALOG_YES_NO_IRIS = 1;
	/**
	 * These ids are passed to showDialog and matched in onCreateDialog, so each must be distinct.
	 */
	private static final int DIALOG_IRIS_SUCCESS = 2;
	private static final int DIALOG_IRIS_FAILED = 3;
	private static final int DIALOG_IRIS_NO_SUPPORT = 4;
	private static final int DIALOG_IRIS_NOT_SINGTEL = 5;
	private final int DIALOG_REMOVE_BOOKMARK = 6;
	private final int DIALOG_ADD_BOOKMARK = 7;
	private static final int DIALOG_INSTALL_SBS_NEXT_BUS = 8;

	
	
	/**
	 * Replaced by a new receiver on each onResume and unregistered in onPause, so at most one is
	 * registered at a time.
	 */
	RedrawTableReceiver redrawTableReceiver;
	
	/**
	 * Zero-padded, upper-cased bus number; it is computed inside the row loop and also used by the
	 * external next-bus action.
	 */
	String extBusNumber;
	/**
	 * Loaded once and shared by every list row that getView inflates.
	 */
	Typeface futuraHeavyFont;
	Typeface futuraMediumFont;
	
	/**
	 * Closes the database opened in onCreate; the map and direction handlers open and close their
	 * own instances, so this does not affect them.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		busguideDB.close();
	}

    final String ACTIVITY_TAG = "FareStageListBrowserView";
    
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d("onCreate", "FareStageListBrowserView");
        super.onCreate(savedInstanceState);						// Setup the screen       
        
        // Both fonts must exist before the adapter is attached, because getView applies them to
        // each newly inflated row.
        futuraHeavyFont = Typeface.createFromAsset(this.getAssets(), "FuturaHeavy.ttf");
        futuraMediumFont = Typeface.createFromAsset(this.getAssets(), "FuturaMedium.ttf");
    
        setContentView(R.layout.activity_map_search);
        
        // Let the current existence be a global point
        context = this;
    	
        // Obtain the data passed by previous view
        Uri uri = getIntent().getData();			// Get the values passed through the URL
		 
		// Get the bus number and direction
        List<String> temp = uri.getQueryParameters("bus_number");
        bus_number = temp.get(0);
        temp = uri.getQueryParameters("direction");
        String direction = temp.get(0);
        
        // Get the list of fare stage available
        busguideDB = new BusGuideDB(this);
        busguideDB.open();
        // This database instance stays open for the life of the activity and is closed in
        // onDestroy.
        fareStageList = busguideDB.getFareStageList(bus_number, direction);	
      
        // Set the header to the bus number
        TextView bus_number_label = (TextView) findViewById(R.id.title_text);
        bus_number_label.setText(bus_number);
        
        // Initialize with the arrival times with blank times
        arrivalTime = new ArrayList();
        // Checked once for the route; since bus_number does not change in the loop, every row gets
        // the same company value.
        isSBS = busguideDB.supportsIRIS(bus_number);
        // Builds the Elements in the same order as fareStageList so that position i in one list
        // matches position i in the other.
        for(int i=0;i<fareStageList.size();i++){
        	Map element_raw = (Map) fareStageList.get(i);
        	String real_stop_id = (String) element_raw.get("real_stop_id");
        	
    		HashMap<String, String> data = new HashMap<String, String>();
        	if(isSBS){
        		data.put("company", "SBS");
        	}else{
        		data.put("company", "SMRT");
        	}
        	
        	// Construct the external bus number
        	extBusNumber = bus_number;
        	try{
        		Integer.parseInt(bus_number);
        		if(bus_number.length()==1){
        			extBusNumber = "00" + bus_number; 
        		}else if (bus_number.length()==2){
        			extBusNumber = "0" + bus_number;
        		}
        	}catch(NumberFormatException e){
        		// Numbers that are not plain integers are padded to four characters: "7A" becomes
        		// "007A", "10e" becomes "010e" and then "010E" after toUpperCase.
        		if(bus_number.length()==2){
    				extBusNumber = "00" + bus_number; 
    			}else if (bus_number.length()==3){
    				extBusNumber = "0" + bus_number;
    			}
        	}
        	extBusNumber = extBusNumber.toUpperCase();
        	
        	
        	// Construct the query URL
        	String urlStr = null;
        	
        	
        	// order_id must parse as an integer or onCreate throws; an order_id of 0 selects the
        	// departure query page and any other value selects the next-bus page, both keyed by
        	// real_stop_id.
        	int i_order_id = Integer.parseInt((String) element_raw.get("order_id"));

        	Float.parseFloat((String) element_raw.get("fare_stage"));
        	if(i_order_id==0){
        		urlStr = "http://www.sbstransit.com.sg/mobileiris/mobresult_dep.aspx?intcode="+real_stop_id;
        	}else {
        		urlStr = "http://www.sbstransit.com.sg/mobileiris/index_nextbus.aspx?stopcode="+real_stop_id;
        		
        	}
        	data.put("query_url", urlStr);
        	
        	String stopType = (String) element_raw.get("stop_type");

        	// Add other relevent data
        	data.put("extBusNumber", extBusNumber);
        	data.put("bus_number", bus_number);
        	data.put("real_stop_id", real_stop_id);
        	data.put("stop_type", stopType);
        	
        	// The Element takes the row's data map and this activity; its loading is started later
        	// by the refresh action or the clock button.
        	Element element = new Element(data, this);
        	
        	arrivalTime.add(element);
        	
        	
        }
      
       
        	      
        setTitle(bus_number);
        // The adapter is attached only after arrivalTime is filled, since getView indexes
        // arrivalTime by position.
        baseAdapter = new EfficientAdapter(this);
        setListAdapter(baseAdapter);
            	
        // Handle long click to perform various actions
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			// Returning true consumes the long press, so the platform does not also deliver a
			// normal item click for the same touch.
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				onLongListItemClick(view, position, id);
				return true;
			}
        });
        
        
        // Button action...
        
        /* === Get arrival time button === */
        actionItemArrivalTime = new ActionItem();
	    
	    // Refresh clears the loading flags, code and full arrival strings, redraws, then starts
	    // loading; it leaves the short strings, isWab and tapped unchanged, so no panel animation
	    // plays.
	    actionItemArrivalTime.setTitle("Refresh");
	    actionItemArrivalTime.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_clock_normal));
	    actionItemArrivalTime.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// selectedRowPosition is set by showQuickAction for the row that was long pressed.
				Element element = (Element) arrivalTime.get(selectedRowPosition);
		    	
		    	element.hasFinishedLoading = false;
				element.hasInitiatedLoading = false;
				
				element.code = 0;
				element.nextArrivalTime = "";
				element.subsequentArrivalTime = "";
				element.thirdArrivalTime = "";
				
				// The list is redrawn before startLoading so the row shows its cleared state
				// before any new result arrives.
				baseAdapter.notifyDataSetChanged();

				element.startLoading();
		    	
			}
		});
	    
	    /* === Bookmark button === */
        actionItemBookmarkBusAndStop = new ActionItem();
	    
	    actionItemBookmarkBusAndStop.setTitle("Bus+Stop");
        actionItemBookmarkBusAndStop.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
        actionItemBookmarkBusAndStop.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// The stop name is read first so the toast can name the stop that was bookmarked.
				String stop_name = (String) ((Map) fareStageList.get(selectedRowPosition)).get("stop_name");
				addBusAndStopToBookmark(selectedRowPosition);
				
				String msg = "Bus number " + bus_number + " at " +
				stop_name + " added to bookmarks";
				Toast.makeText(FareStageListBrowserView.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	    
	    
	    actionItemBookmarkBusStop = new ActionItem();
	    
	    actionItemBookmarkBusStop.setTitle("Bus stop");
        actionItemBookmarkBusStop.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
        actionItemBookmarkBusStop.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String stop_name = (String) ((Map) fareStageList.get(selectedRowPosition)).get("stop_name");
				addBusStopToBookmark(selectedRowPosition);
				
				String msg = stop_name + " added to bookmarks"; 
				Toast.makeText(FareStageListBrowserView.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	    
	    actionItemBookmarkBus = new ActionItem();
	    
	    actionItemBookmarkBus.setTitle("Bus");
        actionItemBookmarkBus.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
        actionItemBookmarkBus.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				addBusToBookmark(selectedRowPosition);
				
				String msg = bus_number + " added to bookmarks"; 
				Toast.makeText(FareStageListBrowserView.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	    
        actionItemCrossApplication = new ActionItem();
        // Launches another app by action string with the stop id and padded bus number; if no
        // activity handles it, the install dialog is shown instead.
        actionItemCrossApplication.setTitle("SBS Next Bus");
        actionItemCrossApplication.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_nextbus_normal));
        actionItemCrossApplication.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				try{
					String real_stop_id = (String) ((Map) fareStageList.get(selectedRowPosition)).get("real_stop_id");
					
					// Joins the two values with a comma: a stop id S and a padded bus "007" give
					// "S,007".
					String constructedURL = real_stop_id + "," + extBusNumber;
					Intent i = new Intent("com.jerry.sbsNextBus.hcsbsNextBus");  // view service intent
					i.putExtra("getURL", constructedURL);
					i.putExtra("fromApp", "com.torrorio.sgbuses");				// package name
					context.startActivity(i);
				}catch(ActivityNotFoundException e){
					// open failed, offer to install the application
					((Activity) context).showDialog(DIALOG_INSTALL_SBS_NEXT_BUS);
				} 
				
			}
		});

        /* === Map Button === */
        actionItemMap = new ActionItem();
        
        actionItemMap.setTitle("Map");
	    actionItemMap.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_map_normal));
	    actionItemMap.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				String real_stop_id = (String) ((Map) fareStageList.get(selectedRowPosition)).get("real_stop_id");
				
				// An empty real_stop_id means the stop cannot be looked up, so only a toast is
				// shown.
				if(real_stop_id.equals("")){
					Toast.makeText(FareStageListBrowserView.this, "No location information available", Toast.LENGTH_SHORT).show();
				}else{
					// retrieve from the database
			        BusGuideDB busguideDB = new BusGuideDB(FareStageListBrowserView.this);
			        busguideDB.open();
			        HashMap<String, String> coordinate = (HashMap<String, String>) busguideDB.getCoordinateOfRealStopId(real_stop_id);
			        busguideDB.close();
			        
			        // The stop is mapped only if the lookup returned a latitude; the map screen
			        // receives a one-item pois list holding only real_stop_id.
			        if(coordinate.containsKey("latitude")){
			        	 Intent i = new Intent(FareStageListBrowserView.this, MapViewController.class);
					     ArrayList<Map> list = new ArrayList<Map>();
							
			        	HashMap<String, String> data = new HashMap<String, String>(); 
			        	data.put("real_stop_id",real_stop_id);
			        	list.add(data);
					        
					    HashMap<String, Object> pois = new HashMap<String, Object>();
					    pois.put("pois", list);
					     
					    i.putExtra("data", pois);
					     
					    startActivity(i);

			        }else{
			        	Toast.makeText(FareStageListBrowserView.this, "No location information available", Toast.LENGTH_SHORT).show();

			        }
					
				}
				
				// Dismisses the popup in both branches, after the map screen or the toast has been
				// started.
				actionItemMap.container.dismiss();

				
			}
		});
	    
	    /* === Direction Button === */
        actionItemDirection = new ActionItem();
        
	    actionItemDirection.setTitle("Direction");
	    actionItemDirection.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_direction_normal));
	    actionItemDirection.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// Get the selected stop
				Map item_raw = (Map) fareStageList.get(selectedRowPosition);
				String real_stop_id = (String) item_raw.get("real_stop_id");
				
				if(real_stop_id.equals("")){
					Toast.makeText(FareStageListBrowserView.this, "No direction information available", Toast.LENGTH_SHORT).show();
				}else{
					// retrieve from the database
			        BusGuideDB busguideDB = new BusGuideDB(FareStageListBrowserView.this);
			        busguideDB.open();
			        HashMap<String, String> coordinate = (HashMap<String, String>) busguideDB.getCoordinateOfRealStopId(real_stop_id);
			        busguideDB.close();
			        
			        // Directions need the stop coordinates and a current position; a latitude or
			        // longitude of exactly 0 in Global is treated as having no position.
			        if(coordinate.containsKey("latitude")&&Global.latitude!=0&&Global.longitude!=0){
			        	// Obtain destination stop name
			        	String stop_name = (String) item_raw.get("stop_name");
			        	
			        	// Obtain the destination latitude and longitude
			        	double d_latitude = Double.parseDouble(coordinate.get("latitude"));
			        	double d_longitude = Double.parseDouble(coordinate.get("longitude"));
			        	
			        	// Builds a Google Maps directions URL from the current position to the
			        	// stop, with the stop name encoded, English language and walking mode.
			        	String url = "http://maps.google.com/maps?f=d&saddr=Your+Location@" + Global.latitude + "," + Global.longitude
			        			+ "&daddr=" + Uri.encode(stop_name) + "@" + d_latitude + "," + d_longitude
			        			+ "&hl=en&dirflg=w";
			        	startActivity(new Intent(Intent.ACTION_VIEW, 
			        			Uri.parse(url)));

			        }else{
			        	Toast.makeText(FareStageListBrowserView.this, "No direction information available", Toast.LENGTH_SHORT).show();

			        }
					
				}
				
				actionItemMap.container.dismiss();

				
			}
		});

        
        // Handle ad 
        requestInterstitialAdIfEnabled();

    }
    
    /**
     * Launch an activity containing map of all fare stages
     * @param v view
     */
    public void onMapClick(View v){
    	// Unlike the single-stop map action, this passes the whole fareStageList as pois so every
    	// stop of the route is shown.
    	Intent i = new Intent(this, MapViewController.class);
    	HashMap<String, Object> data = new HashMap<String, Object>();
    	data.put("pois", fareStageList);
    	
    	i.putExtra("data", data);
    	startActivity(i);
    }
    
    /** 
     * Overriding the onStart to place onCreate codes that will not be affected by state change
     */
	@Override public void onStart(){
    	super.onStart();

		// Runs on every start, including returns from screens opened by this one.
		refreshAd();
    }

    @Override public void onStop(){
    	super.onStop();
    }
  
    /**
     * Overriding the onResume() event to place more codes there that will initiate resources even after state changes
     */
    @Override public void onResume(){
        // The receiver listens only for the action named by the FINISHED_LOADING string resource;
        // it is registered here and removed in onPause, keeping the two calls paired.
        IntentFilter intentFilter = new IntentFilter(getString(R.string.FINISHED_LOADING));
        redrawTableReceiver = new RedrawTableReceiver();
        registerReceiver(redrawTableReceiver,intentFilter);      	        
    	
    	super.onResume();
    }
    
    @Override public void onPause(){
    	// Must follow a matching onResume registration, because unregistering a receiver that is
    	// not registered throws IllegalArgumentException.
    	unregisterReceiver(redrawTableReceiver);

    	super.onPause();
    }

    
    // Handles item selections
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        
        // Obtain the corresponding bus stop 
       	Map item_raw = (Map) fareStageList.get(position);
		// Only the stop id and stop name are passed on; the bus number of this screen is not
		// included.
		String bus_stop_id = (String) item_raw.get("stop_id");
		String bus_stop_name = (String) item_raw.get("stop_name");
		
		// The stop id and the encoded stop name are placed into the query string, then read back
		// by the bus list screen.
		Uri uri = Uri.parse("sgbuses://?stop_id=" + bus_stop_id + "&stop_name=" + Uri.encode(bus_stop_name));

		// Opens the bus list by action string, with page set to "specific" and the stop details
		// carried in the data Uri.
		Intent i = new Intent("com.torrorio.sgbuses.BUS_LIST");
		i.putExtra("page", "specific");
		i.setData(uri);
		startActivity(i);
    }
    
    /**
     * Show a popup window anchored to the aparticular cell that was long pressed.
     * @param view  The view that was selected on.
     * @param selectedRowPosition The row indicates the selected cell.
     * @param animStyle The style of the animation.
     */
    public void showQuickAction(View view, int selectedRowPosition, int animStyle) {
	    // The action items read this field when tapped, so it must be set before the popup
	    // is shown.
	    this.selectedRowPosition= selectedRowPosition;	    

	    // A new popup is built on each long press, but the same action items are added each time,
	    // so their listeners always read the current selectedRowPosition.
	    final QuickAction mQuickAction 	= new QuickAction(view);
	    
	    // The action items are created in onCreate, so this method only works after
	    // onCreate has run.
	    mQuickAction.addActionItem(actionItemArrivalTime);
	    mQuickAction.addActionItem(actionItemMap);
	    mQuickAction.addActionItem(actionItemDirection);
	    mQuickAction.addActionItem(actionItemBookmarkBusAndStop);
	    mQuickAction.addActionItem(actionItemBookmarkBusStop);
	    mQuickAction.addActionItem(actionItemBookmarkBus);
	    
	    mQuickAction.addActionItem(actionItemCrossApplication);
	 
	    // set the animation style of the window
	    mQuickAction.setAnimStyle(animStyle);
	    
	    // show on screen
	    mQuickAction.show();
	    
	}

    protected void onLongListItemClick(View v, int pos, long id) {
    	// Passes the pressed row's position through as selectedRowPosition, with a fixed animation
    	// style.
    	showQuickAction(v, pos, 3);        
    }
     
    /**
     * Sends SMS message to number specified in String sendTo, with
     * String messageContent being the content of the message.
     * @param sendTo
     * @param messageContent
     */
    public void sendSMS(String sendTo, String messageContent)
    {        
        String SENT_SMS_ACTION = "SENT_SMS_ACTION";
        String DELIVERED_SMS_ACTION = "DELIVERED_SMS_ACTION";
        Intent sending = new Intent(SENT_SMS_ACTION);
        // Both pending intents use request code 0 but carry different actions, so they remain
        // distinct broadcasts.
        PendingIntent sentPI = PendingIntent.getBroadcast(getApplicationContext(), 0, sending, 0);
        Intent delivering = new Intent(DELIVERED_SMS_ACTION);
        PendingIntent deliveredPI = PendingIntent.getBroadcast(getApplicationContext(), 0, delivering, 0);
        
  		// A new receiver is registered on every send and unregisters itself once it answers. The
  		// sent-status result picks the success or failure dialog; result codes not listed show
  		// nothing.
  		registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // Unregistering first makes each receiver handle only one broadcast, so every
                // sendSMS call adds and later removes its own pair of receivers.
                unregisterReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:                   
                    	showDialog(DIALOG_IRIS_SUCCESS);
                        break;
                    case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    	showDialog(DIALOG_IRIS_FAILED);
                        break;
                    case SmsManager.RESULT_ERROR_NULL_PDU:
                    	showDialog(DIALOG_IRIS_FAILED);
                        break;
                    case SmsManager.RESULT_ERROR_RADIO_OFF:
                    	showDialog(DIALOG_IRIS_FAILED);
                        break;
                }
            }
        }, new IntentFilter(SENT_SMS_ACTION));
  		
  		registerReceiver(new BroadcastReceiver(){
            @Override
            public void onReceive(Context arg0, Intent arg1) {
                // The delivery report is received and unregistered but neither result triggers any
                // action.
                unregisterReceiver(this);
                switch (getResultCode())
                {
                    case Activity.RESULT_OK:
                        break;
                    case Activity.RESULT_CANCELED:
                        break;                        
                }
            }
        }, new IntentFilter(DELIVERED_SMS_ACTION));

        SmsManager sms = SmsManager.getDefault();
        // The sent and delivered intents fire the two receivers registered above once the message
        // is sent and, if reported, delivered.
        sms.sendTextMessage(sendTo, null, messageContent, sentPI, deliveredPI);    
    }
    
	
	protected Dialog onCreateDialog(int id){
    	// Called by the platform the first time showDialog is used for an id; the returned dialog
    	// is then reused, and unknown ids return null.
    	Dialog dialog = null;
    	AlertDialog.Builder builder = null;
    	
    	switch(id){
	       	case DIALOG_YES_NO_IRIS:
	        	builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.irisPromptTitle)
	    			   .setMessage(R.string.irisPromptMessage)
	    			   .setPositiveButton(R.string.iris,  new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {

		    				   // Send message via sms
		    				   sendSMS(sendTo, messageContent);
	    				   }
	    			   })
	    			   .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // Intentionally left empty....
	    				   }
	    			   });

	    		dialog = builder.create();
	    		break;
	    		
	    	case DIALOG_IRIS_SUCCESS:
	        	builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.irisPromptTitle)
	    			   .setMessage(R.string.sms_successful)
	    			   .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // Intentionally left empty....
	    				   }
	    			   });

	    		dialog = builder.create();
	    		break;	    	
	    	
	    	case DIALOG_IRIS_FAILED:
	        	builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.irisPromptTitle)
	    			   .setMessage(R.string.sms_fail)
	    			   .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // Intentionally left empty....
	    				   }
	    			   });

	    		dialog = builder.create();
	    		break;
	    		
	    	case DIALOG_IRIS_NO_SUPPORT:
	        	builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.irisPromptTitle)
	    			   .setMessage(R.string.iris_no_support)
	    			   .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // Intentionally left empty....
	    				   }
	    			   });

	    		dialog = builder.create();
	    		break;
	    		
	    	case DIALOG_IRIS_NOT_SINGTEL:
	        	builder = new AlertDialog.Builder(this);
	    		builder.setTitle(R.string.irisPromptTitle)
	    			   .setMessage(R.string.irisNotSingtel)
	    			   .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // Intentionally left empty....
	    				   }
	    			   });

	    		dialog = builder.create();
	    		break;
	    		
	    	case DIALOG_ADD_BOOKMARK:
		        // The message names the stop at longClickRowPosition as it is when this dialog is
		        // first created.
		        String msg = "Do you want to add " + ((Map) fareStageList.get(longClickRowPosition)).get("stop_name") + " to your bookmarks?";
		        
	        	builder = new AlertDialog.Builder(this);
	        	
	    		builder.setTitle("Bookmark")
	    			   .setMessage(msg)
	    			   .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   
	    				   }
	    			   });

	    		dialog = builder.create();
	    		break;
	    		
	    	case DIALOG_INSTALL_SBS_NEXT_BUS:
	        	builder = new AlertDialog.Builder(this);
	    		builder.setTitle("Bus Arrival Time with SBSNextBus")
	    			   .setMessage("You do not have SBSNextBus installed, or you are using an outdated version. SBSNextBus is required to obtain arrival time.")
	    			   .setPositiveButton("Install Now", new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // go to the market
	    					   
	    					   Uri uri = Uri.parse("http://market.android.com/search?q=pname:com.jerry.sbsNextBus");
	    					   Intent it = new Intent(Intent.ACTION_VIEW,uri);
	    					   
	    					   context.startActivity(it);
	    				   }
	    			   })
	    			   .setNegativeButton("Later", new DialogInterface.OnClickListener() {
	    				   public void onClick(DialogInterface dialog, int which) {
	    					   // Intentionally left empty....
	    				   }
	    			   });


	    		dialog = builder.create();
    	}
    	
    	return dialog;
    }
    
    
    /**
     * Add a bus and stop combination to favorites/bookmark
     * @param rowPosition
     */
    private void addBusAndStopToBookmark(int rowPosition){
        // Preferences is opened and closed around a single save for each bookmark action.
        Preferences pref = new Preferences(this);
        pref.open();
		
		Map item_details = (Map) fareStageList.get(rowPosition);
		
		
		// Construct the details
		String stop_id = (String) item_details.get("stop_id");
		String stop_name = (String) item_details.get("stop_name");
		String road_id = (String) item_details.get("road_id");
		String road_name = (String) item_details.get("road_name");

		String real_stop_id = (String) item_details.get("real_stop_id"); // This could be blank
		
		// Saves the stop details together with this screen's bus number as one combined bookmark.
		pref.saveBusAndStopList(stop_id, stop_name, road_id, road_name, real_stop_id, bus_number);

		
		pref.close();

		
    }
    
    private void addBusStopToBookmark(int rowPosition){
        Preferences pref = new Preferences(this);
        pref.open();
		
		Map item_details = (Map) fareStageList.get(rowPosition);
		
		String stop_id = (String) item_details.get("stop_id");
		String stop_name = (String) item_details.get("stop_name");
		String road_id = (String) item_details.get("road_id");
		String road_name = (String) item_details.get("road_name");

		String real_stop_id = (String) item_details.get("real_stop_id"); // This could be blank
		// Saves the stop alone, without the bus number.
		pref.saveStopList(stop_id, stop_name, road_id, road_name, real_stop_id);

		
		pref.close();
    }
    
    private void addBusToBookmark(int rowPosition){
        Preferences pref = new Preferences(this);
        pref.open();
		
		// The row position is not used; only the screen's bus number is saved.
		pref.saveBusList(bus_number);
		
		pref.close();
    }
    
    /**
     * Draws rows straight from the outer fareStageList and arrivalTime lists, so a
     * notifyDataSetChanged call is enough to show changed Element state.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
        	
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);            
        }
        
        public int getCount() {
    	   // The row count follows fareStageList, which arrivalTime must match in size.
    	   return fareStageList.size();
        }    
        
        public Object getItem(int position) {
        	// Returns the position itself rather than the stop map; callers wanting data must
        	// index fareStageList.
        	return position;
        }
        
        public long getItemId(int position) {
            return position;
        }
        
        public View getView(int position, View convertView, ViewGroup parent) {
               // A ViewHolder keeps references to children views to avoid unnecessary calls
               // to findViewById() on each row.
               ViewHolder holder;
  
               // When convertView is not null, we can reuse it directly, there is no need
               // to reinflate it. We only inflate a new View when the convertView supplied
               // by ListView is null.
               if (convertView == null) {
                   // The row layout is inflated only for new views; recycled views keep their
                   // holder in the view tag.
                   convertView = mInflater.inflate(R.layout.farestagelisting_cellitem2, null);
  
                    // Creates a ViewHolder and store references to the children views
                    // we want to bind data to.
                    holder = new ViewHolder();
                    holder.stopNameLabel = (TextView) convertView.findViewById(R.id.stopNameLabel);
                    holder.roadNameLabel = (TextView) convertView.findViewById(R.id.roadNameLabel);
                    holder.realStopIdLabel = (TextView) convertView.findViewById(R.id.realStopIdLabel);
                    holder.nextBusArrivalTimeLabel = (TextView) convertView.findViewById(R.id.nextBusArrivalTimeLabel);
                    holder.subsequentBusArrivalTimeLabel = (TextView) convertView.findViewById(R.id.subsequentBusArrivalTimeLabel);
                    holder.clockButton = (ImageView) convertView.findViewById(R.id.clockButton);
                    holder.activityIndicator = (ProgressBar) convertView.findViewById(R.id.activityIndicator);
                    holder.timeLayout = (RelativeLayout) convertView.findViewById(R.id.timeLayout);
                    holder.noEstimateLabel = (TextView) convertView.findViewById(R.id.noEstimateLabel);
                    holder.wabView = (ImageView) convertView.findViewById(R.id.wabView);
                    
                    holder.stopNameLabel.setTypeface(futuraMediumFont);
                    holder.roadNameLabel.setTypeface(futuraMediumFont);
                    holder.realStopIdLabel.setTypeface(futuraMediumFont);
                    holder.nextBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
                    holder.subsequentBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
                    
                    // Bind the data efficiently with the holder.
                    convertView.setTag(holder);
               } else {
                    // Get the ViewHolder back to get fast access to the views
                    holder = (ViewHolder) convertView.getTag();
               }
  
               // Update the row with the new data
  
               holder.clockButton.setTag(position);
               holder.clockButton.setOnClickListener(onClockedButtonPressed);
               
               // Recycled rows may still show the previous row's state, so the no-estimate label
               // and the wab image are reset on every bind.
               holder.noEstimateLabel.setVisibility(View.INVISIBLE);
               holder.wabView.setVisibility(View.GONE);
               
               // Obtain the data from the array list
               Map list_item = (Map) fareStageList.get(position);
               
               // Initialize the objects we want to use for subsituting to the row in the listView
               String stop_name = Global.capitalizeFirstLetters((String) list_item.get("stop_name"));
               String road_name = Global.capitalizeFirstLetters((String) list_item.get("road_name"));
               String real_stop_id = (String) list_item.get("real_stop_id");
               String fare_stage = (String) list_item.get("fare_stage");
               
               // Stays -1 when stop_type is blank or not an integer.
               int i_stop_type = -1;
              
               try{
            	   // Check for the stop type. In some cases, the value is blank. Use "try" to catch the error
                   i_stop_type = Integer.parseInt((String) list_item.get("stop_type"));
               }catch (Exception e){
            	   
               }
               
	           // Compute essential views
               holder.stopNameLabel.setText(stop_name);
               holder.roadNameLabel.setText(road_name);
               
               try{
            	   // Stops whose real_stop_id contains "NOID" hide the id, the clock button and
            	   // the loading indicator; a null real_stop_id fails the contains call and lands
            	   // in the catch with the same hidden state.
            	   if(real_stop_id.contains("NOID")){
            		   holder.realStopIdLabel.setVisibility(View.INVISIBLE);
            		   holder.clockButton.setVisibility(View.INVISIBLE);
            		  
 	              	   holder.activityIndicator.setVisibility(View.INVISIBLE);
 	              	 
            	   }else{
 	              	   holder.realStopIdLabel.setText(real_stop_id);
 	              	   holder.realStopIdLabel.setVisibility(View.VISIBLE);
 	              	  
 	              	   holder.clockButton.setVisibility(View.VISIBLE);
 	              	  
 	              	   holder.activityIndicator.setVisibility(View.VISIBLE);
            	   }

               }catch (Exception e){
            	   holder.realStopIdLabel.setVisibility(View.INVISIBLE);
            	   holder.realStopIdLabel.setText("");
            	   holder.clockButton.setVisibility(View.INVISIBLE);
            	  
            	   holder.activityIndicator.setVisibility(View.INVISIBLE);
               }
               
			   holder.nextBusArrivalTimeLabel.setText("");
			   holder.subsequentBusArrivalTimeLabel.setText("");
				
			   // The indicator visibility set above is overwritten here from the Element's loading
			   // flags: shown once loading has started and hidden again once it has finished.
			   if(arrivalTime!=null){
				  Element element = (Element) arrivalTime.get(position);
				   
				  if(element.hasInitiatedLoading){
					  holder.activityIndicator.setVisibility(View.VISIBLE);
				  }else{
					  holder.activityIndicator.setVisibility(View.INVISIBLE);
				  }
				  
				  if(element.hasFinishedLoading){
					  holder.activityIndicator.setVisibility(View.INVISIBLE);

					  if(element.isWab){
						  holder.wabView.setVisibility(View.VISIBLE);
					  }else{
						  holder.wabView.setVisibility(View.INVISIBLE);

					  }
					  
					  // Only code 200 shows times; any other code on a finished load shows the
					  // no-estimate label and empty time labels.
					  if(element.code == 200){
						  String state = "";
						  int mainColorCount = 0;
						  int secondColorCount = 0;
						  
						  
						  holder.nextBusArrivalTimeLabel.setText(element.nextArrivalTimeShort);
						  holder.nextBusArrivalTimeLabel.setTextColor(element.nextColor);
						  
						  
						  // Subsequent and third times share one label: "5" and "12" give "5,12",
						  // with the first span covering 0 to 1.
						  state = element.subsequentArrivalTimeShort;
						  
						  mainColorCount = element.subsequentArrivalTimeShort.length();
		
						  if(element.thirdArrivalTimeShort.length()>0){
							  state = state + "," + element.thirdArrivalTimeShort;
							  secondColorCount = element.thirdArrivalTimeShort.length();
						  }
						  
						  // Colour the subsequent and third arrival times separately
						  Spannable WordtoSpan = new SpannableString(state);
						  WordtoSpan.setSpan(new ForegroundColorSpan(element.subsequentColor), 0, mainColorCount, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						  if(secondColorCount>0){
							  // The second span starts after the comma, at mainColorCount+1, and
							  // runs to the end: for "5,12" that is 2 to 4.
							  WordtoSpan.setSpan(new ForegroundColorSpan(element.thirdColor), mainColorCount+1, state.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);        
							  
						  }


						  holder.subsequentBusArrivalTimeLabel.setText(WordtoSpan);

						 // Both branches set font and size because the view may be recycled; a
						 // next time longer than four characters, such as five characters, gets
						 // the smaller medium font.
						 if(element.nextArrivalTimeShort.length() > 4){
							  holder.nextBusArrivalTimeLabel.setTypeface(futuraMediumFont);
							  holder.nextBusArrivalTimeLabel.setTextSize(13);

						  }else{
							  holder.nextBusArrivalTimeLabel.setTypeface(futuraHeavyFont);
							  holder.nextBusArrivalTimeLabel.setTextSize(35);

						  }
						  
					  }else{
						  holder.noEstimateLabel.setVisibility(View.VISIBLE);
						  
						  holder.nextBusArrivalTimeLabel.setText("");
						  holder.subsequentBusArrivalTimeLabel.setText("");
					  }
					  
				  }
				  
				  // Obtain the animation
				  if(element.tapped){
					  // The flag is cleared before animating so the panel animation plays only on
					  // the first redraw after a clock press.
					  element.tapped = false;
					  Animation panelAnim = AnimationUtils.loadAnimation(context, R.anim.panel_anim);  
					  
					  holder.timeLayout.startAnimation(panelAnim); 
				  }
				
			   }
				
			
               return convertView;
           }

           
           /**
            * Holds the child views of one row so findViewById runs only when the row is inflated.
            */
           class ViewHolder {
               TextView stopNameLabel;
               TextView roadNameLabel;
               TextView realStopIdLabel;
               TextView nextBusArrivalTimeLabel;
               TextView subsequentBusArrivalTimeLabel;
               
               ProgressBar activityIndicator;
               ImageView clockButton;
               RelativeLayout timeLayout;
               
               TextView noEstimateLabel;
               
               ImageView wabView;
               
           }
   
       } 
    
    /**
     * Shared by every row's clock button; it finds the row from the button's tag and restarts that
     * row's arrival-time load.
     */
    private View.OnClickListener onClockedButtonPressed = new View.OnClickListener() {
		
		public void onClick(View v) {
			// The tag is set from the row position in getView, so parsing its text gives back that
			// position.
			int tag = Integer.parseInt(v.getTag().toString());
			
			Element element = (Element) arrivalTime.get(tag);
			
			element.hasFinishedLoading = false;
			element.hasInitiatedLoading = false;
			
			element.code = 0;
			
			element.nextArrivalTime = "";
			element.subsequentArrivalTime = "";
			element.thirdArrivalTime = "";
			// Unlike the refresh action, the short strings are cleared too, so getView shows no
			// old times while the load runs.
			element.nextArrivalTimeShort = "";
			element.subsequentArrivalTimeShort = "";
			element.thirdArrivalTimeShort = "";
			
			// Marks the row so the next getView plays the panel animation once.
			element.tapped = true;
			element.isWab = false;
			
			// The cleared state is drawn before startLoading so the indicator and empty labels
			// appear first.
			baseAdapter.notifyDataSetChanged();
			
			
			element.startLoading();
			
		}

    };
    
    /**
     * Posted to the UI thread by the redraw receiver so that the adapter change runs on that
     * thread.
     */
    public Runnable updateAdapter = new Runnable(){
    	public void run(){
    		baseAdapter.notifyDataSetChanged();
    	}
    };
    
    public class RedrawTableReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// Compares the action with the same string resource used in the filter registered in
			// onResume before redrawing the list.
			if(intent.getAction().equals(context.getString(R.string.FINISHED_LOADING))){

				runOnUiThread(updateAdapter);
			}
		} 
    }
}
