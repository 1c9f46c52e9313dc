/*
 * Switches a lock's mandate on or off on the server and mirrors the result in the CarLocksInfo
 * provider. mHasMandate starts as "lock is not IDLE". It is saved with the lock holder and
 * restored after recreation. While the mandate is off, the begin and end buttons open
 * DateTimePicker dialogs limited to :00 and :30, and the price can be edited. The switch posts
 * either the mandate request or the cancel request. Only a response with result 0 flips
 * mHasMandate, updates the views and applies one provider batch.
 */
package com.melvilia.pokebao.rentmgr;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.widget.DateTimePicker;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ManageMandateFragment extends LockStatFragmentBase implements View.OnClickListener {
	private static final String TAG = ManageMandateFragment.class.getSimpleName();
	private Button mBeginTimeButton;
	private Button mEndTimeButton;
	private EditText mPrice;
	private ImageButton mSwitchButton;
	private String mDeviceName;
	/**
	 * Dates pass through this minute-precision text and are parsed back before sending, so the
	 * millis sent to the server carry no seconds.
	 */
	private SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
	private boolean mHasMandate;
	private Calendar mCalendar;
	private String mBeginDate;
	private String mEndDate;
	private final static String LOCK_INFO = "Lock_Info"; 
	private final static String HAS_MANDATE = "Has_Mandate";
	
	/**
	 * mHasMandate is true for every state other than IDLE. initCarLockState fills the fields only
	 * for MANDATE.
	 */
	public static ManageMandateFragment newInstance(CarLocksStateHolder deviceInfo) {
		ManageMandateFragment fragment = new ManageMandateFragment();
		fragment.mDeviceInfo = deviceInfo;
		fragment.mHasMandate = deviceInfo.mStat != PokebaoContracts.STAT_CARLOCKS.IDLE;
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mCalendar = Calendar.getInstance();
		// After recreation the fragment is not built by newInstance. Both this flag and
		// mDeviceInfo, restored in onActivityCreated, come from the bundle written by
		// onSaveInstanceState.
		if (savedInstanceState != null)
			mHasMandate = savedInstanceState.getBoolean(HAS_MANDATE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.managemandatelayout, null);
	}
	
	@Override
	public void onViewCreated(View layout, Bundle savedInstanceState) {
		super.onViewCreated(layout, savedInstanceState);
		mPrice = (EditText) layout.findViewById(R.id.mandate_price);
		mBeginTimeButton = (Button) layout.findViewById(R.id.mandate_datetime_begin);
		mBeginTimeButton.setOnClickListener(this);
		mEndTimeButton = (Button) layout.findViewById(R.id.mandate_datetime_end);
		mEndTimeButton.setOnClickListener(this);
		mSwitchButton = (ImageButton) layout.findViewById(R.id.mandate_switch);
		mSwitchButton.setOnClickListener(this);
		if (mHasMandate) {
			mSwitchButton.setBackground(getResources().getDrawable(R.drawable.mandate_on));
			mPrice.setEnabled(false);
		} else {
			// Init begin and end time
			// Choose half hour
			int min = mCalendar.get(Calendar.MINUTE);
			// Moves the start to the next half hour. At 10:17 it adds 13 minutes to reach 10:30,
			// at 10:31 it adds 29 to reach 11:00, and at 10:00 it adds 30. At exactly :30, min is
			// not above 30, so nothing is added. Seconds remain but the format drops them. The end
			// defaults to the begin plus 30 minutes.
			long beginMillis = min  > 30 ? mCalendar.getTimeInMillis() + (60 - min) * 60 * 1000 :
				mCalendar.getTimeInMillis() + (30 - min) * 60 * 1000;
			mCalendar.setTimeInMillis(beginMillis);
			mBeginDate = mFormat.format(mCalendar.getTime());
			mEndDate = mFormat.format(new Timestamp(mCalendar.getTimeInMillis() + 30 * 60 * 1000));
			mBeginTimeButton.setText(mBeginDate);
			mEndTimeButton.setText(mEndDate);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null)
			mDeviceInfo = savedInstanceState.getParcelable(LOCK_INFO);
		// This runs after onViewCreated, so the buttons exist. For MANDATE it replaces the
		// defaults with the stored begin, length and price.
		initCarLockState();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(LOCK_INFO, mDeviceInfo);
		outState.putBoolean(HAS_MANDATE, mHasMandate);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first leaves this screen without the menu items added by other fragments.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	private void initCarLockState() {
		if (mDeviceInfo.mStat == PokebaoContracts.STAT_CARLOCKS.MANDATE) {
			long begin_timestamp = mDeviceInfo.mMandateBegin;
			long end_timestamp = begin_timestamp + mDeviceInfo.mMandateLength;
			mBeginDate = mFormat.format(new Timestamp(begin_timestamp));
			mEndDate = mFormat.format(new Timestamp(end_timestamp));
			mBeginTimeButton.setText(mBeginDate);
			mEndTimeButton.setText(mEndDate);
			mPrice.setText( mDeviceInfo.mMandatePrice + "");
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mandate_datetime_begin:
			if (!mHasMandate) {
				final DateTimePicker begin = new DateTimePicker();
				begin.setChangeListener(new DateTimePicker.DateTimeChangeListener() {
					@Override
					public void onChanged(Calendar cal) {
						String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(cal.getTime());
						mBeginDate = date;
						mBeginTimeButton.setText(date);
					}
					
				});
				// Minutes are limited to 00 and 30. The chosen time is written in mFormat's
				// pattern, so mFormat.parse can read it back when the switch is pressed.
				begin.updateDisplayMinutes(new String[] {"00", "30"});
				begin.show(getFragmentManager(), "");
			}
			break;
		case R.id.mandate_datetime_end:
			if(!mHasMandate) {
				final DateTimePicker end = new DateTimePicker();
				end.setChangeListener(new DateTimePicker.DateTimeChangeListener() {
					@Override
					public void onChanged(Calendar cal) {
						String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(cal.getTime());
						mEndDate = date;
						mEndTimeButton.setText(date);
					}
					
				});
				end.updateDisplayMinutes(new String[] {"00", "30"});
				end.show(getFragmentManager(), "");
			}
			break;
		case R.id.mandate_switch:
			final Activity act = getActivity();
			if (act != null) {
				// A price is required only when turning the mandate on. Cancelling sends just the
				// token and the space id.
				if(!mHasMandate && TextUtils.isEmpty(mPrice.getText().toString())){
					Toast.makeText(act, R.string.mandate_price_need, Toast.LENGTH_SHORT).show();
					mPrice.requestFocus();
					return;
				}
				RequestQueue rq = VolleyController.getInstance(act).getRequestQueue();
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("apiToken", DefaultSharePreference
						.getInstance(act).getUserToken());
				params.put("ppSpace.id", String.valueOf(mDeviceInfo.mServerId));
				Date date = null;
				long len = 0;
				// A parse failure is only logged and the request still goes out. If the begin
				// fails to parse, both begin and length are sent as 0. If only the end fails, the
				// length is 0.
				if(!mHasMandate) {
					try {
						date = mFormat.parse(mBeginDate);
						len = mFormat.parse(mEndDate).getTime() - date.getTime();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				long mandateBegin = date == null ? 0 : date.getTime();
				final long mandateLen = len;
				final String mandatePrice = mHasMandate ? "0" :  mPrice.getText().toString();
				final long mandateBeginCopy = mandateBegin;
				final Context context = getActivity();
				String requestUri = mHasMandate ? RequestUtils.getCancelMandateParkingSpace() : RequestUtils.getMandateParkingSpace();
				if (!mHasMandate) {
					params.put("mandatetime", String.valueOf(mandateBegin));
				    params.put("mandateLength", String.valueOf(mandateLen));
				    params.put("ppsMandatePrice", mandatePrice);
				}
				// The direction is captured when the button is pressed. The handler applies the
				// opposite of that state, not of whatever mHasMandate holds when the response
				// arrives.
				final boolean tryMandate = !mHasMandate;
				NormalPostRequest post = new NormalPostRequest(requestUri,
						params, new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								try {
									int result = response.getInt("result");
									// A non-zero result is only logged; the views, the flag and
									// the database are left unchanged.
									if (result != 0) {
										LogUtils.d(TAG, "mandate_switch result " + result + " Msg " + response.getString("message"));
										return;
									}
								} catch (JSONException e) {
									
									e.printStackTrace();
									return;
								}
								ContentResolver cr = context.getContentResolver();
								ContentValues stateValue = new ContentValues();
								ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
								// Cancelling sets stat to IDLE on the row addressed by appending
								// mId to the content URI.
								if (!tryMandate) {
									mHasMandate = false;
									mPrice.setEnabled(true);
									mSwitchButton.setBackground(context.getResources().getDrawable(R.drawable.mandate_off));
									stateValue.put("stat", PokebaoContracts.STAT_CARLOCKS.IDLE);
									ops.add(ContentProviderOperation
											.newUpdate(
													PokebaoContracts.CarLocksInfo.CONTENT_URI
															.buildUpon()
															.appendPath(
																	String.valueOf(mDeviceInfo.mId))
															.build())
											.withValues(stateValue)
											.build());
								} else {
									mHasMandate = true;
									mPrice.setEnabled(false);
									mSwitchButton.setBackground(context.getResources().getDrawable(R.drawable.mandate_on));
									stateValue.put("mandate_begin", mandateBeginCopy);
							        stateValue.put("mandate_length", mandateLen); 
							        stateValue.put("mandate_price", mandatePrice);
							        stateValue.put("stat", PokebaoContracts.STAT_CARLOCKS.MANDATE);
							        // When mId is -1, the mandate fields and stat are inserted as
							        // a new row instead of updating one.
							        if (mDeviceInfo.mId != -1)
										ops.add(ContentProviderOperation
										.newUpdate(
												ContentUris.withAppendedId(
														PokebaoContracts.CarLocksInfo.CONTENT_URI,
														mDeviceInfo.mId))
												.withValues(stateValue)
												.build());
							        else ops.add(ContentProviderOperation.newInsert(PokebaoContracts.CarLocksInfo.CONTENT_URI)
							        		.withValues(stateValue).build());
								}
								if (ops.size() > 0) {
									try {
										// The batch is applied under this authority string. A
										// failure is only logged, but the flag and views were
										// already switched above.
										cr.applyBatch("com.melvilia.pokebao",
												ops);
										Toast.makeText(context,R.string.operation_success, Toast.LENGTH_SHORT).show();
									} catch (RemoteException
											| OperationApplicationException e) {
										LogUtils.d(TAG, "mandate_switch apply error " + e.getMessage());
										e.printStackTrace();
									}
								}
							} 
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						 // Network errors are only logged, and the flag and views keep their
						 // previous state.
						 LogUtils.d(TAG, "mandate_switch error " + error.getMessage()); 
					}
				});
				rq.add(post);
			}
			break;
		}
	}
}
