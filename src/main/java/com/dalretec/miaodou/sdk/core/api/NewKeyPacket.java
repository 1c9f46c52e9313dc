/*
 * Builds framed, AES-encrypted command packets and splits or rebuilds them as 20-byte Bluetooth
 * frames. Each request builder stores a type, a hex length and an encrypted body in fields, then
 * calls getPacket. getPacket adds an ASCII header with the current minute and a fixed trailer, and
 * encrypts the whole frame again when a key is set. Because the builders share fields that
 * getPacket reads, one instance should build one packet at a time.
 */
package com.dalretec.miaodou.sdk.core.api;

import android.annotation.SuppressLint;

import com.dalretec.miaodou.sdk.common.util.AesCrypto;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;

import java.sql.Date;
import java.text.SimpleDateFormat;

/**
 * 指令集合
 */
@SuppressLint("SimpleDateFormat")
public class NewKeyPacket {

	/**
	 * Markers are written and matched as ASCII text. The BLUETOOTH_4 pair wraps each 16-byte
	 * fragment and the BLUETOOTH_2 pair wraps a whole packet.
	 */
	public static final String PACKET_HEAD_BLUETOOTH_2 = "A8D3";
	public static final String PACKET_HEAD_BLUETOOTH_4 = "DA";
	public static final String PACKET_TAIL_BLUETOOTH_2 = "95B4";
	public static final String PACKET_TAIL_BLUETOOTH_4 = "FF";
	public static final String TYPE_BIND_RESPONSE = "19";
	public static final String TYPE_OPEN_RESPONSE = "1C";
	public static final String TYPE_QUERY_RESPONSE = "1D";
	public static final String TYPE_DISC_RESPONSE = "1E";
	public static final String TYPE_ADDTIME_RESPONSE = "1F";

	/**
	 * Source of ASCII '0' padding. Callers take at most 20 characters from it.
	 */
	private static final String zero = "00000000000000000000000000000000000000000000000000000000";
	private static final String TYPE_BIND_REQ = "09";
	private static final String TYPE_BIND_MUTIL = "20";
	private static final String TYPE_BIND_ADDTIME = "0F";
	private static final String TYPE_OPEN_REQ = "0C";
	private static final String TYPE_QUERY_REQ = "0D";
	private static final String TYPE_DISC_REQ = "0E";

	/*绑定回复内容*/
	public static final int STATUS_BIND_WIFI_SUCCESS = 0;// wifi下绑定百块钱成功
	public static final int STATUS_BIND_FAIL = 1;// 绑定失败
	public static final int STATUS_BIND_RECIEVED = 2;// 收到绑定请求
	public static final int STATUS_BIND_WIFI_MUTIL = 3;// wifi绑定多个百块钱
	public static final int STATUS_BIND_BLUETOOTH_SUCCESS = 4;// 蓝牙绑定
	public static final int STATUS_BIND_BLUETOOTH_MUTIL = 5; // 蓝牙绑定多个百块钱
	public static final int STATUS_BIND_BLUETOOTH_CSR_SUCCESS = 6; // csr方案绑定
	public static final int STATUS_BIND_BLUETOOTH_CSR_MUTIL = 7; // csr方案绑定多个百块钱
	public static final int STATUS_BIND_BLUETOOTH_CJ_SUCCESS = 8; // CJ3000方案绑定成功
	public static final int STATUS_BIND_BLUETOOTH_CJ_MUTIL = 9; // CJ3000方案绑定多个百块钱

	/*开锁回复内容*/
	public static final int STATUS_OPEN_SUCCESS = 0;// 开锁成功
	public static final int STATUS_OPEN_FAIL = 1;// 开锁失败
	public static final int STATUS_OPEN_LOCKED = 2;// 锁死
	public static final int STATUS_OPEN_NO_BINDED = 3;// 百宝箱未被绑定
	public static final int STATUS_OPEN_PWD_MISMATCH = 4;// 密码不匹配
	public static final int STATUS_OPEN_NO_USER = 5;// 用户不存在

