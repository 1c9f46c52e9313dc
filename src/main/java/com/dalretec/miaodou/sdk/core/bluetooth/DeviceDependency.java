package com.dalretec.miaodou.sdk.core.bluetooth;

import android.os.Build;

/**
 * 机型相关的蓝牙连接方式
 */
public class DeviceDependency {

	/**
	 * 部分4.0/4.1机型需要使用固定的RFCOMM通道
	 */
	public static boolean shouldUseFixChannel() {
		String release = Build.VERSION.RELEASE;
		String manufacturer = String.valueOf(Build.MANUFACTURER).toLowerCase();
		if (release.startsWith("4.0.")) {
			return manufacturer.equals("samsung") || manufacturer.equals("htc") || manufacturer.equals("sony");
		}
		return release.startsWith("4.1.") && manufacturer.equals("samsung");
	}

	/**
	 * 部分机型只能使用安全连接
	 */
	public static boolean shouldUseSecure() {
		return ("2013022".equals(Build.MODEL) && "4.2.1".equals(Build.VERSION.RELEASE))
				|| "Lenovo A820".equals(Build.MODEL);
	}
}
