/*
 * Body for the reset call: sendotp's two fields plus PIN and OTP.
 */
package com.belvovio.ddna.view.resetpin.network.requests

data class ResetPinBodyRequest(
    val scratchcard: String,
    val password: String,
    val pin: String,
    val otp: String
)
