/*
 * Finds readers over Bluetooth LE and hands out one connection per reader key. It routes
 * connection events back to the caller who asked for that reader. A scan feeds onLeScan, which
 * keeps only devices whose scan record carries the signature and records them in devices. A scan
 * is started by scanReader, which a delayed task stops after the interval, or by scanReaderBegin
 * and scanReaderEnd. connectReader looks the device up in devices, so a scan must have seen the
 * reader first, and then reuses, reconnects or replaces the entry in connectList. Connections
 * report back through onConnect and onDisconnect, which look up callbackList by device name.
 */
package com.dranotor.reader2.bluetooth.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.dranotor.ReaderConnectCallback;
import com.dranotor.ReaderException;
import com.dranotor.ReaderScanCallback;
import com.dranotor.reader2.bluetooth.BluetoothReaderConnection;
import com.dranotor.reader2.bluetooth.BluetoothReaderConnectionCallback;
import com.dranotor.reader2.bluetooth.BluetoothReaderManager;
import com.dranotor.reader2.util.Hex;
import com.dranotor.reader2.util.LogUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BluetoothReaderManagerImpl implements BluetoothReaderManager, BluetoothAdapter.LeScanCallback,
        BluetoothReaderConnectionCallback{
    private final static String TAG = BluetoothReaderManagerImpl.class.getName();

    private final static int currentSDKVersion = Build.VERSION.SDK_INT;

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;

    private ReaderScanCallback callback;
    /**
     * Devices seen in the current scan, keyed by name or, when the name is empty, by address;
     * cleared whenever a scan starts.
     */
    private Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    /**
     * At most one connection per reader key; a closed entry is replaced on the next connectReader
     * for that key.
     */
    private Map<String, BluetoothReaderConnection> connectList = new HashMap<String, BluetoothReaderConnection>();
    /**
     * Callback last registered for each reader; onDisconnect removes the entry, while onConnect
     * leaves it in place.
     */
    private Map<String, ReaderConnectCallback> callbackList = new HashMap<String, ReaderConnectCallback>();

    /**
     * Created with no looper argument, so the instance must be constructed on a thread with a
     * Looper, and the scan-stop task runs on that thread.
     */
    private Handler handler = new Handler();
    private Context context;

    // 6-byte signature expected at offset 25 or 31 of the scan record
    private final static byte[] CHARACTER = Hex.decode("05030a18adad");

    public BluetoothReaderManagerImpl(Context context) throws ReaderException{
        this.context = context;
        // Fails before touching any Bluetooth service, since the LE scan calls used below need API
        // level 18.
        if(currentSDKVersion < 18){
            throw new ReaderException("System version is too low, requires sdk 18 and above");
        }

        // A missing service or a missing adapter both end construction with the same exception, so
        // a built instance always holds a non-null adapter.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if(bluetoothManager == null) {
            throw new ReaderException("System does not support Bluetooth 4.0");
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        if(bluetoothAdapter == null){
            throw new ReaderException("System does not support Bluetooth 4.0");
        }
    }

    @Override
    public void scanReader(final ReaderScanCallback callback, int interval) {
        LogUtil.d(TAG, "scanReader() - " + interval);
        // Replaces any earlier scan callback and forgets devices from earlier scans, so every
        // matching device is reported again.
        this.callback = callback;
        devices.clear();
        bluetoothAdapter.startLeScan(this);
        // Stops this scan after interval milliseconds without blocking the caller.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(BluetoothReaderManagerImpl.this);
            }
        }, interval);
    }

    @Override
    public BluetoothReaderConnection connectReader(String aReader, ReaderConnectCallback callback) throws ReaderException {
        LogUtil.d(TAG, "connectReader() - reader: " + aReader);
        // Registered before any state check, so asking again for an existing reader replaces its
        // previous callback.
        callbackList.put(aReader, callback);
        BluetoothReaderConnection connection = connectList.get(aReader);
        if (connection == null || connection.isClose()) {
            // Pruning starts only once five or more connections are held, and it drops only closed
            // or disconnected ones, so live connections stay.
            if(connectList.size() > 4){
                clearConn();
            }
            BluetoothDevice device = devices.get(aReader);
            connection = new BluetoothReaderConnectImpl(context, device, false, this);
            connectList.put(aReader, connection);
        }
        else {
            // An open connection either reconnects or, if already connected, reports success to
            // the callback at once on the calling thread.
            if(connection.getConnectionState() != BluetoothGatt.STATE_CONNECTED){
                connection.reConnect();
            }
            else{
                onConnect(connection.getDevice(), BluetoothGatt.GATT_SUCCESS);
            }
        }
        return connection;
    }

    private void clearConn(){
        LogUtil.d(TAG, "clearConn()");
        // Removes through the iterator so the map can shrink while it is walked; a closed
        // connection is only forgotten, a disconnected one is also closed.
        Iterator<Map.Entry<String, BluetoothReaderConnection>> iterator = connectList.entrySet().iterator();
        while(iterator.hasNext()){
            BluetoothReaderConnection connection = iterator.next().getValue();
            if(connection.isClose()){
                iterator.remove();
            }
            else if(connection.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED){
                iterator.remove();
                connection.close();
            }
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        LogUtil.w(TAG, "onLeScan() - name: "+device.getName()+" mac: "
                +device.getAddress()+" scanRecord: "+ Hex.encodeToString(scanRecord)
                +" Thread: " + Thread.currentThread().getName() + " Id: " + Thread.currentThread().getId());
        // Devices are keyed by name, or by address when the name is empty, and reported under that
        // key.
        String name = device.getName();
        if(TextUtils.isEmpty(name)){
            name = device.getAddress();
        }
        // Both windows are six bytes, the length of CHARACTER, so the record must hold at least 25
        // + 6 + 6 = 37 bytes or it is ignored.
        byte[] serviceUuidBytesForManufacturer = new byte[6];
        byte[] serviceUuidBytesForService = new byte[6];
        if (scanRecord == null || scanRecord.length < 25
                + serviceUuidBytesForManufacturer.length + serviceUuidBytesForService.length) {
            return;
        }
        ByteBuffer scanRecordBuffer = ByteBuffer.wrap(scanRecord);
        // Bytes 25 to 30 fill the first window and 31 to 36 the second; a match in either accepts
        // the device.
        scanRecordBuffer.position(25);
        scanRecordBuffer.get(serviceUuidBytesForManufacturer);
        scanRecordBuffer.get(serviceUuidBytesForService);
        if (Arrays.equals(serviceUuidBytesForManufacturer, CHARACTER) || Arrays.equals(serviceUuidBytesForService, CHARACTER)) {
            // Only the first sighting of a key in a scan is stored and reported; later
            // advertisements of the same device stop here.
            if(devices.containsKey(name)){
                return;
            }
            devices.put(name, device);
            callback.didDeviceDiscovered(name);
        }
    }

    @Override
    public void onConnect(BluetoothDevice device, int result) {
        LogUtil.d(TAG, "onConnect() - device: " + device.getName() + " result: " + result);
        // Callbacks are looked up by device name, which matches the key used by connectReader only
        // when the device was found by name.
        ReaderConnectCallback callback = callbackList.get(device.getName());
        if(callback != null){
            callback.didDeviceConnected(device.getName(), result);
        }
    }

    @Override
    public void onDisconnect(BluetoothDevice device) {
        LogUtil.d(TAG, "onDisconnect() - device: " + device.getName());
        // After removal, a later onConnect for this reader reaches no one until connectReader
        // registers a callback again.
        ReaderConnectCallback callback = callbackList.remove(device.getName());
        if(callback != null){
            callback.didDeviceDisconnected(device.getName());
        }
    }

    class ScanNotifyRunnable implements Runnable{
        private BluetoothDevice device;

        public ScanNotifyRunnable(BluetoothDevice device){
            this.device = device;
        }

        @Override
        public void run() {
            if(callback != null) {
                callback.didDeviceDiscovered(device.getName());
            }
        }
    }

    @Override
    public void scanReaderBegin(ReaderScanCallback callback) throws ReaderException {
        // Same start as scanReader but with no timer, so the scan runs until scanReaderEnd.
        this.callback = callback;
        devices.clear();
        bluetoothAdapter.startLeScan(this);
    }

    @Override
    public void scanReaderEnd() throws ReaderException {
        bluetoothAdapter.stopLeScan(this);
    }
}
