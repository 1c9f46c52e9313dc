/*
 * Shows the parking timer and running fee and opens the exit gate over the Miaodou SDK once the
 * server has stopped the fee. State comes either from the saved instance bundle or, on first
 * start, from the host activity's intent through handleIntent, and the exit lock id, exit key and
 * order id are then read from the SmartControlStatInfo. A tap first posts a stop-fee request with
 * the user token and order id. Only a zero result sets mHasStopFee and opens the door, so later
 * taps skip the request.
 */
package com.melvilia.pokebao.smartcontrol;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.widget.ProgressCircleView;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LeaveParkingsFragment extends Fragment {
	private static final String TAG = LeaveParkingsFragment.class.getSimpleName();
	
	public static final String ORDERID = "orderid";
	public static final String COUNT = "count";
	public static final String FEETOTAL = "feeTotal";
	
	private static final String KEY_STATEINFO = "stateInfo";
	private static final String HASSTOPFEE = "hasStopFee";

	private ImageButton mOpenDoor;
	private ProgressCircleView mProgessView;
	private TextView mTotalFee;
	/**
	 * Elapsed count passed through init or restored from state; onCreateView shows it on the
	 * progress view.
	 */
	private long mTotalTimeCount;
	/**
	 * Fee text shown after a yuan sign; it is used as given, with no formatting.
	 */
	private String mTotalFeeNumber;
	private SmartControlStatInfo mStatInfo;
	private String mOrderid;
	/**
	 * Set only after the stop-fee call returns result 0; any other result or a network error
	 * clears it, so the next tap sends the request again.
	 */
	private boolean mHasStopFee;
	private String mExitKey;
	private String mExitLockId;

	public LeaveParkingsFragment() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onCreateView runs before onActivityCreated, so the progress view and fee text already
		// exist and can be refreshed with the restored values.
		if (savedInstanceState != null) {
			mTotalTimeCount = savedInstanceState.getLong(COUNT);
			mTotalFeeNumber = savedInstanceState.getString(FEETOTAL);
			mStatInfo = savedInstanceState.getParcelable(KEY_STATEINFO);
			mHasStopFee = savedInstanceState.getBoolean(HASSTOPFEE);
			mProgessView.setCurrentCount(mTotalTimeCount);
			mTotalFee.setText("\uffe5 " + mTotalFeeNumber);
		} else {
			handleIntent();
		}
		
		// Either path must leave mStatInfo set. The exit key, lock id and order id are read from
		// it on every call, including after restoration, because they are not saved on their own.
		if (mStatInfo == null) {
			throw new RuntimeException("LeaveParkingsFragment should has StateInfo at least");
		} else {
			mExitKey = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_EXITKEY);
			mExitLockId = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_EXITLOCKID);
			mOrderid = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_ORDERID);
		}
	}

	private void handleIntent() {
		Intent it = getActivity().getIntent();
		if (it != null && it.getExtras() != null) {
			mStatInfo = SmartControlStatInfo.fromBundles(it.getExtras());
			if (mStatInfo == null) {
				mOrderid = it.getStringExtra(ORDERID);
				if (mOrderid == null) {
					throw new RuntimeException("OpenDoorFragment should has order id at least");
				}
			}
		}
	}
	
	/**
	 * Values take effect only if set before onCreateView, which is where they are pushed into the
	 * views; on first start onActivityCreated does not refresh them.
	 */
	public void init(long totalTimeCount, String feeTotal) {
		mTotalTimeCount = totalTimeCount;
		mTotalFeeNumber = feeTotal;
	}
	
	/**
	 * Replaces the exit lock and key used by the next tap; empty values are stored as given and
	 * make the tap do nothing.
	 */
	protected void updateKey(String lockID, String leaveKey) {
		this.mExitLockId = lockID;
		this.mExitKey = leaveKey;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(COUNT, mTotalTimeCount);
		outState.putString(FEETOTAL, mTotalFeeNumber);
		outState.putParcelable(KEY_STATEINFO, mStatInfo);
		outState.putBoolean(HASSTOPFEE, mHasStopFee);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.leaveparkingsfragment, null);
		mOpenDoor = (ImageButton) v.findViewById(R.id.opendoor);
		mOpenDoor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Context context = LeaveParkingsFragment.this.getActivity();
				// Without both the lock id and the key the tap is ignored, even before any server
				// call.
				if (context != null && !TextUtils.isEmpty(mExitLockId) && !TextUtils.isEmpty(mExitKey)) {
					if (mHasStopFee) {
						doOpenDoor(context);
					} else {
						HashMap<String, String> params = new HashMap<>(2);
						params.put("apiToken", DefaultSharePreference.getInstance(context).getUserToken());
						params.put("orderId", mOrderid);
						
						NormalPostRequest stopFeeRequest = new NormalPostRequest(RequestUtils.getStopFeeUrl(), params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObject) {
								// A reply with no "result" field is only logged, and mHasStopFee
								// keeps its value.
								try {
									int result = jsonObject.getInt("result");
									// Opening waits for the server; for example, a result of 1
									// leaves the gate shut and the flag false.
									if (result == 0) {
										mHasStopFee = true;
										doOpenDoor(context);
									} else {
										mHasStopFee = false;
									}
								} catch (JSONException e) {
									e.printStackTrace();
									LogUtils.d(TAG, "LeaveParkingsFragment error " + e.getMessage());
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError volleyError) {
								LogUtils.d(TAG, "start ffee error " + volleyError.getMessage());
								mHasStopFee = false;
							}
						});
						VolleyController.getInstance(context).getRequestQueue().add(stopFeeRequest);
					}
				}
			}
		});
		
		setProgressView(v);
		mTotalFee.setText("\uffe5 " + mTotalFeeNumber);
		return v;
	}

	/**
	 * Checks again because it also runs from the network callback, after the fields may have
	 * changed.
	 */
	private void doOpenDoor(Context context) {
		if (context != null && !TextUtils.isEmpty(mExitKey) && !TextUtils.isEmpty(mExitLockId)) {
			// The user id is the text before the first colon of the stored user info; "abc:xyz"
			// gives "abc", and text with no colon is used whole.
			final String userId = DefaultSharePreference.getInstance(context).getUserInfo().split(":")[0];
			final String comminuty = "Pokebao";
			LogUtils.ds(TAG, " LeaveParkingsFragment onClic now:" + userId + '/' + mExitLockId);
			MiaodouKeyAgent.openDoor(context, userId, mExitLockId, comminuty, mExitKey);
		} else {
			LogUtils.ds(TAG, "opendoor check failed ");
		}
	}
	
	/**
	 * Also binds mTotalFee, which onCreateView writes right after this call, so the order matters.
	 */
	private void setProgressView(View v) {
		mProgessView = (ProgressCircleView) v.findViewById(R.id.timerprogress);
		mProgessView.setDrawType(ProgressCircleView.DRAW_TIME);
		mProgessView.setCurrentCount(mTotalTimeCount);
		mTotalFee = (TextView) v.findViewById(R.id.total_fee);
	}
}
