package com.dalretec.miaodou.sdk.core.model;

/**
 * 开门记录(旧版数据库)
 */
public class MDRecord {

	public String userId;
	public String macAddress;
	public String serverId;
	public String name;
	public String openTime;
	public String systemTime;
	public String appKey;
	public String appPackage;
	public String community;
}
