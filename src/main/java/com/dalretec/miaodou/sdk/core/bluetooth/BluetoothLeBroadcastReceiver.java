/*
 * Turns GATT broadcasts from two UART action families into messages for the given Handler.
 * Received data goes out as WHAT_READMESSAGE with the bytes in obj and their count in arg1.
 * Disconnect and service discovery are sent as empty messages. A write-finished broadcast advances
 * the shared OpenDoorQueue, and Bluetooth turning on or off shows a toast. Connected, no-UART and
 * ACL-disconnect actions are matched but do nothing.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue.MsgDef;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue.OpenDoorQueue;

public class BluetoothLeBroadcastReceiver extends BroadcastReceiver {

    final String TAG = BluetoothLeBroadcastReceiver.class.getSimpleName();

    /**
     * These are the what codes the handler's owner must switch on.
     */
    public static final int WHAT_READMESSAGE = 10000;
    public static final int WHAT_DISCOVERD = 10001;
    public static final int WHAT_DISCONNECTED = 10002;
    private Handler mHandler;

    public BluetoothLeBroadcastReceiver(Handler handler) {
        mHandler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();

        // No message is sent on connect, so the handler first learns the link is usable from
        // WHAT_DISCOVERD.
        if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED")
                || action.equals("com.hm.csrUART.ACTION_GATT_CONNECTED")) {

        } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED")
                || action.equals("com.hm.csrUART.ACTION_GATT_DISCONNECTED")) {
            mHandler.sendEmptyMessage(WHAT_DISCONNECTED);
        } else if (action.equals("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED")) {
            mHandler.sendEmptyMessage(WHAT_DISCOVERD);
        } else if (action
                .equals("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED")) {
            mHandler.sendEmptyMessage(WHAT_DISCOVERD);
            Logger.LOGI(TAG, "ACTION_GATT_SERVICES_DISCOVERED");
        } else if (action.equals("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE")) {
            // Both UART families produce the same message shape, so the handler does not need to
            // know which one sent the data.
            byte[] bytes = intent.getByteArrayExtra("com.nordicsemi.nrfUART.EXTRA_DATA");
            Message msg = new Message();
            msg.what = WHAT_READMESSAGE;
            msg.obj = bytes;
            msg.arg1 = bytes.length;
            mHandler.sendMessage(msg);
        } else if (action
                .equals("com.hm.csrUART.ACTION_DATA_AVAILABLE")) {
            byte[] bytes = intent.getByteArrayExtra("com.hm.csrUART.EXTRA_DATA");
            Message msg = new Message();
            msg.what = WHAT_READMESSAGE;
            msg.obj = bytes;
            msg.arg1 = bytes.length;
            mHandler.sendMessage(msg);
        } else if (action.equals("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART")) {

        } else if (MsgDef.IO_FINISHED_MSG.equals(action)) {
            // 收到写完消息
            Logger.LOGI(TAG, "Done, Move to next....");
            // Lets the queue send its next command only after the previous write has been reported
            // done.
            OpenDoorQueue.getQueue().notifyTakeNext();
        } else if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // A missing extra reads as -1, which matches neither branch, so nothing happens.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            if (state == BluetoothAdapter.STATE_ON) {
                AppUtil.showShortMessage(context, "[MD]Bluetooth on.. ");
            } else if (state == BluetoothAdapter.STATE_OFF) {
                AppUtil.showShortMessage(context, "Bluetooth off, reopening... ");
                try {
                    BluetoothDevice disconnedtedBluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                } catch (Exception e) {

                }
            }
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
        }
    }

}
