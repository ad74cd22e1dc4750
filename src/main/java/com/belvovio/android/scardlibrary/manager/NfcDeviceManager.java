/*
 * Presents the phone's NFC controller as one PC/SC-style reader. Reader mode delivers tags to
 * onTagDiscovered, which stores the tag, its IsoDep handle and the bytes used as ATR, then wakes
 * any caller blocked in waitForTag. connect, transmit, getAtr and getStatus answer Winscard-style
 * requests from that stored state and return Winscard result codes. A background thread checks
 * every 500 ms and, once the IsoDep link is gone, clears the state, tells the listener and
 * restarts reader mode. getInstance must first be called with an Activity, and tearDown stops the
 * thread and reader mode and drops the singleton.
 */
package com.belvovio.android.scardlibrary.manager;

import android.app.Activity;
import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.belvovio.ble.Logger;
import com.belvovio.android.scardlibrary.NfcDiscoverListener;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardGetAttribParams;
import com.belvovio.android.scardlibrary.parameters.SCardReconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Gestione del device NFC
 *
 * Emulazione 1 usb reader compatibile PCSC
 *
 */
public class NfcDeviceManager implements NfcAdapter.ReaderCallback {

    /**
     * Created by the first getInstance call and cleared by tearDown, so a later getInstance builds
     * a new one with the context passed at that time.
     */
    private static NfcDeviceManager instance = null;
    /**
     * Must be an Activity: it is cast to Activity for reader mode and for the isDestroyed check,
     * and it receives tag events when it implements NfcDiscoverListener.
     */
    private final Context _context;
    /**
     * Last discovered tag; while non-null, getStatus reports a card present and the monitoring
     * thread watches it for removal.
     */
    private Tag _tag;
    private IsoDep isoDep;
    /**
     * Bytes reported as the ATR; null until the first tag, after which an empty array stands in
     * when the card gives none.
     */
    private byte[] histBytes;
    private Thread monitoringThread;

    //Flag per il tipo/modalità di comunicazione NFC
    private static final int NFC_FLAGS =
            NfcAdapter.FLAG_READER_NFC_A |
            NfcAdapter.FLAG_READER_NFC_B |
            NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK ;

    // TIMEOUT
    private static final  int WAIT_TAG_TIMEOUT = 5000;
    /**
     * Transceive timeout in milliseconds, set on each IsoDep after connecting; WAIT_TAG_TIMEOUT is
     * the longest connect waits for a tag.
     */
    private static final  int NFC_TIMEOUT = 20000;

    /**
     * Monitor shared by waitForTag and onTagDiscovered; the flag records that a tag arrived, so a
     * caller coming after the notify does not wait.
     */
    private final SyncObject detectTagSync = new SyncObject();
    private class SyncObject{
        AtomicBoolean tagDetected = new AtomicBoolean(false);
    }

    /**
     * Inizializzazione
     *
     * @param context
     */
    private NfcDeviceManager(Context context){
        Logger.debug(NfcDeviceManager.class.getName(), "*********************************** NfcDeviceManager()");

        _context = context;
        isoDep = null;
        // Reader mode is enabled only when an adapter exists; without one no tag is discovered,
        // and connect waits out its timeout and returns SCARD_E_READER_UNAVAILABLE.
        final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);

        //Check dello stato dell'adapter
        if (nfcAdapter != null){
            nfcAdapter.enableReaderMode((Activity)context, this, NFC_FLAGS, null);
        }

        //Logica di verifica della presenza/connessione NFC
        monitoringThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    // The check runs under the manager's lock, so it never interleaves with
                    // onTagDiscovered updating the tag fields.
                    synchronized (NfcDeviceManager.this) {

                        // Ends the thread once the Activity is destroyed; the other way out is an
                        // interrupt, as sent by tearDown.
                        if( ((Activity)_context).isDestroyed() ) {
                            return;
                        }

                        /* check the status of the reader/tag */
                        if (_tag != null && (isoDep == null || !isoDep.isConnected())) {
                            // A tag whose IsoDep is missing or no longer connected is treated as
                            // removed; this includes a tag without IsoDep support, for which
                            // onTagDiscovered leaves isoDep null.
                            Tag removedTag = _tag;
                            _tag = null;
                            isoDep = null;
                            Logger.debug(NfcDeviceManager.class.getName(),  "onTagRemoved START");

                            try {
                                // Cleared so the next connect waits for a new tag instead of
                                // returning at once.
                                detectTagSync.tagDetected.set(false);
                                /* fire event if propagated context supports NfcDiscoverListener */
                                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(_context);
                                if( _context instanceof NfcDiscoverListener ){
                                    Logger.debug(NfcDeviceManager.class.getName(),"onTagRemoved context is right");
                                    ((NfcDiscoverListener)_context).onTagRemoved(removedTag);
                                }
                                // Reader mode is restarted with the same flags and callback, so
                                // polling begins afresh for the next tag.
                                if( null != nfcAdapter && nfcAdapter.isEnabled() ) {
                                    nfcAdapter.disableReaderMode((Activity) _context);
                                    nfcAdapter.enableReaderMode((Activity) _context, NfcDeviceManager.this, NFC_FLAGS, null);
                                }
                            } catch (Exception e){
                                // Failures in the listener or adapter calls are only logged; the
                                // tag state is already cleared, so each removal is handled once.
                                Logger.error(e);
                            }

                            Logger.debug(NfcDeviceManager.class.getName(), "onTagRemoved END");
                        }
                    }

