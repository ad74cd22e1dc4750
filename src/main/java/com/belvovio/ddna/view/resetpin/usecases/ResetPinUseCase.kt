/*
 * Wraps ResetPinRepository.resetPin as an invokable suspend use case, so callers write
 * useCase(body) inside a coroutine.
 */
package com.belvovio.ddna.view.resetpin.usecases

import com.belvovio.ddna.view.resetpin.model.ApiResetPinCustomResult
import com.belvovio.ddna.view.resetpin.network.requests.ResetPinBodyRequest
import com.belvovio.ddna.view.resetpin.repository.interfaces.ResetPinRepository

class ResetPinUseCase(private val repository: ResetPinRepository) {
    suspend operator fun invoke(
        requestBody: ResetPinBodyRequest,
    ): ApiResetPinCustomResult {
        // The result is passed through unchanged, and any exception from the repository propagates
        // to the caller.
        return repository.resetPin(requestBody)
    }
}
