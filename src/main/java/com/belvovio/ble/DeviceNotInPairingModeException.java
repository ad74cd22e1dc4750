/*
 * Checked exception for a pairing attempt that fails because the device is not in pairing mode.
 * Its four constructors mirror Exception's and pass the message and cause straight to the
 * superclass.
 */
package com.belvovio.ble;

/**
 * Classe di eccezioni specifica per il fallimento dell'accoppiamento a causa
 * del dispositivo non in modalita' accoppiamento 
 *   
 */
public class DeviceNotInPairingModeException extends Exception {

	/**
	 * Costruttore.
	 */
	public DeviceNotInPairingModeException() {
	}

	/**
	 * Costruttore.
	 *
	 * @param detailMessage messaggio di errore
	 */
	public DeviceNotInPairingModeException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Costruttore.
	 *
	 * @param detailMessage messaggio di errore
	 * @param throwable errore da incapsulare
	 */
	public DeviceNotInPairingModeException(String detailMessage, Throwable throwable) {
		// Keeps the underlying failure available through getCause, stack trace included.
		super(detailMessage, throwable);
	}

	/**
	 * Costruttore
	 * 
	 * @param throwable Errore da incapsulare
	 */
	public DeviceNotInPairingModeException(Throwable throwable) {
		super(throwable);
	}

}
