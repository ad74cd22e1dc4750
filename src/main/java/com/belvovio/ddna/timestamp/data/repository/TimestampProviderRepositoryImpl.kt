/*
 * Keeps an in-memory list of providers, loaded from the data source at construction, and works on
 * that list. Each change is made in memory first, then the whole list is written back through
 * saveAll. getAll and count reload the list from storage, replacing the cached contents.
 */
package com.belvovio.ddna.timestamp.data.repository

import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.data.datasource.TimestampProviderDataSource

class TimestampProviderRepositoryImpl (private val dataSource: TimestampProviderDataSource) : TimestampProviderRepository {
    private val providers = mutableListOf<TimestampProviderModel>()

    init {
        getAll()
    }

    override fun getLastUsedProvider(): TimestampProviderModel? {
        return providers.find { it.isLastUsed }
    }

    /**
     * Sets the flag on every item equal to provider and clears it on the others, so at most one
     * item is marked when one match exists.
     */
    override fun setLastUsedProvider(provider: TimestampProviderModel) {
        providers.forEach {
            it.isLastUsed = it == provider
        }
        try {
            dataSource.saveAll(providers)
        } catch (e: Exception) { }
    }

    override fun getAll(): List<TimestampProviderModel> {
        providers.clear()
        // Returns the cached list itself, so later changes through this repository also show up in
        // a reference the caller already holds.
        providers.addAll(dataSource.getAll())
        return providers
    }

    override fun delete(providerName: String): Boolean {
        val index = providers.indexOfFirst { it.name == providerName }
        if (index >= 0) {
            providers.removeAt(index)
            dataSource.saveAll(providers)
        }
        return true
    }

    override fun get(providerName: String): TimestampProviderModel {
        // single throws if no provider, or more than one, has this name.
        return providers.single { it.name == providerName }
    }

    override fun add(provider: TimestampProviderModel): Boolean {
        providers.add(provider)
        try {
            dataSource.saveAll(providers)
            return true
        } catch (e: Exception) {
            // A storage failure is rethrown wrapped in a plain Exception, and the provider stays
            // in the in-memory list.
            throw Exception(e)
        }
    }

    override fun update(oldProviderName: String, provider: TimestampProviderModel): Boolean {
        // Copies the fields onto the stored object instead of replacing it, so the name can change
        // while the item keeps its position in the list.
        val oldProvider = providers.find { it.name == oldProviderName }
        return if (oldProvider != null) {
            oldProvider.policyOid = provider.policyOid
            oldProvider.password = provider.password
            oldProvider.username = provider.username
            oldProvider.name = provider.name
            oldProvider.url = provider.url
            oldProvider.isLastUsed = provider.isLastUsed

            dataSource.saveAll(providers)
            true
        } else {
            false
        }
    }

    override fun count(): Int {
        return getAll().size
    }
}
