/*
 * Certificate object on a token that reads its data as Cryptoki attributes through the inherited
 * getAttributes, looked up by attribute type. Issuer, subject and ID are returned as raw bytes.
 * Only the subject string is made by parsing the stored certificate.
 */
package com.belvovio.android.mwlibrary;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class X509Certificate extends Certificate {

    X509Certificate(final int p11handle, final long p11session) {
        super(p11handle, p11session);
    }

    public byte[] getIssuer() {
        return this.getAttributes().get(Constants.CKA_ISSUER).getValue();
    }

    public byte[] getSubject() {
        return this.getAttributes().get(Constants.CKA_SUBJECT).getValue();
    }

    /**
     * Parses the DER bytes in CKA_VALUE with the platform X.509 factory and returns the subject
     * distinguished name as text. Unparsable bytes raise CertificateException.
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
        return this.getAttributes().get(Constants.CKA_ID).getValue();
    }
}
