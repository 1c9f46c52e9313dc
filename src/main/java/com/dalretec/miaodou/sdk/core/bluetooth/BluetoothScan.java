package com.dalretec.miaodou.sdk.core.bluetooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.util.Iterator;

/**
 * 蓝牙设备扫描服务类
 * 
 */
@SuppressLint("HandlerLeak")
public class BluetoothScan {

	private MDVirtualKey mKey;
	private MyBroadcastReceiver mReceiver;
	private BluetoothAdapter mBtAdapter;
	private Context mContext;
	private volatile Thread discoveryThread;
	private boolean thread_exit = false;
	private int count = 0;
	private int scanType = TYPE_SCAN_ONE_KEY;
	public static final int TYPE_SCAN_ALL_KEY = 1;
	public static final int TYPE_SCAN_ONE_KEY = 2;
	public static final int TYPE_SCAN_BIND = 3;
	public static final int TYPE_SCAN_FINISH = 1001;
	public static final int TYPE_SCAN_FINISH_NULL = 1002;
	// 绑定扫描时是否按 BLE 设备判断，默认 false
	private boolean ble_enable = false;
	private Handler scanHandler;
	private String TAG = "MiaoDou_BluetoothScan";
	private String deviceName;
	private String deviceAddress;

    private static BluetoothScan instance;

	private BluetoothScan(Context cx) {
		this.mContext = cx;
	}

    public static BluetoothScan getInstance(Context context) {
        if (null == instance) {
            instance = new BluetoothScan(context);
        }
        return instance;
    }

	private Runnable runnable = new Runnable() {

		@Override
		public void run() {

			count = 0;
			while (!thread_exit && discoveryThread == Thread.currentThread()) {
				Logger.LOGI(TAG, "Try to detect device " + count);
				if (count >= 10) {
					// 超时：BLE 绑定模式下转为非 BLE 模式重新扫描，否则结束扫描
					if (ble_enable) {
						thread_exit = true;
						timerHandler.sendEmptyMessage(1);
					} else {
						thread_exit = true;
						timerHandler.sendEmptyMessage(0);
					}

				}
				AppUtil.sleep(1000);
				count++;
			}
		}
	};

