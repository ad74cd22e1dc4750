/*
 * Lets code that expects an RSAPrivateKey hold a key it cannot read. The key exposes the modulus
 * and the RSA algorithm name but no key material, and signing goes through sign instead of a
 * Signature engine. The modulus and CKA_ID are fixed at construction. The profile that signs is
 * the one current when sign is called.
 */
package com.belvovio.ddna.controller.security;

import android.content.Context;

import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.utils.ByteArrayUtils;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.digitsign.Utils;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

/**
 * Handle to an RSA private key that stays on the token or the signing server, found by its CKA_ID; it signs
 * through the current profile and cannot be exported.
 */
public class Bit4idPrivateKey implements RSAPrivateKey {
    private final Context context;
    private final BigInteger modulus;
    private final byte[] ckaId;

    public Bit4idPrivateKey(Context context, BigInteger modulus, byte[] ckaId) {
        this.context = context;
        this.modulus = modulus;
        this.ckaId = ckaId;
    }

    /**
     * Signs the data as given (PKCS#1 v1.5 padding is added by the signer) through the current profile, as
     * digitsign.Utils.signBuffer does: a key profile's token or a remote account's signing server.
     */
    public byte[] sign(List<Byte> data) throws Exception {
        // The list of boxed bytes is first flattened to an array. The CKA_ID tells the profile
        // which key to use.
        Utils.SignCallbackResult result = PrefUtils.getCurrentProfile().signBuffer(ByteArrayUtils.toBytes(data), ckaId);
        // Any non-zero code from the signer becomes a CryptokiException carrying that code.
        if (result.errorCode != 0)
            throw new CryptokiException(result.errorCode);
        return result.signedBuffer;
    }

    @Override
    public BigInteger getPrivateExponent() {
        throw new UnsupportedOperationException("The private key stays on the token");
    }

    @Override
    public BigInteger getModulus() {
        return modulus;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        // A null format and a null encoding tell key consumers that the key has no encoded form.
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
