/*
 * GATT operations follow one pattern: begin marks a result as pending, the operation starts, and
 * await blocks until a callback calls done with a status or the timeout passes. Because gattResult
 * is a single shared slot, only one operation may be pending at a time. Notifications go to the
 * onCharacteristicChanged hook, where a reader builds reply frames and puts them in responses for
 * readResponse to take. Card state lives in the shared ReaderContext: waitForCard waits on its
 * monitor, and notifyStateChanged wakes it. The hook pairs call each other by default, so a reader
 * that overrides neither name of a pair recurses until StackOverflowError.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * A Bluetooth reader as a javax.smartcardio terminal: the GATT link (one GATT operation at a time,
 * each awaited with a timeout), the queue of reply frames the notifications complete, and the card
 * and slot state. BluetoothReaderV1, BluetoothCardDevice and BluetoothCardReader name the same
 * hooks differently; here each name calls its other name, and every reader overrides one of them.
 */
abstract class BluetoothReaderBase extends CardTerminal {
    static final long DEFAULT_TIMEOUT = 10000;
    /**
     * The standard Client Characteristic Configuration Descriptor that enables notification or
     * indication on the peer.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The default ATT MTU of 23 bytes leaves 20 bytes for a value in one write.
     */
    private static final int WRITE_CHUNK = 20;

    private final BluetoothTerminalManager manager;
    private final BluetoothDevice device;
    /**
     * Read by caller threads and cleared by the callback thread, hence volatile.
     */
    private volatile BluetoothGatt gatt;
    private volatile int connectionState = BluetoothProfile.STATE_DISCONNECTED;
    private final Object gattSync = new Object();
    /**
     * -1 means an operation is pending and any other value is its GATT status; guarded by
     * gattSync.
     */
    private int gattResult;
    /**
     * Unbounded, so frames put from the callback thread are never refused.
     */
    private final LinkedBlockingQueue<byte[]> responses = new LinkedBlockingQueue<>();

