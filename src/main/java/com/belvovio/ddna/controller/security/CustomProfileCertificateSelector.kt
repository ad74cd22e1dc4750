package com.belvovio.ddna.controller.security

import com.belvovio.bit4signtool.models.CryptokiCertificate
import com.belvovio.bit4signtool.selectors.CertificateSelector
import com.belvovio.bit4signtool.selectors.CertificateSelector.CertificateUsage
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.model.Profile

class CustomProfileCertificateSelector(private val profile: Profile) : CertificateSelector {
    override fun getCertificate(usage: CertificateUsage): CryptokiCertificate? {
        try {
            // The profile's signing certificate is preferred only for file signing, and only when
            // one is set.
            if (usage == CertificateUsage.FILESIGN)
                if (profile.signCertificate != null)
                    return profile.signCertificate
        } catch (e: CryptokiException) {
            e.printStackTrace()
        }

        // Returns the first certificate in the profile; an empty list falls through to null.
        profile.certificates.forEach {
            return it
        }
        return null
    }
}
