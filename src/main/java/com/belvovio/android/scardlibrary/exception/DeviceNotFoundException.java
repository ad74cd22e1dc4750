package com.belvovio.android.scardlibrary.exception;

/**
 * DeviceManager - Eccezione per device non trovati
 * 
 */
public class DeviceNotFoundException extends Exception {

}
