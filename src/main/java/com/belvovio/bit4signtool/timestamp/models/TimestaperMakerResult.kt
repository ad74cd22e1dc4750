/*
 * Carries a timestamping outcome: a numeric code plus optional source and timestamped file paths.
 */
package com.belvovio.bit4signtool.timestamp.models

data class TimestaperMakerResult(
        var code: Long,
        var sourceFile: String? = null,
        var timestampedFile: String? = null
)
