/*
 * Drives a Bluetooth LE smart-card reader over GATT. initialize connects, finds the version,
 * control, command and response characteristics, reads the firmware version, then runs a two-step
 * challenge exchange that produces a session key. Every request is built by buildFrame, then
 * wrapped and, once authenticated, AES-encrypted by sendFrame and written to the command
 * characteristic. Replies arrive as notifications, which onCharacteristicChanged reassembles with
 * handleFragment, checks with parseFrame and passes to queueResponse; sendFrame takes them from
 * waitForResponse and matches them by sequence number. powerOn, setProtocol, transceive and
 * control build on this path and keep terminalInfo's state up to date under its lock.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

class BluetoothReaderV1 extends BluetoothReaderBase {
    private static final UUID SERVICE_UUID_ONE = UUID.fromString("");
    private static final UUID CHARACTERISTIC_UUID_ONE = UUID.fromString("");
    private static final UUID SERVICE_UUID_TWO = UUID.fromString("");
    private static final UUID CHARACTERISTIC_UUID_TWO = UUID.fromString("");
    private static final UUID DEFAULT_SERVICE_UUID = UUID.fromString("");
    private static final UUID DEFAULT_COMMAND_UUID = UUID.fromString("");
    private static final UUID DEFAULT_RESPONSE_UUID = UUID.fromString("");
    /**
     * Service list for this reader model; BluetoothReaderV3 supplies its own.
     */
    static final UUID[] SUPPORTED_SERVICE_UUIDS = new UUID[]{DEFAULT_SERVICE_UUID};
    private BluetoothGattCharacteristic versionCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic commandCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    /**
     * Post-incremented for every frame built and wraps within a byte; sendFrame accepts only
     * replies that carry the same value at index 4.
     */
    private byte sequenceNumber;
    /**
     * Number of fragments handleFragment is still waiting for; zero means the next notification
     * starts a new response.
     */
    private int expectedFragments;
    /**
     * Exact byte count, from 1 to 20, that the final fragment must have.
     */
    private int lastFragmentSize;
    /**
     * Once true, sendFrame encrypts outgoing frames and parseFrame decrypts incoming ones with
     * sessionKey.
     */
    private boolean authenticated;
    /**
     * Set by parseVersion; when true, transceive uses transceiveExtended.
     */
    private boolean extendedApduSupported;
    /**
     * initialize matches these three UUIDs against the discovered services; subclasses replace
     * them in their constructors, before initialize runs.
     */
    UUID serviceUuid = DEFAULT_SERVICE_UUID;
    UUID commandUuid = DEFAULT_COMMAND_UUID;
    UUID responseUuid = DEFAULT_RESPONSE_UUID;
    private ByteArrayOutputStream responseBuffer;
    /**
     * Master key for the authentication exchange; setKey writes into it in place.
     */
    private byte[] key;
    /**
     * Filled from the random values of both sides once authentication succeeds.
     */
    private byte[] sessionKey;

    BluetoothReaderV1(BluetoothTerminalManager bluetoothTerminalManager, BluetoothDevice bluetoothDevice) {
        super(bluetoothTerminalManager, bluetoothDevice);
        this.responseBuffer = new ByteArrayOutputStream();
        this.key = new byte[]{};
        this.sessionKey = new byte[16];
        this.terminalInfo.setProtocols(2);
        this.terminalInfo.setState(0);
        this.terminalInfo.setDefaultClock(4000);
        this.terminalInfo.setDataRate(10752);
        this.terminalInfo.setMaxDataRate(0x1F808);
    }

    @Override
    int getProtocolVersion() {
        return 1;
    }

    @Override
    final void initialize(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Full setup runs only when the connection state is 0; otherwise the method goes straight
        // to authentication, which it also skips if already done.
        if (this.getConnectionState() == 0) {
            // Clears everything left from an earlier session, so old characteristics, sequence
            // numbers or half-received fragments cannot carry over into the new one.
            this.versionCharacteristic = null;
            this.controlCharacteristic = null;
            this.commandCharacteristic = null;
            this.responseCharacteristic = null;
            this.sequenceNumber = 0;
            this.responseBuffer.reset();
            this.expectedFragments = 0;
            this.lastFragmentSize = 0;
            this.authenticated = false;
            synchronized (this.terminalInfo) {
                this.terminalInfo.setState(0);
            }
            this.connect(timeout);
            this.discoverServices(timeout);
            List<BluetoothGattService> services = this.getServices();
            // A service is matched by UUID to the version, control or data role, and any other
            // service is ignored.
            if (services != null) {
                for (BluetoothGattService service : services) {
                    UUID uuid = service.getUuid();
                    if (uuid == null) continue;
                    if (uuid.equals(SERVICE_UUID_ONE)) {
                        this.versionCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID_ONE);
                        continue;
                    }
                    if (uuid.equals(SERVICE_UUID_TWO)) {
                        this.controlCharacteristic = service.getCharacteristic(CHARACTERISTIC_UUID_TWO);
                        continue;
                    }
                    if (!uuid.equals(this.serviceUuid)) continue;
                    this.commandCharacteristic = service.getCharacteristic(this.commandUuid);
                    this.responseCharacteristic = service.getCharacteristic(this.responseUuid);
                }
            }
            // All four characteristics are required; if any is missing, setup stops before
            // notifications are turned on.
            if (this.versionCharacteristic == null || this.controlCharacteristic == null || this.commandCharacteristic == null || this.responseCharacteristic == null) throw new CharacteristicNotFoundException("Characteristic not found");
            // Notifications must be on before any request, because replies arrive only through
            // onCharacteristicChanged.
            this.setNotification(this.controlCharacteristic, true, timeout);
            this.setNotification(this.responseCharacteristic, true, timeout);
            DebugLog.debug();
            this.readCharacteristic(this.versionCharacteristic, timeout);
            String version = "";
            try {
                // If decoding fails, version stays empty.
                version = new String(this.versionCharacteristic.getValue(), "UTF-8");
            }
            catch (UnsupportedEncodingException e) {
            }
            DebugLog.debug();
            this.parseVersion(version);
        }
        if (this.authenticated) return;
        byte[] masterKey = this.key;
        DebugLog.debug();
        // One 37-byte buffer serves both steps: a 5-byte header followed by 32 bytes that the
        // second step fills.
        byte[] command = new byte[37];
        command[0] = -32;
        command[1] = 0;
        command[2] = 0;
        command[3] = 69;
        command[4] = 0;
        byte[] response = this.sendSecureCommand(command, 0, 5, timeout);
        // The reply must have at least 21 bytes: type 225 at index 0, the echoed 69 at index 3, 0
        // at index 4, and a 16-byte block from index 5.
        if (response.length < 21 || (response[0] & 255) != 225 || (response[3] & 255) != 69 || (response[4] & 255) != 0) {
            throw new TransportException("Authentication failed");
        }
        byte[] readerRandom = new byte[16];
        try {
            // Recovers the reader's 16-byte random value from bytes 5 to 20 of the reply.
            AesCipher.decryptAes(masterKey, response, 5, 16, readerRandom, 0);
        }
        catch (GeneralSecurityException e) {
            DebugLog.debug();
        }
        SecureRandom random = new SecureRandom();
        byte[] hostRandom = new byte[16];
        random.nextBytes(hostRandom);
        // challenge is the host random followed by the reader random; it is run through
        // AesCipher.decryptAes with the master key into command bytes 5 to 36.
        byte[] challenge = new byte[32];
        System.arraycopy(hostRandom, 0, challenge, 0, 16);
        System.arraycopy(readerRandom, 0, challenge, 16, 16);
        try {
            AesCipher.decryptAes(masterKey, challenge, 0, 32, command, 5);
        }
        catch (GeneralSecurityException e) {
            DebugLog.debug();
        }
        // The header is rewritten with 70 in place of 69 for the second step.
        command[0] = -32;
        command[1] = 0;
        command[2] = 0;
        command[3] = 70;
        command[4] = 0;
        response = this.sendSecureCommand(command, 0, 37, timeout);
        if (response.length < 21 || (response[0] & 255) != 225 || (response[3] & 255) != 70 || (response[4] & 255) != 0) {
            throw new TransportException("Authentication failed");
        }
        byte[] decrypted = new byte[16];
        try {
            AesCipher.decryptAes(masterKey, response, 5, 16, decrypted, 0);
        }
        catch (GeneralSecurityException e) {
            DebugLog.debug();
        }
        // The reader must send the host random back under the master key; on a mismatch the method
        // stops before any session key is set.
        if (!Arrays.equals(hostRandom, decrypted)) throw new TransportException("Authentication failed");
        // Session key: first half of each side's random
        System.arraycopy(readerRandom, 0, this.sessionKey, 0, 8);
        System.arraycopy(hostRandom, 0, this.sessionKey, 8, 8);
        DebugLog.debug();
        // Set here so that every later frame goes out encrypted with sessionKey.
        this.authenticated = true;
        this.sendSecureCommand(new byte[]{}, 0, 5, timeout);
        DebugLog.debug();
        // Asks for the card status. Byte 5 of the reply sets the terminal state: 2 gives 1, 0 or 1
        // give 2 unless the state is already above 1, and any other value gives 0.
        byte[] frame = buildFrame((byte) 101, (byte) 0, this.sequenceNumber++, (byte) 0, null, 0, 0);
        int status = this.sendFrame(frame, (byte) -127, timeout)[5] & 255;
        synchronized (this.terminalInfo) {
            switch (status) {
                default: {
                    this.terminalInfo.setState(0);
                    break;
                }
                case 2: {
                    this.terminalInfo.setState(1);
                    break;
                }
                case 0:
                case 1: {
                    if (this.terminalInfo.getState() > 1) break;
                    this.terminalInfo.setState(2);
                }
            }
        }
    }

    @Override
    final byte[] powerOn(int action, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Every power action starts from a fresh transaction state, which drops any earlier ATR.
        this.transactionState.reset();
        switch (action) {
            // Action 0 only pings the reader and, if the state was above 2, sets it back to 2.
            case 0: {
                this.sendPing(timeout);
                synchronized (this.terminalInfo) {
                    if (this.terminalInfo.getState() >= 2) {
                        this.terminalInfo.setState(2);
                    }
                }
                return null;
            }
            // Action 1 pings, waits 10 ms, then falls through to the reset of action 2.
            case 1: {
                this.sendPing(timeout);
                Thread.sleep(10L);
            }
            // fall through
            case 2: {
                DebugLog.debug();
                byte[] frame = buildFrame((byte) 98, (byte) 0, this.sequenceNumber++, (byte) 0, null, 0, 0);
                byte[] response = this.sendFrame(frame, (byte) -128, timeout);
                // The ATR is everything after the 7-byte frame header: a 20-byte reply gives a
                // 13-byte ATR, while a bare header means no card answered.
                int atrLength = response.length - 7;
                if (atrLength <= 0) throw new CardNotRespondingException("Card is not responding to a reset");
                byte[] atr = new byte[atrLength];
                System.arraycopy(response, 7, atr, 0, atrLength);
                // A copy is stored, so the caller can change the returned array without changing
                // the stored ATR.
                this.transactionState.setAtr(atr.clone());
                synchronized (this.terminalInfo) {
                    this.transactionState.applyAtr();
                    return atr;
                }
            }
            default: {
                return null;
            }
        }
    }

    @Override
    final int setProtocol(int protocols, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        if ((this.terminalInfo.getProtocols() & protocols) == 0) throw new ProtocolMismatchException("Preferred protocols does not match with the terminal");
        // Bit 2 takes priority over bit 1 when both the caller and the card's ATR allow it; for
        // example, protocols 3 with a card that supports only bit 1 selects 1.
        if ((protocols & 2) != 0 && (this.transactionState.getSupportedProtocols() & 2) != 0) {
            this.transactionState.setActiveProtocol(2);
        } else {
            if ((protocols & 1) == 0 || (this.transactionState.getSupportedProtocols() & 1) == 0) throw new ProtocolMismatchException("Preferred protocols does not match with the card");
            this.transactionState.setActiveProtocol(1);
        }
        synchronized (this.terminalInfo) {
            this.terminalInfo.setState(6);
        }
        return this.transactionState.getActiveProtocol();
    }

    @Override
    final byte[] transceive(byte[] apdu, int offset, int length, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Readers whose firmware major version allows it use chunked transfers; the rest send the
        // whole APDU as one mode-0 chunk.
        if (this.extendedApduSupported) {
            return this.transceiveExtended(apdu, offset, length, timeout);
        }
        AesCipher aesCipher = new AesCipher(this, (byte) 0);
        aesCipher.data = apdu;
        aesCipher.offset = offset;
        aesCipher.length = length;
        aesCipher.mode = 0;
        return this.sendChunk(aesCipher, timeout).data;
    }

    @Override
    final byte[] control(int controlCode, byte[] command, int offset, int length, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Only control code 3500 is accepted; its bytes go through the same secure-command path
        // that authentication uses.
        if (controlCode != 3500) throw new IllegalArgumentException("Invalid control code: " + controlCode);
        return this.sendSecureCommand(command, offset, length, timeout);
    }

    @Override
    final void setKey(byte[] newKey) {
        if (newKey == null) {
            byte[] defaultKey = new byte[]{};
            System.arraycopy(defaultKey, 0, this.key, 0, 16);
            return;
        }
        // A non-null key must be exactly 16 bytes, and it is copied into the existing key array
        // rather than replacing it.
        if (newKey.length != 16) throw new IllegalArgumentException("Key length must be 16 bytes");
        System.arraycopy(newKey, 0, this.key, 0, newKey.length);
    }

    @Override
    final void onCharacteristicChanged(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        // Null or empty notifications are dropped.
        if (value == null) return;
        if (value.length <= 0) {
            return;
        }
        characteristic.getUuid().toString();
        DebugLog.debug();
        DebugLog.dump();
        // Notifications from the control characteristic are only logged.
        if (characteristic == this.controlCharacteristic) {
            Integer.valueOf(value[0] & 255);
            DebugLog.debug();
            return;
        }
        // Notifications from any characteristic other than the response one are ignored.
        if (characteristic != this.responseCharacteristic) return;
        // Nothing is processed until handleFragment reports that responseBuffer holds a complete
        // response.
        if (!this.handleFragment(value)) return;
        byte[] frame = this.parseFrame(this.responseBuffer.toByteArray());
        // Responses with a bad packet or frame checksum are dropped silently, so a waiting request
        // never receives them.
        if (frame == null) return;
        // Frame types 82 and 80 arrive unasked and are handled here; every other type is queued as
        // the reply to a pending request.
        switch (frame[0]) {
            default: {
                this.queueResponse(frame);
                return;
            }
            case 82: {
                DebugLog.debug();
                return;
            }
            case 80: {
                DebugLog.debug();
                int oldState;
                int newState;
                synchronized (this.terminalInfo) {
                    oldState = this.terminalInfo.getState();
                    // Byte 5 of a type-80 frame: 3 sets state 2 unless the state is already above
                    // 1, 2 sets state 1, and any other value leaves the state unchanged.
                    switch (frame[5]) {
                        default: {
                            break;
                        }
                        case 3: {
                            if (this.terminalInfo.getState() > 1) break;
                            this.terminalInfo.setState(2);
                            break;
                        }
                        case 2: {
                            this.terminalInfo.setState(1);
                        }
                    }
                    newState = this.terminalInfo.getState();
                }
                // The listener is called outside the lock with the values read inside it, so it
                // can receive equal old and new states when nothing changed.
                this.notifyStateChanged(oldState, newState);
                return;
            }
        }
    }

    @Override
    final synchronized void disconnect() {
        this.getName();
        DebugLog.debug();
        // Only a connection in state 2 has notifications to turn off; in any other state the base
        // disconnect runs at once.
        if (this.getConnectionState() != 2) {
            super.disconnect();
            return;
        }
        DebugLog.debug();
        BluetoothGattCharacteristic bluetoothGattCharacteristic = this.controlCharacteristic;
        if (bluetoothGattCharacteristic != null) {
            // Failures are logged and swallowed, so the base disconnect still runs.
            try {
                this.setNotification(bluetoothGattCharacteristic, false, 5000L);
            }
            catch (BluetoothReaderException e) {
                e.getMessage();
                DebugLog.debug();
            }
            catch (InterruptedException | TimeoutException exception) {
                DebugLog.debug();
            }
        }
        DebugLog.debug();
        bluetoothGattCharacteristic = this.responseCharacteristic;
        if (bluetoothGattCharacteristic != null) {
            try {
                this.setNotification(bluetoothGattCharacteristic, false, 5000L);
            }
            catch (BluetoothReaderException e) {
                e.getMessage();
                DebugLog.debug();
            }
            catch (InterruptedException | TimeoutException exception) {
                DebugLog.debug();
            }
        }
        super.disconnect();
    }

    // Reassembles a response notified in 20-byte fragments; true once complete.
    private boolean handleFragment(byte[] fragment) {
        int remaining = this.expectedFragments;
        if (remaining == 0) {
            if (fragment.length <= 2) return false;
            // Header bytes 1 and 2 give the payload length; adding 3 header bytes and 2 trailer
            // bytes gives the packet size. For example, length 16 gives 21 bytes, so
            // expectedFragments is 2 and lastFragmentSize is 1; length 35 gives 40 bytes, which is
            // two full 20-byte fragments.
            int total = ((fragment[1] & 255) << 8 | fragment[2] & 255) + 3 + 2;
            this.lastFragmentSize = total % 20;
            if (this.lastFragmentSize == 0) {
                this.lastFragmentSize = 20;
            }
            this.expectedFragments = total / 20;
            if (this.lastFragmentSize != 20) {
                this.expectedFragments = this.expectedFragments + 1;
            }
            Integer.valueOf(this.expectedFragments);
            DebugLog.debug();
            Integer.valueOf(this.lastFragmentSize);
            DebugLog.debug();
            // A first fragment always restarts the buffer, discarding any earlier partial
            // response.
            this.responseBuffer.reset();
            try {
                this.responseBuffer.write(fragment);
            }
            catch (IOException e) {
                DebugLog.debug();
            }
            remaining = this.expectedFragments;
            // A one-fragment packet is complete at once; otherwise the count is reduced by one for
            // this fragment.
            if (remaining != 1) {
                if (remaining <= 1) return false;
                this.expectedFragments = remaining - 1;
                return false;
            }
            this.expectedFragments = 0;
            return true;
        }
        // The last fragment must have exactly lastFragmentSize bytes; if it does not, the response
        // is abandoned, and the counter is already reset.
        if (remaining == 1) {
            this.expectedFragments = 0;
            if (fragment.length != this.lastFragmentSize) return false;
            try {
                this.responseBuffer.write(fragment);
            }
            catch (IOException e) {
                DebugLog.debug();
            }
            return true;
        }
        if (remaining <= 1) return false;
        // Middle fragments must be a full 20 bytes; a shorter one abandons the response.
        if (fragment.length == 20) {
            this.expectedFragments = remaining - 1;
            try {
                this.responseBuffer.write(fragment);
                return false;
            }
            catch (IOException e) {
                DebugLog.debug();
                return false;
            }
        }
        this.expectedFragments = 0;
        return false;
    }

    private void sendPing(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.debug();
        // Frame type 99 with no data; the reply must be type -127.
        byte[] frame = buildFrame((byte) 99, (byte) 0, this.sequenceNumber++, (byte) 0, null, 0, 0);
        this.sendFrame(frame, (byte) -127, timeout);
    }

    private byte[] transceiveExtended(byte[] apdu, int offset, int length, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        int chunkLength = length;
        byte mode = 0;
        // APDUs over 256 bytes go out in 256-byte chunks, with mode 1 for the first, 3 for middle
        // ones and 2 for the last; an APDU of up to 256 bytes is one mode-0 chunk. For example,
        // 600 bytes is sent as 256 (mode 1), 256 (mode 3) and 88 (mode 2).
        if (length > 256) {
            chunkLength = 256;
            mode = 1;
        }
        AesCipher request = new AesCipher(this, (byte) 0);
        request.data = apdu;
        request.offset = offset;
        request.length = chunkLength;
        request.mode = mode;
        AesCipher response = this.sendChunk(request, timeout);
        // Only the reply to the last chunk is kept; each earlier reply is overwritten.
        int remaining = length - chunkLength;
        int sent = chunkLength;
        while (remaining > 0) {
            int size;
            byte chunkMode = 3;
            if (remaining > 256) {
                size = 256;
            } else {
                size = remaining;
                chunkMode = 2;
            }
            request.offset = offset + sent;
            request.length = size;
            request.mode = chunkMode;
            response = this.sendChunk(request, timeout);
            remaining -= size;
            sent += size;
        }
        // The request object is reused as an empty mode-16 poll to fetch the rest of the reply.
        request.data = null;
        request.offset = 0;
        request.length = 0;
        request.mode = 16;
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        while (true) {
            if (response.data != null && response.length > 0) {
                try {
                    stream.write(response.data);
                }
                catch (IOException e) {
                    DebugLog.debug();
                }
            }
            // Reply modes 1, 3 and 16 mean more data follows, so another poll is sent; any other
            // mode ends the loop and returns all the data collected.
            switch (response.mode) {
                case 1:
                case 3:
                case 16: {
                    response = this.sendChunk(request, timeout);
                    continue;
                }
                default: {
                    return stream.toByteArray();
                }
            }
        }
    }

    private AesCipher sendChunk(AesCipher aesCipher, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.debug();
        // Frame type 111 with the chunk mode as its parameter; the reply's bytes after the 7-byte
        // header, plus its byte 5, become the returned chunk.
        byte[] frame = buildFrame((byte) 111, (byte) 0, this.sequenceNumber++, aesCipher.mode, aesCipher.data, aesCipher.offset, aesCipher.length);
        frame = this.sendFrame(frame, (byte) -128, timeout);
        AesCipher result = new AesCipher(this, (byte) 0);
        result.length = frame.length - 7;
        result.data = new byte[result.length];
        System.arraycopy(frame, 7, result.data, 0, result.length);
        result.mode = frame[5];
        return result;
    }

    private byte[] sendSecureCommand(byte[] command, int offset, int length, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.debug();
        // Frame type 107, whose reply must be type -125; returns the reply bytes after the 7-byte
        // header.
        byte[] frame = buildFrame((byte) 107, (byte) 0, this.sequenceNumber++, (byte) 0, command, offset, length);
        frame = this.sendFrame(frame, (byte) -125, timeout);
        int dataLength = frame.length - 7;
        byte[] data = new byte[dataLength];
        System.arraycopy(frame, 7, data, 0, dataLength);
        return data;
    }

    private byte[] sendFrame(byte[] frame, byte expectedType, long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {
        byte[] payload = frame;
        if (this.getConnectionState() != 2) throw new NotConnectedException("Device not connected");
        if (this.commandCharacteristic == null || this.responseCharacteristic == null) throw new CharacteristicNotFoundException("Characteristic not found");
        // After authentication, the whole frame, header included, is zero-padded to a multiple of
        // 16 and encrypted; before that, the frame is sent unchanged.
        if (this.authenticated) {
            try {
                payload = AesCipher.encryptAes(this.sessionKey, frame);
            }
            catch (GeneralSecurityException e) {
                DebugLog.debug();
                payload = null;
            }
        }
        // The packet is laid out as 5, two length bytes, the payload, a checksum and 10. An
        // unencrypted 7-byte frame gives a 12-byte packet with length 7; encrypted, the frame
        // becomes 16 bytes and the packet 21.
        int length = payload != null && payload.length > 0 ? payload.length : 0;
        byte[] packet = new byte[length + 5];
        packet[0] = 5;
        packet[1] = (byte) (length >> 8);
        packet[2] = (byte) length;
        if (payload != null && payload.length > 0) {
            System.arraycopy(payload, 0, packet, 3, payload.length);
        }
        packet[packet.length - 2] = checksum(packet, 1, length + 2);
        packet[packet.length - 1] = 10;
        DebugLog.debug();
        DebugLog.dump();
        // Old replies are cleared before writing, so only answers to this packet are waited for.
        this.clearResponses();
        this.writeCharacteristic(this.commandCharacteristic, packet, 5000L);
        int retries = 10;
        byte[] response;
        // A null from waitForResponse keeps the loop waiting; a reply whose sequence byte differs
        // is skipped, and the tenth such mismatch throws.
        while (true) {
            response = this.waitForResponse(timeout);
            if (response == null) continue;
            DebugLog.debug();
            if (response[4] != frame[4]) {
                if (--retries > 0) continue;
                throw new InvalidSequenceException("Invalid sequence number: " + (int) response[4] + " (" + (int) frame[4] + ")");
            }
            break;
        }
        // Type 81 is an error reply whose byte 5 carries the status. A reply whose byte 5 has its
        // top two bits set to 01 (0x40 to 0x7F) reports status 1000. Both checks run before the
        // type check.
        if (response[0] == 81) {
            throw new CardStatusException(response[5] & 255);
        }
        if (((response[5] & 255) >> 6 & 3) == 1) {
            throw new CardStatusException(1000);
        }
        DebugLog.debug();
        // The reply must be the type this request expects.
        if (response[0] != expectedType) {
            throw new UnexpectedMessageException("Unexpected message type: " + (int) response[0] + " (" + (int) expectedType + ")");
        }
        return response;
    }

    private static byte[] buildFrame(byte type, byte reserved, byte sequence, byte parameter, byte[] data, int offset, int length) {
        // A frame is a 7-byte header plus the data. The header holds type, length high and low
        // bytes, 0, sequence, parameter and a check byte; when there is data, its checksum is
        // XORed into the header checksum, the same rule parseFrame checks.
        byte[] frame = new byte[data != null && length > 0 ? length + 7 : 7];
        frame[0] = type;
        frame[1] = (byte) (length >> 8);
        frame[2] = (byte) length;
        frame[3] = 0;
        frame[4] = sequence;
        frame[5] = parameter;
        frame[6] = checksum(frame, 0, 6);
        if (data != null && length > 0) {
            frame[6] = (byte) (frame[6] ^ checksum(data, offset, length));
            System.arraycopy(data, offset, frame, 7, length);
        }
        DebugLog.debug();
        DebugLog.dump();
        return frame;
    }

    private byte[] parseFrame(byte[] packet) {
        DebugLog.debug();
        DebugLog.dump();
        DebugLog.debug();
        // The packet needs at least 6 bytes, and its checksum, over the same bytes as sendFrame's
        // packet checksum, must match the byte before the trailer.
        boolean packetValid = packet != null && packet.length >= 6 && checksum(packet, 1, packet.length - 3) == packet[packet.length - 2];
        if (!packetValid) {
            DebugLog.debug();
            return null;
        }
        byte[] frame;
        if (this.authenticated) {
            // Strips the 3 header bytes and 2 trailer bytes; the remaining length must be a
            // multiple of 16 to decrypt.
            int length = packet.length - 5;
            byte[] decrypted = new byte[length];
            try {
                AesCipher.decryptAes(this.sessionKey, packet, 3, length, decrypted, 0);
            }
            catch (GeneralSecurityException e) {
                DebugLog.debug();
            }
            // Encrypted frames carry zero padding, so the frame is cut to the header's data length
            // plus 7; for example, a 16-byte block that declares 2 data bytes gives 9 bytes.
            int frameLength = ((decrypted[1] & 255) << 8 | decrypted[2] & 255) + 7;
            if (frameLength < length) {
                length = frameLength;
            }
            frame = new byte[length];
            System.arraycopy(decrypted, 0, frame, 0, length);
        } else {
            int length = packet.length - 5;
            frame = new byte[length];
            System.arraycopy(packet, 3, frame, 0, length);
        }
        DebugLog.debug();
        DebugLog.dump();
        DebugLog.debug();
        boolean frameValid = true;
        // The check byte is recomputed the same way buildFrame makes it; frames shorter than 7
        // bytes are rejected.
        if (frame.length >= 7) {
            byte sum = checksum(frame, 0, 6);
            int dataLength = frame.length - 7;
            if ((dataLength > 0 ? (byte) (sum ^ checksum(frame, 7, dataLength)) : sum) != frame[6]) {
                frameValid = false;
            }
        } else {
            frameValid = false;
        }
        if (!frameValid) {
            DebugLog.debug();
            return null;
        }
        return frame;
    }

    // Only the digits before the first '.' (major version) are collected.
    private void parseVersion(String version) {
        DebugLog.debug();
        String[] parts = {""};
        int part = 0;
        for (int index = 0; index < version.length(); index++) {
            char c = version.charAt(index);
            if (part <= 0) {
                if (c == '.') {
                    ++part;
                } else if (c >= '0' && c <= '9') {
                    parts[part] = parts[part] + c;
                }
            }
        }
        // A version such as "2.10" gives major 2; a version with no digits before the first '.'
        // makes parseInt throw NumberFormatException.
        int major = Integer.parseInt(parts[0]);
        new StringBuilder("Major: ").append(major);
        DebugLog.debug();
        // Extended chunked APDUs are used for every major version except 0, 1 and 3.
        this.extendedApduSupported = true;
        if (major == 0 || major == 1 || major == 3) {
            this.extendedApduSupported = false;
        }
        new StringBuilder("mExtendedApduSupported: ").append(this.extendedApduSupported);
        DebugLog.debug();
    }
}