    /* One slot state and one ATR selection, under the names each reader uses */
    final ReaderContext settings = new ReaderContext();
    /**
     * All four names are the same object, so locking or notifying through any of them uses one
     * monitor.
     */
    final ReaderContext terminalInfo = settings, slotInfo = settings, cardStatus = settings;
    final ProtocolSelection transactionState = new ProtocolSelection(settings);

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // The state is stored before done, so a waiter woken by done already sees it.
            connectionState = newState;
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                done(status);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The GATT object is closed on every disconnect, and the field is cleared only if
                // it still holds this object, so a newer connection is not dropped. The failure
                // status wakes any pending await at once instead of letting it time out.
                g.close();
                if (gatt == g) gatt = null;
                done(BluetoothGatt.GATT_FAILURE);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            done(status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            done(status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            done(status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            done(status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            // Runs on the Bluetooth callback thread, not on the thread waiting in readResponse.
            BluetoothReaderBase.this.onCharacteristicChanged(c);
        }
    };

    BluetoothReaderBase(BluetoothTerminalManager manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    final BluetoothTerminalManager getManager() {
        return manager;
    }

    final BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public String getName() {
        String name = device.getName();
        return name != null ? name : device.getAddress();
    }

    /** BluetoothProfile.STATE_*: 0 disconnected, 2 connected. */
    final int getConnectionState() {
        return connectionState;
    }

    int getState() {
        return getConnectionState();
    }

    // ---- GATT primitives

    private void begin() {
        synchronized (gattSync) {
            // begin must run before the operation starts, because the callback may arrive before
            // the start call returns; marking pending afterwards would erase its status.
            gattResult = -1;
        }
    }

    private void done(int status) {
        synchronized (gattSync) {
            gattResult = status;
            gattSync.notifyAll();
        }
    }

    private void await(String operation, boolean started, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        // A start call that returned false fails at once, without waiting.
        if (!started) throw new ReaderFailureException(operation + " could not be started");
        long end = System.currentTimeMillis() + timeout;
        synchronized (gattSync) {
            // The loop handles spurious wakeups against a fixed deadline, e.g. a 10000 ms timeout
            // woken after 4000 ms waits 6000 ms more.
            while (gattResult < 0) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) throw new TimeoutException(operation + " timed out");
                gattSync.wait(left);
            }
            // Any status other than GATT_SUCCESS, including the failure status set on disconnect,
            // becomes a ReaderFailureException that carries the number.
            if (gattResult != BluetoothGatt.GATT_SUCCESS) {
                throw new ReaderFailureException(operation + " failed (" + gattResult + ")");
            }
        }
    }

    private BluetoothGatt link() throws NotConnectedException {
        BluetoothGatt g = gatt;
        // The object alone is not enough, since it stays set while connecting.
        if (g == null || connectionState != BluetoothProfile.STATE_CONNECTED) {
            throw new NotConnectedException("Device not connected");
        }
        return g;
    }

    final void connectGatt(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Already connected is a no-op, so initialize may run on every connect.
        if (connectionState == BluetoothProfile.STATE_CONNECTED && gatt != null) return;
        begin();
        // Set before connectGatt, so an early CONNECTED from the callback is not overwritten
        // afterwards.
        connectionState = BluetoothProfile.STATE_CONNECTING;
        gatt = device.connectGatt(manager.getContext(), false, callback);
        try {
            // A null GATT object counts as an operation that could not be started.
            await("Connection", gatt != null, timeout);
        } catch (BluetoothReaderException | TimeoutException e) {
            // On failure or timeout the half-open link is torn down before the exception goes on.
            disconnect();
            throw e;
        }
    }

    final void discoverServices(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        BluetoothGatt g = link();
        begin();
        await("Service discovery", g.discoverServices(), timeout);
    }

    final List<BluetoothGattService> getServices() {
        BluetoothGatt g = gatt;
        // Null without a link; the list is filled by discoverServices.
        return g == null ? null : g.getServices();
    }

    final void setNotification(BluetoothGattCharacteristic c, boolean enable, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        BluetoothGatt g = link();
        // Enables delivery on this side first; the descriptor write below asks the peer to send.
        if (!g.setCharacteristicNotification(c, enable)) {
            throw new ReaderFailureException("Notification of " + c.getUuid() + " could not be set");
        }
        BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG_UUID);
        // Without a configuration descriptor only the local setting is made, and nothing is
        // awaited.
        if (d == null) return;
        // Indication is chosen only when the characteristic can indicate but not notify, e.g.
        // NOTIFY|INDICATE still uses notification.
        boolean indicate = (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0
                && (c.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
        d.setValue(!enable ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
                : indicate ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        begin();
        await("Descriptor write", g.writeDescriptor(d), timeout);
    }

    final void readCharacteristic(BluetoothGattCharacteristic c, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        BluetoothGatt g = link();
        begin();
        await("Read of " + c.getUuid(), g.readCharacteristic(c), timeout);
    }

    /** Writes value in pieces of 20 bytes, each one acknowledged. */
    final void writeValue(BluetoothGattCharacteristic c, byte[] value, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        BluetoothGatt g = link();
        // E.g. 45 bytes go out as 20, 20 and 5; an empty value sends nothing.
        for (int offset = 0; offset < value.length; offset += WRITE_CHUNK) {
            c.setValue(Arrays.copyOfRange(value, offset, Math.min(value.length, offset + WRITE_CHUNK)));
            // With a default (acknowledged) write, each piece completes through
            // onCharacteristicWrite, which await waits for.
            c.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            begin();
            await("Write of " + c.getUuid(), g.writeCharacteristic(c), timeout);
        }
    }

    final void writeCharacteristic(BluetoothGattCharacteristic c, byte[] value, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        writeValue(c, value, timeout);
    }

    // ---- reply frames completed by the notifications

    final void putResponse(byte[] frame) {
        responses.offer(frame);
    }

    final void queueResponse(byte[] frame) {
        putResponse(frame);
    }

    final void addReceivedFrame(byte[] frame) {
        putResponse(frame);
    }

    final void clearResponse() {
        // Drops frames not yet taken, such as a late reply to a timed-out command, so it cannot be
        // read as the next command's answer.
        responses.clear();
    }

    final void clearResponses() {
        clearResponse();
    }

    final void clearReceivedFrames() {
        clearResponse();
    }

    /** The next reply frame; TimeoutException when none comes within timeout ms. */
    final byte[] readResponse(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // poll returns null when no frame came in time.
        byte[] frame = responses.poll(timeout, TimeUnit.MILLISECONDS);
        if (frame != null) return frame;
        // A timeout while the link is down is reported as no connection, not as a silent reader.
        if (connectionState != BluetoothProfile.STATE_CONNECTED) throw new NotConnectedException("Device not connected");
        throw new TimeoutException("The reader did not answer within " + timeout + " ms");
    }

    final byte[] waitForResponse(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return readResponse(timeout);
    }

    final byte[] receiveFrame(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return readResponse(timeout);
    }

    /** XOR of length bytes from offset. */
    static byte checksum(byte[] data, int offset, int length) {
        byte sum = 0;
        // E.g. 01 02 03 gives 01 ^ 02 ^ 03 = 00; a length of 0 gives 0.
        for (int i = offset; i < offset + length; i++) sum ^= data[i];
        return sum;
    }

    static byte calculateChecksum(byte[] data, int offset, int length) {
        return checksum(data, offset, length);
    }

    // ---- card state

    final void notifyStateChanged(int oldState, int newState) {
        // Equal states wake no one.
        if (oldState == newState) return;
        synchronized (cardStatus) {
            // Wakes every thread in waitForCard; each checks isCardPresent again.
            cardStatus.notifyAll();
        }
    }

    final void notifyCardStateChange(int oldState, int newState) {
        notifyStateChanged(oldState, newState);
    }

    // ---- hooks: each reader overrides one name of each pair

    void initialize(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // By default initialize only connects, and connect only opens the GATT link.
        connect(timeout);
    }

    void connect(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        connectGatt(timeout);
    }

    byte[] powerOn(int action, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return getAtr(action, timeout);
    }

    byte[] getAtr(int action, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return powerOn(action, timeout);
    }

    int setProtocol(int protocols, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return selectProtocol(protocols, timeout);
    }

    int selectProtocol(int protocols, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return setProtocol(protocols, timeout);
    }

    byte[] transceive(byte[] apdu, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        return transmitApdu(apdu, offset, length, timeout);
    }

    byte[] transmitApdu(byte[] apdu, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        return transceive(apdu, offset, length, timeout);
    }

    abstract byte[] control(int controlCode, byte[] command, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException;

    void onCharacteristicChanged(BluetoothGattCharacteristic c) {
        onNotify(c);
    }

    void onNotify(BluetoothGattCharacteristic c) {
        onCharacteristicChanged(c);
    }

    /** The reader protocol version: V1 names it getProtocolVersion, the card device getProtocols, the card reader getFeatures. */
    int getProtocolVersion() {
        return getProtocols();
    }

    int getProtocols() {
        return getFeatures();
    }

    int getFeatures() {
        return getProtocolVersion();
    }

    void setKey(byte[] key) {
        setAuthKey(key);
    }

    void setAuthKey(byte[] key) {
        // The default throws, so setKey fails on readers that override neither name.
        throw new UnsupportedOperationException(getName() + " takes no authentication key");
    }

    /**
     * Clears the field before closing, so the disconnect callback's check finds another object and
     * leaves gatt alone. The card state goes to 0, and done wakes any pending await with a
     * failure.
     */
    synchronized void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        if (g != null) {
            g.disconnect();
            g.close();
        }
        connectionState = BluetoothProfile.STATE_DISCONNECTED;
        synchronized (settings) {
            settings.setState(0);
        }
        done(BluetoothGatt.GATT_FAILURE);
    }

    void close() {
        disconnect();
    }

    // ---- the calls of BluetoothCard, with the default timeout

    final byte[] powerCard(int action) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return powerOn(action, DEFAULT_TIMEOUT);
    }

    final byte[] power(int action) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return powerCard(action);
    }

    final int selectProtocol(int protocols) throws BluetoothReaderException, InterruptedException, TimeoutException {
        return selectProtocol(protocols, DEFAULT_TIMEOUT);
    }

    final byte[] transmit(byte[] apdu, int offset, int length)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Status 1 fails before anything is sent to the reader.
        if (cardStatus.getStatus() == 1) throw new CardRemovedException("Card has been removed");
        return transceive(apdu, offset, length, DEFAULT_TIMEOUT);
    }

