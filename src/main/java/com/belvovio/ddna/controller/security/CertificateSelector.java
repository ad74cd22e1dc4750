/*
 * Picks the certificate for signing or authentication from a profile. When multiple certificates
 * are enabled in the configuration and the profile has a selected certificate, that one is
 * returned for either usage. Otherwise FILESIGN yields the profile's sign certificate and
 * AUTHENTICATION its auth certificate.
 */
package com.belvovio.ddna.controller.security;

import com.belvovio.bit4signtool.models.CryptokiCertificate;
import com.belvovio.ddna.Bit4Application;
import com.belvovio.ddna.controller.exception.CryptokiException;
import com.belvovio.ddna.controller.utils.ConfigurationManager;
import com.belvovio.ddna.controller.utils.PrefUtils;
import com.belvovio.ddna.model.Profile;

public class CertificateSelector {
    public enum CertificateUsage {
        FILESIGN, AUTHENTICATION
    }


    /**
     * Reads the current profile from preferences and applies the same rules as the overload that
     * takes a profile.
     */
    public static CryptokiCertificate select(CertificateUsage usage) throws CryptokiException {
        Profile profile = PrefUtils.getCurrentProfile();
        if (ConfigurationManager.isMultipleCertsSupported(Bit4Application.getAppContext())) {
            CryptokiCertificate certificate = profile.getSelectedCertificate();
            if (certificate != null) {
                return certificate;
            }
        }

        if (usage == CertificateUsage.FILESIGN) {
            return profile.getSignCertificate();
        }
        return profile.getAuthCertificate();
    }


    public static CryptokiCertificate select(CertificateUsage usage, Profile profile) throws CryptokiException {
        if (ConfigurationManager.isMultipleCertsSupported(Bit4Application.getAppContext())) {
            CryptokiCertificate certificate = profile.getSelectedCertificate();
            if (certificate != null) {
                return certificate;
            }
        }

        // Any usage other than FILESIGN falls through to the authentication certificate.
        if (usage == CertificateUsage.FILESIGN) {
            return profile.getSignCertificate();
        }
        return profile.getAuthCertificate();
    }

}
