/*
 * Uniform outcome of a reset-PIN call, built by the repository below.
 */
package com.belvovio.ddna.view.resetpin.model

data class ApiResetPinCustomResult(
    val status: String? = "",
    val message: String? = "",
    val exception: Exception? = null
)
