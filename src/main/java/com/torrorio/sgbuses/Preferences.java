package com.torrorio.sgbuses;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bookmarks kept in one table. bookmark_type 0 is a stop, 1 is a bus number and 2 is a bus and
 * stop pair; every query filters on it.
 */
public class Preferences {
	private static final String DATABASE_NAME = "preferences.db";
	private static final int DATABASE_VERSION = 1;

	private static final String BOOKMARK_TABLE = "bookmarks";

	private static final String DATABASE_CREATE = "CREATE TABLE "
			+ BOOKMARK_TABLE + " ( "
			+ "_id INTEGER PRIMARY KEY, "
			// bus number
			+ "bus_number STRING, "
			// direction for bus stops
			+ "direction STRING, "
			// stop id
			+ "stop_id STRING, "
			// stop name
			+ "stop_name STRING, "
			// road id
			+ "road_id STRING, "
			// road name
			+ "road_name STRING, "
			// real stop id
			+ "real_stop_id STRING, "
			// bookmark type: 0 - stop, 1 - bus number, 2 - bus number and stop
			+ "bookmark_type INTEGER);";

	private final Context context;
	private PreferencesDBHelper dbHelper;

	private SQLiteDatabase db;

	public Preferences(Context context) {
		this.context = context;
		dbHelper = new PreferencesDBHelper(this.context);
	}// Preferences(Context context)

	/**
	 * open must have been called first, or db is null.
	 */
	public void close() {
        db.close();
    }

    /**
     * Falls back to a read-only handle if a writable one cannot be opened, so later inserts and
     * deletes may then fail.
     */
    public void open() throws SQLiteException {
        try {
            db = dbHelper.getWritableDatabase();
        } catch (SQLiteException ex) {
            db = dbHelper.getReadableDatabase();
        }
    }

    public List getStopList() {
		List stopList = new ArrayList();

		Cursor cursor = db
				.rawQuery(
						"SELECT stop_id, stop_name, road_id, road_name, real_stop_id FROM "
								+ BOOKMARK_TABLE
								+ " WHERE bookmark_type=0",
						null);

		// for every row
		while (cursor.moveToNext()) {
			String stopID = cursor.getString(0);
			String stopName = cursor.getString(1);
			String roadID = cursor.getString(2);
			String roadName = cursor.getString(3);
			String realStopID = cursor.getString(4);

			// Left-pads stored ids to five characters with zeros, for example "1234" becomes
			// "01234". A stop without an id stays without one.
			while (realStopID != null && realStopID.length() < 5) {
				// repair the real stop id
				realStopID = "0" + realStopID;
			}

			HashMap stop = new HashMap();
			stop.put("stop_id", stopID);
			stop.put("stop_name", stopName);
			stop.put("road_id", roadID);
			stop.put("road_name", roadName);
			stop.put("real_stop_id", realStopID);

			Log.d("real stop id", realStopID + "");

			stopList.add(stop);
		}

		// only close cursor if it is available
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return stopList;
	}// getStopList()

	public void saveStopList(String stopID, String stopName, String roadID,
			String roadName, String realStopID) {
		Log.d("bookmark", "" + stopID + " " + stopName + " " + roadID + " "
				+ roadName + " " + realStopID);
		try {
			String s[] = { stopID, stopName, roadID, roadName, realStopID };

			// Constraint errors are caught, but the table defines no unique key beyond _id, so
			// repeated saves add repeated rows.
			db.execSQL("INSERT INTO "
					+ BOOKMARK_TABLE
					+ " (stop_id, stop_name, road_id, road_name, real_stop_id, bookmark_type) "
					+ "VALUES (?,?,?,?,?,0)", s);
		} catch (SQLiteConstraintException e) {
			// duplicated record was not inserted. do nothing.
		}
	}// saveStopList(String stopID, String stopName, ...)

	public void removeStopList(String realStopID) {
		Log.d("removing........... ", "x" + realStopID);

		try {
			String s[] = { realStopID };

			db.execSQL(
					"DELETE FROM " + BOOKMARK_TABLE
							+ " WHERE real_stop_id=? AND bookmark_type=0", s);
		} catch (SQLiteConstraintException e) {
			// constraint errors are ignored
		}
	}// removeStopList(String realStopID)

	// ****************************************************************
	// Methods for bus numbers
	// ****************************************************************
	public List getBusList() {
		List busList = new ArrayList();

		Cursor cursor = db
				.rawQuery(
						"SELECT bus_number FROM "
								+ BOOKMARK_TABLE
								+ " WHERE bookmark_type=1 ORDER BY bus_number",
						null);

		// for every row
		while (cursor.moveToNext()) {
			String busNumber = cursor.getString(0);

			busList.add(busNumber);
		}

		// only close cursor if it is available
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return busList;
	}// getBusList()

	public void saveBusList(String busNumber) {
		try {
			String s[] = { busNumber };

			db.execSQL("INSERT INTO " + BOOKMARK_TABLE
					+ " (bus_number, bookmark_type) VALUES (?,1)", s);
		} catch (SQLiteConstraintException e) {
			// duplicated record was not inserted. do nothing.
		}
	}// saveBusList(String busNumber)

	public void removeBusList(String busNumber) {
		try {
			String s[] = { busNumber };

			db.execSQL(
					"DELETE FROM " + BOOKMARK_TABLE
							+ " WHERE bus_number=? AND bookmark_type=1", s);
		} catch (SQLiteConstraintException e) {
			// constraint errors are ignored
		}
	}// removeBusList(String busNumber)

