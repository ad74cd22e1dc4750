package com.belvovio.android.scardlibrary.listener;

import android.bluetooth.BluetoothDevice;

/**
 * OnDeviceScanListener - Evento per la gestione della ricerca device bluetooth
 *
 */
public abstract class OnDeviceScanListener {
	
	public abstract void onDeviceStart();
	
	public abstract void onDeviceFound(BluetoothDevice device);
	
	public abstract void OnDeviceEnd();
	
}
