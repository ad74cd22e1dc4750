/*
 * Drives a USB CCID reader over its first CCID interface. open claims the interface and its bulk
 * endpoints, then starts a daemon poller that asks for the slot status every 300 ms and reports
 * changes to the listener. Every command goes through command and exchange, which write one CCID
 * message and read until the full reply is in. power and setProtocol record atr and protocol, and
 * state combines these with the slot status bits. exchange, open and close all use the Reader's
 * monitor, so poller messages and caller commands never interleave on the endpoints.
 */
package com.obvario.smartcard;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A USB CCID smart-card reader (slot 0) driven with bulk transfers: power, protocol parameters,
 * APDU exchange, and a poller that reports card state changes to the listener.
 */
public class Reader {
    public static final int CARD_UNKNOWN = 0, CARD_ABSENT = 1, CARD_PRESENT = 2, CARD_SWALLOWED = 3,
            CARD_POWERED = 4, CARD_NEGOTIABLE = 5, CARD_SPECIFIC = 6;
    public static final int CARD_POWER_DOWN = 0, CARD_COLD_RESET = 1, CARD_WARM_RESET = 2;
    public static final int PROTOCOL_T0 = 1, PROTOCOL_T1 = 2;
    /**
     * TIMEOUT_MS bounds each single bulk transfer, and POLL_MS is the pause between status polls.
     */
    private static final int TIMEOUT_MS = 10000, POLL_MS = 300;

    public interface OnStateChangeListener {
        void onStateChange(int slotNum, int prevState, int currState);
    }

    private final UsbManager manager;
    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface usbInterface;
    private UsbEndpoint in, out;
    /**
     * CCID bSeq, incremented before each message and wrapping from 127 to -128.
     */
    private byte seq;
    private byte[] atr;
    private int protocol;
    private volatile OnStateChangeListener listener;
    private Thread poller;

    public Reader(UsbManager manager) {
        this.manager = manager;
    }

