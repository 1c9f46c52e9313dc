package com.melvilia.pokebao.quicklogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.melvilia.pokebao.ProtocolActivity;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class QuickLoginTest {

    private final PokebaoServer server = PokebaoServer.start();

    private Activity loginWithCode(String mobile, boolean rightCode) {
        Activity activity = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.quicklogin_phone)).setText(mobile);
        activity.findViewById(R.id.quicklogin_getsms_button).performClick();
        Host.waitFor(() -> activity.getString(R.string.sent_sms).equals(ShadowToast.getTextOfLatestToast()));
        String code = server.smsCode(mobile);
        ((EditText) activity.findViewById(R.id.quicklogin_smskey)).setText(rightCode ? code : "x" + code);
        activity.findViewById(R.id.quicklogin_login).performClick();
        return activity;
    }

    @Test
    public void userWithPlateReturnsOk() {
        PokebaoServer.User user = server.newUser("云A12345", 0);
        Activity activity = loginWithCode(user.mobile, true);
        Host.waitFor(activity::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("云A12345", DefaultSharePreference.getInstance(activity).getCarInfo());
    }

    @Test
    public void wrongCodeIsRefused() {
        Activity activity = loginWithCode("13900000003", false);
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("验证不通过"));
        assertTrue(!activity.isFinishing());
    }

    @Test
    public void shortPhoneNumberIsNotSent() {
        Activity activity = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.quicklogin_phone)).setText("1390000");
        activity.findViewById(R.id.quicklogin_getsms_button).performClick();
        assertEquals(activity.getString(R.string.quick_login_phone_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void agreementLinkOpensProtocol() {
        Activity activity = Robolectric.buildActivity(QuickLoginActivity.class).setup().get();
        activity.findViewById(R.id.quicklogin_note).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProtocolActivity.class.getName(), next.getComponent().getClassName());
        Activity protocol = Robolectric.buildActivity(ProtocolActivity.class, next).setup().get();
        assertTrue(protocol.findViewById(R.id.protocols_content).isShown());
    }
}
