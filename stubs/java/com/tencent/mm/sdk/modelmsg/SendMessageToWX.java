/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, the old libammsdk that no registry serves).
 * WeChat is a billing and sharing app that is not rebuilt: it counts as installed only when package
 * com.tencent.mm is (a test's own call), pay requests answer unpaid (user cancelled) unless a test
 * sets payErrCode, and share requests are kept in WXAPIFactory.handed.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {

    public static class Req extends BaseReq {

        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public boolean checkArgs() {
            return message != null && message.mediaObject != null && message.mediaObject.checkArgs()
                    && (scene == WXSceneSession || scene == WXSceneTimeline);
        }
    }
}
