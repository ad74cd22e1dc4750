/*
 * Presents a card slot on top of a shared BluetoothCardDevice and always addresses slot 1. Every
 * reader operation is forwarded to the delegate while holding the delegate's monitor, so commands
 * from wrappers that lock the same delegate do not interleave. Slot and transaction data
 * (slotInfo, transactionState) live in this wrapper. getAtr resets the transaction, calls
 * activateFlow and/or requestAts, and applies the answer. selectProtocol then chooses a protocol
 * and pushes it with setProtocol, and transceive sends APDUs through transmitWithPrefix.
 */
package com.obvario.smartcardio;

import java.util.concurrent.TimeoutException;

final class IccDevice extends BluetoothCardDevice {
    private final BluetoothCardDevice delegate;

    /**
     * Int outcomes for the selectProtocol loop; only the three public values are compared there.
     */
    static final class RetryState {
        public static final int SUCCESS = 0x00000001;
        public static final int FAILURE = 0x00000002;
        public static final int RETRY = 0x00000003;
        private static final int[] VALUES = { 0x00000001, 0x00000002, 0x00000003 };

        protected RetryState() {
        }
    }

    /**
     * Builds a second object for the same device to carry slot data; connect, disconnect,
     * getState, control and transceive all go to the delegate.
     */
    IccDevice(BluetoothCardDevice d) {
        super(d.getManager(), d.getDevice());
        delegate = d;
        slotInfo.setSupportedProtocols(3);
        slotInfo.setState(2);
        slotInfo.setDefaultClock(4800);
        slotInfo.setDataRate(12903);
        slotInfo.setMaxDataRate(600000);
    }

    @Override
    public final String getName() {
        return super.getName() + " ICC";
    }

    @Override
    final void connect(long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        synchronized (delegate) {
            delegate.connect(timeout);
        }
    }

    /**
     * Type 0 only calls activateFlow and returns null. Type 1 calls activateFlow, waits 10 ms and
     * falls into type 2, which reads the answer with requestAts, stores it in transactionState and
     * applies it. Other types return null.
     */
    @Override
    final byte[] getAtr(int type, long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        transactionState.reset();

        switch (type) {
        case 0:
            synchronized (delegate) {
                delegate.activateFlow((byte) 1, timeout);
            }
            return null;
        case 1:
            synchronized (delegate) {
                delegate.activateFlow((byte) 1, timeout);
            }
            Thread.sleep(10);

            // Fall through
        case 2:
            byte[] atr;
            synchronized (delegate) {
                atr = delegate.requestAts((byte) 1, timeout);
            }
            // A clone is stored, so the caller may change the returned array without touching the
            // stored one.
            transactionState.setAtr(atr.clone());
            transactionState.applyAtr();

            // This class sets slot state 6 only in selectProtocol, so after a successful selection
            // the protocol is sent again each time the answer is read.
            if (slotInfo.getState() == 6) {
                // Apply the selected protocol again
                synchronized (delegate) {
                    delegate.setProtocol((byte) 1, transactionState, timeout);
                }
                return atr;
            } else {
                return atr;
            }
        default:
            return null;
        }
    }

    /**
     * After checking the terminal's protocols, picks protocol 2 (T=1) over protocol 1 (T=0) when
     * both the caller and the card allow it; for example, preferred 3 with card protocols 1
     * selects 1. The loop tries setProtocol at most twice. After a failure, if getRetries() is
     * nonzero it is set to zero, the delegate is reconnected and the loop runs again; a second
     * failure ends it.
     */
    @Override
    final int selectProtocol(int preferredProtocols, long timeout)
            throws BluetoothReaderException, InterruptedException, TimeoutException {
        int selectedProtocol;
        ProtocolParameters parameters;

        if ((slotInfo.getProtocols() & preferredProtocols) == 0) {
            throw new ProtocolMismatchException(
                    "Preferred protocols does not match with the terminal");
        }

        if (((preferredProtocols & 0x00000002) != 0) &&
                ((transactionState.getCardProtocols() & 0x00000002) != 0)) {
            selectedProtocol = 2;
        } else if (((preferredProtocols & 0x00000001) != 0) &&
                ((transactionState.getCardProtocols() & 0x00000001) != 0)) {
            selectedProtocol = 1;
        } else {
            throw new ProtocolMismatchException(
                    "Preferred protocols does not match with the card");
        }

        int state = RetryState.RETRY;
        parameters = transactionState.getParameters();

        while (state == RetryState.RETRY) {
            if ((selectedProtocol & 0x00000002) != 0) {
                // T=1
                transactionState.setProtocol(2);
            } else {
                // T=0
                transactionState.setProtocol(1);
            }

            // Set protocol
            try {
                synchronized (delegate) {
                    delegate.setProtocol((byte) 1, transactionState, timeout);
                }

                state = RetryState.SUCCESS;
            } catch (BluetoothReaderException e) {
                state = RetryState.FAILURE;
            } catch (TimeoutException e) {
                state = RetryState.FAILURE;
            }

            if (state != RetryState.SUCCESS) {
                // connect(1) goes to the delegate, which only reconnects when its state is 0.
                if (parameters.getRetries() == 0) {
                    break;
                } else {
                    parameters.setRetries(0);

                    try {
                        connect(1);

                        state = RetryState.RETRY;
                    } catch (BluetoothReaderException e) {
                        state = RetryState.FAILURE;
                    } catch (TimeoutException e) {
                        state = RetryState.FAILURE;
                    }
                }
            } else {
                // Set the parameters
                transactionState.setDi(parameters.getDi());
                transactionState.setFi(parameters.getFi());
                break;
            }
        }

        // Success sets slot state 6, which getAtr checks; failure sets the protocol to 0, and that
        // value is what gets returned.
        if (state == RetryState.SUCCESS) {
            // Change the state to specific when protocol is set successfully
            slotInfo.setState(6);
        } else {
            // Set the protocol as unknown when protocol is not set successfully
            transactionState.setProtocol(0);
        }

        return transactionState.getSelectedProtocol();
    }

    @Override
    final byte[] transceive(byte[] commandApdu, int offset, int length,
            long timeout) throws BluetoothReaderException, InterruptedException,
            TimeoutException {
        // APDUs go through transmitWithPrefix for slot 1, which does the status check and
        // trimming.
        synchronized (delegate) {
            return delegate.transmitWithPrefix((byte) 1,
                    commandApdu, offset, length, timeout);
        }
    }

    @Override
    final byte[] control(int controlCode, byte[] contents, int offset,
            int length, long timeout) throws BluetoothReaderException,
            InterruptedException, TimeoutException {
        synchronized (delegate) {
            return delegate.control(controlCode, contents, offset, length,
                    timeout);
        }
    }

    @Override
    final void disconnect() {
        synchronized (delegate) {
            delegate.disconnect();
        }
    }

    @Override
    final int getState() {
        return delegate.getState();
    }
}
