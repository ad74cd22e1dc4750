/*
 * Typed reply for OTP generation; every field defaults to null, so any of them can be left out
 * when it is built.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel

data class GenerateOtpResponse(
    override val result: GenerateOtpModel? = null,
    override val error: ErrorModel? = null,
    override val errorCode: Int? = null
) : BaseResponse<GenerateOtpModel>
