package com.dalretec.miaodou.sdk.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONObject;

/**
 * 通用工具
 */
public class AppUtil {

	public static boolean isNotEmpty(String str) {
		return !TextUtils.isEmpty(str);
	}

	public static boolean isEmpty(String str) {
		return TextUtils.isEmpty(str);
	}

	public static void sleep(long ms) {
		SystemClock.sleep(ms);
	}

	public static String bytes2HexString(byte[] bytes) {
		if (bytes == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(String.format("%02X", b & 0xFF));
		}
		return sb.toString();
	}

	public static boolean isNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static void showShortMessage(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 读取整型字段，不存在时为-1（0表示成功）
	 */
	public static int getJsonIntegerValue(JSONObject json, String key) {
		return json == null ? -1 : json.optInt(key, -1);
	}
}
