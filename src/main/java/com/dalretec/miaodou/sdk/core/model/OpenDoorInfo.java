package com.dalretec.miaodou.sdk.core.model;

/**
 * 开门记录
 */
public class OpenDoorInfo {

	public String mac;
	public String open_time;
	public String lock_name;
	public String lock_validity;
	public String community;
	public String user_id;
	public String app_key;
	public String app_bname;
	/** 0 成功, 1 失败, 2 过期或其他 */
	public int type;
	public long time_consumed;
	public int error_code;

	public static OpenDoorInfo createOpenDetailRecord(MDVirtualKey key, int type, long timeConsumed, int errorCode) {
		OpenDoorInfo info = new OpenDoorInfo();
		info.open_time = String.valueOf(System.currentTimeMillis() / 1000);
		info.type = type;
		info.time_consumed = timeConsumed;
		info.error_code = errorCode;
		if (key != null) {
			info.mac = key.address;
			info.lock_name = key.name;
			info.lock_validity = key.time;
			info.community = key.community;
			info.user_id = key.userId;
			info.app_key = key.appKey;
			info.app_bname = key.appPackage;
		}
		return info;
	}
}