	// ****************************************************************
	// Methods for fare stage
	// ****************************************************************
	public void saveFareStageList(String stopID, String realStopID,
			String stopName, String roadName, String busNumber) {
		try {
		String s[] = { stopID, realStopID, stopName, roadName, busNumber };

		db.execSQL("INSERT INTO " + BOOKMARK_TABLE
				+ " (stop_id, real_stop_id, stop_name, road_name, bus_number,"
				+ " bookmark_type) VALUES (?,?,?,?,?,2)", s);
		} catch (SQLiteConstraintException e) {
			// duplicated record was not inserted. do nothing.
		}
	}// saveFareStageList(String stopID, String realStopID,...)

	public List getFareStageList() {
		List fareStageList = new ArrayList();

		// Reads the type 2 rows that saveFareStageList writes.
		Cursor cursor = db
				.rawQuery(
						"SELECT stop_id, real_stop_id, stop_name, road_name, bus_number FROM "
								+ BOOKMARK_TABLE
								+ " WHERE bookmark_type=2",
						null);

		// for every row
		while (cursor.moveToNext()) {
			String stopID = cursor.getString(0);
			String realStopID = cursor.getString(1);
			String stopName = cursor.getString(2);
			String roadName = cursor.getString(3);
			String busNumber = cursor.getString(4);

			HashMap stop = new HashMap();
			stop.put("stop_id", stopID);
			stop.put("real_stop_id", realStopID);
			stop.put("stop_name", stopName);
			stop.put("road_name", roadName);
			stop.put("bus_number", busNumber);

			fareStageList.add(stop);
		}

		// only close cursor if it is available
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return fareStageList;
	}// getFareStageList()

	public void removeFareStageList(String stopID, String realStopID,
			String busNumber) {
		try {
			String s[] = { stopID, realStopID, busNumber };

			// Deletes the type 2 rows that saveFareStageList writes.
			db.execSQL("DELETE FROM " + BOOKMARK_TABLE
					+ " WHERE stop_id=? AND real_stop_id=? AND bus_number=? "
					+ "AND bookmark_type=2", s);
		} catch (SQLiteConstraintException e) {
			// constraint errors are ignored
		}

	}// removeFareStageList(String stopID, String realStopID, String
		// busNumber)

	// ****************************************************************
	// Methods for buses and stops
	// ****************************************************************
	public void saveBusAndStopList(String busNumber, String realStopID) {
		// Looks up the stop's details from the bus guide database and closes it before writing.
		// The lookup result is assumed not to be null.
		BusGuideDB busGuideDB = new BusGuideDB(this.context);
		busGuideDB.open();

		// extract stop information
		Map stop = busGuideDB
				.getInfoForRealStopID(realStopID);

		busGuideDB.close();

		String stopID = (String) stop.get("stop_id");
		String stopName = (String) stop.get("stop_name");
		String roadName = (String) stop.get("road_name");
		String roadID = (String) stop.get("road_id");

		try {
			String s[] = { busNumber, stopID, stopName, roadID, roadName, realStopID };

			db.execSQL("INSERT INTO " + BOOKMARK_TABLE
					+ " (bus_number, stop_id, stop_name, road_id, road_name, real_stop_id,"
					+ " bookmark_type) VALUES (?,?,?,?,?,?,2)", s);
		} catch (SQLiteConstraintException e) {
			// duplicated record was not inserted. do nothing.
		}
	}// saveBusAndStopList(String busNumber, String realStopID)

	public void saveBusAndStopList(String stopID, String stopName,
			String roadID, String roadName, String realStopID, String busNumber) {
		Log.d("bookmark", "" + stopID + " " + stopName + " " + roadID + " "
				+ roadName + " " + realStopID);
		try {
			String s[] = { busNumber, stopID, stopName, roadID, roadName,
					realStopID };

			db.execSQL("INSERT INTO "
					+ BOOKMARK_TABLE
					+ " (bus_number, stop_id, stop_name, road_id, road_name, real_stop_id,"
					+ " bookmark_type) VALUES (?,?,?,?,?,?,2)", s);
		} catch (SQLiteConstraintException e) {
			// duplicated record was not inserted. do nothing.
		}

	}// saveBusAndStopList(String stopID, String stopName, ...)

	public void removeBusAndStopList(String busNumber, String realStopID) {
		try {
			String s[] = { busNumber, realStopID };

			db.execSQL("DELETE FROM " + BOOKMARK_TABLE
					+ " WHERE bus_number=? AND real_stop_id=? AND bookmark_type=2", s);
		} catch (SQLiteConstraintException e) {
			// constraint errors are ignored
		}
	}// removeBusAndStopList(String busNumber, String realStopID)

	public List getBusAndStopList() {
		List busAndStopList = new ArrayList();

		Cursor cursor = db
				.rawQuery(
						"SELECT bus_number, real_stop_id, stop_name, road_name FROM "
								+ BOOKMARK_TABLE
								+ " WHERE bookmark_type=2 ORDER BY bus_number",
						null);

		// for every row
		while (cursor.moveToNext()) {
			HashMap stop = new HashMap();

			String busNumber = cursor.getString(0);
			String realStopID = cursor.getString(1);
			String stopName = cursor.getString(2);
			String roadName = cursor.getString(3);

			stop.put("bus_number", busNumber);
			stop.put("real_stop_id", realStopID);
			stop.put("stop_name", stopName);
			stop.put("road_name", roadName);

			busAndStopList.add(stop);
		}

		// only close cursor if it is available
		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return busAndStopList;
	}// getBusAndStopList()

	private static class PreferencesDBHelper extends SQLiteOpenHelper {

		PreferencesDBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}// PreferencesDBHelper(Context context)

		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);
		}// onCreate(SQLiteDatabase db)

		/**
		 * No migration exists; the version is still 1.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int version) {
		}// onUpgrade(SQLiteDatabase db, int oldVersion, int version)
	}// PreferencesDBHelper
}
