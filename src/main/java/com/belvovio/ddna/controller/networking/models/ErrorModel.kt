package com.belvovio.ddna.controller.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Model the Error
 * */
data class ErrorModel(
    val code: Int? = null,
    @SerializedName("error_code") val errorCode: Int? = null
)
