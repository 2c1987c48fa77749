/*
 * Tabbed search-results screen. For an ACTION_SEARCH intent it shows the query in the title and
 * adds four tabs in a fixed order: buses, bus stops, stop numbers and roads. Each tab embeds a
 * list activity whose intent carries CATEGORY_TAB, "query" and "isSearch". It then selects the tab
 * whose index is passed as "tab" in the search app data. The TAB_INDEX constants must match that
 * order of adding; any other intent action leaves the screen with a title and no tabs.
 */
package com.torrorio.sgbuses;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;

public class SearchResultViewController extends GenericTabViewController
{
    /**
     * Each index equals the position where onCreate adds the tab: buses 0, bus stops 1, stop
     * numbers 2, roads 3. Callers such as RoadListBrowserView.onSearchRequested rely on these
     * values.
     */
    public static int TAB_INDEX_BUSES = 0;
    public static int TAB_INDEX_BUSSTOPS = 1;
    public static int TAB_INDEX_BUSSTOPNUMBERS = 2;
    public static int TAB_INDEX_ROADS = 3;
    
    final String ACTIVITY_TAG = "SearchResultView";

    String queryString;

    public static final String TAG_BUSES = "buses";
    public static final String TAG_ROADS = "roads";
    public static final String TAG_BUSSTOPS = "bus_stops";
    public static final String TAG_BUSSTOPNUMBERS = "real_stop_ids";
    
    
    @Override
    public void onStart() {
        super.onStart();
    }
    
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_search_results);

        TextView tv = (TextView) findViewById(R.id.title_text);
        tv.setText(getTitle());
        
        Intent intent = getIntent();
        // For any other action only the plain title is set, and no tabs are created.
        if (Intent.ACTION_SEARCH.equals(intent.getAction()) == true)
        {
            queryString = intent.getStringExtra(SearchManager.QUERY);
            
            TextView title = (TextView) findViewById(R.id.title_text);
            title.setText(getTitle() + ": " + queryString);
            
            setupSearchedBuses();
            setupSearchedBusStops();
            setupSearchedBusStopNumbers();
            setupSearchedRoads();
            
            // Present only when the search was started with app data. If "tab" is missing, getInt
            // returns 0 and the buses tab opens.
            Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
            if (appData != null)
            {
                int tabIndex = appData.getInt("tab");
                getTabHost().setCurrentTab(tabIndex);
            }
        }
    }
    
    public void setupSearchedBuses()
    {
        TabHost tabHost = getTabHost();
        

        Intent itemIntent = new Intent(SearchResultViewController.this, BusListBrowserView.class);
        
        // CATEGORY_TAB tells the embedded screen it is running as a search tab;
        // RoadListBrowserView, for example, then queries with the "query" extra.
        itemIntent.addCategory(Intent.CATEGORY_TAB);
        
        itemIntent.putExtra("query", queryString);
        itemIntent.putExtra("isSearch", true);
        
        TabSpec spec = tabHost.newTabSpec(TAG_BUSES).setIndicator(buildIndicator(R.string.searched_buses)).setContent(itemIntent);
        tabHost.addTab(spec);
    }
    
    public void setupSearchedBusStops()
    {
        TabHost tabHost = getTabHost();

        Intent itemIntent = new Intent(SearchResultViewController.this, StopListBrowserViewWithRoad.class);
        
        itemIntent.addCategory(Intent.CATEGORY_TAB);
        
        itemIntent.putExtra("query", queryString);
        itemIntent.putExtra("isSearch", true);
        // "search_type" separates this tab from the stop-number tab, which opens the same
        // StopListBrowserViewWithRoad class with "real_stop_id".
        itemIntent.putExtra("search_type", "stop_name");
        
        TabSpec spec = tabHost.newTabSpec(TAG_BUSSTOPS).setIndicator(buildIndicator(R.string.searched_bus_stops)).setContent(itemIntent);
        tabHost.addTab(spec);
    }
    
    public void setupSearchedRoads()
    {
        TabHost tabHost = getTabHost();
        
        Intent itemIntent = new Intent(SearchResultViewController.this, RoadListBrowserView.class);
        
        itemIntent.addCategory(Intent.CATEGORY_TAB);
        
        itemIntent.putExtra("query", queryString);
        itemIntent.putExtra("isSearch", true);
        
        TabSpec spec = tabHost.newTabSpec(TAG_ROADS).setIndicator(buildIndicator(R.string.searched_roads)).setContent(itemIntent);
        tabHost.addTab(spec);
    }
    
    public void setupSearchedBusStopNumbers()
    {
        TabHost tabHost = getTabHost();
        
        Intent itemIntent = new Intent(SearchResultViewController.this, StopListBrowserViewWithRoad.class);
        
        itemIntent.addCategory(Intent.CATEGORY_TAB);
        
        itemIntent.putExtra("query", queryString);
        itemIntent.putExtra("isSearch", true);
        itemIntent.putExtra("search_type", "real_stop_id");
        
        TabSpec spec = tabHost.newTabSpec(TAG_BUSSTOPNUMBERS).setIndicator(buildIndicator(R.string.searched_real_stop_id)).setContent(itemIntent);
        tabHost.addTab(spec);
    }
    
    private View buildIndicator(int globalLabelId)
    {
        // Inflated against the tab widget so it gets suitable layout parameters, but not attached
        // (false); addTab attaches it.
        TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_indicator, getTabWidget(), false);
        indicator.setText(globalLabelId);
        return indicator;
    }
}