                    try {
                        // An interrupt during this sleep, or one set while the block above ran,
                        // makes sleep throw and ends the thread.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        monitoringThread.start();
    }

    /**
     * Singleton
     *
     * @param context
     *
     * @return NfcDeviceManager
     */
    public static NfcDeviceManager getInstance( Context context ){
        // Later calls return the existing instance and ignore the context argument.
        if( instance == null ){
            instance = new NfcDeviceManager(context);
        }

        return instance;
    }

    /**
     * Rilascio dell'istanza singleton
     *
     */
    public static void tearDown(){
        if(instance != null) {
            if(instance.monitoringThread != null){
                instance.monitoringThread.interrupt();
            }
            final NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(instance._context);
            if( nfcAdapter != null && nfcAdapter.isEnabled() ) {
                // An IllegalStateException here is only logged; the singleton is still cleared
                // below.
                try {
                    nfcAdapter.disableReaderMode((Activity) instance._context);
                } catch (java.lang.IllegalStateException e) {
                    Logger.info(NfcDeviceManager.class.getName(),"Activity already destroyed when trying to invoke disableReaderMode");
                }
            }
        }
        instance = null;
    }

    /**
     * Richiesta di creare una connessione al transport device
     *
     * @param params
     *
     * @return SCARD_S_SUCCESS
     */
    public long connect(SCardConnectParams params){
        Logger.info(NfcDeviceManager.class.getName(), "in connect()");
        // Blocks up to WAIT_TAG_TIMEOUT ms when no tag has been seen since start or the last
        // removal; it also returns on timeout, so the null check below decides.
        waitForTag();
        Logger.info(NfcDeviceManager.class.getName(), "in connect() after waitForTag()");
        IsoDep isoDep;
        // The field is copied under the lock and used outside it, so a slow connect does not hold
        // up the monitoring thread or onTagDiscovered.
        synchronized (this) { isoDep = this.isoDep; }
        if (isoDep == null ) {
            Logger.info(NfcDeviceManager.class.getName(), "returning Winscard.SCARD_E_READER_UNAVAILABLE");
            return Winscard.SCARD_E_READER_UNAVAILABLE;
        }

        // onTagDiscovered already connects the handle, so this branch is usually skipped and the
        // active protocol is left unchanged; T0 is set only when connecting here.
        if(!isoDep.isConnected()){
            try {
                isoDep.connect();
                isoDep.setTimeout(NFC_TIMEOUT);
                params.setPdwActiveProtocol(Winscard.SCARD_PROTOCOL_T0);
            } catch (IOException e) {
                // The handle stays stored but unconnected, so the monitoring thread will later
                // treat the tag as removed.
                return Winscard.SCARD_E_INVALID_TARGET;
            }
        }

        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Richiesta di terminare una connessione al transport device
     *
     * @param params
     * @return SCARD_S_SUCCESS
     */
    public long disconnect(SCardDisconnectParams params){
        // Only logs; the IsoDep link stays open and the result is always success.
        Logger.info(NfcDeviceManager.class.getName()," disconnect()");
        //TODO: HANDLE DISCONNECT OPERATION
        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Richiesta di riconnessioneal transport device
     *
     * @param params
     * @return SCARD_S_SUCCESS
     */
    public long reconnect(SCardReconnectParams params){
        // Only logs and always returns success.
        Logger.info(NfcDeviceManager.class.getName()," reconnect()");
        // TODO: handle reconnection
        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Comunicazione tramite APDU con il transport device
     *
     * @param params
     * @return SCARD_S_SUCCESS
     */
    public long transmit( SCardTransmitParams params ){

        // TODO: handle transmit with context

        IsoDep isoDep;
        synchronized (this) { isoDep = this.isoDep; }
        // Unlike connect, this does not wait for a tag and fails at once when none is held.
        if (isoDep== null) {
            return Winscard.SCARD_E_READER_UNAVAILABLE;
        }

        byte[] recv;
        try {
            // The whole send buffer goes out as one APDU; the full response, status bytes
            // included, becomes the receive buffer and sets its length.
            recv = isoDep.transceive(params.getSendBuffer());
            params.setRecvBuffer(recv);
            params.setCbRecvLength(recv.length);

        } catch (IOException e) {
            // Any IOException, for example the card leaving the field or no reply within
            // NFC_TIMEOUT ms, maps to SCARD_E_COMM_DATA_LOST.
            return Winscard.SCARD_E_COMM_DATA_LOST;
        }
        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Richiesta dell ATR per il token
     *
     * @param params
     * @return SCARD_S_SUCCESS
     */
    public long getAtr( SCardGetAttribParams params ){
        Logger.debug(NfcDeviceManager.class.getName(),"@@@@@ setAttrValue " + histBytes );
        // Passes the stored array itself, null before the first tag, and always returns success.
        params.setAttrValue(histBytes);
        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Richiesta dello stato
     *
     * @param scardStatusParams
     * @return SCARD_S_SUCCESS
     */
    public long getStatus( SCardStatusParams scardStatusParams ){
        //TODO: come recuperare il nome dalla periferica connessa.
        scardStatusParams.setSzReaderName("NFC");
        // 3 is the length of the name "NFC" set above.
        scardStatusParams.setPcchReaderLen(3);
        // Read without the lock; the monitoring thread clears _tag within about 500 ms of the link
        // dropping.
        if( this._tag != null ){
            scardStatusParams.setPdwState(Winscard.SCARD_STATE_PRESENT);
        } else {
            scardStatusParams.setPdwState(Winscard.SCARD_STATE_EMPTY);
        }

        //TODO: handle active protocol while connecting
        scardStatusParams.setPdwProtocol(Winscard.SCARD_PROTOCOL_T1);
        // Before the first tag the ATR fields are left untouched.
        if( this.histBytes != null ){
            scardStatusParams.setPbAtr(histBytes);
            scardStatusParams.setPcbAtrLen(histBytes.length);
        }

        return Winscard.SCARD_S_SUCCESS;
    }

    /**
     * Gestione dell evento esposto da<code>NfcAdapter.ReaderCallback</code>
     *
     * @param tag The discovered tag.
     *
     */
    @Override
    public void onTagDiscovered(Tag tag) {

        // Runs under the same lock as the monitoring thread, so the tag, handle and ATR bytes
        // change together.
        synchronized (NfcDeviceManager.this) {

            Logger.info(NfcDeviceManager.class.getName(), "onTagDiscovered START");

            _tag = tag;
            isoDep = IsoDep.get(tag);

            // A tag without IsoDep leaves _tag set and isoDep null; waiters are not woken, and the
            // monitoring thread clears it as removed on its next pass.
            if( isoDep == null ){
                return;
            }

            try {
                isoDep.connect();
            } catch (IOException e) {
                // A failed connect is only logged; the steps below still run, and the unconnected
                // handle is later seen as removed by the monitoring thread.
                Logger.error(e);
            }

            isoDep.setTimeout(NFC_TIMEOUT);

            // Historical bytes exist only for NFC-A cards; when null, the NFC-B higher-layer
            // response is tried.
            histBytes = isoDep.getHistoricalBytes();
            if( histBytes == null ) {
                histBytes = isoDep.getHiLayerResponse();
            }

            // Only an empty array triggers the probe; either way histBytes ends up empty, so the
            // probe affects just the log and sends two extra exchanges to the card.
            if( histBytes != null && histBytes.length == 0 && isJCOP3(isoDep) ){
                Logger.debug( NfcDeviceManager.class.getCanonicalName(), "JCOP3 contactless smart card" );
                histBytes = new byte []{};
            }

            // Turns null into an empty array, so getStatus and getAtr see a non-null ATR once a
            // tag with IsoDep has arrived.
            if( histBytes == null || histBytes.length == 0 ) {
                histBytes = new byte[]{};
            }


            Logger.debug(NfcDeviceManager.class.getName(),"+++++++++++ histBytes "+histBytes);
            // The flag is set before notifyAll, so a connect arriving after this point returns
            // from waitForTag without waiting.
            detectTagSync.tagDetected.set(true);
            synchronized (detectTagSync) { detectTagSync.notifyAll(); }

            // The listener is called while the manager's lock is still held.
            if( _context instanceof NfcDiscoverListener ) {
                Logger.debug(NfcDeviceManager.class.getName(), "onTagDiscovered context is right");
                ((NfcDiscoverListener) _context).onTagDiscovered(tag);
            }
            Logger.info(NfcDeviceManager.class.getName(),"onTagDiscovered END");
            }
    }

    /**
     * Sends an empty command twice and returns true only when both replies begin with 0x90 then
     * 0x00; an IOException yields false.
     */
    private boolean isJCOP3(IsoDep isodep) {
        boolean jcop3 = false;

        try {
            byte[] result = isodep.transceive(new byte[] {});

            if (result[0] == (byte) 0x90 && result[1] == (byte) 0) {
                result = isodep.transceive(new byte[] {});
                if (result[0] == (byte) 0x90 && result[1] == (byte) 0) {
                    jcop3 = true;
                }
            }
        } catch (IOException e) {
            Logger.error(e);
        }

        return jcop3;
    }

    private void waitForTag() {
        synchronized (detectTagSync) {
            // Returns at once if a tag was already detected; otherwise waits once, up to
            // WAIT_TAG_TIMEOUT ms or until onTagDiscovered notifies, and reports nothing, so
            // callers check the stored handle.
            if (detectTagSync.tagDetected.get()) {
                return;
            }
            try {
                detectTagSync.wait(WAIT_TAG_TIMEOUT);
            } catch (InterruptedException e) {
                // The interrupt is printed and swallowed, and the caller continues as after a
                // timeout.
                e.printStackTrace();
            }
        }
    }
}
