/*
 * Extension properties turn a verifier XMLNode into display-ready verdicts: the signature format,
 * signer and issuer names, validity flags, string and color resource pairs, and certificate dates.
 * Most certificate checks pass unless a specific key appears in detailedErrors.errors, and a null
 * map counts as no errors. Validity is built in layers: an intact signature, legal validity and an
 * in-date certificate give isIntactAndValid, and adding revocation status gives
 * isCompleteStatusValid, which drives signatureStatusPair.
 */
@file:JvmName("XMLNodeListUtils")

package com.belvovio.bit4signtool.verifiers.extensions

import com.belvovio.bit4signtool.R
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode
import java.util.Date

/**
 * Maps the verifier's filetype label to a signature standard name; any other label yields null.
 */
val XMLNode.signatureType: String?
    get() = when (filetype) {
        "PKCS7 file" -> "CAdES"
        "XML file" -> "XAdES"
        "PDF file" -> "PAdES"
        else -> null
    }

/**
 * Prefers the issuer's common name and falls back to the organization; null when neither key
 * exists.
 */
val XMLNode.issuerFullName: String?
    get() = issuer["CN"] ?: issuer["O"]

/**
 * Without CN, joins GN and SN with a space and trims, so GN "Ada" alone gives "Ada" and neither
 * key gives an empty string.
 */
val XMLNode.subjectFullName: String
    get() = subject["CN"]
        ?: ((subject["GN"]?.let { it } ?: "") + (subject["SN"]?.let { " $it" } ?: "")).trim()

val XMLNode.signatureIsValid: Boolean
    get() = isCompleteStatusValid

val XMLNode.signatureStatusPair: Pair<Int, Int>
    get() = if (signatureIsValid) {
        Pair(R.string.signature_type_valid, R.color.verifier_success)
    } else {
        Pair(R.string.signature_type_not_valid, R.color.verifier_error)
    }

/**
 * Reference "1" needs both compliances; an unrecognized reference such as "3" is never legally
 * valid.
 */
val XMLNode.hasCertificateLegalValidity: Boolean
    get() = when (legalReference) {
        "0" -> isCnipaCompliant
        "1" -> isCnipaCompliant && isDetermina189Compliant
        "2" -> isDeterminaAgid1472019Compliant
        else -> false
    }

val XMLNode.signatureIsIntact: Boolean
    get() = detailedErrors.errors?.containsKey("ERROR_SIGNATURE") != true

val XMLNode.certificateAlgorithmIsSHA256: Boolean
    get() = detailedErrors.errors?.containsKey("ERROR_CERT_SHA256") != true

val XMLNode.isCertificateQualified: Boolean
    get() = detailedErrors.errors?.containsKey("ERROR_CERT_QUALIFIED") != true

/**
 * True only when none of the revoked, suspended or unknown error keys is present.
 */
val XMLNode.certificateRevocationStatus: Boolean
    get() {
        val isRevoked = detailedErrors.errors?.containsKey("ERROR_CERT_REVOKED") == true
        val isSuspended = detailedErrors.errors?.containsKey("ERROR_CERT_SUSPENDED") == true
        val isUnknown = detailedErrors.errors?.containsKey("ERROR_CERT_UNKNOWN") == true

        return !(isRevoked || isSuspended || isUnknown)
    }

/**
 * Null when there is no revocationStatusSource text node; otherwise revoked is checked before
 * suspended before unknown, so a node with both revoked and unknown keys reports
 * REVOCATION_STATUS_REVOKED.
 */
val XMLNode.certificateRevocationStatusInfo: Pair<String, String>?
    get() {
        val revocationStatusSource = textnodes["revocationStatusSource"] ?: return null

        val isRevoked = detailedErrors.errors?.containsKey("ERROR_CERT_REVOKED") == true
        if (isRevoked) return Pair(revocationStatusSource, "REVOCATION_STATUS_REVOKED")

        val isSuspended = detailedErrors.errors?.containsKey("ERROR_CERT_SUSPENDED") == true
        if (isSuspended) return Pair(revocationStatusSource, "REVOCATION_STATUS_SUSPENDED")

        val isUnknown = detailedErrors.errors?.containsKey("ERROR_CERT_UNKNOWN") == true
        if (isUnknown) return Pair(revocationStatusSource, "REVOCATION_STATUS_UNKNOWN")

        return Pair(revocationStatusSource, "REVOCATION_STATUS_GOOD")
    }

val XMLNode.isCertificateValid: Boolean
    get() = !(detailedErrors.errors?.containsKey("ERROR_CERT_VALIDITY") == true)

val XMLNode.isCertificateTrusted: Boolean
    get() = !(detailedErrors.errors?.containsKey("ERROR_CERT_TRUSTED") == true)

val XMLNode.isCACertificateValid: Boolean
    get() = true

val XMLNode.isIntactAndValid: Boolean
    get() = signatureIsIntact && hasCertificateLegalValidity && isCertificateValid

val XMLNode.isCompleteStatusValid: Boolean
    get() = isIntactAndValid && certificateRevocationStatus

val XMLNode.certStartValidityDate: Date?
    get() = textnodes["certNotBefore"]?.let { it.extractDate() }

val XMLNode.certEndValidityDate: Date?
    get() = textnodes["certNotAfter"]?.let { it.extractDate() }

/* Signature legal validity*/

val XMLNode.isCnipaCompliant: Boolean
    get() = isLegalReferenceValid && legalReference in listOf("0", "1")

/**
 * These compliance flags all require isLegalReferenceValid, so every branch of
 * hasCertificateLegalValidity fails when it is false.
 */
val XMLNode.isDetermina189Compliant: Boolean
    get() = isLegalReferenceValid && legalReference == "1"

val XMLNode.isDeterminaAgid1472019Compliant: Boolean
    get() = isLegalReferenceValid && legalReference == "2"

val List<XMLNode>.hasTimestamp: Boolean
    get() {
        // Adds each SignatureNode's timestamp count, with a null list counting as zero, plus one
        // per standalone TimeStamp.
        val timestampNumber = fold(0) { acc, node ->
            acc + when (node) {
                is SignatureNode -> node.allTimestamps?.size ?: 0
                is TimeStamp -> 1
                else -> 0
            }
        }
        return timestampNumber > 0
    }

/**
 * A missing status text gives 0; toInt throws on non-numeric text.
 */
val XMLNode.volHttpStatusCode: Int
    get() = textnodes["volHttpStatusCode"]?.toInt() ?: 0

/**
 * 0 maps to a connection error and 400 through 509 to a network error; anything else, such as 200,
 * gives null.
 */
val XMLNode.volHttpStatusLabelResId: Int?
    get() = when (volHttpStatusCode) {
        0 -> R.string.connection_error
        in 400..509 -> R.string.network_error_occurred
        else -> null
    }
