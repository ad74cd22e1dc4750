/*
 * Implements SHA256withRSA for the provider. When signing starts with a Bit4idPrivateKey, every
 * updated byte is buffered, and engineSign hashes the buffer with SHA-256, puts a fixed prefix
 * before the hash and hands the result to the key's own sign. Any other key, and every
 * verification or parameter call, goes to the one Signature held statically by
 * Bit4idSecurityProvider, so all instances share that delegate and it must be set before any call.
 * Calls follow the usual Signature order: init, then updates, then sign or verify.
 */
package com.belvovio.ddna.controller.security;

import com.belvovio.ddna.controller.utils.ByteArrayUtils;
import com.belvovio.ddna.core.Logger;

import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.util.ArrayList;

public class Bit4idSHA256Signature extends SignatureSpi {
    private static final String TAG = Bit4idSHA256Signature.class.getName();

    /**
     * Hex text turned into bytes by ByteArrayUtils.fromHexString and placed before the hash in
     * engineSign, so the key receives prefix plus digest rather than the message.
     */
    private static final String DIGEST_INFO_SHA256 = "\\x30\\x31\\x30\\x0d\\x06\\x09\\x60\\x86\\x48\\x01\\x65\\x03\\x04\\x02\\x01\\x05\\x00\\x04\\x20";

    /**
     * Created together with _privateKey in engineInitSign, so the non-null _privateKey checks
     * below imply this list exists.
     */
    private ArrayList<Byte> _internalBuffer = null;
    private PrivateKey _privateKey;

    public Bit4idSHA256Signature() throws NoSuchAlgorithmException {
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
            // Copies arr[offset] through arr[offset+length-1] one at a time; with offset 2 and
            // length 3 it adds arr[2], arr[3] and arr[4].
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
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                // The whole buffered message is hashed at once, then the buffer is cleared so the
                // next sign on this instance starts empty, as Signature expects after sign.
                byte[] hash = sha256.digest(ByteArrayUtils.toBytes(this._internalBuffer));
                this._internalBuffer.clear();

                byte[] data = ByteArrayUtils.concatenate(ByteArrayUtils.fromHexString(DIGEST_INFO_SHA256), hash);

                return (((Bit4idPrivateKey) _privateKey).sign(ByteArrayUtils.toList(data)));
            } catch (Exception e) {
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
