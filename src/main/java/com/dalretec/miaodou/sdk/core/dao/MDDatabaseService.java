/*
 * Wraps DatabaseHelper to write and read open records: addRecords maps an MDRecord to a row and
 * inserts it, and getRecordsListJsonString selects rows by open_time and returns them as JSON
 * array text. Each call opens the writable database and closes it before returning. One instance
 * is kept per process, built from the Context of the first getInstance call.
 */
package com.dalretec.miaodou.sdk.core.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.core.dao.DatabaseHelper.Records;
import com.dalretec.miaodou.sdk.core.dao.DatabaseHelper.Tables;
import com.dalretec.miaodou.sdk.core.model.MDRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDDatabaseService {

    protected Context mContext;

    protected DatabaseHelper databaseHelper;

    private static MDDatabaseService instance;

    /**
     * 创建者
     * 
     * @param context context
     */
    protected MDDatabaseService(Context context) {
        mContext = context;
        databaseHelper = new DatabaseHelper(context);
    }

    /**
     * Later calls return the first instance and ignore their context argument.
     */
    public static MDDatabaseService getInstance(Context context) {
        if (instance == null) {
            instance = new MDDatabaseService(context);
        }
        return instance;
    }

    /**
     * 开启数据源。 
     */
    public SQLiteDatabase getDataBase() {
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        // Turns a null result into an SQLiteException so callers need no null check.
        if (database == null) {
            throw new SQLiteException("Can NOT find any writable database.");
        }
        return database;
    }

    /**
     * Add a new record with given <code>MDRecord</code>
     * 
     * @param record related records
     */
    public void addRecords(MDRecord record) {
        SQLiteDatabase db = getDataBase();
        db.insert(Tables.RECORDS, null, createRecordsItem(record));
        db.close();

    }

    public String getRecordsListJsonString(String dataSource){
        SQLiteDatabase db = getDataBase();
        // dataSource goes into the IN list as-is, so it must already be SQL list text such as the
        // quoted, comma-joined keys from RecordsCache.getAllRecords, e.g.
        // '1500000000000','1500000001000'.
        Cursor cursor = db.rawQuery("SELECT * FROM records WHERE open_time in ( " + dataSource + " ) ", null);
        JSONArray json_list = new JSONArray();
        while (cursor.moveToNext()) {
            try {
                JSONObject json = new JSONObject();
                json.put("mac", cursor.getString(cursor.getColumnIndex(Records.MAC_ADDRESS)));
                // open_time is read as a long and divided by 1000 with integer division, so
                // 1500000000123 becomes "1500000000".
                json.put("open_time", cursor.getLong(cursor.getColumnIndex(Records.OPEN_TIME)) / 1000 + "");
                json.put("lock_name", cursor.getString(cursor.getColumnIndex(Records.NAME)));
                // server_id is output under lock_validity and app_package under app_bname; id and
                // system_time are not included.
                json.put("lock_validity", cursor.getString(cursor.getColumnIndex(Records.SERVER_ID)));
                json.put("community", cursor.getString(cursor.getColumnIndex(Records.COMMUNITY)));
                json.put("user_id", cursor.getString(cursor.getColumnIndex(Records.USER_ID)));
                json.put("app_key", cursor.getString(cursor.getColumnIndex(Records.APP_KEY)));
                json.put("app_bname", cursor.getString(cursor.getColumnIndex(Records.APP_PACKAGE)));

                json_list.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        cursor.close();
        db.close();

        return json_list.toString();
    }
    public void deleteDatabase() {
        databaseHelper.delete(mContext);
    }

    private ContentValues createRecordsItem(MDRecord record) {
        ContentValues cv = new ContentValues();
        cv.put(Records.USER_ID, record.userId);
        cv.put(Records.MAC_ADDRESS, record.macAddress);
        cv.put(Records.SERVER_ID, record.serverId);
        cv.put(Records.NAME, record.name);
        cv.put(Records.OPEN_TIME, record.openTime);
        // systemTime must be decimal text of a long, or parseLong throws NumberFormatException
        // before anything is inserted; the stored value is the DateUtil-formatted string, not the
        // number.
        cv.put(Records.SYSTEM_TIME,
                DateUtil.getFormatTimeString(Long.parseLong(record.systemTime), DateUtil.datePattern2));
        cv.put(Records.APP_KEY, record.appKey);
        cv.put(Records.APP_PACKAGE, record.appPackage);
        cv.put(Records.COMMUNITY, record.community);
        return cv;
    }
}
