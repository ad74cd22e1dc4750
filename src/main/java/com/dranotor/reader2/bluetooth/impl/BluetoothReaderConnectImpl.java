/*
 * Runs a Bluetooth LE GATT link to a reader device and exposes it both as a reader connection and
 * as the Transmitter used by the message manager. The constructor starts connectGatt. Then GATT
 * callbacks drive the setup: service discovery, then enabling notifications one characteristic per
 * descriptor-write callback, then a handshake on its own thread. The handshake writes the config
 * characteristic twice, starts a write thread and requests a larger MTU. Only after that does it
 * set initialize and report onConnect(device, 0). Afterwards transmit posts each frame to the
 * write thread and blocks on transmitLock until a notification completes a response, a disconnect
 * releases it, or the timeout ends. Three monitors pair waits on calling threads with notify calls
 * from GATT callbacks, and each result travels in a volatile flag set before the notify.
 */
package com.dranotor.reader2.bluetooth.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.dranotor.ReaderException;
import com.dranotor.reader2.bluetooth.BluetoothGattAttributes;
import com.dranotor.reader2.bluetooth.BluetoothReaderConnection;
import com.dranotor.reader2.bluetooth.BluetoothReaderConnectionCallback;
import com.dranotor.reader2.bluetooth.BluetoothReaderMessageManager;
import com.dranotor.reader2.bluetooth.io.BluetoothWriteHandler;
import com.dranotor.reader2.bluetooth.io.BluetoothWriteThread;
import com.dranotor.reader2.bluetooth.io.Transmitter;
import com.dranotor.reader2.util.Hex;
import com.dranotor.reader2.util.LogUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Extending BluetoothGattCallback lets this object receive every event for the gatt it opens
 * itself. Implementing Transmitter lets messageManager send frames through transmit.
 */
public class BluetoothReaderConnectImpl extends BluetoothGattCallback implements BluetoothReaderConnection, Transmitter {

    private static final String TAG = BluetoothReaderConnectImpl.class.getName();
    /**
     * Read once; it decides whether startHandshake requests an MTU, since requestMtu exists only
     * from Lollipop on.
     */
    private static final int currentapiVersion = android.os.Build.VERSION.SDK_INT;

    /**
     * Waited on twice in startHandshake (for config bytes and for the MTU). It is notified only
     * from onMtuChanged.
     */
    private final Object initializeLock = new Object();
    private final Object writeConfigLock = new Object();
    private final Object transmitLock = new Object();

    /**
     * Mirrors the last newState from onConnectionStateChange; startHandshake, readMessage and
     * transmit refuse to work unless it equals STATE_CONNECTED.
     */
    private volatile int connState = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * While false, notifications are collected into config. Once startHandshake finishes,
     * notifications go to messageManager.onReceive.
     */
    private volatile boolean initialize = false;
    /**
     * startHandshake sets index 0 to 0xCF. Indices 1 to 6 are filled from byte 1 of notifications
     * on NOTIFY1 to NOTIFY6, and the whole array is then written back to the config
     * characteristic.
     */
    private volatile byte[] config = new byte[7];

    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic configCharacteristic;

    private BluetoothReaderMessageManager messageManager;
    private BluetoothReaderConnectionCallback callback;
    private List<BluetoothGattCharacteristic> writeCharacteristics = new ArrayList<>();
    /**
     * Used as a queue: onServicesDiscovered and onDescriptorWrite each take the head and enable
     * its notifications. When it is empty, the handshake starts.
     */
    private List<BluetoothGattCharacteristic> notifyCharacteristics = new ArrayList<>();

    /**
     * Both flags are set by callbacks before they notify. They are read before waiting, to skip
     * the wait when the callback already came, and again after it, to tell a wake-up from a
     * timeout.
     */
    private volatile boolean writeConfigResult = false;
    private volatile boolean requestMtuResult = false;

    /**
     * Handler of the write thread; null until startHandshake creates the thread, and set back to
     * null on disconnect, so callbacks check it before posting.
     */
    private Handler handler;
    /**
     * True only when messageManager.onReceive returned zero or less; a disconnect or timeout
     * leaves it false.
     */
    private volatile boolean transmitResult = false;
    /**
     * Milliseconds. The default 3000 applies to the config-write waits and to transmit.
     * TransmitAPDU and Transmit overwrite it, and the new value stays for every later wait.
     */
    private int timeout = 3 * 1000;
    /**
     * Set by close, after which reConnect throws; every disconnect ends in close.
     */
    private boolean isClose;

