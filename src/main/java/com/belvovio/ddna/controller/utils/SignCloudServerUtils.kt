package com.belvovio.ddna.controller.utils

import android.content.Context
import com.belvovio.ddna.controller.exception.InvalidCredentialsException
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.networking.models.TokenInfoModel
import com.belvovio.ddna.controller.networking.requests.TokenInfoRequest
import com.belvovio.ddna.controller.networking.responses.TokenInfoResponse
import com.belvovio.ddna.controller.networking.toJSONObject
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Client of the remote signing server ("cloud" profiles): each call posts the account's credentials, with the
 * username's environment prefix removed, to the endpoint that [EnvironmentSelector] picks for the username.
 */
object SignCloudServerUtils {
    const val ERR_JSON = "error"
    const val RES_JSON = "result"

    @Throws(JSONParser.JSONParserException::class, InvalidCredentialsException::class, JSONException::class)
    private fun post(context: Context, username: String, password: String, action: EnvironmentSelector.() -> String, body: JSONObject?): JSONObject {
        val env = EnvironmentSelector(username)
        val json = (body ?: JSONObject()).put("username", env.username).put("password", password)
        return JSONParser(CustomHttpClient.build(context, env)).makeHttpRequest(env.get(env.action()), "POST", json)
    }

    /** The server's error, when the reply carries one, as the exception the other calls throw. */
    @Throws(JSONParser.JSONParserException::class)
    private fun checked(reply: JSONObject): JSONObject {
        JSONParser.JSONParserException.build(reply)?.let { throw it }
        return reply
    }

    @JvmStatic
    @Throws(JSONParser.JSONParserException::class, InvalidCredentialsException::class, JSONException::class)
    fun getTokenInfo(context: Context, username: String, password: String, identifier: Any?, type: String?): TokenInfoModel? {
        val body = TokenInfoRequest(username, password, identifier, type).toJSONObject()
        val reply = checked(post(context, username, password, { getTokenInfo }, body))
        return Gson().fromJson(reply.toString(), TokenInfoResponse::class.java).result
    }

    @JvmStatic
    @Throws(JSONParser.JSONParserException::class, InvalidCredentialsException::class, JSONException::class)
    fun JSONGetObjectsRSA(context: Context, username: String, password: String, type: String, identifier: Any?): JSONObject =
        checked(post(context, username, password, { getObjectsRSA },
            JSONObject().put("type", type).put("identifier", identifier)))

    @JvmStatic
    @Throws(JSONParser.JSONParserException::class, InvalidCredentialsException::class, JSONException::class)
    fun JSONChangePIN(context: Context, username: String, password: String, oldPin: String, newPin: String): JSONObject =
        checked(post(context, username, password, { changePIN },
            JSONObject().put("old_pin", oldPin).put("new_pin", newPin)))

    @JvmStatic
    @Throws(JSONParser.JSONParserException::class, InvalidCredentialsException::class, JSONException::class)
    fun JSONUnlockPIN(context: Context, username: String, password: String, unlockCode: String, newPin: String): JSONObject =
        checked(post(context, username, password, { unlockPIN },
            JSONObject().put("unlock_code", unlockCode).put("new_pin", newPin)))

    /** The reply as it comes: [RES_JSON] holds the Base64 signature, [ERR_JSON] null or the server's error code. */
    @JvmStatic
    @Throws(JSONParser.JSONParserException::class, InvalidCredentialsException::class, JSONException::class)
    fun JSONSignRSA(context: Context, username: String, password: String, pin: String?, digestAlgorithm: String,
                    data: String, otp: String?): JSONObject =
        post(context, username, password, { signRSA }, JSONObject().put("pin", pin)
            .put("digest_algorithm", digestAlgorithm).put("data", data).put("otp", otp ?: JSONObject.NULL))
}
