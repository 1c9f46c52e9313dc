/*
 * Defines constants and two small result holders for IO completion. IOFinishedResult pairs an
 * error code and message with the OpenDoorPair it concerns, and ReadResult pairs the bytes read
 * with that pair.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

/**
 * 消息 标识
 * 
 */
public class MsgDef {
	public static final String IO_FINISHED_MSG = "IO_FINISHED_MSG";
	public static final int IO_SUCC = 9999998;
	public static final int IO_ERROR_CONNECT = 1000000;
	public static final int IO_ERROR_READ = 1000003;
	public static final int MSG_MODE_IO_FINISHED = 9999999;

	/**
	 * IO接口返回值
	 */
	public static class IOFinishedResult {
		private OpenDoorPair openDoorPair;
		public int errcode = 0;
		public String errmsg = "";
		/**
		 * The fields are public and also have getters; the defaults of 0 and "" are always
		 * overwritten here.
		 */
		public IOFinishedResult(int errcode, String errmsg, OpenDoorPair openDoorPair) {
			super();
			this.errcode = errcode;
			this.errmsg = errmsg;
			this.openDoorPair = openDoorPair;
		}
		public int getErrcode() {
			return errcode;
		}
		public String getErrmsg() {
			return errmsg;
		}
		public OpenDoorPair getOpenDoorPair() {
			return openDoorPair;
		}
	}

	/**
	 * IO接口读取接口的返回值
	 */
	public static class ReadResult {
		private byte[] readbytes;
		private OpenDoorPair openDoorPair;
		
		public byte[] getReadbytes() {
			return readbytes;
		}
		public OpenDoorPair getOpenDoorPair() {
			return openDoorPair;
		}
		public ReadResult(byte[] readbytes, OpenDoorPair openDoorPair) {
			super();
			this.readbytes = readbytes;
			this.openDoorPair = openDoorPair;
		}
		
	}

}
