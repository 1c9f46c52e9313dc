/*
 * Drives a Bluetooth door-opening flow through static state shared by every entry point: init
 * loads the native library, reads the app key from manifest meta-data, uploads cached open records
 * and registers an accelerometer listener, and registerBluetooth then attaches bluetoothListener
 * to the MDBluetoothManager that init created, so init must run first. An open request goes from
 * openDoor to connectItem and a type-specific connect; the connected callback sends the request,
 * read_message feeds handleReceivedData, and handleOpenResult parses the reply, notifies
 * actionListener and saves a record. A shake detected by sensorListener is routed through
 * shakeHandler into a scan whose results come back through discovery. The flags busy,
 * isShakeScanning and isFindingKey, together with mKey and receiveBuffer, decide which branch each
 * callback takes.
 */
package com.dalretec.miaodou.sdk;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.JSONHelper;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.common.util.NativeCryptUtil;
import com.dalretec.miaodou.sdk.core.api.NewKeyPacket;
import com.dalretec.miaodou.sdk.core.bluetooth.BluetoothListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDAction;
import com.dalretec.miaodou.sdk.core.bluetooth.MDActionListener;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;
import com.dalretec.miaodou.sdk.core.bluetooth.MDConstant;
import com.dalretec.miaodou.sdk.core.dao.FileHelper;
import com.dalretec.miaodou.sdk.core.dao.RecordsCache;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;
import com.dalretec.miaodou.sdk.core.model.OpenDoorInfo;
import com.dalretec.miaodou.sdk.core.protocol.MDKeyProtocol;
import com.dalretec.miaodou.sdk.core.protocol.MDNativeKeyUtil;
import com.dalretec.miaodou.sdk.core.task.UploadOpenDoorLogTask;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * 喵豆Android SDK API
 */
public class MiaodouKeyAgent {

	/**
	 * SDK喵豆版本号
	 */
	private static final String SDK_VERSION = "1.0.7";

	/**
	 * 摇动
	 */
	public static final int SENSOR_SHAKE = 10;

	/**
	 * 日志TAG
	 */
	private static final String LOG_TAG = Logger.makeLogTag("Agent");

	/**
	 * 关联的公司app_key
	 */
	private static volatile String appKey;

	/**
	 * 是否已经加载了jni库
	 */
	private static volatile boolean libraryLoaded = false;

	/**
	 * 系统应用上下文
	 */
	private static Context context;

	/**
	 * 喵豆蓝牙管理类
	 */
	private static MDBluetoothManager bluetoothManager;

	/**
	 * 开门回调
	 */
	private static MDActionListener actionListener;

	/**
	 * 喵豆虚拟钥匙
	 */
	protected static MDVirtualKey mKey;

	/**
	 * 是否正在执行开门
	 */
	private static boolean busy;

	/**
	 * 是否正在摇动方式搜索
	 */
	private static boolean isShakeScanning;

	/**
	 * 是否正在发现钥匙
	 */
	private static boolean isFindingKey;

	/**
	 * 用户手机的虚拟钥匙
	 */
	public static List<MDVirtualKey> keyList;

	/**
	 * 震动，摇动时
	 */
	private static Vibrator vibrator;

	/**
	 * 传感器管理
	 */
	private static SensorManager sensorManager;

	/**
	 * 开启nrf蓝牙的功能，默认关闭
	 */
	public static boolean mBLE_enable = false;

	/**
	 * 接收到的数据缓存
	 */
	private static byte[] receiveBuffer = null;

	/**
	 * 是否需要摇动功能，默认开启
	 */
	private static boolean needSensor = true;

	/**
	 * 开门请求发送开始时间
	 */
	private static long openStartTime = 0;

	/**
	 * 开门结果返回的时间 - 用户体验
	 */
	private static long lastReadTime = 0;

	/**
	 * 是否已初始化
	 */
	private static boolean initialized = false;

