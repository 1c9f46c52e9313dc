package com.dalretec.miaodou.sdk.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

	public static String md5_encrypt(String str) {
		try {
			return AppUtil.bytes2HexString(MessageDigest.getInstance("MD5").digest(str.getBytes())).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
