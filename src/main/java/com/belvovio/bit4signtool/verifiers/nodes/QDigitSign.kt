/*
 * Groups XMLNode objects into lists keyed by signatureLevel, kept in ascending level order by a
 * TreeMap, alongside four optional string fields. insertNode adds nodes, creating each level's
 * list on first use; hasValidData reports whether any level exists.
 */
package com.belvovio.bit4signtool.verifiers.nodes

import java.util.TreeMap

class QDigitSign {
    // Signature nodes grouped by signature level, in ascending level order
    @JvmField
    var map: TreeMap<Int, MutableList<XMLNode>>? = TreeMap<Int, MutableList<XMLNode>> { o1, o2 ->
        when {
            o1 < o2 -> -1
            o1 > o2 -> 1
            else -> 0
        }
    }

    @JvmField
    var release: String? = null
    @JvmField
    var downloadCRL: String? = null
    @JvmField
    var useProxy: String? = null
    @JvmField
    var releaseDate: String? = null

    fun hasValidData(): Boolean {
        // Throws NullPointerException if map was set to null.
        return map!!.size > 0
    }

    /**
     * Returns the live map, so changes made through it affect this object.
     */
    fun getOrderedMap(): TreeMap<Int, MutableList<XMLNode>>? {
        return map
    }

    fun insertNode(node: XMLNode) {
        // A new level needs an empty list before the add below.
        if (!map!!.containsKey(node.signatureLevel))
            map!![node.signatureLevel] = mutableListOf()

        map!![node.signatureLevel]!!.add(node)
    }
}
