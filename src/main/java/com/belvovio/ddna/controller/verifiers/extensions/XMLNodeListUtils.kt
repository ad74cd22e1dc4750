/*
 * Derives verification results from an XMLNode. Most checks pass when a specific key is absent
 * from detailedErrors.errors. Legal validity depends on the legalReference code. isIntactAndValid
 * combines these checks, and isCompleteStatusValid also needs revocation to be clear and
 * volHttpStatusCode to be 200. signatureStatusPair turns that outcome into a string and color
 * resource pair.
 */
@file:JvmName("XMLNodeListUtils")

package com.belvovio.ddna.controller.verifiers.extensions

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode
import com.belvovio.ddna.controller.verifiers.nodes.TimeStamp
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode
import java.util.Date

/**
 * Any filetype other than the three listed yields null.
 */
val XMLNode.signatureType: String?
    get() {
        return when (filetype) {
            "PDF file" -> "PAdES"
            "XML file" -> "XAdES"
            "PKCS7 file" -> "CAdES"
            else -> null
        }
    }

val XMLNode.issuerFullName: String?
    get() = issuer["CN"] ?: issuer["O"]

/**
 * Without CN, builds "GN SN": GN "A" with SN "B" gives "A B". With only SN, the leading space is
 * trimmed. With neither, the result is an empty string, not null.
 */
val XMLNode.subjectFullName: String?
    get() = subject["CN"] ?: "${subject["GN"] ?: ""}${subject["SN"]?.let { " $it" } ?: ""}".trim()


val XMLNode.signatureIsValid: Boolean
    get() = isCompleteStatusValid

val XMLNode.signatureStatusPair: Pair<Int, Int>
    get() = if (signatureIsValid) (R.string.signature_type_valid to R.color.verifier_success) else (R.string.signature_type_not_valid to R.color.verifier_error)

/**
 * "-1" needs only isLegalReferenceValid. "0" needs CNIPA compliance. "1" also needs Determina189.
 * "2" needs the AgID rule. Any other code, including null, is false.
 */
val XMLNode.hasCertificateLegalValidity: Boolean
    get() = when (legalReference) {
        "-1" -> isLegalReferenceValid
        "0" -> isCnipaCompliant
        "1" -> isCnipaCompliant && isDetermina189Compliant
        "2" -> isDeterminaAgid1472019Compliant
        else -> false
    }

val XMLNode.signatureIsIntact: Boolean
    get() = !detailedErrors.errors.containsKey("ERROR_SIGNATURE")

val XMLNode.certificateAlgorithmIsSHA256: Boolean
    get() = !detailedErrors.errors.containsKey("ERROR_CERT_SHA256")

val XMLNode.isCertificateQualified: Boolean
    get() = !detailedErrors.errors.containsKey("ERROR_CERT_QUALIFIED")

val XMLNode.certificateRevocationStatus: Boolean
    get() = !detailedErrors.errors.containsKey("ERROR_CERT_REVOKED") && !detailedErrors.errors.containsKey("ERROR_CERT_SUSPENDED") && !detailedErrors.errors.containsKey("ERROR_CERT_UNKNOWN")

/**
 * Null when revocationStatusSource is absent. Otherwise the source is paired with a status key,
 * checked in the order revoked, suspended, unknown, so the first match wins.
 */
val XMLNode.certificateRevocationStatusInfo: Pair<String, String>?
    get() {
        return textnodes["revocationStatusSource"]?.let {
            when {
                detailedErrors.errors.containsKey("ERROR_CERT_REVOKED") -> it to "REVOCATION_STATUS_REVOKED"
                detailedErrors.errors.containsKey("ERROR_CERT_SUSPENDED") -> it to "REVOCATION_STATUS_SUSPENDED"
                detailedErrors.errors.containsKey("ERROR_CERT_UNKNOWN") -> it to "REVOCATION_STATUS_UNKNOWN"
                else -> it to "REVOCATION_STATUS_GOOD"
            }
        }
    }

val XMLNode.isCACertificateValid: Boolean
    get() = true

val XMLNode.isCertificateValid: Boolean
    get() = !detailedErrors.errors.containsKey("ERROR_CERT_VALIDITY")

val XMLNode.isCertificateTrusted: Boolean
    get() = !detailedErrors.errors.containsKey("ERROR_CERT_TRUSTED")

val XMLNode.isCnipaCompliant
    get() = isLegalReferenceValid && listOf("0", "1").contains(legalReference)

val XMLNode.isDetermina189Compliant
    get() = isLegalReferenceValid && legalReference == "1"

val XMLNode.isDeterminaAgid1472019Compliant
    get() = isLegalReferenceValid && legalReference == "2"

/**
 * A SignatureNode adds its allTimestamps count and a TimeStamp adds one. An empty list gives
 * false.
 */
val List<XMLNode>.hasTimestamp: Boolean
    get() = this.sumOf { xmlNode ->
        when (xmlNode) {
            is SignatureNode -> xmlNode.allTimestamps.size
            is TimeStamp -> 1
            else -> 0
        }
    } > 0

val XMLNode.isIntactAndValid: Boolean
    get() =
        signatureIsIntact && hasCertificateLegalValidity && isCertificateValid

val XMLNode.isCompleteStatusValid: Boolean
    get() = isIntactAndValid && certificateRevocationStatus && volHttpStatusCode == 200

/**
 * A missing value becomes 0, which fails isCompleteStatusValid. Non-numeric text makes toInt throw
 * NumberFormatException.
 */
val XMLNode.volHttpStatusCode: Int
    get() = textnodes["volHttpStatusCode"]?.toInt() ?: 0

/**
 * Text that extractDate cannot parse gives null.
 */
val XMLNode.certStartValidityDate: Date?
    get() = textnodes["certNotBefore"]?.extractDate()

val XMLNode.certEndValidityDate: Date?
    get() = textnodes["certNotAfter"]?.extractDate()
