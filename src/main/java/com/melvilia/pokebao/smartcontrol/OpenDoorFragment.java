/*
 * Opens the entrance gate through the Miaodou SDK only after the server has started fee counting
 * for the order. State is restored from the saved bundle, or on first start taken from the host
 * activity's intent: from a SmartControlStatInfo when one can be built, or else from a bare order
 * id extra. A tap posts a start-fee request with the user token and order id. On result 0 it marks
 * the fee as started, stores the start time in the stat info and the activity intent, then opens
 * the door; later taps open directly.
 */
package com.melvilia.pokebao.smartcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.dalretec.miaodou.sdk.MiaodouKeyAgent;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OpenDoorFragment extends Fragment {

	private static final String HASFEEING = "HasStartFee";

	private static final String ENTERLOCKID = "enterLockID";
	
	private static final String TAG = "OpenDoorFragment";
	private static final String ORDERID = "orderid";
	private static final String ENTER = "enter";
	
	private ImageButton mOpenDoor;
	private String mEnterKey;
	private String mEnterLockId;
	private SmartControlStatInfo mStatInfo;
	/**
	 * Set only on a start-fee result of 0 and saved across restarts, so a restored fragment does
	 * not start the fee twice.
	 */
	private boolean mHasStartFee;
	private String mOrderid;
	
	public OpenDoorFragment() {
		super();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// mStatInfo is not saved, so after a restore it stays null and a later start-fee success
		// records the time only in the activity intent.
		if (savedInstanceState != null) {
			mEnterKey = savedInstanceState.getString(ENTER);
			mEnterLockId = savedInstanceState.getString(ENTERLOCKID);
			mOrderid = savedInstanceState.getString(ORDERID);
			mHasStartFee = savedInstanceState.getBoolean(HASFEEING);
		} else {
			handleIntent();
			if (mStatInfo != null) {
				mEnterKey = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_ENTERKEY);
				mEnterLockId = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_ENTERLOCKID);
				mOrderid = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_ORDERID);
			}
		}
	}

	/**
	 * With no extras at all nothing is set, the order id stays empty and taps do nothing; with
	 * extras that do not form a stat info, an order id extra is required or this throws.
	 */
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

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(ENTER, mEnterKey);
		outState.putString(ENTERLOCKID, mEnterLockId);
		outState.putString(ORDERID, mOrderid);
		outState.putBoolean(HASFEEING, mHasStartFee);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.smart_opendoor, null);
		mOpenDoor = (ImageButton) v.findViewById(R.id.open_door);
		mOpenDoor.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Context context = getActivity();
				// Unlike doOpenDoor, this guard checks only the order id; a missing key or lock id
				// shows up later, after the fee has already been started.
				if (context != null && !TextUtils.isEmpty(mOrderid)) {
					if (mHasStartFee) {
						doOpenDoor(context);
					} else {
						HashMap<String, String> params = new HashMap<>(2);
						params.put("apiToken", DefaultSharePreference.getInstance(context).getUserToken());
						params.put("orderId", mOrderid);
						NormalPostRequest startFeeRequest = new NormalPostRequest(RequestUtils.getStartFeeUrl(), params, new Response.Listener<JSONObject>() {

							@Override
							public void onResponse(JSONObject jsonObject) {
								// The reply can arrive after the host has gone, so nothing is
								// updated and no door is opened then.
								final Activity act = getActivity();
								if (act != null && !act.isFinishing()) {
									try {
										int result = jsonObject.getInt("result");
										if (result == 0) {
											mHasStartFee = true;
											// The same millisecond timestamp goes into the stat
											// info as a string and into the intent as a long, so
											// code reading either source sees one start time.
											long currentTime = System.currentTimeMillis();
											if (mStatInfo != null) {
												mStatInfo.updateKeyValue(SmartControlStatInfo.KEY_FEECOUNTSTART, String.valueOf(currentTime));
											}
											Intent it = act.getIntent();
											it.putExtra(SmartControlStatInfo.KEY_FEECOUNTSTART, currentTime);
											act.setIntent(it);
											
											doOpenDoor(context);
										} else {
											// The door stays shut on a non-zero result; this and a
											// network error leave the flag false, so the next tap
											// asks again.
											mHasStartFee = false;
										}
									} catch (JSONException e) {
										e.printStackTrace();
										LogUtils.d(TAG, "start ffee error " + e.getMessage());
									}
								}
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError volleyError) {
								LogUtils.d(TAG, "start ffee error " + volleyError.getMessage());
								mHasStartFee = false;
							}
						});

						VolleyController.getInstance(context).getRequestQueue().add(startFeeRequest);
					}
				}
			}
		});
		
		return v;
	}

	/**
	 * Needs both the enter key and the lock id; if either is empty only a log line is written,
	 * even after the fee was started.
	 */
	private void doOpenDoor(Context context) {
		if (context != null && !TextUtils.isEmpty(mEnterKey) && !TextUtils.isEmpty(mEnterLockId)) {
			final String userId = DefaultSharePreference.getInstance(context).getUserInfo().split(":")[0];
			final String comminuty = "Pokebao";
			LogUtils.ds(TAG, "onClic now:" + userId + '/' + mEnterLockId);
			MiaodouKeyAgent.openDoor(context, userId, mEnterLockId, comminuty, mEnterKey);
		} else {
			LogUtils.ds(TAG, "opendoor check failed ");
		}
	}

	/**
	 * Empty arguments are ignored and the previous value kept, so a partial update changes only
	 * the field that was given.
	 */
	public void updateKey(String entranceLockId, String enterkey) {
		LogUtils.ds(TAG, "updateKey now:" + entranceLockId);
		if (!TextUtils.isEmpty(entranceLockId)) {
			mEnterLockId = entranceLockId;
		} else {
			LogUtils.d(TAG, "updateKey empty entrance lock id");
		}
		
		if (!TextUtils.isEmpty(enterkey)) {
			mEnterKey = enterkey;
		} else {
			LogUtils.d(TAG, "updateKey empty enter key");
		}
	}
}
