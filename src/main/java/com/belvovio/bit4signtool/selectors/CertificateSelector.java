/*
 * Lets a signer ask for the certificate that matches one of the two usages in CertificateUsage:
 * file signing or authentication.
 */
package com.belvovio.bit4signtool.selectors;

import com.belvovio.bit4signtool.models.CryptokiCertificate;

/**
 * Chooses the certificate a signer uses for the given usage; null when none fits.
 */
public interface CertificateSelector {
    enum CertificateUsage {
        FILESIGN, AUTHENTICATION
    }

    CryptokiCertificate getCertificate(CertificateUsage usage);
}
