/*
 * Shows a list of bus stops with their road names, taken either from the saved bookmarks or from a
 * database search by stop name or stop number, and lets the user open, map, route to, bookmark or
 * unbookmark a stop. onCreate loads stopList once, picks deleteMode from the "isSearch" extra,
 * builds the row adapter and creates the pop-up action items. A tap opens the bus list for that
 * stop. A long press stores selectedRowPosition and shows a QuickAction, so that press must come
 * before any action item handler or the remove dialog, which all read stopList at that index.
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StopListBrowserViewWithRoad extends GenericViewController {
    final String ACTIVITY_TAG = "StopListBrowserViewWithRoad";
    /**
     * Each element is a Map keyed by stop_id, stop_name, road_id, road_name and real_stop_id. The
     * adapter reads this field directly, so after it is reassigned the adapter must be told with
     * notifyDataSetChanged.
     */
    List stopList;
    BusGuideDB busguideDB;
    String road_name;
    String page;

    /**
     * Set only in showQuickAction. The action item handlers and the remove dialog all index
     * stopList with it, so it is meaningful only after a long press.
     */
    int selectedRowPosition;
    /**
     * The adapter sets it on each row; it is loaded in onCreate before any row
     * is inflated.
     */
    static Typeface futuraMediumFont;

    ActionItem actionItemDeleteBookmark;
    ActionItem actionItemBookmark;
    ActionItem actionItemMap;
    ActionItem actionItemDirection;
    EfficientAdapter baseAdapter;
    /**
     * True when showing bookmarks and false for search results. It decides whether the Delete or
     * the Bookmark item is created and offered in the pop-up, so only one of those two fields is
     * ever non-null.
     */
    boolean deleteMode;

    private final int DIALOG_REMOVE_BOOKMARK = 1;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate", "StopListBrowserView");
        futuraMediumFont = Typeface.createFromAsset(getAssets(), "FuturaMedium.ttf");

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_list_content);
        // getExtras() is dereferenced without a check, so this screen must be started with extras.
        // A missing "isSearch" reads as false and selects the bookmark list.
        Bundle extras = getIntent().getExtras();

        if (!extras.getBoolean("isSearch")) {
            deleteMode = true;

            Preferences preferences = new Preferences(this);
            preferences.open();
            stopList = preferences.getStopList();
            preferences.close();

            // An empty bookmark list still shows an empty screen, with a hint on how to add
            // entries.
            if (stopList.size()==0) {
                Toast.makeText(this, "To create bookmarks, hold down on the row for a few seconds", Toast.LENGTH_SHORT).show();
            }
        }
        else {
            deleteMode = false;

            busguideDB = new BusGuideDB(this);
            busguideDB.open();
            String search_type = extras.getString("search_type");
            String query = extras.getString("query");
            // "stop_name" searches by name text and "real_stop_id" by stop number. The database is
            // closed again once the list has been read.
            if (search_type.equals("stop_name")) {
                stopList =  busguideDB.getStopListForQuery(query);
            }
            else if (search_type.equals("real_stop_id")) {
                stopList =  busguideDB.getStopListForStopNumberQuery(query);
            }
            busguideDB.close();
        }

        baseAdapter = new EfficientAdapter(this);
        setListAdapter(baseAdapter);

        // Returning true consumes the long press, so onListItemClick does not also fire and open
        // the bus list.
        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                onLongListItemClick(view, position, id);
                return true;
            }
        });

        if (deleteMode) {
            actionItemDeleteBookmark = new ActionItem();
            actionItemDeleteBookmark.setTitle("Delete");
            actionItemDeleteBookmark.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
            actionItemDeleteBookmark.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The name is read before removeBookmark, because that call replaces stopList
                    // and the index may then point at a different stop or past the end.
                    Map map = (Map) stopList.get(selectedRowPosition);
                    String stopName = (String) map.get("stop_name");
                    removeBookmark(selectedRowPosition);
                    String message = stopName + " removed from bookmarks";
                    Toast.makeText(StopListBrowserViewWithRoad.this, message, Toast.LENGTH_SHORT).show();
                    actionItemDeleteBookmark.container.dismiss();
                }
            });
        }
        else {
            actionItemBookmark = new ActionItem();
            actionItemBookmark.setTitle("Bus Stop");
            actionItemBookmark.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_bookmark_normal));
            actionItemBookmark.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Map map = (Map) stopList.get(selectedRowPosition);
                    String stop_name = (String) map.get("stop_name");
                    String road_name = (String) map.get("road_name");

                    // Only preferences change here. stopList still holds the search results, so
                    // the visible list stays the same after bookmarking.
                    addBookmark(selectedRowPosition);
                    String message = stop_name + " at " + road_name + " added to bookmarks";

                    Toast.makeText(StopListBrowserViewWithRoad.this,message, Toast.LENGTH_SHORT).show();
                }
            });
        }

        actionItemMap = new ActionItem();
        actionItemMap.setTitle("Map");
        actionItemMap.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_map_normal));
        actionItemMap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map map = (Map) stopList.get(selectedRowPosition);
                String realStopId = (String) map.get("real_stop_id");

                // A missing or empty real_stop_id means the stop has no coordinate lookup, so the
                // database is not queried.
                if (realStopId == null || realStopId.equals("")) {
                    Toast.makeText(StopListBrowserViewWithRoad.this, "No location information available", Toast.LENGTH_SHORT).show();
                }
                else {
                    BusGuideDB busguide = new BusGuideDB(StopListBrowserViewWithRoad.this);
                    busguide.open();
                    // The lookup result is checked for a "latitude" key instead of for emptiness.
                    // Only when that key is present is the map screen opened.
                    HashMap coordinate = (HashMap) busguide.getCoordinateOfRealStopId(realStopId);
                    busguide.close();

                    if (coordinate.containsKey("latitude")) {

                        Intent i = new Intent(StopListBrowserViewWithRoad.this, MapViewController.class);

                        // MapViewController receives one point of interest in the form {"pois":
                        // [{"real_stop_id": id}]}.
                        List data = new ArrayList();
                        HashMap stop = new HashMap();
                        stop.put("real_stop_id", realStopId);
                        data.add(stop);
                        HashMap mapData = new HashMap();
                        mapData.put("pois", data);


                        i.putExtra("data", mapData);
                        startActivity(i);
                    }
                    else {
                        Toast.makeText(StopListBrowserViewWithRoad.this, "No location information available", Toast.LENGTH_SHORT).show();
                    }
                }

                // The pop-up is dismissed in every branch, including when only a toast was shown.
                actionItemMap.container.dismiss();
            }
        });

        actionItemDirection = new ActionItem();
        actionItemDirection.setTitle("Direction");
        actionItemDirection.setIcon(getResources().getDrawable(R.drawable.hidden_menu_button_direction_normal));
        actionItemDirection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Map map = (Map) stopList.get(selectedRowPosition);
                String realStopId = (String) map.get("real_stop_id");

                if (realStopId == null || realStopId.equals("")) {
                    Toast.makeText(StopListBrowserViewWithRoad.this, "No direction information available", Toast.LENGTH_SHORT).show();
                }
                else {
                    BusGuideDB busguide = new BusGuideDB(StopListBrowserViewWithRoad.this);
                    busguide.open();
                    HashMap coordinate = (HashMap) busguide.getCoordinateOfRealStopId(realStopId);
                    busguide.close();

                    // A current position of exactly 0 in either coordinate counts as having no
                    // location fix, so directions are refused even if the stop has coordinates.
                    if (coordinate.containsKey("latitude") && (Global.latitude !=0) && (Global.longitude !=0)) {
                        String stopName = (String) map.get("stop_name");
                        double dest_latitude = Double.parseDouble((String) coordinate.get("latitude"));
                        double dest_longitude = Double.parseDouble((String) coordinate.get("longitude"));
                        String url = "http://maps.google.com/maps?f=d&saddr=Your+Location@" +  Global.latitude +"," +  Global.longitude +"&daddr=" + Uri.encode(stopName) +"@" + dest_latitude + "," + dest_longitude + "&hl=en&dirflg=w";
                        startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    else {
                        Toast.makeText(StopListBrowserViewWithRoad.this, "No direction information available", Toast.LENGTH_SHORT).show();
                    }
                }

                actionItemMap.container.dismiss();
            }
        });

        requestInterstitialAdIfEnabled();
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

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        Map map = (Map) stopList.get(position);
        String stopId = (String) map.get("stop_id");
        String stopName = (String) map.get("stop_name");
        String real_stop_id = (String) map.get("real_stop_id");

        // A non-empty real_stop_id opens the bus list by real stop id; otherwise, a null one
        // included, it falls back to stop_id with page "specific".
        if (real_stop_id != null && real_stop_id.length()> 0) {
            Log.d("stop list", "browse by real_stop_id");

            // The stop name is encoded, so a name containing & or # keeps the parameters whole.
            Uri uri = Uri.parse("sgbuses://?real_stop_id=" + real_stop_id + "&stop_name=" + Uri.encode(stopName));
            Intent i = new Intent("com.torrorio.sgbuses.BUS_LIST");
            i.putExtra("page", "browse_by_real_stop_id");
            i.setData(uri);
            startActivity(i);
        }
        else {
            Log.d("stop list", "browse by stop_id");

            Uri uri = Uri.parse("sgbuses://?stop_id=" + stopId + "&stop_name=" + Uri.encode(stopName));
            Intent i = new Intent("com.torrorio.sgbuses.BUS_LIST");
            i.putExtra("page", "specific");
            i.setData(uri);
            startActivity(i);
        }
    }

    /**
     * A new QuickAction is built for each press, but the same ActionItem objects are reused. Map
     * and Direction are always added, followed by Delete or Bookmark depending on deleteMode.
     */
    public void showQuickAction(View v, int rowPosition, int animStyle){
        selectedRowPosition = rowPosition;

        QuickAction quickAction  = new QuickAction(v);
        quickAction.addActionItem(actionItemMap);
        quickAction.addActionItem(actionItemDirection);
        if (deleteMode) {
            quickAction.addActionItem(actionItemDeleteBookmark);
        }
        else {
            quickAction.addActionItem(actionItemBookmark);
        }
        quickAction.setAnimStyle(animStyle);
        quickAction.show();
    }

    protected void onLongListItemClick(View v, int position, long id){
        // Every long press uses the fixed animation style 3.
        showQuickAction(v, position, 3);
    }

    /**
     * The stop is removed by its real_stop_id rather than by list position. The whole list is then
     * reloaded from preferences, so the positions of the remaining rows are recomputed before the
     * adapter refreshes.
     */
    private void removeBookmark(int position) {
        Preferences preferences = new Preferences(this);
        preferences.open();
        Map map = (Map) stopList.get(position);
        String real_stop_id = (String) map.get("real_stop_id");
        preferences.removeStopList(real_stop_id);
        stopList = preferences.getStopList();
        preferences.close();

        baseAdapter.notifyDataSetChanged();
    }

    /**
     * The five fields of the selected row are copied as they are into preferences. Whether a stop
     * that is already bookmarked gets a second entry depends on saveStopList.
     */
    private void addBookmark(int position) {
        Preferences preferences = new Preferences(this);
        preferences.open();

        Map map = (Map) stopList.get(position);
        String stop_id = (String) map.get("stop_id");
        String stop_name  = (String) map.get("stop_name");
        String road_id = (String) map.get("road_id");
        String road_name = (String) map.get("road_name");
        String real_stop_id = (String) map.get("real_stop_id");

        preferences.saveStopList(stop_id, stop_name, road_id, road_name, real_stop_id);

        preferences.close();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d("xxxxxxxx", "xxx" + selectedRowPosition);
        Map map = (Map) stopList.get(selectedRowPosition);
        String stopName = (String) map.get("stop_name");

        switch(id) {
            case DIALOG_REMOVE_BOOKMARK:
                String message = "Do you want to remove " + stopName + " from your bookmarks?";
                return new AlertDialog.Builder(this)
                        .setTitle("Bookmark")
                        .setMessage(message)
                        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                removeBookmark(selectedRowPosition);
                            }
                        })
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        })
                        .create();
        }
        // An unknown dialog id yields null and no dialog.
        return null;
    }


    /**
     * Supplies one row per stopList entry. Each row shows the capitalised stop name, the road name
     * and the real stop id, and reads stopList at the time each row is drawn.
     */
    private class EfficientAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        public EfficientAdapter(Context context) {
            // Cache the LayoutInflate to avoid asking for a new one each time.
            mInflater = LayoutInflater.from(context);
        }

        /**
         * The number of items in the list is determined by the number of stops
         * in our list.
         *
         * @see android.widget.ListAdapter#getCount()
         */
        public int getCount() {
            return stopList.size();
        }

        /**
         * Since the data comes from a list, just returning the index is
         * sufficent to get at the data.
         *
         * @see android.widget.ListAdapter#getItem(int)
         */
        public Object getItem(int position) {
            // This returns the boxed position rather than the stop map. Callers that need the data
            // must index stopList themselves.
            return position;
        }

        /**
         * Use the list index as a unique id.
         *
         * @see android.widget.ListAdapter#getItemId(int)
         */
        public long getItemId(int position) {
            return position;
        }

        /**
         * Make a view to hold each row.
         *
         * @see android.widget.ListAdapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // A ViewHolder keeps references to children views to avoid
            // unneccessary calls
            // to findViewById() on each row.
            ViewHolder holder;

            // When convertView is not null, we can reuse it directly, there is no
            // need
            // to reinflate it. We only inflate a new View when the convertView
            // supplied
            // by ListView is null.
            if (convertView == null) {
                // The row is inflated with no parent, so no layout parameters from a parent are
                // applied. The font is set only here, when a new row is created, because recycled
                // rows keep it.
                convertView = mInflater.inflate(R.layout.stop_and_road_cellitem, null);

                holder = new ViewHolder();
                holder.titleLabel = (TextView) convertView.findViewById(R.id.titleLabel);
                holder.descriptionLabel = (TextView) convertView.findViewById(R.id.descriptionLabel);
                holder.realStopIdLabel = (TextView) convertView.findViewById(R.id.realStopIdLabel);

                holder.titleLabel.setTypeface(futuraMediumFont);
                holder.descriptionLabel.setTypeface(futuraMediumFont);
                holder.realStopIdLabel.setTypeface(futuraMediumFont);

                convertView.setTag(holder);
            } else {
                // Get the ViewHolder back to get fast access to the TextView.
                holder = (ViewHolder) convertView.getTag();
            }

            // use position to fill data
            Map map = (Map) stopList.get(position);
            String stopLabel = (String) map.get("stop_name");
            // The stop name is capitalised outside any try block, unlike the road name below, so
            // an exception here ends getView.
            stopLabel = Global.capitalizeFirstLetters(stopLabel);
            String roadLabel = (String) map.get("road_name");
            try{
                // Any exception from capitalising leaves roadLabel exactly as it was read from the
                // map.
                roadLabel = Global.capitalizeFirstLetters(roadLabel);
            }catch(Exception e){
            }
            String real_stop_id = (String) map.get("real_stop_id");

            holder.titleLabel.setText(stopLabel);
            holder.descriptionLabel.setText(roadLabel);
            try {
                // Any id that contains "NOID", such as "NOID12", shows a blank label, while
                // "01012" is shown as it is. A null id throws on contains and is caught below,
                // which also leaves the label blank.
                if (real_stop_id.contains("NOID")) {
                    holder.realStopIdLabel.setText("");
                }
                else {
                    holder.realStopIdLabel.setText(real_stop_id);
                }
            }
            catch(Exception e){
                holder.realStopIdLabel.setText("");
            }
            return convertView;
        }

        /**
         * Holds the three labels of a row so that recycled rows skip findViewById.
         */
        static class ViewHolder {
            TextView titleLabel;
            TextView descriptionLabel;
            TextView realStopIdLabel;
        }
    }
}
