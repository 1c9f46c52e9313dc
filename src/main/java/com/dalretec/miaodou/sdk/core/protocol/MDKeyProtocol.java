/*
 * Builds encrypted request packets for the key device and decodes its replies. Each request method
 * derives an AES key string with MDNativeKeyUtil.getAESKeyForNew, pairs it with a fresh random
 * four-hex-digit value, and has NewKeyPacket produce the bytes. Each parse method passes the raw
 * reply through getData, which runs the native decoder with the ssid, the expected response type
 * and a password, and then reads fixed-width fields from the decoded string. Most parsers treat a
 * leading "0" as success and return null or false otherwise. One shared instance is created lazily
 * by getInstance.
 */
package com.dalretec.miaodou.sdk.core.protocol;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.BlzxException;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.common.util.Md5Util;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.http.SocketClient;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

/**
 * 机身钥匙通信协议封装
 */
public class MDKeyProtocol {

	private static final String TAG = Logger
			.makeLogTag("KeyProtocol");
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MDKeyProtocol instance = null;

	private MDKeyProtocol() {
	}

	public static MDKeyProtocol getInstance(){
		if(instance == null)
			instance = new MDKeyProtocol();
		return instance;
	}

	/**
	 * The AES key comes from server_id. If server_id is empty or shorter than 8 characters,
	 * getAESKeyForNew returns null, and that null is passed on to NewKeyPacket.
	 */
	public byte[] getRequestForBind(String server_id, String name,
			String phone, String address, String community){
		
		String server_ssid = MDNativeKeyUtil.getAESKeyForNew(server_id);
		NewKeyPacket newPacket = new NewKeyPacket(MDNativeKeyUtil.getFourChars(), server_ssid);
		return newPacket.getBindPacket(name, phone, address, community);
	}
	public byte[] getRequestForBindStatus(String server_id, int status){
		
		String server_ssid = MDNativeKeyUtil.getAESKeyForNew(server_id);
		NewKeyPacket newPacket = new NewKeyPacket(MDNativeKeyUtil.getFourChars(), server_ssid);
		return newPacket.getBindStatusPacket(status);
	}

	/**
	 * The AES key is derived from the server_id argument, while the packet itself carries the
	 * key's own server_id, id2 and time.
	 */
	public byte[] getRequestForAddTime(String server_id, MDVirtualKey key){
		
		String server_ssid = MDNativeKeyUtil.getAESKeyForNew(server_id);
		NewKeyPacket newPacket = new NewKeyPacket(MDNativeKeyUtil.getFourChars(), server_ssid);
		return newPacket.getAddTimePacket(key.server_id, key.id2, key.time);
	}
	
	/**
	 * sk is the MD5 of server_id concatenated with id2. Unlike the bind and add-time requests, the
	 * AES key here comes from the key's server_ssid. The same key's dataPassword is later needed
	 * by parseOpen to decode the reply.
	 */
	public byte[] getRequestForOpen(MDVirtualKey key){
		
		Logger.LOGI(TAG, "key.server_id: " + key.server_id + " key.id2: " + key.id2);
		String sk = Md5Util.md5_encrypt(key.server_id + key.id2);
		Logger.LOGI(TAG, "server_ssid: " + key.server_ssid);
		String server_ssid = MDNativeKeyUtil.getAESKeyForNew(key.server_ssid);
		NewKeyPacket newPacket = new NewKeyPacket(MDNativeKeyUtil.getFourChars(), server_ssid);
		return newPacket.getOpenPacket(sk, key.id2, key.time, key.dataPassword);
	}
	
	public byte[] getRequestForAsk(MDVirtualKey key){
		
		String server_ssid = MDNativeKeyUtil.getAESKeyForNew(key.server_ssid);
		NewKeyPacket newPacket = new NewKeyPacket(MDNativeKeyUtil.getFourChars(), server_ssid);
		return newPacket.getQueryPacket();
	}
	public byte[] getRequestForDisConnect(MDVirtualKey key){
		
		String server_ssid = MDNativeKeyUtil.getAESKeyForNew(key.server_ssid);
		NewKeyPacket newPacket = new NewKeyPacket(MDNativeKeyUtil.getFourChars(), server_ssid);
		return newPacket.getDiscPacket();
	}

	
	
	private SocketClient getSocketClient() {
		return new SocketClient("192.168.1.1", 3161);
	}

