package com.melvilia.pokebao.pay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.melvilia.pokebao.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class ChargeCenterTest {

    private final PokebaoServer server = PokebaoServer.start();
    private final Context context = RuntimeEnvironment.getApplication();
    private PokebaoServer.User user;

    @Before
    public void userWithBalance() {
        Host.phone();
        user = server.newUser("云A00061", 20);
        DefaultSharePreference.getInstance(context).updateUserInfo(user.mobile, user.token);
    }

    private Activity topUp(int channel, int preset) {
        DefaultSharePreference.getInstance(context).updatePayChannel(channel);
        Activity activity = Robolectric.buildActivity(ChargeCenter.class).setup().get();
        if (preset != 0) {
            activity.findViewById(preset).performClick();
        }
        activity.findViewById(R.id.pay_charge_submit).performClick();
        return activity;
    }

    private String resultMessage(int tips) {
        return context.getString(R.string.pay_result_callback_msg, context.getString(tips));
    }

    @Test
    public void alipayTopUpIsSignedAndAnswersUnpaid() {
        int recharges = server.recharges.size();
        topUp(0, R.id.pay_300);
        Host.waitFor(() -> resultMessage(R.string.err_user_cancel).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(300, server.recharges.get(recharges).totalFee);
        assertEquals(20, user.balance, 0.001);
    }

    @Test
    public void wechatAbsentIsReported() {
        topUp(1, R.id.pay_100);
        assertEquals(context.getString(R.string.app_nosupport_tip), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wechatPayIsSentAndItsUnpaidResultShown() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        shadowOf(context.getPackageManager()).installPackage(wechat);
        int handed = WXAPIFactory.handed.size();
        topUp(1, R.id.pay_100);
        Host.waitFor(() -> WXAPIFactory.handed.size() > handed);
        PayReq req = (PayReq) WXAPIFactory.handed.get(handed);
        assertEquals(server.recharges.get(server.recharges.size() - 1).tradeNo, req.prepayId);

        Intent callback = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WXPayEntryActivity.class.getName(), callback.getComponent().getClassName());
        Activity result = Robolectric.buildActivity(WXPayEntryActivity.class, callback).setup().get();
        assertEquals(resultMessage(R.string.err_user_cancel),
                ((TextView) result.findViewById(R.id.pay_results)).getText().toString());
        assertEquals(20, user.balance, 0.001);
    }

    @Test
    public void emptyAmountIsRefused() {
        topUp(0, 0);
        assertEquals(context.getString(R.string.pay_error), ShadowToast.getTextOfLatestToast());
    }
}
