/*
 * Holds fixed app-wide settings as static members: a key string, a constant flag, a constant
 * search radius, and a runtime check of whether the installed app is debuggable.
 */
package com.melvilia.pokebao.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;

public class Configure {
    public static final String BUGLY_KEY = "YOUR_BUGLY_APP_ID";

    // fake parksnumber
    public static boolean createFakeParksNumber(){
        return true;
    }

    // the radius for sp search
    public static int getSearchRadius(){
        return 500;
    }

    // whether the apk is debuggable
    public static boolean isApkDebugable(Context context) {
        try {
            ApplicationInfo info= context.getApplicationInfo();
            // Masks FLAG_DEBUGGABLE out of the manifest flags of the running app, so the answer
            // follows the build rather than a setting; any exception falls through to false.
            return (info.flags&ApplicationInfo.FLAG_DEBUGGABLE)!=0;
        } catch (Exception e) {

        }
        return false;
    }
}
