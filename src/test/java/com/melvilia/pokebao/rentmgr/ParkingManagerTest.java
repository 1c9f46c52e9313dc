package com.melvilia.pokebao.rentmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.melvilia.pokebao.R;
import com.melvilia.pokebao.utils.DefaultSharePreference;
import com.zbar.lib.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;
import stubs.host.LockDevice;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class ParkingManagerTest {

    private final PokebaoServer server = PokebaoServer.start();
    private PokebaoServer.User owner;
    private PokebaoServer.Space space;

    @Before
    public void ownerWithALock() {
        Host.phone();
        owner = server.newUser("云A00071", 100);
        space = server.addSpace(owner, server.place("翠湖南路8号", 25.0480, 102.7090), "LOCK-" + owner.id, "A8",
                "pw" + owner.id, "sys" + owner.id);
    }

    private Activity open(PokebaoServer.User user) {
        DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(user.mobile, user.token);
        return Robolectric.buildActivity(ParkingManager.class).setup().get();
    }

    private static ListAdapter locks(Activity activity) {
        ListView list = activity.findViewById(R.id.rent_list);
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static String stat(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.rent_list);
        View item = locks(activity).getView(position, null, list);
        return ((TextView) item.findViewById(R.id.carlocks_item_stat)).getText().toString();
    }

    private static void tapLock(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.rent_list);
        list.performItemClick(locks(activity).getView(position, null, list), position, position);
        activity.getFragmentManager().executePendingTransactions();
    }

    private PokebaoServer.User bookedBySomeone() throws Exception {
        space.listed = true;
        space.mandateBegin = System.currentTimeMillis() - 60000;
        space.mandateLength = 8 * 3600000L;
        space.mandatePrice = 6;
        PokebaoServer.User lessee = server.newUser("云A12345", 100);
        lessee.nickname = "李四";
        server.book(lessee, space, String.valueOf(System.currentTimeMillis()), String.valueOf(2 * 3600000L));
        return lessee;
    }

    @Test
    public void lockIsAddedWithItsScannedCodeAndPlaceOnTheMap() {
        Activity activity = open(owner);
        activity.findViewById(R.id.add_rent).performClick();
        activity.getFragmentManager().executePendingTransactions();

        System.setProperty("zbar.scan", "LOCK-SCANNED-" + owner.id);
        activity.findViewById(R.id.addrent_capture).performClick();
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        shadowOf(activity).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        activity.findViewById(R.id.addrent_lbs).performClick();
        activity.getFragmentManager().executePendingTransactions();
        MapView map = activity.findViewById(R.id.bmapView);
        map.getMap().clickMap(new LatLng(25.0500, 102.7100));
        map.getMap().clickInfoWindow();
        activity.getFragmentManager().executePendingTransactions();

        ((EditText) activity.findViewById(R.id.input_addr)).setText("圆通街40号");
        ((EditText) activity.findViewById(R.id.input_poi)).setText("B2");
        ((EditText) activity.findViewById(R.id.input_userpsw)).setText("1234");
        ((EditText) activity.findViewById(R.id.input_syspsw)).setText("5678");
        activity.findViewById(R.id.add_carlock).performClick();

        Host.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()));
        Host.waitFor(() -> locks(activity).getCount() == 2);
        PokebaoServer.Space added = server.spaces.get(server.spaces.size() - 1);
        assertEquals("LOCK-SCANNED-" + owner.id, added.parkingLockId);
        assertEquals(25.05, added.place.latitude, 1e-9);
        assertEquals("圆通街40号", added.place.address);
    }

    @Test
    public void emptyFieldIsRefused() {
        Activity activity = open(owner);
        activity.findViewById(R.id.add_rent).performClick();
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.add_carlock).performClick();
        assertEquals(activity.getString(R.string.invalid_field, activity.getString(R.string.parkings_address)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lockIsListedForRentAndWithdrawn() {
        DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(owner.mobile, owner.token);
        ActivityController<ParkingManager> controller = Robolectric.buildActivity(ParkingManager.class).setup();
        Activity activity = controller.get();
        Host.waitFor(() -> locks(activity).getCount() == 1);
        tapLock(activity, 0);
        ((EditText) activity.findViewById(R.id.mandate_price)).setText("6");
        activity.findViewById(R.id.mandate_switch).performClick();
        Host.waitFor(() -> "已托管".equals(stat(activity, 0)));
        assertTrue(space.listed);
        assertEquals(6, space.mandatePrice);
        assertEquals(1800000L, space.mandateLength);

        Activity rotated = controller.recreate().get();
        rotated.findViewById(R.id.mandate_switch).performClick();
        Host.waitFor(() -> "未托管".equals(stat(rotated, 0)));
        assertFalse(space.listed);
    }

    @Test
    public void refusedSyncKeepsTheLocks() {
        Activity activity = open(owner);
        Host.waitFor(() -> locks(activity).getCount() == 1);
        owner.token = "no-longer-valid";
        Activity again = open(owner);
        Host.settle(500);
        assertEquals(1, locks(again).getCount());
    }

    @Test
    public void rentedLockCannotBeWithdrawn() throws Exception {
        space.listed = true;
        space.mandateBegin = System.currentTimeMillis();
        space.mandateLength = 8 * 3600000L;
        space.mandatePrice = 6;
        Activity activity = open(owner);
        Host.waitFor(() -> locks(activity).getCount() == 1 && "已托管".equals(stat(activity, 0)));
        bookedBySomeone();
        tapLock(activity, 0);
        activity.findViewById(R.id.mandate_switch).performClick();
        Host.settle(500); // the server answers the withdrawal
        assertTrue(space.listed);
        assertEquals("已托管", stat(activity, 0));
    }

    @Test
    public void rentedLockShowsItsLesseeAndRentWindow() throws Exception {
        bookedBySomeone();
        Activity activity = open(owner);
        Host.waitFor(() -> locks(activity).getCount() == 1 && "已出租".equals(stat(activity, 0)));
        tapLock(activity, 0);
        Host.waitFor(() -> "李四".equals(((TextView) activity.findViewById(R.id.ls_lessee)).getText().toString()));
        assertEquals("云A1***5", ((TextView) activity.findViewById(R.id.ls_carnumber)).getText().toString());
        assertEquals("0", ((TextView) activity.findViewById(R.id.ls_fee)).getText().toString()); // just begun
        assertTrue(((TextView) activity.findViewById(R.id.ls_timerange)).getText().toString().matches(
                "\\d\\d/\\d\\d \\d\\d:\\d\\d - \\d\\d/\\d\\d \\d\\d:\\d\\d"));
    }

    @Test
    public void shortLesseePlateIsMasked() throws Exception {
        bookedBySomeone().carNumber = "云A1";
        Activity activity = open(owner);
        Host.waitFor(() -> locks(activity).getCount() == 1 && "已出租".equals(stat(activity, 0)));
        tapLock(activity, 0);
        Host.waitFor(() -> "云A1***".equals(((TextView) activity.findViewById(R.id.ls_carnumber)).getText().toString()));
    }

    @Test
    public void bookedLockIsRaisedAndLoweredOverBluetooth() throws Exception {
        PokebaoServer.User lessee = bookedBySomeone();
        LockDevice lock = new LockDevice(space.parkingLockId, space.usrpsw);
        Activity activity = open(lessee);
        Host.waitFor(() -> locks(activity).getCount() == 1 && "已预订".equals(stat(activity, 0)));
        tapLock(activity, 0);
        Host.settle(100);
        lock.advertise();
        Host.settle(100);

        activity.findViewById(R.id.lc_openlock).performClick(); // before the lock has told its state
        Host.waitFor(() -> activity.findViewById(R.id.lc_openlock).isSelected());
        activity.findViewById(R.id.lc_closelock).performClick();
        Host.waitFor(() -> lock.raised);
        Host.waitFor(() -> activity.findViewById(R.id.lc_closelock).isSelected());
        activity.findViewById(R.id.lc_openlock).performClick();
        Host.waitFor(() -> !lock.raised);
        Host.waitFor(() -> activity.findViewById(R.id.lc_openlock).isSelected());

        // a status notified in two bytes
        activity.sendBroadcast(new Intent("com.example.ti.ble.common.ACTION_DATA_NOTIFY")
                .putExtra("com.example.ti.ble.common.EXTRA_UUID", "0000fff4-0000-1000-8000-00805f9b34fb")
                .putExtra("com.example.ti.ble.common.EXTRA_DATA", new byte[] {0x01, 0x05}));
        Host.waitFor(() -> activity.findViewById(R.id.lc_closelock).isSelected());
    }
}
