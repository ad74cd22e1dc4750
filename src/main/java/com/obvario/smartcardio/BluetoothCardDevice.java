/*
 * Drives a card reader over a Bluetooth LE GATT link that uses one write characteristic and one
 * notify characteristic. connect finds both characteristics and turns notifications on. Each
 * command method then wraps its payload in a data frame, and sendFrame wraps that in a link frame,
 * writes it, waits for a matching acknowledgment and then for a response frame. Notification
 * chunks come in through onCharacteristicChanged, are rebuilt into whole frames in receiveBuffer
 * and passed to addReceivedFrame. frameCounter and sequenceNumber carry over from one command to
 * the next and are set to zero on each fresh connect.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Base transport for one reader device; IccDevice and PiccDevice wrap an instance of it and call
 * its frame methods.
 */
class BluetoothCardDevice extends BluetoothReaderBase {
    private static final UUID SERVICE_UUID = UUID
            .fromString("01A50001-BA65-489A-B49C-4FF986E262EF");

    private static final UUID WRITE_UUID = UUID
            .fromString("01A50002-BA65-489A-B49C-4FF986E262EF");

    private static final UUID NOTIFY_UUID = UUID
            .fromString("01A50003-BA65-489A-B49C-4FF986E262EF");

    /**
     * Holds only the service UUID that connect searches for during discovery.
     */
    static final UUID[] SERVICE_UUIDS = new UUID[] {
        SERVICE_UUID
    };

    /**
     * Collects notification chunks until reassembleFrame can cut a whole link frame out of them;
     * it is locked on its own monitor because both the notification path and sendFrame reset or
     * read it.
     */
    private final ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Goes into byte 1 of each data frame; every command post-increments it, and it wraps through
     * the whole byte range.
     */
    private byte frameCounter;
    /**
     * Link-level sequence number for command frames; sendFrame keeps it in 0..127 and may replace
     * it with the reader's value after a negative acknowledgment.
     */
    private byte sequenceNumber;
    private BluetoothGattCharacteristic notifyCharacteristic;

    private boolean ready;
    /**
     * Always all zeros: nothing sets it. It is used to decrypt responses of type 1.
     */
    private byte[] sessionKey = new byte[16];

    BluetoothCardDevice(BluetoothTerminalManager manager, BluetoothDevice device) {
        super(manager, device);
    }

    /**
     * Sets up the link only when getState() is 0; in any other state it returns at once. Per-link
     * state is cleared first, so a reconnect starts with counter and sequence at 0 and no stale
     * bytes. The order matters: characteristics can only be looked up after discovery, and no
     * reply can be received until setNotification has enabled notifications.
     */
    @Override
    void connect(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        if (getState() == 0) {
            writeCharacteristic = null;
            notifyCharacteristic = null;
            frameCounter = 0;
            receiveBuffer.reset();
            sequenceNumber = 0;
            ready = false;

            connectGatt(timeout);

            discoverServices(timeout);

            List<BluetoothGattService> services = getServices();
            if (services != null) {
                // If the service is listed more than once, the characteristics of the last match
                // are kept.
                for (BluetoothGattService s : services) {
                    UUID uuid = s.getUuid();
                    if ((uuid != null) && uuid.equals(SERVICE_UUID)) {
                        writeCharacteristic = s.getCharacteristic(WRITE_UUID);
                        notifyCharacteristic = s.getCharacteristic(NOTIFY_UUID);
                    }
                }
            }

            // If either characteristic is missing, connect throws before notifications are
            // touched.
            if ((writeCharacteristic == null) || (notifyCharacteristic == null)) {
                throw new CharacteristicNotFoundException("Characteristic not found");
            }

            setNotification(notifyCharacteristic, true, timeout);
        }
    }

