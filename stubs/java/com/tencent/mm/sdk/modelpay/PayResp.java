/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, the old libammsdk that no registry serves).
 * WeChat is a billing and sharing app that is not rebuilt: it counts as installed only when package
 * com.tencent.mm is (a test's own call), pay requests answer unpaid (user cancelled) unless a test
 * sets payErrCode, and share requests are kept in WXAPIFactory.handed.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseResp;

public class PayResp extends BaseResp {

    @Override
    public int getType() {
        return 5;
    }
}
