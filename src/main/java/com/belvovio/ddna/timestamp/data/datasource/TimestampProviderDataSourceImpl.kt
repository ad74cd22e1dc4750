/*
 * Stores the whole timestamp provider list as one JSON string in a private SharedPreferences file.
 * saveAll serializes the list with Gson under a single key, and getAll parses that string back,
 * returning an empty list when nothing has been saved.
 */
package com.belvovio.ddna.timestamp.data.datasource

import android.content.Context
import android.content.SharedPreferences
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken

class TimestampProviderDataSourceImpl(context: Context) : TimestampProviderDataSource {
    private val SHARED_PREFERENCES_NAME = "__timestamp_providers__"
    private val PROVIDERS = "PROVIDERS"

    private val preferences: SharedPreferences =
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    private val gson: Gson = GsonBuilder().create()

    override fun getAll(): List<TimestampProviderModel> {
        val storedJson = readProvidersJson()
        var providers: List<TimestampProviderModel>? = null
        // The anonymous TypeToken keeps the List element type that erasure would otherwise drop,
        // so Gson builds TimestampProviderModel items instead of generic maps.
        if (storedJson != null) providers = gson.fromJson(storedJson, object : TypeToken<List<TimestampProviderModel>>(){}.type)
        return providers ?: emptyList()
    }

    override fun saveAll(providers: List<TimestampProviderModel>) {
        val strProviders = gson.toJson(providers, object : TypeToken<List<TimestampProviderModel>>(){}.type)
        val editor = preferences.edit()
        editor.putString(PROVIDERS, strProviders)
        // apply commits to memory at once and writes to disk in the background, so a following
        // getAll already sees the new list.
        editor.apply()

    }

    private fun readProvidersJson(): String? {
        return preferences.getString(PROVIDERS, null)
    }


}