	/*状态更新回复内容*/
	public static final int STATUS_STATUS_NO_EXCEPTION = 0;// 正常关闭，无异常
	public static final int STATUS_STATUS_FAIL = 1;
	public static final int STATUS_STATUS_LOCKED = 2;
	public static final int STATUS_STATUS_NO_BINDED = 3;
	public static final int STATUS_STATUS_PWD_MISMATCH = 4;
	public static final int STATUS_STATUS_NO_USER = 5;

	/*增加天数回复内容*/
	public static final int STAUS_ADDTIME_ERROR = 0;// 不是你绑定的百宝箱，无权操作

	//服务器没连上
	public static final int STATUS_NO_SERVER_CONNECT = 14;
	//包解析出错
	public static final int STATUS_TCP_PARSE_ERROR = 15;
	//服务器异常
	public static final int STATUS_SERVER_ABNORMAL = 13;

	private String headStr;
	private String versionStr;
	private String idStr;
	private String typeStr;
	private String timeStr;
	private String defaultStr;
	private String lenStr;
	private String unuseStr;
	/**
	 * Holds the already-encrypted body bytes, not text. It is null for packets with no body.
	 */
	private byte[] contentStr;
	private String checkStr;
	private String tailStr;
	private String keyStr;

	private static final String FORMAT_PACKET_TAIL = "76B7";
	private static final String FORMAT_PACKET_HEAD = "B8C1";

	/**
	 * A null aesKey makes getPacket skip encrypting the whole frame.
	 */
	public NewKeyPacket(String id, String aesKey) {
		headStr = FORMAT_PACKET_HEAD;
		versionStr = "22";
		defaultStr = "000000";
		unuseStr = "00000000";
		tailStr = FORMAT_PACKET_TAIL;
		this.idStr = id;
		this.keyStr = aesKey;
	}

	public byte[] getBindPacket(String userid, String phoneNumber,
			String nickName, String encKey) {
		this.typeStr = TYPE_BIND_REQ;

		// The body key is the current month, day, hour and minute passed through AesCrypto.toHex,
		// so it changes every minute.
		String dateZero = new SimpleDateFormat("MMddHHmm")
				.format(new Date(System.currentTimeMillis()));

		// Lowercase hex with no leading zero. For example, 8 + 11 + 16 characters plus a 6-byte
		// nickname widened to 20 gives 55, written as "37".
		this.lenStr = Integer.toHexString((userid + phoneNumber + encKey).length() + Math.max(20, nickName.getBytes().length));

        byte[] packetRes;
		try {
			String contentStr = userid + phoneNumber;

			// Nicknames shorter than 20 bytes are filled with '0' up to 20 bytes, which matches
			// the Math.max above.
			if (nickName.getBytes().length >= 20) {
				contentStr = contentStr + nickName;
			} else {
				contentStr = contentStr
						+ nickName
								+ zero.substring(0, 20 - nickName.getBytes().length);
			}
			contentStr += encKey;

			// On any exception the trace is printed and the method returns null.
			contentStr = getContent(contentStr);
			this.contentStr = AesCrypto.encrypt(AesCrypto.toHex(dateZero),
					contentStr.getBytes());
			packetRes = this.getPacket(contentStr);

		} catch (Exception e) {
			e.printStackTrace();
            packetRes = null;
		}

		return packetRes;
	}

	public byte[] getAddTimePacket(String userid, String phoneNumber,
			String serverid) {
		this.typeStr = TYPE_BIND_ADDTIME;

		String dateZero = new SimpleDateFormat("MMddHHmm")
				.format(new Date(System.currentTimeMillis()));

		// This counts characters before padding, so 29 characters give "1d" while the encrypted
		// body covers 32 bytes.
		this.lenStr = Integer.toHexString((userid + phoneNumber + serverid).length());
        byte[] packetRes;

		try {
			String contentStr = getContent(userid + phoneNumber + serverid);

			this.contentStr = AesCrypto.encrypt(AesCrypto.toHex(dateZero),
					contentStr.getBytes());
			packetRes = this.getPacket(contentStr);

		} catch (Exception e) {
			e.printStackTrace();
            packetRes = null;
		}

		return packetRes;
	}

