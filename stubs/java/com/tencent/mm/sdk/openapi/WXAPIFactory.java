/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, the old libammsdk that no registry serves).
 * WeChat is a billing and sharing app that is not rebuilt: it counts as installed only when package
 * com.tencent.mm is (a test's own call), pay requests answer unpaid (user cancelled) unless a test
 * sets payErrCode, and share requests are kept in WXAPIFactory.handed.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {

    private static final String WECHAT = "com.tencent.mm";
    private static final String EXTRA_TYPE = "_wxapi_command_type";
    private static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";

    /** What WeChat answers a pay request with: -2, the user cancelled. */
    public static int payErrCode = -2;

    /** The requests WeChat was handed, oldest first. */
    public static final List<BaseReq> handed = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return createWXAPI(context, appId, false);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WeChat(context.getApplicationContext());
    }

    private static class WeChat implements IWXAPI {

        private final Context mContext;
        private String mAppId;

        WeChat(Context context) {
            mContext = context;
        }

        @Override
        public boolean registerApp(String appId) {
            mAppId = appId;
            return isWXAppSupportAPI();
        }

        @Override
        public void unregisterApp() {
            mAppId = null;
        }

        @Override
        public boolean isWXAppSupportAPI() {
            try {
                mContext.getPackageManager().getPackageInfo(WECHAT, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppSupportAPI() || !req.checkArgs()) {
                return false;
            }
            handed.add(req);
            if (req instanceof PayReq) {
                // WeChat calls the paying app back on its <package>.wxapi.WXPayEntryActivity
                String pkg = mContext.getPackageName();
                mContext.startActivity(new Intent().setClassName(pkg, pkg + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(EXTRA_TYPE, req.getType())
                        .putExtra(EXTRA_ERRCODE, payErrCode));
            }
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 5) {
                return false;
            }
            PayResp resp = new PayResp();
            resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, -1);
            handler.onResp(resp);
            return true;
        }
    }
}
