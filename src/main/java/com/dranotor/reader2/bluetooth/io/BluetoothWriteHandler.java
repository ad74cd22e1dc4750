/*
 * Splits byte arrays posted as WRITE messages into frames of at most frameSize bytes, and has one
 * worker thread write them one at a time to a GATT characteristic. handleMessage runs on the
 * looper thread and fills the shared queue. The worker takes a frame, writes it, then waits on
 * itself until a NOTIFY message carrying its characteristic's UUID wakes it. CONFIG changes the
 * frame size for later WRITEs, and QUIT clears running, shuts the pool down and ends the looper.
 */
package com.dranotor.reader2.bluetooth.io;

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

public class BluetoothWriteHandler extends Handler {

    private static final String TAG = BluetoothWriteHandler.class.getName();

    public final static int RESTART = -1;
    public final static int QUIT    = -2;
    public final static int WRITE   = -3;
    public final static int NOTIFY  = -4;
    public final static int CONFIG  = -5;

    /**
     * Frames waiting to be written; the queue is unbounded, so put in handleMessage does not wait
     * for the worker.
     */
    private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>();
    /**
     * Worker by characteristic UUID string, filled by the WorkThread constructor; NOTIFY finds its
     * target here.
     */
    private Map<String, WorkThread> threads = new HashMap<String, WorkThread>();
    private ExecutorService pool;

    private BluetoothGatt gatt;
    /**
     * Largest frame written at once, 20 bytes until a CONFIG message sets another size.
     */
    private int frameSize = 20;
    /**
     * Volatile because the looper thread clears it on QUIT while the worker reads it on every
     * loop.
     */
    private volatile boolean running = true;

    public BluetoothWriteHandler(BluetoothGatt gatt, List<BluetoothGattCharacteristic> list){
        this.gatt = gatt;
        this.pool = Executors.newFixedThreadPool(list.size());
        for(BluetoothGattCharacteristic chr:list){
            pool.execute(new WorkThread(chr));
            break; // only one write thread is started
        }
        LogUtil.w(TAG, "BluetoothWriteHandler - Thread size "+list.size());
    }

    @Override
    public void handleMessage(android.os.Message msg) {
        LogUtil.d(TAG, "handleMessage() Enter "+msg.what);
        if(!running){
            return;
        }
        switch (msg.what){
            case WRITE:
                // Splits the payload in order; for 45 bytes with frameSize 20 this queues frames
                // of 20, 20 and 5 bytes, and an empty array queues nothing.
                ByteBuffer buffer = ByteBuffer.wrap((byte[])msg.obj);
                while(buffer.hasRemaining()){
                    int size = buffer.remaining()<=frameSize?buffer.remaining():frameSize;
                    byte[] data = new byte[size];
                    buffer.get(data);
                    try {
                        queue.put(new BluetoothMessage(data));
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case CONFIG:
                // Affects only WRITE messages handled afterwards; frames already queued keep their
                // size.
                frameSize = msg.arg1;
                break;
            case NOTIFY:
                int status = msg.arg1;
                String uuid = (String) msg.obj;
                // obj must be the UUID string of the started worker's characteristic. Taking the
                // worker's monitor waits until the worker has entered wait(), so a notify cannot
                // slip in between the write and the wait.
                WorkThread workThread = threads.get(uuid);
                synchronized(workThread) {
                    LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.notifying() - " +workThread.getName());
                    workThread.notify();
                    LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.notified() - " +workThread.getName());
                }
                break;
            case RESTART:
                break;
            case QUIT:
                // shutdownNow interrupts the worker out of take or wait, and because running is
                // false its loop then ends. quit stops this thread's looper, which lets
                // BluetoothWriteThread's run return.
                running = false;
                pool.shutdown();
                pool.shutdownNow();
                Looper.myLooper().quit();
                break;
            default:
                break;
        }
        LogUtil.d(TAG, "handleMessage() Leave "+msg.what);
    }

    private class WorkThread extends Thread {

        private BluetoothGattCharacteristic characteristic;

        public WorkThread(BluetoothGattCharacteristic characteristic){
            this.characteristic = characteristic;
            this.setName(characteristic.getUuid().toString());
            threads.put(characteristic.getUuid().toString(), this);
        }

        @Override
        public void run() {
            LogUtil.d(TAG, "WorkThread run() Enter "+this.getName());
            while(running) {
                Message message;
                try {
                    // Blocks until handleMessage queues a frame; an interrupt here is swallowed by
                    // the outer catch, and the loop checks running again.
                    message = queue.take();
                    byte[] data = message.getValue();
                    LogUtil.w(TAG, "WorkThread run()  - "+Hex.encodeToString(data));
                    synchronized (this) {
                        characteristic.setValue(data);
                        // Sends one frame, retrying while the GATT refuses it, then blocks until
                        // NOTIFY, keeping at most one write outstanding on the GATT.
                        while (!gatt.writeCharacteristic(characteristic)) {
                            Thread.sleep(1);
                        }
                        LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.waiting() - " + getName());
                        try {
                            // An interrupt while waiting is logged, and the worker moves on to the
                            // next frame as if it had been notified.
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.w(TAG, "BluetoothWriteHandler.writeLock.waited() - " +getName());
                    Thread.sleep(1);
                } catch (InterruptedException ex) {
                }
            }
            LogUtil.d(TAG, "WorkThread run() Leave "+this.getName());
        }
    }

}
