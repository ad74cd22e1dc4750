/*
 * The credential pair shared by the OTP-generation and token-info requests.
 */
package com.belvovio.ddna.controller.networking.requests

/**
 * Base Request carrying the user credentials
 * */
interface BaseRequest {
    val username: String
    val password: String
}
