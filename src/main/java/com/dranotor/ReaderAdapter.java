/*
 * Puts two Bluetooth LE card reader implementations behind one API and picks one of them per
 * device from its advertising data. A scan started with mReaderListReaders or
 * mReaderListReaderBegin arrives in onLeScan. It keeps only records that carry a fixed six-byte
 * marker, parses their AD structures and files each device into the first or second reader's
 * device map, using the upper nibble of the third byte of the manufacturer data. Those maps are
 * the readers' own internal maps, reached by reflection, so scanning, connecting and closing act
 * directly on reader state. mReaderConnect needs a name found by a scan and sets
 * connectetToReaderType2, which then routes the command, power, parameter, pairing and session
 * calls. Reader exceptions are rethrown as new ReaderException objects that carry only the
 * message.
 */
package com.dranotor;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.belvovio.ble.Logger;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.manager.PreferencesManager;
import com.dranotor.reader.bluetooth.BluetoothReader;
import com.dranotor.reader.bluetooth.BluetoothReaderConnection;
import com.dranotor.reader.bluetooth.impl.BluetoothReaderManagerImpl;
import com.dranotor.reader2.util.Hex;
import com.dranotor.reader2.util.LogUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class ReaderAdapter implements BluetoothAdapter.LeScanCallback {
    private final static int currentSDKVersion = Build.VERSION.SDK_INT;
    private final static String TAG = ReaderAdapter.class.getName();

    private BluetoothReader mReader1 = null;
    private com.dranotor.reader2.bluetooth.BluetoothReader mReader2 = null;

    private Handler handler = new Handler();
    private BluetoothAdapter bluetoothAdapter;

    private com.dranotor.ReaderScanCallback scanCallback1 = null;
    private com.dranotor.ReaderScanCallback scanCallback2 = null;
    private ReaderScanCallback scanCallback = null;

    /**
     * Routing flag: false sends calls to mReader1 and true to mReader2. It starts true and
     * mReaderConnect resets it to true before choosing, so calls made before any connect go to
     * mReader2.
     */
    private boolean connectetToReaderType2 = true;
    /**
     * Six-byte marker compared in onLeScan with the advertising bytes at offsets 25–30 and 31–36;
     * a device that matches at either offset counts as a reader.
     */
    private static final byte[] CHARACTER = Hex.decode("05030a18adad");

    /**
     * Parsed AD structures for each discovered name, keyed by AD type; isNewFWDevice reads this
     * map and every scan start clears it.
     */
    private Map<String, Map<Byte, AdRecord>> devicesRecord = new HashMap<String, Map<Byte, AdRecord>>();

    /**
     * Set only by the connected-callbacks in mReaderConnect; pairDevice and getDevice read device.
     */
    private BluetoothDevice device = null;
    private String readerName = null;
    private Context context = null;

    /**
     * Both readers are built before the SDK and Bluetooth checks, so a failure there throws first;
     * a null BluetoothManager or adapter also ends in ReaderException.
     */
    public ReaderAdapter(Context context) throws ReaderException {
        this.context = context;

        try {
            mReader1 = new BluetoothReader(context);
            mReader2 = new com.dranotor.reader2.bluetooth.BluetoothReader(context);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }

        // Check Android system version, needs SDK 18 and above
        if (currentSDKVersion < 18)
            throw new ReaderException("System version is too low, requires sdk 18 and above");

        // Initializes a Bluetooth adapter.
        final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null)
            throw new ReaderException("System does not support Bluetooth 4.0");

        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null)
            throw new ReaderException("System does not support Bluetooth 4.0");
    }

    /**
     * Same test onLeScan uses to file a device: with manufacturer data (AD type 0xFF) of at least
     * three bytes, a nonzero upper nibble of byte 2 gives true, e.g. 0x25 & 0xF0 = 0x20 is true
     * and 0x05 gives 0, false. Absent or shorter data gives false, though onLeScan files such
     * devices under the second reader. Names not seen since the last scan start throw.
     */
    public boolean isNewFWDevice(String readerName) throws ReaderException {
        if (!devicesRecord.containsKey(readerName))
            throw new ReaderException("unknown reader: " + readerName);

        if (devicesRecord.get(readerName).containsKey((byte) 0xff)
                && devicesRecord.get(readerName).get((byte) 0xff).mData.length > 2)
            return ((devicesRecord.get(readerName).get((byte) 0xff).mData[2] & 0xF0) != 0);
        else
            return false;
    }

    /**
     * Returns the routing flag, not a per-device check, so it is true before any connect.
     */
    public boolean isConnectedToNewFWDevice() {
        return connectetToReaderType2;
    }

    /**
     * Reaches the reader's private manager field, then that manager's devices map, and returns
     * that same map object, so callers that clear or put into it change the reader's own device
     * list. With mReader1 null or on any reflection failure, a fresh empty map comes back and
     * changes to it are lost.
     */
    private synchronized Map<String, BluetoothDevice> getDevices1() {
        Map<String, BluetoothDevice> devices = new HashMap<>();

        try {
            if (mReader1 != null) {
                Field field = mReader1.getClass().getDeclaredField("manager");
                field.setAccessible(true);
                BluetoothReaderManagerImpl manager = (BluetoothReaderManagerImpl) field.get(mReader1);
                Field field1 = manager.getClass().getDeclaredField("devices");
                field1.setAccessible(true);
                devices = (Map<String, BluetoothDevice>) field1.get(manager);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return devices;
    }

    /**
     * Same reflective lookup on mReader2's manager, with the same fallback to a new empty map.
     */
    synchronized Map<String, BluetoothDevice> getDevices2() {
        Map<String, BluetoothDevice> devices = new HashMap<>();

        try {
            if (mReader2 != null) {
                Field field = mReader2.getClass().getDeclaredField("manager");
                field.setAccessible(true);
                com.dranotor.reader2.bluetooth.impl.BluetoothReaderManagerImpl manager = (com.dranotor.reader2.bluetooth.impl.BluetoothReaderManagerImpl) field.get(mReader2);
                Field field1 = manager.getClass().getDeclaredField("devices");
                field1.setAccessible(true);
                devices = (Map<String, BluetoothDevice>) field1.get(manager);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return devices;
    }

    /**
     * Checks the first reader's devices before the second's, reaches that manager's private
     * connectList and closes the named connection only if it exists and is not already closed;
     * close and reflection errors are logged and never thrown.
     */
    private synchronized void closeConnection(String name) {
        try {
            if (getDevices1().containsKey(name)) {
                Field field = mReader1.getClass().getDeclaredField("manager");
                field.setAccessible(true);
                BluetoothReaderManagerImpl manager = (BluetoothReaderManagerImpl) field.get(mReader1);
                Field field1 = manager.getClass().getDeclaredField("connectList");
                field1.setAccessible(true);
                Map<String, BluetoothReaderConnection> connectList = (Map<String, BluetoothReaderConnection>) field1.get(manager);

                if (connectList.containsKey(name)) {
                    BluetoothReaderConnection connection = connectList.get(name);
                    if (!connection.isClose())
                        try {
                            connection.close();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                }
            } else if (getDevices2().containsKey(name)) {
                Field field = mReader2.getClass().getDeclaredField("manager");
                field.setAccessible(true);
                com.dranotor.reader2.bluetooth.impl.BluetoothReaderManagerImpl manager = (com.dranotor.reader2.bluetooth.impl.BluetoothReaderManagerImpl) field.get(mReader2);
                Field field1 = manager.getClass().getDeclaredField("connectList");
                field1.setAccessible(true);
                Map<String, com.dranotor.reader2.bluetooth.BluetoothReaderConnection> connectList = (Map<String, com.dranotor.reader2.bluetooth.BluetoothReaderConnection>) field1.get(manager);

                if (connectList.containsKey(name)) {
                    com.dranotor.reader2.bluetooth.BluetoothReaderConnection connection = connectList.get(name);
                    if (!connection.isClose())
                        try {
                            connection.close();
                        } catch (Exception e) {
                            Logger.error(e);
                        }
                }
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Works on the device recorded by the last connect. Returns 0 if it is already bonded or
     * becomes bonded while polling; otherwise returns SCARD_E_INVALID_TARGET, including after any
     * logged exception.
     */
    public long pairDevice() {
        long pairResult = Winscard.SCARD_E_INVALID_TARGET;

        try {
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                Logger.info(TAG, "pairDevice(MainActivity): ALREADY BONDED:" + device.getAddress());
                return 0L;
            } else {
                // createBond is called by reflection and its return value is ignored; the bond
                // state is polled instead.
                device.getClass().getMethod("createBond").invoke(device);
            }

            final int TRIES_BOND = 110;
            final int TRY_WAITTIME_BOND = 100;

            // Up to 110 polls with 100 ms sleeps, about 11 seconds, blocking the calling thread
            // throughout.
            for (int i = 0; i < TRIES_BOND; i++) {
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Logger.info(TAG, "pairDevice(): BONDED!" + device.getAddress());
                    return 0L;
                }

                // Only in the last iterations, i from 101 to 109, does BOND_NONE end polling
                // early; before that BOND_NONE is treated as still in progress.
                if (i > (TRIES_BOND - 10)) {
                    if (device.getBondState() == BluetoothDevice.BOND_NONE) {
                        Logger.info(TAG, "pairDevice(): Surrending..." + device.getAddress());
                        return pairResult;
                    }
                }

                Logger.info(TAG, "pairDevice(): Bonding...? " + device.getAddress());
                Thread.sleep(TRY_WAITTIME_BOND);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return pairResult;
    }

    /**
     * The timeout is given to postDelayed, which takes milliseconds.
     */
    public void mReaderListReaders(final ReaderScanCallback scanCallback, int delayMillis) throws ReaderException {
        // Clearing the readers' live device maps and the record map forgets earlier results, so
        // onLeScan's already-known check lets each device be reported again.
        this.scanCallback = scanCallback;
        getDevices1().clear();
        getDevices2().clear();
        devicesRecord.clear();

        // This object is the LE callback, and the same instance goes to stopLeScan so the platform
        // can match the registration.
        bluetoothAdapter.startLeScan(this);
        // The no-argument Handler is bound to the Looper of the thread that built this adapter, so
        // the stop runs on that thread after delayMillis milliseconds.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bluetoothAdapter.stopLeScan(ReaderAdapter.this);
            }
        }, delayMillis);
    }

    /**
     * Open-ended variant of the scan: it runs until mReaderListReaderEnd is called.
     */
    public void mReaderListReaderBegin(final ReaderScanCallback scanCallback) throws ReaderException {
        this.scanCallback = scanCallback;
        getDevices1().clear();
        getDevices2().clear();
        devicesRecord.clear();

        bluetoothAdapter.startLeScan(this);
    }

    public void mReaderListReaderEnd() throws ReaderException {
        bluetoothAdapter.stopLeScan(this);
    }

    /*
     * Get the discovered device
     */
    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        LogUtil.w(TAG, "onLeScan() - name: " + device.getName() + " mac: " + device.getAddress() + " scanRecord: "
                + Hex.encodeToString(scanRecord) + " Thread: " + Thread.currentThread().getName() + " Id: "
                + Thread.currentThread().getId());
        String name = device.getName();

        // Devices without an advertised name are keyed by MAC address, and mReaderConnect must
        // then be given that address.
        if (TextUtils.isEmpty(name))
            name = device.getAddress();

        ByteBuffer buffer = ByteBuffer.wrap(scanRecord);
        byte[] prefix = new byte[6];
        byte[] prefix1 = new byte[6];

        // Records shorter than 37 bytes (25 + 6 + 6) cannot hold both marker slots, and they are
        // dropped before the ByteBuffer reads, which would otherwise throw
        // BufferUnderflowException.
        if (scanRecord.length < 25 + prefix.length + prefix1.length)
            return;

        buffer.position(25);
        buffer.get(prefix);
        buffer.get(prefix1);

        Map<String, BluetoothDevice> devices1 = getDevices1();
        Map<String, BluetoothDevice> devices2 = getDevices2();

        // A name already in either map is skipped, so repeated advertisements neither overwrite
        // its records nor repeat the callback.
        if ((Arrays.equals(prefix, CHARACTER) || Arrays.equals(prefix1, CHARACTER))
                && !(devices1.containsKey(name) || devices2.containsKey(name))) {

            Map<Byte, AdRecord> deviceRecords = AdRecord.parseScanRecord(scanRecord);
            devicesRecord.put(name, deviceRecords);

            // Example: manufacturer data 01 02 1A gives 0x1A & 0xF0 = 0x10, filed for mReader2; 01
            // 02 0A gives 0, filed for mReader1. Missing or shorter data defaults to mReader2.
            if (deviceRecords.containsKey((byte) 0xff) && deviceRecords.get((byte) 0xff).mData.length > 2) {
                if ((deviceRecords.get((byte) 0xff).mData[2] & 0xF0) == 0)
                    devices1.put(name, device);
                else
                    devices2.put(name, device);
            } else
                devices2.put(name, device);

            // Fires once per newly filed device, after it is already in a reader's map, so the
            // reported name can be passed to mReaderConnect.
            if (scanCallback != null)
                scanCallback.didDeviceDiscovered(name);
        }
    }

    /**
     * Invokes each manager's private clearConn by reflection, each in its own try, so a failure on
     * the first reader does not skip the second.
     */
    private synchronized void clearConn() {
        LogUtil.d(TAG, "clearConn()");

        try {
            if (mReader1 != null) {
                Field field = mReader1.getClass().getDeclaredField("manager");
                field.setAccessible(true);
                Object manager = field.get(mReader1);
                Method method = manager.getClass().getDeclaredMethod("clearConn");
                method.setAccessible(true);
                method.invoke(manager);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        try {
            if (mReader2 != null) {
                Field field = mReader2.getClass().getDeclaredField("manager");
                field.setAccessible(true);
                Object manager = field.get(mReader2);
                Method method = manager.getClass().getDeclaredMethod("clearConn");
                method.setAccessible(true);
                method.invoke(manager);
            }
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /*
     * Connect the device
     */
    public void mReaderConnect(final String readerName, final ReaderConnectCallback fCB) throws ReaderException {
        // clearConn runs first so earlier connections are dropped before a new one is made; the
        // flag then defaults to the second reader and changes only for names in the first reader's
        // map.
        try {
            clearConn();
            connectetToReaderType2 = true;

            // The first reader's map is checked first, so a name in both maps goes to mReader1.
            if (getDevices1().containsKey(readerName)) {
                connectetToReaderType2 = false;

                com.dranotor.ReaderConnectCallback connectCallback1 = new com.dranotor.ReaderConnectCallback() {
                    @Override
                    public void didDeviceConnected(String name, int status) {
                        // readerName and device change only here in the callback, so they keep
                        // their old values until the reader reports the connection.
                        ReaderAdapter.this.readerName = readerName;
                        device = getDevices1().get(readerName);
                        fCB.didDeviceConnected(name, status);
                    }

                    @Override
                    public void didDeviceDisconnected(String name) {
                        // For the first reader type, a disconnect closes the recorded connection
                        // through reflection and clears the name before the caller is told.
                        if (ReaderAdapter.this.readerName != null)
                            closeConnection(ReaderAdapter.this.readerName);

                        ReaderAdapter.this.readerName = null;
                        fCB.didDeviceDisconnected(name);
                    }
                };

                mReader1.mReaderConnect(readerName, connectCallback1);
            } else if (getDevices2().containsKey(readerName)) {
                connectetToReaderType2 = true;

                com.dranotor.ReaderConnectCallback connectCallback2 = new com.dranotor.ReaderConnectCallback() {
                    @Override
                    public void didDeviceConnected(String name, int status) {
                        ReaderAdapter.this.readerName = readerName;
                        device = getDevices2().get(readerName);
                        fCB.didDeviceConnected(name, status);
                    }

                    @Override
                    public void didDeviceDisconnected(String name) {
                        // For the second reader type the disconnect is only forwarded; readerName
                        // and device keep their last values.
                        fCB.didDeviceDisconnected(name);
                    }
                };

                mReader2.mReaderConnect(readerName, connectCallback2);
            } else
                throw new ReaderException("Unknown reader name: " + readerName);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Disconnect the device
     */
    public void mReaderDisconnect() throws ReaderException {
        try {
            // Routed by the flag from the last mReaderConnect; with no connect yet it goes to
            // mReader2.
            if (!connectetToReaderType2)
                mReader1.mReaderDisconnect();
            else
                mReader2.mReaderDisconnect();
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Send cmd
     */
    public int mReaderTransmitAPDU(byte[] cmdApdu, int cmdLen, byte[] responseApdu, int[] responseLen, int transmitTimeout)
            throws ReaderException {
        // The chosen reader's return code is passed back unchanged.
        try {
            if (!connectetToReaderType2)
                return mReader1.mReaderTransmitAPDU(cmdApdu, cmdLen, responseApdu, responseLen, transmitTimeout);
            else
                return mReader2.mReaderTransmitAPDU(cmdApdu, cmdLen, responseApdu, responseLen, transmitTimeout);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Power on the card
     */
    public int mReaderPowerON(byte[] responseApdu, int[] responseLen) throws ReaderException {
        try {
            if (!connectetToReaderType2)
                return mReader1.mReaderPowerON(responseApdu, responseLen);
            else
                return mReader2.mReaderPowerON(responseApdu, responseLen);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Power off
     */
    public int mReaderPowerOFF() throws ReaderException {
        try {
            if (!connectetToReaderType2)
                return mReader1.mReaderPowerOFF();
            else
                return mReader2.mReaderPowerOFF();
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Transmit a message
     */
    public Message mReaderTransmit(Message cmdApdu, int transmitTimeout) throws ReaderException {
        try {
            // Only value bytes cross between the caller's Message and the reader's: the command is
            // copied into a new ReaderMessage, and the response value into another, which is
            // returned.
            ReaderMessage readerMessage = new ReaderMessage();

            if (!connectetToReaderType2) {
                com.dranotor.Message cmdApdu0 = new com.dranotor.ReaderMessage();
                cmdApdu0.setValue(cmdApdu.getValue());
                com.dranotor.Message rspApdu = mReader1.mReaderTransmit(cmdApdu0, transmitTimeout);
                readerMessage.setValue(rspApdu.getValue());
            } else {
                com.dranotor.Message cmdApdu0 = new com.dranotor.ReaderMessage();
                cmdApdu0.setValue(cmdApdu.getValue());
                com.dranotor.Message rspApdu = mReader2.mReaderTransmit(cmdApdu0, transmitTimeout);
                readerMessage.setValue(rspApdu.getValue());
            }

            return readerMessage;
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /**
     * Any value other than mReaderParamAdTimeout, null included, maps to mReaderParamBateryLevel.
     */
    private static com.dranotor.ReaderParameter toReaderParameter(ReaderParameter parameter) {
        if (parameter == ReaderParameter.mReaderParamAdTimeout)
            return com.dranotor.ReaderParameter.mReaderParamAdTimeout;
        else
            return com.dranotor.ReaderParameter.mReaderParamBateryLevel;
    }

    /**
     * Same mapping as toReaderParameter, used on the mReader2 path.
     */
    private static com.dranotor.ReaderParameter toReaderParameter2(ReaderParameter parameter) {
        if (parameter == ReaderParameter.mReaderParamAdTimeout)
            return com.dranotor.ReaderParameter.mReaderParamAdTimeout;
        else
            return com.dranotor.ReaderParameter.mReaderParamBateryLevel;
    }

    /*
     * get device status parameters (Battery, Scan timeout)
     */
    public int mReaderGetParameter(ReaderParameter parameter, int[] readerParamSettings) throws ReaderException {
        try {
            int result;

            if (!connectetToReaderType2) {
                com.dranotor.ReaderParameter parameter0 = toReaderParameter(parameter);
                result = mReader1.mReaderGetParameter(parameter0, readerParamSettings);
            } else {
                com.dranotor.ReaderParameter parameter0 = toReaderParameter2(parameter);
                result = mReader2.mReaderGetParameter(parameter0, readerParamSettings);
            }

            return result;
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Set device status parameters (Battery, Scan timeout)
     */
    public int mReaderSetParameter(ReaderParameter parameter, int sleepTime) throws ReaderException {
        // sleepTime is passed on as the value for whichever parameter is given.
        try {
            int result;

            if (!connectetToReaderType2) {
                com.dranotor.ReaderParameter parameter0 = toReaderParameter(parameter);
                result = mReader1.mReaderSetParameter(parameter0, sleepTime);
            } else {
                com.dranotor.ReaderParameter parameter0 = toReaderParameter2(parameter);
                result = mReader2.mReaderSetParameter(parameter0, sleepTime);
            }

            return result;
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Device auth
     */
    public int mReaderDeviceAuth(byte[] authKey) throws ReaderException {
        // Only the first reader type performs this authentication; for the second it returns 0
        // without contacting the reader.
        try {
            if (!connectetToReaderType2)
                return mReader1.mReaderDeviceAuth(authKey);
            else
                return 0;
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Device auth
     */
    public int mReaderAutoDeviceAuth(byte[] authKey) throws ReaderException {
        // For the second reader type, a pairing saved in PreferencesManager is reused; otherwise
        // the device is paired and the handle and 16-byte connection key are saved only when
        // pairing returns 0.
        try {
            if (!connectetToReaderType2)
                return mReader1.mReaderDeviceAuth(authKey);
            else {
                int[] pairDeviceHandle = new int[1];
                int result = 0;
                byte[] connectionKey = new byte[16];

                if (!PreferencesManager.isPaired(context)) {
                    result = mReaderDevicePair(authKey, pairDeviceHandle, connectionKey);

                    if (result == 0) {
                        PreferencesManager.setConnectionKey(context, connectionKey);
                        PreferencesManager.setKeyHandle(context, pairDeviceHandle[0]);
                    }
                } else {
                    connectionKey = PreferencesManager.getConnectionKey(context);
                    pairDeviceHandle[0] = PreferencesManager.getKeyHandle(context);
                }

                // A session opens only after a successful pairing or a loaded saved one; a nonzero
                // pairing code is returned as is, with no session.
                if (result == 0)
                    result = mReader2.mReaderOpenSession(pairDeviceHandle[0], connectionKey);

                return result;
            }
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Device pair
     */
    private int mReaderDevicePair(byte[] authKey, int[] pairDeviceHandle, byte[] connectionKey) throws ReaderException {
        // Returns 0 for the first reader type without pairing; for the second, mReader2 receives
        // the handle array and key buffer that mReaderAutoDeviceAuth then saves.
        try {
            if (!connectetToReaderType2)
                return 0;
            else
                return mReader2.mReaderDevicePair(authKey, pairDeviceHandle, connectionKey);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Device pair clear
     */
    public int mReaderDevicePairClear(int pairDeviceHandle) throws ReaderException {
        // Returns 0 for the first reader type without contacting it.
        try {
            if (!connectetToReaderType2)
                return 0;
            else
                return mReader2.mReaderDevicePairClear(pairDeviceHandle);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Open Session
     */
    public int mReaderOpenSession(int pairDeviceHandle, byte[] connectionKey) throws ReaderException {
        // Returns 0 for the first reader type; mReaderAutoDeviceAuth calls mReader2's session open
        // directly instead of using this method.
        try {
            if (!connectetToReaderType2)
                return 0;
            else
                return mReader2.mReaderOpenSession(pairDeviceHandle, connectionKey);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Close Session
     */
    public int mReaderCloseSession(int pairDeviceHandle) throws ReaderException {
        // Returns 0 for the first reader type without contacting it.
        try {
            if (!connectetToReaderType2)
                return 0;
            else
                return mReader2.mReaderCloseSession(pairDeviceHandle);
        } catch (com.dranotor.ReaderException e) {
            throw new ReaderException(e.getMessage());
        }
    }

    /*
     * Get Device
     */
    public BluetoothDevice getDevice(String mReaderGroup) {
        // Returns the device recorded by the last connected-callback, or null before any connect.
        return device;
    }

    /**
     * One AD structure: mLength is the raw length byte, which counts the type byte plus the data,
     * so mData holds mLength − 1 bytes.
     */
    private static class AdRecord {
        int mLength;
        byte mType;
        byte[] mData;

        // Length: 1 byte
        // Type: 1 byte
        AdRecord(int length, byte type, byte[] data) {
            this.mLength = length;
            this.mType = type;
            this.mData = data;
            Logger.debug("DEBUG", String.format("Length: %d, Type: %02X, Data Len: %d, Data: %s ", length, type, data.length, Hex.encodeToString(data)));

            // Type 0x11 data is also logged decoded as UTF-8 text.
            if (type == (byte) 0x11) {
                try {
                    Logger.debug("DEBUG", new String(data, "UTF-8"));
                } catch (Exception e) {
                    Logger.error(e);
                }
            }
        }

        /**
         * Walks length-type-data structures from offset 0. Example: bytes 02 01 06 give length 2,
         * type 0x01 and data [06], and the index moves from 1 to 3. A later structure of the same
         * type replaces the earlier one in the map.
         */
        static Map<Byte, AdRecord> parseScanRecord(byte[] scanRecord) {
            Map<Byte, AdRecord> result = new HashMap<Byte, AdRecord>();
            int index = 0;

            while (index < scanRecord.length) {
                int length = scanRecord[index++] & 0xFF;

                // A zero-length AD structure ends the record
                if (length == 0)
                    break;

                // A structure running past the end of the buffer is ignored
                if (index + length > scanRecord.length)
                    break;

                byte type = scanRecord[index];

                // Type 0x00 also ends the record
                if (type == 0)
                    break;

                // The data runs from the byte after the type up to index + length, exclusive, so a
                // length of 1 gives an empty array.
                byte data[] = Arrays.copyOfRange(scanRecord, index + 1, index + length);
                result.put(type, new AdRecord(length, type, data));
                index += length;
            }

            return result;
        }
    }
}
