/*
 * Drives a smart card reader over Bluetooth LE GATT. initialize connects and finds the device
 * information, battery and vendor characteristics. It enables their notifications, reads the
 * firmware revision to choose the optional commands, then runs a challenge exchange with a 16-byte
 * key that yields a session key. Every command is built by buildFrame and passed to sendCommand,
 * which encrypts it once authenticated, writes it and waits for a reply of the matching type.
 * Replies arrive through onNotify, which reassembles notifications with appendFrame, checks and
 * decrypts them, then queues them.
 */
package com.obvario.smartcardio;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * The Bluetooth smart card reader class.
 *
 */
final class BluetoothCardReader extends BluetoothReaderBase {

    /**
     * Device information service and its firmware revision characteristic; initialize reads that
     * characteristic once per connection and parseVersion turns the text into the two feature
     * flags.
     */
    private static final UUID deviceInfoServiceUuid = UUID.fromString(
            "AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID firmwareRevisionUuid = UUID.fromString(
            "AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    /**
     * Battery service and level characteristic; notifications on it are enabled, but onNotify only
     * logs them.
     */
    private static final UUID batteryServiceUuid = UUID.fromString(
            "AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID batteryLevelUuid = UUID.fromString(
            "AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Vendor service holding the command channel: commands are written to the write
     * characteristic, reply frames arrive as notifications on the response characteristic, and
     * card events arrive on the status characteristic.
     */
    private static final UUID vendorServiceUuid = UUID.fromString(
            "AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID responseCharacteristicUuid = UUID.fromString(
            "AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID writeCharacteristicUuid = UUID.fromString(
            "AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static final UUID statusCharacteristicUuid = UUID.fromString(
            "AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Package-visible array of vendor service UUIDs, holding only the vendor service above.
     */
    static final UUID vendorServiceUuids[] = {
        vendorServiceUuid
    };

    // Command and response message types
    private static final byte typeAuthenticateX = (byte) 0x70;
    /**
     * Each request type has its own response type. sendCommand matches a reply on its type with
     * the top bit masked off, and a matching reply with the top bit set is an error report for
     * that request.
     */
    private static final byte typeAuthenticateXResponse = (byte) 0x20;
    private static final byte typeAuthenticateR = (byte) 0x71;
    private static final byte typeAuthenticateRResponse = (byte) 0x21;
    /**
     * Outer type that sendCommand uses, once authenticated, to carry a whole frame encrypted with
     * the session key; the inner frame keeps its own type.
     */
    private static final byte typeAuthenticate = (byte) 0x72; // Encrypted command
    private static final byte typePing = (byte) 0x63;
    private static final byte typePingResponse = (byte) 0x13;
    private static final byte typeEnableNotification = (byte) 0x65;
    private static final byte typeEnableNotificationResponse = (byte) 0x14;
    private static final byte typePower = (byte) 0x62;
    private static final byte typePowerResponse = (byte) 0x12;
    private static final byte typeSetParameters = (byte) 0x61;
    private static final byte typeSetParametersResponse = (byte) 0x16;
    private static final byte typeTransmit = (byte) 0x6f; // APDU
    private static final byte typeTransmitResponse = (byte) 0x11;
    private static final byte typeControl = (byte) 0x6b;
    private static final byte typeControlResponse = (byte) 0x15;
    private static final byte typeExtendedTransmit = (byte) 0x67; // Extended APDU
    private static final byte typeExtendedTransmitResponse = (byte) 0x17;
    /**
     * Sent by the reader while a command is still running; sendCommand answers it by waiting
     * longer rather than taking it as the reply.
     */
    private static final byte typeWaitTimeExtension = (byte) 0x18;

    // Characteristics of the services
    private BluetoothGattCharacteristic firmwareRevisionCharacteristic;
    /**
     * All five are looked up by UUID in initialize, which throws CharacteristicNotFoundException
     * unless every one was found.
     */
    private BluetoothGattCharacteristic batteryLevelCharacteristic;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic responseCharacteristic;
    private BluetoothGattCharacteristic statusCharacteristic;

    // Frame collected from the response notifications
    private ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();
    /**
     * Number of notifications still expected for the frame in frameBuffer; 0 means the next
     * response notification starts a new frame.
     */
    private int pendingFrames;
    /**
     * Expected size of the closing notification of the current frame, from 1 to 20 bytes;
     * appendFrame discards the frame when that notification has any other size.
     */
    private int lastFrameSize;

    // Authentication status
    private boolean authenticated;

    // Flags
    private boolean setParametersSupported;
    /**
     * Both flags are set only by parseVersion. setParametersSupported enables the Set Parameters
     * command in powerOn and selectProtocol, and extendedApduSupported routes transmitApdu through
     * the chunked exchange.
     */
    private boolean extendedApduSupported;

    // Keys
    private byte key[] = {
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF
    };
    /**
     * Built during authentication from the first 8 bytes of respB followed by the first 8 bytes of
     * RandA. It encrypts every command and decrypts replies while authenticated is true.
     */
    private byte sessionKey[] = new byte[16];

    /**
     *
     * Constructor.
     *
     */
    BluetoothCardReader(BluetoothTerminalManager terminalManager, BluetoothDevice device) {
        // Seeds the shared settings before any connection. The supported protocol mask 3 has bits
        // 1 and 2 set, which are the two protocols selectProtocol can choose, and the card state
        // starts at 0.
        super(terminalManager, device);

        settings.setSupportedProtocols(3);
        settings.setCardState(0);
        settings.setDefaultClock(4800);
        settings.setDataRate(12903);

        settings.setMaximumDataRate(600000);
    }

    /**
     *
     * Initialize the reader for use.
     *
     */
    @Override
    final void initialize(long timeout) throws BluetoothReaderException, InterruptedException, TimeoutException {

        // Connection setup and service discovery run only from the disconnected state, so calling
        // initialize on a live connection only repeats authentication, and only if it has not
        // completed.
        if (getConnectionState() == BluetoothGatt.STATE_DISCONNECTED) {

            // Initialize characteristics
            firmwareRevisionCharacteristic = null;
            batteryLevelCharacteristic = null;
            writeCharacteristic = null;
            responseCharacteristic = null;

            // Initialize others
            frameBuffer.reset();
            pendingFrames = 0;
            lastFrameSize = 0;

            authenticated = false;

            setParametersSupported = false;
            extendedApduSupported = false;

            // Initialize settings
            synchronized (settings) {
                // The lock is taken because onNotify changes the card state from notification
                // callbacks.
                settings.setCardState(0);
            }

            // Connect GATT
            connectGatt(timeout);

            // Discover the supported GATT services
            discoverServices(timeout);

            // Get the supported GATT services
            List<BluetoothGattService> services = getServices();
            // A null service list leaves every characteristic null, so the check below throws.
            if (services != null) {

                // Services are matched by UUID; if a service appears twice, the later one's
                // characteristics overwrite the earlier ones.
                for (BluetoothGattService service : services) {
                    UUID serviceUuid = service.getUuid();
                    if (serviceUuid != null) {
                        if (serviceUuid.equals(deviceInfoServiceUuid)) {
                            firmwareRevisionCharacteristic =
                                    service.getCharacteristic(firmwareRevisionUuid);

                        } else if (serviceUuid.equals(batteryServiceUuid)) {
                            batteryLevelCharacteristic =
                                    service.getCharacteristic(batteryLevelUuid);

                        } else if (serviceUuid.equals(vendorServiceUuid)) {
                            writeCharacteristic =
                                    service.getCharacteristic(writeCharacteristicUuid);
                            responseCharacteristic =
                                    service.getCharacteristic(responseCharacteristicUuid);
                            statusCharacteristic =
                                    service.getCharacteristic(statusCharacteristicUuid);
                        }
                    }
                }
            }

            // Any missing characteristic aborts before notifications are enabled or anything is
            // written.
            if (firmwareRevisionCharacteristic == null || batteryLevelCharacteristic == null ||
                    writeCharacteristic == null || responseCharacteristic == null ||
                    statusCharacteristic == null) {
                throw new CharacteristicNotFoundException("Characteristic not found");
            }

            // Notifications are enabled before any command is written, since command replies and
            // card events reach this class only through onNotify.
            setNotification(batteryLevelCharacteristic, true, timeout);
            setNotification(responseCharacteristic, true, timeout);
            setNotification(statusCharacteristic, true, timeout);

            // Read the firmware revision
            DebugLog.log();
            readCharacteristic(firmwareRevisionCharacteristic, timeout);

            // If the value cannot be decoded, the version string stays empty and parseVersion
            // takes it as version 0.0.
            String firmwareRevision = "";
            try {
                firmwareRevision =
                        new String(firmwareRevisionCharacteristic.getValue(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // Do nothing
            }

            DebugLog.log();
            // Sets setParametersSupported and extendedApduSupported from the revision text.
            parseVersion(firmwareRevision);
        }

        // Authenticate with the terminal
        if (!authenticated) {
            // Authentication runs whenever the flag is false, including after a reconnect. Until
            // it succeeds, sendCommand sends plain frames and onNotify drops encrypted replies.
            byte[] key = this.key;
            byte[] challenge, respA, respB, data;
            byte[] randA = new byte[16];
            byte[] resp;
            byte x;

            // Send Authenticate X
            DebugLog.log();
            // Authenticate X carries no data. Bytes 3 to 18 of its reply are the reader's 16-byte
            // challenge, which the long-term key turns into respB.
            resp = buildFrame(typeAuthenticateX, null, 0, 0);
            resp = sendCommand(resp, typeAuthenticateXResponse, timeout);
            challenge = resp;

            respB = new byte[16];
            try {
                // A cipher failure here is only logged, and authentication goes on to the RandA
                // check below.
                AesCipher.decryptAes(key, challenge, 3, 16, respB, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
            }

            // Generate RandA and send it with RandB in Authenticate R
            Random random = new SecureRandom();
            // RandA is 16 fresh bytes from SecureRandom; the reader must send it back for the
            // check below to pass.
            random.nextBytes(randA);

            // The Authenticate R payload is RandA followed by respB, 32 bytes that go through the
            // same key operation into respA.
            data = new byte[32];
            respA = new byte[32];
            System.arraycopy(randA, 0, data, 0, 16);
            System.arraycopy(respB, 0, data, 16, 16);

            try {
                AesCipher.decryptAes(key, data, 0, 32, respA, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
            }

            resp = buildFrame(typeAuthenticateR, respA, 0, 32);
            resp = sendCommand(resp, typeAuthenticateRResponse, timeout);
            challenge = resp;

            // Bytes 3 to 18 of the Authenticate R reply, processed with the long-term key, must
            // equal RandA exactly.
            respA = new byte[16];
            try {
                AesCipher.decryptAes(key, challenge, 3, 16, respA, 0);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
            }

            // Verify RandA
            if (!Arrays.equals(randA, respA)) {
                // Thrown with authenticated still false, so the next initialize call repeats the
                // whole exchange.
                throw new TransportException("Authentication failed");
            } else {
                // respB bytes 0 to 7 fill sessionKey bytes 0 to 7, and RandA bytes 0 to 7 fill
                // bytes 8 to 15; the other halves are not used.
                System.arraycopy(respB, 0, sessionKey, 0, 8);
                System.arraycopy(randA, 0, sessionKey, 8, 8);
            }

            DebugLog.log();
            // From here on, sendCommand encrypts every frame, including the Enable Notification
            // command below.
            authenticated = true;

            // Send Enable Notification command
            DebugLog.log();
            data = buildFrame(typeEnableNotification, null, 0, 0);
            // The first payload byte of the Enable Notification reply is read as the current card
            // status.
            resp = sendCommand(data, typeEnableNotificationResponse, timeout);

            x = 0;
            // A reply with no payload leaves x at 0, which falls into the default case and sets
            // card state 0.
            if (resp.length > 4) {
                x = (byte) (resp[3] & 0xff);
            }

            synchronized (settings) {
                // Status 1 sets state 1. Statuses 2 and 3 raise the state to 2 only when it is 1
                // or below, so a higher state already reached is kept. Any other value sets 0.
                switch (x) {
                    case 0x01:
                        settings.setCardState(1);
                        break;
                    case 0x02:
                    case 0x03:
                        if (settings.getCardState() <= 1) {
                            settings.setCardState(2);
                        }
                        break;
                    default:
                        settings.setCardState(0);
                }
            }
        }
    }

    /**
     *
     * Performs a Power On operation.
     *
     */
    @Override
    final byte[] powerOn(int action, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        byte[] atr = null;
        // The reset happens for every action before any command is sent, so an action other than
        // 0, 1 or 2 only resets it and returns null.
        transactionState.reset();

        switch (action) {
            // Action 1 is action 2 preceded by a Ping and a 10 ms pause; the missing break lets it
            // fall through.
            case 1:
                // Disconnect the card before powering it on again
                sendPing(timeout);
                Thread.sleep(10);
                // Fall through
            case 2:
                DebugLog.log();
                byte[] resp = buildFrame(typePower, null, 0, 0);
                resp = sendCommand(resp, typePowerResponse, timeout);
                // The ATR is the payload between the 3-byte header and the checksum; for example,
                // a 12-byte reply gives an 8-byte ATR taken from bytes 3 to 10.
                int atrLen = resp.length - 4;

                // An empty payload is reported as CardNotRespondingException before
                // transactionState gets any ATR.
                if (atrLen > 0) {
                    atr = new byte[atrLen];
                    System.arraycopy(resp, 3, atr, 0, atrLen);
                } else {
                    throw new CardNotRespondingException("Card is not responding to a reset");
                }

                // transactionState gets its own clone, so the caller can change the returned array
                // without touching the stored ATR.
                transactionState.setAtr(atr.clone());

                synchronized (settings) {
                    // applyAtr and the state check share one settings lock, so a status
                    // notification cannot change the card state between them.
                    transactionState.applyAtr();

                    // When the card state is still 6, the state selectProtocol sets on success,
                    // Set Parameters is sent again. sendProtocolParameters throws
                    // IllegalArgumentException if the active protocol is neither 1 nor 2.
                    if (setParametersSupported && settings.getCardState() == 6) {
                        // Set the protocol parameters
                        sendProtocolParameters(timeout);
                    }
                }
                break;
            // Action 0 only pings and returns null, since no ATR is read.
            case 0:
                // Disconnect the card with Ping command
                sendPing(timeout);

                synchronized (settings) {
                    // Any state of 2 or more drops back to 2, while states 0 and 1 are left alone.
                    if (settings.getCardState() >= 2) {
                        settings.setCardState(2);
                    }
                }

                break;
        }

        return atr;
    }

    /**
     *
     * Performs a Set Protocol operation.
     *
     */
    @Override
    final int selectProtocol(int preferredProtocols, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        int supportedProtocols = settings.getSupportedProtocols();

        // Preferred protocols that share no bit with the reader's mask fail before anything is
        // sent.
        if ((supportedProtocols & preferredProtocols) == 0) {
            throw new ProtocolMismatchException("Preferred protocols does not match with the " +
                    "terminal");
        }

        int selectedProtocol;

        // Protocol 2 wins over protocol 1 when both the caller and the card's protocols allow it.
        // For example, preferred 3 with card protocols 1 selects 1, while preferred 2 with card
        // protocols 1 throws.
        if ((preferredProtocols & 2) != 0 &&
                (transactionState.getCardProtocols() & 2) != 0) {
            selectedProtocol = 2;

        } else if ((preferredProtocols & 1) != 0 &&
                (transactionState.getCardProtocols() & 1) != 0) {
            selectedProtocol = 1;

        } else {
            throw new ProtocolMismatchException("Preferred protocols does not match with the " +
                    "card");
        }

        // Without Set Parameters support, the choice is only recorded locally. With it, the reader
        // must accept the parameters before the state becomes 6.
        if (setParametersSupported) {
            Outcome outcome = Outcome.PENDING;
            // The parameter set from the ATR is reused across retries. Its retry flag is cleared
            // after one failed attempt.
            ProtocolParameters settingsHistory = transactionState.getProtocolParameters();

            // A success ends the loop, and a failure retries once after powering the card again,
            // so at most two Set Parameters attempts are made.
            while (outcome == Outcome.PENDING) {
                if ((selectedProtocol & 2) != 0) {
                    // Set at the start of each pass, before sendProtocolParameters, which builds
                    // its payload from the active protocol.
                    transactionState.setActiveProtocol(2);
                } else {
                    transactionState.setActiveProtocol(1);
                }

                try {
                    // Try sending PPS
                    sendProtocolParameters(timeout);
                    outcome = Outcome.SUCCESS;
                } catch (BluetoothReaderException | TimeoutException e) {
                    // Only reader errors and timeouts count as failure; InterruptedException and
                    // IllegalArgumentException propagate out of selectProtocol.
                    outcome = Outcome.FAILURE;
                }

                if (outcome == Outcome.SUCCESS) {
                    // After the reader accepts, the Di and Fi of the ATR parameter set are copied
                    // into the transaction state.
                    transactionState.setDi(settingsHistory.getDi());
                    transactionState.setFi(settingsHistory.getFi());

                } else {
                    // With the retry flag already 0 there is no fallback left, so the loop ends
                    // with outcome FAILURE.
                    if (settingsHistory.getRetries() == 0) {
                        // The second failure arrives here, because the first failure cleared the
                        // retry count.
                        break;
                    } else {
                        // Clear the retry flag
                        settingsHistory.setRetries(0);

                        // Power the card again and retry
                        try {
                            // A failed re-power also ends the loop as FAILURE.
                            power(1);
                            outcome = Outcome.PENDING;
                        } catch (BluetoothReaderException | TimeoutException e) {
                            outcome = Outcome.FAILURE;
                        }
                    }
                }
            }

            if (outcome == Outcome.SUCCESS) {
                synchronized (settings) {
                    settings.setCardState(6);
                }
            } else {
                // Active protocol 0 is returned to the caller to show that no protocol could be
                // set.
                transactionState.setActiveProtocol(0);
            }

        } else {
            transactionState.setActiveProtocol(selectedProtocol);

            synchronized (settings) {
                settings.setCardState(6);
            }
        }

        return transactionState.getActiveProtocol();
    }

    /**
     *
     * Transmits an application protocol data unit (APDU) command to the card.
     *
     */
    @Override
    final byte[] transmitApdu(byte[] data, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        // With extended support, every APDU goes through the chunked exchange, whatever its
        // length.
        if (extendedApduSupported) {
            return transmitExtendedApdu(data, offset, length, timeout);
        } else {
            DebugLog.log();
            byte[] resp = buildFrame(typeTransmit, data, offset, length);
            resp = sendCommand(resp, typeTransmitResponse, timeout);

            // The payload is the reply minus the 3-byte header and 1-byte checksum; a reply
            // shorter than 4 bytes yields an empty array instead of a negative size.
            int responseLength = resp.length - 4;

            if (responseLength < 0) {
                responseLength = 0;
            }

            byte[] responseApdu = new byte[responseLength];

            if (responseLength > 0) {
                System.arraycopy(resp, 3, responseApdu, 0, responseLength);
            }
            return responseApdu;
        }
    }

    /**
     *
     * Transmits a control command to the reader.
     *
     */
    @Override
    final byte[] control(int controlCode, byte[] data, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        byte[] responseData = null;

        // Only code 0xdac is forwarded. Its data goes in one Control frame, and the reply payload
        // is extracted the same way as in transmitApdu.
        switch (controlCode) {
            case 0xdac: // The only supported control code
                DebugLog.log();
                byte[] resp = buildFrame(typeControl, data, offset, length);
                resp = sendCommand(resp, typeControlResponse, timeout);

                int responseLength = resp.length - 4;

                if (responseLength < 0) {
                    responseLength = 0;
                }

                responseData = new byte[responseLength];

                if (responseLength > 0) {
                    System.arraycopy(resp, 3, responseData, 0, responseLength);
                }
                break;
            default:
                throw new IllegalArgumentException("Invalid control code: " + controlCode);
        }

        return responseData;
    }

    /**
     *
     * Sets the authentication keys.
     *
     */
    @Override
    final void setAuthKey(byte[] value) {
        // null restores the all-0xFF value the field starts with. A non-null key must be exactly
        // 16 bytes and is copied into the existing array, to be used at the next authentication.
        if (value == null) {
            Arrays.fill(key, (byte) 0xff);
        } else if (value.length != 16) {
            throw new IllegalArgumentException("Key length must be 16 bytes");
        } else {
            System.arraycopy(value, 0, key, 0, value.length);
        }
    }

    /**
     *
     * Called when a notification received.
     *
     */
    @Override
    final void onNotify(BluetoothGattCharacteristic characteristic) {
        // Runs for each notification; empty values are ignored, and the characteristic is told
        // apart by object identity against the fields set in initialize.
        byte[] value = characteristic.getValue();
        if (value == null || value.length <= 0) {
            return;
        }

        characteristic.getUuid().toString();
        DebugLog.log();
        DebugLog.dump();

        if (characteristic == batteryLevelCharacteristic) {
            // Battery level
            DebugLog.log();

        } else if (characteristic == responseCharacteristic) {
            // Nothing is queued until appendFrame reports a complete frame; partial frames stay in
            // frameBuffer.
            if (!appendFrame(value)) {
                return;
            }

            byte[] frameData = frameBuffer.toByteArray();
            DebugLog.log();
            DebugLog.dump();

            // Verify the checksum of the frame
            boolean verified = frameData != null && frameData.length >= 4
                    && calculateChecksum(frameData, 0, frameData.length - 1)
                    == frameData[frameData.length - 1];

            // A frame counts only if it holds at least the 4 header and checksum bytes and its
            // last byte equals calculateChecksum over all the bytes before it; otherwise nothing
            // is queued for it.
            if (!verified) {
                DebugLog.log();
                frameData = null;

            } else if (frameData[0] == (byte) 0x22) {
                // Encrypted response is received
                if (authenticated) {
                    // decryptFrame removes the outer header and checksum and returns the inner
                    // frame, whose type sendCommand then matches; a null result means nothing is
                    // queued.
                    frameData = decryptFrame(frameData);
                    DebugLog.log();
                    DebugLog.dump();
                } else {
                    // Without a session key an encrypted reply cannot be read, so it is dropped.
                    DebugLog.log();
                    frameData = null;
                }
            }

            if (frameData != null) {
                putResponse(frameData);
            }

        } else if (characteristic == statusCharacteristic) {
            DebugLog.log();
            DebugLog.dump();

            // Only messages of at least 2 bytes whose first byte is 0x50 are read; the second byte
            // drives the card state.
            if (value.length > 1 && value[0] == 0x50) {
                int oldCardStatus;
                int cardStatus;

                synchronized (settings) {
                    oldCardStatus = settings.getCardState();

                    // Code 2 sets state 1, code 3 raises the state to 2 only from 1 or below, and
                    // code 4 and any other code are only logged.
                    switch (value[1]) {
                        case 0x02:
                            settings.setCardState(1);
                            break;
                        case 0x03:
                            if (settings.getCardState() <= 1) {
                                settings.setCardState(2);
                            }
                            break;
                        case 0x04:
                            DebugLog.log();
                            break;
                        default:
                            DebugLog.log();
                            break;
                    }

                    cardStatus = settings.getCardState();
                }

                // Called outside the lock with the before and after states, also when they are
                // equal; for example, a code 3 while in state 6 reports 6 to 6.
                notifyCardStateChange(oldCardStatus, cardStatus);
            }
        }
    }

    /**
     *
     * Closes an open connection to the reader.
     *
     */
    @Override
    synchronized final void close() {
        getName();
        DebugLog.log();

        // Notifications are switched off only on a live connection. Each one has its own try, so
        // one failure does not stop the others, and super.close still runs after any of these
        // errors.
        if (getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
            DebugLog.log();

            // Disable the notifications
            if (batteryLevelCharacteristic != null) {
                try {
                    // A fixed wait of 5000 is used because close takes no timeout.
                    setNotification(batteryLevelCharacteristic, false, 5000);
                } catch (BluetoothReaderException e) {
                    DebugLog.log();
                } catch (InterruptedException | TimeoutException e) {
                    DebugLog.log();
                }
            }

            DebugLog.log();
            if (responseCharacteristic != null) {
                try {
                    setNotification(responseCharacteristic, false, 5000);
                } catch (BluetoothReaderException e) {
                    DebugLog.log();
                } catch (InterruptedException | TimeoutException e) {
                    DebugLog.log();
                }
            }

            DebugLog.log();
            if (statusCharacteristic != null) {
                try {
                    setNotification(statusCharacteristic, false, 5000);
                } catch (BluetoothReaderException e) {
                    DebugLog.log();
                } catch (InterruptedException | TimeoutException e) {
                    DebugLog.log();
                }
            }
        }

        super.close();
    }

    /**
     *
     * Accumulates the received data and appends them into a frame.
     *
     * @param value
     *          the data received.
     *
     * @return true if the frame is completed and false otherwise.
     *
     */
    private boolean appendFrame(byte[] value) {
        boolean completed = true;

        if (pendingFrames == 0) {
            // The first frame
            if (value.length <= 2) {
                // A first notification too short to hold the length field is ignored.
                completed = false;
                return completed;
            }

            // The header gives the whole frame size: the little-endian length field plus the 3
            // header bytes. Example: field 31 gives 34 bytes, a 14-byte closing notification and 2
            // notifications in all. Field 17 gives 20 bytes, so lastFrameSize becomes 20 and the
            // frame ends in the first notification.
            int totalLen = ((value[2] & 0xff) << 8) + (value[1] & 0xff) + 3;

            lastFrameSize = totalLen % 20;

            if (lastFrameSize == 0) {
                lastFrameSize = 20;
            }

            pendingFrames = totalLen / 20;

            if (lastFrameSize != 20) {
                pendingFrames++;
            }

            DebugLog.log();
            DebugLog.log();

            // Starting a frame discards anything left from an earlier one.
            frameBuffer.reset();

            try {
                frameBuffer.write(value);
            } catch (IOException e) {
                DebugLog.log();
            }

            // pendingFrames still counts this first notification, so a count of 1 means the frame
            // is already complete; otherwise it drops by one for the notification just stored.
            if (pendingFrames == 1) {
                pendingFrames = 0;
            } else {
                if (pendingFrames > 1) {
                    pendingFrames -= 1;
                }
                completed = false;
                return completed;
            }
        } else if (pendingFrames == 1) {
            pendingFrames = 0;

            // The closing notification must have exactly lastFrameSize bytes; otherwise the frame
            // is abandoned, since pendingFrames is already 0.
            if (value.length != lastFrameSize) {
                completed = false;
                return completed;
            }

            try {
                frameBuffer.write(value);
            } catch (IOException e) {
                DebugLog.log();
            }
        } else if (pendingFrames > 1) {
            // Middle notifications must be full 20-byte chunks. A shorter one abandons the frame
            // by setting pendingFrames to 0, and the next notification is taken as a new first
            // one.
            if (value.length == 20) {
                pendingFrames -= 1;

                try {
                    frameBuffer.write(value);
                } catch (IOException e) {
                    DebugLog.log();
                }
            } else {
                pendingFrames = 0;
            }
            completed = false;
            return completed;
        } else {
            completed = false;
        }

        return completed;
    }

    /**
     *
     * Decrypts an encrypted frame.
     *
     * @param encryptedFrame
     *          the encrypted data frame.
     *
     * @return the decrypted data frame, or null if the frame cannot be decrypted.
     *
     */
    private byte[] decryptFrame(byte[] encryptedFrame) {
        // The encrypted part lies between the 3-byte header and the checksum; fewer than 3 bytes
        // cannot hold the inner header.
        int encDataLen = encryptedFrame.length - 3 - 1; // Without the header and the checksum

        if (encDataLen < 3) {
            DebugLog.log();
            return null;
        }

        byte[] decData = new byte[encDataLen];

        try {
            AesCipher.decryptAes(sessionKey, encryptedFrame, 3, encDataLen, decData, 0);
        } catch (GeneralSecurityException e) {
            DebugLog.log();
            return null;
        }

        // The decrypted bytes form a frame whose own length field gives its size. For example, 16
        // decrypted bytes with field 3 give a 6-byte inner frame, so the 10 trailing bytes are
        // dropped; a stated size larger than the data is capped at the data length.
        int decDataLen = ((decData[2] & 0xff) << 8) + (decData[1] & 0xff) + 3;

        if (decDataLen < encDataLen) {
            encDataLen = decDataLen;
        }

        byte[] decryptedFrame = new byte[encDataLen];

        System.arraycopy(decData, 0, decryptedFrame, 0, encDataLen);

        return decryptedFrame;
    }

    /**
     *
     * Performs a Ping operation.
     *
     * @param timeout
     *          the maximum time to wait.
     *
     */
    private void sendPing(long timeout) throws BluetoothReaderException, InterruptedException,
            TimeoutException {
        DebugLog.log();
        // The reply is awaited, but its content is not used.
        byte[] resp = buildFrame(typePing, null , 0, 0);
        resp = sendCommand(resp, typePingResponse, timeout);
    }

    /**
     *
     * Transmits an extended Application Protocol Data Unit (APDU) command to the card.
     *
     * @param data
     *          the APDU command to transmit.
     * @param offset
     *          the offset of the data to copy from.
     * @param length
     *          the number of bytes to transmit.
     * @param timeout
     *          the maximum time to wait.
     *
     * @return the response APDU.
     *
     */
    private byte[] transmitExtendedApdu(byte[] data, int offset, int length, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        // Send the command in parts
        ApduChunk cmdChunk = new ApduChunk();
        // Requests go out in chunks of at most 256 bytes, each tagged with a flag byte. For
        // example, 600 bytes go as 256 with flag 0x01, 256 with 0x03 and 88 with 0x02, while 200
        // bytes go as one chunk with the field's default flag 0.
        int lenToSend = length;

        if (lenToSend > 256) {
            cmdChunk.flag = (byte) 0x01; // First Part
            lenToSend = 256;
        }

        cmdChunk.data = data;
        cmdChunk.offset = offset;
        cmdChunk.length = lenToSend;

        offset += lenToSend;
        length -= lenToSend;

        // Transmit Command
        ApduChunk rspChunk = exchangeChunk(cmdChunk, timeout);

        // Remaining chunks are sent one at a time, each waiting for its reply; only the reply to
        // the final chunk is kept, and it starts the response phase.
        while (length > 0) {
            if (length > 256) {
                lenToSend = 256;
                cmdChunk.flag = (byte) 0x03; // Intermediate Part
            } else {
                lenToSend = length;
                cmdChunk.flag = (byte) 0x02; // Last Part
            }

            cmdChunk.offset = offset;
            cmdChunk.length = lenToSend;

            offset += lenToSend;
            length -= lenToSend;

            // Transmit Command
            rspChunk = exchangeChunk(cmdChunk, timeout);
        }

        // Receive the response in parts
        cmdChunk.data = null;
        // From here on, empty chunks flagged 0x10 are sent to fetch more of the response.
        cmdChunk.offset = 0;
        cmdChunk.length = 0;
        cmdChunk.flag = (byte) 0x10; // Intermediate Response Part

        boolean done = false;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        while (!done) {
            // The data of every reply chunk, including the reply to the last command chunk, is
            // appended in arrival order.
            if (rspChunk.data != null && rspChunk.length > 0) {
                try {
                    baos.write(rspChunk.data);
                } catch (IOException e) {
                    DebugLog.log();
                }
            }

            // Flags 0x00 and 0x02 end collection, as does any unknown flag; flags 0x01, 0x03 and
            // 0x10 lead to another 0x10 request.
            if (rspChunk.flag == 0x00) { // Single Part
                done = true;
                break;
            }

            switch (rspChunk.flag) {
                // Response Chaining
                case 0x00: // Single Part
                    break;
                case 0x01: // First Part
                    break;
                case 0x02: // Last Part
                    done = true;
                    break;
                case 0x03: // Intermediate Part
                    break;
                case 0x10: // Intermediate Response Part
                    break;
                default:
                    done = true;
                    break;
            }

            if (!done) {
                // Transmit Command
                rspChunk = exchangeChunk(cmdChunk, timeout);
            }
        }

        return baos.toByteArray();
    }

    /**
     *
     * Transmits an extended Application Protocol Data Unit (APDU) chunk.
     *
     * @param cmdChunk
     *          the APDU chunk to send.
     * @param timeout
     *          the maximum time to wait.
     *
     * @return the response APDU chunk.
     *
     */
    private ApduChunk exchangeChunk(ApduChunk cmdChunk, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        DebugLog.log();
        // The chunk payload is the flag byte followed by the chunk's slice of data, so 256 data
        // bytes make a 257-byte payload.
        int length = cmdChunk.length + 1;
        byte[] data = new byte[length];
        byte[] resp;
        int respLen;

        data[0] = cmdChunk.flag;

        if (cmdChunk.data != null && cmdChunk.length > 0) {
            System.arraycopy(cmdChunk.data, cmdChunk.offset, data, 1, cmdChunk.length);
        }

        resp = buildFrame(typeExtendedTransmit, data, 0, length);
        resp = sendCommand(resp, typeExtendedTransmitResponse, timeout);

        ApduChunk rspChunk = new ApduChunk();

        // The reply holds the header, the flag at byte 3, the data and the checksum; for example,
        // a 10-byte reply gives flag resp[3] and 5 data bytes from byte 4 to 8. A reply with no
        // payload keeps flag 0, which ends the caller's loop.
        if (resp.length > 4) {
            rspChunk.flag = resp[3];
        }

        rspChunk.length = resp.length - 5;

        if (rspChunk.length < 0) {
            rspChunk.length = 0;
        }

        rspChunk.data = new byte[rspChunk.length];

        if (rspChunk.length > 0) {
            System.arraycopy(resp, 4, rspChunk.data, 0, rspChunk.length);
        }

        return rspChunk;
    }

    /**
     *
     * Sends a Set Protocol Parameters operation.
     *
     * @param timeout
     *          the maximum time to wait.
     *
     */
    private void sendProtocolParameters(long timeout) throws BluetoothReaderException, InterruptedException,
            TimeoutException {
        DebugLog.log();

        byte[] data;

        // Fi and Di come from the parameter set in transactionState, and the active protocol
        // chooses the payload layout.
        ProtocolParameters settingsHistory = transactionState.getProtocolParameters();

        int selectedProtocol = transactionState.getActiveProtocol();

        switch (selectedProtocol) {
            case 1:
                // Protocol 1 payload: command 0x00, Fi in the high nibble and Di in the low one,
                // 0x02 for inverse convention, guard time, the T0 waiting integer and a trailing
                // zero. For example, Fi 1 and Di 3 give 0x13.
                data = new byte[6];
                data[0] = 0x00; // Cmd
                data[1] = (byte) ((settingsHistory.getFi() << 4) | settingsHistory.getDi());
                data[2] = (byte) ((transactionState.isInverseConvention() ? 0x02 : 0x00) | (0x00));
                data[3] = (byte) transactionState.getGuardTime();
                data[4] = (byte) transactionState.getT0Parameters().getWaitingInteger();
                data[5] = 0x00;
                break;
            case 2:
                CardParameters cardParams;
                cardParams = transactionState.getT1Parameters();

                int ifsc = cardParams.getIfsc();

                // Protocol 2 payload: command 0x01, the same Fi/Di byte, 0x10 plus 0x02 for
                // inverse convention plus the checksum type, guard time, BWI in the high nibble
                // with CWI in the low one, zero, IFSC and zero.
                data = new byte[8];
                data[0] = 0x01; // Cmd
                data[1] = (byte) ((settingsHistory.getFi() << 4) | settingsHistory.getDi());
                data[2] = (byte) ((transactionState.isInverseConvention() ? 0x12 : 0x10) | (cardParams.getChecksumType()));
                data[3] = (byte) transactionState.getGuardTime();
                data[4] = (byte) ((cardParams.getBwi() << 4) | (cardParams.getCwi()));
                data[5] = 0x00;
                data[6] = (byte) ((ifsc == 0 || ifsc == 255) ? 32 : ifsc); // Default IFSC is 32
                data[7] = 0x00;
                break;
            default:
                throw new IllegalArgumentException("Invalid selected protocol");
        }

        byte[] resp = buildFrame(typeSetParameters, data, 0, data.length);
        // The matching reply means success; a reader error arrives as ReaderErrorException from
        // sendCommand.
        resp = sendCommand(resp, typeSetParametersResponse, timeout);
    }

    /**
     *
     * Sends a command and waits for a response.
     *
     * @param req
     *          the command to send.
     * @param respType
     *          the response type.
     * @param timeout
     *          the maximum time to wait for a response.
     *
     */
    private byte[] sendCommand(byte[] req, byte respType, long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        // Both checks run before anything is written, so a call made before initialize has
        // connected fails with these exceptions.
        if (getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            throw new NotConnectedException("Device not connected");
        } else if (writeCharacteristic == null || responseCharacteristic == null) {
            throw new CharacteristicNotFoundException("Characteristic not found");
        }

        byte[] encryptedCmd;

        // If the terminal is authenticated, send the encrypted command
        if (authenticated) {
            // The whole plain frame, checksum included, is encrypted with the session key and
            // becomes the payload of an outer Authenticate frame with its own checksum. If
            // encryption fails, an outer frame with no payload is sent.
            encryptedCmd = req;

            try {
                encryptedCmd = AesCipher.encryptAes(sessionKey, encryptedCmd);
            } catch (GeneralSecurityException e) {
                DebugLog.log();
                encryptedCmd = null;
            }

            req = buildFrame(typeAuthenticate, encryptedCmd, 0, (encryptedCmd == null ? 0 : encryptedCmd.length));
        }

        clearResponse();
        // The write always uses a fixed wait of 5000, whatever timeout is.
        writeValue(writeCharacteristic, req, 5000);

        byte[] resp = null;
        int ntries = 10;
        boolean done = false;
        long optionalTimeout = timeout;

        // Loops until a reply of the wanted type arrives. A null read waits again with the base
        // timeout and does not count against the retry limit.
        while (!done) {
            resp = readResponse(optionalTimeout);

            if (resp != null) {
                byte respTypeMasked = (byte) (resp[0] & 0x7f);

                if (respTypeMasked == respType) {
                    boolean isErrorFrame = false;

                    // A matching type with the top bit set is an error frame; its code is the
                    // first payload byte, or -1 when the frame has no payload.
                    if ((resp[0] & 0x80) != 0) {
                        isErrorFrame = true;
                    }

                    if (isErrorFrame) {
                        int errorCode = -1;

                        if (resp.length > 3) {
                            errorCode = resp[3] & 0xff;
                        }

                        throw new ReaderErrorException(errorCode);
                    }

                    done = true;
                } else if (respTypeMasked == typeWaitTimeExtension && resp.length > 4) {
                    // A Wait Time Extension multiplies the next wait by its byte 4; for example, 3
                    // with timeout 2000 waits 6000, and 0 keeps timeout. It does not count against
                    // the retry limit.
                    long nTimes = resp[4] & 0xff;

                    if (nTimes > 0) {
                        optionalTimeout = nTimes * timeout;
                    } else {
                        optionalTimeout = timeout;
                    }

                    DebugLog.log();
                } else {
                    // Give up after 10 unexpected messages
                    if (--ntries > 0) {
                        // Each other message type uses one of 10 tries, so the tenth unexpected
                        // message throws UnexpectedMessageException.
                        optionalTimeout = timeout;
                    } else {
                        throw new UnexpectedMessageException("Unexpected message type: " +
                                respTypeMasked + " (" + respType + ")");
                    }
                }
            } else {
                optionalTimeout = timeout;
            }
        }

        return resp;
    }

    /**
     *
     * Creates the data frame.
     *
     * @param type
     *          the frame type.
     * @param data
     *          the frame data.
     * @param offset
     *          the offset of the data to copy from.
     * @param length
     *          the length of the data.
     *
     * @return the whole stream of data frame.
     *
     */
    private static byte[] buildFrame(byte type, byte[] data, int offset, int length) {
        // The frame holds the type, the length low byte, the length high byte, the payload and the
        // checksum. The length field counts the payload plus the checksum; for example, 5 payload
        // bytes make a 9-byte frame with field 6, and a frame with no data is 4 bytes with field
        // 1.
        int totalLen = 4;

        if (data != null && length > 0) {
            totalLen += length;
        }

        byte[] frame = new byte[totalLen];
        frame[0] = type;
        frame[1] = (byte) (totalLen - 3);
        frame[2] = (byte) ((totalLen - 3) >> 8);

        if (data != null && data.length > 0) {
            System.arraycopy(data, offset, frame, 3, length);
        }

        // The checksum covers every byte before it, header included; onNotify checks incoming
        // frames the same way.
        frame[frame.length - 1] = calculateChecksum(frame, 0, frame.length - 1);

        DebugLog.log();
        DebugLog.dump();

        return frame;
    }

    /**
     *
     * Parses the version string.
     *
     * @param version
     *          the version string.
     *
     */
    private void parseVersion(String version) {
        DebugLog.log();

        String versionParts[] = {
                "",
                ""
        };
        int minor;
        int sepCount = 0;

        // Digits before the first dot form the major version and digits between the first and
        // second dot form the minor version; other characters are ignored and scanning stops at
        // the second dot. For example, "V2.15-b" gives 2 and 15, and "1.05.7" gives 1 and 5.
        for (int i = 0; i < version.length(); i++) {
            char chr = version.charAt(i);

            if (sepCount < 2) {
                if (chr == '.') {
                    sepCount++;
                } else if (chr >= '0' && chr <= '9') {
                    versionParts[sepCount] += chr;
                }
            } else {
                break;
            }
        }

        // An empty part counts as 0, so text without digits is version 0.0; a digit run too long
        // for an int makes Integer.parseInt throw NumberFormatException.
        int majorVer = versionParts[0].isEmpty() ? 0 : Integer.parseInt(versionParts[0]);
        minor = versionParts[1].isEmpty() ? 0 : Integer.parseInt(versionParts[1]);

        DebugLog.log();
        DebugLog.log();

        setParametersSupported = false;
        extendedApduSupported = false;

        // Major 0 gives neither flag. Major 1 gives Set Parameters from minor 12 and both from
        // minor 20. Major 2 gives Set Parameters from minor 2 and both from minor 10. Major 3
        // gives extended APDU only for minor 2 to 9 and both from minor 10. Major 6 gives Set
        // Parameters at minor 0 and both above it. Any other major, such as 4 or 5, gives both.
        switch (majorVer) {
            case 0:
                // Not supported
                setParametersSupported = false;
                extendedApduSupported = false;

                break;
            case 1:
                if (minor < 20) {
                    if (minor >= 12) {
                        setParametersSupported = true;
                    }
                } else {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                }

                break;
            case 2:
                if (minor < 10) {
                    if (minor >= 2) {
                        setParametersSupported = true;
                    }
                } else {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                }

                break;
            case 3:
                if (minor < 10) {
                    if (minor >= 2) {
                        extendedApduSupported = true;
                    }
                } else {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                }

                break;
            case 6:
                if (minor <= 0) {
                    if (minor >= 0) {
                        setParametersSupported = true;
                    }
                } else {
                    setParametersSupported = true;
                    extendedApduSupported = true;
                }

                break;
            default:
                setParametersSupported = true;
                extendedApduSupported = true;

                break;
        }

        DebugLog.log();
        DebugLog.log();
    }

    /**
     *
     * Gets the terminal features supported by the reader.
     *
     * @return The terminal features supported by the reader.
     */
    @Override
    final int getFeatures() {
        // No terminal features are reported.
        return 0;
    }

    /**
     *
     * The outcome of setting the protocol parameters.
     *
     */
    enum Outcome {
        /**
         * PENDING keeps the selectProtocol loop running; SUCCESS and FAILURE end it.
         */
        SUCCESS, FAILURE, PENDING 
    }

    /**
     *
     * The extended APDU chunks.
     *
     */
    final class ApduChunk {
        /**
         * A chunk to send slices length bytes of data from offset, while a received chunk holds
         * only its own bytes with offset 0; flag marks the chunk's place in the chain.
         */
        private byte[] data;
        private int offset;
        private int length;
        private byte flag;
    }
}
