/*
 * Shows the current rental of one lock. A CursorLoader reads the LessorInfo row whose ref_id is
 * the lock's local id. onLoadFinished fills in the lessee name, the masked car number and the dial
 * number, stores the rent begin, length and price, and starts mRefreshUi. Each run of the refresh
 * recomputes the remaining time, the elapsed percentage, the time range and the fee, then reposts
 * itself one minute later. onPause cancels pending runs, and onResume restarts them only after a
 * begin time has been loaded.
 */
package com.melvilia.pokebao.rentmgr;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LessorStateFragment extends LockStatFragmentBase implements
		View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>{
	private Context mContext;
	private String mDialNumber;
	private ImageButton mDial;
	private TextView mLessee;
	private TextView mCarNumber;
	private TextView mRemainingTime;
	private TextView mRemainingPercents;
	private TextView mTimeRange;
	private TextView mRentTotal;
	private long mRentBegin;
	private long mRentLength;
	private int mRentPrice;
	private Handler mHandler;
	private SimpleDateFormat mDateFormat;
	
	private final static int LESSORINFO_LOADER = 1;
	private final static int CALLING = 0;
	private final static String TAG = "LessorStateFragment";
	private final static String DATE_FORMAT = "%s - %s";
	
	public LessorStateFragment() {
	
	}

	/**
	 * Fields are set directly rather than through arguments. onCreateLoader reads mDeviceInfo, so
	 * it must be set before the loader starts.
	 */
	public static LessorStateFragment newInstance(CarLocksStateHolder deviceInfo) {
		LessorStateFragment fragment = new LessorStateFragment();
		fragment.mDeviceInfo = deviceInfo;
		return fragment;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);
		mContext = getActivity();
		mHandler = new Handler();
		mDateFormat = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
		getLoaderManager().initLoader(LESSORINFO_LOADER, null, this);
	}
	@Override
	public void onPause() {
		super.onPause();
		mHandler.removeCallbacks(mRefreshUi);
	}

	@Override
	public void onResume() {
		super.onResume();
		// mRentBegin stays 0 until onLoadFinished reads a row, so until then the loader callback
		// starts the refresh rather than onResume.
		if (mRentBegin > 0) {
			mHandler.post(mRefreshUi);
		}
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.lessorstatefragment, null);
		mDial = (ImageButton) layout.findViewById(R.id.ls_dial);
		mDial.setOnClickListener(this);
		
		mLessee = (TextView) layout.findViewById(R.id.ls_lessee);
		mCarNumber = (TextView) layout.findViewById(R.id.ls_carnumber);
		mRemainingTime = (TextView) layout.findViewById(R.id.ls_remaining_time);
		mRemainingPercents = (TextView) layout.findViewById(R.id.ls_remaining_percents);
		mTimeRange = (TextView) layout.findViewById(R.id.ls_timerange);
		mRentTotal= (TextView) layout.findViewById(R.id.ls_fee);
		return layout;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ls_dial:
			Intent dialintnt = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ mDialNumber));
			// mDialNumber is set only by onLoadFinished, from the lessee_contact column.
			startActivityForResult(dialintnt, CALLING);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// A menu item with id 2 is consumed here with no action; any other id goes to the base
		// class.
		if (item.getItemId() == 2) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
		LogUtils.d(TAG, "LRSF oncreateloader " + mDeviceInfo.mServerId + " local/" + mDeviceInfo.mId);
		// Rows are matched on the local mId. mServerId appears only in the log line.
		return new CursorLoader(mContext,
				PokebaoContracts.LessorInfo.CONTENT_URI,
				PokebaoContracts.LessorInfo.PROJECTIONS, 
				"ref_id = ?", 
				new String[] {String.valueOf(mDeviceInfo.mId)}, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> arg0, Cursor cursor) {
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mDialNumber = Utils.getCursorValueString(cursor,
						"lessee_contact");
				String lessee_name = Utils.getCursorValueString(cursor,
						"lessee_name");
				if (!TextUtils.isEmpty(lessee_name))
					mLessee.setText(lessee_name);
				else
					mLessee.setText(getString(R.string.nonoymous));
				String rentCar = Utils.getCursorValueString(cursor, "lessee_carnumber");	
				if (!TextUtils.isEmpty(rentCar)) {
					
					// Characters 3 to 5 become "***". For example, "ABC1234" becomes "ABC" + "***"
					// + "4" = "ABC***4". Strings shorter than 6 keep at most their first three
					// characters: "AB" becomes "AB***".
					rentCar = (rentCar.substring(0, Math.min(3, rentCar.length())) + "***" + rentCar.substring(Math.min(6, rentCar.length()), rentCar.length()));
					mCarNumber.setText(rentCar);
				} else
					mCarNumber.setText("*******");
				mRentBegin = Utils.getCursorValueLong(cursor, "rent_begin");
				mRentLength  = Utils.getCursorValueLong(cursor, "rent_length");
				mRentPrice = Utils.getCursorValueInt(cursor, "rent_price");
				mHandler.post(mRefreshUi);
			}else {
				// When no row is found there is only a toast and a log. The rental fields keep
				// their earlier values (0 on the first load), so onResume will not start
				// refreshing.
				Toast.makeText(mContext, getString(R.string.not_found), Toast.LENGTH_SHORT).show();
				   LogUtils.d(TAG,"未找到地锁Lessor信息" + mDeviceInfo.mServerId + "/local " + mDeviceInfo.mId);
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> arg0) {
		
		
	}
	private Runnable mRefreshUi = new Runnable() {

		@Override
		public void run() {
			refreshUi();
			
		}
	};
	private void refreshUi()  {
		Activity act = getActivity();
		if (act == null || act.isFinishing())
			return;
		long calTime = System.currentTimeMillis();
		long curTms;
		// curTms is raised to mRentBegin, so a rental that starts in the future shows its full
		// length as remaining.
		if (mRentBegin < calTime)
			curTms = calTime;
		else
			curTms = mRentBegin;
		if (curTms < mRentBegin + mRentLength) { // time remain
			mRemainingTime.setText(Utils.formatRemainingTime(mRentBegin +
					mRentLength - curTms));
			// curTms is never below mRentBegin, so reaching this branch implies mRentLength > 0
			// and the division is safe. percent is the remaining share and the text shows the
			// elapsed share. Example: length 4h with 1h elapsed gives percent 75 and "25%".
			long percent = 100 * (mRentBegin + mRentLength - curTms)/mRentLength;
			mRemainingPercents.setText(String.valueOf(percent > 100 ? 0 : 100 - percent) + "%");
			
		} else {
			mRemainingTime.setText("00/00/00");
			mRemainingPercents.setText("100%");
		}
		Date date = new Date();
		date.setTime(mRentBegin);
		String begin = mDateFormat.format(date);
		date.setTime(mRentBegin + mRentLength);
		String end = mDateFormat.format(date);
		// Both ends are formatted either way, but the range is shown only when begin and length
		// are both positive.
		if (mRentBegin > 0 && mRentLength > 0)
			mTimeRange.setText(String.format(Locale.US, DATE_FORMAT, begin, end)); 
		else 
			mTimeRange.setText("00 - 00");
		if (mRentPrice > 0 && mRentBegin > 0) {
			long rentLong;
			// After the rental ends, the billed time is capped at mRentLength. Before that it is
			// the elapsed time, floored at 0.
			if (mRentBegin +  mRentLength < System.currentTimeMillis())
				rentLong = mRentLength;
			else
				rentLong = Math.max(0, System.currentTimeMillis() - mRentBegin);
			// one hour = one unit cost
			long fee = mRentPrice * ((rentLong + AlarmManager.INTERVAL_HOUR - 15 * 60 * 1000)/AlarmManager.INTERVAL_HOUR);
			// Billed time is rounded up to whole hours after a 15-minute grace, because adding 45
			// minutes and then dividing by an hour truncates. 10min gives 55/60 = 0 hours, 1h14m
			// gives 119/60 = 1 hour, and 1h16m gives 121/60 = 2 hours. The hour count is then
			// multiplied by mRentPrice.
			mRentTotal.setText(String.format(Locale.US, "%d", fee));
		} else
			mRentTotal.setText(getString(R.string.apostrophe));
		
		// This self-repost keeps the refresh going. onPause removes it, and the activity check at
		// the top stops the chain once the activity is gone or finishing.
		mHandler.postDelayed(mRefreshUi, 60 * 1000);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext = null;
		mHandler = null;
	}
	
}
