package com.dalretec.miaodou.sdk.core.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * nRF UART 蓝牙服务: 连接设备, 写RX特征, TX特征通知以广播发出
 */
public class NRFUartService extends Service {

	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	protected String actionPrefix = "com.nordicsemi.nrfUART.";
	protected UUID serviceUuid = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	protected UUID rxUuid = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	protected UUID txUuid = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");

	private BluetoothAdapter mAdapter;
	private BluetoothGatt mGatt;

	public class LocalBinder extends Binder {
		public NRFUartService getService() {
			return NRFUartService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		close();
		return super.onUnbind(intent);
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mAdapter = manager == null ? null : manager.getAdapter();
		return mAdapter != null;
	}

	public boolean connect(String address) {
		if (mAdapter == null || address == null) {
			return false;
		}
		close();
		mGatt = mAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mGatt != null;
	}

	public void close() {
		if (mGatt != null) {
			mGatt.close();
			mGatt = null;
		}
	}

	public void enableTXNotification() {
		BluetoothGattCharacteristic tx = getCharacteristic(txUuid);
		if (tx != null) {
			mGatt.setCharacteristicNotification(tx, true);
			BluetoothGattDescriptor descriptor = tx.getDescriptor(CCCD);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				mGatt.writeDescriptor(descriptor);
			}
		}
	}

	public void writeRXCharacteristic(byte[] value) {
		BluetoothGattCharacteristic rx = getCharacteristic(rxUuid);
		if (rx != null) {
			rx.setValue(value);
			mGatt.writeCharacteristic(rx);
		}
	}

	protected void onServicesReady() {
		broadcast("ACTION_GATT_SERVICES_DISCOVERED", null);
	}

	protected void onNotified(BluetoothGattCharacteristic characteristic) {
		broadcast("ACTION_DATA_AVAILABLE", characteristic.getValue());
	}

	protected BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
		BluetoothGattService service = mGatt == null ? null : mGatt.getService(serviceUuid);
		return service == null ? null : service.getCharacteristic(uuid);
	}

	private void broadcast(String action, byte[] data) {
		Intent intent = new Intent(actionPrefix + action);
		if (data != null) {
			intent.putExtra(actionPrefix + "EXTRA_DATA", data);
		}
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				mGatt = gatt;
				broadcast("ACTION_GATT_CONNECTED", null);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcast("ACTION_GATT_DISCONNECTED", null);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(serviceUuid) != null) {
				onServicesReady();
			} else {
				broadcast("DEVICE_DOES_NOT_SUPPORT_UART", null);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			if (txUuid.equals(characteristic.getUuid())) {
				onNotified(characteristic);
			}
		}
	};
}
