/*
 * Coordinates the Bluetooth paths: a classic BluetoothService, two bound BLE UART services (NRF
 * and CSR), a BluetoothScan scanner, and a queue of open-door requests. initBluetooth must run
 * first, because it sets the BLE flag, creates the scanner, the handler and the classic service,
 * and binds both BLE services when BLE is supported; most other methods dereference fields it
 * sets. The classic service, the scanner and the broadcast receiver are all given
 * bluetoothHandler, and its cases turn their messages into calls on the single static
 * BluetoothListener. registerReceiver attaches one receiver to the GATT actions of both UART
 * flavours, the IO-finished broadcast, ACL disconnects and adapter state changes.
 */
package com.dalretec.miaodou.sdk.core.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.dalretec.miaodou.sdk.MiaodouKeyAgent;
import com.dalretec.miaodou.sdk.common.util.AppUtil;
import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue.Comment;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue.MsgDef;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue.OpenDoorPair;
import com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue.OpenDoorQueue;
import com.dalretec.miaodou.sdk.core.model.MDVirtualKey;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * 蓝牙管理类
 * 
 */
public class MDBluetoothManager {

    private static final String TAG = "MDBluetoothManager";

    /**
     * Created on the first getInstance call and reused afterwards, so only the first caller's
     * Context is ever kept.
     */
    private static MDBluetoothManager instance;

    /**
     * Used to bind and unbind the BLE services, register receivers and send the IO-finished
     * broadcast.
     */
    private Context               mContext;

    /**
     * Null until registerReceiver runs, which lets unregisterReceiver skip when nothing was
     * registered.
     */
    private BluetoothLeBroadcastReceiver mBluetoothLeReceiver;

    /**
     * Static so the static nested BluetoothHandler can read it directly; setBTListener replaces
     * it, and every handler case checks it for null first.
     */
    private static BluetoothListener    bluetoothListener;
    /**
     * Created in initBluetooth and handed to the scanner, the classic service and the broadcast
     * receiver, so their events all end up in one handleMessage.
     */
    private BluetoothHandler            bluetoothHandler;

    /**
     * Set only when the bound service connects, and cleared on disconnect or in stop_ble_service.
     */
    private NRFUartService nrfService;
    private CSRUartService csrService;
    /**
     * Null until initBluetooth runs, and so is the value getBluetoothService returns before that.
     */
    private BluetoothService bluetoothService;
    private BluetoothScan       mBluetoothScan;

    private MDBluetoothManager (Context context){
        mContext = context;
    }
    
    public BluetoothService getBluetoothService() {
  		return bluetoothService;
  	}

    public static MDBluetoothManager getInstance (Context context) {
        if (instance == null) {
            instance = new MDBluetoothManager(context);
        }
        return instance;
    }

    /**
     * The listener is held statically, so a later call replaces it for every handler case.
     */
    public void setBTListener (BluetoothListener listener) {
        bluetoothListener = listener;
    }
    
    /* 初始化蓝牙 */
    public void initBluetooth () {
        Logger.LOGI(TAG, "initBluetooth");
        // The flag is set to true here when the device reports BLE support and is left unchanged
        // otherwise.
        if (mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            MiaodouKeyAgent.mBLE_enable = true;
        }
        mBluetoothScan = BluetoothScan.getInstance(mContext);
        // The handler keeps a back-reference to this manager so it can call sendBroadcast when an
        // IO-finished message arrives.
        bluetoothHandler = new BluetoothHandler(this);
        bluetoothService = new BluetoothService(mContext, bluetoothHandler);
        
        Logger.LOGI(TAG, "is ble enable " + MiaodouKeyAgent.mBLE_enable);
        // Binding is asynchronous, so nrfService and csrService stay null until their
        // onServiceConnected callbacks run.
        if (MiaodouKeyAgent.mBLE_enable) {
            Logger.LOGI(TAG, "mBLE_enable init begin");
            service_nrf_init();
            service_csr_init();
        }
    }