    /**
     * connectGatt only starts the connection, and its outcome arrives later through
     * callback.onConnect. Setting the transmitter links messageManager's outgoing frames to
     * transmit.
     */
    public BluetoothReaderConnectImpl(Context context, BluetoothDevice device, boolean autoConnect, BluetoothReaderConnectionCallback connectionCallback) throws ReaderException {
        this.device = device;
        this.callback = connectionCallback;
        gatt = device.connectGatt(context, autoConnect, this);
        messageManager = new BluetoothReaderMessageManager();
        messageManager.setTransmitter(this);
    }

    /**
     * On a disconnect, a non-success status is reported as a failed connect carrying that status,
     * while a clean one is reported as onDisconnect. Either way a blocked transmit is released
     * with transmitResult false, so it returns 2, and the gatt is closed. A new connection leads
     * into onServicesDiscovered.
     */
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        LogUtil.d(TAG, "onConnectionStateChange() - status: " + status + " newState: " + newState);
        connState = newState;
        if (connState == BluetoothProfile.STATE_DISCONNECTED) {

            // stop the write thread
            if (handler != null) {
                // QUIT tells the write thread to stop; handler is cleared so no later callback
                // posts to a thread that has ended.
                handler.obtainMessage(BluetoothWriteHandler.QUIT).sendToTarget();
                handler = null;
            }

            if (status != BluetoothGatt.GATT_SUCCESS) {
                callback.onConnect(device, status);
            } else {
                callback.onDisconnect(device);
            }

            // wake up a pending transmit
            transmitResult = false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            synchronized (transmitLock) {
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notifying()");
                transmitLock.notify();
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notified()");
            }

            // close sets isClose, so this object cannot reconnect after any disconnect.
            close();

        } else if (connState == BluetoothProfile.STATE_CONNECTED) {
            // Discovery completes in onServicesDiscovered, which starts the notification chain.
            gatt.discoverServices();
        }
    }

    /**
     * After the handshake every notification goes to messageManager.onReceive. A result of zero or
     * less counts as a finished response and wakes transmit with transmitResult true. A positive
     * result leaves the waiter blocked for more data. An IOException is only logged, so transmit
     * then runs into its timeout.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        LogUtil.d(TAG, "onCharacteristicChanged() - " + characteristic.getUuid() + " " + initialize);
        LogUtil.d(TAG, Hex.encodeToString(characteristic.getValue()));
        if (initialize) {
            if (messageManager != null) {
                try {
                    byte[] buffer = characteristic.getValue();
                    int ret = messageManager.onReceive(buffer);
                    if (ret <= 0) {
                        transmitResult = true;
                        synchronized (transmitLock) {
                            LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notifying() " + ret);
                            transmitLock.notify();
                            LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.notified()");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // during the handshake each notify characteristic reports one config byte
            byte[] value = characteristic.getValue();
            // Only byte 1 is kept, so each notification needs at least two bytes. For example
            // {0x00, 0x5A} on NOTIFY3 sets config[3] to 0x5A. Notifications on other UUIDs are
            // ignored here.
            if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY1_UUID)) {
                config[1] = value[1];
            } else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY2_UUID)) {
                config[2] = value[1];
            } else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY3_UUID)) {
                config[3] = value[1];
            } else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY4_UUID)) {
                config[4] = value[1];
            } else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY5_UUID)) {
                config[5] = value[1];
            } else if (characteristic.getUuid().equals(BluetoothGattAttributes.NOTIFY6_UUID)) {
                config[6] = value[1];
            }
        }
    }

    /**
     * Reads are not used by the protocol; the result is only logged.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogUtil.d(TAG, "onCharacteristicRead() - " + characteristic.getUuid() + " status: " + status);
        LogUtil.d(TAG, Hex.encodeToString(characteristic.getValue()));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        LogUtil.d(TAG, "onCharacteristicWrite() - " + characteristic.getUuid() + " status: " + status);
        LogUtil.d(TAG, Hex.encodeToString(characteristic.getValue()));
        // Writes to the config characteristic are answered here to wake startHandshake; every
        // other write result goes to the write thread as a NOTIFY message, carrying the UUID and
        // the status.
        if (characteristic.getUuid().equals(BluetoothGattAttributes.ConfigCharacteristic_UUID)) {
            // Set before the notify so startHandshake sees the outcome when it wakes, or before it
            // even starts waiting.
            writeConfigResult = (status == BluetoothGatt.GATT_SUCCESS);

            synchronized (writeConfigLock) {
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.notifying()");
                writeConfigLock.notify();
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.notified()");
            }
        } else if (handler != null) {
            // The write thread learns which characteristic finished and its GATT status from obj
            // and arg1.
            Message msg = Message.obtain(handler, BluetoothWriteHandler.NOTIFY, characteristic.getUuid().toString());
            msg.arg1 = status;
            msg.sendToTarget();
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LogUtil.d(TAG, "onDescriptorRead() - " + descriptor.getCharacteristic().getUuid() + " | " + descriptor.getUuid() + " status: " + status);
        LogUtil.d(TAG, Hex.encodeToString(descriptor.getValue()));
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        LogUtil.d(TAG, "onMtuChanged() - mtu: " + mtu + " status: " + status);
        // A CONFIG message hands the write thread the usable payload size, which is mtu - 3; a
        // 303-byte MTU gives 300.
        requestMtuResult = (status == BluetoothGatt.GATT_SUCCESS);
        if (requestMtuResult && handler != null) {
            // usable payload is the MTU minus the 3-byte ATT header
            Message msg = Message.obtain(handler, BluetoothWriteHandler.CONFIG);
            msg.arg1 = mtu - 3;
            msg.sendToTarget();
        }
        // Notified whatever the status, so startHandshake wakes at once and throws on failure
        // rather than sitting out the full 1500 ms.
        synchronized (initializeLock) {
            LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.notifying()");
            initializeLock.notify();
            LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.notified()");
        }
    }

    /**
     * Android runs one GATT operation at a time, so notifications are enabled in a chain. Each
     * successful write of a notify characteristic's Config_UUID descriptor enables the next queued
     * one, and an empty queue starts the handshake. Failures disconnect and report onConnect with
     * code 3 (setCharacteristicNotification refused), 4 (writeDescriptor refused), 5 (handshake
     * threw) or 6 (descriptor write status not success).
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        LogUtil.d(TAG, "onDescriptorWrite() - " + descriptor.getUuid() + " status: " + status);
        if (descriptor.getUuid().equals(BluetoothGattAttributes.Config_UUID)) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (notifyCharacteristics.size() > 0) {
                    BluetoothGattCharacteristic notifyCharacteristic = notifyCharacteristics.remove(0);
                    if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                        gatt.disconnect();
                        callback.onConnect(device, 3);
                    }
                    BluetoothGattDescriptor gattDescriptor = notifyCharacteristic.getDescriptor(BluetoothGattAttributes.Config_UUID);
                    gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    if (!gatt.writeDescriptor(gattDescriptor)) {
                        gatt.disconnect();
                        callback.onConnect(device, 4);
                    }
                } else {
                    // all notifications registered, handshake off the binder thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                startHandshake();
                            } catch (ReaderException e) {
                                e.printStackTrace();
                                BluetoothReaderConnectImpl.this.gatt.disconnect();
                                callback.onConnect(device, 5);
                            }
                        }
                    }).start();
                }
            } else {
                gatt.disconnect();
                callback.onConnect(device, 6);
            }
        }
    }

    /**
     * Collects the notify characteristics in NotifyCharacteristics_UUID order, the single write
     * characteristic and the config characteristic, then enables the first notify characteristic.
     * The rest follow through onDescriptorWrite. Refusals report code 1 or 2, and a failed
     * discovery reports its own status.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        LogUtil.d(TAG, "onServicesDiscovered() - status: " + status);
        if (status == BluetoothGatt.GATT_SUCCESS) {
            BluetoothGattService gattService = gatt.getService(BluetoothGattAttributes.Service_UUID);
            for (UUID uuid : BluetoothGattAttributes.NotifyCharacteristics_UUID) {
                notifyCharacteristics.add(gattService.getCharacteristic(uuid));
            }
            writeCharacteristics.add(gattService.getCharacteristic(BluetoothGattAttributes.WRITE_UUID));
            configCharacteristic = gattService.getCharacteristic(BluetoothGattAttributes.ConfigCharacteristic_UUID);

            if (notifyCharacteristics.size() > 0) {
                BluetoothGattCharacteristic notifyCharacteristic = notifyCharacteristics.remove(0);
                if (!gatt.setCharacteristicNotification(notifyCharacteristic, true)) {
                    gatt.disconnect();
                    callback.onConnect(device, 1);
                }
                BluetoothGattDescriptor gattDescriptor = notifyCharacteristic.getDescriptor(BluetoothGattAttributes.Config_UUID);
                gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                if (!gatt.writeDescriptor(gattDescriptor)) {
                    gatt.disconnect();
                    callback.onConnect(device, 2);
                }
            }
        } else {
            gatt.disconnect();
            callback.onConnect(device, status);
        }
    }

    /**
     * The steps must run in this order: a first config write, a pause for the config bytes, the
     * config write-back, then the write thread, then the MTU request. Any failure throws, and
     * onDescriptorWrite turns that into a disconnect with code 5.
     */
    private void startHandshake() throws ReaderException {
        LogUtil.d(TAG, "startHandshake()");
        // Sends notifications arriving during the handshake into config instead of messageManager,
        // and clears bytes left from an earlier handshake.
        initialize = false;
        Arrays.fill(config, (byte) 0);
        config[0] = (byte) 0xCF;

        if (configCharacteristic == null || connState != BluetoothProfile.STATE_CONNECTED) {
            throw new ReaderException("Invalid connection");
        }

        writeConfigResult = false;
        configCharacteristic.setValue(new byte[]{(byte) 0xCA, (byte) 0xFF});
        // A false return means the write was not queued at all, so no callback will come to wait
        // for.
        if (!gatt.writeCharacteristic(configCharacteristic)) {
            throw new ReaderException("Write characteristic failed");
        } else if (writeConfigResult) {
            LogUtil.w(TAG, "writeCharacteristic() - OK");
        } else {
            synchronized (writeConfigLock) {
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waiting()");
                try {
                    writeConfigLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waited()");
            }
            if (!writeConfigResult) {
                throw new ReaderException("Write characteristic timeout");
            }
        }

        // give the notify characteristics time to report the config bytes
        synchronized (initializeLock) {
            LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waiting()");
            try {
                // Only onMtuChanged notifies this lock, and no MTU has been requested yet, so this
                // normally waits the full 500 ms. That is the window in which notifications fill
                // config[1] to config[6].
                initializeLock.wait(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waited()");
        }

        LogUtil.d(TAG, Hex.encodeToString(config));
        writeConfigResult = false;
        // Sends 0xCF followed by the six collected bytes; any byte that no notification supplied
        // is still 0.
        configCharacteristic.setValue(config);
        if (!gatt.writeCharacteristic(configCharacteristic)) {
            throw new ReaderException("Write characteristic failed");
        } else if (writeConfigResult) {
            LogUtil.w(TAG, "writeCharacteristic() - OK");
        } else {
            synchronized (writeConfigLock) {
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waiting()");
                try {
                    writeConfigLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.writeConfigLock.waited()");
            }
            if (!writeConfigResult) {
                throw new ReaderException("Write characteristic timeout");
            }
        }

        // The write thread and its handler must exist before requestMtu, because onMtuChanged
        // passes the negotiated payload size to the thread through this handler.
        if (writeCharacteristics.size() > 0) {
            BluetoothWriteThread mWriteThread = new BluetoothWriteThread(gatt, writeCharacteristics);
            mWriteThread.start();
            handler = mWriteThread.getHandler();
        } else {
            throw new ReaderException("Write characteristic none");
        }

        if (currentapiVersion >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Asks for 303 bytes; onMtuChanged gives the write thread the granted MTU minus 3.
            gatt.requestMtu(303);

            if (requestMtuResult) {
                LogUtil.w(TAG, "requestMtu() - OK");
            } else {
                synchronized (initializeLock) {
                    LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waiting()");
                    try {
                        initializeLock.wait(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    LogUtil.w(TAG, "BluetoothReaderConnectImpl.initializeLock.waited()");
                }
                if (!requestMtuResult) {
                    throw new ReaderException("requestMtu failed");
                }
            }
        }
        // From here on, notifications are passed to messageManager and transmit can get answers.
        initialize = true;

        // Status 0 marks a finished handshake; every failure path above reports a non-zero code
        // instead.
        callback.onConnect(device, 0);
    }

    /**
     * Checks that the link is usable, but always returns null when it is.
     */
    @Override
    public com.dranotor.Message readMessage() throws ReaderException {
        if (configCharacteristic == null || connState != BluetoothProfile.STATE_CONNECTED) {
            throw new ReaderException("Invalid connection");
        }
        return null;
    }

    @Override
    public void writeMessage(com.dranotor.Message message) throws ReaderException {
    }

    /**
     * Reuses the same gatt object. It fails once close has run, which every disconnect triggers,
     * or when gatt.connect refuses.
     */
    @Override
    public void reConnect() throws ReaderException {
        LogUtil.d(TAG, "reConnect() - " + connState);
        if (isClose) {
            throw new ReaderException("Connection is close");
        }
        if (!gatt.connect()) {
            throw new ReaderException("ReConnect Exception");
        }
    }

    @Override
    public int getConnectionState() {
        LogUtil.d(TAG, "getConnectionState() - " + connState);
        return connState;
    }

    /**
     * Tells messageManager first, then asks the gatt to disconnect. The cleanup itself happens
     * later in onConnectionStateChange. Always returns 0.
     */
    @Override
    public int Disconnect() {
        LogUtil.d(TAG, "disconnect()");
        messageManager.Disconnect();
        if (gatt != null) {
            gatt.disconnect();
        }
        return 0;
    }

    @Override
    public boolean isClose() {
        return isClose;
    }

    /**
     * Releases the gatt and marks this object closed; reConnect then throws.
     */
    @Override
    public void close() {
        LogUtil.d(TAG, "close()");
        if (gatt != null) {
            gatt.close();
        }
        isClose = true;
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    /**
     * Depends on handler, which startHandshake sets, so it is only usable after a finished
     * handshake.
     */
    private boolean writeCharacteristic(byte[] buffer) {
        LogUtil.d(TAG, "writeCharacteristic() - data: " + Hex.encodeToString(buffer));
        // The buffer is handed to the write thread as a WRITE message and the method always
        // returns true, so the outcome is only known from the response wait in transmit.
        Message.obtain(handler, BluetoothWriteHandler.WRITE, buffer).sendToTarget();
        return true;
    }

    /**
     * Returns 0 when a notification finished the response, 2 when the wait ended without one
     * (timeout or disconnect), and 1 without sending when not connected or no write characteristic
     * exists. transmitResult is cleared before sending so a true left from an earlier exchange is
     * not read. With the default timeout it blocks for at most 3000 ms.
     */
    @Override
    public int transmit(byte[] buffer) throws IOException {
        LogUtil.d(TAG, "transmit() - buffer: " + Hex.encodeToString(buffer));
        if (writeCharacteristics.size() > 0 && connState == BluetoothProfile.STATE_CONNECTED) {
            transmitResult = false;
            writeCharacteristic(buffer);
            synchronized (transmitLock) {
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.waiting() - timeout: " + timeout);
                try {
                    transmitLock.wait(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                LogUtil.w(TAG, "BluetoothReaderConnectImpl.transmit.waited() - transmitResult: " + transmitResult);
            }
            return transmitResult ? 0 : 2;
        } else {
            return 1;
        }
    }

    @Override
    public int transmit(byte[] buffer, int offset, int length) throws IOException {
        LogUtil.d(TAG, "transmit() - buffer: " + Hex.encodeToString(buffer) + " offset: " + offset + " length: " + length);
        // Sends only the slice; for example offset 2 and length 4 sends buffer[2] to buffer[5].
        return transmit(Arrays.copyOfRange(buffer, offset, offset + length));
    }

    @Override
    public int TransmitAPDU(byte[] sendBuffer, int sendLength, byte[] recvBuffer, int[] recvRealLength, int timeout) {
        // Stored so transmit waits use the caller's timeout during this exchange and every later
        // one.
        this.timeout = timeout;
        return messageManager.TransmitAPDU(sendBuffer, sendLength, recvBuffer, recvRealLength, timeout);
    }

    @Override
    public int Transmit(byte[] inBuffer, int inLength, byte[] outBuffer, int[] outLength, int timeout) {
        // Same as TransmitAPDU: the timeout is stored before delegating and stays in effect for
        // later waits.
        this.timeout = timeout;
        return messageManager.Transmit(inBuffer, inLength, outBuffer, outLength, timeout);
    }

    @Override
    public int PowerOff() {
        // This and the commands below are forwarded to messageManager unchanged and do not touch
        // timeout, so any transmit waits use whatever value was last stored.
        return messageManager.PowerOff();
    }

    @Override
    public int PowerON(byte[] atr, int[] atrLength) {
        return messageManager.PowerON(atr, atrLength);
    }

    @Override
    public int GetParameter(int index, int[] value) {
        return messageManager.GetParameter(index, value);
    }

    @Override
    public int SetParameter(int index, int value) {
        return messageManager.SetParameter(index, value);
    }

    @Override
    public int DevicePair(byte[] authKey, int[] handle, byte[] connectionKey) {
        return messageManager.DevicePair(authKey, handle, connectionKey);
    }

    @Override
    public int DevicePairClear(int handle) {
        return messageManager.DevicePairClear(handle);
    }

    @Override
    public int OpenSession(int handle, byte[] connectionKey) {
        return messageManager.OpenSession(handle, connectionKey);
    }

    @Override
    public int CloseSession(int handle) {
        return messageManager.CloseSession(handle);
    }
}
