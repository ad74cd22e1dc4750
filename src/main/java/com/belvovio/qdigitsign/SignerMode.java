/*
 * The native side receives the ordinal, so the order of these two constants must not change.
 */
package com.belvovio.qdigitsign;

/**
 * Sent to the native signer by ordinal: DEFAULT_PROVIDER loads the PKCS#11 module itself,
 * CUSTOM_PROVIDER signs through the com.belvovio.digitsign.Utils.signBuffer up-call.
 */
public enum SignerMode {
	DEFAULT_PROVIDER,
	CUSTOM_PROVIDER
}
