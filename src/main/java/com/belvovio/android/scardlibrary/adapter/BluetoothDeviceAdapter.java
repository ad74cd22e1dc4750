/*
 * Base adapter for Bluetooth readers that turns asynchronous replies into blocking waits. Each
 * setter (setConnectionStatus, setAuthenticated, setAtr, setApduResponse) stores a value and then
 * signals its own AutoResetEvent, and notifyEscape signals one as well. The matching waitFor
 * method blocks on that event for up to MAX_TIMEOUT_MS, then checks both the elapsed time and the
 * stored value. A caller therefore sends a request, calls the matching wait, and then reads the
 * state through getAtr, getApduResponse or isConnected. Subclasses supply connect, disconnect,
 * transmit, getStatus and activate.
 */
package com.belvovio.android.scardlibrary.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.belvovio.ble.Logger;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.exception.BatteryLevelException;
import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;
import com.belvovio.android.scardlibrary.manager.BluetoothDeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardGetAttribParams;
import com.belvovio.android.scardlibrary.parameters.SCardReconnectParams;
import com.belvovio.android.scardlibrary.AutoResetEvent;

import java.util.ArrayList;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BluetoothDeviceAdapter extends DeviceAdapter {
	private final static String TAG = BluetoothDeviceAdapter.class
			.getSimpleName();

    /**
     * Divides a System.nanoTime difference to get milliseconds; for example, 2,500,000,000 ns /
     * 1,000,000 = 2500 ms.
     */
    private static final int NANO_TO_MS_CONVERSION_FACTOR = 1000000;
    /**
     * Each waitFor method passes this to its event wait and compares its elapsed time against it.
     */
    public static final int MAX_TIMEOUT_MS = 10000;
    /**
     * There is one event per kind of reply; each is signaled by one setter or notify method and
     * waited on by the matching waitFor method.
     */
    private final AutoResetEvent connectionSync = new AutoResetEvent(false);
    private final AutoResetEvent disconnectionSync = new AutoResetEvent(false);
    private final AutoResetEvent authenticationSync = new AutoResetEvent(false);
    private final AutoResetEvent escapeSync = new AutoResetEvent(false);
    private Boolean mAuthenticated;
    private Integer mReaderStatus;
    private AtomicBoolean mConnected;
    /**
     * Holds the last ATR as boxed bytes. It is cleared and refilled in place, so a list already
     * returned by getAtr sees later updates.
     */
    private final ArrayList<Byte> mAtrBuffer = new ArrayList<>();
    private final AutoResetEvent atrSync = new AutoResetEvent(false);
	/**
	 * Protected so subclasses can read the response; it follows the same in-place refill rule as
	 * the ATR buffer.
	 */
	protected final ArrayList<Byte> mApduResponseBuffer = new ArrayList<>();
    private final AutoResetEvent apduResponseBufferSync = new AutoResetEvent(false);
    protected BluetoothDevice mDevice;

    protected BluetoothDeviceAdapter(Context context, String readerName)
            throws DeviceNotFoundException {
        super(context, readerName);
        // The device is resolved by reader name here, and a failed lookup leaves the constructor
        // as DeviceNotFoundException.
        this.mDevice = BluetoothDeviceManager.getInstance().getDevice(context, readerName);
        this.mAuthenticated = false;
        this.mConnected = new AtomicBoolean();
        this.mConnected.set(false);
        this.mReaderStatus = 0;
    }

    /**
     * The result is stored before the event is signaled, so waitForAuthentication reads the new
     * value once it wakes.
     */
    void setAuthenticated(boolean authenticated) {
        this.mAuthenticated = authenticated;
        this.notifyAuthentication();
    }

    /**
     * The flag is set before the signal, so a woken waiter sees the new value; true signals the
     * connection event and false signals the disconnection event.
     */
    protected void setConnectionStatus(boolean connected) {
        this.mConnected.set(connected);
        if (connected) {
            this.notifyConnection();
        } else {
            this.notifyDisconnection();
        }
    }

    protected boolean isConnected() {
        return this.mConnected.get();
    }

    void setReaderStatus(Integer status) {
        this.mReaderStatus = status;
    }

    protected Integer getReaderStatus() {
        return this.mReaderStatus;
    }

    ArrayList<Byte> getAtr() {
        return this.mAtrBuffer;
    }

    /**
     * A null array is ignored and signals nothing, so waitForAtr runs until its timeout. An empty
     * array clears the buffer and signals, but waitForAtr still returns false because the size is
     * zero.
     */
    protected void setAtr(byte[] encodedBytes) {
        if (null != encodedBytes) {
            this.mAtrBuffer.clear();

            for(byte b:encodedBytes) {
                this.mAtrBuffer.add(b);
            }

            this.atrSync.set();
        }
    }

    ArrayList<Byte> getApduResponse() {
        return this.mApduResponseBuffer;
    }

    /**
     * Uses the same rule as setAtr: null is ignored without a signal, and an empty array signals
     * but fails the size check in waitForApduResponse.
     */
    void setApduResponse(byte[] encodedBytes) {
        if (null != encodedBytes) {
            this.mApduResponseBuffer.clear();

            for (byte b : encodedBytes) {
                this.mApduResponseBuffer.add(b);
            }

            this.apduResponseBufferSync.set();
        }
    }

    public void notifyConnection() {
        this.connectionSync.set();
    }

    private void notifyAuthentication() {
        this.authenticationSync.set();
    }

    private void notifyDisconnection() {
        this.disconnectionSync.set();
    }

    public void notifyEscape() {
        this.escapeSync.set();
    }

    /**
     * An exception from the wait is logged, not rethrown, so the result depends only on elapsed
     * time and mAuthenticated. For example, a signal after 300 ms with mAuthenticated true returns
     * true, while reaching 10000 ms returns false whatever the flag holds.
     */
    boolean waitForAuthentication() {
        long startTime = System.nanoTime();
        try {
            this.authenticationSync.waitOne(MAX_TIMEOUT_MS);
        } catch (InterruptedException | TimeoutException e) {
            Logger.error(e);
        }
        long elapsedTime = (System.nanoTime() - startTime)
                / NANO_TO_MS_CONVERSION_FACTOR;
        Logger.info(TAG, "WAITFORAUTHENTICATION ELAPSED TIME: " + elapsedTime);
        return !(elapsedTime >= MAX_TIMEOUT_MS) && mAuthenticated;
    }

    /**
     * Success depends on elapsed time alone, because no escape reply value is stored in this
     * class.
     */
    boolean waitForEscapeCommand() {
        long startTime = System.nanoTime();
        try {
            this.escapeSync.waitOne(MAX_TIMEOUT_MS);
        } catch (InterruptedException | TimeoutException e) {
            Logger.error(e);
        }
        long elapsedTime = (System.nanoTime() - startTime)
                / NANO_TO_MS_CONVERSION_FACTOR;
        Logger.info(TAG, "WAITFORAUTHENTICATION ELAPSED TIME: " + elapsedTime);
        return !(elapsedTime >= MAX_TIMEOUT_MS);
    }

    /**
     * Returns true only when the wait ended before the limit and the buffer holds at least one
     * byte.
     */
    boolean waitForAtr() {
        long startTime = System.nanoTime();
        try {
            this.atrSync.waitOne(MAX_TIMEOUT_MS);
        } catch (InterruptedException | TimeoutException e) {
            Logger.error(e);
        }
        long elapsedTime = (System.nanoTime() - startTime)
                / NANO_TO_MS_CONVERSION_FACTOR;
        Logger.info(TAG, "WAITFORATR ELAPSED TIME: " + elapsedTime);
        return !(elapsedTime >= MAX_TIMEOUT_MS) && this.mAtrBuffer.size() > 0;
    }

    /**
     * Uses the same two checks as waitForAtr, applied to the APDU response buffer.
     */
    boolean waitForApduResponse() {
        long startTime = System.nanoTime();
        try {
            this.apduResponseBufferSync.waitOne(MAX_TIMEOUT_MS);
        } catch (InterruptedException | TimeoutException e) {
            Logger.error(e);
        }
        long elapsedTime = (System.nanoTime() - startTime)
                / NANO_TO_MS_CONVERSION_FACTOR;
        Logger.info(TAG, "WAITFORAPDURESPONSE ELAPSED TIME: " + elapsedTime);
        return !(elapsedTime >= MAX_TIMEOUT_MS) && this.mApduResponseBuffer.size() > 0;
    }

    protected boolean waitForConnection() {
        long startTime = System.nanoTime();
        try {
            // When the flag is already set, both waits are skipped and the method returns true
            // almost at once.
            if(this.mConnected.get()){
                Logger.info(TAG, "waitForConnection(): already connected");
            }else {
                this.connectionSync.waitOne(MAX_TIMEOUT_MS);
                // A signal left from an earlier connection can end the wait while the flag is still
                // false, so wait again for the rest of the timeout.
                long remaining = MAX_TIMEOUT_MS - (System.nanoTime() - startTime)
                        / NANO_TO_MS_CONVERSION_FACTOR;
                // For example, a stale signal that ends the first wait after 3000 ms with the flag
                // false leaves remaining = 10000 - 3000 = 7000 ms for the second wait.
                if (!this.mConnected.get() && remaining > 0)
                    this.connectionSync.waitOne(remaining);
            }
        } catch (InterruptedException | TimeoutException e) {
            Logger.error(e);
        }

        long elapsedTime = (System.nanoTime() - startTime)
                / NANO_TO_MS_CONVERSION_FACTOR;
        Logger.info(TAG, "WAITFORCONNECTION ELAPSED TIME: " + elapsedTime);
        return !(elapsedTime >= MAX_TIMEOUT_MS) && this.mConnected.get();
    }

    /**
     * Returns true whenever the elapsed time does not exceed the limit; mConnected is not
     * consulted.
     */
    protected boolean waitForDisconnection() {
        long startTime = System.nanoTime();
        try {
            this.disconnectionSync.waitOne(MAX_TIMEOUT_MS);
        } catch (InterruptedException | TimeoutException e) {
            Logger.error(e);
        }

        long elapsedTime = (System.nanoTime() - startTime)
                / NANO_TO_MS_CONVERSION_FACTOR;
        Logger.info(TAG, "WAITFORDISCONNECTION ELAPSED TIME: " + elapsedTime);
        return !(elapsedTime > MAX_TIMEOUT_MS);
    }

    @Override
    public long getAtr(SCardGetAttribParams scGetAttribParams) {
        scGetAttribParams.setAttrValue(this.getAtr());
        return Winscard.SCARD_S_SUCCESS;
    }

    /** Disconnects, leaving the card, and connects again with the same share mode and protocols. */
    @Override
    public long reconnect(SCardReconnectParams params) {
        // The disconnect status is not checked. Only the connect status is returned, and the
        // active protocol is copied back only when connect succeeds.
        disconnect(new SCardDisconnectParams(params.gethCard(), 0L));
        SCardConnectParams c = new SCardConnectParams(null, getReaderName(), params.getDwShareMode(), params.getDwPreferredProtocols());
        long status = connect(c);
        if (status == Winscard.SCARD_S_SUCCESS) params.setPdwActiveProtocol(c.getPdwActiveProtocol());
        return status;
    }

    /**
     * Returns success without doing anything here, and subclasses may override it.
     */
    public long createBond() {
        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Returns -1 here, and this body never throws the declared BatteryLevelException.
     */
    public int getBatteryLevel() throws BatteryLevelException {
	    return -1;
    }
}
