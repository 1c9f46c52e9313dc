/*
 * Runs door-open requests one at a time on a single worker thread. accept puts a pair on an
 * unbounded blocking queue, and the worker takes one, asks the Bluetooth service to connect to its
 * address, then blocks until notifyTakeNext is called before taking the next. Code handling the
 * end of a connection must call notifyTakeNext once per request, or the worker waits forever and
 * later requests stay queued. The singleton is created lazily in the synchronized getQueue, and
 * its constructor starts the thread.
 */
package com.dalretec.miaodou.sdk.core.bluetooth.BtCommandQueue;

import android.util.Log;

import com.dalretec.miaodou.sdk.common.util.Logger;
import com.dalretec.miaodou.sdk.core.bluetooth.MDBluetoothManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 队列的单例对象
 * 
 */
public class OpenDoorQueue {

    private final static String tag = OpenDoorQueue.class.getName();

    //
    // 开启 开门的队列
    //
    private static OpenDoorQueue instance = null;

    OpenDoorThread openDoorThread = null;

    private OpenDoorQueue() {
        initOpenDoorQueue();
    }

    public synchronized static OpenDoorQueue getQueue() {
        if (instance == null) {
            instance = new OpenDoorQueue();
        }
        return instance;
    }

    private void initOpenDoorQueue() {
        openDoorThread = new OpenDoorThread();
        Thread t = new Thread(openDoorThread, "OpenDoorQueue");
        t.start();
        Logger.LOGI(tag, "开门修改为单线程，启动完成...");
    }

    public void accept(final OpenDoorPair openDoorPair) {
        openDoorThread.accept(openDoorPair);
    }

    public void notifyTakeNext() {
        openDoorThread.notifyTakeNext();
    }

    /**
     * 开门访问的请求队列
     */
    private class OpenDoorThread implements Runnable {
        private volatile boolean ready = false;
        private BlockingQueue<OpenDoorPair> pendingPairs = new LinkedBlockingQueue<OpenDoorPair>();
        private volatile boolean stopped = false;
        private String tag = OpenDoorThread.class.getSimpleName();

        public OpenDoorThread() {
            Logger.LOGI(tag, "Open door thread inited...");
        }

        public void stop() {
            this.stopped = true;
        }

        public void accept(final OpenDoorPair request) {
            pendingPairs.add(request);
            Logger.LOGI(tag, "Get new requirement and queue size is  \uff1a" + pendingPairs.size());
        }

        @Override
        public void run() {
            try {
                while (!stopped) {
                    // take blocks while the queue is empty; an interrupt here ends run, while an
                    // exception from a single request is only logged and the loop moves on.
                    OpenDoorPair pair = pendingPairs.take();
                    try {
                        connectAndWait(pair);
                    } catch (Exception e) {
                        Log.e(tag, "" + e.getMessage());
                    }
                }
            } catch (InterruptedException e) {
                Logger.LOGI(tag, "SMUpServer thread was interrupted.  This occurs when close() is called");
            }
            Logger.LOGI(tag, "SMUpServer is exiting");
        }

        // Starts the connection, then blocks until notifyTakeNext() is called
        private void connectAndWait(OpenDoorPair pair) {
            // Cleared before connect so that a notifyTakeNext arriving even before the wait below
            // still releases this request, while one that came while the worker was idle is
            // discarded.
            ready = false;

            MDBluetoothManager.getInstance(null).getBluetoothService().connect(pair.getAddress(), pair);

            synchronized (this) {
                while (!ready) {
                    try {
                        // Interrupts are swallowed here; only ready ends the wait, and the loop
                        // also absorbs spurious wakeups.
                        this.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            Logger.LOGI(tag, "Ready to get next request..");
        }

        public void notifyTakeNext() {
            synchronized (this) {
                ready = true;
                this.notifyAll();
            }
        }
    }

}