    final byte[] control(int controlCode, byte[] command, int offset, int length)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        return control(controlCode, command, offset, length, DEFAULT_TIMEOUT);
    }

    // ---- javax.smartcardio.CardTerminal

    @Override
    public final Card connect(String protocol) throws CardException {
        try {
            // Runs initialize on every connect call; the protocol string is passed to
            // BluetoothCard as given.
            initialize(DEFAULT_TIMEOUT);
            return new BluetoothCard(this, protocol);
        } catch (BluetoothReaderException | InterruptedException | TimeoutException e) {
            throw new CardException("connect() failed", e);
        }
    }

    @Override
    public final boolean isCardPresent() {
        // Statuses 2 and above count as a present card, 0 and 1 as none.
        return cardStatus.getStatus() >= 2;
    }

    @Override
    public final boolean waitForCardPresent(long timeout) throws CardException {
        return waitForCard(true, timeout);
    }

    @Override
    public final boolean waitForCardAbsent(long timeout) throws CardException {
        return waitForCard(false, timeout);
    }

    private boolean waitForCard(boolean present, long timeout) throws CardException {
        // A timeout of 0 waits without limit.
        if (timeout < 0) throw new IllegalArgumentException("timeout must not be negative");
        long end = System.currentTimeMillis() + timeout;
        synchronized (cardStatus) {
            while (isCardPresent() != present) {
                long left = end - System.currentTimeMillis();
                // Only a non-zero timeout has a deadline.
                if (timeout != 0 && left <= 0) return false;
                try {
                    // wait(0) blocks until notified, and the loop rechecks presence after each
                    // wake.
                    cardStatus.wait(timeout == 0 ? 0 : left);
                } catch (InterruptedException e) {
                    throw new CardException("Interrupted", e);
                }
            }
        }
        return true;
    }
}
