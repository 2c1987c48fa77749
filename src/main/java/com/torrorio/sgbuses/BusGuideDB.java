/*
 * Wraps a read-mostly SQLite database of bus services, stops, roads, fare stages and stop
 * coordinates, and turns query rows into lists of string-keyed maps for callers. A caller
 * constructs the object, calls open() to get the handle held in db, runs lookups, then calls
 * close(). Methods that attach a company name and color first call populateBusCompanyInfo, which
 * reloads the company table into busCompanyInfo; nameForCompanyId and colorHexStringForCompanyId
 * then search that cached list. Bus lists are ordered numerically by busNameComparator and
 * nearby-stop lists by distance through distanceNameComparator. The helper creates no tables, so
 * every table queried must already exist in the database file.
 */
package com.torrorio.sgbuses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One instance owns one database handle and one company cache; on normal return each query method
 * has closed its own cursors, except getRoadList and getRoadListForQuery, which hand their cursor
 * to the caller.
 */
public class BusGuideDB {

    /**
     * Positions of columns in a cursor whose columns were requested in the order of the matching
     * name constants below; for example getRoadList asks for road_id then road_name, so road_id
     * sits at ROAD_NAMES_TABLE_ROADID_COL 0 and road_name at 1.
     */
    public static final int BUSES_TABLE_BUSNUMBER_COL = 0;
    public static final int BUSES_TABLE_COMPANYID_COL = 1;
    public static final int BUSES_TABLE_SERVICETYPE_COL = 2;
				
    public static final int ROAD_NAMES_TABLE_ROADID_COL = 0;
    public static final int ROAD_NAMES_TABLE_ROADNAME_COL = 1;

    public static final int BUS_STOPS_TABLE_STOPID_COL = 0;
    public static final int BUS_STOPS_TABLE_STOPNAME_COL = 1;
    public static final int BUS_STOPS_TABLE_ROADID_COL = 2;
    public static final int BUS_STOPS_TABLE_REALSTOPID_COL = 3;
				
    public static final int FARE_STAGE_TABLE_BUSNUMBER_COL = 0;
    public static final int FARE_STAGE_TABLE_DIRECTION_COL = 1;
    public static final int FARE_STAGE_TABLE_STOP_ID_COL = 2;
    public static final int FARE_STAGE_TABLE_FARESTAGE_COL = 3;
    public static final int FARE_STAGE_TABLE_ORDERID_COL = 4;

    private static final String LOCATIONS_TABLE = "locations";
    private static final String INTERSECTING_TABLE = "intersecting";
    private static final String TIME_TABLE = "time";

    /**
     * These column names double as the keys of the returned maps, e.g. bus_number, so changing one
     * changes the key every caller reads.
     */
    private static final String BUSES_TABLE = "buses";
    private static final String BUSES_TABLE_BUSNUMBER = "bus_number";
    private static final String BUSES_TABLE_COMPANYID = "company_id";
    private static final String BUSES_TABLE_SERVICETYPE= "service_type";

    private static final String ROAD_NAMES_TABLE = "road_names";
    private static final String ROAD_NAMES_TABLE_ROADID = "road_id";
    private static final String ROAD_NAMES_TABLE_ROADNAME = "road_name";

    private static final String FARE_STAGE_TABLE = "fare_stage";
    private static final String FARE_STAGE_TABLE_BUSNUMBER = "bus_number";
    private static final String FARE_STAGE_TABLE_DIRECTION = "direction";
    private static final String FARE_STAGE_TABLE_STOP_ID = "stop_id";
    private static final String FARE_STAGE_TABLE_FARESTAGE = "fare_stage";
    private static final String FARE_STAGE_TABLE_ORDERID = "order_id";

    private static final String BUS_STOPS_TABLE = "bus_stops";
    private static final String BUS_STOPS_TABLE_STOPID = "stop_id";
    private static final String BUS_STOPS_TABLE_STOPNAME = "stop_name";
    private static final String BUS_STOPS_TABLE_ROADID = "road_id";
    private static final String BUS_STOPS_TABLE_REALSTOPID = "real_stop_id";

    private static final String INFO_TABLE = "info";

    /**
     * File name and schema version passed to the helper; because onCreate and onUpgrade do
     * nothing, raising the version triggers no schema work.
     */
    private static final String DATABASE_NAME = "busguides.db";
    private static final int DATABASE_VERSION = 1;

    /**
     * db stays null until open() runs and every query method dereferences it, so open() must come
     * before any lookup and close() after the last one.
     */
    private BusGuideDBHelper dbHelper;
    private SQLiteDatabase db;
    private final Context context;

    /**
     * Entries hold company_id and company_name as strings and color as an uppercase hex string;
     * the whole list is swapped out by populateBusCompanyInfo rather than edited in place.
     */
    private List busCompanyInfo = new ArrayList();

    public BusGuideDB(Context context) {
        this.context = context;
        dbHelper = new BusGuideDBHelper(context);
    }

    public void close() {
        db.close();
    }

