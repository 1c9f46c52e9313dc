/*
 * Static helpers for the key protocol. They make a random four-hex-digit value, derive an AES key
 * string through a native call, check whether a key's time field has passed, and join or slice
 * byte arrays. getDBKey wraps a second native call.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.DateUtil;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Date;

/**
 * 钥匙协议以及加解密库
 */
public class MDNativeKeyUtil {

	public static final String zeroString = "0000000000000000000000000000000000000000000000000";
	public static final String TAG = "KeyUtil";

	/*
	 * 生成4位十六进制随机数
	 */
	public static String getFourChars() {
		
		// The random value ranges over 0..65534, so "FFFF" is never produced. %04X pads to four
		// upper-case digits, for example 255 becomes "00FF".
		return String.format("%04X", (int) (Math.random() * 65535));//取4位数随机数
	}

	/**
	 * 获取ssid的AESKey
	 */
	public static String getAESKeyForNew(String ssid) {
		
		// Empty values and values shorter than 8 characters give null instead of calling the
		// native code.
		if(!AppUtil.isNotEmpty(ssid) || ssid.length() < 8) {
			return null;
		}
		byte[] key = getNativeAesKeyForNew(ssid);
		// The native bytes become a String in the default charset, and NativeCryptUtil.toHex then
		// renders that string as hex.
		return NativeCryptUtil.toHex(new String(key));
	}

	/**
	 * 判断钥匙是否过期
	 */
	public static boolean isDelay(MDVirtualKey deadline) {
		
		// The first 8 characters of the current time, formatted with DateUtil.myPattern, are
		// compared as a number with the first 8 characters of deadline.time. The key counts as
		// expired only when the current value is strictly greater, for example 12345679 against
		// 12345678. Non-digit text makes parseLong throw.
		String string1 = DateUtil.getDate(new Date(
				System.currentTimeMillis()), DateUtil.myPattern).
				substring(0, 8);
		String string2 = deadline.time;
		if(deadline.time.length() > 8) {
			string2 = deadline.time.substring(0, 8);
		}
		// An empty time counts as not expired.
		if(!AppUtil.isNotEmpty(deadline.time)) {
			return false;
		} else {
			return Long.parseLong(string1) > Long.parseLong(string2) ? true : false;
		}
	}

	/**
	 * Joins the arrays in order and skips null entries. Example: [1,2], null, [3] gives [1,2,3].
	 * Returns null when no arrays are given.
	 */
	public static byte[] byteArraysCat(byte[]...bs){
		if(bs == null || bs.length <= 0){
			return null;
		}
		byte[] result = null ;
		int length = 0;
		for(byte[] b: bs){
			if(b != null){
				length += b.length;
			}
		}
		result = new byte[length];
		length = 0;
		for(byte[] b: bs){
			if(b != null){
				System.arraycopy(b, 0, result, length, b.length);
				length += b.length;
			}
		}
		return result; 
	}

	/**
	 * When byte1 is null, byte2 itself is returned rather than a new array.
	 */
	public static byte[] add(byte[] byte1, byte[] byte2)	{
		
		if(byte1 != null)	{
			byte[] byte3 = new byte[byte1.length + byte2.length];
			System.arraycopy(byte1, 0, byte3, 0, byte1.length);
			System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
			return byte3;
		}	else	{
			return byte2;
		}
	}

	/**
	 * Any exception, such as a range past the end of src or a negative count, is printed and
	 * turned into a null return.
	 */
	public static byte[] subBytes(byte[] src, int begin, int count)	{
		
		byte[] bs = null;
		try	{
			bs = new byte[count];
			System.arraycopy(src, begin, bs, 0, count);
		}	catch(Exception e)	{
			e.printStackTrace();
			bs = null;
		}
		return bs;
	}
	
	/**
	 * Widens the char returned by the native code to an int.
	 */
	public static int getDBKey(String ssid){
		return getNativeDBKey(ssid);
	}
	private static native byte[] getNativeAesKeyForNew(String ssid);
	private static native char getNativeDBKey(String str);
	
}
