/*
 * Runs a looper thread that owns a BluetoothWriteHandler for the given GATT and characteristics,
 * and lets other threads get that handler once it exists. start() must be called, because
 * getHandler blocks on the latch until run has built the handler.
 */
package com.dranotor.reader2.bluetooth.io;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

import com.dranotor.reader2.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class BluetoothWriteThread extends Thread {

    private final static String TAG = BluetoothWriteHandler.class.getName();

    private BluetoothGatt gatt;
    private List<BluetoothGattCharacteristic> characteristics = new ArrayList<BluetoothGattCharacteristic>();

    private Handler handler;
    private final CountDownLatch handlerInitLatch;

    public BluetoothWriteThread(BluetoothGatt gatt, List<BluetoothGattCharacteristic> list) {
        this.gatt = gatt;
        this.characteristics.addAll(list);
        handlerInitLatch = new CountDownLatch(1);
    }

    public Handler getHandler() {
        LogUtil.d(TAG, "getHandler()");
        try {
            // If interrupted while waiting, returns the field as it stands, which may still be
            // null.
            handlerInitLatch.await();
        } catch (InterruptedException ie) {
            // ignore
        }
        return handler;
    }

    @Override
    public void run() {
        LogUtil.d(TAG, "run()");
        Looper.prepare();  // must be run in new thread
        // Built after Looper.prepare so the handler binds to this thread.
        handler = new BluetoothWriteHandler(gatt, characteristics);
        handlerInitLatch.countDown();
        Looper.loop();  // Blocks forever until Looper.quit() is called.
    }

}