	private Handler timerHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {

			Logger.LOGI(TAG, "Detect device failed :  " + msg.what);
			if (msg.what == 0) {
				discoveryThread = null;
				count = 0;
				finishDiscovery(false, null, null);
			} else if (msg.what == 1) {
				discoveryThread = null;
				count = 0;
				timerHandler.sendEmptyMessage(TYPE_SCAN_BIND);

			} else if (msg.what == TYPE_SCAN_BIND) {
				AppUtil.sleep(200);
				ble_enable = false;
				MiaodouKeyAgent.mBLE_enable = false;
				doDiscoveryForBind(scanHandler, ble_enable);
			}

		};
	};

	protected void initReceiver() {
		if (null == mReceiver) {
			mReceiver = new MyBroadcastReceiver();
			IntentFilter intentFound = new IntentFilter(
					BluetoothDevice.ACTION_FOUND);
			mContext.registerReceiver(mReceiver, intentFound);
			IntentFilter intentStart = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_STARTED);
			mContext.registerReceiver(mReceiver, intentStart);
			IntentFilter intentStop = new IntentFilter(
					BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			mContext.registerReceiver(mReceiver, intentStop);
		}
	}

	/**
	 * 停止扫描
	 * 
	 * @param success
	 *            扫描回调结果
	 * @param key
	 *            扫描成功之后的设备信息
	 * @param device
	 *            绑定模式下扫描到的设备
	 */
    public void finishDiscovery(boolean success, MDVirtualKey key,
			BluetoothDevice device) {

		Logger.LOGI(TAG, "finishDiscovery");
		if (mBtAdapter != null) {
            mBtAdapter.cancelDiscovery();
		}

		if (mReceiver != null) {
			mContext.unregisterReceiver(mReceiver);
            mReceiver = null;
		}
        if (scanHandler != null) {
			Logger.LOGI(TAG, "finishDiscovery scanHandler not null");
			if (success) {
				Message msgSuc = new Message();
				if (key != null) {
					msgSuc.obj = key;
					Logger.LOGI(TAG, "key is not null");
				} else if (device != null) {
					msgSuc.obj = device;
					Logger.LOGI(TAG, "device is not null");
				}
                msgSuc.what = TYPE_SCAN_FINISH;
                scanHandler.sendMessage(msgSuc);
			} else {
				Log.e(TAG, "Device discover return false");
				Message msgScan = new Message();
				msgScan.what = TYPE_SCAN_FINISH_NULL;
                scanHandler.sendMessage(msgScan);
			}
		} else {
			Log.e(TAG, "Call back handler is null");
		}
	}

	/**
	 * 检查设备是否符合
	 * 
	 * @param key
	 * @return true 符合要求 ，false 不符合
	 */
	private boolean checkDevice(MDVirtualKey key) {
		boolean check_ret = false;
		if (AppUtil.isNotEmpty(key.address)) {
			// 根据设备地址判断
			check_ret = checkBluetoothWithAddress(key.address, deviceAddress);
		} else {
			// 根据设备ssid判断
			check_ret = checkBluetooth(deviceName, key.server_ssid);
		}
		return check_ret;
	}

	/**
	 * 按照条件查找设备
	 * 
	 * @param handler
	 * @param key
	 */
	public void doDiscovery(Handler handler, MDVirtualKey key) {
		thread_exit = false;
		scanHandler = handler;
		mKey = key;
		scanType = TYPE_SCAN_ONE_KEY;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        discoveryOnline();
	}

	/**
	 * 查找所有符合条件的设备
	 * 
	 * @param handler
	 */
	public void doDiscovery(Handler handler) {
        scanHandler = handler;
		thread_exit = false;
		scanType = TYPE_SCAN_ALL_KEY;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        discoveryOnline();
	}

	/**
	 * 查找可绑定的设备
	 * 
	 * @param handler
	 * @param bleEnable
	 */
	public void doDiscoveryForBind(Handler handler, boolean bleEnable) {
		scanType = TYPE_SCAN_BIND;
		scanHandler = handler;
		thread_exit = false;
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		ble_enable = bleEnable;
        discoveryOnline();
	}

	/**
	 * 检查是否是绑定模式有效的设备
	 * 
	 * @return
	 */
	private boolean checkDeviceForBind() {
		boolean ret = false;
		if (ble_enable) {
			// BLE 绑定合法性检查
			if (AppUtil.isNotEmpty(deviceName)
					&& deviceName.startsWith("SmartKey_")
                    && (deviceName.endsWith("L") || deviceName
							.endsWith("B"))) {
				ret = true;
			} else {
				ret = false;
			}
		} else {
			// 非 BLE 绑定合法性检查
			if (AppUtil.isNotEmpty(deviceName)
					&& deviceName.startsWith("SmartKey_")
                    && (deviceName.endsWith("L") || deviceName
							.endsWith("E"))) {
				ret = true;
			} else if (AppUtil.isNotEmpty(deviceName)
					&& deviceName.startsWith("SmartKey_")
                    && deviceName.endsWith("B")) {
				MiaodouKeyAgent.mBLE_enable = true;
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 检查是否是开门模式有效的设备
	 * 
	 * @return
	 */
	private MDVirtualKey checkDeviceForAll() {

        if (null != MiaodouKeyAgent.keyList && 0 != MiaodouKeyAgent.keyList.size()) {
            for (MDVirtualKey key : MiaodouKeyAgent.keyList) {
                if (checkDevice(key)) {
                    Logger.LOGI(
                            TAG,
                            "Check key: key is " + key.address + " type "
                                    + key.type);
                    return key;
                }
            }
		}
		Logger.LOGI(TAG, "No key matched!");
        return null;
	}

	/**
	 * 判断设备名称是否符合要求
	 * 
	 * @param key
	 *            扫描的蓝牙设备名称
	 * @param deviceName
	 *            当前需要操作的设备key的ssid
	 * @return
	 */
	private boolean checkBluetooth(String key, String deviceName) {
		boolean ret = false;
		if (AppUtil.isNotEmpty(key) && AppUtil.isNotEmpty(deviceName)) {
			if (key.equals(deviceName)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 根据获取的蓝牙地址查询设备
	 * 
	 * @param key
	 *            真实设备地址
	 * @param code
	 *            扫描的蓝牙设备的地址
	 * @return
	 */
	private boolean checkBluetoothWithAddress(String key, String code) {
		boolean ret = false;
		if (AppUtil.isNotEmpty(code)) {
			String device_address = code.replaceAll(":", "");
			if (AppUtil.isNotEmpty(key)) {
				if (key.equals(device_address)) {
					ret = true;
				}
			} else {
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * 启动扫描：执行查询并启动判定线程
	 */
	private void discoveryOnline() {

		initReceiver();
        if (mBtAdapter.isDiscovering()) {
            mBtAdapter.cancelDiscovery();
        }
        mBtAdapter.startDiscovery();
		discoveryThread = new Thread(runnable);
		discoveryThread.start();
	}

	// 蓝牙搜索结果接收器
	private class MyBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context arg0, Intent intent) {

			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				deviceName = device.getName();
				deviceAddress = device.getAddress();
				Logger.LOGI(TAG, "scan device call back" + deviceAddress);
                switch (scanType) {
					case TYPE_SCAN_ALL_KEY:
                        MDVirtualKey key = checkDeviceForAll();
                        if (null != key) {
						thread_exit = true;
							discoveryThread = null;
							if (AppUtil.isEmpty(key.address)) {
                                key.address = deviceAddress.replaceAll(":", "");
							}
							finishDiscovery(true, key, null);
						}
						break;
					case TYPE_SCAN_ONE_KEY:
						if (checkDevice(mKey)) {
							thread_exit = true;
							discoveryThread = null;
							if (AppUtil.isEmpty(mKey.address)) {
                                mKey.address = deviceAddress.replaceAll(":", "");
							}
							finishDiscovery(true, mKey, null);
						}
						break;
					case TYPE_SCAN_BIND:
						if (checkDeviceForBind()) {
							thread_exit = true;
							discoveryThread = null;
							finishDiscovery(true, null, device);
						}
						break;
					default:
						break;
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
			}
		}
	}
}
