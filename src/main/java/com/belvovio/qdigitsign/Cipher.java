/*
 * Wraps a native cipher context for encryption: the constructor creates it with
 * qdigitsign_cipher_init, integer and string options and the cipher call are forwarded with
 * getContext(), and deinit passes it to qdigitsign_cipher_cleanup.
 */
package com.belvovio.qdigitsign;

import android.content.res.AssetManager;

class Cipher extends DigitSignAction {
    Cipher(AssetManager am) {
        super(QDigitSignWrapper.qdigitsign_cipher_init(am));
    }

    /**
     * Boolean options never reach native code; any key returns DIGITSIGN_ERROR_UNEXPECTED.
     */
    @Override
    public long setOption(int key, boolean value) {
        return DigitSign.DIGITSIGN_ERROR_UNEXPECTED;
    }

    @Override
    public long setOption(int key, int value) {
        return QDigitSignWrapper.qdigitsign_cipher_set_int(getContext(), key, value);
    }

    @Override
    public long setOption(int key, String value) {
        return QDigitSignWrapper.qdigitsign_cipher_set_string(getContext(), key, value);
    }

    @Override
    public long doAction() {
        return QDigitSignWrapper.qdigitsign_cipher_cipher(getContext());
    }

    @Override
    public void deinit() {
        QDigitSignWrapper.qdigitsign_cipher_cleanup(getContext());
    }
}
