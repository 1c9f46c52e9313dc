package com.melvilia.pokebao.invitefriend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;

import com.melvilia.pokebao.R;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitefriendActivityTest {

    @Test
    public void linkIsSharedToASessionOrTheTimeline() {
        Activity activity = Robolectric.buildActivity(InvitefriendActivity.class).setup().get();
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(activity.getPackageManager()).installPackage(wechat);
        int handed = WXAPIFactory.handed.size();

        activity.findViewById(R.id.btn_wecharfeiend_btn).performClick();
        activity.findViewById(R.id.btn_friendcircle_btn).performClick();

        SendMessageToWX.Req session = (SendMessageToWX.Req) WXAPIFactory.handed.get(handed);
        SendMessageToWX.Req timeline = (SendMessageToWX.Req) WXAPIFactory.handed.get(handed + 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, session.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        assertEquals("http://www.parkshare.example/", ((WXWebpageObject) session.message.mediaObject).webpageUrl);
        assertEquals("泊客宝微信分享", session.message.title);
        assertTrue(session.message.thumbData.length > 0);
    }
}