    /**
     * Tries a writable handle first and falls back to a read-only one if that throws; if the
     * fallback also fails, its SQLiteException reaches the caller.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } 
		catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    // Bus List
    public List getBusList(Context context) {
        // Reloads the company cache before the loop below looks up names and colors by company id.
        populateBusCompanyInfo();

        String[] busColumns = new String[] { BUSES_TABLE_BUSNUMBER, BUSES_TABLE_COMPANYID, BUSES_TABLE_SERVICETYPE };
        // DISTINCT applies to all three columns, so a bus number stored with two company ids or
        // service types comes back once per combination.
        Cursor cursor = db.query(true, BUSES_TABLE, busColumns, null, null, null, null, null, null);

        List arrayOfMaps = new ArrayList();	
 
        // Only bus_number and company_id are read; service_type takes part in DISTINCT but is not
        // copied into the map.
        while(cursor.moveToNext()) {
            Map mapOne = new HashMap();
            String busNumber = cursor.getString(0);
            int companyID = cursor.getInt(1);
            mapOne.put(BUSES_TABLE_BUSNUMBER, busNumber);
            mapOne.put(BUSES_TABLE_COMPANYID, companyID);
            mapOne.put("company_name",nameForCompanyId(companyID));
            mapOne.put("color",colorHexStringForCompanyId(companyID));
            arrayOfMaps.add(mapOne);
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // Numeric sort by bus number through busNameComparator; a bus number holding a character
        // outside the comparator's stripped set makes the sort throw NumberFormatException.
        Collections.sort(arrayOfMaps,busNameComparator);

        return arrayOfMaps;
    }

    /**
     * Returns true as soon as any buses row for this bus number has company id 0, closing the
     * cursor before that early return; no matching row, or only other company ids, gives false.
     */
    public boolean supportsIRIS(String busNumberIS) {
        String selectSqlIRISCompanyID = "SELECT company_id FROM buses WHERE bus_number = ?";
        String[] selectArgs = new String[] { busNumberIS };
        Cursor cursor = db.rawQuery(selectSqlIRISCompanyID, selectArgs);

        while (cursor.moveToNext()) {
            int company_id = cursor.getInt(0);
			
            if (company_id == 0) {
                cursor.close();
                return true;
            }
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        return false;
    }
				
    // Stop List for road name query
    public List getStopList(String roadName){
        List arrayOfMaps = new ArrayList();

        // Exact match on road name; a name shared by several road ids yields the stops of each id,
        // grouped in the order the ids come back.
        String selectSqlQueryRoadId = "SELECT road_id FROM road_names WHERE road_name = ?";
        String[] selectionRoadArgs = new String[] { roadName };
        Cursor cursor = db.rawQuery(selectSqlQueryRoadId, selectionRoadArgs);

        while (cursor.moveToNext()) {
            String roadIdKey = cursor.getString(0);
			
            String [] selectionArgs = new String[] { roadIdKey };
            // One inner cursor per road id, closed inside the loop, so at most two cursors are
            // open at a time.
            Cursor busStopCursor = db.rawQuery("SELECT stop_name, stop_id, real_stop_id FROM bus_stops WHERE road_id=?", selectionArgs);

            while (busStopCursor.moveToNext()) {
                Map mapOne = new HashMap();
                String stopName = busStopCursor.getString(0); 
                String stopID = busStopCursor.getString(1);
                String realStopID = busStopCursor.getString(2);
                mapOne.put(BUS_STOPS_TABLE_STOPNAME, stopName);
                mapOne.put(BUS_STOPS_TABLE_STOPID, stopID);
                // road_id is taken from the outer query, which equals the stop row's road_id by
                // the WHERE clause.
                mapOne.put(BUS_STOPS_TABLE_ROADID, roadIdKey);
                mapOne.put(BUS_STOPS_TABLE_REALSTOPID, realStopID);
                arrayOfMaps.add(mapOne);
            }

            if(busStopCursor != null && !busStopCursor.isClosed()) {
                busStopCursor.close();
            }
        }

        if(cursor != null && !cursor.isClosed()) {
            cursor.close();
        }  
		
        return arrayOfMaps;
    }

    // Stop List for stop number query
    public List getStopListForStopNumberQuery(String stopNumberQuery) {
        // Joins each stop to its road so the map carries the road name; the trailing % makes this
        // a prefix match, e.g. 123 matches real stop ids such as 12345 but not 41230. A % or _ in
        // the input also acts as a wildcard.
        String sqlQuery = "SELECT B.stop_name, B.stop_id, B.real_stop_id, R.road_name, R.road_id FROM bus_stops AS B, road_names AS R WHERE B.real_stop_id LIKE ? AND B.road_id=R.road_id ORDER BY B.stop_name";
        Cursor stopsCursor = db.rawQuery(sqlQuery, new String[] { stopNumberQuery + "%" });

        List arrayOfMaps = new ArrayList();

        while (stopsCursor.moveToNext()) {
            Map mapOne = new HashMap();
            String stopName = stopsCursor.getString(0);
            String stopID = stopsCursor.getString(1);
            String realStopID = stopsCursor.getString(2);
            String roadName = stopsCursor.getString(3);
            String roadID = stopsCursor.getString(4);
            mapOne.put(BUS_STOPS_TABLE_STOPNAME, stopName);
            mapOne.put(BUS_STOPS_TABLE_STOPID, stopID);
            mapOne.put(BUS_STOPS_TABLE_ROADID, roadID);
            mapOne.put(BUS_STOPS_TABLE_REALSTOPID, realStopID);
            mapOne.put(ROAD_NAMES_TABLE_ROADNAME, roadName);
            arrayOfMaps.add(mapOne);
        }

        if(stopsCursor != null && !stopsCursor.isClosed()) {
            stopsCursor.close();
        }
		
        return arrayOfMaps;
    }

    public List getStopListForQuery(String stopQuery) {
        // The surrounding % signs make a substring match on stop names, and SQLite LIKE ignores
        // case for ASCII letters by default, so lane also matches Lane.
        String sqlQuery = "SELECT B.stop_name, B.stop_id, B.real_stop_id, R.road_name, R.road_id FROM bus_stops AS B, road_names AS R WHERE B.stop_name LIKE ? AND B.road_id=R.road_id ORDER BY B.stop_name";
        Cursor stopsCursor = db.rawQuery(sqlQuery, new String[] { "%" + stopQuery + "%" });

        List arrayOfMaps = new ArrayList();

        while (stopsCursor.moveToNext()) {
            Map mapOne = new HashMap();
            String stopName = stopsCursor.getString(0);
            String stopID = stopsCursor.getString(1);
            String realStopID = stopsCursor.getString(2);
            String roadName = stopsCursor.getString(3);
            String roadID = stopsCursor.getString(4);
            mapOne.put(BUS_STOPS_TABLE_STOPNAME, stopName);
            mapOne.put(BUS_STOPS_TABLE_STOPID, stopID);
            mapOne.put(BUS_STOPS_TABLE_ROADID, roadID);
            mapOne.put(BUS_STOPS_TABLE_REALSTOPID, realStopID);
            mapOne.put(ROAD_NAMES_TABLE_ROADNAME, roadName);
            arrayOfMaps.add(mapOne);
        }

        if(stopsCursor != null && !stopsCursor.isClosed()) {
            stopsCursor.close();
        }
		
        return arrayOfMaps;
    }

    // Road list
    public Cursor getRoadList() {
        String[] roadColumns = new String[] { ROAD_NAMES_TABLE_ROADID, ROAD_NAMES_TABLE_ROADNAME };
        return db.query(true, ROAD_NAMES_TABLE, roadColumns, null, null, null, null, null, null);
    }

    /**
     * The caller owns and must close the cursor returned from either branch.
     */
    public Cursor getRoadListForQuery(String roadQuery) {
        Cursor roadsCursor = null;

        // An empty query gives an empty cursor through LIMIT 0 instead of every road, keeping the
        // same two columns as the search branch.
        if (roadQuery.equals("")) {
            String sqlQuery = "SELECT road_id, road_name FROM road_names LIMIT 0";
            roadsCursor = db.rawQuery(sqlQuery, null);				
        } 
        else {
            String sqlQuery = "SELECT road_id, road_name FROM road_names WHERE road_name LIKE ? ORDER BY road_name";
            roadsCursor = db.rawQuery(sqlQuery, new String[] { "%" + roadQuery + "%" });	
        }

        return roadsCursor;
    }
				
    // Directions List
    public List getDirectionsList(String queryStringNumber) {
        // One map per distinct direction of this bus, each holding the first and last stop of that
        // direction with their road names.
        List arrayOfMaps = new ArrayList();

        String sqlQuery = "SELECT distinct direction FROM fare_stage WHERE bus_number=?";
        String[] selectionArgs = new String[] { queryStringNumber };
        Cursor directionCursor = db.rawQuery(sqlQuery, selectionArgs);

        // Each direction runs two more queries, so the work grows with the number of directions.
        while (directionCursor.moveToNext()) {
            Map mapOne = new HashMap();

            // get the direction
            String direction = directionCursor.getString(0); 
			
            // get the starting point name	
            String startStageQuery = "SELECT S.stop_name, R.road_name FROM fare_stage AS F, bus_stops AS S, road_names AS R WHERE S.road_id=R.road_id AND F.stop_id=S.stop_id AND F.direction=? AND F.bus_number=? AND F.order_id=0";
            // The start stop is the fare_stage row with order_id 0; the loop guard keeps only the
            // first such row, and if none exists the start keys are simply absent from the map.
            String [] startStageArgs = new String[] { direction, queryStringNumber };
            Cursor startStopCursor = db.rawQuery(startStageQuery, startStageArgs);
            String startStopName, startRoadName, stopStopName, stopRoadName;
            mapOne.put("direction", direction);
            int loop = 0;
            while (startStopCursor.moveToNext() && loop==0) {
                startStopName = startStopCursor.getString(0);
                startRoadName = startStopCursor.getString(1);
                mapOne.put("start_stop_name", startStopName);
                mapOne.put("start_road_name", startRoadName);	
                loop++;
            }
            if(startStopCursor != null && !startStopCursor.isClosed()) {
                startStopCursor.close();
            }

            // get the stop point name
            String stopStageQuery = "SELECT S.stop_name, R.road_name FROM fare_stage AS F, bus_stops AS S, road_names AS R WHERE S.road_id=R.road_id AND F.stop_id=S.stop_id AND F.direction=? AND F.bus_number=? ORDER BY F.order_id DESC limit 1";
            // The end stop is the row with the highest order_id for this bus and direction, picked
            // by descending order with LIMIT 1, e.g. orders 0 to 41 give the stop at 41.
            String [] stopStageArgs = new String[] { direction, queryStringNumber };
            Cursor stopStopCursor = db.rawQuery(stopStageQuery, stopStageArgs);
            while (stopStopCursor.moveToNext()) {
                stopStopName = stopStopCursor.getString(0);
                stopRoadName = stopStopCursor.getString(1);
                mapOne.put("stop_stop_name", stopStopName);
                mapOne.put("stop_road_name", stopRoadName);
            }
            // The map is added even when start or end keys are missing, so callers must allow for
            // absent keys.
            arrayOfMaps.add(mapOne);
            if(stopStopCursor != null && !stopStopCursor.isClosed()) {
                stopStopCursor.close();
            }
        }

        if(directionCursor != null && !directionCursor.isClosed()) {
            directionCursor.close();
        }

        return arrayOfMaps;
    }

    public List getBusListFromRealStopId(String realStopIdKey) {
        // Company cache refresh, as in the other bus lists.
        populateBusCompanyInfo();

        List arrayOfMaps = new ArrayList();

        // Goes from a physical real stop id to every internal stop id sharing it in bus_stops,
        // then to each bus calling there; DISTINCT covers all four columns, so one bus can return
        // several rows with different order ids or fare stages.
        String sqlQuery = "SELECT DISTINCT B1.bus_number, B2.company_id, B1.order_id, B1.fare_stage from fare_stage AS B1, buses AS B2, bus_stops AS B3 WHERE B1.bus_number=B2.bus_number AND B1.stop_id=B3.stop_id AND B3.real_stop_id=? ";
        String[] selectionArgs = new String[] { realStopIdKey }; 
        Cursor busNumberCursor = db.rawQuery(sqlQuery, selectionArgs);

		
        while (busNumberCursor.moveToNext()) {

            Map mapOne = new HashMap();
            boolean suppressValueFromMap = false;
			
            // get the bus number
            String busNumber = busNumberCursor.getString(0); 
            // company_id is read as an int to match the cache lookups, while order_id and
            // fare_stage stay strings.
            int companyID = busNumberCursor.getInt(1); 
            String orderID = busNumberCursor.getString(2); 
            String fareStage = busNumberCursor.getString(3); 
			
            if (orderID.equals("0")) { 
                suppressValueFromMap = true;
            }
            mapOne.put(BUSES_TABLE_BUSNUMBER, busNumber);
            mapOne.put(BUSES_TABLE_COMPANYID, companyID);
            mapOne.put(FARE_STAGE_TABLE_ORDERID, orderID);
            mapOne.put(FARE_STAGE_TABLE_FARESTAGE, fareStage);
            mapOne.put("company_name",nameForCompanyId(companyID));
            mapOne.put("color",colorHexStringForCompanyId(companyID));

            // check if its suppressed
            if (!suppressValueFromMap || orderID.equals("0")) {
                //check if its already in list
                boolean notInArray = true;
                // Linear scan for an earlier entry with the same bus number; the new map is added
                // only when none exists, so the first row read for each bus is the one kept, e.g.
                // rows for bus 7 with order 12 then order 0 leave the entry with order 12.
                for (int i = 0 ; i < arrayOfMaps.size(); i++) {
                    HashMap mapTwo = (HashMap)arrayOfMaps.get(i);
                    String busNumberTwo = (String)mapTwo.get(BUSES_TABLE_BUSNUMBER);
                    String orderIDTwo = (String)mapTwo.get(FARE_STAGE_TABLE_ORDERID);
                    if (busNumber.equals(busNumberTwo)) {
                        notInArray = false;
                        if (orderIDTwo.equals("0")) {
                            mapTwo.put(FARE_STAGE_TABLE_ORDERID,orderIDTwo); 
                        }
                    }
                }
				
                if (notInArray) {
                    arrayOfMaps.add(mapOne);
                }
            }
        }
		
        // Numeric sort by bus number after deduplication.
        Collections.sort(arrayOfMaps,busNameComparator);
		
        if (busNumberCursor != null && !busNumberCursor.isClosed()) {
            busNumberCursor.close();
        }

        return arrayOfMaps;			 
    }

    // Bus List for stop ID
    public List getBusList(String stopIDKey) {
        populateBusCompanyInfo();

        // Same shape as getBusListFromRealStopId but keyed directly by the internal stop id, so no
        // bus_stops join is needed.
        String fareStageQuery =  "SELECT DISTINCT B1.bus_number, B2.company_id, B1.order_id, B1.fare_stage FROM fare_stage AS B1, buses AS B2 WHERE B1.bus_number=B2.bus_number AND B1.stop_id=?";
        String[] selectionArgs = new String[] { stopIDKey }; 
        Cursor busNumberCursor = db.rawQuery(fareStageQuery, selectionArgs);
        List arrayOfMaps = new ArrayList();

        while (busNumberCursor.moveToNext()) {
            Map mapOne = new HashMap();
            boolean suppressValueFromMap = false;

            // get the bus number
            String busNumber = busNumberCursor.getString(0); 
            int companyID = busNumberCursor.getInt(1); 
            String orderID = busNumberCursor.getString(2); 
            String fareStage = busNumberCursor.getString(3); 

            if (orderID.equals("0")) {
                suppressValueFromMap = true;
            }
            mapOne.put(BUSES_TABLE_BUSNUMBER, busNumber);
            mapOne.put(BUSES_TABLE_COMPANYID, companyID);
            mapOne.put(FARE_STAGE_TABLE_ORDERID, orderID);
            mapOne.put(FARE_STAGE_TABLE_FARESTAGE, fareStage);
            mapOne.put("company_name",nameForCompanyId(companyID));
            mapOne.put("color",colorHexStringForCompanyId(companyID));

            // check if its suppressed
            if (!suppressValueFromMap || orderID.equals("0")) {
                //check if its already in list
                boolean notInArray = true;
                // Same first-row-wins deduplication by bus number as in getBusListFromRealStopId.
                for (int i = 0 ; i < arrayOfMaps.size(); i++) {
                    HashMap mapTwo = (HashMap)arrayOfMaps.get(i);
                    String busNumberTwo = (String)mapTwo.get(BUSES_TABLE_BUSNUMBER);
                    String orderIDTwo = (String)mapTwo.get(FARE_STAGE_TABLE_ORDERID);
                    if (busNumber.equals(busNumberTwo)) {
                        notInArray = false;
                        if (orderIDTwo.equals("0")) {
                            mapTwo.put(FARE_STAGE_TABLE_ORDERID,orderIDTwo); 
                        }
                    }
                }

                if (notInArray) {
                    arrayOfMaps.add(mapOne);
                }
            }
        }

        Collections.sort(arrayOfMaps,busNameComparator);
		
        if (busNumberCursor != null && !busNumberCursor.isClosed()) {
            busNumberCursor.close();
        }

        return arrayOfMaps;			 
    }

    // Buses for list of bus numbers
    public List getBusList(List busStringsArray) {
        // Each element's toString() is used as the bus number, so Integer elements work as well as
        // Strings; a null element throws NullPointerException.
        populateBusCompanyInfo();

        List arrayOfMaps = new ArrayList();
		
        for (int n = 0 ; n < busStringsArray.size(); n++){
            Object queryObject = busStringsArray.get(n);
            String queryStringNumber = queryObject.toString();
			
            // get the buses
            String busesQuery = "SELECT DISTINCT B1.bus_number, B2.company_id FROM fare_stage AS B1, buses AS B2 WHERE B1.bus_number=B2.bus_number AND B1.bus_number=?";
            // Joining fare_stage keeps only buses with at least one fare stage row, and DISTINCT
            // collapses their many stop rows to one row per bus and company.
            String[] selectionArgs = new String[] { queryStringNumber };
            Cursor busesCursor = db.rawQuery(busesQuery, selectionArgs);

            while (busesCursor.moveToNext()) {
                Map mapOne = new HashMap();
                String busNumber = busesCursor.getString(0); 
                int companyID = busesCursor.getInt(1); 
                mapOne.put(BUSES_TABLE_BUSNUMBER, busNumber);
                mapOne.put(BUSES_TABLE_COMPANYID, companyID);
                mapOne.put("company_name",nameForCompanyId(companyID));
                mapOne.put("color",colorHexStringForCompanyId(companyID));
                arrayOfMaps.add(mapOne);
            }

            if (busesCursor != null && !busesCursor.isClosed()) {
                busesCursor.close();
            }
        }

        // Unlike the other bus lists this one is not sorted, so entries follow the order of the
        // input list.
        return arrayOfMaps;			 
    }

    public String getRealStopId(String stopID) {
        String stopQueryString = "SELECT real_stop_id FROM bus_stops WHERE stop_id=?";
        String[] stopQueryArgs = new String[] {stopID};
        // Stays empty when the stop id has no row; if several rows match, the last one read wins.
        String realStopId = "";
        Cursor realStopIdCursor = db.rawQuery(stopQueryString, stopQueryArgs);

        while (realStopIdCursor.moveToNext()) {
            realStopId = realStopIdCursor.getString(0);
        }
		
        if (realStopIdCursor != null && !realStopIdCursor.isClosed()) {
            realStopIdCursor.close();
        }

        return realStopId;			 
    }

    // Bus List for query
    public List getBusListForQuery(String busQuery) {
        // Company cache refresh before the name and color lookups.
        populateBusCompanyInfo();
		
        Cursor busesCursor = null;

        // An empty query returns an empty list through LIMIT 0 instead of every bus.
        if (busQuery.equals("")) {
            String sqlQuery = "SELECT bus_number, company_id FROM buses LIMIT 0";
            busesCursor = db.rawQuery(sqlQuery, null);
			
            List arrayOfMaps = new ArrayList();

            while(busesCursor.moveToNext()) {
                Map mapOne = new HashMap();
                String busNumber = busesCursor.getString(0);
                int companyID = busesCursor.getInt(1);
                mapOne.put(BUSES_TABLE_BUSNUMBER, busNumber);
                mapOne.put(BUSES_TABLE_COMPANYID, companyID);
                mapOne.put("company_name",nameForCompanyId(companyID));
                mapOne.put("color",colorHexStringForCompanyId(companyID));
                arrayOfMaps.add(mapOne);
            }
				
            if(busesCursor != null && !busesCursor.isClosed()) {
                busesCursor.close();
            }	
			
            return arrayOfMaps;
        } 
        else {
            String sqlQuery = "SELECT bus_number, company_id FROM buses WHERE bus_number LIKE ? ORDER BY bus_number";
            // Substring match on bus numbers, e.g. 9 matches 9, 19 and 96; the SQL ordering is
            // then replaced by the numeric comparator sort below.
            busesCursor = db.rawQuery(sqlQuery, new String[] { "%" + busQuery + "%" });	
						
            List arrayOfMaps = new ArrayList();

            while(busesCursor.moveToNext()) {
                Map mapOne = new HashMap();
                String busNumber = busesCursor.getString(0);
                int companyID = busesCursor.getInt(1);
                mapOne.put(BUSES_TABLE_BUSNUMBER, busNumber);
                mapOne.put(BUSES_TABLE_COMPANYID, companyID);
                mapOne.put("company_name",nameForCompanyId(companyID));
                mapOne.put("color",colorHexStringForCompanyId(companyID));
                arrayOfMaps.add(mapOne);
            }
				
            if(busesCursor != null && !busesCursor.isClosed()) {
                busesCursor.close();
            }	

            Collections.sort(arrayOfMaps,busNameComparator);
			
            return arrayOfMaps;
        }
    }

    public String stopType(String realStopIDKey) {
        String stopTypeString = "";
        // Reads stop_type from new_stops; the result is empty when no row matches and the last row
        // when several do.
        String selectSqlStopType = "SELECT stop_type FROM new_stops WHERE real_stop_id=?";
        String[] selectArgsStopType = new String[] { realStopIDKey };
        Cursor cursorStopType = db.rawQuery(selectSqlStopType, selectArgsStopType);

        while (cursorStopType.moveToNext()) {
            stopTypeString = cursorStopType.getString(0);
        }

        if(cursorStopType != null && !cursorStopType.isClosed()) {
            cursorStopType.close();
        }

        return stopTypeString;
    }

    public List getFareStageList(String uniqueBusString, String direction) {
        List arrayOfMaps = new ArrayList();

        // Rows of one bus in one direction ordered by order_id, giving the route as a sequence of
        // stops.
        String sqlQuery = "SELECT stop_id, fare_stage, order_id FROM fare_stage WHERE direction=? AND bus_number=? ORDER BY order_id";
        String[] selectionArgs = new String[] { direction, uniqueBusString }; 
        Cursor fareStageCursor = db.rawQuery(sqlQuery, selectionArgs);
		
        while (fareStageCursor.moveToNext()) {
            String fareStopID = fareStageCursor.getString(0); 
            String fareStageID = fareStageCursor.getString(1); 
            String orderID = fareStageCursor.getString(2); 
			
            // get the bus stop name			
            String stopNameQuery = "SELECT B.stop_name, B.real_stop_id, R.road_name, R.road_id FROM bus_stops AS B, road_names AS R WHERE B.road_id=R.road_id AND B.stop_id=?";
            String[] stopNameArgs = new String[] { fareStopID }; 
            // Looks up name and road for each stop; a stop id missing from bus_stops or without a
            // matching road produces no map, so the list can be shorter than the fare stage rows.
            Cursor stopNameCursor = db.rawQuery(stopNameQuery, stopNameArgs);

            while (stopNameCursor.moveToNext()) {
                String stopName = stopNameCursor.getString(0); 
                String busStopRealIDString = stopNameCursor.getString(1); 
                String roadNameString = stopNameCursor.getString(2);
                String roadIDString = stopNameCursor.getString(3);

                Map mapOne = new HashMap();
                mapOne.put(BUS_STOPS_TABLE_STOPNAME, stopName);
                mapOne.put(BUS_STOPS_TABLE_REALSTOPID, busStopRealIDString);
                mapOne.put(ROAD_NAMES_TABLE_ROADNAME, roadNameString); 
                mapOne.put(FARE_STAGE_TABLE_FARESTAGE, fareStageID);
                mapOne.put(BUS_STOPS_TABLE_STOPID, fareStopID);
                mapOne.put(BUS_STOPS_TABLE_ROADID, roadIDString);
                mapOne.put(FARE_STAGE_TABLE_ORDERID, orderID);
                arrayOfMaps.add(mapOne);
            }

            if(stopNameCursor != null && !stopNameCursor.isClosed()) {
                stopNameCursor.close();
            }
        }

        if(fareStageCursor != null && !fareStageCursor.isClosed()) {
            fareStageCursor.close();
        }

        // Second pass adds stop_type after all cursors are closed; each entry costs one more
        // query, and a real stop id with no new_stops row gets an empty type.
        for (int i = 0 ; i < arrayOfMaps.size(); i++) {
            Map mapOne = (Map)arrayOfMaps.get(i);
            String realStopIDString = (String)mapOne.get(BUS_STOPS_TABLE_REALSTOPID);
            mapOne.put("stop_type",stopType(realStopIDString));
        }
		
        return arrayOfMaps;
    }

    public Map getInfoForRealStopID(String realStopIDKey) {
        Map mapOne = new HashMap();
				
        // get the bus stop id			
        String stopIDQuery = "SELECT B.stop_id, B.stop_name, B.road_id, R.road_name FROM bus_stops AS B, road_names AS R WHERE B.road_id=R.road_id AND B.real_stop_id=?";
        String[] stopNameArgs = new String[] { realStopIDKey }; 
        // If the real stop id maps to several stops, each row overwrites the same keys, leaving
        // the last one; with no match the map comes back empty.
        Cursor stopNameCursor = db.rawQuery(stopIDQuery, stopNameArgs);

        while (stopNameCursor.moveToNext()) {
            String stopID = stopNameCursor.getString(0); 
            String stopName = stopNameCursor.getString(1); 
            String roadID = stopNameCursor.getString(2); 
            String roadName = stopNameCursor.getString(3);

            mapOne.put(BUS_STOPS_TABLE_STOPID, stopID);
            mapOne.put(BUS_STOPS_TABLE_STOPNAME, stopName);
            mapOne.put(BUS_STOPS_TABLE_ROADID, roadID);
            mapOne.put(ROAD_NAMES_TABLE_ROADNAME, roadName); 
        }

        if(stopNameCursor != null && !stopNameCursor.isClosed()) {
            stopNameCursor.close();
        }
		
        return mapOne;
    }

    public Map getBusAndBusStopInfo(String busNumberString, String realStopIDString){
        // Pads a short id with one leading zero, e.g. 1234 becomes 01234; only one zero is added,
        // so 123 becomes 0123, and ids of five or more characters pass unchanged.
        if (realStopIDString.length() < 5) {
            String localRealStopIDString = "0";
            localRealStopIDString += realStopIDString;
            realStopIDString = localRealStopIDString;
        }

        Map mapOne = new HashMap();

        // get the fare stage, order and company of the bus at this stop
        String infoQuery = "SELECT F.fare_stage, F.order_id, B.company_id FROM fare_stage AS F, buses AS B, bus_stops AS B2 WHERE B.bus_number=F.bus_number AND B.bus_number=? AND B2.real_stop_id=? AND B2.stop_id=F.stop_id";
        String[] infoArgs = new String[] { busNumberString, realStopIDString}; 
        // Finds where this bus meets this real stop; when several rows match, each overwrites the
        // keys and the last one stays.
        Cursor infoCursor = db.rawQuery(infoQuery, infoArgs);

        while (infoCursor.moveToNext()) {
            String fareStage = infoCursor.getString(0); 
            String orderIDString = infoCursor.getString(1); 
            String companyIDString = infoCursor.getString(2); 
					
            // At order 0 the fare stage is forced to 0, so a first stop always reports fare stage
            // 0 whatever the table holds.
            if (orderIDString.equals("0")) {
                fareStage = "0";
                orderIDString = "0";
            }
				
            mapOne.put(FARE_STAGE_TABLE_FARESTAGE, fareStage);
            mapOne.put(FARE_STAGE_TABLE_ORDERID, orderIDString);
            mapOne.put(BUSES_TABLE_COMPANYID, companyIDString);
				
        }


        if(infoCursor != null && !infoCursor.isClosed()) {
            infoCursor.close();
        }
		
        return mapOne;
    }
	
    public ArrayList getLocationInfoForRealStopIds(List stopInfoArray){
        ArrayList arrayOfMaps = new ArrayList();

        // Null input gives an empty list.
        if (stopInfoArray == null) {
            return arrayOfMaps;
        }

        for (int i = 0 ; i < stopInfoArray.size(); i++) {
            // Each element must be a HashMap carrying real_stop_id, or the cast throws
            // ClassCastException.
            HashMap mapOne = (HashMap)stopInfoArray.get(i);
            String realStopIDString = (String)mapOne.get(BUS_STOPS_TABLE_REALSTOPID);
				
            // get the stop location
            String locationQuery = "SELECT latitude, longitude from new_stops WHERE real_stop_id=?";
            String[] locationArgs = new String[] { realStopIDString}; 
            // One output map per input stop, filled from two separate queries on new_stops and
            // bus_stops.
            HashMap mapTwo = new HashMap();
            Cursor locationCursor = db.rawQuery(locationQuery, locationArgs);
				
            while (locationCursor.moveToNext()) {
                String latitude = locationCursor.getString(0); 
                String longitude = locationCursor.getString(1); 
                mapTwo.put("latitude", latitude);
                mapTwo.put("longitude", longitude);
            }

            if(locationCursor != null && !locationCursor.isClosed()) {
                locationCursor.close();
            }
		
            // get the bus stop name			
            String stopNameQuery = "SELECT B.stop_name, R.road_name from bus_stops AS B, road_names AS R WHERE B.real_stop_id=? AND B.road_id=R.road_id";
            String[] stopNameArgs = new String[] { realStopIDString }; 
            Cursor stopNameCursor = db.rawQuery(stopNameQuery, stopNameArgs);

            while (stopNameCursor.moveToNext()) {
                String stopName = stopNameCursor.getString(0); 
                String roadNameString = stopNameCursor.getString(1); 
                mapTwo.put(BUS_STOPS_TABLE_STOPNAME, stopName);
                mapTwo.put(ROAD_NAMES_TABLE_ROADNAME, roadNameString); 
            }
				
            if(stopNameCursor != null && !stopNameCursor.isClosed()) {
                stopNameCursor.close();
            }
				
            // Only stops found in new_stops are kept, since latitude is set only by that query; a
            // stop with coordinates but no bus_stops row is kept without name keys.
            if (mapTwo.containsKey("latitude")){
                mapTwo.put(BUS_STOPS_TABLE_REALSTOPID, realStopIDString);
                arrayOfMaps.add(mapTwo);
            }
        }
		
		return arrayOfMaps;
	}

	public Map getCoordinateOfRealStopId(String stopID) {
    	// Empty map when new_stops has no row for the id; otherwise the last matching row's
    	// coordinates and type, all as strings.
    	Map mapOne = new HashMap();
    
    	// get the stop coordinates and type
    	String stopNameQuery = "SELECT latitude, longitude, stop_type from new_stops WHERE real_stop_id=?";
    	String[] stopNameArgs = new String[] { stopID };
    	Cursor stopNameCursor = db.rawQuery(stopNameQuery, stopNameArgs);
    
    	while (stopNameCursor.moveToNext()) {
        	String latitude = stopNameCursor.getString(0);
        	String longitude = stopNameCursor.getString(1);
        	String stopType = stopNameCursor.getString(2);
        	mapOne.put("latitude", latitude);
        	mapOne.put("longitude", longitude);
        	mapOne.put("stop_type", stopType);
    	}
    
    	if (stopNameCursor != null && !stopNameCursor.isClosed()) {
        	stopNameCursor.close();
    	}
    
    	return mapOne;
	}

    // Loads company id, name and ARGB color hex string for each bus company
    private void populateBusCompanyInfo() {
        // Built in a local list and assigned at the end, so if a color value fails to parse the
        // NumberFormatException leaves the previous cache in place.
        List localBusCompanyInfoList = new ArrayList();

        String selectSqlCompanyInfo = "SELECT company_id, company_name, company_color_red, company_color_green, company_color_blue, company_color_alpha FROM company";
        Cursor busCompanyCursor = db.rawQuery(selectSqlCompanyInfo, null);

        while (busCompanyCursor.moveToNext()) {
            String companyIDStr = busCompanyCursor.getString(0); 
            String companyName = busCompanyCursor.getString(1);
            // Indices follow the SELECT order: 2 red, 3 green, 4 blue and 5 alpha.
            String companyR = busCompanyCursor.getString(2);
            String companyB = busCompanyCursor.getString(4);
            String companyG = busCompanyCursor.getString(3);

            int red = Integer.parseInt(companyR);
            int green = Integer.parseInt(companyG);
            int blue = Integer.parseInt(companyB);
            int alpha = Integer.parseInt(busCompanyCursor.getString(5));
            Map busCompanyInfoEntry = new HashMap();
            busCompanyInfoEntry.put("company_id", companyIDStr);
            busCompanyInfoEntry.put("company_name", companyName);
            // Color.argb packs alpha into the top byte, e.g. alpha 255, red 255, green 0, blue 0
            // gives FFFF0000; toHexString drops leading zeros, so an alpha below 16 yields fewer
            // than eight digits.
            busCompanyInfoEntry.put("color", Integer.toHexString(Color.argb(alpha,red,green,blue)).toUpperCase());
            localBusCompanyInfoList.add(busCompanyInfoEntry);
        }

        if(busCompanyCursor != null && !busCompanyCursor.isClosed()) {
            busCompanyCursor.close();
        }	

        busCompanyInfo = localBusCompanyInfoList;
        System.out.print(">>>>>>>>>>>>>>>>>>" + localBusCompanyInfoList);
    }


    public String nameForCompanyId(int companyIdKey) {
        // Linear search of the cache, parsing each stored id; returns the empty string when
        // nothing matches, including when the cache has never been loaded.
        for (int i = 0; i < busCompanyInfo.size(); i++) {
            Map localBusCompanyInfoEntry = (HashMap)busCompanyInfo.get(i);
            int companyID = Integer.parseInt((String)localBusCompanyInfoEntry.get("company_id"));
            if (companyID == companyIdKey) {
				return (String)localBusCompanyInfoEntry.get("company_name");
            }
        }
		return "";
    }


    /**
     * Same search as nameForCompanyId but returns the cached hex color, or the fixed default
     * string below when no entry matches.
     */
    public String colorHexStringForCompanyId(int companyIdKey) {
        for (int i = 0; i < busCompanyInfo.size(); i++) {
            Map localBusCompanyInfoEntry = (HashMap)busCompanyInfo.get(i);
            int companyID = Integer.parseInt((String)localBusCompanyInfoEntry.get("company_id"));
            if (companyID == companyIdKey) {
				return (String)localBusCompanyInfoEntry.get("color");
            }
        }
		return "000000FF";
    }

	public List getNearbyStops(double lat, double lon, int radius) {


		// Rows are first narrowed by a latitude and longitude box around the point, then the exact
		// distance to each is measured.
		String[] boundingBoxCoordinates = getBoundingBox(lat, lon, radius);

		List arrayOfNearbyStops = new ArrayList();
		String stopName, roadName, realStopID, stopLatString, stopLongString,
				stopTypeString;
        // Location.distanceBetween writes the distance in metres to index 0; the same array is
        // reused for every row.
        float distanceResult[] = new float[2];

        String selectAroundLocations = "SELECT real_stop_id, stop_name, road_name, latitude, longitude, stop_type FROM new_stops WHERE latitude>? AND latitude<? AND longitude>? AND longitude<?";
        Cursor cursorAroundLocations = db
                .rawQuery(selectAroundLocations, boundingBoxCoordinates);

        while (cursorAroundLocations.moveToNext()) {
            realStopID = cursorAroundLocations.getString(0);
            stopName = cursorAroundLocations.getString(1);
            roadName = cursorAroundLocations.getString(2);
            stopLatString = cursorAroundLocations.getString(3);
            stopLongString = cursorAroundLocations.getString(4);
            stopTypeString = cursorAroundLocations.getString(5);

            // Stops whose real stop id starts with N are left out of the result.
            if (!realStopID.subSequence(0, 1).equals("N")) {

                Location.distanceBetween(lat, lon,
                        Double.parseDouble(stopLatString), Double
                        .parseDouble(stopLongString),
                        distanceResult);

                Map arrayEntry = new HashMap();

                arrayEntry.put("real_stop_id", realStopID);
                arrayEntry.put("stop_name", stopName);
                arrayEntry.put("road_name", roadName);
                arrayEntry.put("latitude", stopLatString);
                arrayEntry.put("longitude", stopLongString);
                arrayEntry.put("stop_type", stopTypeString);
                // Distance is stored as a string so distanceNameComparator can parse it back; the
                // box is square, so stops in its corners can lie farther than radius and are not
                // removed.
                arrayEntry.put("distance", "" + distanceResult[0]);

                arrayOfNearbyStops.add(arrayEntry);

		}
        }
        if (cursorAroundLocations != null && !cursorAroundLocations.isClosed()) {
            cursorAroundLocations.close();
        }

        // Nearest stop first.
        Collections.sort(arrayOfNearbyStops, this.distanceNameComparator);
		return arrayOfNearbyStops;

    }

    /**
     * Converts a radius in metres to degree offsets, using a fixed km per degree for latitude and
     * scaling longitude by cos(latitude) because meridians converge. For 500 m at latitude 1.3,
     * deltaLat is 0.5 / 110.574235 ≈ 0.004522 and deltaLong is 0.5 / 110.5444 ≈ 0.004523. The
     * result order is min lat, max lat, min long, max long, matching the four placeholders in the
     * nearby query.
     */
    private String[] getBoundingBox(double latitude, double longitude, int metres) {
        String result[] = new String[4];
        double latRadian = Math.toRadians(latitude);
        double degLatKm = 110.574235;
        double degLongKm = 110.572833 * Math.cos(latRadian);
        double deltaLat = metres / 1000.0 / degLatKm;
        double deltaLong = metres / 1000.0 / degLongKm;

        double minLat = latitude - deltaLat;
        double maxLat = latitude + deltaLat;
        double minLong = longitude - deltaLong;
        double maxLong = longitude + deltaLong;

        result[0] = "" + minLat;
        result[1] = "" + maxLat;
        result[2] = "" + minLong;
        result[3] = "" + maxLong;

        return result;
    }

	/**
	 * Orders maps by the integer left after removing the listed letters and # from bus_number,
	 * e.g. 12e against NR1 compares 12 with 1, so NR1 sorts first. Equal numbers such as 10 and
	 * 10e return 0, and because Collections.sort is stable they keep their query order. Any other
	 * character, or nothing left after stripping, throws NumberFormatException.
	 */
	private static final Comparator busNameComparator = new Comparator() {
        public int compare(Object o1, Object o2) {

            String busNumber1, busNumber2;
            int value;
            Map map1, map2;

            map1 = (Map) o1;
            map2 = (Map) o2;

            busNumber1 = (String) map1.get("bus_number");
            busNumber2 = (String) map2.get("bus_number");

            busNumber1 = busNumber1.replace("M", "");
            busNumber1 = busNumber1.replace("N", "");
            busNumber1 = busNumber1.replace("R", "");
            busNumber1 = busNumber1.replace("e", "");
            busNumber1 = busNumber1.replace("X", "");
            busNumber1 = busNumber1.replace("E", "");
            busNumber1 = busNumber1.replace("R", "");
            busNumber1 = busNumber1.replace("S", "");
            busNumber1 = busNumber1.replace("W", "");
            busNumber1 = busNumber1.replace("A", "");
            busNumber1 = busNumber1.replace("#", "");
            busNumber1 = busNumber1.replace("C", "");
            busNumber1 = busNumber1.replace("T", "");
            busNumber1 = busNumber1.replace("B", "");
            busNumber1 = busNumber1.replace("P", "");
            busNumber1 = busNumber1.replace("G", "");

            busNumber2 = busNumber2.replace("M", "");
            busNumber2 = busNumber2.replace("N", "");
            busNumber2 = busNumber2.replace("R", "");
            busNumber2 = busNumber2.replace("e", "");
            busNumber2 = busNumber2.replace("X", "");
            busNumber2 = busNumber2.replace("E", "");
            busNumber2 = busNumber2.replace("R", "");
            busNumber2 = busNumber2.replace("S", "");
            busNumber2 = busNumber2.replace("W", "");
            busNumber2 = busNumber2.replace("A", "");
            busNumber2 = busNumber2.replace("#", "");
            busNumber2 = busNumber2.replace("C", "");
            busNumber2 = busNumber2.replace("T", "");
            busNumber2 = busNumber2.replace("B", "");
            busNumber2 = busNumber2.replace("P", "");
            busNumber2 = busNumber2.replace("G", "");

            int busintNumber1 = Integer.parseInt(busNumber1);
            int busintNumber2 = Integer.parseInt(busNumber2);

            if (busintNumber1 > busintNumber2) {
                value = 1;
            } 
			else if (busintNumber1 < busintNumber2) {
                value = -1;
            } 
			else {
                value = 0;
            }

            return value;
        }
    };

	/**
	 * Ascending by the distance string each map carries, parsed as a float; a missing distance key
	 * makes parsing throw.
	 */
	private static final Comparator distanceNameComparator = new Comparator() {
        public int compare(Object o1, Object o2) {

            float float1, float2;
            int value;
            Map map1, map2;

            map1 = (Map) o1;
            map2 = (Map) o2;

            float1 = Float.parseFloat((String) map1.get("distance"));
            float2 = Float.parseFloat((String) map2.get("distance"));

            if (float1 > float2) {
                value = 1;
            } 
			else if (float1 < float2) {
                value = -1;
            } 
			else {
                value  = 0;
            }

            return value;
        }
    };

    /**
     * Opens busguides.db through the platform helper; onCreate and onUpgrade are empty, so a newly
     * created file gets no tables and a version change does nothing.
     */
    private static class BusGuideDBHelper extends SQLiteOpenHelper {

		BusGuideDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase database) {

		}
		
		@Override
		public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

		}

	}
    
    /**
     * Returns version from the info table, the last row if there are several, or an empty string
     * if there are none.
     */
    public String dbVersion() {
		String selectVersion = "SELECT version FROM info";

    	Cursor cursorSelectVersion = db.rawQuery(selectVersion, null);
    	String result = "";

    	while (cursorSelectVersion.moveToNext()) {
        	result = cursorSelectVersion.getString(0);
    	}

		if (cursorSelectVersion != null && !cursorSelectVersion.isClosed()) {
       		cursorSelectVersion.close();
    	}

    	return result;
	}

}
