/*
 * Frames reader commands and parses their replies over a Transmitter, with the reply bytes
 * gathered separately by onReceive. Every public command builds its payload and calls exchange,
 * which clears the receive buffer, sends CMD LEN DATA, then reads what onReceive has collected and
 * keeps the DATA part in reply. Wrappers that copy or decode reply hold exchangeLock across
 * exchange and that read, so another thread's exchange cannot replace reply in between.
 * exchangeLock serialises whole exchanges, and the object's own monitor guards only the receive
 * buffer; exchange always takes exchangeLock first and then the monitor.
 */
package com.dranotor.reader2.bluetooth;

import com.dranotor.reader2.bluetooth.io.Receiver;
import com.dranotor.reader2.bluetooth.io.Transmitter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Reader command protocol. A request is CMD, LEN (2 bytes, big endian), DATA; the reply, which may
 * arrive in several notifications, is STATUS, LEN, DATA. Results: 0 success, 1 no link, 2 timeout,
 * 3 malformed reply, 4 buffer too small, 0x100|STATUS when the reader reports an error.
 */
public class BluetoothReaderMessageManager implements Receiver {
    private static final int POWER_ON = 0x62, POWER_OFF = 0x63, ESCAPE = 0x6B, APDU = 0x6F, GET_PARAM = 0x6C,
            SET_PARAM = 0x6D, PAIR = 0xD0, PAIR_CLEAR = 0xD1, OPEN_SESSION = 0xD2, CLOSE_SESSION = 0xD3,
            DEVICE_AUTH = 0xDA;
    /**
     * Bytes of the reply in progress, appended by onReceive and reset at the start of each
     * exchange and by Disconnect.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final Object exchangeLock = new Object();
    private Transmitter transmitter;
    /**
     * DATA of the last exchange; null after a failed one, so it is read only when exchange
     * returned 0, under exchangeLock.
     */
    private byte[] reply;

    public void setTransmitter(Transmitter transmitter) {
        this.transmitter = transmitter;
    }

    /** Collects reply bytes; returns how many are still missing (0 or less: reply complete). */
    @Override
    public synchronized int onReceive(byte[] data) throws IOException {
        received.write(data);
        byte[] b = received.toByteArray();
        // Fewer than 3 bytes: only the header is counted as missing. Otherwise 3 plus LEN minus
        // what has arrived, e.g. 00 00 05 plus two data bytes makes 5 received, 3 + 5 - 5 = 3
        // still missing.
        return b.length < 3 ? 3 - b.length : 3 + (((b[1] & 0xFF) << 8) | (b[2] & 0xFF)) - b.length;
    }

    /** Drops any partial reply. */
    public synchronized int Disconnect() {
        received.reset();
        return 0;
    }

    private int exchange(int cmd, byte[] data, int dataLen) {
        synchronized (exchangeLock) {
            reply = null;
            // Clears leftovers of an earlier reply so they are not parsed as this command's
            // answer.
            Disconnect();
            // E.g. cmd 0x6F with two data bytes d0 d1 gives 6F 00 02 d0 d1; the cast keeps only
            // the low 16 bits of dataLen in LEN.
            ByteBuffer frame = ByteBuffer.allocate(3 + dataLen).put((byte) cmd).putShort((short) dataLen).put(data, 0, dataLen);
            int r;
            try {
                // A missing transmitter and an IOException both give 1 (no link); any other
                // non-zero transmit result is returned unchanged.
                r = transmitter == null ? 1 : transmitter.transmit(frame.array());
            } catch (IOException e) {
                return 1;
            }
            if (r != 0) return r;
            byte[] b;
            // The monitor keeps the snapshot from interleaving with a write in onReceive.
            synchronized (this) {
                b = received.toByteArray();
            }
            // Shorter than the header or than 3 + LEN gives 3; bytes past LEN are ignored.
            if (b.length < 3 || b.length < 3 + (((b[1] & 0xFF) << 8) | (b[2] & 0xFF))) return 3;
            // A reader error is folded into the result, e.g. STATUS 0x05 returns 0x105.
            if (b[0] != 0) return 0x100 | (b[0] & 0xFF);
            reply = Arrays.copyOfRange(b, 3, 3 + (((b[1] & 0xFF) << 8) | (b[2] & 0xFF)));
            return 0;
        }
    }

