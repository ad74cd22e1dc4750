/*
 * Checked exception for failed authentication. Each constructor passes its message and cause to
 * Exception unchanged.
 */
package com.belvovio.ble;

/**
 * Classe di eccezioni specifica per l'autenticazione fallita
 *   
 */
public class AuthenticationErrorException extends Exception {

	/**
	 * Costruttore.
	 */
	public AuthenticationErrorException() {
	}

	/**
	 * Costruttore.
	 *
	 * @param detailMessage Messaggio di errore
	 */
	public AuthenticationErrorException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Costruttore.
	 *
	 * @param detailMessage Messaggio di errore
	 * @param throwable Errore da incapsulare
	 */
	public AuthenticationErrorException(String detailMessage, Throwable throwable) {
		// Keeps the underlying failure available through getCause.
		super(detailMessage, throwable);
	}

	/**
	 * Costruttore
	 * 
	 * @param throwable Errore da incapsulare
	 */
	public AuthenticationErrorException(Throwable throwable) {
		super(throwable);
	}

}
