/*
 * Contract for loading and storing the complete list of timestamp providers at once.
 */
package com.belvovio.ddna.timestamp.data.datasource

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel

interface TimestampProviderDataSource {
    @Throws(Exception::class)
    fun getAll(): List<TimestampProviderModel>
    @Throws(Exception::class)
    fun saveAll(providers: List<TimestampProviderModel>)
}
