/*
 * Holds a numeric result code with optional source and timestamped file names.
 */
package com.belvovio.ddna.timestamp.model

data class TimestaperMakerResult @JvmOverloads constructor(
    var code: Long,
    var sourceFile: String? = null,
    var timestampedFile: String? = null
)
