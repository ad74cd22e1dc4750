package com.belvovio.ddna.controller.networking.models

import com.google.gson.annotations.SerializedName

/**
 * Model used to generate an OTP code
 * */
data class GenerateOtpModel(
    @SerializedName("additional_data") val additionalData: AdditionalDataModel
)
