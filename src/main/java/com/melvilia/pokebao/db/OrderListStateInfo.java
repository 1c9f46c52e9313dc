/*
 * Holds the state of one parking order, filled from a database Cursor row, a server JSON object or
 * a Parcel, and written back out as ContentValues or a Parcel. The Cursor reader and
 * toContentValues share column names for every field except _id. writeToParcel and the Parcel
 * constructor use the same field order, so an object survives a parcel round trip. compareRemote
 * checks a newly parsed copy against this one and reports whether the compared fields match.
 */
package com.melvilia.pokebao.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvilia.pokebao.utils.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderListStateInfo implements Parcelable {

	private static final String TAG = "OrderListStateInfo";

	private static final boolean DEBUG = false;

	/**
	 * Stays -1 until a cursor row or setId supplies a row id; the JSON constructor never sets it.
	 */
	public long mId = -1;
	public String mTransStatus;
	public String mParkingType;
	public String mAddress;
	public double mTransAmount;
	public String mRefunStatus;
	public String mOrderId;
	public String mServerid;
	public long mCreateTime;
	/**
	 * -1 means no booking length: the JSON key or the cursor column was missing.
	 */
	public long mBookLength = -1;
	/* "latitude:longitude" */
	public String mLocation;

	/**
	 * The cursor must already be positioned on a row. A column missing from its projection leaves
	 * the field at -1 or null instead of failing.
	 */
	public OrderListStateInfo(Cursor cs) {
		super();
		mId = getCursorValueLong(cs, "_id");
		mServerid = getCursorValueString(cs, "server_id");
		mAddress = getCursorValueString(cs, "address");
		mParkingType = getCursorValueString(cs, "parkingType");
		mTransStatus = getCursorValueString(cs, "transStatus");
		mOrderId = getCursorValueString(cs, "order_id");
		mTransAmount = getCursorValueDouble(cs, "transAmount");
		mRefunStatus = getCursorValueString(cs, "refundStatus");
		mCreateTime = getCursorValueLong(cs, "createTime");
		mBookLength = getCursorValueLong(cs, "bookLength");
		mLocation = getCursorValueString(cs, "location");
	}

	/**
	 * Every key except bookLength is required, so a missing one throws JSONException out of the
	 * constructor. mId stays -1 and the refund status is set to an empty string.
	 */
	public OrderListStateInfo(JSONObject obj) throws JSONException {
		super();
		JSONObject jsonObject;
		LogUtils.ds(TAG, "OrderListStateInfo is " + obj);
		mServerid = obj.getString("id");
		mTransStatus = obj.getString("transStatus");
		mCreateTime = obj.getLong("createTime");

		try {
			mBookLength = obj.getLong("bookLength");
		} catch (JSONException e) {
			mBookLength = -1;
			LogUtils.d(TAG, "OrderListStateInfo no booklength");
		}
		// Unpaid or closed trades get amount -1 and transAmount is never read, so that key may be
		// absent for them.
		if (mTransStatus.equals("WAIT_BUYER_PAY") || mTransStatus.equals("TRADE_CLOSED")) {
			mTransAmount = -1;
		} else {
			mTransAmount = obj.getDouble("transAmount");
		}
		mRefunStatus = "";
		mOrderId = obj.getString("orderId");

		mParkingType = obj.getString("parkingType");

		// Public lots carry their address and coordinates in parkingLot, and other types nest them
		// under ppSpace.place. The location is joined as "latitude:longitude", so 30.1 and 120.2
		// give "30.1:120.2".
		if (mParkingType.equals("TYP_PUBLIC")) {
			jsonObject = obj.getJSONObject("parkingLot");
			mAddress = jsonObject.getString("address");

			mLocation = jsonObject.getString("latitude") + ":" + jsonObject.getString("longitude");
			LogUtils.d(TAG, " public location is " + mLocation);
		} else {
			jsonObject = obj.getJSONObject("ppSpace");
			jsonObject = jsonObject.getJSONObject("place");
			mAddress = jsonObject.getString("address");
			mLocation = jsonObject.getString("latitude") + ":" + jsonObject.getString("longitude");
			LogUtils.d(TAG, " private location is " + mLocation);
		}
	}

	/**
	 * These JSON helpers return null or -1 for a missing key instead of throwing.
	 */
	private String getJsonValueString(JSONObject json, String key) {
		String ret = null;
		try {
			ret = json.getString(key);
		} catch (JSONException e) {

		}
		return ret;
	}

	private long getJsonValueLong(JSONObject json, String key) {
		long ret = -1;
		try {
			ret = json.getLong(key);
		} catch (JSONException e) {

		}
		return ret;
	}

	private int getJsonValuInt(JSONObject json, String key) {
		int ret = -1;
		try {
			ret = json.getInt(key);
		} catch (JSONException e) {

		}
		return ret;
	}

	/**
	 * getColumnIndexOrThrow throws IllegalArgumentException for an unknown column name, and the
	 * catch turns that into the -1 or null default.
	 */
	private int getCursorValueInt(Cursor cs, String key) {
		int ret = -1;
		try {
			ret = cs.getInt(cs.getColumnIndexOrThrow(key));
		} catch (IllegalArgumentException e) {
		}
		return ret;
	}

	private long getCursorValueLong(Cursor cs, String key) {
		long ret = -1;
		try {
			ret = cs.getLong(cs.getColumnIndexOrThrow(key));
		} catch (IllegalArgumentException e) {
		}
		return ret;
	}

	private double getCursorValueDouble(Cursor cs, String key) {
		double ret = -1;
		try {
			ret = cs.getDouble(cs.getColumnIndexOrThrow(key));
		} catch (IllegalArgumentException e) {
		}
		return ret;
	}

	private String getCursorValueString(Cursor cs, String key) {
		String ret = null;
		try {
			ret = cs.getString(cs.getColumnIndexOrThrow(key));
		} catch (IllegalArgumentException e) {
		}
		return ret;
	}

	/**
	 * Compare whether the server/local data is the same
	 * 
	 * @param lolSt
	 *            the new orderlist state info
	 * @return True: data is unchanged, else False.
	 */
	public boolean compareRemote(OrderListStateInfo lolSt) {
		// Server id, address and status are checked only when the argument's value is non-null, so
		// an argument with a null address still matches a stored "Main St". Order id and location
		// are checked in both directions, so null on one side against a value on the other is a
		// mismatch. Parking type, refund status and mId are never compared.
		if (lolSt == null) {
			return false;
		}
		// server id is null means no compare with remote.
		if (lolSt.mServerid != null) {
			if (!lolSt.mServerid.equals(mServerid)) {
				return false;
			}
		}

		if (lolSt.mAddress != null) {
			if (!lolSt.mAddress.equals(this.mAddress)) {
				return false;
			}
		}

		if (lolSt.mTransStatus != null) {
			if (!lolSt.mTransStatus.equals(this.mTransStatus)) {
				return false;
			}
		}
		if ((mOrderId != null) && !mOrderId.equals(lolSt.mOrderId)) {
			return false;
		}
		if ((lolSt.mOrderId != null) && !lolSt.mOrderId.equals(mOrderId)) {
			return false;
		}

		// The doubles are compared exactly, so two unpaid orders that both hold -1 match.
		if (this.mTransAmount != (lolSt.mTransAmount)) {
			return false;
		}
		if (mCreateTime != lolSt.mCreateTime) {
			return false;
		}
		if (mBookLength != lolSt.mBookLength) {
			return false;
		}
		if (mLocation != null && !mLocation.equals(lolSt.mLocation)) {
			return false;
		}
		if (lolSt.mLocation != null && !lolSt.mLocation.equals(mLocation)) {
			return false;
		}
		return true;
	}

	public void toContentValues(ContentValues values) {
		if (values != null) {
			// _id is put back with the same value, so an id the caller already set is kept. It is
			// not otherwise added.
			if (values.containsKey("_id")) {
				values.put("_id", values.getAsLong("_id"));
			}
			values.put("transStatus", this.mTransStatus);
			values.put("parkingType", this.mParkingType);
			values.put("address", this.mAddress);
			values.put("transAmount", this.mTransAmount);
			values.put("refundStatus", this.mRefunStatus);
			values.put("order_id", this.mOrderId);
			values.put("server_id", this.mServerid);
			values.put("createTime", this.mCreateTime);
			values.put("bookLength", this.mBookLength);
			values.put("location", this.mLocation);
		}
	}

	public void setId(long id) {
		this.mId = id;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order here must match the reads in the Parcel constructor, or every later field will
		// be read into the wrong member.
		dest.writeLong(mId);
		dest.writeString(mTransStatus);
		dest.writeString(mParkingType);
		dest.writeString(mAddress);
		dest.writeDouble(mTransAmount);
		dest.writeString(mRefunStatus);
		dest.writeString(mOrderId);
		dest.writeString(mServerid);
		dest.writeLong(mCreateTime);
		dest.writeLong(mBookLength);
		dest.writeString(mLocation);
	}

	/**
	 * Android uses this creator to rebuild instances and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<OrderListStateInfo> CREATOR = new Parcelable.Creator<OrderListStateInfo>() {
		@Override
		public OrderListStateInfo createFromParcel(Parcel source) {
			return new OrderListStateInfo(source);
		}

		@Override
		public OrderListStateInfo[] newArray(int size) {
			return new OrderListStateInfo[size];
		}
	};

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them.
	 */
	public OrderListStateInfo(Parcel in) {
		this.mId = in.readLong();
		this.mTransStatus = in.readString();
		this.mParkingType = in.readString();
		this.mAddress = in.readString();
		this.mTransAmount = in.readDouble();
		this.mRefunStatus = in.readString();
		this.mOrderId = in.readString();
		this.mServerid = in.readString();
		this.mCreateTime = in.readLong();
		this.mBookLength = in.readLong();
		this.mLocation = in.readString();
	}
}
