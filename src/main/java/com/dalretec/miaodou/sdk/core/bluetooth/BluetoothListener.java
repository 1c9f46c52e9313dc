/*
 * Callbacks that report Bluetooth writes, reads, discovery and connection results. The connected
 * and read_message callbacks may throw IOException.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import java.io.IOException;

public interface BluetoothListener {

	void write_message(byte[] data);

    void disconnected();

    void discovery(Object object);
    
    void not_discovery();

    void connected() throws IOException ;
    
    void not_connected();
	
	void read_message(byte[] data, int len) throws IOException;
	
}
