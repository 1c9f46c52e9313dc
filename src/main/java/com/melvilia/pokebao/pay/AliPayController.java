package com.melvilia.pokebao.pay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.LogUtils;

/**
 * 支付宝支付: 在后台线程调用支付宝, 结果以提示显示
 */
public class AliPayController {

    private static final String TAG = AliPayController.class.getSimpleName();

    private final Activity mActivity;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public AliPayController(Activity activity) {
        mActivity = activity;
    }

    public void pay(final String orderInfo) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = new PayTask(mActivity).pay(orderInfo, true);
                LogUtils.d(TAG, "alipay result " + result);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        showResult(result);
                    }
                });
            }
        }).start();
    }

    private void showResult(String result) {
        int tips;
        if (result.startsWith("resultStatus={9000}")) {
            tips = R.string.public_paydone;
        } else if (result.startsWith("resultStatus={6001}")) {
            tips = R.string.err_user_cancel;
        } else {
            tips = R.string.err_common;
        }
        Toast.makeText(mActivity, mActivity.getString(R.string.pay_result_callback_msg, mActivity.getString(tips)),
                Toast.LENGTH_SHORT).show();
    }
}
