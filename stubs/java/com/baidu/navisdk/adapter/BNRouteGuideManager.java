/*
 * Stand-in for the Baidu navigation SDK (com.baidu.navisdk.adapter), a host program that is not
 * rebuilt: init reports a failed key check, then initSuccess; launchNavigator plans between the two
 * nodes (refusing what cannot be planned); the guidance view shows where the route goes.
 */
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import java.util.List;

public class BNRouteGuideManager {

    private static final BNRouteGuideManager INSTANCE = new BNRouteGuideManager();

    public static BNRouteGuideManager getInstance() {
        return INSTANCE;
    }

    /** The guidance view for the route planned last: it shows where the route goes. */
    public View onCreate(Activity activity) {
        TextView view = new TextView(activity);
        List<BNRoutePlanNode> route = BaiduNaviManager.getInstance().getRoute();
        if (route != null) {
            view.setText(route.get(route.size() - 1).getName());
        }
        return view;
    }

    /** Ends the guidance session; this stand-in keeps none. */
    public void onDestroy() {
    }
}
