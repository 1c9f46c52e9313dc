package com.melvilia.pokebao.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.rentmgr.OrderDetailsFragment;
import com.melvilia.pokebao.smartcontrol.SmartControllActivity;
import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    private final PokebaoServer server = PokebaoServer.start();
    private PokebaoServer.Order paid;
    private PokebaoServer.Order parked;

    @Before
    public void userWithTwoOrders() throws Exception {
        Host.phone();
        PokebaoServer.User user = server.newUser("云A00031", 100);
        DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(user.mobile, user.token);
        paid = server.placeOrder(user, server.lots.get(0));
        server.count(paid, "feeCountStart");
        server.count(paid, "settleOrder");
        parked = server.placeOrder(user, server.lots.get(1));
        server.count(parked, "feeCountStart");
    }

    private Activity openList() {
        return Robolectric.buildActivity(OrderListActivity.class).setup().get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.order_list);
    }

    private static String fee(ListView list, int position) {
        View item = list.getAdapter().getView(position, null, list);
        return ((TextView) item.findViewById(R.id.order_fee)).getText().toString();
    }

    @Test
    public void ordersAreSyncedAndListed() {
        Activity activity = openList();
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 2);
        assertEquals("未支付", fee(list(activity), 0));
        assertEquals("2", fee(list(activity), 1));
    }

    @Test
    public void filterNarrowsTheList() {
        Activity activity = openList();
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 2);
        activity.findViewById(R.id.odrer_filter_container).performClick();
        List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews();
        ListView filters = findList((ViewGroup) windows.get(windows.size() - 1));
        filters.performItemClick(null, 2, 2);
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 1);
        assertEquals("未支付", fee(list(activity), 0));
    }

    private static ListView findList(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof ListView) {
                return (ListView) child;
            }
            if (child instanceof ViewGroup && findList((ViewGroup) child) != null) {
                return findList((ViewGroup) child);
            }
        }
        return null;
    }

    @Test
    public void refreshDropsOrdersTheServerNoLongerHas() {
        Activity activity = openList();
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 2);
        server.orders.remove(paid);
        shadowOf(activity).clickMenuItem(OrderListFragment.REFRESH);
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 1);

        // a refused refresh keeps what the phone has
        DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication()).updateUserInfo(parked.user.mobile, "no-longer-valid");
        shadowOf(activity).clickMenuItem(OrderListFragment.REFRESH);
        Host.settle(500);
        assertEquals(1, list(activity).getAdapter().getCount());
    }

    @Test
    public void unpaidOrderResumesInTheModeItsFeeTimesImply() {
        Activity activity = openList();
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 2);
        list(activity).performItemClick(list(activity).getAdapter().getView(0, null, list(activity)), 0, 0);
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent resume = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.melvilia.pokebao.smartcontroll.opendoor", resume.getAction());
        assertEquals(SmartControllActivity.MODE.TIMING.ordinal(), resume.getIntExtra("extr_mode_state", -1));
        assertEquals(parked.orderId, resume.getStringExtra("orderid"));
    }

    @Test
    public void paidOrderShowsItsDetails() {
        Activity activity = openList();
        Host.waitFor(() -> list(activity).getAdapter().getCount() == 2);
        list(activity).performItemClick(list(activity).getAdapter().getView(1, null, list(activity)), 1, 1);
        activity.getFragmentManager().executePendingTransactions();
        OrderDetailsFragment details = (OrderDetailsFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        assertEquals(paid.lot.address, ((TextView) details.getView().findViewById(R.id.order_address)).getText());
    }

    @Test
    public void withoutNetworkTheListSaysSoInsteadOfSyncing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity activity = openList();
        shadowOf(activity).clickMenuItem(OrderListFragment.REFRESH);
        assertEquals(activity.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
        Host.settle(300);
        assertTrue(list(activity).getAdapter().getCount() == 0);
    }
}
