/*
 * Holds one car-lock record read from a cursor row and lets it be passed between components as a
 * Parcelable. from(Cursor) fills the fields by position from the columns in
 * PokebaoContracts.CarLocksInfo.PROJECTIONS. writeToParcel and the Parcel constructor write and
 * read the same twelve fields in the same order.
 */
package com.melvilia.pokebao.rentmgr;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.melvilia.pokebao.db.PokebaoContracts;

public class CarLocksStateHolder implements Parcelable {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here must match the Parcel constructor exactly; stat is written before
        // serverId, unlike the order used in from().
        dest.writeLong(mId);
        dest.writeString(mAddr);
        dest.writeString(mCoordinate);
        dest.writeString(mLockId);
        dest.writeString(mPosId);
        dest.writeString(mUsrPsw);
        dest.writeString(mSysPsw);
        dest.writeInt(mStat);
        dest.writeLong(mServerId);
        dest.writeLong(mMandateBegin);
        dest.writeInt(mMandateLength);
        dest.writeInt(mMandatePrice);
    }

    /**
     * Android uses this to rebuild instances, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<CarLocksStateHolder> CREATOR =
            new Parcelable.Creator<CarLocksStateHolder>() {

        @Override
        public CarLocksStateHolder createFromParcel(Parcel source) {
            return new CarLocksStateHolder(source);
        }

        @Override
        public CarLocksStateHolder[] newArray(int size) {
            return new CarLocksStateHolder[size];
        }
    };

    protected long mId;
    protected String mAddr;
    protected String mCoordinate;
    protected String mLockId;
    protected String mPosId;
    protected String mUsrPsw;
    protected String mSysPsw;
    protected int mStat;
    protected long mServerId;
    protected long mMandateBegin;
    protected int mMandateLength;
    protected int mMandatePrice;

    /**
     * A column name absent from the cursor throws IllegalArgumentException.
     */
    private final static int[] findColumns(Cursor c, String[] from) {
        int[] retFrom = new int[from.length];
        if (c != null) {
            int count = from.length;
            for (int i = 0; i < count; i++) {
                retFrom[i] = c.getColumnIndexOrThrow(from[i]);
            }
        } else {
            retFrom = null;
        }

        return retFrom;
    }

    /**
     * Returns null for a null cursor; otherwise it reads the row the cursor is on, so the cursor
     * must already be positioned on a row.
     */
    public static CarLocksStateHolder from(Cursor c) {
        CarLocksStateHolder ret;
        if(null == c) {
            ret = null;
        } else {
            ret = new CarLocksStateHolder();
            // The column at index i must be the one for the field that is assigned from columns[i]
            // below. Reordering PROJECTIONS therefore changes which value lands in which field,
            // and the array needs at least twelve entries.
            final int[] columns = findColumns(c, PokebaoContracts.CarLocksInfo.PROJECTIONS);
            int idx = columns[0];
            ret.mId = c.getLong(idx);
            idx = columns[1];
            ret.mAddr = c.getString(idx);
            idx = columns[2];
            ret.mCoordinate = c.getString(idx);
            idx = columns[3];
            ret.mLockId = c.getString(idx);
            idx = columns[4];
            ret.mPosId = c.getString(idx);
            idx = columns[5];
            ret.mUsrPsw = c.getString(idx);
            idx = columns[6];
            ret.mSysPsw = c.getString(idx);
            idx = columns[7];
            ret.mServerId = c.getLong(idx);
            idx = columns[8];
            ret.mStat = c.getInt(idx);
            idx = columns[9];
            ret.mMandateBegin = c.getLong(idx);
            idx = columns[10];
            ret.mMandateLength = c.getInt(idx);
            idx = columns[11];
            ret.mMandatePrice = c.getInt(idx);
        }

        return ret;
    }

    /**
     * Instances are built without a Parcel only through from(Cursor).
     */
    private CarLocksStateHolder() {
    }

    public CarLocksStateHolder(Parcel p) {
        mId = p.readLong();
        mAddr = p.readString();
        mCoordinate = p.readString();
        mLockId = p.readString();
        mPosId = p.readString();
        mUsrPsw = p.readString();
        mSysPsw = p.readString();
        mStat = p.readInt();
        mServerId = p.readLong();
        mMandateBegin = p.readLong();
        mMandateLength = p.readInt();
        mMandatePrice = p.readInt();
    }
}
