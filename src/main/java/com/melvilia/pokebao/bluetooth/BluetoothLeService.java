package com.melvilia.pokebao.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dalretec.miaodou.sdk.core.bluetooth.NRFUartService;

import java.util.UUID;

/**
 * 地锁的蓝牙(BLE)连接: 命令写入 fff1, 地锁状态由 fff4 通知, 状态变化以广播发出
 */
public class BluetoothLeService extends NRFUartService {

    public BluetoothLeService() {
        actionPrefix = "com.example.ti.ble.common.";
        serviceUuid = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
        rxUuid = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
        txUuid = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * 地锁的特征: 状态通知(true)或命令写入(false)
     */
    public BluetoothGattCharacteristic getGattCharacteristic(boolean state) {
        return getCharacteristic(state ? txUuid : rxUuid);
    }

    public void writeCharacteristic(BluetoothGattCharacteristic characteristic, String cmd) {
        writeRXCharacteristic(cmd.getBytes());
    }

    @Override
    protected void onServicesReady() {
        // the lock reports its state by notification
        enableTXNotification();
        super.onServicesReady();
    }

    @Override
    protected void onNotified(BluetoothGattCharacteristic characteristic) {
        sendBroadcast(new Intent(actionPrefix + "ACTION_DATA_NOTIFY")
                .putExtra(actionPrefix + "EXTRA_UUID", characteristic.getUuid().toString())
                .putExtra(actionPrefix + "EXTRA_DATA", characteristic.getValue()));
    }
}
