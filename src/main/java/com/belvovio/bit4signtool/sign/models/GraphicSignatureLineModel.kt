package com.belvovio.bit4signtool.sign.models

import java.io.Serializable

/** One label/value line of a visible PDF signature. */
data class GraphicSignatureLineModel(var label: String? = null, var value: String? = null) : Serializable
