/*
 * Drives the Bluetooth key over GATT. connect finds the device, waits for service discovery and
 * notification setup, then authenticates and derives the session pairing key; after that every
 * public command goes through exchange. exchange is the single synchronized path: it sends one
 * CCID command in acknowledged writes and waits for the reply that onCharacteristicChanged
 * assembles and queues. The pairing field decides the framing on both sides: null means plain CCID
 * messages, non-null means msg_t messages whose out and in nonce_t state msg_t updates.
 */
package com.belvovio.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.belvovio.android.scardlibrary.manager.BluetoothDeviceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Driver of the Bluetooth key: CCID messages over a GATT write / notify characteristic pair. A
 * connection authenticates with the API key given to init(); device settings are read and written
 * with escape commands.
 * <p>
 * Secure channel: the authentication command (PC_TO_RDR_DEV_AUTH) carries the API key followed by
 * 8 random bytes, the host nonce; the key answers in clear with its pairing ID and 8 random bytes of
 * its own, the key nonce. The session's pairing key is the first 16 bytes of HMAC-SHA256 keyed with
 * the API key over host nonce then key nonce. From then on every CCID message in either direction
 * travels as msg_t messages: a length byte, the encrypted piece (at most 255 bytes) and its 4-byte
 * MAC; a longer CCID message is split into consecutive 255-byte pieces (the last one shorter), each
 * its own msg_t, joined again until the CCID header's length is complete. The host encrypts with
 * nonce_t {host nonce, 0, n} (n counting its msg_t messages from 0); the key answers a command whose
 * last msg_t was the host's n-th with nonce_t {key nonce, n + 1, j} for its j-th msg_t (j from 0),
 * which msg_t.encrypt leaves in the host's incoming nonce and msg_t.decrypt advances.
 */
public class BTReaderNG extends BluetoothGattCallback {
    /**
     * The GATT service and its write and notify characteristics; CCCD is the descriptor written to
     * turn notifications on.
     */
    private static final UUID SERVICE = UUID.fromString("0000b4d0-0000-1000-8000-00805f9b34fb"),
            WRITE = UUID.fromString("0000b4d1-0000-1000-8000-00805f9b34fb"),
            NOTIFY = UUID.fromString("0000b4d2-0000-1000-8000-00805f9b34fb"),
            CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * TIMEOUT_S bounds each wait on its own: the connection setup, every write acknowledgement and
     * every reply piece. CHUNK is the largest number of bytes put in one characteristic write.
     */
    private static final int TIMEOUT_S = 10, CHUNK = 20;
    private static final byte GET_ALARM = 0x10, SET_ALARM = 0x11, GET_AUTO_OFF = 0x12, SET_AUTO_OFF = 0x13,
            GET_SOUNDS = 0x14, SET_SOUNDS = 0x15, GET_BATTERY = 0x16, GET_INFO = 0x17;
    /**
     * Shared by all connections and set only by init; connect refuses to run while it is null.
     */
    private static byte[] apiKey;
    /**
     * Keyed by device name, so getPendingConnection can reach a connection still being set up;
     * connect removes the entry however it ends.
     */
    private static final Map<String, BTReaderNG> pending = new ConcurrentHashMap<>();

    /**
     * Opened once the write characteristic is found and the notification descriptor write has
     * succeeded.
     */
    private final CountDownLatch ready = new CountDownLatch(1);
    /**
     * Released once per successful write callback. exchange takes one permit per chunk, so a
     * failed write shows up as a timeout.
     */
    private final Semaphore written = new Semaphore(0);
    private final BlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic write;
    private volatile pairingData_t pairing;  // the session's pairing, once authenticated
    /**
     * out.nonce is the host nonce and in.nonce the key nonce, both set in connect; msg_t updates
     * the counters these objects hold.
     */
    private final nonce_t out = new nonce_t(), in = new nonce_t();

    public static void init(byte[] key) {
        apiKey = key.clone();
    }

    /** The connection being set up to the named device, or null. */
    public static BTReaderNG getPendingConnection(String deviceName) {
        return deviceName == null ? null : pending.get(deviceName);
    }

