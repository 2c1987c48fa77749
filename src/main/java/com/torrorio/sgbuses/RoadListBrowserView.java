/*
 * Lists road names from the bus guide database and opens the stop list of the road the user taps.
 * onCreate opens BusGuideDB and picks the cursor: the full road list when shown on its own, or the
 * rows matching the "query" extra when the search screen embeds it as a tab. The adapter, the
 * click handler and the scroll listener all share that one cursor and read road names from column
 * 1. A floating letter view is added to the window through a post to mHandler. onScroll shows it,
 * and it is hidden again three seconds after the last scroll or on pause; onDestroy detaches it,
 * then closes the cursor and the database.
 */
package com.torrorio.sgbuses;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public class RoadListBrowserView extends GenericViewController implements AbsListView.OnScrollListener
{
    /**
     * Opened in onCreate and closed last in onDestroy; roadList reads from it, so it must stay
     * open while the cursor is in use.
     */
    BusGuideDB busguideDB = null;
    /**
     * Shared by the adapter, onListItemClick and onScroll. Each of them moves the position before
     * reading, so none may rely on where another left it.
     */
    Cursor roadList;
    
    private WindowManager mWindowManager;
    private TextView mDialogText;
    /**
     * True while the letter overlay is visible; onScroll and removeWindow both check it before
     * changing visibility.
     */
    private boolean mShowing;
    /**
     * onScroll does nothing while this is false. It becomes true when the overlay is added and on
     * resume, and false on pause and destroy.
     */
    private boolean mReady;
    /**
     * Starts at Character.MIN_VALUE, which differs from the ' ' fallback used for blank names, so
     * the first scroll always counts as a letter change.
     */
    private char mPrevLetter = Character.MIN_VALUE;
    final String ACTIVITY_TAG = "RoadListBrowserView";
    /**
     * Shared by every instance; it is reloaded from assets on every onCreate.
     */
    static Typeface futuraMediumFont;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        Log.d("onCreate", "RoadListBrowserView");
        
        super.onCreate(savedInstanceState);
                        
        // Reloaded into the shared static on each create; rows the adapter inflates later set it
        // on their title labels.
        futuraMediumFont = Typeface.createFromAsset(getAssets(), "FuturaMedium.ttf");
        
        // Key presses the screen does not handle start a local search seeded with the typed text.
        setDefaultKeyMode(DEFAULT_KEYS_SEARCH_LOCAL);        

            
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        // for browse
        busguideDB = new BusGuideDB(this);
        busguideDB.open();
        
        // SearchResultViewController adds CATEGORY_TAB when it embeds this screen as its roads
        // tab. Without it, the screen uses its own layout with a title bar and lists every road.
        if (getIntent().hasCategory(Intent.CATEGORY_TAB) == false)
        {
            setContentView(R.layout.activity_generic);
                        
            CharSequence title = getIntent().getStringExtra(Intent.EXTRA_TITLE);
            
            TextView tv = (TextView) this.findViewById(R.id.title_text);
            // Uses the caller's EXTRA_TITLE if one was given, otherwise the activity's own title.
            tv.setText(title == null ? getTitle() : title);

            roadList = busguideDB.getRoadList();
        }
        else
        {
            setContentView(R.layout.activity_list_content);
            
            // In this branch the intent must carry extras, because getExtras() returns null when
            // there are none; the search screen always puts "query" here.
            Bundle extras = getIntent().getExtras();
            String queryString = extras.getString("query");
            
            roadList = busguideDB.getRoadListForQuery(queryString);
        }
        
        // The adapter reads roadList for its count and rows, so the cursor has to be chosen before
        // this point.
        setListAdapter(new EfficientAdapter(this));
        getListView().setOnScrollListener(this);
        getListView().setFastScrollEnabled(true);
        
        LayoutInflater inflate = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because the view goes straight into the window manager rather
        // than into the layout.
        mDialogText = (TextView) inflate.inflate(R.layout.list_position, null);
        mDialogText.setVisibility(View.INVISIBLE);
        // Adding the window is posted, so it runs on a later pass of the message loop after
        // onCreate has finished; mReady is set in the same step.
        mHandler.post(new Runnable()
        {
            public void run() {
                mReady = true;
                // Not focusable and not touchable, so the overlay never takes input away from the
                // list underneath it.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        PixelFormat.TRANSLUCENT);
                mWindowManager.addView(mDialogText, lp);
            }});
        
        getListView().setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener()
                    {
                        @Override
                        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
                        {
                            Toast.makeText(RoadListBrowserView.this, "No action available", Toast.LENGTH_SHORT).show();
                            // Returning true consumes the long press, so it does not also trigger
                            // onListItemClick.
                            return true;
                        }
                    }
                    );
        
        // ad support
        requestInterstitialAdIfEnabled();
    }
    
    /**
     * Passes the roads tab index in app data. SearchResultViewController reads "tab" from it and
     * opens that tab: TAB_INDEX_ROADS is 3, the fourth tab it adds.
     */
    @Override
    public boolean onSearchRequested() 
    {
        Bundle appData = new Bundle();
        appData.putInt("tab", SearchResultViewController.TAB_INDEX_ROADS);
        // No initial query, no preselected text, and a search local to this app rather than a
        // global one.
        startSearch(null, false, appData, false);
        return true;
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // ad support
        refreshAd();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) 
    {
        super.onListItemClick(l, v, position, id);
        
        // open the stop list of the selected road
        roadList.moveToPosition(position);
        // Column 1 holds the road name; it is encoded, so any name stays whole inside the URI.
        Uri uri = Uri.parse("sgbuses://?road_name=" + Uri.encode(roadList.getString(1)));
        // Stop list screens are reached by this custom action; "page" = "browse" tells the target
        // it was opened from browsing.
        Intent intentStopList = new Intent("com.torrorio.sgbuses.STOP_LIST");
        intentStopList.putExtra("page", "browse");
        
        intentStopList.setData(uri);
        startActivity(intentStopList);
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // Set in onResume as well; onDestroy checks that the overlay was added before removing it.
        mReady = true;
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        // Hides the overlay before the gate closes, so a scroll cannot leave it showing while the
        // screen is in the background.
        removeWindow();
        mReady = false;
    }
    
    @Override
    public void onDestroy()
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
    
    /**
     * Kept as a single instance in mRemoveWindow so that removeCallbacks can cancel the hide that
     * is already pending.
     */
    private final class RemoveWindow implements Runnable
    {
        public void run()
        {
            removeWindow();
        }
    }
    private RemoveWindow mRemoveWindow = new RemoveWindow();
    /**
     * Created when the activity is constructed, so it posts to the main thread's message loop.
     */
    Handler mHandler = new Handler();
    
    // Shows the first letter of the top visible road in an overlay while scrolling
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // An empty list has no cursor row to read, and the overlay may not have been added yet
        // while mReady is false.
        if (totalItemCount > 0 && mReady)
        {
            char firstLetter = ' ';

            // Adapter positions equal cursor rows, because getItem and getItemId return the
            // position, so the first visible index moves the cursor directly.
            roadList.moveToPosition(firstVisibleItem);
            String roadName = roadList.getString(1);
            
            if (TextUtils.isEmpty(roadName) == false)
            {
                firstLetter = roadName.charAt(0);
            }
            
            // The overlay is made visible only when it is hidden and the letter has changed. For
            // example, after it times out on 'A', more scrolling within A-roads keeps it hidden,
            // and reaching a 'B' road shows it again. The text is updated on every scroll either
            // way.
            if (!mShowing && firstLetter != mPrevLetter)
            {
                mShowing = true;
                mDialogText.setVisibility(View.VISIBLE);
            }
            mDialogText.setText(String.valueOf(firstLetter));
            // Cancelling and reposting the hide means the overlay disappears 3000 ms after the
            // last scroll event, not after the first one.
            mHandler.removeCallbacks(mRemoveWindow);
            mHandler.postDelayed(mRemoveWindow, 3000);
            mPrevLetter = firstLetter;
        }
    }

    /**
     * Only hides the overlay; the view stays attached to the window until onDestroy removes it.
     */
    private void removeWindow()
    {
        if (mShowing)
        {
            mShowing = false;
            mDialogText.setVisibility(View.INVISIBLE);
        }
    }
    
    /**
     * Nothing is done here; hiding is driven by the delayed runnable in onScroll.
     */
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
            // One row per cursor row, so an empty query result gives an empty list.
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
         * Cached on each recycled row through setTag, so findViewById runs only when a row is
         * first inflated.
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
            
            // Only new rows get the custom font; recycled rows keep the one set at inflation.
            if (convertView == null) 
            {
                convertView = mInflater.inflate(R.layout.roadlisting_cellitem, null);

                holder = new ViewHolder();
                holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
                holder.descriptionLabel = (TextView) convertView.findViewById(R.id.descriptionLabel);                  
                holder.titleLabel.setTypeface(futuraMediumFont);
                convertView.setTag(holder);
            } 
            else 
            {
                holder = (ViewHolder) convertView.getTag();
            }

            roadList.moveToPosition(position);
            // Column 1 is passed through Global.capitalizeFirstLetters before display; the click
            // and scroll handlers read the raw value.
            String roadName = Global.capitalizeFirstLetters(roadList.getString(1));
            holder.titleLabel.setText(roadName);
            return convertView;
        }
    }
}
