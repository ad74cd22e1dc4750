/*
 * Finds card readers over Bluetooth LE and manages one GATT connection per reader. A scan accepts
 * an advertisement only if a fixed 6-byte marker appears at offset 25 or 31 of its scan record;
 * each such device is stored under its name, or under its address when it has no name, and is
 * reported once to the scan callback. connectReader takes the device from those scan results, so a
 * reader should be scanned before it is connected. Connections call back into onConnect and
 * onDisconnect, which pass each event to the ReaderConnectCallback registered for that device
 * name.
 */
package com.dranotor.reader.bluetooth.impl;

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
import com.dranotor.reader.bluetooth.BluetoothReaderConnection;
import com.dranotor.reader2.bluetooth.BluetoothReaderConnectionCallback;
import com.dranotor.reader.bluetooth.BluetoothReaderManager;
import com.dranotor.reader2.util.Hex;
import com.dranotor.reader2.util.LogUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 蓝牙阅读器管理.
 * 
 *
 */
public class BluetoothReaderManagerImpl implements BluetoothReaderManager, BluetoothAdapter.LeScanCallback, BluetoothReaderConnectionCallback {
    private static final String TAG = com.dranotor.reader.bluetooth.impl.BluetoothReaderManagerImpl.class.getName();
    
    /**
     * Read once when the class loads; the constructor rejects API levels below 18, where the LE
     * scan and GATT APIs used here first appear.
     */
    private static final int currentSDKVersion = Build.VERSION.SDK_INT;
    
    private Context context;
    
    private BluetoothAdapter bluetoothAdapter;
    
    private BluetoothManager bluetoothManager;
    
    private ReaderScanCallback callback;

    /**
     * Readers accepted in the current scan, keyed by name or MAC address; cleared whenever a scan
     * starts, and the source of the device for new connections.
     */
    private Map<String, BluetoothDevice> devices = new HashMap<String, BluetoothDevice>();
    
    /**
     * Connections by reader name; closed entries stay here until they are replaced or pruned by
     * clearConn.
     */
    private Map<String, BluetoothReaderConnection> connectList = new HashMap<String, BluetoothReaderConnection>();
    
    /**
     * Replaced on every connectReader call and removed on disconnect, so each connect must
     * register its callback again.
     */
    private Map<String, ReaderConnectCallback> callbackList = new HashMap<String, ReaderConnectCallback>();
    
    private static final byte[] CHARACTER = Hex.decode("05030a18adad");
    
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * built on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();
    
