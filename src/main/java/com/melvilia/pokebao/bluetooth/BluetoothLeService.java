package com.melvilia.pokebao.bluetooth;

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

import com.melvilia.pokebao.utils.LogUtils;

import java.util.UUID;

/**
 * 地锁的蓝牙(BLE)连接: 命令写入 fff1, 地锁状态由 fff4 通知, 状态变化以广播发出
 */
public class BluetoothLeService extends Service {

    private static final String TAG = BluetoothLeService.class.getSimpleName();

    public static final String ACTION_GATT_CONNECTED = "com.example.ti.ble.common.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.example.ti.ble.common.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_DATA_NOTIFY = "com.example.ti.ble.common.ACTION_DATA_NOTIFY";
    public static final String EXTRA_UUID = "com.example.ti.ble.common.EXTRA_UUID";
    public static final String EXTRA_DATA = "com.example.ti.ble.common.EXTRA_DATA";

    public static final UUID UUID_LOCK_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_COMMAND = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_STATE = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    public static final UUID UUID_CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BluetoothAdapter mAdapter;
    private BluetoothGatt mGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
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

    /**
     * 地锁的特征: 状态通知(true)或命令写入(false)
     */
    public BluetoothGattCharacteristic getGattCharacteristic(boolean state) {
        BluetoothGattService service = mGatt == null ? null : mGatt.getService(UUID_LOCK_SERVICE);
        return service == null ? null : service.getCharacteristic(state ? UUID_STATE : UUID_COMMAND);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String cmd) {
        if (mGatt != null) {
            characteristic.setValue(cmd.getBytes());
            mGatt.writeCharacteristic(characteristic);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mGatt = gatt;
                sendBroadcast(new Intent(ACTION_GATT_CONNECTED));
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                sendBroadcast(new Intent(ACTION_GATT_DISCONNECTED));
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattCharacteristic state = getGattCharacteristic(true);
            if (status != BluetoothGatt.GATT_SUCCESS || state == null) {
                LogUtils.d(TAG, "lock service not found " + status);
                return;
            }
            // the lock reports its state by notification
            gatt.setCharacteristicNotification(state, true);
            BluetoothGattDescriptor descriptor = state.getDescriptor(UUID_CCCD);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            }
            sendBroadcast(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            sendBroadcast(new Intent(ACTION_DATA_NOTIFY).putExtra(EXTRA_UUID, characteristic.getUuid().toString())
                    .putExtra(EXTRA_DATA, characteristic.getValue()));
        }
    };
}
