/*
 * Keeps the signed-in passenger's saved places in a static in-memory list backed by an SQLite
 * table, and answers duplicate checks, nearby searches and text searches from that list. Every
 * public query first calls prepare, which loads the list through the nested DatabaseHelper once a
 * fully logged-in passenger exists. Before that it works on an empty list that is rebuilt on each
 * call. Writes go to the list first and then to the table, so both stay in step while the helper
 * exists. unload and clear drop the cached state, so the next call reloads for whoever is then
 * logged in.
 */
package com.rensato.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.rensato.models.Place;
import com.rensato.utils.Geo;
import com.alrolix.FlywheelService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SavedPlaces {
    private static final String TAG = "SavedPlaces";

    public static final double DISTANCE_THRESHOLD = 0.497097; // 0.497097 miles (0.8 kilometers)

    /**
     * Null until load runs with a fully logged-in passenger. prepare treats null as not loaded, so
     * while it is null each query reloads and add or delete reach only the list.
     */
    public static DatabaseHelper databaseHelper = null;

    /**
     * In-memory copy of the table's rows, in the order the table returned them. load replaces it
     * wholesale and unload sets it to null.
     */
    private static List<Place> savedPlaces = null;

    /**
     * Matching uses Place.equals, so a duplicate is whatever equals treats as the same place, not
     * necessarily one with the same id.
     */
    public static boolean isPlaceSaved(Place newPlace) {
        prepare();

        for (Place place : savedPlaces) {
            if (newPlace.equals(place)) return true;
        }

        return false;
    }

    public static void delete(Place place) {
        prepare();

        // The list entry is removed by equals, while the table row is removed by the place's id.
        savedPlaces.remove(place);

        if(databaseHelper != null) {
            databaseHelper.deletePlaceById(place.id);
        }
    }

    public static void add(Place place) {
        // ignore place which don't have matched address
        if (place.hasLocationOnly()) {
            LogService.d(TAG, "add: ignored, place dont have address or name\n" + place);
            return;
        }

        LogService.d(TAG, "add:\n" + place);

        prepare();

        // Checked after prepare so the comparison runs against the loaded list; a second add of an
        // equal place is logged and dropped.
        if (isPlaceSaved(place)) {
            LogService.d(TAG, "add: ignored, place already saved\n" + place);
            return;
        }

        // The same object goes into the list and into the insert, so the row id that addPlace sets
        // is visible on the cached entry.
        savedPlaces.add(place);

        if (databaseHelper != null) {
            databaseHelper.addPlace(place);
        }
    }

    public static List<Place> getNearbyPlaces(double lat, double lng, String searchText) {
        return getNearbyPlaces(lat, lng, DISTANCE_THRESHOLD, searchText);
    }

    /**
     * Search saved places within distanceInMiles of lat, lng whose name or display address
     * contains the search text; all places in range are returned if the search text is empty.
     * The result is sorted by distance.
     */
    public static List<Place> getNearbyPlaces(double lat, double lng, double distanceInMiles, String searchText) {
        prepare();

        // Normalised once: null or empty text becomes null, otherwise it is trimmed and
        // lower-cased. Text of only spaces trims to an empty string, which the filter below also
        // treats as no filter.
        searchText = !TextUtils.isEmpty(searchText) ? searchText.trim().toLowerCase() : null;

        ArrayList<Place> result = new ArrayList<>();

        for (Place place : savedPlaces) {
            // Distance is taken in miles ('M') to match distanceInMiles. With the default
            // 0.497097, a place 0.3 miles away passes and one 0.6 miles away does not. The name or
            // display address must also contain the text, ignoring case.
            if (Geo.distance(place.lat, place.lng, lat, lng, 'M') <= distanceInMiles
                    && (TextUtils.isEmpty(searchText)
                            || (place.name != null && place.name.toLowerCase().contains(searchText.toLowerCase()))
                            || (place.getDisplayAddress().toLowerCase().contains(searchText.toLowerCase())))) {

                result.add(place);
            }
        }
        // Sorted nearest first from the same point the filter measured from.
        sortPlacesByDistance(result, lat, lng);

        return result;
    }

    public static List<Place> getNearbyPlaces(Place selectedPlace, String searchText) {
        return getNearbyPlaces(selectedPlace, DISTANCE_THRESHOLD, searchText);
    }

    public static List<Place> getNearbyPlaces(Place selectedPlace, double distanceInMiles, String searchText) {
        prepare();

        searchText = !TextUtils.isEmpty(searchText) ? searchText.trim().toLowerCase() : null;

        ArrayList<Place> result = new ArrayList<>();

        for (Place place : savedPlaces) {
            if (Geo.distance(place.lat, place.lng, selectedPlace.lat, selectedPlace.lng, 'M') <= distanceInMiles
                    && (TextUtils.isEmpty(searchText)
                            || (place.name != null && place.name.toLowerCase().contains(searchText.toLowerCase()))
                            || (place.getDisplayAddress().toLowerCase().contains(searchText.toLowerCase())))) {
                // The selected place is left out of its own neighbours, tested by equals only
                // after the range and text checks pass.
                if (place.equals(selectedPlace)) continue;

                result.add(place);
            }
        }

        SavedPlaces.sortPlacesByDistance(result, selectedPlace.lat, selectedPlace.lng);

        return result;
    }

    /**
     * Sorts the list in place, nearest first. Distances are recomputed on every comparison and
     * taken in kilometres ('K'), which gives the same order as miles because only their relative
     * size matters. Collections.sort is stable, so places at equal distance keep their loaded
     * order.
     */
    public static void sortPlacesByDistance(ArrayList<Place> places, final double lat, final double lng) {
        Collections.sort(places, new Comparator<Place>() {
            public int compare(Place place1, Place place2) {
                double distance1 = Geo.distance(lat, lng, place1.lat, place1.lng, 'K');
                double distance2 = Geo.distance(lat, lng, place2.lat, place2.lng, 'K');
                if (distance1 < distance2) return -1;
                else if (distance1 > distance2) return 1;

                return 0;
            }
        });
    }

    public static boolean hasSavedPlaces() {
        prepare();

        return savedPlaces != null && !savedPlaces.isEmpty();
    }

    public static List<Place> getAllPlaces() {
        return getAllPlaces(null);
    }

    public static List<Place> getAllPlaces(String searchText) {
        prepare();

        // Empty text is not turned into null here. TextUtils.isEmpty below treats null, empty and
        // space-only text alike as no filter, and every place is returned.
        searchText = searchText != null ? searchText.trim().toLowerCase() : null;

        List<Place> places = new ArrayList<>();

        for (Place place: savedPlaces) {
            if (TextUtils.isEmpty(searchText)) {
                places.add(place);
            } else if (place.hasName() && place.name.toLowerCase().indexOf(searchText.toLowerCase()) >= 0) {
                // Search anywhere in the Place name
                LogService.d(
                        TAG,
                        "getAllPlaces placeAddress: " + place.address + " placeName: " + place.name + " filterText: " + searchText);
                places.add(place);
                // Search in the display address of the Place.
            } else if (
                    place.getDisplayAddress() != null && place.getDisplayAddress().toLowerCase().contains(searchText.toLowerCase())) {
                places.add(place);
            }
        }

        return places;
    }

    /**
     * Runs load when either the list or the helper is missing, so the empty list of a user who is
     * not logged in is rebuilt on every call.
     */
    private static void prepare() {
        if (savedPlaces == null || databaseHelper == null) load();
    }

    private static void load() {
        // Only a fully logged-in passenger gets a helper. Its table name comes from the passenger
        // ID, so each passenger's places live in a separate table.
        if (FlywheelService.getInstance() != null && FlywheelService.getInstance().isFullyLoggedIn()) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(App.getContext(), FlywheelService.getInstance().getPassengerID());
            }

            savedPlaces = databaseHelper.getAllPlaces();
        }
        else {
            // No helper is created here, so add and delete change only this list, and the next
            // prepare replaces it.
            savedPlaces = new ArrayList<>();
        }
    }

    /**
     * Forgets the helper and the cache without touching the table; the next query reloads for
     * whichever passenger is logged in then.
     */
    public static void unload() {
        databaseHelper = null;
        savedPlaces = null;
    }

    /**
     * Deletes every row of the current passenger's table, then unloads so the cache is rebuilt
     * from the now empty table. If the passenger is not fully logged in, only the cache is
     * dropped.
     */
    public static void clear() {
        if (FlywheelService.getInstance().isFullyLoggedIn()) {
            if (databaseHelper == null) {
                databaseHelper = new DatabaseHelper(App.getContext(), FlywheelService.getInstance().getPassengerID());
            }

            databaseHelper.clearAllPlaces();
        }

        unload();
    }

    private static final String PLACE_ID_COLUMN_NAME = "id";
    private static final String PLACE_NAME_COLUMN_NAME = "name";
    private static final String PLACE_LAT_COLUMN_NAME = "lat";
    private static final String PLACE_LNG_COLUMN_NAME = "lng";
    private static final String PLACE_ADDRESS_COLUMN_NAME = "address";
    private static final String PLACE_CITY_COLUMN_NAME = "city";
    private static final String PLACE_POSTALCODE_COLUMN_NAME = "zip";
    private static final String PLACE_STATE_COLUMN_NAME = "state";
    private static final String PLACE_COUNTRY_COLUMN_NAME = "country";
    private static final String PLACE_TYPE_COLUMN_NAME = "type";
    private static final String PLACE_FORMATTED_ADDRESS_COLUMN_NAME = "formatted_address";

    /**
     * Opens the one database file shared by all passengers and works on a single table named by
     * the quoted passenger ID. Each read or write opens a writable handle and closes it before
     * returning.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String DATABASE_NAME = "Flywheel";
        private static final int DATABASE_VERSION = 4;
        private String table;

        public DatabaseHelper(Context context, String passengerID) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            // The ID is quoted so it can be used as the table name in the SQL strings below.
            table = "'" + passengerID + "'";
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // See onOpen
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version-1 database loses this passenger's table; onOpen then recreates it, empty,
            // with the current schema.
            if (oldVersion == 1) {
                db.execSQL("DROP TABLE IF EXISTS " + table);
            }

            if (oldVersion == 2 && newVersion == 3) {
                String CMD_ADD_COLUMN_TYPE = "ALTER TABLE " + table + " ADD COLUMN " + PLACE_TYPE_COLUMN_NAME + " INTEGER";

                // If adding the type column fails, the table is dropped instead and is recreated
                // by onOpen.
                try {
                    db.execSQL(CMD_ADD_COLUMN_TYPE);
                } catch (SQLException e) {
                    LogService.d(TAG, "fail update db, drop table");
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                }
            }
        }

        @Override
        public void onOpen(SQLiteDatabase db) {
            if (db.isReadOnly()) {
                // The CREATE and ALTER statements below need a writable handle.
                db = getWritableDatabase();
            }

            LogService.d(TAG, "VERSION:" + db.getVersion());

            // Check if table exists, create if not
            String CREATE_PLACE_TABLE = "CREATE TABLE IF NOT EXISTS" + table + "("
                    + PLACE_ID_COLUMN_NAME + " INTEGER PRIMARY KEY,"
                    + PLACE_NAME_COLUMN_NAME + " TEXT,"
                    + PLACE_LAT_COLUMN_NAME + " REAL,"
                    + PLACE_LNG_COLUMN_NAME + " REAL,"
                    + PLACE_ADDRESS_COLUMN_NAME + " TEXT,"
                    + PLACE_CITY_COLUMN_NAME + " TEXT,"
                    + PLACE_POSTALCODE_COLUMN_NAME + " TEXT,"
                    + PLACE_STATE_COLUMN_NAME + " TEXT,"
                    + PLACE_COUNTRY_COLUMN_NAME + " TEXT,"
                    + PLACE_TYPE_COLUMN_NAME + " INTEGER,"
                    + PLACE_FORMATTED_ADDRESS_COLUMN_NAME + " TEXT"
                    + ")";
            
            // IF NOT EXISTS makes this do nothing for an existing table, so older tables keep
            // their columns and are patched below.
            db.execSQL(CREATE_PLACE_TABLE);

            // The query is used only for its column names; getColumnIndex returning -1 means the
            // table has no formatted_address column yet.
            Cursor cursor = db.rawQuery("SELECT * FROM " + table, null);

            if (cursor.getColumnIndex(PLACE_FORMATTED_ADDRESS_COLUMN_NAME) == -1) {
                String CMD_ADD_COLUMN_FORMATTED_ADDRESS = "ALTER TABLE " + table + " ADD COLUMN " + PLACE_FORMATTED_ADDRESS_COLUMN_NAME + " TEXT";

                try {
                    db.execSQL(CMD_ADD_COLUMN_FORMATTED_ADDRESS);
                } catch (SQLException e) {
                    LogService.e(TAG, "fail update db, drop table", e);
                    // Dropping loses this passenger's places; the table is recreated on the next
                    // open.
                    db.execSQL("DROP TABLE IF EXISTS " + table);
                }
            }

            cursor.close();
        }

        public void addPlace(Place place) {
            SQLiteDatabase db = getWritableDatabase();

            ContentValues values = new ContentValues();
            // No id is put, so SQLite assigns the INTEGER PRIMARY KEY. The type column is never
            // written and stays NULL.
            values.put(PLACE_NAME_COLUMN_NAME, place.name);
            values.put(PLACE_LAT_COLUMN_NAME, place.lat);
            values.put(PLACE_LNG_COLUMN_NAME, place.lng);
            values.put(PLACE_ADDRESS_COLUMN_NAME, place.address);
            values.put(PLACE_CITY_COLUMN_NAME, place.city);
            values.put(PLACE_POSTALCODE_COLUMN_NAME, place.postalCode);
            values.put(PLACE_STATE_COLUMN_NAME, place.state);
            values.put(PLACE_COUNTRY_COLUMN_NAME, place.country);
            values.put(PLACE_FORMATTED_ADDRESS_COLUMN_NAME, place.formattedAddress);

            // insert returns the new row id, or -1 if the insert failed, and that value becomes
            // the place's id.
            place.id = db.insert(table, null, values);

            db.close();
        }

        public void deletePlaceById(long id) {
            SQLiteDatabase db = getWritableDatabase();

            // The id is compared as a quoted string; SQLite's INTEGER affinity on the id column
            // converts it back to a number for the match.
            String deleteStatement = "DELETE FROM " + table + " WHERE "
                    + PLACE_ID_COLUMN_NAME + " = '" + String.valueOf(id) + "'";
            db.execSQL(deleteStatement);

            db.close();
        }

        public List<Place> getAllPlaces() {
            List<Place> places = new ArrayList<>();

            String query = "SELECT * FROM " + table;

            SQLiteDatabase db = getWritableDatabase();
            Cursor cursor = db.rawQuery(query, null);

            // moveToFirst is false for an empty table, which gives an empty list.
            if (cursor.moveToFirst()) {
                do {
                    Place place = cursorDataToPlace(cursor);

                    places.add(place);
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();

            return places;
        }

        /**
         * Missing or unreadable columns fall back to defaults: id 0, lat and lng 0.0, and text
         * fields null. The type column is not read.
         */
        private Place cursorDataToPlace(Cursor cursor) {
            Place place = new Place();

            LogService.d(TAG, "COLS:" + Arrays.toString(cursor.getColumnNames()));

            place.id = getLongFromCursor(cursor, PLACE_ID_COLUMN_NAME, 0);
            place.name = getStringFromCursor(cursor, PLACE_NAME_COLUMN_NAME, null);
            place.lat = getDoubleFromCursor(cursor, PLACE_LAT_COLUMN_NAME, 0.0);
            place.lng = getDoubleFromCursor(cursor, PLACE_LNG_COLUMN_NAME, 0.0);
            place.address = getStringFromCursor(cursor, PLACE_ADDRESS_COLUMN_NAME, null);
            place.city = getStringFromCursor(cursor, PLACE_CITY_COLUMN_NAME, null);
            place.postalCode = getStringFromCursor(cursor, PLACE_POSTALCODE_COLUMN_NAME, null);
            place.state = getStringFromCursor(cursor, PLACE_STATE_COLUMN_NAME, null);
            place.country = getStringFromCursor(cursor, PLACE_COUNTRY_COLUMN_NAME, null);
            place.formattedAddress = getStringFromCursor(cursor, PLACE_FORMATTED_ADDRESS_COLUMN_NAME, null);

            return place;
        }

        public void clearAllPlaces() {
            SQLiteDatabase db = getWritableDatabase();

            db.delete(table, null, null);

            db.close();
        }

        /**
         * Returns defValue when the column name is empty, when the cursor has no such column
         * (index -1), or when the read throws, so rows from an older schema still load.
         */
        protected int getIntFromCursor(Cursor cursor, String columnName, int defValue) {
            int result = defValue;

            if (!TextUtils.isEmpty(columnName)) {
                int columnIndex = cursor.getColumnIndex(columnName);

                if (columnIndex >= 0) {
                    try {
                        result = cursor.getInt(columnIndex);
                    } catch (Exception e) {
                        result = defValue;
                    }
                }
            }

            return result;
        }

        /**
         * Same fallback as the other getters, but without the empty-name check.
         */
        protected long getLongFromCursor(Cursor cursor, String columnName, long defValue) {
            long result = defValue;

            int columnIndex = cursor.getColumnIndex(columnName);

            if (columnIndex >= 0) {
                try {
                    result = cursor.getLong(columnIndex);
                } catch (Exception e) {
                    result = defValue;
                }
            }

            return result;
        }

        protected Double getDoubleFromCursor(Cursor cursor, String columnName, Double defValue) {
            Double result = defValue;

            if (!TextUtils.isEmpty(columnName)) {
                int columnIndex = cursor.getColumnIndex(columnName);

                if (columnIndex >= 0) {
                    try {
                        result = cursor.getDouble(columnIndex);
                    } catch (Exception e) {
                        result = defValue;
                    }
                }
            }

            return result;
        }

        protected String getStringFromCursor(Cursor cursor, String columnName, String defValue) {
            String result = defValue;

            if (!TextUtils.isEmpty(columnName)) {
                int columnIndex = cursor.getColumnIndex(columnName);

                if (columnIndex >= 0) {
                    try {
                        result = cursor.getString(columnIndex);
                    } catch (Exception e) {
                        result = defValue;
                    }
                }
            }

            return result;
        }
    }
}
