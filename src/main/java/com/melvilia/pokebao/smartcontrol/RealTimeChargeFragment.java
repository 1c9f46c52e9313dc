/*
 * Shows a live parking charge: the seconds elapsed since a recorded fee start, and the fee derived
 * from a fee standard string. onCreate gets the SmartControlStatInfo from saved state or the host
 * activity's intent and fixes a start timestamp, writing it back into that object. It also fetches
 * the fee standard from the server when none is stored. A main-thread Handler, started in onResume
 * and stopped in onPause/onStop, recomputes elapsed seconds from the wall clock and pushes them to
 * a CharingProgressCircleView. That view has the fee calculator registered on it. The exit button
 * swaps in a LeaveParkingsFragment carrying the elapsed time and fee.
 */
package com.melvilia.pokebao.smartcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;
import com.melvilia.pokebao.widget.CharingProgressCircleView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RealTimeChargeFragment extends Fragment {

    private final String TAG = "RealTimeChargeActivity";

    private static final int MSG_START_COUNT = 0;
    private static final int MSG_STOP_COUNT = 1;
    private static final int MSG_REPEAT_COUNT = 2;
    private static final int MSG_RESUME_COUNT = 3;

    public static final String CURRENT_COUNT = "CURRENT_COUNT";

    private static final String KEY_ORDERID = "orderid";
    private static final String KEY_EXIT = "exit";
    private static final String KEY_COUNT = "count";
    private static final String KEY_STATEINFO = "stateInfo";
    private static final String KEY_CHARGESTANDARD = "chargestandard";
    private static final String KEY_EXITLOCKID = "exitlockid";
    /**
     * Exit key, lock id, order id and fee standard are copied out of mStatInfo in onCreate.
     * mFeeStandard is also replaced later by the order-details response.
     */
    private String mExitKey;
    private String mExitLockId;

    private CharingProgressCircleView mProgessView;
    /**
     * Elapsed seconds since mFeeStart, recomputed on every handler message rather than
     * accumulated.
     */
    private long mTotalCount;
    private long mFeeStart;
    private long mFeeStop;
    private String mOrderid;

    private String mFeeStandard;
    private SmartControlStatInfo mStatInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance reuses the saved stat info, including any start time written below,
        // so recreation does not restart the clock.
        if (savedInstanceState != null) {
            mStatInfo = savedInstanceState.getParcelable(KEY_STATEINFO);
        } else {
            handleIntent();
        }
        // Both paths can leave mStatInfo null, and the fragment refuses to run without it.
        if (mStatInfo == null) {
            throw new RuntimeException("OpenDoorFragment should has StateInfo at least");
        }
        mExitKey = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_EXITKEY);
        mExitLockId = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_EXITLOCKID);
        mOrderid = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_ORDERID);
        mFeeStandard = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_CHARGESTANDARD);
        // Long.valueOf throws NumberFormatException unless the stored start is a parsable long.
        mFeeStart = Long.valueOf(mStatInfo.getKeyValue(SmartControlStatInfo.KEY_FEECOUNTSTART));
        // A missing start (0 or negative) becomes now and is written back, so onSaveInstanceState
        // carries this same start across recreation.
        if (mFeeStart <= 0) {
            mFeeStart = System.currentTimeMillis();
            mStatInfo.updateKeyValue(SmartControlStatInfo.KEY_FEECOUNTSTART, String.valueOf(mFeeStart));
        }
        mFeeStop = Long.valueOf(mStatInfo.getKeyValue(SmartControlStatInfo.KEY_FEECOUNTSTOP));
        // With no stored standard, the fee calculator cannot split it until updateFeeInfo fills it
        // in.
        if (TextUtils.isEmpty(mFeeStandard)) {
            updateFeeInfo();
        }
    }

    private void updateFeeInfo() {
        // The Handler is created on the thread running onCreate, so the 500 ms delayed request and
        // its callbacks run there. The run bails out if the activity is gone or finishing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity act = getActivity();
                if (act == null || act.isFinishing() || mStatInfo == null) {
                    return;
                }

                HashMap<String, String> params = new HashMap<String, String>(1);
                DefaultSharePreference sharePref = DefaultSharePreference
                        .getInstance(act);
                // The order-details POST carries only the user's API token; the order id goes into
                // the URL built by RequestUtils.
                params.put("apiToken", sharePref.getUserToken());
                NormalPostRequest orderDetailsRequest = new NormalPostRequest(
                        RequestUtils.getOrderDetails(mOrderid), params,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject jsonObject) {
                                try {
                                    int responseResult = jsonObject.getInt("result");
                                    // Any non-zero result code goes to the shared error handler
                                    // and leaves the fee standard unchanged.
                                    if (responseResult != 0) {
                                        RequestUtils.errorHandle(act, responseResult, null);
                                        return;
                                    }

                                    JSONObject data = jsonObject.getJSONObject("data");
                                    JSONObject parkingLockLot = null;
                                    if (data.has("parkingLot")) {
                                        parkingLockLot = data.getJSONObject("parkingLot");
                                    }
                                    // Without a parkingLot object the fee standard stays unset.
                                    if (parkingLockLot == null) {
                                        return;
                                    }
                                    // Used when parkingLot lacks chargingStandard, because the
                                    // inner catch swallows that lookup failure.
                                    String feeStandard = "2:2";
                                    try {
                                        feeStandard = parkingLockLot.getString("chargingStandard");
                                    } catch (JSONException e) {
                                    }
                                    // Both the stat info and the field are updated, so the value
                                    // is saved with instance state and visible to the calculator.
                                    mStatInfo.updateKeyValue(
                                            SmartControlStatInfo.KEY_CHARGESTANDARD,
                                            feeStandard);
                                    mFeeStandard = feeStandard;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                LogUtils.d("RealTimeChargeActivity",
                                        "SyncOrder details error " + volleyError.getMessage());
                            }
                        });
                VolleyController.getInstance(act).getRequestQueue()
                        .add(orderDetailsRequest);
            }
        }, 500);
    }

    private void handleIntent() {
        Intent intent = getActivity().getIntent();
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        // The stat info comes from all intent extras. The order-id fallback applies only when
        // those extras do not form one, and a missing id throws.
        mStatInfo = SmartControlStatInfo.fromBundles(intent.getExtras());
        if (mStatInfo == null) {
            mOrderid = intent.getStringExtra(KEY_ORDERID);
            if (mOrderid == null) {
                throw new RuntimeException(
                        "OpenDoorFragment should has order id at least");
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pending messages are removed before the reference is dropped, so no tick reaches the
        // destroyed view.
        if (mCountHandler != null) {
            mCountHandler.removeMessages(MSG_REPEAT_COUNT);
            mCountHandler.removeMessages(MSG_START_COUNT);
            mCountHandler.removeMessages(MSG_STOP_COUNT);
            mCountHandler = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A zero count means no START has run yet. Otherwise RESUME restarts ticking without
        // resetting state; the view is next refreshed by the first tick, one second later.
        if (mTotalCount == 0) {
            mCountHandler.sendEmptyMessage(MSG_START_COUNT);
        } else {
            mCountHandler.sendEmptyMessage(MSG_RESUME_COUNT);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // onPause already sends STOP; repeating it here only recomputes and shows the same elapsed
        // time.
        if (mCountHandler != null) {
            mCountHandler.sendEmptyMessage(MSG_STOP_COUNT);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_STATEINFO, mStatInfo);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.realtime_charge_layout, null);
        setExitButton(layout);
        updateProgressView(layout);
        return layout;
    }

    /**
     * Every branch derives seconds as (now − mFeeStart) / 1000, so a late tick never drifts.
     * Example: 90,500 ms after the start gives 90. mIsStoped makes a REPEAT already queued when
     * STOP arrives end the chain instead of rescheduling.
     */
    private Handler mCountHandler = new Handler() {
        private final long INTERVAL = 1000;
        private boolean mIsStoped = false;

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START_COUNT:
                Log.d(TAG, "<MSG_START_COUNT>");
                // If another START is already queued, pending ticks are cleared so that only one
                // repeat chain remains.
                if (hasMessages(MSG_START_COUNT)) {
                    removeMessages(MSG_REPEAT_COUNT);
                }
                mIsStoped = false;
                // Guards a negative start, but onCreate already replaces values of 0 or below.
                if (mFeeStart < 0) {
                    mFeeStart = System.currentTimeMillis();
                }
                mTotalCount = (System.currentTimeMillis() - mFeeStart) / 1000;
                mProgessView.updateTotalTime(mTotalCount);
                sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT),
                        INTERVAL);
                break;
            case MSG_RESUME_COUNT:
                mTotalCount = (System.currentTimeMillis() - mFeeStart) / 1000;
                sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT),
                        INTERVAL);
                mIsStoped = false;
                break;
            case MSG_STOP_COUNT:
                // Cancels queued ticks and shows the final elapsed time at the moment of stopping.
                removeMessages(MSG_REPEAT_COUNT);
                mIsStoped = true;
                mTotalCount = (System.currentTimeMillis() - mFeeStart) / 1000;
                mProgessView.updateTotalTime(mTotalCount);
                break;
            case MSG_REPEAT_COUNT:
                // Ends a chain whose tick was queued before STOP was handled.
                if (mIsStoped) {
                    break;
                }
                mTotalCount = (System.currentTimeMillis() - mFeeStart) / 1000;
                Log.d(TAG, "<MSG_REPEAT_COUNT> mTotalCount:" + mTotalCount);
                mProgessView.updateTotalTime(mTotalCount);
                sendMessageDelayed(Message.obtain(this, MSG_REPEAT_COUNT),
                        INTERVAL);
                break;
            }
        }
    };


    @Override
    public void onPause() {
        super.onPause();
        // Freezes the display when the fragment leaves the foreground; onResume later continues
        // from the same mFeeStart.
        mCountHandler.sendEmptyMessage(MSG_STOP_COUNT);
    }

    private void updateProgressView(View parent) {
        mProgessView = (CharingProgressCircleView) parent.findViewById(R.id.timerprogress);
        // Starts at zero until the handler's first START sets the real elapsed time.
        mProgessView.updateTotalTime(0);
        mProgessView.setCalCulateListener(mFeeCallback);
    }

    private CharingProgressCircleView.CalculateFeeCallaback mFeeCallback = new CharingProgressCircleView.CalculateFeeCallaback() {

        // Fee standard is "<first hour fee>:<each further hour fee>"; a started
        // further hour of at most 30 minutes is charged half
        @Override
        public String calculate(long totalTime) {
            // Uses mTotalCount rather than the totalTime argument. It relies on mFeeStandard
            // having been loaded from the stat info or the order-details response.
            long time = mTotalCount;
            // The standard may be separated by ':' or ';', and fewer than two parts yields null
            // instead of a fee.
            String[] aFees = mFeeStandard.split("[:;]");
            if (aFees == null || aFees.length < 2) {
                return null;
            }
            float fee = Float.valueOf(aFees[0]);
            // Up to 3600 seconds, inclusive, costs exactly the first-hour fee.
            if (mTotalCount <= 3600) {
                return String.format("\uffe5%.2f", fee);
            }

            time -= 3600;

            float feeUnit = Float.valueOf(aFees[1]);
            long hour = time / 3600;
            // Leftover seconds round up to whole minutes. Example with "2:2" at 5000 s: time =
            // 1400, hour = 0, min = 24, so half a unit is added and the fee is "¥3.00". At 6000 s,
            // min = 40 and a full unit gives "¥4.00".
            long min = (time %3600 + 59) / 60;
            fee += (min <= 30 ? 0.5f * feeUnit : feeUnit) + hour * feeUnit;

            // Formats with two decimals, prefixed with the fullwidth currency sign U+FFE5.
            return String.format("\uffe5%.2f", fee);
        }
    };

    private void setExitButton(View parent) {
        Button button = (Button) parent.findViewById(R.id.exit);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Log.d(TAG, "<onClick> mTotalCount:" + mTotalCount);
                LeaveParkingsFragment fragment = new LeaveParkingsFragment();
                // The fee string is null when the standard does not split into two parts, and that
                // null is passed on.
                fragment.init(mTotalCount, mFeeCallback.calculate(mTotalCount));
                FragmentTransaction fragmentTransaction = RealTimeChargeFragment.this.getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.contentpanel, fragment);
                fragmentTransaction.setCustomAnimations(FragmentTransaction.TRANSIT_FRAGMENT_OPEN, FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // commitAllowingStateLoss lets a click that arrives after state was saved still
                // commit without throwing IllegalStateException.
                fragmentTransaction.commitAllowingStateLoss();
            }
        });
    }
}