    /** True when the device has a CCID (smart card class) interface. */
    public boolean isSupported(UsbDevice device) {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) return true;
        }
        return false;
    }

    public synchronized void open(UsbDevice device) {
        // Closing first releases any earlier connection and stops its poller, so open can be
        // called again on a new device.
        close();
        // The loop stops at the first CCID interface, because usbInterface is then non-null.
        for (int i = 0; i < device.getInterfaceCount() && usbInterface == null; i++) {
            if (device.getInterface(i).getInterfaceClass() == UsbConstants.USB_CLASS_CSCID) usbInterface = device.getInterface(i);
        }
        if (usbInterface == null) throw new IllegalArgumentException("Not a CCID reader");
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint e = usbInterface.getEndpoint(i);
            if (e.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
            // Any bulk endpoint that is not IN is taken as OUT; a later endpoint of the same
            // direction replaces an earlier one.
            if (e.getDirection() == UsbConstants.USB_DIR_IN) in = e; else out = e;
        }
        connection = manager.openDevice(device);
        // Any failure undoes the partial open through close. The force flag of claimInterface lets
        // Android detach a kernel driver from the interface.
        if (connection == null || in == null || out == null || !connection.claimInterface(usbInterface, true)) {
            close();
            throw new IllegalArgumentException("Cannot open reader");
        }
        this.device = device;
        // The poller starts only after a complete open, so its first exchange finds a connection.
        poller = new Thread(this::poll, "ccid-poll");
        poller.setDaemon(true);
        poller.start();
    }

    public synchronized boolean isOpened() {
        return connection != null;
    }

    public synchronized void close() {
        // close does not wait for the poller: the interrupt ends its loop at the next check or
        // sleep, and an exchange in progress finishes first because it holds the monitor.
        if (poller != null) poller.interrupt();
        poller = null;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
        }
        connection = null;
        usbInterface = null;
        in = out = null;
        device = null;
        atr = null;
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    public String getReaderName() {
        UsbDevice d = device;
        // Prefers the USB product name and falls back to the device path name; null when not
        // opened.
        return d == null ? null : d.getProductName() != null ? d.getProductName() : d.getDeviceName();
    }

    /** Powers the card up (cold or warm reset, returning the ATR) or down (returning null). */
    public byte[] power(int slot, int action) throws ReaderException {
        if (action == CARD_POWER_DOWN) {
            // 0x63 is CCID PC_to_RDR_IccPowerOff; the ATR is dropped only after the command
            // succeeded.
            command(0x63, slot, 0, new byte[0]);
            atr = null;
            return null;
        }
        // 0x62 is CCID PC_to_RDR_IccPowerOn, and its reply data is the ATR.
        atr = command(0x62, slot, 0, new byte[0]);
        // A new ATR invalidates the protocol, so state reports CARD_POWERED until setProtocol runs
        // again.
        protocol = 0;
        return atr;
    }

    /** Sets T=1 when preferred allows it, otherwise T=0; returns the protocol set. */
    public int setProtocol(int slot, int preferred) throws ReaderException {
        boolean t1 = (preferred & PROTOCOL_T1) != 0;
        // A 7-byte T=1 parameter block or a 5-byte T=0 one, the block lengths CCID gives for each
        // protocol.
        byte[] params = t1 ? new byte[]{0x11, 0x10, 0, 0x45, 0, (byte) 0xFE, 0} : new byte[]{0x11, 0, 0, 0x0A, 0};
        // 0x61 is CCID PC_to_RDR_SetParameters; param carries bProtocolNum, 1 for T=1 and 0 for
        // T=0.
        command(0x61, slot, t1 ? 1 : 0, params);
        protocol = t1 ? PROTOCOL_T1 : PROTOCOL_T0;
        return protocol;
    }

    public int getProtocol(int slot) {
        return protocol;
    }

    public byte[] getAtr(int slot) {
        return atr;
    }

    public int transmit(int slot, byte[] send, int sendLen, byte[] recv, int recvLen) throws ReaderException {
        // 0x6F is CCID PC_to_RDR_XfrBlock; only sendLen bytes of send go out.
        byte[] r = command(0x6F, slot, 0, Arrays.copyOf(send, sendLen));
        // Throws when the response is longer than recvLen, with recv untouched.
        if (r.length > recvLen) throw new ReaderException("Response buffer too small");
        System.arraycopy(r, 0, recv, 0, r.length);
        return r.length;
    }

    public int getState(int slot) {
        try {
            return state(slot);
        } catch (ReaderException e) {
            // Every failure, including a reader that is not opened, is reported as CARD_UNKNOWN
            // instead of an exception.
            return CARD_UNKNOWN;
        }
    }

    private int state(int slot) throws ReaderException {
        // 0x65 is CCID PC_to_RDR_GetSlotStatus; byte 7 of the reply is bStatus.
        byte[] reply = exchange(0x65, slot, 0, new byte[0]);
        // The low two bits are bmICCStatus. 0 (card active) is refined by local state: with atr
        // set and protocol 0 it gives CARD_POWERED. 1 (present, inactive) gives CARD_PRESENT, and
        // 2 or 3 give CARD_ABSENT.
        switch (reply[7] & 0x03) {
            case 0: return protocol != 0 ? CARD_SPECIFIC : atr != null ? CARD_POWERED : CARD_PRESENT;
            case 1: return CARD_PRESENT;
            default: return CARD_ABSENT;
        }
    }

    private void poll() {
        // Starting at CARD_UNKNOWN makes the first known state count as a change. last moves only
        // when a listener got the call, so a listener set later is first told the change from the
        // last state reported.
        int last = CARD_UNKNOWN;
        while (!Thread.currentThread().isInterrupted()) {
            int cur = getState(0);
            OnStateChangeListener l = listener;
            if (l != null && cur != last) {
                l.onStateChange(0, last, cur);
                last = cur;
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Sends a CCID command and returns the data of a successful reply. */
    private byte[] command(int type, int slot, int param, byte[] data) throws ReaderException {
        byte[] reply = exchange(type, slot, param, data);
        // Bit 0x40 of bStatus marks a failed command, and byte 8 (bError) gives the code in the
        // message.
        if ((reply[7] & 0x40) != 0) throw new ReaderException("Reader error 0x" + Integer.toHexString(reply[8] & 0xFF));
        // The data follows the 10-byte CCID header.
        return Arrays.copyOfRange(reply, 10, reply.length);
    }

    private synchronized byte[] exchange(int type, int slot, int param, byte[] data) throws ReaderException {
        if (connection == null) throw new ReaderException("Reader not opened");
        // CCID header in little endian: type, dwLength (4 bytes), slot, seq, param, 2 zero bytes.
        // E.g. an XfrBlock of 5 bytes starts 6F 05 00 00 00 00 seq 00 00 00.
        ByteBuffer msg = ByteBuffer.allocate(10 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        msg.put((byte) type).putInt(data.length).put((byte) slot).put(++seq).put((byte) param).putShort((short) 0).put(data);
        byte[] m = msg.array();
        if (connection.bulkTransfer(out, m, m.length, TIMEOUT_MS) != m.length) throw new ReaderException("Write failed");
        // Room for the 10-byte header plus 65536 data bytes.
        byte[] buf = new byte[65546];
        int n = 0;
        do {
            int r = connection.bulkTransfer(in, buf, n, buf.length - n, TIMEOUT_MS);
            if (r < 0) throw new ReaderException("Read failed");
            n += r;
            // bmCommandStatus 2 (0x80) is a time extension request: the reply is dropped by
            // restarting at offset 0, and reading goes on for the real one.
            if (n >= 10 && (buf[7] & 0xC0) == 0x80) n = 0;
        } while (n < 10 || n < 10 + ByteBuffer.wrap(buf, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt());
        return Arrays.copyOf(buf, n);
    }
}