    private int exchange(int cmd, byte[] data) {
        return exchange(cmd, data, data.length);
    }

    /**
     * Copies reply into out and sets outLen[0]; when out is too small it returns 4, leaving out
     * and outLen unchanged. exchangeLock is reentrant, so the inner exchange can take it again.
     */
    private int exchange(int cmd, byte[] data, byte[] out, int[] outLen) {
        synchronized (exchangeLock) {
            int r = exchange(cmd, data);
            if (r != 0) return r;
            if (reply.length > out.length) return 4;
            System.arraycopy(reply, 0, out, 0, reply.length);
            outLen[0] = reply.length;
            return 0;
        }
    }

    public int TransmitAPDU(byte[] request, int requestLen, byte[] response, int[] responseLen, int timeout) {
        // Arrays.copyOf sends exactly requestLen bytes, cutting the request or padding it with
        // zeros.
        return exchange(APDU, Arrays.copyOf(request, requestLen), response, responseLen);
    }

    public int Transmit(byte[] request, int requestLen, byte[] response, int[] responseLen, int timeout) {
        return exchange(ESCAPE, Arrays.copyOf(request, requestLen), response, responseLen);
    }

    public int PowerON(byte[] atr, int[] atrLen) {
        // An empty request; the reply DATA is the ATR, copied into atr.
        return exchange(POWER_ON, new byte[0], atr, atrLen);
    }

    public int PowerOff() {
        return exchange(POWER_OFF, new byte[0]);
    }

    public int GetParameter(int tag, int[] value) {
        synchronized (exchangeLock) {
            // Only the low 8 bits of tag are sent.
            int r = exchange(GET_PARAM, new byte[]{(byte) tag});
            if (r == 0 && reply.length < 4) return 3;
            // The first 4 reply bytes, big endian, e.g. 00 00 01 F4 gives 500; any further bytes
            // are ignored.
            if (r == 0) value[0] = ByteBuffer.wrap(reply).getInt();
            return r;
        }
    }

    public int SetParameter(int tag, int value) {
        // Five bytes: the tag byte, then value big endian, e.g. tag 3 and value 500 give 03 00 00
        // 01 F4.
        return exchange(SET_PARAM, ByteBuffer.allocate(5).put((byte) tag).putInt(value).array());
    }

    public int DeviceAuth(byte[] key) {
        return exchange(DEVICE_AUTH, key);
    }

    /** Pairs with authKey; the reader returns the pairing handle and a 16-byte connection key. */
    public int DevicePair(byte[] authKey, int[] handle, byte[] connectionKey) {
        synchronized (exchangeLock) {
            int r = exchange(PAIR, authKey);
            // connectionKey's own length sets how many key bytes are expected after the 4-byte
            // handle; a shorter reply gives 3 and leaves handle and key untouched.
            if (r == 0 && reply.length < 4 + connectionKey.length) return 3;
            if (r == 0) {
                ByteBuffer b = ByteBuffer.wrap(reply);
                handle[0] = b.getInt();
                b.get(connectionKey);
            }
            return r;
        }
    }

    public int DevicePairClear(int handle) {
        return exchange(PAIR_CLEAR, ByteBuffer.allocate(4).putInt(handle).array());
    }

    public int OpenSession(int handle, byte[] connectionKey) {
        // Handle big endian, then the whole key, e.g. 4 + 16 = 20 bytes for a 16-byte key.
        return exchange(OPEN_SESSION, ByteBuffer.allocate(4 + connectionKey.length).putInt(handle).put(connectionKey).array());
    }

    public int CloseSession(int handle) {
        return exchange(CLOSE_SESSION, ByteBuffer.allocate(4).putInt(handle).array());
    }
}
