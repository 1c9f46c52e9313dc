package com.dalretec.miaodou.sdk.core.bluetooth;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * CSR 蓝牙串口服务: 同一特征收发, 发现服务后自行开启通知
 */
public class CSRUartService extends NRFUartService {

	public CSRUartService() {
		actionPrefix = "com.hm.csrUART.";
		serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
		rxUuid = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
		txUuid = rxUuid;
	}

	public class LocalBinder extends Binder {
		public CSRUartService getService() {
			return CSRUartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public void writeValues(byte[] value) {
		writeRXCharacteristic(value);
	}

	@Override
	protected void onServicesReady() {
		enableTXNotification();
		super.onServicesReady();
	}
}