	/**
	 * Expects a decoded reply laid out as a status character followed by two 8-character fields.
	 * It returns the second field only when the status is "0" and the string has at least 17
	 * characters; otherwise it returns null. Example: "0ABCDEF0120301231" gives "20301231".
	 */
	public String parseAddTime(byte[] dataByte, String server_ssid) {
		
		String dataString = getData(dataByte, server_ssid, NewKeyPacket.TYPE_ADDTIME_RESPONSE, "");
        String result = null;
        if(AppUtil.isNotEmpty(dataString) && dataString.substring(0, 1).equals("0") && dataString.length() >= 17) {
        	result = dataString.substring(9, 17);
        }
		
		return result;
	}
	

	/**
	 * The decoded layout is a 17-character header (status, 8-character id, 8-character time), then
	 * a variable-length ssid text, a 32-character server_id, an 8-character dataPassword and a
	 * 32-character community at the end.
	 */
	private MDVirtualKey parseBind(String dataString, String comment, int responseCode) {
		
		MDVirtualKey key = new MDVirtualKey();
		key.id = dataString.substring(1, 9).toUpperCase();
		key.time = dataString.substring(9, 17);
		
		int eachDataLen = 32;
		int kindDataLen = 8;
		int stringLen = dataString.length();
		// This works out to stringLen - 89, the ssid length left after the 17 header characters
		// and the 72 tail characters. Example: a 100-character string gives an ssid at 17..28,
		// server_id at 28..60, dataPassword at 60..68 and community at 68..100.
		int splitStringPosition = stringLen - 1 - kindDataLen - kindDataLen - eachDataLen - kindDataLen - eachDataLen;
		String server_ssid = dataString.substring(17, 17+splitStringPosition);

        // ssid 格式：前三段为设备 ssid，之后依次为地址、名称
		String[] ssids = server_ssid.split("_");
		if(ssids.length > 3) {
			key.server_ssid = ssids[0] + "_" + ssids[1] + "_" + ssids[2];
			key.address = ssids[3];
			// Twelve X characters mean no address, so the address is stored as empty.
			if(key.address.equals("XXXXXXXXXXXX")) {
				key.address = "";
			}
			if(ssids.length >= 5) {
				key.name = ssids[4];
			}
		} else {
			key.server_ssid = server_ssid;
		}
		
		key.server_id = dataString.substring(17+splitStringPosition, 17+splitStringPosition+eachDataLen);
		key.dataPassword = dataString.substring(17+splitStringPosition+eachDataLen, 17+splitStringPosition+eachDataLen+kindDataLen);
		// Called only after id, time, server_id and dataPassword have been filled in.
		key.id2 = key.getID2();
		key.community = dataString.substring(17+splitStringPosition+eachDataLen+kindDataLen);
		
		// A comment of exactly "1" marks the key as applied for.
		boolean isApply = false;
		if(AppUtil.isNotEmpty(comment) && comment.equals("1")) {
			isApply = true;
		}
		
		// Both bluetooth codes give type 2 if applied for, else 0. Both CSR codes give 3 or 0.
		// Both CJ codes give 4 regardless of isApply. Any other code leaves type at its default.
		if(responseCode == NewKeyPacket.STATUS_BIND_BLUETOOTH_SUCCESS || responseCode == NewKeyPacket.STATUS_BIND_BLUETOOTH_MUTIL) {
			if(isApply) {
				key.type = 2;
			}else {
				key.type = 0;
			}
		}else if(responseCode == NewKeyPacket.STATUS_BIND_BLUETOOTH_CSR_SUCCESS || responseCode == NewKeyPacket.STATUS_BIND_BLUETOOTH_CSR_MUTIL){
			if(isApply) {
				key.type = 3;
			}else {
				key.type = 0;
			}
		}else {
			if(responseCode == NewKeyPacket.STATUS_BIND_BLUETOOTH_CJ_SUCCESS || responseCode == NewKeyPacket.STATUS_BIND_BLUETOOTH_CJ_MUTIL) {
				key.type = 4;
			}
		}

		return key;
	}

	/*
	 * 解析开门结果，返回结果码的第一位
	 */
	public String parseOpen(byte[] dataByte, MDVirtualKey key) {
		// This is the only parser that decodes with the key's dataPassword instead of an empty
		// password. It returns the first character whatever it is, and null only when decoding
		// yields nothing.
		String dataString = getData(dataByte, key.server_ssid, NewKeyPacket.TYPE_OPEN_RESPONSE, key.dataPassword);

		String result = null;
        if(AppUtil.isNotEmpty(dataString)) {
        	result = dataString.substring(0, 1);
        }
        
		return result;
	}
	
	
	/**
	 * When the status is "0", returns the single character at index 1.
	 */
	public String parseAsk(byte[] dataByte, String server_ssid) {
		
		String dataString = getData(dataByte, server_ssid, NewKeyPacket.TYPE_QUERY_RESPONSE, "");
        String result = null;
        if(AppUtil.isNotEmpty(dataString) && dataString.substring(0, 1).equals("0") && dataString.length() >= 2) {
        	result = dataString.substring(1, 2);
        }
        return result;
	}
	
	
	public boolean parseDisconnect(byte[] dataByte, MDVirtualKey key) {
		
		String dataString = getData(dataByte, key.server_ssid, NewKeyPacket.TYPE_DISC_RESPONSE, "");
        boolean result = false;
        if(AppUtil.isNotEmpty(dataString) && dataString.substring(0, 1).equals("0")) {
        	result = true;
        }
        return result;
	}
	

