/*
 * Operations on timestamp providers, identified by their name, including tracking which provider
 * was used last.
 */
package com.belvovio.ddna.timestamp.data.repository

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel

interface TimestampProviderRepository {
    fun getLastUsedProvider(): TimestampProviderModel?
    fun setLastUsedProvider(provider: TimestampProviderModel)
    fun getAll(): List<TimestampProviderModel>
    fun delete(providerName: String): Boolean
    fun get(providerName: String): TimestampProviderModel
    fun add(provider: TimestampProviderModel): Boolean
    fun update(oldProviderName: String, provider: TimestampProviderModel): Boolean
    fun count(): Int
}
