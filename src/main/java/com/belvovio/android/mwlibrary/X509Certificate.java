package com.belvovio.android.mwlibrary;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Accessors read cached token attributes; a missing attribute makes get return null and the getter
 * throws NullPointerException.
 */
public class X509Certificate extends Certificate {

    X509Certificate(final int oClassId, final long ulObjectID) {
        super(oClassId, ulObjectID);
    }

    public byte[] getIssuer() {
        final CryptokiAttribute attribute = this.getAttributes().get(Constants.CKA_ISSUER);
        final byte[] retAttr = attribute.getValue();

        return retAttr;
    }

    public byte[] getSubject() {
        final CryptokiAttribute attribute = this.getAttributes().get(Constants.CKA_SUBJECT);
        final byte[] retAttr = attribute.getValue();

        return retAttr;
    }

    /**
     * Parses the full DER value from CKA_VALUE instead of the raw CKA_SUBJECT bytes to obtain a
     * readable distinguished name.
     */
    public String getSubjectAsString() throws CertificateException {
        final CryptokiAttribute attr = this.getAttributes().get(Constants.CKA_VALUE);
        byte[] cert = attr.getValue();
        CertificateFactory fact = CertificateFactory.getInstance("X.509");
        final java.security.cert.X509Certificate x509 = (java.security.cert.X509Certificate)
                fact.generateCertificate(new ByteArrayInputStream(cert));
        return x509.getSubjectDN().getName();
    }

    public byte[] getID(){
        final CryptokiAttribute attr = this.getAttributes().get(Constants.CKA_ID);
        byte[] retAttr = attr.getValue();
        return retAttr;
    }
}
