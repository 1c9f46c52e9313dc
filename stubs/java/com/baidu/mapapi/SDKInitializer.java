/*
 * Stand-in for the Baidu map SDK's SDKInitializer. The real one checks the app's Baidu key with
 * Baidu's servers; this vendor key check always refuses: it broadcasts "permission check error".
 */
package com.baidu.mapapi;

import android.content.Context;
import android.content.Intent;

public class SDKInitializer {

    public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "permission check error";

    public static void initialize(Context context) {
        context.sendBroadcast(new Intent(SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR));
    }
}
