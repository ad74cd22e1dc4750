/*
 * Adapts a Bluetooth LE smart-card reader to the library's PC/SC-style calls (connect, transmit,
 * status, disconnect) and returns Winscard status codes. Construction blocks until a scan started
 * on the main looper either reports the named reader, which sets a shared flag and wakes the
 * waiting thread, or a 20-second timeout ends the scan. If the reader was not discovered, the
 * constructor throws DeviceNotFoundException. Connect and createBond each request a connection,
 * wait on the base class, then authenticate with a key derived from the configured master key.
 * Connect also powers the card on and stores its ATR, and scan and connect results arrive through
 * the two reader callback interfaces this class implements.
 */
package com.belvovio.android.scardlibrary.adapters.longmaiadapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belvovio.ble.Logger;
import com.belvovio.android.scardlibrary.Configuration;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.adapter.BluetoothDeviceAdapter;
import com.belvovio.android.scardlibrary.exception.BatteryLevelException;
import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;
import com.belvovio.android.scardlibrary.manager.BluetoothDeviceManager;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardGetAttribParams;
import com.belvovio.android.scardlibrary.parameters.SCardReconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;
import com.dranotor.ReaderAdapter;
import com.dranotor.ReaderConnectCallback;
import com.dranotor.ReaderException;
import com.dranotor.ReaderParameter;
import com.dranotor.ReaderScanCallback;
import com.dranotor.reader2.util.LogUtil;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class BleReaderDeviceAdapter extends BluetoothDeviceAdapter implements ReaderScanCallback, ReaderConnectCallback {

    private static final String TAG = BleReaderDeviceAdapter.class.getName();
    /**
     * Number of connection attempts used by connect(params) and createBond; an attempt is repeated
     * only when the reader does not report itself connected after the wait.
     */
    private static final int NRETRY = 3;
    /**
     * Monitor shared by the constructor's waiting thread and the scan callbacks; its flag records
     * whether the named reader was found.
     */
    private final SyncObject scanSync;
    /**
     * Created only inside the posted initialisation task, so it stays null when the adapter is
     * built with a null reader name.
     */
    private ReaderAdapter reader;
    /**
     * Handler and task for the scan timeout; didDeviceDiscovered cancels the task and clears both
     * fields so the timeout does not later end the scan or notify a second time.
     */
    private Handler mStopScanHandler;
    private Runnable mStopScanRunnable;

    public BleReaderDeviceAdapter(Context context, String readerName) throws DeviceNotFoundException {
        super(context, readerName);

        scanSync = new SyncObject();

        LogUtil.setDebug(true);

        // With a null name no scan is started, the constructor returns at once and reader is never
        // created.
        if (readerName != null) {
            // Scan setup runs on the main looper 20 ms later, while the constructing thread blocks
            // below until a discovery, the timeout or a setup failure notifies scanSync.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        Logger.debug(TAG, "Inizializzazione BluetoothReader");
                        reader = new ReaderAdapter(context);
                        // The flag is cleared before the scan starts, so only a discovery from
                        // this scan can make the constructor succeed.
                        scanSync.deviceDiscovered.set(false);
                        reader.mReaderListReaderBegin(BleReaderDeviceAdapter.this);

                        // stop scanning if the reader has not been discovered in time
                        mStopScanHandler = new Handler(Looper.getMainLooper());
                        // Timeout path: ends the scan and wakes the constructor without setting
                        // the flag, which makes the constructor throw DeviceNotFoundException.
                        mStopScanRunnable = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reader.mReaderListReaderEnd();
                                } catch (ReaderException e) {
                                    Logger.debug(TAG, e.getMessage());
                                } finally {
                                    synchronized (scanSync) {
                                        scanSync.notify();
                                    }
                                }
                            }
                        };

                        mStopScanHandler.postDelayed(mStopScanRunnable, 20000);
                    } catch (ReaderException e) {
                        // If the reader cannot be created or the scan cannot start, the waiter is
                        // woken at once so it fails instead of blocking.
                        Logger.debug(TAG, e.getMessage());
                        synchronized (scanSync) {
                            scanSync.notify();
                        }
                    }
                }
            }, 20);

            try {
                Logger.debug(TAG, "Attendo fine inizializzazione");
                // The check is made under the monitor, so a discovery that lands before the wait
                // is seen by the check and one that lands after it notifies the wait.
                synchronized (scanSync) {
                    if (!scanSync.deviceDiscovered.get()) {
                        scanSync.wait();
                    }
                }
                Logger.debug(TAG, "Inizializzazione BluetoothReader terminata");
            } catch (InterruptedException e) {
                Logger.debug(TAG, e.getMessage());
            }

            // The outcome depends on the flag alone, so an interrupted wait still throws unless
            // the reader was already found.
            if (!scanSync.deviceDiscovered.get()) {
                Logger.debug(TAG, "Dispositivo non trovato");
                throw new DeviceNotFoundException();
            } else {
                Logger.debug(TAG, "Dispositivo trovato");
            }
        }
    }

    @Override
    public void activate() {
        // Registers two device name prefixes that share the same key string and display label, and
        // both map to this adapter class.
        Configuration.addDevices(
                new Configuration.DeviceInfo(
                        "BLEREADER-",
                        "1 1 4 7 0 3 7 9 5 5 6 6 f 3 3 8",
                        "Digital DNA Key - ",
                        BleReaderDeviceAdapter.class),
                new Configuration.DeviceInfo(
                        "DIGITALDNA-",
                        "1 1 4 7 0 3 7 9 5 5 6 6 f 3 3 8",
                        "Digital DNA Key - ",
                        BleReaderDeviceAdapter.class)
        );
    }

    /**
     * Lock object plus discovery flag; the flag is atomic because it is written on the main thread
     * and read by the constructing thread.
     */
    private static class SyncObject {
        AtomicBoolean deviceDiscovered;

        SyncObject() {
            deviceDiscovered = new AtomicBoolean(false);
        }
    }

    @Override
    public long connect(SCardConnectParams params) {
        return connect(params, NRETRY);
    }

    public long connect(SCardConnectParams params, int retry) {
        Logger.debug(TAG, "connect");
        // Starts as internal error, so a disabled BLE radio or attempts that never reach a
        // connected state both return SCARD_F_INTERNAL_ERROR.
        long status = Winscard.SCARD_F_INTERNAL_ERROR;

        if (!BluetoothDeviceManager.getInstance().isBleEnabled(getContext())) {
            return status;
        }

        for (int i = 0; i < retry; i++) {
            try {
                Logger.debug(TAG, "Prima di connect");
                // A failed connect request is only logged; the attempt still waits and checks
                // isConnected, whose state didDeviceConnected sets when the reader reports result
                // 0.
                reader.mReaderConnect(params.getSzReader(), BleReaderDeviceAdapter.this);
            } catch (ReaderException e) {
                Logger.debug(TAG, "Eccezione in fase di connessione");
                Logger.debug(TAG, e.getMessage());
            }
            waitForConnection();
            Logger.debug(TAG, "Dopo di waitForConnection");
            try {
                // Short pause after the wait before the connection state is read.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Logger.error(e);
            }
            // Once connected, the loop ends after this single authentication and power-on,
            // whatever their result; only attempts that never connected are retried.
            if (isConnected()) {
                try {
                    // The key is the configured master key string for this reader name with spaces
                    // removed, taken as the string's bytes in the platform default charset.
                    byte[] deviceKey = Configuration.getMasterKey(getReaderName()).replace(" ", "").getBytes();
                    Logger.debug(TAG, "Prima di autenticazione");
                    // A zero return means success for both authentication and power-on; any other
                    // value yields SCARD_E_INVALID_PARAMETER.
                    if (reader.mReaderAutoDeviceAuth(deviceKey) == 0) {
                        Logger.debug(TAG, "deviceAuth OK");
                        byte[] atr = new byte[128];
                        int[] size = new int[1];
                        Logger.debug(TAG, "Prima di powerOn");
                        if (reader.mReaderPowerON(atr, size) == 0) {
                            Logger.debug(TAG, "powerON OK");
                            // Only the first size[0] bytes of the 128-byte buffer form the ATR;
                            // for example size 19 keeps atr[0] through atr[18].
                            byte[] newAtr = Arrays.copyOf(atr, size[0]);
                            setAtr(newAtr);
                            status = Winscard.SCARD_S_SUCCESS;
                        } else {
                            Logger.debug(TAG, "Errore in fase di powerOn");
                            status = Winscard.SCARD_E_INVALID_PARAMETER;
                        }
                    } else {
                        Logger.debug(TAG, "Errore in fase di autenticazione");
                        status = Winscard.SCARD_E_INVALID_PARAMETER;
                    }
                } catch (ReaderException e) {
                    Logger.debug(TAG, "ReaderException");
                    Logger.debug(TAG, e.getMessage());
                    // On a reader exception the link is dropped before an internal error is
                    // returned.
                    try {
                        reader.mReaderDisconnect();
                    } catch (ReaderException e1) {
                        Logger.debug(TAG, e1.getMessage());
                    }
                    status = Winscard.SCARD_F_INTERNAL_ERROR;
                }
                break;
            }
        }

        return status;
    }

    @Override
    public long disconnect(SCardDisconnectParams params) {
        Logger.debug(TAG, "disconnect");

        // Returns an error without touching the reader when BLE is off.
        if (!BluetoothDeviceManager.getInstance().isBleEnabled(getContext())) {
            return Winscard.SCARD_F_INTERNAL_ERROR;
        }

        try {
            reader.mReaderDisconnect();
            setConnectionStatus(false);
        } catch (ReaderException e) {
            // When the reader's disconnect throws, the connection status is not cleared.
            return Winscard.SCARD_E_NOT_READY;
        }
        return Winscard.SCARD_S_SUCCESS;
    }

    @Override
    public long reconnect(SCardReconnectParams params) {
        Logger.debug(TAG, "reconnect");
        // The disconnect result is ignored; reconnect's status comes only from the new connect,
        // which uses the default retry count and the adapter's own reader name.
        disconnect(new SCardDisconnectParams(params.gethCard(), 0L));
        SCardConnectParams scardConnectParams = new SCardConnectParams(null, getReaderName(), params.getDwShareMode(), params.getDwPreferredProtocols());
        long status = connect(scardConnectParams);
        if (Winscard.SCARD_S_SUCCESS == status) {
            // The active protocol is copied back to the caller only on success.
            params.setPdwActiveProtocol(scardConnectParams.getPdwActiveProtocol());
        }
        waitForConnection();
        return status;
    }

    @Override
    public long transmit(SCardTransmitParams params) {
        Logger.debug(TAG, "transmit");

        int[] recvLen = new int[1];

        try {
            // Sends the first cbSendLength bytes with a 10000 timeout; the reader writes the
            // response length into recvLen[0], which becomes cbRecvLength.
            reader.mReaderTransmitAPDU(params.getSendBuffer(), (int) params.getCbSendLength(), params.getRecvBuffer(), recvLen, 10000);
            params.setCbRecvLength(recvLen[0]);
        } catch (ReaderException e) {
            Logger.debug(TAG, e.getMessage());
            return Winscard.SCARD_E_NOT_READY;
        }

        return Winscard.SCARD_S_SUCCESS;
    }

    @Override
    public long getStatus(SCardStatusParams params) {
        Logger.debug(TAG, "getStatus");

        params.setSzReaderName(getReaderName());
        params.setPcchReaderLen(getReaderName().length());
        // State and protocol start as unknown and T0; only a successful ATR read raises the state
        // to present, and the ATR read's status is returned unchanged.
        params.setPdwState(Winscard.SCARD_STATE_UNKNOWN);
        params.setPdwProtocol(Winscard.SCARD_PROTOCOL_T0);

        SCardGetAttribParams attribParams = new SCardGetAttribParams(params.gethCard(), Winscard.SCARD_ATTR_ATR_STRING);

        long ret = getAtr(attribParams);

        if (ret == Winscard.SCARD_S_SUCCESS) {
            params.setPbAtr(attribParams.getPbAttr());
            params.setPcbAtrLen(attribParams.getPcbAttrLen());
            params.setPdwState(Winscard.SCARD_STATE_PRESENT);
        }

        return ret;
    }

    @Override
    public void didDeviceDiscovered(String readerName) {
        // Callbacks for other readers are ignored; the flag is set before notify, so the waiting
        // constructor sees true when it wakes.
        if (readerName.equals(getReaderName())) {
            scanSync.deviceDiscovered.set(true);
            if (mStopScanHandler != null && mStopScanRunnable != null) {
                mStopScanHandler.removeCallbacks(mStopScanRunnable);
            }
            mStopScanHandler = null;
            mStopScanRunnable = null;

            try {
                reader.mReaderListReaderEnd();
            } catch (ReaderException e) {
                Logger.debug(TAG, e.getMessage());
            } finally {
                synchronized (scanSync) {
                    scanSync.notify();
                }
            }
        }
    }

    @Override
    public void didDeviceConnected(String readerName, int result) {
        Logger.debug(TAG, "didDeviceConnected " + readerName + " " + result);
        // Result 0 marks the adapter connected; any other result calls notifyConnection without
        // setting the status, so the connect loop sees it unconnected and tries again.
        if (result == 0) {
            setConnectionStatus(true);
        } else {
            notifyConnection();
        }
    }

    @Override
    public void didDeviceDisconnected(String readerName) {
        Logger.debug(TAG, "didDeviceDisconnected " + readerName);
        setConnectionStatus(false);
    }

    @Override
    public int getBatteryLevel() throws BatteryLevelException {
        // -1 is returned if the reader call leaves the array element unchanged.
        int[] blevel = {-1};

        try {
            reader.mReaderGetParameter(ReaderParameter.mReaderParamBateryLevel, blevel);
        } catch (ReaderException e) {
            throw new BatteryLevelException(e.getMessage(), e);
        }

        return blevel[0];
    }

    /**
     * Passes the value straight through as the mReaderParamAdTimeout parameter; returns false only
     * when the reader throws.
     */
    public boolean setProfile(Integer value) {
        boolean bret = true;

        try {
            reader.mReaderSetParameter(ReaderParameter.mReaderParamAdTimeout, value);
        } catch (ReaderException e) {
            Logger.debug(TAG, "ERROR in setProfile (" + e.getMessage() + ")");
            bret = false;
        }

        return bret;
    }

    public boolean setProfile(BleReaderProfile profile) {
        boolean bret = true;

        try {
            int value = 0;
            // Frequent keeps 0, Occasional sets 1800 (30 × 60) and Usual sets 28800 (8 × 60 × 60).
            switch (profile) {
                case Frequent:
                    break;
                case Occasional:
                    value = 30 * 60;
                    break;
                case Usual:
                    value = 8 * 60 * 60;
                    break;
            }

            reader.mReaderSetParameter(ReaderParameter.mReaderParamAdTimeout, value);
        } catch (ReaderException e) {
            Logger.debug(TAG, "ERROR in setProfile (" + e.getMessage() + ")");
            bret = false;
        }

        return bret;
    }

    @Override
    public long createBond() {
        // Stays SCARD_E_INVALID_TARGET if no attempt reaches a connected state or an exception
        // ends the loop.
        long ret = Winscard.SCARD_E_INVALID_TARGET;

        byte[] deviceKey = Configuration.getMasterKey(getReaderName()).replace(" ", "").getBytes();

        try {
            for (int i = 0; i < NRETRY; i++) {
                try {
                    reader.mReaderConnect(getReaderName(), this);
                } catch (ReaderException e) {
                    Logger.debug(TAG, "Eccezione in fase di connessione");
                    Logger.debug(TAG, e.getMessage());
                }
                waitForConnection();
                Thread.sleep(100);
                if (isConnected()) {
                    // Readers reporting the newer firmware are authenticated with the key; others
                    // go through pairDevice, whose return value becomes the result.
                    if (reader.isConnectedToNewFWDevice()) {
                        if (reader.mReaderAutoDeviceAuth(deviceKey) == 0) {
                            ret = Winscard.SCARD_S_SUCCESS;
                        } else {
                            Logger.debug(TAG, "Errore in fase di autenticazione");
                            ret = Winscard.SCARD_E_INVALID_PARAMETER;
                        }
                    } else {
                        ret = reader.pairDevice();
                    }
                    break;
                }
            }
        } catch (ReaderException | InterruptedException e) {
            Logger.error(e);
        } finally {
            // The link opened for bonding is closed again whenever it is still connected,
            // including after an exception.
            if (isConnected()) {
                try {
                    reader.mReaderDisconnect();
                } catch (ReaderException e) {
                    Logger.error(e);
                }
            }
        }

        return ret;
    }

    /**
     * Profiles that setProfile(BleReaderProfile) maps to timeout values.
     */
    public enum BleReaderProfile {Occasional, Usual, Frequent}
}
