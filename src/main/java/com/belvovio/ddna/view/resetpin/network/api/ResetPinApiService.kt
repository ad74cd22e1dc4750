/*
 * Retrofit contract for the two reset-PIN endpoints, each a POST with a request body. Sending the
 * OTP yields only a status code, while reset yields a status-and-details payload.
 */
package com.belvovio.ddna.view.resetpin.network.api

import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.network.responses.ResetPinBodyResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface ResetPinApiService {

    @POST("sendotp")
    suspend fun sendOTP(@Body requestBody: SendOTPBodyRequest): Response<Unit>

    @POST("reset")
    suspend fun resetPin(@Body request: ResetPinBodyRequest): Response<ResetPinBodyResponse>

}
