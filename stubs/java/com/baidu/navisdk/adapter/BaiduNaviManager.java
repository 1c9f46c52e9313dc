/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter), a host program that is not
 * rebuilt: init reports a failed key check, then initSuccess; launchNavigator plans between the two
 * nodes (refusing what cannot be planned); the guidance view shows where the route goes.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class BaiduNaviManager {

    public interface NaviInitListener {
        void onAuthResult(int status, String msg);

        void initStart();

        void initSuccess();

        void initFailed();
    }

    public interface RoutePlanListener {
        void onJumpToNavigator();

        void onRoutePlanFailed();
    }

    private static final BaiduNaviManager INSTANCE = new BaiduNaviManager();
    private static boolean sInited;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private List<BNRoutePlanNode> mRoute;

    public static BaiduNaviManager getInstance() {
        return INSTANCE;
    }

    public static boolean isNaviInited() {
        return sInited;
    }

    public void setNativeLibraryPath(String path) {
    }

    public void init(Activity activity, String sdcardRoot, String appFolderName, NaviInitListener listener,
            BNOuterTTSPlayerCallback ttsCallback) {
        mHandler.post(() -> {
            listener.initStart();
            // the vendor key check always refuses here; guidance goes on without it
            listener.onAuthResult(1, "key check failed");
            sInited = true;
            listener.initSuccess();
        });
    }

    public boolean launchNavigator(Activity activity, List<BNRoutePlanNode> nodes, int preference, boolean isGPSNav,
            RoutePlanListener listener) {
        boolean plannable = nodes != null && nodes.size() >= 2;
        for (int i = 0; plannable && i < nodes.size(); i++) {
            BNRoutePlanNode node = nodes.get(i);
            plannable = Math.abs(node.getLatitude()) <= 90 && Math.abs(node.getLongitude()) <= 180
                    && (node.getLatitude() != 0 || node.getLongitude() != 0)
                    && (i == 0 || node.getLatitude() != nodes.get(i - 1).getLatitude()
                            || node.getLongitude() != nodes.get(i - 1).getLongitude());
        }
        if (plannable) {
            mRoute = nodes;
            mHandler.post(listener::onJumpToNavigator);
        } else {
            mHandler.post(listener::onRoutePlanFailed);
        }
        return plannable;
    }

    /** The route planned last, from start to destination. */
    List<BNRoutePlanNode> getRoute() {
        return mRoute;
    }
}