	public byte[] getOpenPacket(String phoneNumber, String userid,
			String serverid, String direction) {

		this.typeStr = TYPE_OPEN_REQ;
		// This key is the raw time string with direction appended and is not passed through toHex.
		String desKey = new SimpleDateFormat("MMddHHmm")
				.format(new Date(System.currentTimeMillis())) + direction;

		this.lenStr = Integer.toHexString((phoneNumber + userid + serverid).length());

        byte[] packetRes;
		try {
			String data = getContent(phoneNumber + userid + serverid);

			this.contentStr = AesCrypto.encrypt(desKey, data.getBytes());
			packetRes = getPacket(data);

		} catch (Exception e) {
			e.printStackTrace();
            packetRes = null;
		}
		return packetRes;
	}

	public byte[] getBindStatusPacket(int status) {

		this.typeStr = TYPE_BIND_MUTIL;

		String dateZero = new SimpleDateFormat("MMddHHmm")
				.format(new Date(System.currentTimeMillis()));

		// The status is sent as decimal text padded to 16 bytes.
		this.lenStr = "01";

        byte[] packetRes;
        try {
            String contentStr = getContent(status + "");
            this.contentStr = AesCrypto.encrypt(AesCrypto.toHex(dateZero),
                    contentStr.getBytes());
            packetRes = this.getPacket(contentStr);

        } catch (Exception e) {
            e.printStackTrace();
            packetRes = null;
        }
		return packetRes;
	}

	public byte[] getQueryPacket() {

		this.typeStr = TYPE_QUERY_REQ;

		this.lenStr = "00";

		// The query and disconnect requests have no body, so the null field makes getPacket leave
		// out the payload.
		this.contentStr = null;

		return getPacket("");

	}

	public byte[] getDiscPacket() {

		this.typeStr = TYPE_DISC_REQ;

		this.lenStr = "00";

		this.contentStr = null;

		return getPacket("");

	}

