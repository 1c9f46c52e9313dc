package com.dalretec.miaodou.sdk.common.util;

/**
 * 钥匙字段解密
 */
public class NativeCryptUtil {

	/**
	 * 解密十六进制密文, 按字节与DB key的高低字节交替异或
	 */
	public static String decrypt(int dbKey, String cipher) {
		byte[] plain = new byte[cipher.length() / 2];
		for (int i = 0; i < plain.length; i++) {
			int mask = (i % 2 == 0 ? dbKey >> 8 : dbKey) & 0xFF;
			plain[i] = (byte) (Integer.parseInt(cipher.substring(2 * i, 2 * i + 2), 16) ^ mask);
		}
		return new String(plain);
	}

	public static String toHex(String str) {
		return AesCrypto.toHex(str);
	}
}
