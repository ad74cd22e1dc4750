package com.belvovio.ddna.controller.networking.models

/**
 * Model the additional data sent with an OTP generation request
 * */
data class AdditionalDataModel(val number: String)
