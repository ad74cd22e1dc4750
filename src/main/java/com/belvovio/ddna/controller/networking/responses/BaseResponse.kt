/*
 * Network reply shape: an optional typed result, an error model and an error code.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel

interface BaseResponse <T>{
    val result: T?
    val error: ErrorModel?
    val errorCode: Int?
}
