package com.dalretec.miaodou.sdk.core.http;

/**
 * WiFi模式设备的TCP连接
 */
public class SocketClient {

	private final String host;
	private final int port;

	public SocketClient(String host, int port) {
		this.host = host;
		this.port = port;
	}
}
