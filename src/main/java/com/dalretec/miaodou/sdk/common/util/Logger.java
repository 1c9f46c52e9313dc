package com.dalretec.miaodou.sdk.common.util;

import android.util.Log;

/**
 * 日志工具
 */
public class Logger {

	private static final String LOG_PREFIX = "MD_";
	private static final int MAX_LOG_TAG_LENGTH = 23;

	private static boolean debuggable = true;

	public static String makeLogTag(String str) {
		String tag = LOG_PREFIX + str;
		return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
	}

	public static void setDebuggable(boolean value) {
		debuggable = value;
	}

	public static void LOGD(String tag, String msg) {
		if (debuggable) {
			Log.d(tag, String.valueOf(msg));
		}
	}

	public static void LOGI(String tag, String msg) {
		if (debuggable) {
			Log.i(tag, String.valueOf(msg));
		}
	}

	public static void LOGW(String tag, String msg) {
		if (debuggable) {
			Log.w(tag, String.valueOf(msg));
		}
	}

	public static void LOGE(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
