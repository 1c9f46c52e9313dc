package com.dalretec.miaodou.sdk.common.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密, 数据已按16字节对齐
 */
public class AesCrypto {

	public static byte[] encrypt(String key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
		return cipher.doFinal(data);
	}

	public static String toHex(String str) {
		return AppUtil.bytes2HexString(str.getBytes());
	}
}
