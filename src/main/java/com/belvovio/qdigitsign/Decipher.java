/*
 * Uses the same native cipher init and cleanup as Cipher, so only doAction differs: it calls
 * qdigitsign_cipher_decipher on the getContext() value.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

class Decipher extends DigitSignAction {
    Decipher(AssetManager am) {
        super(QDigitSignWrapper.qdigitsign_cipher_init(am));
    }

    @Override
    public long setOption(int key, boolean value) {
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
    }

    /**
     * Integer options are rejected like boolean ones, with DIGITSIGN_ERROR_UNEXPECTED for any key,
     * so only string options are forwarded.
     */
    @Override
    public long setOption(int key, int value) {
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
    }

    @Override
    public long setOption(int key, String value) {
        return QDigitSignWrapper.qdigitsign_cipher_set_string(getContext(), key, value);
    }

    @Override
    public long doAction() {
        return QDigitSignWrapper.qdigitsign_cipher_decipher(getContext());
    }

    @Override
    public void deinit() {
        QDigitSignWrapper.qdigitsign_cipher_cleanup(getContext());
    }
}