    /** Connects to the named key and authenticates with the API key. */
    public static BTReaderNG connect(Context context, String deviceName) throws Exception {
        if (apiKey == null) throw new IllegalStateException("BTReaderNG.init not called");
        BluetoothDevice device = BluetoothDeviceManager.getInstance().getDevice(context, deviceName);
        BTReaderNG reader = new BTReaderNG();
        // Registered before connectGatt, so the entry exists while the link and authentication are
        // being set up.
        pending.put(deviceName, reader);
        try {
            reader.gatt = device.connectGatt(context, false, reader);
            // Waits for onDescriptorWrite. A missing service never opens the latch, so that case
            // ends here as a timeout.
            if (!reader.ready.await(TIMEOUT_S, TimeUnit.SECONDS)) throw new IOException("Connection timeout");
            new SecureRandom().nextBytes(reader.out.nonce);
            byte[] r;
            try {
                // pairing is still null, so this authentication command and its answer travel as
                // plain CCID.
                r = reader.exchange(new CCID_PC_TO_RDR(CCID_PC_TO_RDR.PC_TO_RDR_DEV_AUTH,
                        ByteBuffer.allocate(apiKey.length + 8).put(apiKey).put(reader.out.nonce).array())).data;
                // The answer must be exactly 9 bytes: the pairing ID in byte 0 and the 8-byte key
                // nonce in bytes 1 to 8.
                if (r.length != 9) throw new IOException("Invalid pairing answer");
            } catch (IOException e) {
                // Only failures of the authentication exchange become
                // AuthenticationErrorException; a connection timeout stays an IOException.
                throw new AuthenticationErrorException("Device authentication failed", e);
            }
            reader.in.nonce = Arrays.copyOfRange(r, 1, 9);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(apiKey, "HmacSHA256"));
            mac.update(reader.out.nonce);
            // Setting pairing last switches exchange and onCharacteristicChanged to msg_t framing
            // for every later message.
            reader.pairing = new pairingData_t(r[0], Arrays.copyOf(mac.doFinal(reader.in.nonce), 16));
            return reader;
        } catch (Exception e) {
            // Any failure closes the GATT link before the exception is rethrown, so no half-open
            // connection is kept.
            reader.disconnect();
            throw e;
        } finally {
            pending.remove(deviceName);
        }
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /** Powers the card of the key up; returns its ATR. */
    public byte[] powerOn() throws IOException {
        atr_t atr = new atr_t(exchange(new CCID_PC_TO_RDR(CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_ICC_POWER_ON)).data);
        Logger.debug("BTReaderNG", "ATR " + atr);
        return atr.mAtr;
    }

    /** Sends an APDU to the card of the key; returns the response APDU. */
    public byte[] transmit(byte[] apdu) throws IOException {
        return exchange(new CCID_PC_TO_RDR(CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_XFR_BLOCK, apdu)).data;
    }

    public deviceAlarm_t getAlarm(int index) throws IOException {
        return deviceAlarm_t.fromBytes(escape(GET_ALARM, new byte[]{(byte) index}));
    }

    public void setAlarm(int index, deviceAlarm_t alarm) throws IOException {
        byte[] a = alarm.getBytes();
        escape(SET_ALARM, ByteBuffer.allocate(1 + a.length).put((byte) index).put(a).array());
    }

    /** Minutes of inactivity before the key turns itself off (0: never). */
    public int getAutoOffTimeout() throws IOException {
        // Reads two little-endian bytes as an unsigned value; for example, 0x2C 0x01 gives 300
        // minutes.
        return ByteBuffer.wrap(escape(GET_AUTO_OFF, new byte[0])).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF;
    }

    public void setAutoOffTimeout(int minutes) throws IOException {
        // Only the low 16 bits are sent; for example, 70000 minutes goes out as 4464.
        escape(SET_AUTO_OFF, ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort((short) minutes).array());
    }

    /** Sound switches, one bit each in order: turn on, turn off, pairing start, pairing end, ... */
    public boolean[] getSoundFlags() throws IOException {
        int bits = escape(GET_SOUNDS, new byte[0])[0];
        boolean[] flags = new boolean[8];
        // Bit i of the first reply byte becomes flags[i]; for example, 0x05 sets flags[0] and
        // flags[2].
        for (int i = 0; i < flags.length; i++) flags[i] = (bits & (1 << i)) != 0;
        return flags;
    }

    public void setSoundFlags(boolean[] flags) throws IOException {
        int bits = 0;
        // Entries past the eighth are ignored, and a shorter array leaves the remaining bits 0.
        for (int i = 0; i < flags.length && i < 8; i++) if (flags[i]) bits |= 1 << i;
        escape(SET_SOUNDS, new byte[]{(byte) bits});
    }

    /** Battery status: high byte 1 while charging, low byte the charge percentage. */
    public int getBatteryStatus() throws IOException {
        byte[] b = escape(GET_BATTERY, new byte[0]);
        // Byte 0 becomes the high byte and byte 1 the low byte; for example, {1, 80} gives 336
        // (0x0150), meaning charging at 80%.
        return ((b[0] & 0xFF) << 8) | (b[1] & 0xFF);
    }

    /** The key's device information (deviceInfo_t): versions, serial (its beacon's major and minor), address. */
    public deviceInfo_t getDeviceInfo() throws IOException {
        return deviceInfo_t.fromBuffer(escape(GET_INFO, new byte[0]));
    }

