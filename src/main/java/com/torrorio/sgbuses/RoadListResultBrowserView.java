/*
 * Shows the roads that match a search and opens the stop list for a chosen road. onCreate takes
 * the query from the "search"/"search_text" extras or from an ACTION_SEARCH intent. It runs the
 * query through BusGuideDB, shows a toast when nothing matches, and otherwise saves the query as a
 * recent suggestion. A single match opens its stop list at once. The list, the click handler and
 * the letter overlay all read column 1 of the shared roadList cursor. The overlay is added through
 * a posted runnable, timed out by mHandler, and removed in onDestroy before the cursor and
 * database are closed.
 */
package com.torrorio.sgbuses;

import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class RoadListResultBrowserView extends ListActivity implements AbsListView.OnScrollListener
{
    BusGuideDB busguideDB = null;
    Cursor roadList;
    Button searchButton;
    EditText searchField;
    /**
     * Kept so refreshList can be reached on the adapter after it has been set on the list.
     */
    EfficientAdapter baseAdapter;
    private WindowManager mWindowManager;
    private TextView mDialogText;
    private boolean mShowing;
    private boolean mReady;
    /**
     * Character.MIN_VALUE is never the ' ' fallback, so the first scroll shows the overlay.
     */
    private char mPrevLetter = Character.MIN_VALUE;
    
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.d("onCreate", "RoadListSearchView");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_listview);

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        busguideDB = new BusGuideDB(this);
        busguideDB.open();
        
        // Get the intent, verify the action and get the query
        Intent intent = getIntent();
        
        boolean isSearch = false;
        String searchString = "";
        
        Bundle extras = intent.getExtras();
        // getExtras() is null for an intent with no extras, which is not a "search".
        isSearch = extras != null && extras.getBoolean("search");
        // The in-app search path: "search" must be true and "search_text" holds the query.
        if (isSearch == true)
        {
            searchString = extras.getString("search_text");
            
            roadList = busguideDB.getRoadListForQuery(searchString);
        }
        else if (Intent.ACTION_SEARCH.equals(intent.getAction())) 
        {
          // The system search dialog path, where the query arrives under SearchManager.QUERY.
          searchString = intent.getStringExtra(SearchManager.QUERY);
          
          Log.d("Search for", searchString);
        
          roadList = busguideDB.getRoadListForQuery(searchString);
        }
        else
        {
            // With no query the list is empty: an empty query matches no road.
            roadList = busguideDB.getRoadListForQuery("");
        }
        
        // The cursor is always set by this point, since each of the three branches assigns it.
        if (roadList.getCount() == 0)
        {
            showNoMatchesToast();
        }
        else
        {
            // since we have results, save the search terms used
            SearchRecentSuggestions suggestions = new SearchRecentSuggestions(this, RoadSearchSuggestionProvider.AUTHORITY, RoadSearchSuggestionProvider.MODE);
            suggestions.saveRecentQuery(searchString, null);            
        
            // With exactly one result the stop list opens straight away. This screen still
            // finishes building its one-row list and stays beneath it, so Back returns here.
            if (roadList.getCount() == 1)
            {
                // a single match opens its stop list directly
                roadList.moveToPosition(0);
                Uri uri = Uri.parse("sgbuses://?road_name=" + Uri.encode(roadList.getString(1)));
                Intent intentStopList = new Intent("com.torrorio.sgbuses.STOP_LIST");
                intentStopList.setData(uri);
                startActivity(intentStopList);
            }
        }
        // The adapter needs roadList already queried, because getCount reads it immediately.
        setListAdapter(baseAdapter = new EfficientAdapter(this));
        getListView().setOnScrollListener(this);
        
        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it is added to the window manager, not to the layout.
        mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // Posted so the overlay is added to the window after onCreate completes; mReady turns on
        // in the same step.
        mHandler.post(new Runnable()
        {
            public void run() {
                mReady = true;
                // Not focusable and not touchable, so touches and focus pass through to the list
                // below.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }});
        
    }
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    public void showNoMatchesToast()
    {
        Toast.makeText(this, "No Matches Found", Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);

        // open the stop list of the selected road
        roadList.moveToPosition(position);
        Uri uri = Uri.parse("sgbuses://?road_name=" + Uri.encode(roadList.getString(1)));
        Intent intentStopList = new Intent("com.torrorio.sgbuses.STOP_LIST");
        
        intentStopList.setData(uri);
        startActivity(intentStopList);
    }
    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Re-opens the scroll gate that onPause closes.
        mReady = true;
    }
    
    @Override
    protected void onPause()
    {
        super.onPause();
        // Hides the overlay before clearing mReady, so it cannot stay visible while paused.
        removeWindow();
        mReady = false;
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // onPause has already cleared mReady, so the overlay is removed whenever it was added.
        if (mDialogText.getParent() != null)
        {
            mWindowManager.removeView(mDialogText);
        }
        mReady = false;
        roadList.close();
        busguideDB.close();
    }
    
    private final class RemoveWindow implements Runnable
    {
        public void run()
        {
            removeWindow();
        }
    }
    /**
     * A single instance so removeCallbacks can find and cancel the pending hide.
     */
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    Handler mHandler = new Handler();
    
    // Shows the first letter of the top visible road in an overlay while scrolling
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Skips empty results, which have no row to read, and skips scrolls before the overlay
        // exists or while paused.
        if (totalItemCount > 0 && mReady)
        {
            char firstLetter = ' ';

            // List positions are cursor rows, because the adapter maps position straight to the
            // row.
            roadList.moveToPosition(firstVisibleItem);
            String roadName = roadList.getString(1);
            
            if (TextUtils.isEmpty(roadName) == false)
            {
                firstLetter = roadName.charAt(0);
            }
            
            // Made visible only when hidden and the letter differs from the last one shown; the
            // text below is updated on every call regardless.
            if (!mShowing && firstLetter != mPrevLetter)
            {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(String.valueOf(firstLetter));
            // Re-arming the 3000 ms timer on each scroll makes the overlay hide three seconds
            // after scrolling stops.
            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.postDelayed(mRemoveWindow, 3000);
            mPrevLetter = firstLetter;
        }
    }

    /**
     * Hides the overlay only; it stays attached to the window until onDestroy.
     */
    private void removeWindow()
    {
        if (mShowing)
        {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }
    
    public void onScrollStateChanged(AbsListView view, int scrollState) 
    {
    }
    
    /////////////////////////////////////////////////
    // BaseAdapter
    /////////////////////////////////////////////////
    private class EfficientAdapter extends BaseAdapter 
    {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) 
        {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount()
        {
            return roadList.getCount();
        }

        @Override
        public Object getItem(int position)
        {
            return position;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }
        
        /**
         * Stored on the row with setTag so recycled rows skip findViewById.
         */
        static class ViewHolder
        {
             TextView titleLabel;
             TextView descriptionLabel;
             ImageView icon;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder holder;
            
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.roadlisting_cellitem, null);

                holder = new ViewHolder();
                holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
                holder.descriptionLabel = (TextView) convertView.findViewById(R.id.descriptionLabel);      
                convertView.setTag(holder);
            } 
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            roadList.moveToPosition(position);
            // Shown exactly as stored in column 1, without the capitalization or custom font that
            // RoadListBrowserView applies.
            String roadName = roadList.getString(1);

            holder.titleLabel.setText(roadName);
            return convertView;
        }
        
        /**
         * Asks the list to rebind its visible rows from roadList as it currently stands.
         */
        public void refreshList()
        {
            notifyDataSetChanged();
        }
    }
}
