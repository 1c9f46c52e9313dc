/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk, the old libammsdk that no registry serves).
 * WeChat is a billing and sharing app that is not rebuilt: it counts as installed only when package
 * com.tencent.mm is (a test's own call), pay requests answer unpaid (user cancelled) unless a test
 * sets payErrCode, and share requests are kept in WXAPIFactory.handed.
 */
package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {

    public interface IMediaObject {
        boolean checkArgs();
    }

    public String title;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }
}
