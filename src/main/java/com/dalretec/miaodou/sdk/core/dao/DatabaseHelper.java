/*
 * Opens the SDK's SQLite database at version 1 and, on first creation, builds its single records
 * table: an autoincrement integer key plus nullable text columns named by the Records constants.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "miaodou_sdk.db";

    public static final int DB_VER = 1;

    public interface Tables {
        String RECORDS = "records";
    }

    public interface Records {
        String ID = "id";
        String USER_ID = "user_d";
        String MAC_ADDRESS = "mac_address";
        String SERVER_ID = "server_id";
        String NAME = "name";
        String OPEN_TIME = "open_time";
        String SYSTEM_TIME = "system_time";
        String APP_KEY = "app_key";
        String APP_PACKAGE = "app_package";
        String COMMUNITY = "community";
    }

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite does not enforce varchar lengths, so longer text is stored whole; the column
        // order here puts community before app_key and app_package, unlike the Records constants,
        // which does not matter for inserts by column name.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + Tables.RECORDS + " ("
                + Records.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                + Records.USER_ID + " varchar(16) DEFAULT NULL,"
                + Records.MAC_ADDRESS + " varchar(16) DEFAULT NULL,"
                + Records.SERVER_ID + " varchar(80) DEFAULT NULL,"
                + Records.NAME + " varchar(50) DEFAULT NULL,"
                + Records.OPEN_TIME + " varchar(16) DEFAULT NULL,"
                + Records.SYSTEM_TIME + " varchar(16) DEFAULT NULL,"
                + Records.COMMUNITY + " varchar(50) DEFAULT NULL,"
                + Records.APP_KEY + " varchar(50) DEFAULT NULL,"
                + Records.APP_PACKAGE + " TEXT DEFAULT NULL"
                + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes the file named DB_NAME through the given Context rather than through this helper.
     */
    public void delete(Context context) {
        context.deleteDatabase(DB_NAME);
    }

}
