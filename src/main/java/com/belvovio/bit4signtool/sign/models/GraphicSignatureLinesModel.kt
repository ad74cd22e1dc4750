/*
 * Holds up to five optional signature lines as one Serializable value.
 */
package com.belvovio.bit4signtool.sign.models

import java.io.Serializable

/** The up to five lines of a visible PDF signature; empty lines fall back to the default ones. */
data class GraphicSignatureLinesModel(
    var firstLine: GraphicSignatureLineModel? = null,
    var secondLine: GraphicSignatureLineModel? = null,
    var thirdLine: GraphicSignatureLineModel? = null,
    var fourthLine: GraphicSignatureLineModel? = null,
    var fifthLine: GraphicSignatureLineModel? = null
) : Serializable {
    /**
     * A line counts as present when its object is non-null, even with null label and value; for
     * example, setting only fourthLine = GraphicSignatureLineModel() gives true.
     */
    fun isNotEmpty(): Boolean = listOfNotNull(firstLine, secondLine, thirdLine, fourthLine, fifthLine).isNotEmpty()
}
