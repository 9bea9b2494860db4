/*
 * Defines the SQLite schema for a Devices table in its own Devices.db file, holding a device id
 * and a second text identifier per row, and lets SQLiteOpenHelper create the table on first open.
 */
package net.pelmevia.iot.app.libraries.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "Devices";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DEVICE_ID = "deviceId";
    public static final String COLUMN_WEGNOLOGY_ID = "wegnologyId";

    private static final String DATABASE_NAME = "Devices.db";
    /**
     * While this stays at 1, onUpgrade is never reached.
     */
    private static final int DATABASE_VERSION = 1;

    // Database creation sql statement
    private static final String DATABASE_CREATE = "CREATE TABLE "
            + TABLE_NAME + " (" + COLUMN_ID
            + " integer primary key autoincrement,"
            + COLUMN_DEVICE_ID + " text,"
            + COLUMN_WEGNOLOGY_ID + " text)";

    public DeviceDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table with all its rows and recreates it empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(db);
    }
}