	public byte[] getPacket(String contentStr) {

		this.timeStr = new SimpleDateFormat("yyyyMMddHHmm")
				.format(new Date(System.currentTimeMillis()));

		String packetTmp = this.versionStr + this.idStr + this.typeStr
				+ this.timeStr + this.defaultStr + this.lenStr + contentStr
				+ this.unuseStr;

		this.checkStr = "0000";

        byte[] packetBytes;
		// The frame is the ASCII header, then the encrypted body if there is one, then the
		// reserved field, a fixed "0000" check and the tail.
		if (this.contentStr == null) {
			packetBytes = MDNativeKeyUtil.byteArraysCat((this.headStr + this.versionStr
							+ this.idStr + this.typeStr + this.timeStr
							+ this.defaultStr + this.lenStr).getBytes(),
					(this.unuseStr + this.checkStr + this.tailStr).getBytes());
		} else {
			packetBytes = MDNativeKeyUtil.byteArraysCat((this.headStr + this.versionStr
							+ this.idStr + this.typeStr + this.timeStr
							+ this.defaultStr + this.lenStr).getBytes(),
					this.contentStr,
					(this.unuseStr + this.checkStr + this.tailStr).getBytes());
		}

		// If this throws, the unencrypted frame is returned.
		if (this.keyStr != null) {
			try {
				packetBytes = AesCrypto.encrypt(this.keyStr, packetBytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return packetBytes;
	}

	public static byte[] createPerPacket(byte[] packets, int num) {
        byte[] resBytes = null;
		// alltime is the index of the last whole 16-byte block. For example, 48 bytes give 2, so
		// num 0 to 2 return a frame and a higher num returns null.
		int alltime = packets.length / 16 - 1;
		if (num > alltime) {
			resBytes = null;
		} else {

			// The last block ends with "FF". Earlier blocks end with their two-digit hex index,
			// for example 10 gives "0a".
			if (num == alltime) {
				byte[] data = MDNativeKeyUtil.subBytes(packets, num * 16, 16);
				resBytes = MDNativeKeyUtil.byteArraysCat(PACKET_HEAD_BLUETOOTH_4.getBytes(),
						data, PACKET_TAIL_BLUETOOTH_4.getBytes());
			} else {
				byte[] data = MDNativeKeyUtil.subBytes(packets, num * 16, 16);
				String current = Integer.toHexString(num);
				if (current.length() <= 1)
					current = "0" + current;
				resBytes = MDNativeKeyUtil.byteArraysCat(PACKET_HEAD_BLUETOOTH_4.getBytes(),
						data, current.getBytes());
			}
		}
		return resBytes;
	}

	public static byte[] createPacket(byte[] packets) {
		return MDNativeKeyUtil.byteArraysCat(PACKET_HEAD_BLUETOOTH_2.getBytes(), packets,
				PACKET_TAIL_BLUETOOTH_2.getBytes());
	}

	/**
	 * Returns bytes 2 to 17. It returns null if the frame is empty, does not start with "DA", or
	 * is shorter than 20 bytes.
	 */
	public static byte[] parsePacketContent(byte[] perpacket) {
        byte[] resBytes = null;
		String packetStr = new String(perpacket);
		if (AppUtil.isNotEmpty(packetStr)) {
			if (packetStr.startsWith(PACKET_HEAD_BLUETOOTH_4)) {
				if (perpacket.length >= 20) {
					resBytes = MDNativeKeyUtil.subBytes(perpacket, 2, 16);
				}

			}
		}
		return resBytes;
	}

	/**
	 * Returns -1 for rejected frames. The final "FF" reads as 255, and non-hex text makes parseInt
	 * throw.
	 */
	public static int parsePacketNumber(byte[] perpacket) {
		String packetStr = new String(perpacket);
		int num = -1;
		if (AppUtil.isNotEmpty(packetStr)) {
			if (packetStr.startsWith(PACKET_HEAD_BLUETOOTH_4)) {
				if (perpacket.length >= 20) {
					byte[] data = MDNativeKeyUtil.subBytes(perpacket, 18, 2);
					packetStr = new String(data);
					num = Integer.parseInt(packetStr, 16);
				}
			}
		}
		return num;
	}

	/**
	 * Gives the same two characters without checking the length, so a caller can tell the "FF"
	 * frame apart.
	 */
	public static String parsePacketNumberTail(byte[] perpacket) {
		String resStr = null;
		String packetStr = new String(perpacket);
		if (AppUtil.isNotEmpty(packetStr)) {
			if (packetStr.startsWith(PACKET_HEAD_BLUETOOTH_4)) {
				byte[] data = MDNativeKeyUtil.subBytes(perpacket, 18, 2);
				resStr = new String(data);
			}
		}
		return resStr;
	}

	/**
	 * The first frame starts the buffer. After that, a frame is added only if its index is num +
	 * 1; for example, num 0 accepts "01" and returns null for "02".
	 */
	public static byte[] appendPacket(byte[] resultStr, byte[] packet, int num) {
        byte[] resBytes = parsePacketContent(packet);
		if (resultStr != null) {
			int tempnum = parsePacketNumber(packet);
			if (tempnum - num == 1) {
				resBytes = MDNativeKeyUtil.byteArraysCat(resultStr, resBytes);
			} else {
				resBytes = null;
			}
		}
		return resBytes;
	}

	/**
	 * A null packet returns the buffer unchanged. A rejected frame returns null.
	 */
	public static byte[] appendPacket(byte[] resultStr, byte[] packet) {
        byte[] resBytes = resultStr;
		if (packet != null) {
            resBytes = parsePacketContent(packet);
			if (resBytes != null) {
				if (resultStr == null) {
					resultStr = resBytes;
				} else {
					resultStr = MDNativeKeyUtil.byteArraysCat(resultStr, resBytes);
				}
                resBytes = resultStr;
			}
		}
		return resBytes;
	}

	/**
	 * Pads with '0' to the next multiple of 16 bytes. For example, 35 bytes give packLen 48, so 13
	 * zeros are added; 32 or 0 bytes stay as they are.
	 */
	private String getContent(String contentStr) {
		int num = contentStr.getBytes().length % 16;
		int packLen;
		if (num != 0)
			packLen = ((contentStr.getBytes().length / 16) + 1) * 16;
		else
			packLen = contentStr.getBytes().length;
		contentStr += zero.substring(0,
				packLen - contentStr.getBytes().length);
		return contentStr;
	}

}
