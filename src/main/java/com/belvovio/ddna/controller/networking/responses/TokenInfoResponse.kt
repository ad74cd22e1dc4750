/*
 * Typed reply carrying token information; all three fields default to null, so any of them can be
 * left out when it is built.
 */
package com.belvovio.ddna.controller.networking.responses

import com.belvovio.ddna.controller.networking.models.ErrorModel
import com.belvovio.ddna.controller.networking.models.TokenInfoModel

data class TokenInfoResponse(
    override val result: TokenInfoModel? = null,
    override val error: ErrorModel? = null,
    override val errorCode: Int? = null
) : BaseResponse<TokenInfoModel>
