/*
 * Shows the fee of an order and sends the payment confirmation for it. The order id comes from
 * saved state, from a SmartControlStatInfo built from the activity intent's extras, or from the
 * intent's "orderid" extra. onActivityCreated settles the id, then updateFeeInfo fetches the order
 * details half a second later and writes transAmount into the fee view. The confirm button posts
 * the token and order id; on result 0 it sets mHasConfirmed, schedules an order-list refresh
 * through the content provider and finishes the host activity. On failure it re-enables the
 * button, and a click after a confirmation just finishes.
 */
package com.melvilia.pokebao.smartcontrol;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.network.NormalPostRequest;
import com.melvilia.pokebao.network.VolleyController;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.RequestUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment fetches the order fee from the remote server, shows it to the user and lets the user confirm the payment.
 */
public class ConsumeConfirm extends Fragment {
    private static final String TAG = ConsumeConfirm.class.getSimpleName();
    private static final String ORDERID = "orderid";
    private static final String HASCONFIRMED = "hasConfirmed";
    private static final String FEETOTAL = "feeTotal";

    private String mOrderid;
    private TextView mTotalFee;
    private SmartControlStatInfo mStatInfo;
    private String mStrTotalFee;
    private boolean mHasConfirmed;
    public ConsumeConfirm() {
    }

    /**
     * Runs after onViewCreated, so mTotalFee is already bound when the restored fee text is set.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            mOrderid = savedInstanceState.getString(ORDERID);
            mStrTotalFee = savedInstanceState.getString(FEETOTAL);
            mHasConfirmed = savedInstanceState.getBoolean(HASCONFIRMED);
            mTotalFee.setText(mStrTotalFee);
        }
        else {
            handleIntent();
        }
        // mStatInfo is only set by handleIntent, so this applies on first creation, where the stat
        // info's order id takes precedence over the extra.
        if (mStatInfo != null) {
            mOrderid = mStatInfo.getKeyValue(SmartControlStatInfo.KEY_ORDERID);
        }
        // The fee is fetched again even when restored, replacing the saved text once the reply
        // arrives.
        updateFeeInfo();
    }

    private void updateFeeInfo() {
        // After 500 ms nothing is sent if the fragment is detached, the activity is finishing, or
        // no order id was found.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Activity act = getActivity();
                if (act != null && !act.isFinishing() && mOrderid != null) {
                    HashMap<String, String> params = new HashMap<String, String>(1);
                    params.put("apiToken", DefaultSharePreference.getInstance(act).getUserToken());
                    NormalPostRequest post = new NormalPostRequest(RequestUtils.getOrderDetails(mOrderid), params,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject jsonObject) {
                                    try {
                                        int responseResult = jsonObject.getInt("result");
                                        if (responseResult == 0) {
                                            JSONObject data = jsonObject.getJSONObject("data");
                                            mStrTotalFee = data.getString("transAmount");
                                            mTotalFee.setText(mStrTotalFee);
                                        } else {
                                            RequestUtils.errorHandle(act, responseResult, null);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LogUtils.d(TAG, "SyncOrder details error " + volleyError.getMessage());
                        }
                    });
                    VolleyController.getInstance(act).getRequestQueue().add(post);
                }
            }
        }, 500);
    }

    /**
     * Handle incoming intent data
     */
    private void handleIntent() {
        // When extras exist but yield no stat info, the "orderid" extra is required and its
        // absence throws. When there are no extras at all, mOrderid stays null and no fee request
        // is made.
        Intent intent = getActivity().getIntent();
        if (intent != null && intent.getExtras() != null) {
            mStatInfo = SmartControlStatInfo.fromBundles(intent.getExtras());
            if (mStatInfo == null) {
                mOrderid = intent.getStringExtra(ORDERID);
                if (mOrderid == null) {
                    throw new RuntimeException("OpenDoorFragment should has order id at least");
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ORDERID, mOrderid);
        outState.putBoolean(HASCONFIRMED, mHasConfirmed);
        outState.putString(FEETOTAL, mStrTotalFee);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_consume_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    private void initView(View parent) {
        mTotalFee = (TextView) parent.findViewById(R.id.cons_total);
        final Button confirm = (Button) parent.findViewById(R.id.pay_confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Activity context = getActivity();
                if (context != null) {
                    // After a confirmed payment, a further tap only finishes the activity without
                    // sending a second request.
                    if (mHasConfirmed) {
                        finishConfirm();
                        return;
                    }
                    HashMap<String, String> params = new HashMap<String, String>(2);
                    params.put("apiToken", DefaultSharePreference.getInstance(context).getUserToken());
                    params.put("orderId", mOrderid);
                    NormalPostRequest post = new NormalPostRequest(RequestUtils.getConfirmOrderUrl(), params, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject jsonObject) {
                            try {
                                int result = jsonObject.getInt("result");
                                if (result == 0) {
                                    mHasConfirmed = true;
                                    // The refresh runs 500 ms later on the captured activity
                                    // reference, while finishConfirm runs at once.
                                    new Handler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            // refresh the order list
                                            context.getContentResolver().call(PokebaoContracts.OrderListInfo.CONTENT_URI, PokebaoContracts.METHOD.REFRESH_ORDERS, null, null);
                                        }
                                    }, 500);
                                    finishConfirm();
                                }
                                else {
                                    // Re-enabling the button lets the user retry after a non-zero
                                    // result.
                                    mHasConfirmed = false;
                                    confirm.setEnabled(true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                LogUtils.d(TAG, "confirm consumeerror " + e.getMessage());
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            LogUtils.d(TAG, "confirm consume error " + volleyError.getMessage());
                            mHasConfirmed = false;
                            confirm.setEnabled(true);
                        }
                    });
                    // The button is disabled before queuing so repeated taps cannot send more
                    // requests while this one is pending.
                    confirm.setEnabled(false);
                    VolleyController.getInstance(context).getRequestQueue().add(post);

                }
            }
        });
    }

    /**
     * Shows the payment-done toast and finishes the activity only while it is attached and not
     * already finishing.
     */
    private void finishConfirm() {
        Activity act = getActivity();
        if (act != null && !act.isFinishing()) {
            Toast.makeText(act, getString(R.string.public_paydone), Toast.LENGTH_SHORT).show();
            act.finish();
        }
    }
}