	/**
	 * 蓝牙连接backEnd回调
	 */
	private static BluetoothListener bluetoothListener = new BluetoothListener() {

		/**
		 * 蓝牙发现设备回调
		 */
		@Override
		public void discovery(Object obj) {
			// Which path a found key takes depends on the mode flags: a key search started by
			// scanDevices is checked first, then a shake scan; with neither flag set, the key is
			// connected at once. An object that is not an MDVirtualKey reports -2019 and clears
			// both busy and isFindingKey.
			if (obj instanceof MDVirtualKey) {
				MDVirtualKey key = (MDVirtualKey) obj;
				// In key-search mode the key is only handed to the listener and no connection is
				// made; clearing both flags ends the search session.
				if (isFindingKey) {
					// 发现可用的蓝牙钥匙设备
					if (actionListener != null) {
						actionListener.findAvaliableKey(key);
					}
					isFindingKey = false;
					busy = false;
				} else if (isShakeScanning) {
					// In shake mode, a key for which isDelay is true reports -3002 under action
					// code 1008. Otherwise only keys marked openNoPassword go on to connect, and
					// every other key reports -3002 under ACTION_OPEN_DOOR.
					if (MDNativeKeyUtil.isDelay(key)) {
						busy = false;
						if (actionListener != null) {
							actionListener.onError(1008, -3002);
						}
					} else {
						// 摇动模式下，钥匙设置过免密码开门才直接开门
						if (key.openNoPassword) {
							// busy stays true here; it is cleared later by disconnected,
							// not_connected or handleOpenResult.
							connectItem(key);
						} else {
							busy = false;
							if (actionListener != null) {
								actionListener.onError(MDAction.ACTION_OPEN_DOOR, -3002);
							}
						}
					}
				} else {
					connectItem(key);
				}
			} else {
				if (actionListener != null) {
					actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2019);
				}
				busy = false;
				isFindingKey = false;
			}
		}

