/*
 * Adapter for USB smart card readers, driven through a Reader built on the system UsbManager.
 * connect picks the attached device that the Reader supports and whose name equals the requested
 * reader, opens it, then blocks until a card-state change or a one-second timer. On a card-present
 * change it warm-resets the card and sets the protocol. transmit, getAtr and getStatus all use
 * slot 0 of that reader, and disconnect closes it.
 */
package com.belvovio.android.scardlibrary.adapter;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.obvario.smartcard.Reader;
import com.obvario.smartcard.ReaderException;
import com.belvovio.ble.Logger;
import com.belvovio.android.scardlibrary.Winscard;
import com.belvovio.android.scardlibrary.exception.DeviceNotFoundException;
import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardGetAttribParams;
import com.belvovio.android.scardlibrary.parameters.SCardReconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class UsbDeviceAdapter extends DeviceAdapter {

	private static final String TAG = DeviceAdapter.class.getName();
	private Reader reader;
    private UsbManager usbManager;
	public UsbDeviceAdapter(Context context, String readerName) throws DeviceNotFoundException {
		super(context, readerName);
        // Without the USB service the adapter cannot work, so construction fails with
        // DeviceNotFoundException.
        usbManager = (UsbManager) getContext().getSystemService(Context.USB_SERVICE);
        if (usbManager == null)
            throw new DeviceNotFoundException();
		this.reader = new Reader(this.usbManager);
	}

	@Override
	public long connect(final SCardConnectParams scConnectParams) {
		// This value is returned when the wait ends without the card being powered, for example
		// when the timer fires first.
		long result = Winscard.SCARD_E_UNEXPECTED;
		HashMap<String, UsbDevice> deviceList = this.usbManager
				.getDeviceList();

		// A null or empty device list means no reader is attached.
		if (null == deviceList || deviceList.size() <= 0) {
			return Winscard.SCARD_E_NO_READERS_AVAILABLE;
		} else {
			Iterator<String> deviceIterator = deviceList.keySet().iterator();
			UsbDevice requestedDevice = null;

			while (deviceIterator.hasNext()) {
				UsbDevice currentDevice = deviceList.get(deviceIterator
						.next());

				// The match uses the name in the connect params, not this adapter's reader name,
				// and the first supported device with that name wins.
				if (this.reader.isSupported(currentDevice)
						&& currentDevice.getDeviceName().equals(
								scConnectParams.getSzReader())) {
					requestedDevice = currentDevice;
					break;
				}
			}

			// Devices are attached but none is supported and carries the requested name.
			if (null == requestedDevice) {
				return Winscard.SCARD_E_READER_UNAVAILABLE;
			} else {
				try {
					this.reader.open(requestedDevice);

					if (!this.reader.isOpened()) {
						return Winscard.SCARD_F_INTERNAL_ERROR;
					} else {
						// Connect to card. doneLocker[0] stays true unless the card gets powered.
						final Boolean doneLocker[] = { true };
						// The timer notifies the lock after 1000 ms, so the wait below is not left
						// waiting on a state change that never arrives.
						Timer tOut = new Timer();
						tOut.schedule(new TimerTask() {
							@Override
							public void run() {
								synchronized (doneLocker) {
									doneLocker.notify();
								}
							}
						}, 1000); // 1 sec

						this.reader
								.setOnStateChangeListener(new Reader.OnStateChangeListener() {
									@Override
									public void onStateChange(int slotNum,
											int prevState, int currState) {
										// Any state change ends the wait, but only a change to
										// CARD_PRESENT can clear the flag. A ReaderException
										// during power-up is logged and leaves the flag true, so
										// connect returns SCARD_E_UNEXPECTED.
										if (currState == Reader.CARD_PRESENT) {
											try {
												UsbDeviceAdapter.this.reader
														.power(slotNum,
																Reader.CARD_WARM_RESET);
												UsbDeviceAdapter.this.reader
														.setProtocol(
																slotNum,
																(int) scConnectParams
																		.getDwPreferredProtocols());
												// Copies back the protocol read from the slot after
												// setting it from the preferred protocols.
												scConnectParams
														.setPdwActiveProtocol(UsbDeviceAdapter.this.reader
																.getProtocol(slotNum));
												doneLocker[0] = false;

											} catch (ReaderException e) {
												Logger.error(e);
											}
										}
										// Send notify to finish wait
										synchronized (doneLocker) {
											doneLocker.notify();
										}
									}

								});

						try {
							synchronized (doneLocker) {
								doneLocker.wait();
							}
						} catch (InterruptedException ie) {
							Logger.error(ie);
						} finally {
							// Removing the listener and cancelling the timer in finally keeps
							// later state changes and the timer from touching this call's lock.
							this.reader.setOnStateChangeListener(null);
							tOut.cancel();
						}
						if (doneLocker[0] == false)
							return Winscard.SCARD_S_SUCCESS;
						else return result;
					}
				} catch (IllegalArgumentException e) {
					return Winscard.SCARD_F_INTERNAL_ERROR;
				}
			}
		}
	}

	@Override
	public long reconnect(SCardReconnectParams scReconnectParams) {
		// The disconnect result is ignored. connect then uses this adapter's reader name, so that
		// name must equal the USB device name for the device match to succeed.
		this.disconnect(new SCardDisconnectParams(
				scReconnectParams.gethCard(), 0L));

		SCardConnectParams scConnectParams = new SCardConnectParams(null,
				this.getReaderName(), scReconnectParams.getDwShareMode(),
				scReconnectParams.getDwPreferredProtocols());
		long result = this.connect(scConnectParams);

		if (Winscard.SCARD_S_SUCCESS == result) {
			scReconnectParams.setPdwActiveProtocol(scConnectParams
					.getPdwActiveProtocol());
		}
		return result;
	}

	@Override
	public long disconnect(SCardDisconnectParams scDisconnectParams) {
		// Success is judged only by isOpened after close.
		this.reader.close();
		return !this.reader.isOpened() ? Winscard.SCARD_S_SUCCESS : Winscard.SCARD_E_UNEXPECTED;
	}

	@Override
	public long transmit(SCardTransmitParams transmitParams) {
		long result = Winscard.SCARD_F_UNKNOWN_ERROR;

		try {
			// Always uses slot 0. The receive length passed in is the buffer capacity, and on
			// success it is replaced by the actual response length.
			int responseLength = this.reader.transmit(0,
					transmitParams.getSendBuffer(),
					(int) transmitParams.getCbSendLength(),
					transmitParams.getRecvBuffer(),
					(int) transmitParams.getCbRecvLength());

			// A negative length keeps the SCARD_F_UNKNOWN_ERROR result.
			if (responseLength >= 0) {
				transmitParams.setCbRecvLength(responseLength);
				result = Winscard.SCARD_S_SUCCESS;
			}
		} catch (ReaderException e) {
			Logger.debug(TAG, e.getMessage());
			result = Winscard.SCARD_F_INTERNAL_ERROR;
		}

		return result;
	}

	@Override
	public long getAtr(SCardGetAttribParams scGetAttribParams) {
		// Reads the ATR of slot 0 and reports success without checking it.
		scGetAttribParams.setAttrValue(this.reader
				.getAtr(0));
		return Winscard.SCARD_S_SUCCESS;
	}

	@Override
	public long getStatus(SCardStatusParams scStatusParams) {
		int slotNum = 0;

		scStatusParams.setSzReaderName(this.reader.getReaderName());
		scStatusParams.setPcchReaderLen(this.reader
				.getReaderName().length());
		// The raw Reader state is stored first and then translated below into a Winscard state.
		scStatusParams.setPdwState(this.reader.getState(slotNum));
		scStatusParams
				.setPdwProtocol(this.reader.getProtocol(slotNum));

		SCardGetAttribParams attribParams = new SCardGetAttribParams(
				scStatusParams.gethCard(), Winscard.SCARD_ATTR_ATR_STRING);
		long result = this.getAtr(attribParams);

		// getAtr here always returns success, so the translation always runs; states not listed in
		// the switch keep the raw Reader value.
		if (Winscard.SCARD_S_SUCCESS == result) {
			scStatusParams.setPbAtr(attribParams.getPbAttr());
			scStatusParams.setPcbAtrLen(attribParams.getPcbAttrLen());

			// For example, CARD_POWERED becomes SCARD_STATE_PRESENT and CARD_ABSENT becomes
			// SCARD_STATE_EMPTY.
			switch ((int) scStatusParams.getPdwState()) {
			case Reader.CARD_UNKNOWN:
				scStatusParams.setPdwState(Winscard.SCARD_STATE_UNKNOWN);
				scStatusParams.setPdwState(Winscard.SCARD_STATE_EMPTY);
				break;
			case Reader.CARD_ABSENT:
				scStatusParams.setPdwState(Winscard.SCARD_STATE_EMPTY);
				break;
			case Reader.CARD_PRESENT:
			case Reader.CARD_SWALLOWED:
			case Reader.CARD_POWERED:
			case Reader.CARD_NEGOTIABLE:
			case Reader.CARD_SPECIFIC:
				scStatusParams.setPdwState(Winscard.SCARD_STATE_PRESENT);
				break;
			}
		}

		// Returns success whatever the card state and whether or not the reader is open.
		return Winscard.SCARD_S_SUCCESS;
	}

	/**
	 * USB readers need no activation step, so this does nothing.
	 */
	public void activate() {

	}

}
