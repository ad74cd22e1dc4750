/*
 * Untyped reply whose result may be anything; unlike the typed replies, no field has a default.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel

data class GenericResponse (
    override val result: Any?,
    override val error: ErrorModel?,
    override val errorCode: Int?
        ) : BaseResponse<Any>
