package com.melvilia.pokebao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.search.core.PoiInfo;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.lbs.PokeFragment;
import com.melvilia.pokebao.navigate.NavigateActivity;
import com.melvilia.pokebao.pay.ChargeCenter;
import com.melvilia.pokebao.pay.OrderListActivity;
import com.melvilia.pokebao.quicklogin.QuickLoginActivity;
import com.melvilia.pokebao.quicklogin.UpdateCarNumber;
import com.melvilia.pokebao.searchparks.CheckParksActivity;
import com.melvilia.pokebao.searchparks.SearchInfoBase;
import com.melvilia.pokebao.searchparks.SearchSPNearbyActivity;
import com.melvilia.pokebao.utils.DefaultSharePreference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final PokebaoServer server = PokebaoServer.start();
    private final DefaultSharePreference prefs = DefaultSharePreference.getInstance(RuntimeEnvironment.getApplication());
    private PokebaoServer.User user;

    @Before
    public void registeredUser() {
        Locale.setDefault(Locale.GERMANY); // a phone whose numbers take a decimal comma
        Host.phone();
        user = server.newUser("云A00091", 88.5);
        prefs.updateUserInfo(user.mobile, user.token);
        prefs.updateCarInfo(user.carNumber);
        prefs.setParkType(true);
    }

    @After
    public void defaultLocale() {
        Locale.setDefault(Locale.US);
    }

    /** The app as its launcher starts it, followed to the screen it settles on. */
    private Activity start() {
        Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        return Host.currentActivity(welcome);
    }

    /** The map once the location stand-in has given the first fix. */
    private MainActivity map() {
        MainActivity main = (MainActivity) start();
        Host.waitFor(() -> !Double.isNaN(main.getController().getLatLng()[0]));
        Host.settle(100);
        return main;
    }

    private static BaiduMap baiduMap(Activity main) {
        return ((PokeFragment) main.getFragmentManager().findFragmentByTag("poke")).getMapView().getMap();
    }

    private static View popup() {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return window != null && window.isShowing() ? window.getContentView() : null;
    }

    private static Marker markerAt(BaiduMap map, double latitude, double longitude) {
        for (Overlay overlay : map.getOverlays()) {
            Marker marker = (Marker) overlay;
            if (Math.abs(marker.getPosition().latitude - latitude) < 1e-6
                    && Math.abs(marker.getPosition().longitude - longitude) < 1e-6) {
                return marker;
            }
        }
        return null;
    }

    private static Intent next(Activity activity) {
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String target(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    @Test
    public void newUserLogsInSavesAPlateAndReachesTheMap() {
        prefs.resetUserInfos();
        Activity welcome = Robolectric.buildActivity(Welcome.class).setup().get();
        welcome.findViewById(R.id.register_phone).performClick();
        Intent login = shadowOf(welcome).getNextStartedActivityForResult().intent;
        Activity quickLogin = Robolectric.buildActivity(QuickLoginActivity.class, login).setup().get();
        ((EditText) quickLogin.findViewById(R.id.quicklogin_phone)).setText("13600000091");
        quickLogin.findViewById(R.id.quicklogin_getsms_button).performClick();
        Host.waitFor(() -> server.smsCode("13600000091") != null);
        ((EditText) quickLogin.findViewById(R.id.quicklogin_smskey)).setText(server.smsCode("13600000091"));
        quickLogin.findViewById(R.id.quicklogin_login).performClick();

        Intent plate = next(quickLogin);
        Activity car = Robolectric.buildActivity(UpdateCarNumber.class, plate).setup().get();
        ((EditText) car.findViewById(R.id.update_car_info)).setText("云A66666");
        car.findViewById(R.id.update_carinfo_enter).performClick();
        Host.waitFor(car::isFinishing);
        // UpdateCarNumber was started with FLAG_ACTIVITY_FORWARD_RESULT: its result reaches Welcome
        shadowOf(welcome).receiveResult(login, shadowOf(car).getResultCode(), null);
        assertEquals(MainActivity.class.getName(), target(next(welcome)));
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void badTokenLogsTheUserOut() {
        prefs.updateUserInfo(user.mobile, "no-longer-valid");
        MainActivity main = (MainActivity) start();
        main.findViewById(R.id.user_center).performClick();
        assertEquals(Welcome.class.getName(), target(next(main)));
        assertEquals(main.getString(R.string.illegal_user), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getCarInfo());
    }

    @Test
    public void locationCentresTheMapAndSetsTheCity() {
        MainActivity main = map();
        assertEquals("昆明市", main.getController().getCity());
        assertEquals(25.0486, baiduMap(main).getMapStatus().target.latitude, 1e-9);
        assertEquals(102.7082, baiduMap(main).getMapStatus().target.longitude, 1e-9);
    }

    @Test
    public void recreatedWithTheSearchOpenKeepsOneMap() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().getActionBar().getCustomView().findViewById(R.id.search_box_collapsed).performClick();
        controller.get().getFragmentManager().executePendingTransactions();
        int maps = 0;
        for (Fragment fragment : controller.recreate().get().getFragmentManager().getFragments()) {
            maps += fragment instanceof PokeFragment ? 1 : 0;
        }
        assertEquals(1, maps);
    }

    @Test
    public void pokeFindsTheNearbyLotsGetsAKeyAndNavigates() {
        MainActivity main = map();
        main.findViewById(R.id.floating_action_button).performClick();
        Host.waitFor(() -> popup() != null);
        assertEquals(main.getString(R.string.find_result) + "4 个最优停车场",
                ((TextView) popup().findViewById(R.id.pop_nearby_parks)).getText().toString());
        assertEquals(View.VISIBLE, popup().findViewById(R.id.pop_get_key).getVisibility());

        PokebaoServer.Lot lot = server.lots.get(0);
        BaiduMap map = baiduMap(main);
        map.clickMarker(markerAt(map, lot.latitude, lot.longitude));
        assertEquals("翠湖停车场 (五华区翠湖南路12号)",
                ((TextView) popup().findViewById(R.id.pop_best_name)).getText().toString());
        popup().findViewById(R.id.pop_get_key).performClick();
        Intent smartControl = next(main);
        assertEquals("com.melvilia.pokebao.smartcontroll.opendoor", smartControl.getAction());
        assertEquals(lot.entrance.ssid, smartControl.getStringExtra("enterlockid"));

        map.clickMarker(markerAt(map, lot.latitude, lot.longitude));
        popup().findViewById(R.id.pop_do_navigate).performClick();
        Intent navigate = next(main);
        assertEquals(NavigateActivity.ACTION_START_NAVIGATE, navigate.getAction());
        assertEquals("翠湖停车场", navigate.getStringExtra(NavigateActivity.EXTRA_TARGET_TITLE));
    }

    @Test
    public void lotMarkersStillAnswerAfterASearchLandsOnTheMap() {
        MainActivity main = map();
        main.getActionBar().getCustomView().findViewById(R.id.search_box_collapsed).performClick();
        main.getFragmentManager().executePendingTransactions();
        search(main, "火车站");
        main.onBackPressed(); // the search's answer lands on the map
        BaiduMap map = baiduMap(main);
        Host.waitFor(() -> markerAt(map, 25.0180, 102.7220) != null);
        main.findViewById(R.id.floating_action_button).performClick();
        PokebaoServer.Lot lot = server.lots.get(1);
        Host.waitFor(() -> markerAt(map, lot.latitude, lot.longitude) != null);
        map.clickMarker(markerAt(map, lot.latitude, lot.longitude));
        assertEquals("五一路停车场 (五华区五一路102号)",
                ((TextView) popup().findViewById(R.id.pop_best_name)).getText().toString());
    }

    @Test
    public void getKeyWithTooLittleBalanceSaysSo() {
        user.balance = 1;
        MainActivity main = map();
        main.findViewById(R.id.floating_action_button).performClick();
        Host.waitFor(() -> popup() != null);
        popup().findViewById(R.id.pop_get_key).performClick();
        Host.waitFor(() -> main.getString(R.string.fee_not_enough).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void specificParkingFindsSharedSpacesAndOpensThem() {
        PokebaoServer.Space space = server.addSpace(server.newUser("云A00092", 0),
                server.place("五华区文化巷" + user.id + "号", 25.0470, 102.7060), "LOCK-M" + user.id, "D1", "1", "2");
        space.listed = true;
        space.mandateBegin = System.currentTimeMillis();
        space.mandateLength = 3600000L * 5;
        space.mandatePrice = 3;
        MainActivity main = map();
        main.findViewById(R.id.specific_type).performClick();
        main.findViewById(R.id.floating_action_button).performClick();
        BaiduMap map = baiduMap(main);
        Host.waitFor(() -> markerAt(map, 25.0470, 102.7060) != null);
        map.clickMarker(markerAt(map, 25.0470, 102.7060));
        Intent spaces = next(main);
        assertEquals(SearchSPNearbyActivity.class.getName(), target(spaces));
        assertEquals(space.place.id, spaces.getLongExtra(SearchSPNearbyActivity.EXTRA_ADDRESSID, -1));
    }

    @Test
    public void searchingAPlaceSuggestsListsKeepsHistoryAndShowsItOnTheMap() {
        MainActivity main = map();
        main.getActionBar().getCustomView().findViewById(R.id.search_box_collapsed).performClick();
        main.getFragmentManager().executePendingTransactions();
        EditText search = main.getController().getSearchView();
        search.setText("翠湖");
        ListView suggestions = main.findViewById(R.id.pois_history_list);
        Host.waitFor(() -> suggestions.getAdapter().getCount() >= 2);

        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ListView results = main.findViewById(R.id.pois_list);
        Host.waitFor(() -> results.getAdapter().getCount() == 4);
        assertEquals("翠湖", prefs.loadSearchHistoryData().get(0));

        results.performItemClick(results.getAdapter().getView(0, null, results), 0, 0);
        View statusBar = main.findViewById(R.id.floating_status_info);
        Host.waitFor(statusBar::isShown);
        assertEquals("翠湖停车场", ((TextView) main.findViewById(R.id.status_info_title)).getText().toString());

        main.findViewById(R.id.search_poke).performClick();
        Intent checkParks = next(main);
        Activity lots = Robolectric.buildActivity(CheckParksActivity.class, checkParks).setup().recreate().get();
        ListView parks = lots.findViewById(R.id.parks_list);
        Host.waitFor(() -> parks.getAdapter().getCount() >= 2);
        SearchInfoBase park = (SearchInfoBase) parks.getAdapter().getItem(1);
        parks.performItemClick(parks.getAdapter().getView(1, null, parks), 1, 1);
        BaiduMap lotsMap = ((MapView) lots.findViewById(R.id.bmapView)).getMap();
        assertNotNull(markerAt(lotsMap, park.getLatLong().latitude, park.getLatLong().longitude));
        assertEquals(park.getLatLong().latitude, lotsMap.getMapStatus().target.latitude, 1e-9);
    }

    @Test
    public void aFullPageOfLotsKeepsOneLoadMoreFooter() {
        List<PokebaoServer.Lot> added = new ArrayList<>();
        for (int i = server.lots.size(); i < 10; i++) {
            PokebaoServer.Lot lot = new PokebaoServer.Lot();
            lot.name = "停车场" + i;
            lot.latitude = 25.0486;
            lot.longitude = 102.7082;
            added.add(lot);
        }
        server.lots.addAll(added);
        try {
            Activity lots = Robolectric.buildActivity(CheckParksActivity.class, new Intent().putExtra(
                    CheckParksActivity.EXTRA_LATLNG, new double[] {25.0486, 102.7082})).setup().get();
            ListView parks = lots.findViewById(R.id.parks_list);
            Host.waitFor(() -> parks.getCount() > 10);
            assertEquals(1, parks.getFooterViewsCount());
        } finally {
            server.lots.removeAll(added);
        }
    }

    private static void search(MainActivity main, String keyword) {
        main.getController().getSearchView().setText(keyword);
        main.getController().getSearchView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private static boolean allRowsName(ListView list, String keyword) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (!((PoiInfo) list.getAdapter().getItem(i)).name.contains(keyword)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void eachSearchListsOnlyItsOwnRows() {
        MainActivity main = map();
        main.getActionBar().getCustomView().findViewById(R.id.search_box_collapsed).performClick();
        main.getFragmentManager().executePendingTransactions();
        ListView results = main.findViewById(R.id.pois_list);
        search(main, "火车站");
        Host.waitFor(() -> results.getAdapter().getCount() == 2);
        search(main, "云南大学");
        Host.waitFor(() -> allRowsName(results, "云南大学"));
        assertEquals(2, results.getAdapter().getCount());
        search(main, "无此地名");
        Host.waitFor(() -> results.getAdapter().getCount() == 0);
    }

    @Test
    public void historyIsCleared() {
        prefs.updateSearchHistoryData("五一路");
        MainActivity main = map();
        main.getActionBar().getCustomView().findViewById(R.id.search_box_collapsed).performClick();
        Host.waitFor(() -> main.findViewById(R.id.search_suggest_clear) != null);
        main.findViewById(R.id.search_suggest_clear).performClick();
        Host.waitFor(() -> prefs.loadSearchHistoryData().isEmpty());
    }

    @Test
    public void drawerShowsBalanceAndOpensEachScreen() {
        MainActivity main = map();
        main.findViewById(R.id.user_center).performClick();
        TextView balance = main.findViewById(R.id.drawer_charge_balance);
        Host.waitFor(() -> "88.5\uffe5".equals(balance.getText().toString()));
        assertEquals(main.getString(R.string.drawer_order_list_no),
                ((TextView) main.findViewById(R.id.drawer_order_num)).getText().toString());

        int[] items = {R.id.drawer_carinfo, R.id.drawer_charge, R.id.drawer_order_list, R.id.drawer_invite,
                R.id.drawer_rentlock, R.id.drawer_update};
        String[] screens = {"com.melvilia.pokebao.displaycarinfo", ChargeCenter.class.getName(),
                OrderListActivity.class.getName(), "com.melvilia.pokebao.invitefriend.InvitefriendActivity",
                "com.melvilia.pokebao.rentmgr.ParkingManager", "com.melvilia.pokebao.update.CheckUpdate"};
        for (int i = 0; i < items.length; i++) {
            main.findViewById(items[i]).performClick();
            assertEquals(screens[i], target(next(main)));
        }

        main.findViewById(R.id.drawer_feedback).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.feedback_content)).setText("入口太窄");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(main.getString(R.string.sent_feedback)));
        String[] sent = server.feedback.get(server.feedback.size() - 1);
        assertEquals(user.mobile, sent[0]);
        assertEquals("入口太窄", sent[1]);

        main.findViewById(R.id.drawer_logoff).performClick();
        assertEquals(Welcome.class.getName(), target(next(main)));
        assertNull(prefs.getUserInfo());
    }

    @Test
    public void unfinishedOrderIsHintedAndOpened() {
        ContentValues order = new ContentValues();
        order.put("server_id", 1);
        order.put("transStatus", "WAIT_BUYER_PAY");
        RuntimeEnvironment.getApplication().getContentResolver().insert(PokebaoContracts.OrderListInfo.CONTENT_URI, order);
        MainActivity main = (MainActivity) start();
        Host.waitFor(() -> popup() != null && popup().findViewById(R.id.order_hint) != null);
        popup().findViewById(R.id.order_hint).performClick();
        assertEquals(OrderListActivity.class.getName(), target(next(main)));
    }
}
