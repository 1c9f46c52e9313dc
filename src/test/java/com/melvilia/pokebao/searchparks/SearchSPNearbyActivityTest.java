package com.melvilia.pokebao.searchparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.pay.OrderListActivity;
import com.melvilia.pokebao.rentmgr.ParkingManager;
import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.TimeZone;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class SearchSPNearbyActivityTest {

    private final PokebaoServer server = PokebaoServer.start();
    private PokebaoServer.User renter;
    private PokebaoServer.Space space;

    @Before
    public void spaceListedNearAPlace() {
        // the pickers start at the next half hour: a zone where it is now about ten keeps them clear of midnight
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofHours((10 - utcHour + 36) % 24 - 12)));
        Host.phone();
        PokebaoServer.User owner = server.newUser("云A00081", 0);
        space = server.addSpace(owner, server.place("北门街" + owner.id + "号", 25.0520, 102.7100), "LOCK-" + owner.id,
                "C" + owner.id, "1111", "2222");
        space.listed = true;
        space.mandateBegin = System.currentTimeMillis() - 60000;
        space.mandateLength = 8 * 3600000L;
        space.mandatePrice = 4;
        renter = server.newUser("云A00082", 100);
        DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(renter.mobile, renter.token);
    }

    @After
    public void defaultZone() {
        TimeZone.setDefault(null);
    }

    private Activity open() {
        Activity activity = Robolectric.buildActivity(SearchSPNearbyActivity.class, SearchSPNearbyActivity.getIntent(
                RuntimeEnvironment.getApplication(), space.place.address, space.place.id)).setup().get();
        Host.waitFor(() -> ((ListView) activity.findViewById(R.id.splist)).getAdapter() != null);
        return activity;
    }

    private static View item(Activity activity) {
        ListView list = activity.findViewById(R.id.splist);
        return list.getAdapter().getView(0, null, list);
    }

    /** Picks the space, turns a picker of the end-time dialog by the given steps, and confirms. */
    private void chooseEnd(Activity activity, int picker, int steps) {
        ListView list = activity.findViewById(R.id.splist);
        list.performItemClick(item(activity), 0, 0);
        activity.getFragmentManager().executePendingTransactions();
        activity.findViewById(R.id.end_time_container).performClick();
        activity.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker number = dialog.findViewById(picker);
        // as a user's scroll does: the picker tells its listener
        ReflectionHelpers.callInstanceMethod(number, "setValueInternal",
                ClassParameter.from(int.class, number.getValue() + steps), ClassParameter.from(boolean.class, true));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(50);
    }

    private static void reserve(Activity activity) {
        activity.findViewById(R.id.confirm_time_button).performClick();
        activity.findViewById(R.id.rlf_reserve).performClick();
    }

    @Test
    public void bookingIsPaidAndShowsInMyLocksAndOrders() {
        Activity activity = open();
        chooseEnd(activity, R.id.dtp_houre, 2);
        reserve(activity);
        Host.waitFor(() -> activity.getString(R.string.operation_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(renter, space.lessee);
        assertTrue(renter.balance < 100);

        // the renter's own screens sync it: a booked lock and its order
        ListView locks = Robolectric.buildActivity(ParkingManager.class).setup().get().findViewById(R.id.rent_list);
        Host.waitFor(() -> ((HeaderViewListAdapter) locks.getAdapter()).getWrappedAdapter().getCount() == 1);
        View lock = ((HeaderViewListAdapter) locks.getAdapter()).getWrappedAdapter().getView(0, null, locks);
        assertEquals("已预订", ((TextView) lock.findViewById(R.id.carlocks_item_stat)).getText().toString());
        ListView orders = Robolectric.buildActivity(OrderListActivity.class).setup().get().findViewById(R.id.order_list);
        Host.waitFor(() -> orders.getAdapter().getCount() == 1);
    }

    @Test
    public void endBeforeTheBeginningIsRefused() {
        Activity activity = open();
        chooseEnd(activity, R.id.dtp_houre, -2);
        assertEquals(activity.getString(R.string.select_time_error), ShadowToast.getTextOfLatestToast());
        assertNull(space.lessee);
    }

    @Test
    public void balanceTooLowShowsTheServersMessage() {
        renter.balance = 0;
        Activity activity = open();
        chooseEnd(activity, R.id.dtp_houre, 2);
        reserve(activity);
        Host.waitFor(() -> (activity.getString(R.string.operation_failed) + " 余额不足").equals(
                ShadowToast.getTextOfLatestToast()));
        assertNull(space.lessee);
    }
}
