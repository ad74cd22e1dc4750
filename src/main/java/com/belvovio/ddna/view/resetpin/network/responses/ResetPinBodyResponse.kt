/*
 * Payload of the reset call, also parsed from its error bodies.
 */
package com.belvovio.ddna.view.resetpin.network.responses

data class ResetPinBodyResponse(
    val status: String,
    val details: String
)
