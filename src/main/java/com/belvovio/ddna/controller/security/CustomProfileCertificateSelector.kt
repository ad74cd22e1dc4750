/*
 * Picks a certificate from a profile when the signing library asks for one. File-signing requests
 * first try the profile-level selector; other usages, a null answer or a CryptokiException fall
 * through to the profile's first certificate.
 */
package com.belvovio.ddna.controller.security

import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.bit4signtool.selectors.CertificateSelector
import com.belvovio.bit4signtool.selectors.CertificateSelector.CertificateUsage
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.controller.security.CertificateSelector as ProfileCertificateSelector

class CustomProfileCertificateSelector(private val profile: Profile) : CertificateSelector {
    override fun getCertificate(usage: CertificateUsage): CryptokiCertificate? {
        try {
            // For file signing the certificate chosen on the profile, else its signing certificate, is preferred.
            if (usage == CertificateUsage.FILESIGN)
                ProfileCertificateSelector.select(ProfileCertificateSelector.CertificateUsage.FILESIGN, profile)?.let { return it }
        } catch (e: CryptokiException) {
            e.printStackTrace()
        }

        // The loop returns on its first element, so this yields the first certificate, or null
        // when the list is empty.
        profile.certificates.forEach {
            return it
        }
        return null
    }
}
