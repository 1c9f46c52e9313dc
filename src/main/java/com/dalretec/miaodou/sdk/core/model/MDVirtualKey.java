package com.dalretec.miaodou.sdk.core.model;

import com.dalretec.miaodou.sdk.common.util.Md5Util;

/**
 * 喵豆虚拟钥匙
 */
public class MDVirtualKey {

	/** 钥匙ID */
	public String id;
	/** 钥匙有效期, yyyyMMdd开头 */
	public String time;
	/** 设备名称, 也是外层AES密钥的种子 */
	public String server_ssid;
	/** 设备序号(32位) */
	public String server_id;
	/** 开门密码(8位) */
	public String dataPassword;
	/** 设备MAC地址, 12位大写十六进制, 无冒号 */
	public String address;
	public String id2;
	public String userId;
	public String name;
	public String community;
	public String appKey;
	public String appPackage;
	/** 0/4: 经典蓝牙, 2: nRF, 3: CSR */
	public int type;
	public boolean openNoPassword;

	/**
	 * 第二ID: 钥匙和用户的摘要, 8位
	 */
	public String getID2() {
		return Md5Util.md5_encrypt(id + userId).substring(0, 8).toUpperCase();
	}
}
