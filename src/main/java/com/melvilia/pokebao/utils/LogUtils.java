package com.melvilia.pokebao.utils;

import android.util.Log;

public class LogUtils {

    // sensitive values (tokens, keys) are only logged when this is on
    public static boolean DEBUG = false;

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void ds(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, String.valueOf(msg));
    }
}
