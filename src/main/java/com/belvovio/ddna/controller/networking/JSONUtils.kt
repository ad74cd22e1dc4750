/*
 * Converts any object to an org.json JSONObject by serializing it with Gson and reparsing the
 * string; non-object JSON throws JSONException.
 */
@file:JvmName("JSONUtils")

package com.belvovio.ddna.controller.networking

import com.google.gson.GsonBuilder

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun Any.toJSONObject(): JSONObject {
    val gson = GsonBuilder().create()
    val jsonString = gson.toJson(this)
    return JSONObject(jsonString)
}
