package com.dalretec.miaodou.sdk.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	public static final String myPattern = "yyyyMMddHHmmss";
	public static final String datePattern2 = "yyyy-MM-dd HH:mm:ss";

	public static String getDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static String getFormatTimeString(long millis, String pattern) {
		return getDate(new Date(millis), pattern);
	}
}
