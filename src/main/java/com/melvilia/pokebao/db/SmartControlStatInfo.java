/*
 * Carries the state of one smart-control session: entry and exit lock ids and keys, an order id, a
 * fee unit, and fee-count start and stop values. Instances come from the nested Builder, from
 * fromBundles, or from a Parcel through CREATOR. They leave as a Bundle through toBundle or as a
 * Parcel through writeToParcel. getKeyValue and updateKeyValue give string access using the same
 * KEY_ names as the Bundle methods.
 */
package com.melvilia.pokebao.db;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SmartControlStatInfo implements Parcelable {

    private String mEnterLockId;
    private String mEnterKey;
    private String mExitLockId;
    private String mExitKey;
    private String mOrderId;
    private String mFeeUnit = "";
    /**
     * Both counts stay -1 unless a Builder setter, a bundle entry or updateKeyValue replaces them.
     * The fee unit starts as an empty string, while the other strings start null.
     */
    private long mFeeCountStart = -1;
    private long mFeeCountStop = -1;

    /**
     * toBundle, fromBundles and getKeyValue all use these names, so a bundle written by toBundle
     * reads back field for field through fromBundles.
     */
    public static String KEY_ENTERKEY = "enter_key";
    public static String KEY_EXITKEY = "exit_key";
    public static String KEY_ENTERLOCKID = "enterlockid";
    public static String KEY_EXITLOCKID = "exitlockid";
    public static String KEY_ORDERID = "orderid";
    public static String KEY_CREATETIME = "createtime";
    public static String KEY_CHARGESTANDARD = "chargestandard";
    public static String KEY_FEECOUNTSTART = "feecountstart";
    public static String KEY_FEECOUNTSTOP = "feecountstop";

    private SmartControlStatInfo() {}

    /**
     * Reads the fields in exactly the order writeToParcel writes them, strings first and then the
     * two longs. Changing the order on only one side would put values into the wrong fields.
     */
    protected SmartControlStatInfo(Parcel in) {
        mEnterLockId = in.readString();
        mEnterKey = in.readString();
        mExitLockId = in.readString();
        mExitKey = in.readString();
        mOrderId = in.readString();
        mFeeUnit = in.readString();
        mFeeCountStart = in.readLong();
        mFeeCountStop = in.readLong();
    }

    public static final Creator<SmartControlStatInfo> CREATOR = new Creator<SmartControlStatInfo>() {
        @Override
        public SmartControlStatInfo createFromParcel(Parcel in) {
            return new SmartControlStatInfo(in);
        }

        @Override
        public SmartControlStatInfo[] newArray(int size) {
            return new SmartControlStatInfo[size];
        }
    };

    /**
     * Copies each known key the bundle contains and leaves absent fields at their defaults. It
     * returns null only when none of the eight keys is present. A key mapped to null still counts:
     * a bundle holding just orderid=null yields an instance with every field at its default. The
     * bundle itself must not be null.
     */
    public static SmartControlStatInfo fromBundles(Bundle bundle) {
        SmartControlStatInfo ret = new SmartControlStatInfo();
        boolean isValid = false;
        if (bundle.containsKey(KEY_ENTERKEY)) {
            ret.mEnterKey = bundle.getString(KEY_ENTERKEY);
            isValid = true;
        }
        if (bundle.containsKey(KEY_ENTERLOCKID)) {
            ret.mEnterLockId = bundle.getString(KEY_ENTERLOCKID);
            isValid = true;
        }
        if (bundle.containsKey(KEY_EXITKEY)) {
            ret.mExitKey = bundle.getString(KEY_EXITKEY);
            isValid = true;
        }
        if (bundle.containsKey(KEY_EXITLOCKID)) {
            ret.mExitLockId = bundle.getString(KEY_EXITLOCKID);
            isValid = true;
        }
        if (bundle.containsKey(KEY_ORDERID)) {
            ret.mOrderId = bundle.getString(KEY_ORDERID);
            isValid = true;
        }
        if (bundle.containsKey(KEY_CHARGESTANDARD)) {
            ret.mFeeUnit = bundle.getString(KEY_CHARGESTANDARD);
            isValid = true;
        }
        if (bundle.containsKey(KEY_FEECOUNTSTART)) {
            ret.mFeeCountStart = bundle.getLong(KEY_FEECOUNTSTART);
            isValid = true;
        }
        if (bundle.containsKey(KEY_FEECOUNTSTOP)) {
            ret.mFeeCountStop = bundle.getLong(KEY_FEECOUNTSTOP);
            isValid = true;
        }

        return isValid? ret: null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(mEnterLockId);
        parcel.writeString(mEnterKey);
        parcel.writeString(mExitLockId);
        parcel.writeString(mExitKey);
        parcel.writeString(mOrderId);
        parcel.writeString(mFeeUnit);
        parcel.writeLong(mFeeCountStart);
        parcel.writeLong(mFeeCountStop);
    }

    /**
     * Writes all eight keys, null strings included, so passing the result back to fromBundles
     * never returns null.
     */
    public Bundle toBundle() {
        Bundle ret = new Bundle();
        ret.putString(KEY_ENTERKEY, mEnterKey);
        ret.putString(KEY_ENTERLOCKID, mEnterLockId);
        ret.putString(KEY_EXITKEY, mExitKey);
        ret.putString(KEY_EXITLOCKID, mExitLockId);
        ret.putString(KEY_ORDERID, mOrderId);
        ret.putString(KEY_CHARGESTANDARD, mFeeUnit);
        ret.putLong(KEY_FEECOUNTSTART, mFeeCountStart);
        ret.putLong(KEY_FEECOUNTSTOP, mFeeCountStop);
        return ret;
    }

    /**
     * Returns the field matching a KEY_ name, with the counts turned into decimal text, so an
     * unset start gives "-1". An unknown or null key returns null.
     */
    public String getKeyValue(String key) {
        String ret = null;
        if (KEY_ENTERKEY.equals(key)) {
            ret = mEnterKey;
        } else if (KEY_EXITKEY.equals(key)) {
            ret = mExitKey;
        } else if (KEY_ENTERLOCKID.equals(key)) {
            ret = mEnterLockId;
        } else if (KEY_EXITLOCKID.equals(key)) {
            ret = mExitLockId;
        } else if (KEY_ORDERID.equals(key)) {
            ret = mOrderId;
        } else if (KEY_CHARGESTANDARD.equals(key)) {
            ret = mFeeUnit;
        } else if (KEY_FEECOUNTSTART.equals(key)) {
            ret = String.valueOf(mFeeCountStart);
        } else if (KEY_FEECOUNTSTOP.equals(key)) {
            ret = String.valueOf(mFeeCountStop);
        }
        return ret;
    }

    /**
     * Only the feecountstart key has an effect, and any other key is ignored. The value must parse
     * as a long; otherwise Long.valueOf throws NumberFormatException, for example on "12a" or
     * null.
     */
    public void updateKeyValue(String key, String value) {
        if (KEY_FEECOUNTSTART.equals(key)) {
            mFeeCountStart = Long.valueOf(value);
        }
    }

    /**
     * Every setter writes into one instance created with the builder, and build() returns that
     * same instance rather than a copy. Setters called after build() therefore change the object
     * already returned, and repeated build() calls return one object.
     */
    public static class Builder {
        SmartControlStatInfo mSmartControlStatInfo = new SmartControlStatInfo();

        public void setEnterLockId(String lockId) {
            mSmartControlStatInfo.mEnterLockId = lockId;
        }

        public void setEnterKey(String key) {
            mSmartControlStatInfo.mEnterKey = key;
        }

        public void setExitLockId(String lockId) {
            mSmartControlStatInfo.mExitLockId = lockId;
        }

        public void setExitKey(String key) {
            mSmartControlStatInfo.mExitKey = key;
        }

        public void setOrderId(String orderId) {
            mSmartControlStatInfo.mOrderId = orderId;
        }

        public void setFeeChargeStandard(String feeUnit) {
            mSmartControlStatInfo.mFeeUnit = feeUnit;
        }

        public void setFeeCountStart(long feeCountStart) {
            mSmartControlStatInfo.mFeeCountStart = feeCountStart;
        }

        public void setFeeCountStop(long feeCountStop) {
            mSmartControlStatInfo.mFeeCountStop = feeCountStop;
        }

        public SmartControlStatInfo build() {
            return mSmartControlStatInfo;
        }
    }
}