    /**
     * Passes raw payloads for two control codes to the reader: 3500 uses data header 0xC0 and 4000
     * uses 0x44, and each expects a reply header 0x10 higher. The result is the data frame without
     * its 4 head bytes and its trailing checksum; for example, a 9-byte reply yields bytes 4..7.
     * Any other code throws IllegalArgumentException.
     */
    @Override
    byte[] control(int controlCode, byte[] contents, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        byte[] response;
        byte[] responseData;

        switch (controlCode) {
        case 3500:
            DebugLog.trace();

            // Send command frame
            response = sendFrame(buildDataFrame(
                    (byte) 0xC0, frameCounter++, contents, offset, length),
                    (byte) 0xD0, timeout);

            // Trim the response
            responseData = new byte[response.length - 5];
            System.arraycopy(response, 4, responseData, 0,
                    responseData.length);

            return responseData;
        case 4000:
            DebugLog.trace();

            // Send command frame
            response = sendFrame(buildDataFrame(
                    (byte) 0x44, frameCounter++, contents, offset, length),
                    (byte) 0x54, timeout);

            // Trim the response
            responseData = new byte[response.length - 5];
            System.arraycopy(response, 4, responseData, 0,
                    responseData.length);

            return responseData;
        default:
            throw new IllegalArgumentException("Invalid control code: " +
                    controlCode);
        }

    }

    @Override
    byte[] getAtr(int type, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        return null;
    }

    @Override
    byte[] transceive(byte[] contents,int offset,int length, long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException{
        return null;
    }

    @Override
    final int getProtocols() {
        return 2;
    }

    @Override
    int selectProtocol(int preferredProtocols, long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        return 0;
    }

    /**
     * Ignores empty values and notifications from any other characteristic. One notification can
     * complete several frames, so after the first reassembleFrame call the loop calls it again
     * with null, which adds nothing and only cuts out further whole frames already buffered, until
     * it returns null.
     */
    @Override
    final void onCharacteristicChanged(BluetoothGattCharacteristic c) {
        byte[] value = c.getValue();

        if ((value != null) && (value.length > 0)) {
            c.getUuid().toString();
            DebugLog.trace();
            DebugLog.debug();

            if (c == notifyCharacteristic) {
                byte[] frame = reassembleFrame(value);

                while (frame != null) {
                    addReceivedFrame(frame);
                    frame = reassembleFrame(null);
                }
            }
        }
    }

    /**
     * Only when getState() is 2 does it try to turn notifications off, with a fixed 5000 ms
     * timeout. Every failure there is swallowed, so super.disconnect() always runs.
     */
    @Override
    synchronized void disconnect() {
        getName();
        DebugLog.trace();

        if (getState() == 2) {
            if (notifyCharacteristic != null) {
                try {
                    setNotification(notifyCharacteristic, false, 5000);
                } catch (BluetoothReaderException e) {
                    // Ignored
                    e.getMessage();
                    DebugLog.trace();
                } catch (InterruptedException e) {
                    // Ignored
                    DebugLog.trace();
                } catch (TimeoutException e) {
                    // Ignored
                    DebugLog.trace();
                }
            }

        }

        super.disconnect();
    }

    /**
     * Appends value, if it is non-empty, and tries to cut out one link frame. A link frame is the
     * head byte 0x02, a two-byte big-endian length, a sequence byte, a control byte, length data
     * bytes and a checksum: 6 + length bytes in all. Returns null while no whole frame is
     * buffered. Bytes before the head are dropped together with the frame once it is cut, and
     * bytes after it stay for the next call.
     */
    private byte[] reassembleFrame(byte[] value) {
        synchronized (receiveBuffer) {
            if ((value != null) && (value.length > 0)) {
                try {
                    receiveBuffer.write(value);
                } catch (IOException e) {
                    // Ignored
                    DebugLog.trace();
                }
            }

            // At least 3 bytes are needed to read the head byte and the 2-byte length. The length
            // is read only once both bytes after the head have arrived.
            if (receiveBuffer.size() < 3) {
                return null;
            }

            byte[] buf = receiveBuffer.toByteArray();
            DebugLog.trace();
            DebugLog.debug();

            // Find frame head
            int index = -1;
            // Takes the first byte equal to 0x02 as the head; the checksum is checked later by
            // isValidFrame, not here.
            for (int i = 0; i < buf.length; i++) {
                if (buf[i] == 2) {
                    index = i;
                    break;
                }
            }

            if (index < 0) {
                // Frame head is not found, re-init
                DebugLog.trace();
                receiveBuffer.reset();
                return null;
            } else if (index + 2 < buf.length) {
                int length = ((buf[index + 1] & 0x000000FF) << 8) |
                             (buf[index + 2] & 0x000000FF);
                // Example: bytes 02 00 03 give length 3, so frameSize is 9, and the frame is
                // complete once 9 bytes from the head are buffered.
                int frameSize = 5 + length + 1;
                // The test adds index because any bytes before the head still sit in buf.
                if (buf.length >= (index + frameSize)) {
                    // Frame found
                    byte[] frame = new byte[frameSize];
                    System.arraycopy(buf, index, frame, 0, frame.length);
                    DebugLog.trace();
                    DebugLog.debug();

                    // Remove all the bytes up to the end of the received
                    // frame
                    int remainingSize = buf.length - (index + frameSize);
                    if (remainingSize <= 0) {
                        receiveBuffer.reset();
                    } else {
                        // Leftover bytes are written back, so the start of a following frame is
                        // kept for the next call.
                        byte[] remaining = new byte[remainingSize];
                        System.arraycopy(buf, index + frameSize, remaining, 0,
                                remaining.length);
                        DebugLog.trace();
                        DebugLog.debug();
                        receiveBuffer.reset();
                        try {
                            receiveBuffer.write(remaining);
                        } catch (IOException e) {
                            // Ignored
                            DebugLog.trace();
                        }
                    }

                    return frame;
                } else {
                    // Frame is not completely received
                    DebugLog.trace();
                }
            }

            return null;
        }
    }

    /**
     * Sends data header 0x80 with select, polarity and a four-byte big-endian limit; for example,
     * limit 100 is sent as 00 00 00 64. In the returned data frame, byte 4 is a status byte and
     * the reply data runs from byte 5 up to the checksum, so at least 6 bytes are needed. A
     * nonzero status raises ReaderError, and status 0 with no data raises
     * CardNotRespondingException.
     */
    final byte[] sendCommandWithValue(byte select, byte polarity, int limit, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.trace();

        // Set request data
        byte[] data = new byte[] {
                select, polarity,
                (byte)(limit >>> 24), (byte)(limit >> 16),
                (byte)(limit >> 8), (byte)limit
        };

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0x80, frameCounter++, data, 0, data.length),
                (byte) 0x90, timeout);

