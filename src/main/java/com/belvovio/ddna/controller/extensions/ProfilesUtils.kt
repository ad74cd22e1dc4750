/*
 * Wraps the Profile in a CustomProfileCertificateSelector, creating a new selector on each call.
 */
@file:JvmName("ProfilesUtils")

package com.belvovio.ddna.controller.extensions

import com.belvovio.bit4signtool.selectors.CertificateSelector
import com.belvovio.ddna.controller.security.CustomProfileCertificateSelector
import com.belvovio.ddna.model.Profile

fun Profile.getCertificateSelector(): CertificateSelector {
    return CustomProfileCertificateSelector(this)
}
