/*
 * Runs a Looper thread that owns a BluetoothWriteHandler for the given GATT and characteristics.
 * Callers start the thread and then call getHandler, which blocks until run has created the
 * handler, before posting WRITE, CONFIG, NOTIFY or QUIT messages to it.
 */
package com.dranotor.reader.bluetooth.io;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dranotor.reader2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * 蓝牙服务 文件描述符 写线程.
 * 
 *
 */
public class BluetoothWriteThread extends Thread {
    /**
     * Uses the handler class's name, so this thread logs under the same tag.
     */
    private final static String TAG = BluetoothWriteHandler.class.getName();

    private BluetoothGatt gatt;

    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();
    
    private Handler handler;

    /**
     * Handler init latch.
     */
    private final CountDownLatch handlerInitLatch;

    /**
     * ctor.
     * 
     * @param gatt
     * @param characteristics
     */
    public BluetoothWriteThread(BluetoothGatt gatt, List<BluetoothGattCharacteristic> characteristics) {
        this.gatt = gatt;
        // The list is copied, so later changes to the caller's list do not reach the handler.
        this.characteristics.addAll(characteristics);
        handlerInitLatch = new CountDownLatch(1);
    }

    public Handler getHandler() {
        LogUtil.d(TAG, "getHandler()");
        try {
            // Blocks until run counts down; if the thread is never started this waits forever, and
            // an interrupt returns whatever handler is set, possibly null.
            handlerInitLatch.await();
        } catch (InterruptedException e) {
            // Ignore
        }
        return handler;
    }

    @Override
    public void run() {
        LogUtil.d(TAG, "run()");
        // Prepared before the handler is created so it binds to this thread's Looper; loop then
        // runs until QUIT.
        Looper.prepare();
        handler = new BluetoothWriteHandler(gatt, characteristics);
        handlerInitLatch.countDown();
        Looper.loop();
    }
}
