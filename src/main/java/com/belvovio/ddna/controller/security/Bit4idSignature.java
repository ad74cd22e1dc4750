/*
 * Implements NONEwithRSA for the provider. With a Bit4idPrivateKey it gathers every updated byte
 * and passes the whole list unchanged, with no hashing or prefix, to the key's sign, so the caller
 * supplies already prepared data. Other keys, verification and parameters go to the shared
 * Signature in Bit4idSecurityProvider. It mirrors Bit4idSHA256Signature except for what engineSign
 * sends.
 */
package com.belvovio.ddna.controller.security;

import com.belvovio.ddna.core.Logger;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.ArrayList;

public class Bit4idSignature extends SignatureSpi {
    private static final String TAG = Bit4idSignature.class.getName();

    private ArrayList<Byte> _internalBuffer = null;
    private PrivateKey _privateKey;

    public Bit4idSignature() throws NoSuchAlgorithmException {
    }

    @Override
    protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
        Logger.debug(TAG, "engineInitVerify");
        Bit4idSecurityProvider.getSignature().initVerify(publicKey);
    }

    @Override
    protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
        Logger.debug(TAG, "engineInitSign");

        if (privateKey instanceof Bit4idPrivateKey){
            this._privateKey = privateKey;
            this._internalBuffer = new ArrayList<>();
        }
        else{
            Bit4idSecurityProvider.getSignature().initSign(privateKey);
        }

    }

    @Override
    protected void engineUpdate(byte b) throws SignatureException {
        Logger.error(TAG,"engineUpdate");

        // Buffering follows _privateKey, which only engineInitSign sets, and only for a
        // Bit4idPrivateKey.
        if (this._privateKey != null){
            this._internalBuffer.add(b);
        }
        else{
            Bit4idSecurityProvider.getSignature().update(b);
        }

    }

    @Override
    protected void engineUpdate(byte[] arr, int offset, int length) throws SignatureException {
        Logger.debug(TAG,"engineUpdate");

        if (this._privateKey != null){
            for (int i= offset; i<offset+length; i++){
                this._internalBuffer.add(arr[i]);
            }
        }
        else{
            Bit4idSecurityProvider.getSignature().update(arr, offset, length);
        }

    }

    @Override
    protected byte[] engineSign() throws SignatureException {
        Logger.debug(TAG,"engineSign");
        if (this._privateKey != null){

            try {

                // The buffer itself is passed to the key, and a fresh list replaces it only after
                // sign returns, so a thrown exception leaves the buffered bytes in place.
                byte[] signature = ((Bit4idPrivateKey) _privateKey).sign(this._internalBuffer);
                this._internalBuffer = new ArrayList<>();
                return signature;
            } catch (Exception e) {
                // Any failure, unchecked ones included, is reported as a SignatureException
                // carrying only the message; the cause is not attached.
                throw new SignatureException(e.getMessage());
            }

        }
        else{
            return Bit4idSecurityProvider.getSignature().sign();
        }
    }

    @Override
    protected boolean engineVerify(byte[] bytes) throws SignatureException {
        Logger.debug(TAG,"engineVerify");
        // Verification never uses the buffer; it relies on the delegate having received initVerify
        // and the updates forwarded through this class.
        return Bit4idSecurityProvider.getSignature().verify(bytes);
    }

    @Override
    protected void engineSetParameter(String s, Object o) throws InvalidParameterException {
        Logger.debug(TAG,"engineSetParameter");
        Bit4idSecurityProvider.getSignature().setParameter(s,o);
    }

    @Override
    protected Object engineGetParameter(String s) throws InvalidParameterException {
        Logger.debug(TAG,"engineGetParameter");
        return Bit4idSecurityProvider.getSignature().getParameter(s);    }
}