    /**
     * Returns false both when the device has no Bluetooth adapter and when the adapter is switched
     * off.
     */
    public boolean checkBluetoothEnable () {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            return false;
        }
        return true;
    }

    private void service_nrf_init () {
        Logger.LOGI(TAG, "NRF init begin");
            Intent bindIntent = new Intent(mContext, NRFUartService.class);
            // BIND_AUTO_CREATE starts the service if needed, and the binder arrives later in
            // nrfServiceConnection.
            mContext.bindService(bindIntent, nrfServiceConnection, Context.BIND_AUTO_CREATE);
    }
    private void service_csr_init() {
       	 Intent bindIntent = new Intent(mContext, CSRUartService.class);
            mContext.bindService(bindIntent, csrServiceConnection, Context.BIND_AUTO_CREATE);
   }
    protected ServiceConnection nrfServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName className, IBinder rawBinder) {
            Logger.LOGI(TAG, "NFR connection call back, service init");
            // The cast relies on the binder being the LocalBinder of NRFUartService, which is the
            // class bound in service_nrf_init.
            nrfService = ((NRFUartService.LocalBinder) rawBinder).getService();
            if (!nrfService.initialize()) {
            }

        }

        @Override
        public void onServiceDisconnected (ComponentName classname) {
            // Clearing the field makes the null checks in connectNRF, enableNRF and
            // close_service_ble skip the service.
            nrfService = null;
        }
    };
    
    protected ServiceConnection csrServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected (ComponentName className, IBinder rawBinder) {
        	csrService = ((CSRUartService.LocalBinder) rawBinder).getService();
            if (!csrService.initialize()) {
            }

        }

        @Override
        public void onServiceDisconnected (ComponentName className) {
        	csrService = null;
        }
    };

    /**
     * A fresh receiver is registered under four separate filters, and the single
     * unregisterReceiver call in unregisterReceiver removes all four registrations.
     */
    public void registerReceiver () {
        mBluetoothLeReceiver = new BluetoothLeBroadcastReceiver(bluetoothHandler);
        mContext.registerReceiver(mBluetoothLeReceiver, makeGattUpdateIntentFilter());
        
        // This is the same action that BluetoothHandler broadcasts through sendBroadcast, so the
        // receiver also hears the manager's own IO-finished reports.
        mContext.registerReceiver(mBluetoothLeReceiver, new IntentFilter(MsgDef.IO_FINISHED_MSG));
        
        mContext.registerReceiver(mBluetoothLeReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        
        // Adapter on/off changes and scan-mode changes share one filter.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);  
        filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED); 
        mContext.registerReceiver(mBluetoothLeReceiver, filter);
    }

    public void unregisterReceiver () {
    	// Android throws IllegalArgumentException when unregistering a receiver that is not
    	// registered, and the catch keeps that from reaching the caller.
    	try {
	    	if(null != mBluetoothLeReceiver ) {
	            mContext.unregisterReceiver(mBluetoothLeReceiver);
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    		
    	}
    }

    /**
     * Collects the GATT actions of both UART services; the CSR set has no action for devices that
     * lack UART support.
     */
    private IntentFilter makeGattUpdateIntentFilter () {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.nordicsemi.nrfUART.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.nordicsemi.nrfUART.DEVICE_DOES_NOT_SUPPORT_UART");
        
        intentFilter.addAction("com.hm.csrUART.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.hm.csrUART.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.hm.csrUART.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.hm.csrUART.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    /**
     * Delegates to BluetoothService.start() and does nothing before initBluetooth has created the
     * service.
     */
    public void cancel_service () {
        if (null != bluetoothService) {
            bluetoothService.start();
        }
    }

    public void cancel_service_open () {
        if (null != bluetoothService) {
            bluetoothService.open_cancel();
        }
    }

    /**
     * Each BLE service may be unbound independently, so each is checked for null on its own.
     */
    public void close_service_ble () {
        if (null != nrfService) {
            nrfService.close();
        }
        
        if(null != csrService) {
        	csrService.close();
        }

    }
    
    public void stop_service () {
        if (null != bluetoothService) {
            bluetoothService.stop();
        }
    }
    
    public void stop_ble_service () {
    	// Unbinds only when the flag is set, matching initBluetooth, which binds only in that
    	// case; the fields are then nulled so later calls skip the services.
    	if ( MiaodouKeyAgent.mBLE_enable ) {
	        mContext.unbindService(nrfServiceConnection);
	        
	        if (null != nrfService) {
	            nrfService.stopSelf();
	            nrfService = null;
	        }
	        
	        mContext.unbindService(csrServiceConnection);
	
	        if (null != csrService) {
	        	csrService.stopSelf();
	        	csrService = null;
	        }
    	}
    }
    
    public void enableNRF(){
    	if(null != nrfService)		
          nrfService.enableTXNotification();
    }
    
    public void scan () {
    	// Results come back through bluetoothHandler, whose TYPE_SCAN_FINISH and
    	// TYPE_SCAN_FINISH_NULL cases pass them on to the listener.
    	mBluetoothScan.doDiscovery(bluetoothHandler);
    }
    
    public void scanBind () {
    	// The BLE flag is passed along so the bind scan knows whether BLE is available.
    	mBluetoothScan.doDiscoveryForBind(bluetoothHandler, MiaodouKeyAgent.mBLE_enable);
    }
    
    public void scanItem (MDVirtualKey key) {
    	mBluetoothScan.doDiscovery(bluetoothHandler, key);
    }

  //增加开锁指令
    public void connect (String address, MDVirtualKey mKey) throws IOException {
		OpenDoorPair pair = new OpenDoorPair(address,mKey);
		// The comment is set up before validation; the handler's MSG_MODE_IO_FINISHED case later
		// writes the error message and elapsed time onto the pair's last comment.
		pair.initComment();
    	// The pair is queued only when there is a key and a non-empty address; otherwise only a
    	// warning is logged.
    	if(null != mKey && AppUtil.isNotEmpty(address)) {
		 	OpenDoorQueue.getQueue().accept(pair);
		} else {
			Log.w(TAG, "No key matched the given device!");
		}
		
		
    }
  
    public void connectNRF (String address) {
        Logger.LOGI(TAG, "NRF connect begin " + address);
        // Connects only after the bound service has arrived and the address is non-empty;
        // otherwise it just logs.
        if (null != nrfService && AppUtil.isNotEmpty(address)){
        	Logger.LOGI(TAG, "NRF service.connect");
        	nrfService.connect(address);
        }else {
        	Logger.LOGI(TAG, "NRF connect break");
        } 
        	
    }
    
    public void connectCSR(String address) {
        if ((null != csrService) && AppUtil.isNotEmpty(address)){
        	Logger.LOGI(TAG, "connectcsr");
        	csrService.connect(address);
        }else {
        	Logger.LOGI(TAG, "connectcsr csrService error");
        } 
    	
    }

    public void writeMessage (byte[] out) throws IOException {
    	// Requires initBluetooth to have run, since bluetoothService is dereferenced directly.
    	bluetoothService.write(out); 
    }

    public void writeMessageNRF (byte[] out) {
    	// Requires the NRF service to be connected, because there is no null check here; the same
    	// holds for csrService in writeMessageCSR.
    	nrfService.writeRXCharacteristic(out);
    }
    public void writeMessageCSR (byte[] out) {
    	csrService.writeValues(out);
    }
    
    /**
     * Broadcasts the message under extra "MSG" and the code under extra "NUM"; the handler calls
     * it with IO_FINISHED_MSG and msg.arg1.
     */
    private void sendBroadcast (String msg, String intentAction, int errcode) {
		
		Intent intent = new Intent(intentAction);
		intent.putExtra("MSG", msg);
        intent.putExtra("NUM", errcode);
		this.mContext.sendBroadcast(intent);
	}

	/**
	 * The Handler() constructor binds to the looper of the thread that creates it (the one calling
	 * initBluetooth), so every listener callback below runs on that thread.
	 */
	public static class BluetoothHandler extends Handler{

		MDBluetoothManager mdManager;
		public BluetoothHandler(MDBluetoothManager md){
			mdManager = md;
		}

		@Override
	    public void handleMessage (Message msg) {
	        switch (msg.what) {
	        case BluetoothService.MESSAGE_STATE_CHANGE:
	            switch (msg.arg1) {
	            // An IOException thrown from connected() is reported to the listener as
	            // not_connected.
	            case BluetoothService.STATE_CONNECTED:
	                if (null != bluetoothListener) {
	                	try{ 
	                		bluetoothListener.connected();
	                	} catch (IOException e) {
	                		bluetoothListener.not_connected();
	                	}
	                }
	                break;
	            case BluetoothService.STATE_NOT_CONNECTED:
	                if (null != bluetoothListener) {
	                    bluetoothListener.not_connected();
	                }
	                break;
	            case BluetoothService.STATE_DISCONNECTED:
	                if (null != bluetoothListener) {
	                    bluetoothListener.disconnected();
	                }
	                break;
	            }
	            break;
	        case BluetoothService.MESSAGE_READ:
	            if (null != bluetoothListener) {
	                try {
	                    // msg.obj must be a byte[]; arg1 is passed through unchanged, and an
	                    // IOException is reported as not_connected.
	                    bluetoothListener.read_message((byte[]) msg.obj, msg.arg1);
	                } catch (IOException e) {
	                    bluetoothListener.not_connected();
	                }
	            }
	            break;
	        case BluetoothScan.TYPE_SCAN_FINISH:
	            if (null != bluetoothListener) {
	                bluetoothListener.discovery(msg.obj);
	            }
	            break;
	        case BluetoothScan.TYPE_SCAN_FINISH_NULL:
	            if (null != bluetoothListener) {
	                bluetoothListener.not_discovery();
	            }
	            break;
	            
	            
	        case MsgDef.MSG_MODE_IO_FINISHED:
	        	MsgDef.IOFinishedResult obj = (MsgDef.IOFinishedResult)msg.obj;
	        	
	        	try {
	        		// A non-success errcode is only logged; the steps that follow run the same way
	        		// for success and failure.
	        		if(obj.errcode != MsgDef.IO_SUCC){
						Logger.LOGI(TAG, "传感器返回错误信息:"+obj.errcode);
	        		}
	        		
	 				try {
						// If the pair has no last comment, this line throws; the exception is
						// caught below, so disconnected() is skipped, but the broadcast in finally
						// is still sent.
						obj.getOpenDoorPair().getLastComment().setComment(obj.getErrmsg());
						Comment comm = obj.getOpenDoorPair().getLastComment();
						if(comm != null){
							// The comment's createtime is compared with System.nanoTime, so it
							// must be a nanoTime reading; for example, a difference of
							// 1,500,000,000 ns becomes "1500" milliseconds.
							String timecost = ""+TimeUnit.MILLISECONDS.convert(System.nanoTime()-comm.getCreatetime(), TimeUnit.NANOSECONDS);
							comm.setAtime(timecost);
						}
						if (null != bluetoothListener) {
							bluetoothListener.disconnected();
						}
					} catch (Exception e) {
						Log.e(TAG, ""+e.getMessage());
					}
	        	}finally{
	        		// Runs in finally so the IO-finished broadcast goes out even when the listener
	        		// or the comment update throws.
	        		this.mdManager.sendBroadcast(obj.getErrmsg(), MsgDef.IO_FINISHED_MSG, msg.arg1);
	        	}
	        	break;
	        case BluetoothLeBroadcastReceiver.WHAT_READMESSAGE:
	            if (null != bluetoothListener) {
	                try {
	                    bluetoothListener.read_message((byte[]) msg.obj, msg.arg1);
	                } catch (IOException e) {
	                    // Unlike MESSAGE_READ, an IOException from a BLE read is reported as
	                    // disconnected rather than not_connected.
	                    bluetoothListener.disconnected();
	                }
	            }
	            break;
	        // Service discovery on a BLE link is reported to the listener as a connection, with an
	        // IOException mapped to not_connected.
	        case BluetoothLeBroadcastReceiver.WHAT_DISCOVERD:
	            if (null != bluetoothListener) {
	            	try{ 
	            		bluetoothListener.connected();
	            	} catch (IOException e) {
	            		bluetoothListener.not_connected();
	            	}
	            }
	            break;
	        case BluetoothLeBroadcastReceiver.WHAT_DISCONNECTED:
	            if (null != bluetoothListener) {
	                bluetoothListener.disconnected();
	            }
	            break;
	        }
	    }
	}
}
