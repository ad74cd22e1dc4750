package com.belvovio.ddna.controller.networking.models

/**
 * Model the token info
 * */
data class TokenInfoModel(
    val qualified: Boolean,
    val webunlock: Boolean
)
