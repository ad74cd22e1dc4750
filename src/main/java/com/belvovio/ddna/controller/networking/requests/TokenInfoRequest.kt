package com.belvovio.ddna.controller.networking.requests

/**
 * Request to obtain the token info
 * */
data class TokenInfoRequest(
    override val username: String,
    override val password: String,
    val identifier: Any? = null,
    val type: String? = null
) : BaseRequest
