/*
 * Holds one lessor-side rental row: who rents the space (name, contact, car number) and the rental
 * start, length and price. The row is tied to a car lock row through mRefId. Instances come from a
 * Cursor, from a JSON object or are filled in directly. They are then checked with compareRemote
 * and saved with toContentValues. Missing cursor columns fall back to -1 or null, except
 * rent_price.
 */
package com.melvilia.pokebao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LockLessorInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "LockLessorInfo";

    /**
     * Stays -1 unless read from a cursor row that has an _id column.
     */
    public long mId = -1;
    public String mLesseeName;
    public String mLesseeContact;
    public String mLesseeCarNumber;
    public long mRentBegin;
    public long mRentLength;
    public double mRentPrice;

    /**
     * While this stays -1, toContentValues leaves ref_id out.
     */
    public long mRefId = -1; //id of TBL_CARLOCK

    public LockLessorInfo() {

    }

    public LockLessorInfo(Cursor c) {
        mId = getCursorValueLong(c, "_id");
        mRefId = getCursorValueLong(c, "ref_id");
        mLesseeName = getCursorValueString(c, "lessee_name");
        mLesseeCarNumber = getCursorValueString(c, "lessee_carnumber");
        mLesseeContact = getCursorValueString(c, "lessee_contact");
        mRentBegin = getCursorValueLong(c, "rent_begin");
        mRentLength = getCursorValueLong(c, "rent_length");
        // Read without the fallback helper, so a cursor lacking rent_price throws
        // IllegalArgumentException.
        mRentPrice = c.getDouble(c.getColumnIndexOrThrow("rent_price"));
    }

    /**
     * Reads only the mandate start, length and price into the rental fields; names, contact and
     * ids keep their defaults, and a missing or non-numeric key throws JSONException.
     */
    public LockLessorInfo(JSONObject obj) throws JSONException {
        mRentBegin = obj.getLong("mandateBegin");
        mRentLength = obj.getLong("mandateLength");
        mRentPrice = obj.getDouble("mandatePrice");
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
     * Name and contact must be both null or equal, but the car number is checked only from this
     * side. A null local car number matches any remote value, e.g. null against "AB123" passes
     * while "AB123" against null fails. Times and price must match exactly.
     */
    public boolean compareRemote(LockLessorInfo info) {
	if (info == null) {
	    return false;
	}

	return (mRentBegin == info.mRentBegin 
	    && mRentLength == info.mRentLength
	    && mRentPrice == info.mRentPrice 
	    && (mLesseeName==null || mLesseeName.equals(info.mLesseeName))
	    && (info.mLesseeName==null || info.mLesseeName.equals(mLesseeName))
	    && (mLesseeCarNumber==null || mLesseeCarNumber.equals(info.mLesseeCarNumber))
	    && (mLesseeContact==null || mLesseeContact.equals(info.mLesseeContact))
	    && (info.mLesseeContact==null || info.mLesseeContact.equals(mLesseeContact)));
    }

    /**
     * ref_id is written only for values of 0 or more; mId is never written.
     */
    public void toContentValues(ContentValues cv) {
        if (cv != null) {
	    if (mRefId >= 0) {
		cv.put("ref_id", mRefId);
	    }
	    cv.put("lessee_name", mLesseeName);
	    cv.put("lessee_contact", mLesseeContact);
	    cv.put("lessee_carnumber", mLesseeCarNumber);
	    cv.put("rent_begin", mRentBegin);
	    cv.put("rent_length", mRentLength);
	    cv.put("rent_price", mRentPrice);
	}
    }


}