		/**
		 * 蓝牙没有发现设备
		 */
		@Override
		public void not_discovery() {
			// The error code depends on the mode: a key search reports -2020 under
			// ACTION_SCAN_DEVICES. Otherwise busy decides the code: a scan started by the shake
			// path or by scanDevices has set busy and gets -2021, while openDoor never sets busy,
			// so its scans report -2003 under ACTION_OPEN_DOOR.
			if (isFindingKey) { // 搜索可用钥匙
				if (actionListener != null) {
					actionListener.onError(MDAction.ACTION_SCAN_DEVICES, -2020);
				} else {
					Log.e(LOG_TAG, "No Listener");
				}
				isFindingKey = false;
			} else {
				if (actionListener != null) {
					if (busy) {
						actionListener.onError(MDAction.ACTION_SCAN_DEVICES, -2021);
					} else {
						actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2003);
					}
				} else {
					Log.e(LOG_TAG, "No Listener");
				}
			}
			// The service is cancelled and busy cleared after every empty search; shakeHandler
			// ignores shakes while busy is set, so leaving it true would block any later shake
			// scan.
			bluetoothManager.cancel_service();
			busy = false;
		}

		/**
		 * 蓝牙连接成功-发送开门请求
		 */
		@Override
		public void connected() {
			// 如果为nrf协议的钥匙，开启蓝牙服务
			if (mKey != null && mKey.type == 2) {
				// Keys of type 2 need the NRF service enabled before the request frames are
				// written in sendNrfRequest.
				bluetoothManager.enableNRF();
			}
			// Waits 100 ms after the link comes up before the first write; sendOpenRequest then
			// picks the frame format from mKey.type.
			AppUtil.sleep(100);
			Logger.LOGI(LOG_TAG, "Device connected and write begin");
			sendOpenRequest();
		}

		/**
		 * 蓝牙发送消息成功
		 */
		@Override
		public void write_message(byte[] data) {
		}

		/**
		 * 蓝牙接收消息
		 */
		@Override
		public void read_message(byte[] data, int length) {
			// The log keeps at most 160 hex characters, which is 80 bytes of the reply.
			String hex = AppUtil.bytes2HexString(data);
			Logger.LOGI(LOG_TAG, "Read message back" + hex.substring(0, Math.min(160, hex.length())));
			// Stamped on every chunk, so the time of the last chunk is what handleOpenResult uses
			// to compute the elapsed open time.
			lastReadTime = System.currentTimeMillis();
			handleReceivedData(data, length);
		}

		/**
		 * 蓝牙未连接
		 */
		@Override
		public void not_connected() {
			// A failed connection is both reported and stored as a failure record through
			// recordFailure.
			if (actionListener != null) {
				actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2004);
			}
			recordFailure(-2004);
			bluetoothManager.cancel_service();
			busy = false;
		}

		/**
		 * 蓝牙连接断开
		 */
		@Override
		public void disconnected() {
			// Drops any partly received reply so the next session does not append new bytes to
			// stale ones.
			receiveBuffer = null;
			bluetoothManager.close_service_ble();
			busy = false;
		}

	};

	/**
	 * 监听手机摇动行为的监听
	 */
	private static SensorEventListener sensorListener = new SensorEventListener() {

		// Treats a reading above 16 m/s² in magnitude on any single axis as a shake. One shake can
		// post several messages, but shakeHandler ignores them while busy is set.
		@Override
		public void onSensorChanged(SensorEvent event) {
			int type = event.sensor.getType();
			float[] values = event.values;
			if (type == Sensor.TYPE_ACCELEROMETER) {
				if ((Math.abs(values[0]) > 16 || Math.abs(values[1]) > 16 || Math.abs(values[2]) > 16)) {
					shakeHandler.sendEmptyMessage(1);
				}
			}
		}

		// Accuracy changes are not used.
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * 处理摇动的回调
	 */
	private static Handler shakeHandler = new Handler() {

		// The no-argument Handler binds to the Looper of the thread that first initializes this
		// class, so that thread needs a Looper, as the main thread has.
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 1, posted by sensorListener, starts a scan.
			if (msg.what != 1) {
				return;
			}
			// A shake scan starts only when idle, when keyList is non-empty, Bluetooth is on and
			// needSensor is true. busy and isShakeScanning are set before scan() so that discovery
			// takes the shake branch.
			if (!busy && keyList != null && keyList.size() > 0 && bluetoothManager.checkBluetoothEnable() && needSensor) {
				busy = true;
				isShakeScanning = true;
				vibrator.vibrate(500);
				bluetoothManager.scan();
				if (actionListener != null) {
					actionListener.scaningDevices();
				}
			}
		}
	};

	/**
	 * 初始化喵豆Android SDK
	 * 
	 * @param context
	 *            上下文环境
	 */
	public static synchronized void init(Context context) {
		// Must be called before registerBluetooth and openDoor, because bluetoothManager, appKey
		// and the sensor registration are all created here. The timing fields are reset so that a
		// stale openStartTime does not distort the next elapsed time.
		openStartTime = 0;
		lastReadTime = 0;
		Log.i(LOG_TAG, "Miaodou SDK version " + SDK_VERSION + " init begin");
		MiaodouKeyAgent.context = context.getApplicationContext();
		if (MiaodouKeyAgent.context != null) {
			bluetoothManager = MDBluetoothManager.getInstance(MiaodouKeyAgent.context);
		}
		// libraryLoaded makes repeated init calls load the native library only once.
		loadNativeLibrary();
		appKey = getAppKey(context);
		syncCachedRecords();
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		sensorManager.registerListener(sensorListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
		Logger.setDebuggable(false);
		// Only openDoor reads this flag, and it only logs when the flag is false.
		initialized = true;
	}

	/**
	 * 加载jni库
	 */
	private static void loadNativeLibrary() {
		// System.loadLibrary signals failure with UnsatisfiedLinkError, which is an Error rather
		// than an Exception, hence the catch. The flag stays false on failure, so the next init
		// tries again.
		if (!libraryLoaded) {
			try {
				System.loadLibrary("miaodou_key_1");
				libraryLoaded = true;
			} catch (Error e) {
				Logger.LOGE(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * 注册蓝牙，蓝牙未开启时请求开启
	 * 
	 * @param activity
	 *            用于请求开启蓝牙的Activity
	 */
	public static void registerBluetooth(Activity activity) {
		Logger.LOGI(LOG_TAG, "Reg bt begin");
		// The enable dialog is started with request code MDConstant.BLUE_OPEN_REQUEST and its
		// result arrives in the activity's onActivityResult; this method does not wait for it.
		// Attaching bluetoothListener is what routes every later Bluetooth callback into this
		// class, and cancel_service clears any earlier session.
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			activity.startActivityForResult(enableBtIntent, MDConstant.BLUE_OPEN_REQUEST);
		}
		bluetoothManager.initBluetooth();
		bluetoothManager.registerReceiver();
		bluetoothManager.setBTListener(bluetoothListener);
		bluetoothManager.cancel_service();
	}

	/**
	 * 搜索附近可用的蓝牙钥匙设备
	 */
	public static void scanDevices() {
		// Setting isFindingKey makes discovery hand found keys to the listener instead of
		// connecting to them.
		busy = true;
		isFindingKey = true;
		bluetoothManager.scan();
		if (actionListener != null) {
			actionListener.scaningDevices();
		}
	}

	/**
	 * 停止蓝牙搜索和连接
	 */
	private static void stopBleService() {
		// Exceptions are swallowed so that unregisterMiaodouAgent still goes on to release the
		// sensor listener and the receiver.
		try {
			bluetoothManager.cancel_service();
			bluetoothManager.stop_ble_service();
		} catch (Exception e) {
		}
	}

	/**
	 * 设置监听
	 * 
	 * @param actionListener
	 *            开门动作回调
	 */
	public static void setMDActionListener(MDActionListener actionListener) {
		MiaodouKeyAgent.actionListener = actionListener;
	}

	/**
	 * 设置是否开启摇动功能
	 * 
	 * @param value
	 *            是否开启
	 */
	public static void setNeedSensor(Boolean value) {
		needSensor = value;
	}

	/**
	 * 释放SDK资源
	 */
	public static synchronized void unregisterMiaodouAgent() {
		// The listener is cleared first so that no further callbacks reach the caller. needSensor
		// is set false so that any shake message still queued starts no scan.
		actionListener = null;
		needSensor = false;
		stopBleService();
		if (sensorManager != null) {
			sensorManager.unregisterListener(sensorListener);
		}
		if (bluetoothManager != null) {
			bluetoothManager.unregisterReceiver();
		}
	}

	/**
	 * 通过虚拟钥匙的信息来创建虚拟钥匙
	 * 
	 * @param context
	 *            上下文环境
	 * @param userId
	 *            用户ID
	 * @param keyName
	 *            虚拟钥匙名称
	 * @param keyCommunity
	 *            虚拟钥匙归属的小区名称
	 * @param key
	 *            虚拟钥匙信息，以"&#"分隔
	 * @return 虚拟钥匙
	 */
	public static synchronized MDVirtualKey makeVirtualKey(Context context, String userId, String keyName,
			String keyCommunity, String key) {
		// The key string is split on "&#": field 0 is the id, 1 the time, 2 server_ssid, 3 the
		// encrypted server_id, 4 the encrypted dataPassword and 5 the address. For example
		// "A&#B&#C&#D&#E&#F" gives id A, time B and address F. Decryption uses a key derived from
		// the id by getDBKey. With fewer than six fields only the user fields are set, and an
		// exception part way through leaves a partly filled key.
		MDVirtualKey mVirtualKey = new MDVirtualKey();
		if (AppUtil.isNotEmpty(key)) {
			String[] keys = key.split("&#");
			mVirtualKey.userId = userId;
			mVirtualKey.name = keyName;
			mVirtualKey.community = keyCommunity;

			if (keys.length >= 6) {
				try {
					mVirtualKey.id = keys[0];
					mVirtualKey.address = keys[5];
					mVirtualKey.server_ssid = keys[2];
					mVirtualKey.server_id = NativeCryptUtil.decrypt(MDNativeKeyUtil.getDBKey(mVirtualKey.id), keys[3]);
					mVirtualKey.dataPassword = NativeCryptUtil.decrypt(MDNativeKeyUtil.getDBKey(mVirtualKey.id), keys[4]);
					mVirtualKey.time = keys[1];
					// id2 is derived only after id, time and the other fields have been filled.
					mVirtualKey.id2 = mVirtualKey.getID2();
					// appKey is the value read during init, so it is null if init has not run.
					mVirtualKey.appKey = appKey;
					mVirtualKey.appPackage = context.getPackageName();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return mVirtualKey;
	}

	/**
	 * 根据信息构造虚拟钥匙然后打开门禁
	 * 
	 * @param context
	 *            上下文环境
	 * @param userId
	 *            用户ID
	 * @param keyName
	 *            虚拟钥匙名称
	 * @param keyCommunity
	 *            虚拟钥匙归属的小区名称
	 * @param key
	 *            虚拟钥匙信息，以"&#"分隔
	 */
	public static synchronized void openDoor(Context context, String userId, String keyName, String keyCommunity,
			String key) {
		// Parses the key string the same way as makeVirtualKey and then forwards the result. An
		// empty key string returns without any callback, while a string with fewer than six fields
		// is still forwarded, and the checks in openDoor(MDVirtualKey) decide the outcome.
		MDVirtualKey mVirtualKey = new MDVirtualKey();

		Logger.LOGI(LOG_TAG, " synchronized open door begin");
		if (AppUtil.isNotEmpty(key)) {
			String[] keys = key.split("&#");
			mVirtualKey.userId = userId;
			mVirtualKey.name = keyName;
			mVirtualKey.community = keyCommunity;
			if (keys.length >= 6) {
				try {
					mVirtualKey.id = keys[0];
					mVirtualKey.address = keys[5];
					mVirtualKey.server_ssid = keys[2];
					mVirtualKey.server_id = NativeCryptUtil.decrypt(MDNativeKeyUtil.getDBKey(mVirtualKey.id), keys[3]);
					mVirtualKey.dataPassword = NativeCryptUtil.decrypt(MDNativeKeyUtil.getDBKey(mVirtualKey.id), keys[4]);
					mVirtualKey.time = keys[1];
					mVirtualKey.id2 = mVirtualKey.getID2();
					mVirtualKey.appKey = appKey;
					mVirtualKey.appPackage = context.getPackageName();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			openDoor(mVirtualKey);
		}
	}

	/**
	 * 开门动作，使用给定的钥匙直接连接设备开门
	 * 
	 * @param mKey
	 *            第三方提供的钥匙
	 */
	public static void openDoor(MDVirtualKey mKey) {
		// Checks run in this order: a missing init only logs, an empty appKey gives -1000 and
		// isDelay gives -2003 (both under action code 1008), Bluetooth off gives -2002 and an
		// empty address gives -2001; only then is the key connected. A null key is ignored with no
		// callback, and this path never sets busy.
		if (!initialized) {
			Log.e(LOG_TAG, "Init features must be called first!!");
		}
		if (mKey != null) {
			MiaodouKeyAgent.mKey = mKey;
			openStartTime = System.currentTimeMillis();
			Logger.LOGI(LOG_TAG, "open door begin");
			if (TextUtils.isEmpty(appKey)) {
				Logger.LOGE(LOG_TAG, "APP_KEY can not be empty");
				if (actionListener != null) {
					actionListener.onError(1008, -1000);
				}
			} else {
				if (MDNativeKeyUtil.isDelay(mKey)) {
					if (actionListener != null) {
						actionListener.onError(1008, -2003);
					}
				} else {
					if (checkBluetoothEnable()) {
						if (!TextUtils.isEmpty(mKey.address)) {
							// openStartTime is stamped again right before connecting, and this
							// later value is the start used by handleOpenResult.
							openStartTime = System.currentTimeMillis();
							connectItem(mKey);
						} else {
							Logger.LOGE(LOG_TAG, "target device's mac address is empty");
							if (actionListener != null) {
								actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2001);
							}
						}
					} else {
						Logger.LOGE(LOG_TAG, "device's bluetooth not open");
						if (actionListener != null) {
							actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2002);
						}
					}
				}
			}
		}
	}

	/**
	 * 当钥匙和设备匹配以后，进行开门动作
	 * 
	 * @param mKey
	 *            可用钥匙
	 */
	private static void connectItem(MDVirtualKey mKey) {
		Logger.LOGI(LOG_TAG, "connectItem begin");
		MiaodouKeyAgent.mKey = mKey;
		// Types 0 and 4 share one path, 2 uses NRF and 3 uses CSR; any other type does nothing and
		// gives no callback. An empty address falls back to scanItem, whose result returns through
		// discovery. When Bluetooth is off nothing happens.
		switch (mKey.type) {
		case 0:
		case 4:
			if (bluetoothManager.checkBluetoothEnable()) {
				if (AppUtil.isNotEmpty(MiaodouKeyAgent.mKey.address)) {
					Logger.LOGI(LOG_TAG, "Connect cj begin");
					// This request is only logged; the one actually sent is built again in
					// sendCjRequest once the connected callback fires.
					byte[] value = MDKeyProtocol.getInstance().getRequestForOpen(MiaodouKeyAgent.mKey);
					Logger.LOGI(LOG_TAG, "cj value is " + AppUtil.bytes2HexString(value));
					connectCj();
				} else {
					bluetoothManager.scanItem(mKey);
				}
			}
			break;
		case 2:
			if (bluetoothManager.checkBluetoothEnable()) {
				if (AppUtil.isNotEmpty(MiaodouKeyAgent.mKey.address)) {
					Logger.LOGI(LOG_TAG, "Connect nrf begin");
					connectNrf();
				} else {
					bluetoothManager.scanItem(mKey);
				}
			}
			break;
		case 3:
			if (bluetoothManager.checkBluetoothEnable()) {
				if (AppUtil.isNotEmpty(MiaodouKeyAgent.mKey.address)) {
					Logger.LOGI(LOG_TAG, "Connect csr begin");
					connectCsr();
				} else {
					bluetoothManager.scanItem(mKey);
				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 连接常规的蓝牙，需要把无格式的mac地址进行格式化
	 */
	private static void connectCj() {
		// An IOException is only logged, and no callback reaches the listener.
		String address = formatMacAddress(mKey.address);
		try {
			Logger.LOGI(LOG_TAG, "connect cj + " + address);
			bluetoothManager.connect(address, mKey);
		} catch (IOException e) {
			Logger.LOGD(LOG_TAG, e.toString());
		}
	}

	/**
	 * 连接nRF的蓝牙协议的钥匙
	 */
	private static void connectNrf() {
		String address = formatMacAddress(mKey.address);
		// NRF needs mBLE_enable, which defaults to false, and an address that formats; otherwise
		// it reports -2001 and saves a type 1 record.
		if (AppUtil.isNotEmpty(address) && mBLE_enable) {
			bluetoothManager.connectNRF(address);
		} else {
			if (actionListener != null) {
				actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2001);
			}
			saveOpenRecord(1, 0, -2001);
		}
	}

	/**
	 * 连接CSR蓝牙协议的钥匙
	 */
	private static void connectCsr() {
		String address = formatMacAddress(mKey.address);
		// Same condition as connectNrf, but on failure it only reports -2001 and saves no record.
		if (AppUtil.isNotEmpty(address) && mBLE_enable) {
			bluetoothManager.connectCSR(address);
		} else {
			Logger.LOGI(LOG_TAG, "connectCSR error");
			if (actionListener != null) {
				actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2001);
			}
		}
	}

	/**
	 * 格式化Mac地址
	 * 
	 * @param strMacAddress
	 *            无格式的mac 地址
	 * @return format mac 地址，无法格式化时为null
	 */
	private static String formatMacAddress(String strMacAddress) {
		StringBuilder addr = new StringBuilder();
		// Takes the first 12 characters in pairs and drops anything after them, so "A1B2C3D4E5F6"
		// becomes "A1:B2:C3:D4:E5:F6". An address that already contains a colon, or is shorter
		// than 12 characters, returns null.
		if (AppUtil.isNotEmpty(strMacAddress) && strMacAddress.length() >= 12 && strMacAddress.indexOf(":") == -1) {
			addr.append(strMacAddress.substring(0, 2)).append(":").append(strMacAddress.substring(2, 4)).append(":")
					.append(strMacAddress.substring(4, 6)).append(":").append(strMacAddress.substring(6, 8)).append(":")
					.append(strMacAddress.substring(8, 10)).append(":").append(strMacAddress.substring(10, 12));
			return addr.toString();
		} else {
			return null;
		}
	}

	/**
	 * 播放声音提示
	 */
	protected void playTips() {
		// Uses the static context, so init must have run first.
		Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		Ringtone r = RingtoneManager.getRingtone(context.getApplicationContext(), notification);
		r.play();
	}

	/**
	 * 检查蓝牙是否开启
	 */
	public static boolean checkBluetoothEnable() {
		// getDefaultAdapter returns null on a device without Bluetooth, which counts as disabled.
		BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	/**
	 * 初始化时调用此函数，初始化缓存的开门记录
	 */
	private static void syncCachedRecords() {
		// Called from init, so stored records are retried on every start.
		uploadCachedRecords();
	}

	/**
	 * 将本机存储的开门记录上传至喵豆平台
	 */
	private static synchronized void uploadCachedRecords() {
		// Only ids that have a stored file are uploaded, each in a separate task that is given the
		// content and its id; ids without a file are skipped.
		RecordsCache cache = new RecordsCache(context);
		String ids = cache.getAllRecords();
		Logger.LOGI(LOG_TAG, "ids: " + ids);
		Set<String> idList = cache.getAllRecordsList();
		for (String id : idList) {
			FileHelper file = new FileHelper(context, id);
			if (file.bIsFileExist()) {
				Logger.LOGI(LOG_TAG, "sync open door info, file exist: " + file.bIsFileExist());
				String content = file.getJsonStringFromFile();
				// Wrapping the content in brackets makes it a one-element JSON array, the same
				// form that saveOpenRecord sends.
				content = " [ " + content + " ] ";
				new UploadOpenDoorLogTask(context, null).executeTask(new String[] { content, id });
			}
		}
	}

	/**
	 * 读取app key
	 * 
	 * @param context
	 *            上下文环境
	 * @return app key
	 */
	private static String getAppKey(Context context) {
		// Reads the value stored under the name MIAODOU_APP_KEY in the application's manifest
		// meta-data.
		String appKey = readMetaData(context, "MIAODOU_APP_KEY");
		return appKey;
	}

	/**
	 * 读取Meta data
	 * 
	 * @param context
	 *            上下文环境
	 * @param data
	 *            meta data 的名称
	 * @return meta data 的值
	 */
	private static String readMetaData(Context context, String data) {
		String value = null;
		try {
			PackageManager pm = context.getPackageManager();
			// If the package is not found, the exception is printed and null is returned.
			ApplicationInfo appInfo = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			value = appInfo.metaData.getString(data);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 开门请求
	 */
	private static void sendOpenRequest() {
		// Uses the same type mapping as connectItem; the log shows the milliseconds elapsed since
		// openStartTime.
		if (mKey != null) {
			Logger.LOGD(LOG_TAG, "！！！send begin " + (System.currentTimeMillis() - openStartTime));
			switch (mKey.type) {
			case 0:
			case 4:
				sendCjRequest();
				break;
			case 2:
				sendNrfRequest();
				break;
			case 3:
				sendCsrRequest();
				break;
			default:
				break;
			}
		} else {
			Logger.LOGD(LOG_TAG, "Key error");
		}
	}

	/**
	 * 执行开门动作
	 */
	private static void sendCjRequest() {
		// The whole request goes out as one packet built by createPacket.
		byte[] value = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
		if (value != null) {
			try {
				bluetoothManager.writeMessage(NewKeyPacket.createPacket(value));
			} catch (IOException e) {
				Logger.LOGD(LOG_TAG, e.toString());
			}
		}
	}

	/**
	 * 执行nrf开门动作(发送开门请求)
	 */
	private static void sendNrfRequest() {
		byte[] request = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
		// The request is written in 16-byte frames: a 48-byte request gives 48 / 16 = 3 frames,
		// indexes 0 to 2, with a 10 ms pause after each write.
		int frameCount = request.length / 16;
		for (int i = 0; i < frameCount; i++) {
			byte[] value = NewKeyPacket.createPerPacket(request, i);
			bluetoothManager.writeMessageNRF(value);
			AppUtil.sleep(10);
		}
	}

	/**
	 * 执行CSR开门动作(发送开门请求)
	 */
	private static void sendCsrRequest() {
		byte[] request = MDKeyProtocol.getInstance().getRequestForOpen(mKey);
		// Same 16-byte framing as the NRF path, written through the CSR channel.
		int frameCount = request.length / 16;
		for (int i = 0; i < frameCount; i++) {
			byte[] value = NewKeyPacket.createPerPacket(request, i);
			bluetoothManager.writeMessageCSR(value);
			AppUtil.sleep(10);
		}
	}

	/**
	 * 处理接收到的内容，一般为蓝牙返回的信息
	 * 
	 * @param data
	 *            接收到的数据
	 * @param size
	 *            数据的长度
	 */
	private static void handleReceivedData(byte[] data, int size) {
		// Types 0 and 4 collect chunks until the buffer is longer than 8 bytes and its last 4
		// bytes match PACKET_TAIL_BLUETOOTH_2. The buffer is then cut to its body: for a 20-byte
		// buffer, 12 bytes starting at offset 4, which drops the 4-byte head and the 4-byte tail.
		if (mKey != null) {
			switch (mKey.type) {
			case 0:
			case 4:
				// Copies only the first size bytes, because data may hold more than the valid
				// count.
				byte[] tmp = MDNativeKeyUtil.subBytes(data, 0, size);
				if (tmp != null) {
					receiveBuffer = MDNativeKeyUtil.add(receiveBuffer, tmp);
				}
				if (receiveBuffer != null && receiveBuffer.length > 8) {
					String postfix = new String(MDNativeKeyUtil.subBytes(receiveBuffer, receiveBuffer.length - 4, 4));
					if (AppUtil.isNotEmpty(postfix) && postfix.equals(NewKeyPacket.PACKET_TAIL_BLUETOOTH_2)) {
						receiveBuffer = MDNativeKeyUtil.subBytes(receiveBuffer, 4, receiveBuffer.length - 8);
						handleOpenResult();
					}
				}
				break;
			case 2:
			case 3:
				// Types 2 and 3 merge each frame into the buffer, but the end test reads the tail
				// of the newest frame (data), not the buffer. The reply is complete when that tail
				// equals PACKET_TAIL_BLUETOOTH_4 or "03".
				receiveBuffer = NewKeyPacket.appendPacket(receiveBuffer, data);
				Logger.LOGI(LOG_TAG, "final parsing resbytes " + AppUtil.bytes2HexString(receiveBuffer));
				if (receiveBuffer != null) {
					String string = NewKeyPacket.parsePacketNumberTail(data);
					Logger.LOGI(LOG_TAG, "final parsing string " + string);
					if (AppUtil.isNotEmpty(string) && (string.equals(NewKeyPacket.PACKET_TAIL_BLUETOOTH_4) || string.equals("03"))) {
						handleOpenResult();
					}
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 上传开门记录，无网络时保存到本地
	 * 
	 * @param type
	 *            record type
	 * @param timeConsumed
	 *            time consumed
	 * @param errorCode
	 *            error code
	 */
	private static void saveOpenRecord(int type, long timeConsumed, int errorCode) {
		// The record id is the current time in milliseconds, and it is added to the cache before
		// the upload or save so that uploadCachedRecords can find it at the next init. When a
		// network is available the record is uploaded at once; otherwise it is written to a file
		// named after the id.
		RecordsCache cache = new RecordsCache(context);
		String newInfoId = String.valueOf(System.currentTimeMillis());
		cache.addRecords(newInfoId);

		// The record describes whichever key is currently held in mKey.
		OpenDoorInfo info = OpenDoorInfo.createOpenDetailRecord(mKey, type, timeConsumed, errorCode);
		if (AppUtil.isNetwork(context)) {
			String content = " [ " + JSONHelper.toJSON(info) + " ] ";
			new UploadOpenDoorLogTask(context, null).executeTask(new String[] { content, newInfoId });
		} else {
			FileHelper file = new FileHelper(context, newInfoId);
			file.SaveLogToLocalDisk(JSONHelper.toJSON(info));
		}
	}

	/**
	 * Every failure record has type 1 and an elapsed time of 0.
	 */
	private static void recordFailure(int errorCode) {
		saveOpenRecord(1, 0, errorCode);
	}

	/**
	 * 处理门禁开门结果
	 */
	private static void handleOpenResult() {
		if (mKey != null) {
			// The buffer is cleared right after parsing so that the next reply starts empty.
			String status = MDKeyProtocol.getInstance().parseOpen(receiveBuffer, mKey);
			Logger.LOGI(LOG_TAG, "parsing status" + status);
			receiveBuffer = null;
			if (AppUtil.isNotEmpty(status)) {
				// Status "0" is a success: the elapsed time is lastReadTime - openStartTime, so a
				// start of 1000 and a last read of 3500 store 2500. Values above 99999 are stored
				// as 99999, and values above 4000 are only logged. The success record and
				// onComplete both sit inside the listener check.
				if (status.equals("0")) {
					// 开门成功事件回调
					if (actionListener != null) {
						Logger.LOGI(LOG_TAG, "open door done, time spend: " + (lastReadTime - openStartTime));
						if (lastReadTime - openStartTime > 4000) {
							Logger.LOGI(LOG_TAG, "Take too much time");
						}
						if (lastReadTime - openStartTime > 99999) {
							Logger.LOGI(LOG_TAG, "Time error, done at " + lastReadTime + " begin at " + openStartTime);
							saveOpenRecord(0, 99999, 0);
						} else {
							saveOpenRecord(0, lastReadTime - openStartTime, 0);
						}
						actionListener.onComplete(MDAction.ACTION_OPEN_DOOR, mKey);
					}
				} else if (status.equals("1")) {
					// 开门失败事件回调
					if (actionListener != null) {
						actionListener.onError(MDAction.ACTION_OPEN_DOOR, 0);
					}
					saveOpenRecord(1, lastReadTime - openStartTime, 0);
				} else if (status.equals("2")) {
					// 开门延迟事件回调
					if (actionListener != null) {
						actionListener.onError(MDAction.ACTION_OPEN_DOOR, -2003);
					}
					saveOpenRecord(2, lastReadTime - openStartTime, -2003);
				}
			} else {
				// An empty status reports code 0 and saves a type 2 record.
				if (actionListener != null) {
					actionListener.onError(MDAction.ACTION_OPEN_DOOR, 0);
				}
				saveOpenRecord(2, lastReadTime - openStartTime, 0);
			}
		}
		// busy is cleared in every case, even when mKey is null, so the next shake or open can
		// start.
		busy = false;
	}
}
