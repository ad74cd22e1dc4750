/*
 * Chooses the server set from the username and builds the endpoint URL map that callers query by
 * operation key. A case-insensitive "loc:" or "dev:" prefix is stripped from username and sets
 * env, switching both the main and ISAM servers to that environment. Without a prefix, the
 * production servers are used and env stays null. When the alternative-server setting is on and
 * the username contains "@", the main server comes from the alternative configuration. The URL map
 * is fixed at construction, while env and isamServerUrl remain publicly writable.
 */
package com.belvovio.ddna.controller.networking

import com.belvovio.ddna.Bit4Application
import com.belvovio.ddna.controller.utils.ConfigurationManager

import java.util.HashMap
import java.util.Locale

class EnvironmentSelector(username: String) {
    /**
     * The setter is private; only the init block rewrites username, to drop the prefix.
     */
    var username: String = username
        private set
    /**
     * These public strings are the keys for get, and each one maps to server_url plus the matching
     * path below.
     */
    val verifyPIN = "verifyPIN"
    val changePIN = "changePIN"
    val unlockPIN = "unlockPIN"
    val signRSA = "signRSA"
    val decryptRSA = "decryptRSA"
    val getObjectsRSA = "getObjectsRSA"
    val getTokenInfo = "getTokenInfo"
    val generateOtp = "generateOtp"
    private val VerifyPINURL: String = "/verify_pin"
    private val ChangePINURL: String = "/change_pin"
    private val UnlockPINURL: String = "/unlock_pin"
    private val SignRSAURL: String = "/sign_rsa"
    private val DecryptRSAURL: String = "/decrypt_rsa"
    private val GetObjectsRSAURL: String = "/get_objects"
    private val GetTokenInfoURL: String = "/token_info"
    private val GenerateOtpURL: String = "/generate_otp"

    /**
     * This runs before init while username may still carry its prefix; neither prefix contains
     * "@", so the crypto-wallet test gives the same answer, and init overwrites this value for loc
     * and dev.
     */
    private var server_url: String? = if(ConfigurationManager.isAlternativeServerEnabled(Bit4Application.getAppContext()) && isCryptoWalletAccount())
        ConfigurationManager.getAlternativeUanatacaProdServer(Bit4Application.getAppContext())
    else
        ConfigurationManager.getProdServer(Bit4Application.getAppContext())

    var isamServerUrl: String = ConfigurationManager.getIsamProdServer(Bit4Application.getAppContext())

    /**
     * Must stay above the init block, because initializers and init blocks run in source order,
     * and a later null initializer would erase "loc" or "dev".
     */
    var env: String? = null
    /**
     * Must also be declared above init so the map exists when init fills it.
     */
    private val urls: HashMap<String, String> = HashMap()

    /**
     * Called during construction, so it sees whatever username holds at that moment.
     */
    fun isCryptoWalletAccount(): Boolean{
        return username.contains("@")
    }

    init {
        // Example: "LOC:ana@x" lowercases to start with "loc:", the (?i) regex removes the first
        // "LOC:" to give "ana@x", and env becomes "loc".
        if (username.lowercase(Locale.ROOT).startsWith("loc:")) {
            this.username = Regex("(?i)loc:").replaceFirst(username, "")
            server_url = if(ConfigurationManager.isAlternativeServerEnabled(Bit4Application.getAppContext()) && isCryptoWalletAccount())
                ConfigurationManager.getAlternativeUanatacaLocServer(Bit4Application.getAppContext())
            else
                ConfigurationManager.getLocServer(Bit4Application.getAppContext())
            isamServerUrl = ConfigurationManager.getIsamLocServer(Bit4Application.getAppContext())
            this.env = "loc"
        } else if (username.lowercase(Locale.ROOT).startsWith("dev:")) {
            this.username = Regex("(?i)dev:").replaceFirst(username, "")
            server_url = if(ConfigurationManager.isAlternativeServerEnabled(Bit4Application.getAppContext()) && isCryptoWalletAccount())
                ConfigurationManager.getAlternativeUanatacaDevServer(Bit4Application.getAppContext())
            else
                ConfigurationManager.getDevServer(Bit4Application.getAppContext())
            isamServerUrl = ConfigurationManager.getIsamDevServer(Bit4Application.getAppContext())
            this.env = "dev"
        }
        // Each URL is plain concatenation: server "S" gives "S/verify_pin", and a server ending in
        // "/" yields a double slash.
        urls[verifyPIN] = server_url + VerifyPINURL
        urls[changePIN] = server_url + ChangePINURL
        urls[unlockPIN] = server_url + UnlockPINURL
        urls[signRSA] = server_url + SignRSAURL
        urls[decryptRSA] = server_url + DecryptRSAURL
        urls[getObjectsRSA] = server_url + GetObjectsRSAURL
        urls[getTokenInfo] = server_url + GetTokenInfoURL
        urls[generateOtp] = server_url + GenerateOtpURL
    }

    /**
     * Returns null for any key other than the eight stored in init.
     */
    fun get(key: String): String? {
        return urls[key]
    }
}
