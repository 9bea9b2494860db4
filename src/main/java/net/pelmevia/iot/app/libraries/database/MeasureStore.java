/*
 * Reads, writes and prunes rows of the Measures table defined by MeasureDbHelper, filtering mostly
 * by device id together with subtype or type. Each public method opens a database from the shared
 * helper, stores it in the database field, runs one query or statement and closes it before
 * returning, so no connection is kept between calls. Read methods return either a JSONArray of one
 * column's strings or a Cursor. The fetch and prune methods with a given limit both pick the rows
 * with the lowest rawData values, compared as text, for a device and subtype.
 */
package net.pelmevia.iot.app.libraries.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeasureStore {
    /**
     * Every method overwrites this on open, so it holds only the handle of the current call, not a
     * long-lived connection.
     */
    private SQLiteDatabase database;
    private MeasureDbHelper dbHelper;

    public MeasureStore(Context context) {
        dbHelper = new MeasureDbHelper(context);
    }

    // Remove last character
    public static String removeLastChar(String s) {
        if (s == null || s.length() == 0) {
            return s;
        }
        return s.substring(0, s.length()-1);
    }

    public void deleteOldestMeasure(String deviceId, String subtype) {
        database = dbHelper.getReadableDatabase();
        // The subquery picks the id of the row with the lowest rawData for this device and
        // subtype, compared as text, and the outer delete removes that one row; nothing happens
        // when no row matches.
        String whereClause = "id IN (SELECT id FROM "+MeasureDbHelper.TABLE_NAME+" WHERE "+MeasureDbHelper.COLUMN_DEVICE_ID+" = ? AND "+MeasureDbHelper.COLUMN_SUBTYPE+" = ? GROUP BY "+MeasureDbHelper.COLUMN_ID+" ORDER BY " +
                MeasureDbHelper.COLUMN_RAW_DATA + " ASC LIMIT 1)";
        database.delete(MeasureDbHelper.TABLE_NAME, whereClause, new String[]{String.valueOf(deviceId), String.valueOf(subtype)});
        database.close();
    }

    public void deleteOldest50Measures(String deviceId, String subtype) {
        database = dbHelper.getReadableDatabase();
        // Same selection as deleteOldestMeasure but with LIMIT 50, so up to 50 rows with the
        // lowest rawData are removed; with fewer than 50 matches, all matching rows go.
        String whereClause = "id IN (SELECT id FROM "+MeasureDbHelper.TABLE_NAME+" WHERE "+MeasureDbHelper.COLUMN_DEVICE_ID+" = ? AND "+MeasureDbHelper.COLUMN_SUBTYPE+" = ? GROUP BY "+MeasureDbHelper.COLUMN_ID+" ORDER BY " +
                MeasureDbHelper.COLUMN_RAW_DATA + " ASC LIMIT 50)";

        database.delete(MeasureDbHelper.TABLE_NAME, whereClause, new String[]{String.valueOf(deviceId), String.valueOf(subtype)});
        database.close();
    }

    public void deleteOldest5Measures(String deviceId, String subtype) {
        database = dbHelper.getReadableDatabase();
        // Up to 5 rows, mirroring the selection of getRawData5.
        String whereClause = "id IN (SELECT id FROM "+MeasureDbHelper.TABLE_NAME+" WHERE "+MeasureDbHelper.COLUMN_DEVICE_ID+" = ? AND "+MeasureDbHelper.COLUMN_SUBTYPE+" = ? GROUP BY "+MeasureDbHelper.COLUMN_ID+" ORDER BY " +
                MeasureDbHelper.COLUMN_RAW_DATA + " ASC LIMIT 5)";

        database.delete(MeasureDbHelper.TABLE_NAME, whereClause, new String[]{String.valueOf(deviceId), String.valueOf(subtype)});
        database.close();
    }

    public void deleteMeasuresByType(String deviceId, String type) {
        //Open the database connection
        database = dbHelper.getReadableDatabase();
        // Matches on type rather than subtype, removing every row of that type for the device.
        String whereClause = MeasureDbHelper.COLUMN_DEVICE_ID + "= ? AND "
                    + MeasureDbHelper.COLUMN_TYPE + "=  ?";

        // delete
        database.delete(MeasureDbHelper.TABLE_NAME, whereClause, new String[]{String.valueOf(deviceId), String.valueOf(type)});

        //Close the database connection
        database.close();
    }

    public void deleteMeasuresByDevice(String deviceId) {
        //Open the database connection
        database = dbHelper.getReadableDatabase();
        // Removes every measure for the device regardless of type or subtype.
        String whereClause = MeasureDbHelper.COLUMN_DEVICE_ID + "= ?";

        // delete
        database.delete(MeasureDbHelper.TABLE_NAME, whereClause, new String[]{String.valueOf(deviceId)});

        //Close the database connection
        database.close();
    }

    /**
     * Returns a Cursor over all rows and all nine columns, moved to the first row when the table
     * is not empty.
     */
    public Cursor getAllMeasures() {
        SQLiteOpenHelper dbHelper;
        String[] columns;
        Cursor cursor;
        dbHelper = this.dbHelper;
        columns = new String[]{MeasureDbHelper.COLUMN_ID, MeasureDbHelper.COLUMN_TYPE, MeasureDbHelper.COLUMN_DEVICE_ID, MeasureDbHelper.COLUMN_FW_VERSION, MeasureDbHelper.COLUMN_HW_VERSION, MeasureDbHelper.COLUMN_LATITUDE, MeasureDbHelper.COLUMN_LONGITUDE, MeasureDbHelper.COLUMN_RAW_DATA, MeasureDbHelper.COLUMN_SUBTYPE};
        database = dbHelper.getReadableDatabase();

        cursor = database.query(MeasureDbHelper.TABLE_NAME, columns, null, null, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
        }

        database.close();
        return cursor;
    }

    /**
     * Collects the distinct device ids that have at least one row with the given subtype, as a
     * JSONArray of strings; returns an empty array when none match.
     */
    public JSONArray getDeviceIdsBySubtype(String subtype) {
        database = dbHelper.getReadableDatabase();

        String mQuery = "SELECT DISTINCT "+MeasureDbHelper.COLUMN_DEVICE_ID+" FROM " + MeasureDbHelper.TABLE_NAME +
                " WHERE " + MeasureDbHelper.COLUMN_SUBTYPE + " = ?";

        Cursor c = database.rawQuery(mQuery, new String[]{String.valueOf(subtype)});
        int position = c.getColumnIndex(MeasureDbHelper.COLUMN_DEVICE_ID);

        try {
            if (c.moveToFirst()){
                JSONArray arr = new JSONArray();

                do {
                    arr.put(c.getString(position));
                } while (c.moveToNext());

                return arr;
            }else {
                return new JSONArray();
            }
        } finally {
            c.close();
            database.close();
        }
    }

    /**
     * Returns the rawData strings of up to 50 rows for the device and subtype, in ascending text
     * order of rawData; returns an empty JSONArray when none match.
     */
    public JSONArray getRawData50(String deviceId, String subtype) {
        database = dbHelper.getReadableDatabase();

        String mQuery = "SELECT * FROM " + MeasureDbHelper.TABLE_NAME +
                " WHERE " + MeasureDbHelper.COLUMN_DEVICE_ID + " = ? AND " + MeasureDbHelper.COLUMN_SUBTYPE + " = ?" + " ORDER BY " +
                MeasureDbHelper.COLUMN_RAW_DATA + " ASC LIMIT 50";

        Cursor c = database.rawQuery(mQuery, new String[]{String.valueOf(deviceId), String.valueOf(subtype)});
        int column = c.getColumnIndex(MeasureDbHelper.COLUMN_RAW_DATA);

        try {
            if (c.moveToFirst()){
                JSONArray arr = new JSONArray();

                do {
                    arr.put(c.getString(column));
                } while (c.moveToNext());

                return arr;
            }else {
                return new JSONArray();
            }
        } finally {
            c.close();
            database.close();
        }
    }

    /**
     * Same as getRawData50 with a limit of 5.
     */
    public JSONArray getRawData5(String deviceId, String subtype) {
        database = dbHelper.getReadableDatabase();

        String mQuery = "SELECT * FROM " + MeasureDbHelper.TABLE_NAME +
                " WHERE " + MeasureDbHelper.COLUMN_DEVICE_ID + " = ? AND " + MeasureDbHelper.COLUMN_SUBTYPE + " = ?" + " ORDER BY " +
                MeasureDbHelper.COLUMN_RAW_DATA + " ASC LIMIT 5";

        Cursor c = database.rawQuery(mQuery, new String[]{String.valueOf(deviceId), String.valueOf(subtype)});
        int column = c.getColumnIndex(MeasureDbHelper.COLUMN_RAW_DATA);

        try {
            if (c.moveToFirst()){
                JSONArray arr = new JSONArray();

                do {
                    arr.put(c.getString(column));
                } while (c.moveToNext());

                return arr;
            }else {
                return new JSONArray();
            }
        } finally {
            c.close();
            database.close();
        }
    }

    /**
     * Still wraps the single lowest rawData value in a JSONArray, so callers get either zero or
     * one element.
     */
    public JSONArray getRawData1(String deviceId, String subtype) {
        database = dbHelper.getReadableDatabase();

        String mQuery = "SELECT * FROM " + MeasureDbHelper.TABLE_NAME +
                " WHERE " + MeasureDbHelper.COLUMN_DEVICE_ID + " = ? AND " + MeasureDbHelper.COLUMN_SUBTYPE + " = ?" + " ORDER BY " +
                MeasureDbHelper.COLUMN_RAW_DATA + " ASC LIMIT 1";

        Cursor c = database.rawQuery(mQuery, new String[]{String.valueOf(deviceId), String.valueOf(subtype)});
        int column = c.getColumnIndex(MeasureDbHelper.COLUMN_RAW_DATA);

        try {
            if (c.moveToFirst()){
                JSONArray arr = new JSONArray();

                do {
                    arr.put(c.getString(column));
                } while (c.moveToNext());

                return arr;
            }else {
                return new JSONArray();
            }
        } finally {
            c.close();
            database.close();
        }
    }

    /**
     * column is joined into the SQL text as a column name and only value is passed as a bound
     * argument, so column must name a column of the Measures table.
     */
    public Cursor findMeasuresByColumn(String column, String value) {
        database = dbHelper.getReadableDatabase();

        String mQuery = "SELECT * FROM "+MeasureDbHelper.TABLE_NAME+" WHERE " +
                column+"=?";

        Cursor cursor = database.rawQuery(mQuery, new String[]{String.valueOf(value)});

        if (cursor != null) {
            cursor.moveToFirst();
        }

        database.close();

        return cursor;
    }

    /**
     * Inserts each JSONObject in values as one row using multi-row INSERT statements of up to 200
     * tuples; every object must hold all eight text keys. Any failure, such as a missing key, is
     * caught and printed, chunks already executed stay inserted, and the method returns 1 either
     * way.
     */
    public int insertMeasures(JSONArray values) {
        String mQuery;
        String x = "";
        // Tuples per statement; this shrinks only for the final partial chunk.
        int rowsLimit = 200;

        database = dbHelper.getWritableDatabase();

        try {
            // Insert in chunks of up to 200 rows per statement
            for (int i = 0; i < values.length(); i = i + rowsLimit) {
                // Example: 450 objects give chunks at i=0 and i=200 of 200 each, then at i=400 the
                // remainder 50 is below 200, rowsLimit becomes 50, and i=450 ends the loop. An
                // empty array runs no statement.
                if ((values.length()-i) < 200) {
                    rowsLimit = values.length()-i;
                }

                x = "";
                for (int j = 0; j < rowsLimit; j++) {
                    JSONObject obj = values.getJSONObject((i + j));
                    // sqlEscapeString quotes and escapes each value so it can sit directly in the
                    // SQL text; the order of values here must match the column list built below.
                    x += "(" + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_TYPE)) + "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_DEVICE_ID)) +
                            "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_FW_VERSION)) + "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_HW_VERSION)) +
                            "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_LATITUDE)) + "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_LONGITUDE)) +
                            "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_RAW_DATA)) + "," + DatabaseUtils.sqlEscapeString(obj.getString(MeasureDbHelper.COLUMN_SUBTYPE)) + ")";
                    x += ",";
                }

                x = removeLastChar(x);
                x += ";";

                mQuery = " INSERT INTO " + MeasureDbHelper.TABLE_NAME + " ("+MeasureDbHelper.COLUMN_TYPE+","+MeasureDbHelper.COLUMN_DEVICE_ID+","+
                        MeasureDbHelper.COLUMN_FW_VERSION+","+MeasureDbHelper.COLUMN_HW_VERSION+","+MeasureDbHelper.COLUMN_LATITUDE+","+
                        MeasureDbHelper.COLUMN_LONGITUDE+","+MeasureDbHelper.COLUMN_RAW_DATA+","+MeasureDbHelper.COLUMN_SUBTYPE+") VALUES "+x;

                // Logs the full statement, including all row values, at error level for every
                // chunk.
                Log.e("Query","mQuery: "+mQuery);

                // Each chunk is compiled and executed on its own, with no enclosing transaction,
                // so chunks are committed one by one.
                SQLiteStatement insert = database.compileStatement(mQuery);
                insert.execute();
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            database.close();
        }
        return 1;
    }

    /**
     * Inserts one row through ContentValues; null arguments are stored as SQL NULL.
     */
    public int insertMeasure(String type, String deviceId, String fwVersion, String hwVersion, String latitude, String longitude, String rawData, String subtype) {
        //Open the database connection
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MeasureDbHelper.COLUMN_TYPE, type);
        values.put(MeasureDbHelper.COLUMN_DEVICE_ID, deviceId);
        values.put(MeasureDbHelper.COLUMN_FW_VERSION, fwVersion);
        values.put(MeasureDbHelper.COLUMN_HW_VERSION, hwVersion);
        values.put(MeasureDbHelper.COLUMN_LATITUDE, latitude);
        values.put(MeasureDbHelper.COLUMN_LONGITUDE, longitude);
        values.put(MeasureDbHelper.COLUMN_RAW_DATA, rawData);
        values.put(MeasureDbHelper.COLUMN_SUBTYPE, subtype);

        // Inserting Row
        long rowID = database.insert(MeasureDbHelper.TABLE_NAME, null, values);

        //Close the database connection
        database.close();

        // SQLiteDatabase.insert returns -1 on failure, which maps to 0 here; any other row id
        // gives 1.
        if (rowID == -1 ) {
            return 0;
        } else {
            return 1;
        }
    }
}
