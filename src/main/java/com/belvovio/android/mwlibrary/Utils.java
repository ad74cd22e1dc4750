/*
 * Loads a PKCS#12 file into an RSA private key and a legacy javax.security.cert certificate, and
 * writes certificates into a token session as Cryptoki certificate objects. readPFX opens the
 * store and reads only its first entry. importCertificate builds a Cryptoki attribute list from a
 * javax.security.cert certificate and passes it to the session's object collection, which creates
 * the object. convertCertificate turns a token certificate's value into the same javax type.
 */
package com.belvovio.android.mwlibrary;

import com.belvovio.ble.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.security.cert.CertificateEncodingException;

class Utils {

    /**
     * Holds the pair returned by readPFX: the RSA key and the certificate from the same keystore
     * entry.
     */
    public static class PFX {
        public java.security.interfaces.RSAPrivateKey privateKey;
        public javax.security.cert.X509Certificate certificate;
    }

    public static PFX readPFX(String pfxPath, String pfxPassword) throws
                                        NoSuchAlgorithmException,
                                        CertificateException,
                                        IOException,
                                        KeyStoreException,
                                        UnrecoverableKeyException,
                                        javax.security.cert.CertificateException {
        PrivateKey p12Key;
        java.security.cert.X509Certificate p12Cert;
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new FileInputStream(pfxPath), pfxPassword.toCharArray());
        final Enumeration<String> aliases = keyStore.aliases();
        if (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            Logger.debug(alias);
            p12Key = (PrivateKey) keyStore.getKey(alias, pfxPassword.toCharArray());
            p12Cert = (java.security.cert.X509Certificate) keyStore.getCertificate(alias);
        } else
            return null;

        Logger.debug("PRIVATE KEY:" + p12Key.getAlgorithm());
        Logger.debug("CERTIFICATE:" + p12Cert.toString());

        final PFX pfx = new PFX();
        // Moves the certificate from the java.security.cert type to the legacy javax type by
        // parsing its DER encoding again.
        pfx.certificate = javax.security.cert.X509Certificate.getInstance(p12Cert.getEncoded());
        pfx.privateKey = (RSAPrivateKey)p12Key;
        return pfx;
    }

    public static javax.security.cert.X509Certificate convertCertificate(
       X509Certificate sunCert) throws javax.security.cert.CertificateException {
        return javax.security.cert.X509Certificate.getInstance(sunCert.getValue());
    }

    public static X509Certificate importCertificate(javax.security.cert.X509Certificate cert,
                                             Session session, byte[] id, String label) {
        java.util.ArrayList<CryptokiAttribute> attribute = new java.util.ArrayList<>();
        attribute.add(new CryptokiAttribute(Constants.CKA_CLASS, Integer.valueOf(1)));
        attribute.add(new CryptokiAttribute(Constants.CKA_CERTIFICATE_TYPE, Integer.valueOf(0)));
        // The serial number is stored as the BigInteger's two's-complement byte form.
        attribute.add(new CryptokiAttribute(Constants.CKA_SERIAL_NUMBER, cert.getSerialNumber().toByteArray()));
        attribute.add(new CryptokiAttribute(Constants.CKA_ID, id));
        attribute.add(new CryptokiAttribute(Constants.CKA_LABEL, label));
        // CKA_TOKEN
        attribute.add(new CryptokiAttribute(1, Boolean.valueOf(true)));
        // If encoding fails, the error is only logged and the object is still created, without a
        // CKA_VALUE attribute.
        try {
            attribute.add(new CryptokiAttribute(Constants.CKA_VALUE, cert.getEncoded()));
        } catch (CertificateEncodingException e) {
            Logger.error(e);
        }
        return (X509Certificate) session.getObjects().create(attribute);
    }
}