        // Check response data length
        if (response.length < 6) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[4] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }

        // Trim the response
        int size = response.length - 6;
        if (size > 0) {
            byte[] atr = new byte[size];
            System.arraycopy(response, 5, atr, 0, atr.length);

            return atr;
        } else {
            // Card is not responding
            throw new CardNotRespondingException("Card is not responding to a reset");
        }
    }

    /**
     * Sends header 0x81 with no data and only checks the reply length and that the status byte at
     * index 4 is zero; nothing is returned.
     */
    final void powerDown(long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        DebugLog.trace();

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0x81, frameCounter++, null, 0, 0),
                (byte) 0x91, timeout);

        // Check response data length
        if (response.length < 6) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[4] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }
    }

    /**
     * Sends the given range under header 0x82 and returns the bytes between the status byte at
     * index 4 and the checksum. Unlike sendCommandWithValue, an empty reply is allowed: a 6-byte
     * reply returns an empty array.
     */
    final byte[] transmitSecure(byte[] contents,int offset,int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.trace();

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0x82, frameCounter++, contents, offset, length),
                (byte) 0x92, timeout);

        // Check response data length
        if (response.length < 6) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[4] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }

        // Trim the response
        int size = response.length - 6;
        byte[] result = null;
        if (size >= 0) {
            result = new byte[size];
            System.arraycopy(response, 5, result, 0, result.length);
        }

        return result;
    }

    /**
     * Sends header 0xA0 with the one-byte payload 1. This reply has one more leading byte than the
     * 0x80 family: status is at index 5 and data starts at index 6, so at least 7 bytes are
     * required. Example: a 12-byte reply with status 0 returns bytes 6..10.
     */
    final byte[] requestAts(byte slot, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.trace();

        // Set request data
        byte[] data = new byte[] {
                1
        };

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0xA0, frameCounter++, data, 0, data.length),
                (byte) 0xB0, timeout);

        // Check response data length
        if (response.length < 7) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[5] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }

        // Trim the response
        int size = response.length - 7;
        if (size > 0) {
            byte[] atr = new byte[size];
            System.arraycopy(response, 6, atr, 0, atr.length);

            return atr;
        } else {
            // Card is not responding
            throw new CardNotRespondingException("Card is not responding to a reset");
        }
    }

    /**
     * Same layout as requestAts but under header 0xA1; only the status byte is checked and nothing
     * is returned.
     */
    final void activateFlow(byte slot, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.trace();

        // Set request data
        byte[] data = new byte[] {
                1
        };

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0xA1, frameCounter++, data, 0, data.length),
                (byte) 0xB1, timeout);

        // Check response data length
        if (response.length < 7) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[5] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }

    }

    /**
     * Prepends the byte 1 to the caller's range and sends it under header 0xA2; for example, a
     * 4-byte APDU becomes a 5-byte payload. contents must hold offset + length bytes, or
     * System.arraycopy throws. The reply is cut as in requestAts (status at 5, data from 6), but
     * it may be empty.
     */
    final byte[] transmitWithPrefix(byte slot,
            byte[] contents, int offset, int length, long timeout)
                    throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.trace();

        // Set request data
        byte[] data = new byte[length + 1];
        data[0] = 1;
        System.arraycopy(contents, offset, data, 1, length);

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0xA2, frameCounter++, data, 0, data.length),
                (byte) 0xB2, timeout);

        // Check response data length
        if (response.length < 7) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[5] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }

        // Trim the response
        int size = response.length - 7;
        byte[] result = null;
        if (size >= 0) {
            result = new byte[size];
            System.arraycopy(response, 6, result, 0, result.length);
        }

        return result;
    }

    /**
     * Builds a five-byte payload and sends it under header 0xA3: the byte 1, Fi and Di packed as
     * Fi << 4 | Di, a protocol byte, the guard time, and one protocol-specific byte. Protocol 1
     * sends 0 and the parameter byte from getT0Parameters. Protocol 2 sends 1 and Bwi << 4 | Cwi
     * from getT1Parameters. Any other value throws before anything is sent.
     */
    final void setProtocol(byte slot, ProtocolSelection params, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.trace();

        // Set request data
        byte[] data = new byte[5];
        int protocol = params.getSelectedProtocol();
        ProtocolParameters parameters = params.getParameters();

        data[0] = 1;
        // Example: Fi 1 and Di 3 pack to 0x13.
        data[1] = (byte)(parameters.getDi() |
                (parameters.getFi() << 4));

        if (protocol == 1) {
            Protocol1Parameters p1Parameters = params.getT0Parameters();

            data[2] = 0;
            data[3] = (byte)params.getGuardTime();
            data[4] = (byte)p1Parameters.getParameterByte();
        } else if (protocol == 2) {
            CardParameters cardParameters = params.getT1Parameters();

            data[2] = 1;
            data[3] = (byte)params.getGuardTime();
            // Example: Bwi 4 and Cwi 13 pack to 0x4D.
            data[4] = (byte)((cardParameters.getBwi() << 4) |
                    cardParameters.getCwi());
        } else {
            throw new IllegalArgumentException("Invalid selected protocol");
        }

        // Send command frame
        byte[] response = sendFrame(buildDataFrame(
                (byte) 0xA3, frameCounter++, data, 0, data.length),
                (byte) 0xB3, timeout);

        // Check response data length
        if (response.length < 7) {
            throw new ResponseFormatException("Response length is too short");
        }

        // Check error status
        int error = (response[5] & 0x000000FF);
        if (error != 0) {
            throw new ReaderError(error);
        }
    }

    /**
     * Runs one command exchange and returns the inner data frame. Phase one writes the link frame
     * up to 5 times until an acknowledgment (control 0x02) with the same sequence number arrives.
     * Phase two waits for a response (control 0x00 plain or 0x01 encrypted) with that sequence
     * number, skipping up to 9 bad frames and throwing on the tenth. The inner frame is then
     * unwrapped, its own checksum is checked, and its header is compared with expectedFrameType.
     */
    private byte[] sendFrame(byte[] frame, byte expectedFrameType, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        byte[] response = null;

        // Requires state 2 and both characteristics from connect; otherwise it fails before
        // anything is written.
        if (getState() != 2) {
            throw new NotConnectedException("Device not connected");
        }

        if ((writeCharacteristic == null) ||
            (notifyCharacteristic == null)) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        // Build command frame
        byte[] commandFrame = buildCommandFrame(sequenceNumber, (byte) 0x0,
                frame);

        sequenceNumber++;
        // A byte overflows from 127 to -128, so this keeps the sequence in 0..127; for example,
        // 127 is followed by 0.
        if (sequenceNumber < 0) {
            sequenceNumber = 0;
        }

        boolean done = false;
        int retryCount = 5;

        // Send command and receive acknowledgment
        while ((retryCount > 0) && !done) {
            // Reset the receive buffer
            clearReceivedFrames();
            // Each attempt discards queued frames and partial bytes, so earlier traffic is not
            // read as the reply to this write.
            synchronized (receiveBuffer) {
                receiveBuffer.reset();
            }

            // Send command
            writeValue(writeCharacteristic, commandFrame, 5000);
            // The count drops right after each write, so the fifth write leaves it at 0, and a
            // bad, mismatched or unexpected frame on that attempt throws instead of resending.
            retryCount--;
            DebugLog.trace();

            // Receive a frame
            response = receiveFrame(timeout);

            // If no frame arrives within the timeout, the attempt is simply used up.
            if (response == null) {
                continue;
            } else {
                DebugLog.trace();
            }

            // Check frame structure
            if (isValidFrame(response) == false) {
                // Frame length or checksum is incorrect
                DebugLog.trace();
                // An invalid frame resends the command while attempts remain and throws on the
                // last one.
                if (retryCount <= 0) {
                    throw new ResponseFormatException(
                            "Frame length or checksum is incorrect");
                }
                continue;
            } else {
                DebugLog.trace();
            }

            // Check frame type
            if (response[4] == 0x2) {
                // Acknowledgment frame
                DebugLog.trace();
                // An acknowledgment with a different sequence number is ignored, and the same
                // frame is written again while attempts remain.
                if (response[3] != commandFrame[3]) {
                    DebugLog.trace();
                    if (retryCount <= 0) {
                        throw new InvalidSequenceException(
                                "Invalid sequence number: " + response[3] + " (" +
                                        commandFrame[3] + ")");
                    }
                } else {
                    DebugLog.trace();
                    done = true;
                }
            } else if (response[4] == 0x3) {
                // Negative acknowledgment frame
                DebugLog.trace();
                if (retryCount <= 0) {
                    throw new InvalidFrameTypeException("Invalid frame type: " +
                            response[4]);
                } else {
                    // Resend command frame with the sequence number of the reader
                    if (response[3] != commandFrame[3]) {
                        DebugLog.trace();

                        // sequenceNumber also takes the reader's value, replacing the one advanced
                        // above.
                        sequenceNumber = response[3];
                        commandFrame = buildCommandFrame(sequenceNumber, (byte) 0x0,
                                frame);
                    }
                }
            } else {
                // Invalid/bad frame
                DebugLog.trace();
                // Any control value other than 0x02 or 0x03 at this point, including a response
                // frame, counts as bad, and the command is resent while attempts remain.
                if (retryCount <= 0) {
                    throw new InvalidFrameTypeException("Invalid frame type: " +
                            response[4]);
                }
            }
        }

        DebugLog.trace();

        // Receive Response Phase
        done = false;
        // A fresh budget of 10 for the response phase; here a missing frame does not use it up.
        retryCount = 10;
        while (!done) {
            // Receive a frame
            response = receiveFrame(timeout);

            if (response != null) {
                DebugLog.trace();

                // Check frame structure
                if (isValidFrame(response) == false) {
                    // Frame length or checksum is incorrect
                    DebugLog.trace();
                    if (--retryCount <= 0) {
                        throw new ResponseFormatException(
                                "Frame length or checksum is incorrect");
                    }
                    continue;
                }
                DebugLog.trace();

                // A frame with another sequence number is skipped and costs one retry.
                if (response[3] != commandFrame[3]) {
                    if (--retryCount <= 0) {
                        throw new InvalidSequenceException(
                                "Invalid sequence number: " + response[3] + " (" +
                                        commandFrame[3] + ")");
                    }
                    continue;
                }
                DebugLog.trace();

                // Only 0x00 and 0x01 count as responses here; an acknowledgment seen in this phase
                // costs one retry.
                if (response[4] != 0x0 && response[4] != 0x1) {
                    // Invalid response type
                    if (--retryCount <= 0) {
                        throw new InvalidFrameTypeException("Invalid frame type: " +
                                response[4]);
                    }
                    continue;
                }

                done = true;
            }
        }

        // The outer payload is bytes 5 up to the one before the link checksum. For control 0x01 it
        // is decrypted with sessionKey, and any GeneralSecurityException is rethrown as
        // TransportException; for 0x00 it is copied as is.
        if (response[4] == 0x1) {// encrypted
            int encDataLen = response.length - 6;
            byte[] decryptedData = new byte[encDataLen];

            try {
                AesCipher.decryptAes(sessionKey, response, 5, encDataLen, decryptedData, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.trace();
                throw new TransportException("Response decryption failed");
            }

            // The 4 head bytes and the checksum must be present before the inner length is read.
            if (decryptedData.length < 5) {
                throw new ResponseFormatException("Response length is too short");
            }

            int decDataLength = ((decryptedData[2] & 0x000000FF) << 8) |
                    (decryptedData[3] & 0x000000FF);
            // The inner length at bytes 2..3 plus 5 bytes of head and checksum gives the real
            // size, and extra decrypted bytes are cut off. Example: 16 decrypted bytes with inner
            // length 3 are cut to 8.
            int realDataLen = decDataLength + 5;

            if (realDataLen < encDataLen) {
                encDataLen = realDataLen;
            }

            byte[] newResponse = new byte[encDataLen];
            System.arraycopy(decryptedData, 0, newResponse, 0, encDataLen);
            response = newResponse;
        } else {
            // Drops the 5 link head bytes and the link checksum; for example, a 15-byte frame
            // yields a 9-byte data frame.
            int responseLength = response.length - 6;
            byte[] newResponse = new byte[responseLength];
            System.arraycopy(response, 5, newResponse, 0, newResponse.length);
            response = newResponse;
        }

        // Check the length and checksum of the data frame
        if ((response.length < 5) ||
                (calculateChecksum(response, 0, response.length - 1) != response[response.length - 1])) {
            throw new ResponseFormatException(
                    "Response length or checksum is incorrect");
        }

        // Check the data
        DebugLog.trace();

        // Every command pairs its header with a reply header 0x10 higher (0x80 with 0x90, 0xA3
        // with 0xB3), passed in as expectedFrameType.
        if (response[0] != expectedFrameType) {
            throw new UnexpectedMessageException(
                    "Unexpected message type: " + response[0] + " (" +
                            expectedFrameType + ")");
        }

        return response;
    }

    /**
     * Builds the inner frame: header, sequence byte, 16-bit big-endian length, the data range, and
     * a trailing checksum, 5 + length bytes in all. Null data or length 0 gives a 5-byte frame
     * with length 00 00.
     */
    private static byte[] buildDataFrame(byte header, byte sequence, byte[] data,int offset,int length) {
        // Build the command
        int bufferSize = 5;
        byte[] buffer;
        if (data != null && length > 0) {
            bufferSize += length;
        }

        buffer = new byte[bufferSize];

        buffer[0] = header;
        buffer[1] = sequence;
        buffer[2] = (byte)(length >> 8);
        buffer[3] = (byte)(length);

        if ((data != null) && (length > 0)) {
            System.arraycopy(data, offset, buffer, 4, length);
        }
        // Set checksum
        buffer[bufferSize-1] = calculateChecksum(buffer, 0, bufferSize-1);
        DebugLog.trace();
        DebugLog.debug();

        return buffer;
    }

    /**
     * Wraps a data frame in a link frame in the layout that reassembleFrame parses, 6 + data
     * length bytes in all; for example, a 5-byte data frame becomes 11 bytes with length 00 05.
     * The checksum uses the same start and count that isValidFrame uses to check it.
     */
    private static byte[] buildCommandFrame(byte sequence, byte control,
            byte[] data) {
        // Build the command frame
        int length = ((data != null) && (data.length > 0)) ? data.length : 0;
        byte[] frame = new byte[6 + length];
        frame[0] = 0x2;
        frame[1] = (byte)(length >> 8);
        frame[2] = (byte)(length);
        frame[3] = sequence;
        frame[4] = control;

        if ((data != null) && (data.length > 0)) {
            System.arraycopy(data, 0, frame, 5, data.length);
        }
        // Set checksum
        frame[frame.length - 1] = calculateChecksum(frame, 1, frame.length - 2);
        DebugLog.trace();
        DebugLog.debug();

        return frame;
    }

    /**
     * Accepts only non-null frames of at least 6 bytes whose last byte equals the checksum
     * computed as in buildCommandFrame; the length field was already used by reassembleFrame to
     * size the frame.
     */
    private static boolean isValidFrame(byte[] frame) {
        if (frame != null) {
            if (frame.length >= 6) {
                byte checksum = calculateChecksum(frame, 1, frame.length - 2);

                if (checksum == frame[frame.length - 1]) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

}
