/*
 * Kotlin extensions, called from Java as SignatureUtils, that turn an XML node's digestAlgorithm
 * text into a value from OIDS and parse two-digit-year UTC timestamps into Dates.
 */
@file:JvmName("SignatureUtils")

package com.belvovio.bit4signtool.verifiers.extensions

import com.belvovio.bit4signtool.OIDS
import com.belvovio.ddna.controller.verifiers.nodes.XMLNode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun XMLNode.getSignatureAlgorithm(): String? {
    // Returns null when the node has no digestAlgorithm text; otherwise it returns whatever
    // OIDS.getOID gives.
    textnodes["digestAlgorithm"]?.let {
        return OIDS.getOID(it)
    }
    return null
}

fun String.extractDate(): Date? {
    try {
        // Two-digit year format, e.g. "240131120000", read as UTC.
        val fmt = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.parse(this)
    } catch (e: ParseException) {
        e.printStackTrace()
    }
    return null
}
