/*
 * Signature node built on XMLNode(true), holding an optional timestamp, string maps, a policy list
 * and countersigner nodes. getAllTimestamps recurses through countersigners to gather every
 * timestamp in the tree.
 */
package com.belvovio.bit4signtool.verifiers.nodes

open class SignatureNode : XMLNode(true) {
    @JvmField
    var signatureTimeStamp: TimeStamp? = null
    @JvmField
    var qcStatements = mutableMapOf<String, String>()
    @JvmField
    var policyInformationList = mutableListOf<PolicyInformation>()
    @JvmField
    var directoryAttributes = mutableMapOf<String, String>()
    @JvmField
    var signedAttributes = mutableMapOf<String, String>()

    @JvmField
    var countersigners: MutableList<XMLNode> = mutableListOf()

    /**
     * Depth-first: own timestamp, then each countersigner's in list order; e.g. one own plus two
     * countersigners with one each yields three.
     */
    fun getAllTimestamps(): List<TimeStamp> {
        val list = mutableListOf<TimeStamp>()

        signatureTimeStamp?.let {
            list.add(it)
        }

        if (countersigners.isNotEmpty()) {
            countersigners.forEach { countersignature ->
                val tmpList = (countersignature as SignatureNode).getAllTimestamps()
                list.addAll(tmpList)
            }
        }

        return list
    }
}
