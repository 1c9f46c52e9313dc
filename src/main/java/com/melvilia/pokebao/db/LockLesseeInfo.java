/*
 * Holds one lessee-side reservation row: the lessor's name and contact plus the reservation start,
 * length and price. The row is tied to a car lock row through mRefId. Instances are read from a
 * database Cursor, checked against another instance with compareRemote and written back with
 * toContentValues. Missing cursor columns fall back to -1 or null instead of failing, except
 * reserve_price.
 */
package com.melvilia.pokebao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LockLesseeInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "LockLesseeInfo";

    public long mId;
    public String mLessorName;
    public String mLessorContact;
    public long mReservedBegin;
    public long mReservedLength;
    public double mReservedPrice;

    public long mRefId; //id of TBL_CARLOCK

    public LockLesseeInfo() {

    }

    public LockLesseeInfo(Cursor c) {
        mId = getCursorValueLong(c, "_id");
        mRefId = getCursorValueLong(c, "ref_id");
        mLessorName = getCursorValueString(c, "lessor_name");
        mLessorContact = getCursorValueString(c, "lessor_contact");
        mReservedBegin = getCursorValueLong(c, "reserve_begin");
        mReservedLength = getCursorValueLong(c, "reserve_length");
        // Read without the fallback helper, so a cursor lacking reserve_price throws
        // IllegalArgumentException.
        mReservedPrice = c.getDouble(c.getColumnIndexOrThrow("reserve_price"));
    }

    /**
     * Returns null when the field is missing or cannot be converted; the two numeric JSON helpers
     * below return -1 in the same case.
     */
    private String getJsonValueString(JSONObject obj, String field) {
        String ret = null;
        try {
            ret = obj.getString(field);
        } catch (JSONException ex) {
        }
        return ret;
    }

    private long getJsonValueLong(JSONObject obj, String field) {
        long ret = -1;
        try {
            ret = obj.getLong(field);
        } catch(JSONException ex) {
        }

        return ret;
    }

    private int getJsonValuInt(JSONObject obj, String field) {
        int ret = -1;
        try {
            ret = obj.getInt(field);
        } catch(JSONException ex) {
        }

        return ret;
    }

    /**
     * A missing column yields -1, or null for strings; the message is logged only when DEBUG is
     * true.
     */
    private int getCursorValueInt(Cursor cs, String collumn) {
        int ret = -1;
        try {
            ret = cs.getInt(cs.getColumnIndexOrThrow(collumn));
        } catch (IllegalArgumentException ex) {
            if (DEBUG)
                Log.d(TAG, "Cursor dosen't containing " + collumn + " column");
        }

        return ret;
    }

    private long getCursorValueLong(Cursor cs, String collumn) {
        long ret = -1;
        try {
            ret = cs.getLong(cs.getColumnIndexOrThrow(collumn));
        } catch (IllegalArgumentException ex) {
            if (DEBUG)
                Log.d(TAG, "Cursor dosen't containing " + collumn + " column");
        }

        return ret;
    }

    private String getCursorValueString(Cursor cs, String collumn) {
        String ret = null;
        try {
            ret = cs.getString(cs.getColumnIndexOrThrow(collumn));
        } catch (IllegalArgumentException ex) {
            if (DEBUG)
                Log.d(TAG, "Cursor dosen't containing " + collumn + " column");
        }

        return ret;
    }

    /**
     * Each string pair must be both null or equal, since the two clauses check the match from each
     * side, e.g. "A" against null fails. Times must match exactly and the price uses exact double
     * equality.
     */
    public boolean compareRemote(LockLesseeInfo info) {
	if (info == null) {
	    return false;
	}

	return (mReservedBegin == info.mReservedBegin 
	    && mReservedLength == info.mReservedLength
	    && mReservedPrice == info.mReservedPrice 
	    && (mLessorName==null || mLessorName.equals(info.mLessorName))
	    && (info.mLessorName==null || info.mLessorName.equals(mLessorName))
	    && (mLessorContact==null || mLessorContact.equals(info.mLessorContact))
	    && (info.mLessorContact==null || info.mLessorContact.equals(mLessorContact)));
    }

    /**
     * Does nothing when cv is null. mId is never written, so the database assigns the row id.
     */
    public void toContentValues(ContentValues cv) {
        if (cv != null) { 
	    // The check passes for 0, the default of mRefId, so only an explicit -1, such as a missing
	    // cursor column, leaves ref_id out.
	    if (mRefId > -1) {
		cv.put("ref_id", mRefId);
	    }
            cv.put("lessor_name", mLessorName);
	    cv.put("lessor_contact", mLessorContact);
	    cv.put("reserve_begin", mReservedBegin);
	    cv.put("reserve_length", mReservedLength);
	    cv.put("reserve_price", mReservedPrice);
	}
    }
    
}
