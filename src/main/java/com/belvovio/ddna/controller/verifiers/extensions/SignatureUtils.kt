/*
 * Resolves a signature node's digest algorithm through OIDS.getOID, and parses compact timestamp
 * strings into Date values.
 */
@file:JvmName("SignatureUtils")

package com.belvovio.ddna.controller.verifiers.extensions

import com.belvovio.ddna.controller.utils.OIDS
import com.belvovio.ddna.controller.verifiers.nodes.SignatureNode
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val SignatureNode.signatureAlgorithm: String?
    get() {
        return textnodes["digestAlgorithm"]?.let { OIDS.getOID(it) }
    }

fun String.extractDate(): Date? {

    return try {
        // The formatter is built on each call. It reads a two-digit year followed by month, day,
        // hour, minute and second, and interprets the result as UTC.
        val format = SimpleDateFormat("yyMMddHHmmss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("UTC")

        format.parse(this)

    } catch (e: ParseException) {
        // A ParseException is printed and turned into null, so callers see null for text they
        // cannot read.
        e.printStackTrace()
        null
    }
}
