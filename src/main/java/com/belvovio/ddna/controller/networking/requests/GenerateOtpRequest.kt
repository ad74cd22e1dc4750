package com.belvovio.ddna.controller.networking.requests

/**
 * Request to generate the OTP code
 * */
data class GenerateOtpRequest(
    override val username: String,
    override val password: String
) : BaseRequest
