/*
 * Keeps a sync service running: START_STICKY asks the system to restart it after it is killed, and
 * every bind returns the single binder created in onCreate by SyncServiceImpl.newInstance.
 */
package com.melvilia.pokebao.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.melvilia.pokebao.utils.LogUtils;

public class SyncService extends Service {
	private String TAG = SyncService.class.getSimpleName();

	private SyncServiceImpl mBinder;
	private Object mWaitObject = new Object();
	private Thread mAutoSyncThread = new Thread(){
		public void run() {


		};
	};

	@Override
	public void onCreate(){
		super.onCreate();

		mBinder = SyncServiceImpl.newInstance(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		LogUtils.d(TAG, "onBind " + this);
		return mBinder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

}
