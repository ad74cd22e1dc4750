/*
 * Turns reset-PIN network calls into ApiResetPinCustomResult values, so callers see neither
 * Retrofit responses nor thrown exceptions. Each method calls the helper, maps a 2xx code to a
 * success status, and logs other codes before mapping them to an error status. Any exception
 * becomes an "error" result carrying the localized network-error text and the exception itself.
 * resetPin also reads the server's status and details, from the body on success or from the JSON
 * error body on failure.
 */
package com.belvovio.ddna.view.resetpin.repository

import com.belvovio.ddna.Bit4Application
import com.belvovio.ddna.R
import com.belvovio.ddna.core.Logger
import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.api.ResetPinApiHelper
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.network.requests.SendOTPBodyRequest
import com.belvovio.ddna.view.resetpin.network.responses.ResetPinBodyResponse
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ResetPinRepositoryImpl(private val resetPinApiHelper: ResetPinApiHelper):
    ResetPinRepository {

    /**
     * The endpoint returns no body, so only the HTTP code decides the status, and the message in
     * both branches is the reason phrase from the HTTP status line.
     */
    override suspend fun sendOTP(requestBody: SendOTPBodyRequest): ApiResetPinCustomResult {
        return try {
            val response = resetPinApiHelper.sendOTP(requestBody)
            val message: String
            // The 200..299 range matches what Retrofit treats as success: for example 204 counts
            // as success, while 304 or 401 fall to the error branch.
            return if (response.code() in 200..299){
                ApiResetPinCustomResult(
                    status = "success",
                    message = response.message()
                )
            }else{
                message = response.message()
                Logger.error(message)
                ApiResetPinCustomResult(
                    status = "error",
                    message = response.message()
                )
            }
        }
        catch (e: Exception){
            e.printStackTrace()
            Logger.error(e.message.toString())
            // Any thrown exception, such as a timeout or a lost connection, is shown with the
            // generic network-error string rather than its own message; the exception is kept for
            // callers that need the detail.
            ApiResetPinCustomResult(
                status = "error",
                message = Bit4Application.getAppContext().getString(R.string.network_error),
                exception = e
            )
        }
    }

    override suspend fun resetPin(requestBody: ResetPinBodyRequest): ApiResetPinCustomResult {
        return try {
            val response = resetPinApiHelper.resetPin(requestBody)
            val error: String
            return if (response.code() in 200..299){
                // The server's status and details take precedence here; "success" fills in only
                // when the body or its status field is missing, and the message may stay null.
                ApiResetPinCustomResult(
                    status = response.body()?.status ?: "success",
                    message = response.body()?.details ?: null
                )
            }else {
                error = response.message()
                Logger.error(error)

                // Failed calls carry their status and details in the error body
                if (response.body() == null && response.errorBody() != null){
                    val type = object : TypeToken<ResetPinBodyResponse>() {}.type
                    // Gson returns null for an empty error body, which gives status "error".
                    // Malformed JSON throws and lands in the catch below as a network error.
                    // Example: a 400 with {"status":"fail","details":"d"} yields status "fail" and
                    // message "d".
                    val res: ResetPinBodyResponse? = Gson().fromJson(response.errorBody()!!.charStream(), type)
                    return ApiResetPinCustomResult(
                        status = res?.status ?: "error",
                        message = res?.details ?: null
                    )
                }
                // Reached only when there is no error body; because body() is null on a failed
                // response, this yields status "error" with a null message.
                ApiResetPinCustomResult(
                    status = response.body()?.status ?: "error",
                    message = response.body()?.details ?: null
                )
            }
        }
        catch (e: Exception){
            e.printStackTrace()
            Logger.error(e.message.toString())
            ApiResetPinCustomResult(
                status = "error",
                message = Bit4Application.getAppContext().getString(R.string.network_error),
                exception = e
            )
        }
    }


}
