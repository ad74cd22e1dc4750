/*
 * Turns outgoing byte arrays into GATT characteristic writes on a Looper thread. WRITE messages
 * cut the data into frames of at most frameSize bytes and queue them; a worker takes one frame at
 * a time, writes it and then waits on its own monitor until a NOTIFY message naming its
 * characteristic UUID wakes it. So at most one frame per worker is in flight. CONFIG changes the
 * frame size for later writes and QUIT stops the worker, the pool and the Looper.
 */
package com.dranotor.reader.bluetooth.io;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dranotor.Message;
import com.dranotor.reader2.bluetooth.message.BluetoothMessage;
import com.dranotor.reader2.util.Hex;
import com.dranotor.reader2.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 蓝牙服务 文件描述符 写处理者.
 * 
 *
 */
public class BluetoothWriteHandler extends Handler {
    private static final String TAG = com.dranotor.reader.bluetooth.io.BluetoothWriteHandler.class.getName();
    
    /**
     * Values of android.os.Message.what read by handleMessage; RESTART is accepted but does
     * nothing.
     */
    public static final int RESTART = -1;

    public static final int QUIT = -2;

    public static final int WRITE = -3;
    
    public static final int NOTIFY = -4;
    
    public static final int CONFIG = -5;

    /**
     * Shared by the handler thread, which puts frames, and the worker, which takes them;
     * unbounded, so put does not wait for space.
     */
    private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
    
    /**
     * Filled by each WorkThread constructor; NOTIFY finds its worker here by UUID string.
     */
    private Map<String, WorkThread> threads = new HashMap<String, WorkThread>();
    
    private BluetoothGatt gatt;
    
    /**
     * Default of 20 bytes per frame; a 45-byte WRITE becomes frames of 20, 20 and 5.
     */
    private int frameSize = 20;
    
    /**
     * Volatile because the handler thread clears it while the worker thread reads it.
     */
    private volatile boolean running = true;
    
    private ExecutorService pool;
    
    /**
     * Run by a pool thread as a Runnable; the WorkThread object serves as the monitor for wait and
     * notify, and its name only labels logs and the map key.
     */
    private class WorkThread extends Thread {
        private BluetoothGattCharacteristic characteristic;
        
        public WorkThread(BluetoothGattCharacteristic characteristic) {
            this.characteristic = characteristic;
            // The name, and the map key below, is the UUID string that a NOTIFY message's obj must
            // match.
            setName(characteristic.getUuid().toString());
            threads.put(characteristic.getUuid().toString(), this);
        }
        
        @Override
        public void run() {
            LogUtil.d(TAG, "WorkThread run() Enter " + this.getName());
            while (running) {
                try {
                    Message message = queue.take();
                    byte[] value = message.getValue();
                    LogUtil.w(TAG, "WorkThread run()  - " + Hex.encodeToString(value));
                    // The write and the wait share one synchronized block, so NOTIFY cannot notify
                    // before the worker is waiting; its synchronized block waits until wait
                    // releases the monitor.
                    synchronized (this) {
                        characteristic.setValue(value);
                        // Retries while the GATT refuses the write.
                        while (!gatt.writeCharacteristic(characteristic)) {
                            Thread.sleep(1L);
                        }
                        LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.waiting() - " + this.getName());
                        try {
                            // Waits with no timeout; the worker blocks until NOTIFY or an
                            // interrupt.
                            this.wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.waited() - " + this.getName());
                    Thread.sleep(1L);
                } catch (InterruptedException e) {
                }
            }
            LogUtil.d(TAG, "WorkThread run() Leave " + this.getName());
        }
    }
    
    /**
     * ctor.
     * 
     * @param gatt
     * @param list
     */
    public BluetoothWriteHandler(BluetoothGatt gatt, List<BluetoothGattCharacteristic> list) {
        this.gatt = gatt;
        // An empty list gives a pool size of 0, for which newFixedThreadPool throws
        // IllegalArgumentException.
        pool = Executors.newFixedThreadPool(list.size());
        for (BluetoothGattCharacteristic c : list) {
            pool.execute(new WorkThread(c));
            // The loop stops after the first characteristic, so one worker is started and
            // registered.
            break;
        }
        LogUtil.w(TAG, "BluetoothWriteHandler - Thread size " + list.size());
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        LogUtil.d(TAG, "handleMessage() Enter " + msg.what);
        // After QUIT every message is ignored.
        if (!running) {
            return;
        }
        switch (msg.what) {
        case WRITE:
            ByteBuffer buffer = ByteBuffer.wrap((byte[]) msg.obj);
            while (buffer.hasRemaining()) {
                byte[] value = new byte[buffer.remaining() > frameSize ? frameSize : buffer.remaining()];
                buffer.get(value);
                try {
                    queue.put(new BluetoothMessage(value));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            break;
        case RESTART:
            break;
        case QUIT:
            running = false;
            // shutdownNow interrupts the worker blocked in take or wait, and with running false
            // its loop ends.
            pool.shutdown();
            pool.shutdownNow();
            // Ends the loop of the thread running this handler, which lets that thread's run
            // return.
            Looper.myLooper().quit();
            break;
        case NOTIFY:
            int status = msg.arg1;
            String uuid = (String) msg.obj;
            // An unknown UUID gives null, and synchronizing on it throws NullPointerException.
            WorkThread thread = threads.get(uuid);
            synchronized (thread) {
                LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.notifying() - " + thread.getName());
                thread.notify();
                LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.notified() - " + thread.getName());
            }
            break;
        case CONFIG:
            // Affects only later WRITE messages; frames already queued keep their size.
            frameSize = msg.arg1;
            break;
        }
        LogUtil.d(TAG, "handleMessage() Leave " + msg.what);
    }
}
