/*
 * Describes one parking space and its lock, built either from a local database Cursor or from a
 * server JSON record. Depending on its stat, it may also carry lessor or lessee details.
 * compareRemote decides whether a remote record matches the local one. toContentValues writes only
 * the lock-table fields, and the detail objects are saved through their own toContentValues. After
 * the lock row is inserted, setId copies its row id into whichever detail object exists, so the
 * detail row can refer to it through ref_id.
 */
package com.melvilia.pokebao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LockParkingsStateInfo {
    private static final boolean DEBUG = false;
    private static final String TAG = "LockParkingsStateInfo";

    /**
     * Stays -1 when built from JSON until setId assigns the inserted row id.
     */
    public long mId = -1;
    public String mLockId;  //parkingLockId
    public String mPosId; //parkingSpaceId
    public String mServerid; //id
    public String mUsrPsw;
    public String mSysPsw;
    public String mCoordinate;
    public String mAddress;
    public String mOrderId;
    public long mMandateBegin;
    public long mMandateLen;
    public int mMandatePrice;
    public int mStat;

    /**
     * The JSON constructor fills at most one of these, chosen by mStat; the cursor constructor
     * leaves both null.
     */
    public LockLessorInfo mLessorInfo;
    public LockLesseeInfo mLesseeInfo;

    public boolean mNeedInsertLessor;
    public boolean mNeedInsertLessee;

    /**
     * Cursor columns absent from the query become -1 or null; detail objects are not loaded here.
     */
    public LockParkingsStateInfo(Cursor c) {
        mId = getCursorValueLong(c, "_id");
        mServerid = getCursorValueString(c, "serverid");
        mAddress = getCursorValueString(c, "address");
        mPosId = getCursorValueString(c, "posid");
        mLockId = getCursorValueString(c, "lockid");
        mCoordinate = getCursorValueString(c, "coordinate");
        mUsrPsw = getCursorValueString(c, "usrpsw");
        mSysPsw = getCursorValueString(c, "syspsw");
        mOrderId = getCursorValueString(c, "order_id");
        mMandateBegin = getCursorValueLong(c, "mandate_begin");
        mMandateLen = getCursorValueLong(c, "mandate_length");
        mMandatePrice = getCursorValueInt(c, "mandate_price");
        mStat = getCursorValueInt(c, "stat");
    }

    /**
     * Order and booking fields sit at the top level, lock and space fields in privateParkingSpace,
     * and the address in its place object. A missing privateParkingSpace or place throws
     * JSONException; any other missing key falls back to -1 or null.
     */
    public LockParkingsStateInfo(JSONObject data) throws JSONException {
        JSONObject obj = data.getJSONObject("privateParkingSpace");
        /*postion*/
        JSONObject address = obj.getJSONObject("place");

        mMandateBegin = getJsonValueLong(data, "mandateBegin");
        mMandateLen = getJsonValueLong(data, "mandateLength");
        mMandatePrice= getJsonValuInt(data, "mandatePrice");
        mOrderId= getJsonValueString(data, "orderId");
        mAddress = getJsonValueString(address, "address");

        // Stored as "latitude:longitude", e.g. 30.1 and 120.2 give "30.1:120.2"; a missing part
        // appears as the text "null".
        mCoordinate = getJsonValueString(address, "latitude") + ":" + getJsonValueString(address, "longitude");
        mLockId = getJsonValueString(obj, "parkingLockId");
        mPosId = getJsonValueString(obj, "parkingSpaceId");
        mServerid = getJsonValueString(obj, "id");

        mUsrPsw = getJsonValueString(obj, "usrpsw");
        mSysPsw = getJsonValueString(obj, "syspsw");

        mStat = getJsonValuInt(obj, "stat");

	// mId is still -1 here, so the detail's mRefId stays -1 until setId replaces it. The price is
	// read with getJsonValuInt, so a fractional price such as 9.5 arrives as 9.
	if (mStat == PokebaoContracts.STAT_CARLOCKS.RENT) {
	    mLessorInfo = new LockLessorInfo();
	    mLessorInfo.mRefId = mId;
            mLessorInfo.mLesseeCarNumber = getJsonValueString(data, "lesseeCarNumber");
            mLessorInfo.mLesseeName = getJsonValueString(data, "lesseeName");
            mLessorInfo.mLesseeContact = getJsonValueString(data, "lesseeContacts");
            mLessorInfo.mRentBegin = getJsonValueLong(data, "bookBegin");
            mLessorInfo.mRentLength = getJsonValueLong(data, "bookLength");
            mLessorInfo.mRentPrice = getJsonValuInt(data, "mandatePrice");
	} else if (mStat == PokebaoContracts.STAT_CARLOCKS.RESERVED) {
            mLesseeInfo= new LockLesseeInfo();
            mLesseeInfo.mRefId = mId;
            mLesseeInfo.mLessorName = getJsonValueString(data, "lessorName");
            mLesseeInfo.mLessorContact = getJsonValueString(data, "lessorContacts");
            mLesseeInfo.mReservedBegin = getJsonValueLong(data, "bookBegin");
            mLesseeInfo.mReservedLength = getJsonValueLong(data, "bookLength");
            mLesseeInfo.mReservedPrice= getJsonValuInt(data, "mandatePrice");
	}
    }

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
     * Null fields of the remote info are ignored for server id, address, lock id and coordinate.
     * Both passwords and the order id must be both null or equal, the stat must match, and mandate
     * fields are compared only when the stat is MANDATE. mPosId is not compared. Detail objects
     * are checked from both sides, so a detail present on only one side fails.
     */
    public boolean compareRemote(LockParkingsStateInfo info) {
	if (info == null) {
	    return false;
	}

	return (((info.mServerid == null || info.mServerid.equals(mServerid)))
	    && (info.mStat == mStat)
	    && (info.mStat != PokebaoContracts.STAT_CARLOCKS.MANDATE 
		|| (info.mMandateBegin == mMandateBegin 
		    && info.mMandateLen == mMandateLen
		    && info.mMandatePrice == mMandatePrice))
	    && (info.mAddress == null || info.mAddress.equals(mAddress))
	    && (info.mLockId == null || info.mLockId.equals(mLockId))
	    && (info.mCoordinate == null || info.mCoordinate.equals(mCoordinate))
	    && ((info.mUsrPsw != null || mUsrPsw == null) 
		&& (mUsrPsw != null || info.mUsrPsw == null) && (info.mUsrPsw == null || info.mUsrPsw.equals(mUsrPsw)))
	    && ((info.mSysPsw != null || mSysPsw == null) 
		&& (mSysPsw != null || info.mSysPsw == null) && (info.mSysPsw == null || info.mSysPsw.equals(mSysPsw)))
	    && (mOrderId == null || mOrderId.equals(info.mOrderId))
	    && (info.mOrderId == null || info.mOrderId.equals(mOrderId))
	    && (mLesseeInfo == null || mLesseeInfo.compareRemote(info.mLesseeInfo))
	    && (info.mLesseeInfo == null || info.mLesseeInfo.compareRemote(mLesseeInfo))
	    && (mLessorInfo == null || mLessorInfo.compareRemote(info.mLessorInfo))
	    && (info.mLessorInfo == null || info.mLessorInfo.compareRemote(mLessorInfo)));
    }

    /**
     * Writes only the lock-table columns; mId and the lessor and lessee details are left out.
     */
    public void toContentValues(ContentValues cv) {
        if (cv != null) {
            cv.put("stat", mStat);

	    cv.put("lockid", mLockId);
	    cv.put("coordinate", mCoordinate);
	    cv.put("posid", mPosId);

	    cv.put("usrpsw", mUsrPsw);
	    cv.put("syspsw", mSysPsw);

	    cv.put("address", mAddress);
            cv.put("mandate_begin", mMandateBegin);
            cv.put("mandate_length", mMandateLen);
	    cv.put("mandate_price", mMandatePrice);
	    cv.put("order_id", mOrderId);
	    cv.put("serverid", mServerid);
	}
    }

    /**
     * Call after inserting the lock row. Only one detail receives the id, and the lessee wins if
     * both are set.
     */
    public void setId(long id) {
	mId = id;
	
	if (mLesseeInfo != null) {
	    mLesseeInfo.mRefId = id;
	} else if (mLessorInfo != null) {
	    mLessorInfo.mRefId = id;
	}
    }

}
