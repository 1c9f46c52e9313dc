package com.melvilia.pokebao.smartcontrol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.db.SmartControlStatInfo;
import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class SmartControllActivityTest {

    private final PokebaoServer server = PokebaoServer.start();
    private final Context context = RuntimeEnvironment.getApplication();
    private PokebaoServer.User user;
    private PokebaoServer.Lot lot;
    private ActivityController<SmartControllActivity> controller;

    @Before
    public void parkedUserWithTheLicensedSdk() {
        Host.phone();
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("MIAODOU_APP_KEY", "test-app-key");
        user = server.newUser("云A00051", 50);
        DefaultSharePreference.getInstance(context).updateUserInfo(user.mobile, user.token);
        lot = server.lots.get(0);
        lot.chargingStandard = "5:3";
    }

    @After
    public void freeTheDoorQueue() {
        Host.settle(300);
        lot.chargingStandard = "2:2";
    }

    /** SmartControllActivity started as the map's "get key" starts it, with what applyKey answered. */
    private Activity getKey() throws Exception {
        JSONObject data = server.applyKey(user, String.valueOf(lot.id)).getJSONObject("data");
        Bundle bundle = new Bundle();
        bundle.putString(SmartControlStatInfo.KEY_ENTERKEY, data.getString("entranceKeyId"));
        bundle.putString(SmartControlStatInfo.KEY_ENTERLOCKID, data.getString("entranceSignoLockId"));
        bundle.putString(SmartControlStatInfo.KEY_EXITKEY, data.getString("exitKeyId"));
        bundle.putString(SmartControlStatInfo.KEY_EXITLOCKID, data.getString("exitSignoLockId"));
        bundle.putString(SmartControlStatInfo.KEY_ORDERID, data.getString("orderId"));
        controller = Robolectric.buildActivity(SmartControllActivity.class,
                SmartControllActivity.getOpenDoorIntent(bundle, null)).setup();
        return controller.get();
    }

    private static Fragment shown(Activity activity) {
        return activity.getFragmentManager().findFragmentById(R.id.contentpanel);
    }

    private static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private PokebaoServer.Order order() {
        return server.orders.get(server.orders.size() - 1);
    }

    private Activity enter() throws Exception {
        Activity activity = getKey();
        tap(activity, R.id.open_door);
        Host.waitFor(() -> shown(activity) instanceof RealTimeChargeFragment);
        return activity;
    }

    @Test
    public void enteringStartsTheFeeAndOpensTheEntrance() throws Exception {
        int logs = server.doorLogs.size();
        Activity activity = enter();
        assertNotNull(order().feeCountStartTime);
        assertTrue(lot.entrance.answers.toString().endsWith("0"));
        assertEquals("开启入口门禁成功", ShadowToast.getTextOfLatestToast());
        // the SDK's door-open record reaches its server
        Host.waitFor(() -> server.doorLogs.size() > logs);
        assertEquals(user.mobile, server.doorLogs.get(logs).optString("user_id"));
        assertEquals(0, server.doorLogs.get(logs).optInt("type"));
    }

    @Test
    public void timerShowsElapsedTimeAndTheLotsFee() throws Exception {
        Activity entered = enter();
        entered.finish();
        order().feeCountStartTime -= Duration.ofMinutes(100).toMillis();
        // the order list resumes a parked car on the timer, with the fee start but not the fee rule
        Bundle bundle = new Bundle(entered.getIntent().getExtras());
        bundle.putLong(SmartControlStatInfo.KEY_FEECOUNTSTART, order().feeCountStartTime);
        Activity activity = Robolectric.buildActivity(SmartControllActivity.class,
                SmartControllActivity.getOpenDoorIntent(bundle, SmartControllActivity.MODE.TIMING)).setup().get();
        Host.settle(1500);
        ShadowCanvas canvas = drawn(activity.findViewById(R.id.timerprogress));
        assertEquals("01:40", canvas.getDrawnTextEvent(0).text);
        assertEquals("\uffe58.00", canvas.getDrawnTextEvent(1).text); // 5 for the first hour, 3 for the next
    }

    private static ShadowCanvas drawn(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888));
        view.measure(500, 500);
        view.layout(0, 0, 500, 500);
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private Activity leave() throws Exception {
        Activity activity = enter();
        Host.settle(700);
        tap(activity, R.id.exit);
        Host.waitFor(() -> shown(activity) instanceof LeaveParkingsFragment);
        assertEquals("\uffe5 \uffe55.00", ((TextView) activity.findViewById(R.id.total_fee)).getText().toString());
        Activity restored = controller.recreate().get();
        assertEquals("\uffe5 \uffe55.00", ((TextView) restored.findViewById(R.id.total_fee)).getText().toString());
        tap(restored, R.id.opendoor);
        Host.waitFor(() -> shown(restored) instanceof ConsumeConfirm);
        return restored;
    }

    @Test
    public void leavingStopsTheFeeOpensTheExitAndPaying() throws Exception {
        Activity activity = leave();
        assertNotNull(order().feeCountStopTime);
        assertTrue(lot.exit.answers.toString().endsWith("0"));
        Host.waitFor(() -> "5".equals(((TextView) activity.findViewById(R.id.cons_total)).getText().toString()));

        tap(activity, R.id.pay_confirm);
        Host.waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.public_paydone), ShadowToast.getTextOfLatestToast());
        assertEquals(45, user.balance, 0.001);
        assertEquals("TRADE_SUCCESS", order().transStatus);
    }

    @Test
    public void recreatedConfirmationShowsTheFee() throws Exception {
        leave();
        Activity activity = controller.recreate().get(); // before the fee has come
        Host.waitFor(() -> "5".equals(((TextView) activity.findViewById(R.id.cons_total)).getText().toString()));
        Activity again = controller.recreate().get();
        assertEquals("5", ((TextView) again.findViewById(R.id.cons_total)).getText().toString());
    }

    @Test
    public void balanceTooLowIsRefusedAndTheOrderStaysUnpaid() throws Exception {
        Activity activity = leave();
        user.balance = 1;
        tap(activity, R.id.pay_confirm);
        Host.settle(500); // the server answers the settlement
        assertFalse(activity.isFinishing());
        assertEquals("WAIT_BUYER_PAY", order().transStatus);
        assertEquals(1, user.balance, 0.001);
    }

    @Test
    public void expiredKeyIsRefusedAndTheOrderDoesNotMoveOn() throws Exception {
        Activity activity = getKey();
        activity.getIntent().putExtra(SmartControlStatInfo.KEY_ENTERKEY, lot.entrance.key("K0", "20200101"));
        activity.finish();
        activity = Robolectric.buildActivity(SmartControllActivity.class, activity.getIntent()).setup().get();
        int answered = lot.entrance.answers.length();
        tap(activity, R.id.open_door);
        Host.waitFor(() -> "设备失效 ".equals(ShadowToast.getTextOfLatestToast()));
        Host.settle(300);
        assertTrue(activity.findViewById(R.id.open_door).isShown());
        assertNull(activity.findViewById(R.id.timerprogress));
        assertEquals(answered, lot.entrance.answers.length());
    }
}
