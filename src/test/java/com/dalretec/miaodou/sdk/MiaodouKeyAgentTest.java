package com.dalretec.miaodou.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stubs.host.DoorDevice;
import stubs.host.Host;
import stubs.host.PokebaoServer;

@RunWith(RobolectricTestRunner.class)
public class MiaodouKeyAgentTest {

    private final PokebaoServer server = PokebaoServer.start();
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private final DoorDevice door = DoorDevice.install("gate");
    private final String today = new SimpleDateFormat("yyyyMMdd").format(new Date());

    private final MDActionListener listener = new MDActionListener() {
        @Override
        public void onComplete(int action, MDVirtualKey key) {
            events.add("complete " + action);
        }

        @Override
        public void onError(int action, int errorCode) {
            events.add("error " + action + " " + errorCode);
        }

        @Override
        public void scaningDevices() {
        }

        @Override
        public void findAvaliableKey(MDVirtualKey key) {
        }
    };

    /** The SDK as the app starts it, with or without the licensed app key in the manifest. */
    private void start(boolean withAppKey) {
        if (withAppKey) {
            PackageInfo info = shadowOf(context.getPackageManager())
                    .getInternalMutablePackageInfo(context.getPackageName());
            info.applicationInfo.metaData = new Bundle();
            info.applicationInfo.metaData.putString("MIAODOU_APP_KEY", "test-app-key");
        }
        Host.phone();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MiaodouKeyAgent.init(activity);
        MiaodouKeyAgent.registerBluetooth(activity);
        MiaodouKeyAgent.setMDActionListener(listener);
    }

    @After
    public void stop() {
        // the SDK's single open-door queue must be free for the next test
        Host.settle(300);
        MiaodouKeyAgent.unregisterMiaodouAgent();
    }

    private String open(String key) {
        MiaodouKeyAgent.openDoor(context, "13900000021", "LOCK-A", "Pokebao", key);
        Host.waitFor(() -> !events.isEmpty());
        return events.get(0);
    }

    @Test
    public void wrongPasswordIsRefusedByTheDoor() {
        start(true);
        assertEquals("error 1008 0", open(door.key("K0000003", today, "00000000")));
        assertEquals("1", door.answers.toString());
    }

    @Test
    public void withoutAppKeyNothingOpens() {
        start(false);
        assertEquals("error 1008 -1000", open(door.key("K0000004", today)));
    }

    @Test
    public void bluetoothOffIsReported() {
        start(true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("error 1008 -2002", open(door.key("K0000005", today)));
    }

    @Test
    public void doorOutOfRangeIsReported() {
        start(true);
        DoorDevice absent = DoorDevice.install("absent");
        String key = absent.key("K0000006", today).replace(absent.mac, "0011223344AA");
        assertEquals("error 1008 -2004", open(key));
    }

    @Test
    public void recordMadeOfflineIsSentByTheNextInit() {
        start(true);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        int logs = server.doorLogs.size();
        assertEquals("complete 1008", open(door.key("K0000007", today)));
        Host.settle(300);
        assertEquals(logs, server.doorLogs.size());

        shadowOf(cm).setActiveNetworkInfo(online);
        MiaodouKeyAgent.init(context);
        Host.waitFor(() -> server.doorLogs.size() > logs);
        assertTrue(server.doorLogs.get(logs).optString("mac").equals(door.mac));
        assertEquals(today, server.doorLogs.get(logs).optString("lock_validity"));
    }

    @Test
    public void shortBleFrameIsTakenIn() {
        start(true);
        context.sendBroadcast(new Intent("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")
                .putExtra("com.nordicsemi.nrfUART.EXTRA_DATA", new byte[20]));
        Host.settle(100);
        assertTrue(events.isEmpty());
    }
}
