/*
 * Abstract base for reader adapters. It keeps the Android context, the reader name and a numeric
 * id, and declares the PC/SC-style operations each transport implements; every operation except
 * activate returns a Winscard status code.
 */
package com.belvovio.android.scardlibrary.adapter;

import android.content.Context;

import com.belvovio.android.scardlibrary.parameters.SCardConnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardDisconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardGetAttribParams;
import com.belvovio.android.scardlibrary.parameters.SCardReconnectParams;
import com.belvovio.android.scardlibrary.parameters.SCardStatusParams;
import com.belvovio.android.scardlibrary.parameters.SCardTransmitParams;

public abstract class DeviceAdapter {

	private String readerName;
	private Context context;
	private int readerId;

	/**
	 * The constructor is package-private, so only classes in this package can subclass; readerId
	 * starts at -1 and changes only through setReaderId.
	 */
	DeviceAdapter(Context context, String readerName) {
		this.context = context;
		this.readerName = readerName;
		this.readerId = -1;
	}

	protected Context getContext() {
		return context;
	}

	public String getReaderName() {
		return readerName;
	}
	
	public void setReaderId(int readerId) { this.readerId = readerId;}
	
	public int getReaderId() { return readerId; }

	@Override
	public boolean equals(Object obj) {
		return obj instanceof DeviceAdapter
				&& ((DeviceAdapter) obj).readerName.equals(this.readerName);
	}

	public abstract void activate();

	public abstract long connect(SCardConnectParams scConnectParams);

	public abstract long reconnect(SCardReconnectParams scReconnectParams);

	public abstract long disconnect(SCardDisconnectParams scDisconnectParams);

	public abstract long transmit(SCardTransmitParams transmitParams);

	public abstract long getAtr(SCardGetAttribParams scGetAttribParams);

	public abstract long getStatus(SCardStatusParams scStatusParams);
}
