/*
 * Defines the SQLite schema for a single Measures table and lets the Android open-helper create it
 * on first open and rebuild it when the stored version differs. Every column except the
 * autoincrement id is text, so coordinates and raw data are stored and compared as strings.
 */
package net.pelmevia.iot.app.libraries.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MeasureDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "Measures";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_DEVICE_ID = "deviceId";
    public static final String COLUMN_FW_VERSION = "fwVersion";
    public static final String COLUMN_HW_VERSION = "hwVersion";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_RAW_DATA = "rawData";
    public static final String COLUMN_SUBTYPE = "subtype";

    private static final String DATABASE_NAME = "Measures.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing installs, which here
     * discards all stored rows.
     */
    private static final int DATABASE_VERSION = 3;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME + " (" + COLUMN_ID
            + " integer primary key autoincrement,"
            + COLUMN_TYPE + " text,"
            + COLUMN_DEVICE_ID + " text,"
            + COLUMN_FW_VERSION + " text,"
            + COLUMN_HW_VERSION + " text,"
            + COLUMN_LATITUDE + " text,"
            + COLUMN_LONGITUDE + " text,"
            + COLUMN_RAW_DATA + " text,"
            + COLUMN_SUBTYPE + " text)";

    public MeasureDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drops rather than migrates: every stored measure is lost, then onCreate rebuilds the
        // empty table with the current columns.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