    private byte[] escape(byte command, byte[] data) throws IOException {
        byte[] d = ByteBuffer.allocate(1 + data.length).put(command).put(data).array();
        return exchange(new CCID_PC_TO_RDR(CCID_PC_TO_RDR.USB_CCID_PC_TO_RDR_ESCAPE, d)).data;
    }

    private synchronized CCID_RDR_TO_PC exchange(CCID_PC_TO_RDR command) throws IOException {
        // Drops replies left over from an earlier exchange, so the reply read below belongs to
        // this command.
        replies.clear();
        byte[] c = command.toByteArray();
        // pairing is read once, so every piece of this command and of its reply uses the same
        // framing.
        pairingData_t p = pairing;
        try {
            for (int s = 0, n; s < c.length; s += n) {  // once paired, one msg_t per 255 bytes
                // Unpaired, the whole message goes in one pass; paired, a 300-byte message goes as
                // pieces of 255 and 45 bytes.
                n = p == null ? c.length : Math.min(255, c.length - s);
                byte[] m = Arrays.copyOfRange(c, s, s + n);
                if (p != null) {
                    byte[] e = new msg_t().encrypt(out, in, p.key, m);
                    // Each msg_t is the piece length byte followed by encrypt's output. With the
                    // 4-byte MAC, a full piece makes 1 + 255 + 4 = 260 bytes, sent as 13 writes of
                    // 20 bytes.
                    m = ByteBuffer.allocate(1 + e.length).put((byte) n).put(e).array();
                }
                for (int o = 0; o < m.length; o += CHUNK) {
                    write.setValue(Arrays.copyOfRange(m, o, Math.min(m.length, o + CHUNK)));
                    // The next chunk is written only after the previous write is acknowledged; a
                    // refused write or no acknowledgement within 10 s fails the whole exchange.
                    if (!gatt.writeCharacteristic(write) || !written.tryAcquire(TIMEOUT_S, TimeUnit.SECONDS))
                        throw new IOException("Write failed");
                }
            }
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            byte[] r;
            do {
                r = replies.poll(TIMEOUT_S, TimeUnit.SECONDS);
                if (r == null) throw new IOException("No reply");
                // Once paired, each received msg_t is decrypted on its own, and a failed check
                // ends the exchange. The plain pieces are joined until whole reports a complete
                // CCID message.
                if (p != null && (r = new msg_t().decrypt(in, p.key, r)) == null) throw new IOException("Invalid secure message");
                joined.write(r, 0, r.length);
            } while (!whole(r = joined.toByteArray()));
            CCID_RDR_TO_PC reply = CCID_RDR_TO_PC.fromBuffer(r);
            // A reply the reader flags as an error becomes an IOException carrying its bError code
            // in hex.
            if (reply.isError()) throw new IOException("Device error 0x" + Integer.toHexString(reply.bError & 0xFF));
            return reply;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
    }

    /** Whether b holds a whole CCID message: the 10-byte header and the dwLength bytes it announces. */
    static boolean whole(byte[] b) {
        // Example: a header announcing dwLength 2 needs 12 bytes in all; with fewer than 10 bytes
        // the length is not read at all.
        return b.length >= CCID_RDR_TO_PC.CCID_HEADER_LEN && b.length >= CCID_RDR_TO_PC.CCID_HEADER_LEN + ByteBuffer.wrap(b, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService s = gatt.getService(SERVICE);
        if (s == null) return;
        write = s.getCharacteristic(WRITE);
        BluetoothGattCharacteristic notify = s.getCharacteristic(NOTIFY);
        // Notifications are enabled locally and then on the device through the CCCD write, whose
        // success opens ready.
        gatt.setCharacteristicNotification(notify, true);
        BluetoothGattDescriptor d = notify.getDescriptor(CCCD);
        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(d);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && write != null) ready.countDown();
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
        // A failed write releases nothing, so exchange's tryAcquire times out.
        if (status == BluetoothGatt.GATT_SUCCESS) written.release();
    }

    /** Joins notifications into CCID messages (10-byte header with the data length), or msg_t messages once paired (each notified on its own). */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
        // Bytes build up in frame across notifications until the current framing says a message is
        // complete; then frame is emptied and the bytes are queued for exchange.
        synchronized (frame) {
            frame.write(c.getValue(), 0, c.getValue().length);
            byte[] b = frame.toByteArray();
            // Paired, a message is complete once the length byte, that many bytes and the 4-byte
            // MAC are in; for example, a first byte of 45 needs 50 bytes.
            if (pairing != null ? b.length >= 1 + (b[0] & 0xFF) + 4 : whole(b)) {
                frame.reset();
                replies.add(b);
            }
        }
    }
}
