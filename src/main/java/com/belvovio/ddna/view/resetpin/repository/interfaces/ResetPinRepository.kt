/*
 * Declares a suspending contract with two calls, sending an OTP and resetting the PIN, which both
 * return ApiResetPinCustomResult, so callers handle one result type.
 */
package com.belvovio.ddna.view.resetpin.repository.interfaces

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest

interface ResetPinRepository {
    suspend fun sendOTP(
        requestBody: SendOTPBodyRequest,
    ):  ApiResetPinCustomResult
    suspend fun resetPin(
        requestBody: ResetPinBodyRequest,
    ): ApiResetPinCustomResult
}
