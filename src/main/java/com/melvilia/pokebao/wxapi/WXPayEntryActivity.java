/*
 * Receives payment results from the WeChat SDK, shows a message for the outcome and then closes
 * itself. Both onCreate and onNewIntent hand the launching intent to the SDK, which calls back
 * onResp with the result, while onReq is left empty. The activity also closes on any tap.
 */
package com.melvilia.pokebao.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.pay.Constants;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayEntryActivity";
	
    private IWXAPI api;
    private TextView mPayResult;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_result);
        mPayResult = (TextView)findViewById(R.id.pay_results);        
        api = WXAPIFactory.createWXAPI(this, Constants.getWXId());
        api.handleIntent(getIntent(), this);
    }

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that getIntent returns the latest one when the activity is
		// reused.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		// 5: pay response
		if (resp.getType() == 5) {
			// Any errCode not listed below keeps this message.
			int tips = R.string.err_user_cancel;
			switch (resp.errCode) {
			case -5:
				tips = R.string.app_nosupport_tip;
				break;
			case -2:
				tips = R.string.err_user_cancel;
				break;
			case -4:
				tips = R.string.err_auth_denied;
				break;
			}
			mPayResult.setText(getString(R.string.pay_result_callback_msg, getString(tips)));
			// Closes after 1.5 seconds; the isFinishing check skips the call if a tap has already
			// closed the activity.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (!WXPayEntryActivity.this.isFinishing()) {
						WXPayEntryActivity.this.finish();
					}
				}
			}, 1500);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			this.finish();
			return true;
		}
		return super.onTouchEvent(event);
	}
}
