/*
 * Stand-in for the Alipay SDK's PayTask (com.alipay.sdk, which no registry serves). Alipay is
 * billing and is not rebuilt: a payment answers unpaid (resultStatus 6001, the user cancelled)
 * unless a test sets resultStatus.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** What Alipay answers: 9000 paid, 6001 cancelled, 4000 failed. */
    public static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    /** Blocks like the real call; answers "resultStatus={..};memo={..};result={..}". */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        if (orderInfo == null || !orderInfo.contains("sign=")) {
            return "resultStatus={4000};memo={订单信息错误};result={}";
        }
        return "resultStatus={" + resultStatus + "};memo={};result={" + ("9000".equals(resultStatus) ? orderInfo : "") + "}";
    }
}
