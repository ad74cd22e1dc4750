/*
 * Body for the sendotp call; reset repeats both of these fields.
 */
package com.belvovio.ddna.view.resetpin.network.requests

data class SendOTPBodyRequest(
    val scratchcard: String,
    val password: String,
)