	/**
	 * Fills the given key in place. Unlike parseBind, id is not upper-cased here. Returns null
	 * instead of the key when the status is not "0" or the reply is shorter than 17 characters.
	 */
	public MDVirtualKey parseAddTime(byte[] dataByte, MDVirtualKey key, String server_ssid) {
		
		String dataString = getData(dataByte, server_ssid, NewKeyPacket.TYPE_ADDTIME_RESPONSE, "");
        if(AppUtil.isNotEmpty(dataString) && dataString.substring(0, 1).equals("0") && dataString.length() >= 17) {
        	key.id = dataString.substring(1, 9);
        	key.time = dataString.substring(9, 17);
        }else {
        	key = null;
        }

        return key;
	}

	/*
	 * 查询钥匙是否存在，返回其在钥匙列表中的位置
	 */
	public int getUsefulItem(String server_id, byte[] resultMsg) throws BlzxException {	
		
		// Compares characters 2..33 of the decoded reply with each entry's server_id in
		// MiaodouKeyAgent.keyList. It returns the index of the first match, or -1 for no match, a
		// failed status, a short reply or an empty list.
		String dataString = getData(resultMsg, server_id, NewKeyPacket.TYPE_QUERY_RESPONSE, "");
		int value =  -1;
        if(AppUtil.isNotEmpty(dataString)) {
            for(int i = 0; i < MiaodouKeyAgent.keyList.size(); i++) {
                if(dataString.substring(0, 1).equals("0") && dataString.length() >= 34) {
                    if(MiaodouKeyAgent.keyList.get(i).server_id.equals(dataString.substring(2, 34))) {
                        value = i;
                        break;
                    }
                }
            }
        }
        
        return value;
	}
	
	/*
	 * 查询指定钥匙是否存在
	 */
	public boolean getUsefulItem(MDVirtualKey key, String server_id, byte[] resultMsg) throws BlzxException {
		
		// Succeeds only for a "0" status, at least 34 characters, and characters 2..33 equal to
		// key.server_id.
		String dataString = getData(resultMsg, server_id, NewKeyPacket.TYPE_QUERY_RESPONSE, "");
        boolean value =  false;
        if(AppUtil.isNotEmpty(dataString) && dataString.substring(0, 1).equals("0") && dataString.length() >= 34) {
            if(key.server_id.equals(dataString.substring(2, 34))) {
                value = true;
            }
        }
        return value;
	}

	
	/**
	 * Returns the decoded reply as a string. When the native decoder fails, it compares the raw
	 * bytes, as hex, with three fixed 16-byte patterns and maps them to "7", "0" or "2". Any other
	 * failure, or null input, yields null.
	 */
	public String getData(byte[] dataByte, String ssid, String httpType,
			String password) {
		byte[] res;
		String result = null;
		if (dataByte == null) {
			Logger.LOGE("KeyProtocol", "target device response null");
		} else {
			if ((res = parseNativeOpenData(dataByte, dataByte.length,
					ssid, httpType, password)) != null) {
				// Converted with the platform default charset.
				result = new String(res);
				Logger.LOGD(TAG, "nativeParseOpenData = |" + result + "|");
			} else {
				Logger.LOGE(TAG, "parse response error null res ");
				if("37000000000000000000000000000000".equals(AppUtil.bytes2HexString(dataByte))){
					result = "7";
				}else if("30000000000000000000000000000000".equals(AppUtil.bytes2HexString(dataByte))){
					result = "0";
				}else if("31000000000000000000000000000000".equals(AppUtil.bytes2HexString(dataByte))){
					result = "2";
				}
			}
		}
		return result;
	}
	
	/**
	 * Native decoder; callers treat a null return as a failed decode.
	 */
	private native byte[] parseNativeOpenData(byte[] dataByte, int size,
			String ssid, String httpType, String inputPassword);
	
}
