/*
 * Shows a lessee's view of one parking lock and controls the lock over Bluetooth LE. A loader
 * reads the reservation times and contact number for the lock from a content provider, and these
 * drive a countdown that refreshes every minute. On activity creation the fragment binds
 * BluetoothLeService, checks BLE support and scans for a device whose advertised name equals the
 * lock id; a match stops the scan and asks the service to connect. GATT events arrive as
 * broadcasts, received only between onResume and onPause, and they update the connected flag, the
 * menu icon, the button states, the write characteristic and the lock state parsed from
 * notifications. Open and close clicks write a command built from the user password to that
 * characteristic, and the known lock state survives recreation through the instance-state bundle.
 */
package com.melvilia.pokebao.rentmgr;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melvilia.pokebao.R;
import com.melvilia.pokebao.bluetooth.BluetoothLeService;
import com.melvilia.pokebao.db.PokebaoContracts;
import com.melvilia.pokebao.utils.LogUtils;
import com.melvilia.pokebao.utils.Utils;

/**
 * Reads mDeviceInfo, which only newInstance sets; onViewCreated, onCreateLoader and the scan
 * callback use it without null checks, so instances must come from newInstance.
 */
public class LesseeStatFragment extends LockStatFragmentBase implements
		LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {

	/**
	 * Request code passed with the enable-Bluetooth intent in checkBluetooth.
	 */
	private static final int REQ_ENABLE_BT = 0;

	private static final String TAG = "LesseeStatFragment";
	/**
	 * Bundle key for the last known lock state.
	 */
	private static final String LOCK_STAT = "Lock_Stat";

	/**
	 * Loader id for the lessee-info query.
	 */
	private static final int LESSEEINFO_LOADER = 1;

	/**
	 * Request code used when launching the dialer.
	 */
	private static final int CALLING = 0;

	private Activity mContext;

	/**
	 * Created in onActivityCreated and cleared in onDestroy; it schedules the countdown refresh.
	 */
	private Handler mHandler;

	private ImageButton mOpenLock;
	private ImageButton mCloseLock;
	private TextView mRemainingTime;
	private ImageButton mDial;
	private TextView mSpaceId;
	private ImageButton mShowMap;

	/**
	 * True once the lock state is known, either from a notification or from a restored bundle;
	 * until then mIsStatOn is not used to select buttons.
	 */
	private boolean mIsStatInited;
	private boolean mIsStatOn;

	private String mDialNumber;
	/**
	 * Both values are compared directly with System.currentTimeMillis in refreshUi, so they share
	 * its millisecond unit.
	 */
	private long mReservedBegin;
	private long mReservedLength;

	/**
	 * refreshUi posts this runnable again each minute while the reservation is still running.
	 */
	private Runnable mRefreshUi = new Runnable() {

		@Override
		public void run() {
			refreshUi();
		}
	};

	public static LesseeStatFragment newInstance(
			CarLocksStateHolder deviceInfo) {

		LesseeStatFragment fragment = new LesseeStatFragment();
		fragment.mDeviceInfo = deviceInfo;

		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContext = getActivity();
		mHandler = new Handler();
		// A bundle exists only after recreation; the saved state is then treated as known, so
		// updateButton can show it before a new notification arrives.
		if (savedInstanceState != null) {
			mIsStatOn = savedInstanceState.getBoolean(LOCK_STAT);
			mIsStatInited = true;
		}

		// The query results fill the dial number and reservation fields in onLoadFinished.
		getLoaderManager().initLoader(LESSEEINFO_LOADER, null, this);

		// Binding is asynchronous and mBluetoothLeService stays null until onServiceConnected,
		// while checkBluetooth may start a scan at once. A match that arrives before binding makes
		// onConnect throw, and the scan callback's catch then rescans.
		bindServiceConnection();
		checkBluetooth();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.lockcontrollayout, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mOpenLock = (ImageButton) view.findViewById(R.id.lc_openlock);
		mOpenLock.setOnClickListener(this);

		mCloseLock = (ImageButton) view.findViewById(R.id.lc_closelock);
		mCloseLock.setOnClickListener(this);

		mRemainingTime = (TextView) view.findViewById(R.id.lc_remaining);

		mDial = (ImageButton) view.findViewById(R.id.lc_dial);
		mDial.setOnClickListener(this);
				
		mSpaceId = (TextView) view.findViewById(R.id.ic_spaceid);
		// Shows the position id followed by a fixed suffix, or a placeholder string when the id is
		// empty.
		mSpaceId.setText(!TextUtils.isEmpty(mDeviceInfo.mPosId) ? mDeviceInfo.mPosId + "号车位" : getString(R.string.posid_lack));

		mShowMap = (ImageButton) view.findViewById(R.id.lc_showmap);
		mShowMap.setOnClickListener(this);
		// Applies the current connection and lock state, so a restored state shows at once.
		updateButton();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// Item id 3 is the connection item added in onCreateOptionsMenu; the GATT receiver changes
		// connected and then calls invalidateOptionsMenu, which brings the menu back here to swap
		// the icon.
		if (!connected) {

			menu.findItem(3).setIcon(R.drawable.bt_disconnect)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {

			menu.findItem(3).setIcon(R.drawable.bt_connected)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Removes every item already in the menu, so the connection item is the only one left.
		menu.clear();
		if (!connected) {

			menu.add(Menu.NONE, 3, 2, R.string.lock_connection).setIcon(R.drawable.bt_disconnect)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		} else {

			menu.add(Menu.NONE, 3, 2, R.string.lock_connection).setIcon(R.drawable.bt_connected)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every selected item is handled as the connection item: while disconnected it starts a
		// new scan, otherwise it only confirms the connection.
		if (!connected) {
			Toast.makeText(mContext, getString(R.string.retry_connect),
					Toast.LENGTH_SHORT).show();
			startScan();

		} else {
			Toast.makeText(mContext, R.string.connect_ok, Toast.LENGTH_SHORT)
					.show();
		}

		return true;
	}

	@Override
	public void onPause() {

		super.onPause();
		LogUtils.d(TAG, "onPause");
		// Stops the pending countdown refresh while paused.
		mHandler.removeCallbacks(mRefreshUi);
		mContext.unregisterReceiver(mGattUpdateReceiver);

	}

	@Override
	public void onResume() {

		super.onResume();
		// On API 33 and above the flag marks the receiver as not exported, so only broadcasts from
		// inside the app reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mContext.registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(mGattUpdateReceiver,
					makeGattUpdateIntentFilter());
		}
		LogUtils.d(TAG, "onResume");
	}

	/**
	 * Static, so all instances share it; checkBluetooth assigns it and onConnect reads it.
	 */
	private static BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothDevice mBluetoothDevice = null;

	/**
	 * Set only by the GATT broadcasts; it gates commands, the menu icon and the button selection.
	 */
	private boolean connected = false;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// If the service cannot initialize Bluetooth, the fragment leaves through finish.
			if (!mBluetoothLeService.initialize()) {

				LogUtils.d(TAG, "Unable to initialize Bluetooth");

				finish();

			}

			LogUtils.d(TAG, " service connected");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	private BluetoothLeService mBluetoothLeService;
	private BluetoothGattCharacteristic mBluetoothCharacteristic;

	private LeScanCallback mLeScanCallback = new LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi,
				byte[] scanRecord) {

			// onDestroy clears mContext, so the activity is fetched again here, and a result that
			// arrives while detached is skipped.
			if (mContext != null
					|| (mContext = LesseeStatFragment.this.getActivity()) != null) {

				// Scan results can arrive off the main thread; matching and connecting run on the
				// UI thread.
				mContext.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						LogUtils.d(TAG, "D name=" + device.getName() + "/ " + mDeviceInfo.mLockId);

						// The lock is the device whose advertised name equals the lock id; devices
						// without a name are ignored.
						if (device.getName() != null
								&& device.getName().equals(mDeviceInfo.mLockId)) {
							try {
								// Stopping the scan first keeps later results from starting
								// another connect.
								mBluetoothAdapter.stopLeScan(mLeScanCallback);

								mBluetoothDevice = device;
								onConnect();
							} catch (Exception e) {

								// On any failure it waits 5 ms and rescans, unless a connection
								// was reported in the meantime.
								try {
									Thread.sleep(5);

									if (!connected) {
										startScan();

									}
								} catch (InterruptedException e1) {

									e1.printStackTrace();
								}

							}
						}
					}
				});
			}
		}
	};

	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// These action strings must match the ones registered in makeGattUpdateIntentFilter
			// for the broadcast to reach this branch.
			if ("com.example.ti.ble.common.ACTION_GATT_CONNECTED".equals(action)) {
				connected = true;
				LogUtils.d(TAG, "LSF GATT Connected Successfully");
				if (mContext != null) {
					mContext.invalidateOptionsMenu();
				}
				// 更新链接状态
				updateButton();

			} else if ("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED"
					.equals(action)) {
				connected = false;
				updateButton();
				mBluetoothLeService.close();

				if (mContext != null) {
					mContext.invalidateOptionsMenu();
				}

				LogUtils.d(TAG, "GATT Disconnected");

			} else if ("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED"
					.equals(action)) {

				LogUtils.d(TAG, "GATT Service Discovered");

				// The lock buttons are enabled only after service discovery. If the service
				// returns a null characteristic, the previous one is kept.
				mOpenLock.setEnabled(true);
				mCloseLock.setEnabled(true);

				BluetoothGattCharacteristic tempCharacteristic = mBluetoothLeService
						.getGattCharacteristic(false);
				if (tempCharacteristic != null) {
					mBluetoothCharacteristic = tempCharacteristic;

				}
			} else if ("com.example.ti.ble.common.ACTION_DATA_NOTIFY".equals(action)) {
				LogUtils.d(TAG, " Data Notify");

				Bundle bundle = intent.getExtras();
				// Only notifications from the characteristic with this UUID are parsed for lock
				// state; all others are ignored.
				if (bundle.getString("com.example.ti.ble.common.EXTRA_UUID").equals(
						"0000fff4-0000-1000-8000-00805f9b34fb")) {

					byte[] recvData = bundle
							.getByteArray("com.example.ti.ble.common.EXTRA_DATA");

					if (recvData != null && recvData.length > 0) {

						// Formats each byte as two uppercase hex digits followed by a space. For
						// example, bytes 0x01 and 0x2A give "01 2A" after trim, and showResult
						// then reads the final digit "A".
						StringBuilder stringBuilder = new StringBuilder(
								recvData.length);
						for (byte byteChar : recvData) {
							stringBuilder.append(String.format("%02X ", byteChar));
						}

						showResult(stringBuilder.toString().trim());
					}

				}

			}

		}
	};

	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.example.ti.ble.common.ACTION_GATT_DISCONNECTED");
		intentFilter
				.addAction("com.example.ti.ble.common.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.example.ti.ble.common.ACTION_DATA_NOTIFY");
		return intentFilter;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Only mIsStatOn is saved; on restore, the presence of the bundle marks the state as
		// known.
		outState.putBoolean(LOCK_STAT, mIsStatOn);
	}

	/**
	 * Pops the back stack when an entry exists, so only this fragment leaves; otherwise it
	 * finishes the whole activity.
	 */
	private void finish() {
		FragmentManager fMgr = getFragmentManager();
		if (fMgr.getBackStackEntryCount() > 0) {

			getFragmentManager().popBackStack();
		} else {

			getActivity().finish();
		}
	}

	private void bindServiceConnection() {
		Context context = getActivity();
		Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
		boolean bound = context.bindService(gattServiceIntent,
				mServiceConnection, Context.BIND_AUTO_CREATE);
		if (bound) {
			LogUtils.d(TAG, "bind success");

		} else {

			LogUtils.d(TAG, "bind Failed");

		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {

		// Selects lessee rows whose ref_id equals the device id; onLoadFinished reads only the
		// first row.
		return new CursorLoader(mContext,
				PokebaoContracts.LesseeInfo.CONTENT_URI,
				PokebaoContracts.LesseeInfo.PROJECTIONS, "ref_id = ?",
				new String[] { String.valueOf(mDeviceInfo.mId) }, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

		// An empty cursor keeps the earlier values and starts no countdown.
		if (cursor != null && cursor.moveToFirst()) {

			mDialNumber = Utils.getCursorValueString(cursor,
					"lessor_contact");
			mReservedBegin = Utils.getCursorValueLong(cursor,
					"reserve_begin");
			mReservedLength = Utils.getCursorValueLong(cursor,
					"reserve_length");

			// Posting restarts the self-rescheduling countdown with the new reservation values.
			mHandler.post(mRefreshUi);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {
		case R.id.lc_showmap: {
			if (mContext != null) {
				Toast.makeText(mContext, getString(R.string.map_preparing),
						Toast.LENGTH_SHORT).show();
			}
		}
			break;

		case R.id.lc_dial: {
			if (TextUtils.isEmpty(mDialNumber)) {

				Toast.makeText(mContext, getString(R.string.contact_lack),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Intent dialintnt = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ mDialNumber));
			// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
			startActivityForResult(dialintnt, CALLING);
		}
			break;

		case R.id.lc_openlock: {

			// The open and close commands are sent only while a GATT connection is reported.
			if (!connected) {

				Toast.makeText(mContext, getString(R.string.bt_not_on),
						Toast.LENGTH_SHORT).show();
				return;
			}

			// The argument is close, so false requests opening.
			sendSwitchCmdToDevice(false);
		}
			break;

		case R.id.lc_closelock: {

			if (!connected) {

				Toast.makeText(mContext, getString(R.string.bt_not_on),
						Toast.LENGTH_SHORT).show();
				return;
			}

			sendSwitchCmdToDevice(true);
		}
			break;

		default:
			break;
		}
	}

	private void sendSwitchCmdToDevice(boolean close) {

		// Skips the write when the known state already matches the request, with close matching
		// mIsStatOn true. For example, if the lock was reported as RISE and the user taps close,
		// true == true, so only the success toast shows.
		if (mIsStatInited && mIsStatOn == close) {

			Toast.makeText(getActivity(), getString(R.string.operation_success),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Without a user password no command is built and nothing is sent.
		if (mDeviceInfo != null && !TextUtils.isEmpty(mDeviceInfo.mUsrPsw)) {

			if (close) {

				// The command is the password followed by a fixed suffix; open and close use
				// different suffixes.
				String command = mDeviceInfo.mUsrPsw + "UA0200000";
				sendToDevice(command);
			} else {

				String command = mDeviceInfo.mUsrPsw + "UA0100000";
				sendToDevice(command);
			}
		}
	}

	private void refreshUi() {

		// Counting starts from the later of now and the reservation start, so the full length
		// shows before the reservation begins. For example, with begin 10:00 and length 2 h, at
		// 9:00 it shows 2 h and at 11:30 it shows 30 min.
		long calTms = mReservedBegin < System.currentTimeMillis() ? System
				.currentTimeMillis() : mReservedBegin;

		if (calTms < mReservedBegin + mReservedLength) {

			mRemainingTime.setText(Utils
					.formatRemainingTime(mReservedBegin + mReservedLength
							- calTms));
		} else {

			// Once the reservation has ended, a zeroed placeholder is shown.
			mRemainingTime.setText("00/00/00");
		}

		// Reschedules every minute only while a loaded reservation, one with a positive start, has
		// not yet ended.
		if (mReservedBegin > 0
				&& mReservedLength + mReservedBegin > System.currentTimeMillis()) {

			mHandler.postDelayed(mRefreshUi, 60 * 1000);
		}
	}

	private void sendToDevice(String cmd) {
		if (connected) {
			try {
				// The characteristic exists only after service discovery; before that, a send
				// attempt only shows a failure toast.
				if (null != mBluetoothCharacteristic) {
					mBluetoothLeService.writeCharacteristic(
							mBluetoothCharacteristic, cmd);
				} else {
					Toast.makeText(getActivity().getApplicationContext(),
							R.string.send_failed, Toast.LENGTH_SHORT).show();

				}
			} catch (Exception e) {
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unbinds the service bound in onActivityCreated, then drops references, so later scan
		// callbacks fetch the activity again.
		mContext.unbindService(mServiceConnection);
		mContext = null;
		mBluetoothCharacteristic = null;
		mHandler = null;
	}

	private void checkBluetooth() {

		// The fragment leaves at once if the device lacks BLE hardware.
		if (!getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(getActivity(), R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		mBluetoothManager = (BluetoothManager) getActivity().getSystemService(
				Context.BLUETOOTH_SERVICE);
		// getAdapter returns null when the device has no Bluetooth adapter.
		mBluetoothAdapter = mBluetoothManager.getAdapter();

		if (mBluetoothAdapter == null) {

			Toast.makeText(getActivity(), R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// When Bluetooth is off, it asks the user to enable it and pops the back stack instead of
		// scanning; otherwise scanning starts at once.
		if (!mBluetoothAdapter.isEnabled()) {
			
		    Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		    startActivityForResult(enableIntent, REQ_ENABLE_BT);
		    getFragmentManager().popBackStack();
		} else {
			
			startScan();
		}
		
	}

	/**
	 * The scan runs until onLeScan finds the matching device and stops it.
	 */
	protected void startScan() {

		LogUtils.d(TAG, " start Scan");
		mBluetoothAdapter.startLeScan(mLeScanCallback);

	}

	private void onConnect() {

		// A connect is requested only when the system reports the device as disconnected;
		// connecting, connected and disconnecting states are left alone.
		int connState = mBluetoothManager.getConnectionState(
				mBluetoothDevice, BluetoothGatt.GATT);
		switch (connState) {
		case BluetoothGatt.STATE_CONNECTING:

			break;
		case BluetoothGatt.STATE_CONNECTED:

			break;
		case BluetoothGatt.STATE_DISCONNECTING:

			break;
		case BluetoothGatt.STATE_DISCONNECTED:

			boolean ok = mBluetoothLeService.connect(mBluetoothDevice
					.getAddress());

			if (!ok) {

				Toast.makeText(getActivity(), R.string.connect_failed,
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	private void showResult(String resultStr) {

		// Parses the final hex digit of the formatted data. For example, "01 2A" gives "A", which
		// is 10. The result is then compared with Constant.RISE and Constant.DOWN.
		int result = (Integer.parseInt(resultStr.substring(resultStr.length() - 1), 16)) % 16;

		LogUtils.d(TAG, "LSF show Result " + result);
		// Acts when the state is unknown or differs from the stored one. A value equal to neither
		// RISE nor DOWN still marks the state as known but leaves mIsStatOn unchanged.
		if (!mIsStatInited || mIsStatOn != (result == Constant.RISE)) {

			mIsStatInited = true;
			if (result == Constant.RISE) {

				mIsStatOn = true;
			} else if (result == Constant.DOWN) {

				mIsStatOn = false;
			}

			updateButton();
		}
	}

	private void updateButton() {
		// While disconnected, neither button is selected; while connected with an unknown state,
		// the previous selection stays.
		if (!connected) {
			mOpenLock.setSelected(false);
			mCloseLock.setSelected(false);
		} else {

			if (mIsStatInited) {

				// Selection marks the current state: a raised lock selects close, and a lowered
				// one selects open.
				if (mIsStatOn) {

					mOpenLock.setSelected(false);
					mCloseLock.setSelected(true);
				} else {

					mOpenLock.setSelected(true);
					mCloseLock.setSelected(false);
				}
			}
		}
	}
}
