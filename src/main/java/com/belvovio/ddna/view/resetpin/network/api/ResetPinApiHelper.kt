/*
 * Thin pass-through that forwards each reset-PIN request to the Retrofit service unchanged,
 * returning the raw Response so the repository can inspect codes and bodies.
 */
package com.belvovio.ddna.view.resetpin.network.api

import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest

class ResetPinApiHelper(private val resetPinApiService: ResetPinApiService) {
    suspend fun sendOTP(requestBody: SendOTPBodyRequest) = resetPinApiService.sendOTP(requestBody)
    suspend fun resetPin(requestBody: ResetPinBodyRequest) = resetPinApiService.resetPin(requestBody)
}
