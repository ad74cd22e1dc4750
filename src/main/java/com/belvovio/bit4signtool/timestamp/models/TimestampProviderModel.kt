/*
 * Holds one timestamp server's settings (URL, optional username, password and policy OID, plus
 * last-used and LTV flags) and can rebuild itself from a JSON string.
 */
package com.belvovio.bit4signtool.timestamp.models

import com.google.gson.GsonBuilder
import java.io.Serializable

data class TimestampProviderModel(
        var name: String,
        var url: String,
        var username: String? = null,
        var password: String? = null,
        var policyOid: String? = null,
        var isLastUsed: Boolean = false,
        var useLTV: Boolean = false
) : Serializable {

    /**
     * Returns only the name, so the URL and credentials are left out of the string form.
     */
    override fun toString(): String {
        return this.name
    }

    companion object {
        fun createFromJsonString(jsonString: String): TimestampProviderModel {
            // Gson maps JSON keys onto the fields by their property names.
            val creator = GsonBuilder().create()
            return creator.fromJson(jsonString, TimestampProviderModel::class.java)
        }
    }
}
