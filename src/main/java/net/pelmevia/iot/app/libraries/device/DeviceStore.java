/*
 * Removes rows from the Devices table through DeviceDbHelper, opening and closing a database on
 * each call.
 */
package net.pelmevia.iot.app.libraries.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DeviceStore {
    private SQLiteDatabase database;
    private DeviceDbHelper dbHelper;

    public DeviceStore(Context context) {
        dbHelper = new DeviceDbHelper(context);
    }

    /**
     * Deletes every row whose deviceId matches and returns 0 whether or not any row was removed.
     */
    public int deleteDevice(String deviceId) {
        //Open the database connection
        database = dbHelper.getReadableDatabase();
        String whereClause = "deviceId= ?";

        // delete
        database.delete("Devices", whereClause, new String[]{String.valueOf(deviceId)});

        //Close the database connection
        database.close();
        return 0;
    }
}