    /**
     * ctor.
     * @param context
     * @throws ReaderException
     */
    public BluetoothReaderManagerImpl(Context context) throws ReaderException {
        this.context = context;
        
        if (currentSDKVersion < 18) {
            String message = "System version is too low, requires sdk 18 and above";
            throw new ReaderException(message);
        }
        // Each failed capability check throws, so a constructed instance always holds a non-null
        // manager and adapter.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            String message = "System does not support Bluetooth 4.0";
            throw new ReaderException(message);
        }
        
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            String message = "System does not support Bluetooth 4.0";
            throw new ReaderException(message);
        }
    }
    
    @Override
    public void scanReader(ReaderScanCallback callback, int timeout) {
        LogUtil.d(TAG, "scanReader() - " + timeout);
        this.callback = callback;
        // Clearing the map lets readers found by an earlier scan be reported again.
        devices.clear();
        this.bluetoothAdapter.startLeScan(this);
        // The scan stops after timeout milliseconds, on the Looper thread bound to handler.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(BluetoothReaderManagerImpl.this);
            }
        }, timeout);
    }
    
    @Override
    public BluetoothReaderConnection connectReader(String readerName, ReaderConnectCallback callback) throws ReaderException {
        LogUtil.d(TAG, "connectReader() - reader: " + readerName);

        // Registered before connecting so onConnect, including the immediate call below, can find
        // it.
        callbackList.put(readerName, callback);
        
        BluetoothReaderConnection connection = connectList.get(readerName);
        if (null == connection || connection.isClose()) {
            // Pruning runs only at 5 or more entries; with 5 entries of which 2 are disconnected,
            // 3 remain and the new one makes 4.
            if (connectList.size() > 4) {
                clearConn();
            }
            BluetoothDevice device = devices.get(readerName);
            connection = new BluetoothReaderConnectImpl(context, device, false, this);
            connectList.put(readerName, connection);
        } else {
            // A connection that exists but is not connected reconnects, and its result arrives
            // later through onConnect.
            if (connection.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
                connection.reConnect();
            } else {
                // Already connected, so the connected callback is reported right away with
                // GATT_SUCCESS instead of connecting again.
                onConnect(connection.getDevice(), BluetoothGatt.GATT_SUCCESS);
            }
        }

        return connection;
    }

    /**
     * 重置连接信息.
     */
    private void clearConn() {
        LogUtil.d(TAG, "clearConn()");
        // The Iterator's remove is used so entries can be dropped while iterating without
        // ConcurrentModificationException.
        for (Iterator<String> iterator = connectList.keySet().iterator(); iterator.hasNext();) {
            String key = iterator.next();
            BluetoothReaderConnection connection = connectList.get(key);
            if (connection.isClose()) {
                iterator.remove();
            } else if (connection.getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {
                iterator.remove();
                connection.close();
            }
        }
    }
    
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        LogUtil.w(TAG, "onLeScan() - name: " + device.getName() + " mac: " + device.getAddress() + " scanRecord: " + Hex.encodeToString(scanRecord) + " Thread: " + Thread.currentThread().getName() + " Id: " + Thread.currentThread().getId());
        // The same key is used for devices, so it is also the name a caller passes to
        // connectReader.
        String name = device.getName();
        if (TextUtils.isEmpty(name)) {
            name = device.getAddress();
        }
        byte[] mark1 = new byte[6];
        byte[] mark2 = new byte[6];
        // Both markers need 25 + 6 + 6 = 37 bytes; a null or shorter record is ignored.
        if (scanRecord == null || scanRecord.length < 25 + mark1.length + mark2.length) {
            return;
        }
        ByteBuffer record = ByteBuffer.wrap(scanRecord);
        ((Buffer) record).position(25);
        // mark1 holds bytes 25 to 30 and mark2 bytes 31 to 36.
        record.get(mark1);
        record.get(mark2);
        
        if (Arrays.equals(mark1, CHARACTER) || Arrays.equals(mark2, CHARACTER)) {
            // Advertisements repeat during a scan, so each key is stored and reported only once
            // per scan.
            if (!devices.containsKey(name)) {
                devices.put(name, device);
                callback.didDeviceDiscovered(name);
            }
        }
    }
    
    @Override
    public void onConnect(BluetoothDevice device, int status) {
        LogUtil.d(TAG, "onConnect() - device: " + device.getName() + " result: " + status);
        // Looked up by getName, with no address fallback; with no callback for that name the event
        // is only logged.
        ReaderConnectCallback callback = callbackList.get(device.getName());
        if (callback != null) {
            callback.didDeviceConnected(device.getName(), status);
        }
    }

    @Override
    public void onDisconnect(BluetoothDevice device) {
        LogUtil.d(TAG, "onDisconnect() - device: " + device.getName());
        ReaderConnectCallback callback = callbackList.remove(device.getName());
        if (callback != null) {
            callback.didDeviceDisconnected(device.getName());
        }
    }
    
    @Override
    public void scanReaderBegin(ReaderScanCallback callback) throws ReaderException {
        // Unlike scanReader no stop is scheduled; the scan runs until scanReaderEnd.
        this.callback = callback;
        devices.clear();
        bluetoothAdapter.startLeScan(this);
    }
    
    @Override
    public void scanReaderEnd() throws ReaderException {
        bluetoothAdapter.stopLeScan(this);
    }
    
    class ScanNotifyRunnable implements Runnable {
        private BluetoothDevice device;
        
        public ScanNotifyRunnable(BluetoothDevice device) {
            this.device = device;
        }
        
        @Override
        public void run() {
            // Reads the manager's current callback when run, not when the runnable was made.
            if (callback != null) {
                callback.didDeviceDiscovered(device.getName());
            }
        }
    }
}
