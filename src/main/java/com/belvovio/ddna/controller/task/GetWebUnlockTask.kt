/*
 * Fetches token info for a remote profile through SignCloudServerUtils in the background step of a
 * CryptokiAsyncTask and returns its webunlock flag, or false when no flag is available.
 */
package com.belvovio.ddna.controller.task

import android.annotation.SuppressLint
import android.app.Activity
import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.exception.ErrorMessage
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.SignCloudServerUtils
import com.belvovio.ddna.model.RemoteProfile

class GetWebUnlockTask(context: Activity, description: String) :
    CryptokiAsyncTask<Any?, Boolean>(context, description) {

    @SuppressLint("WrongThread")
    override fun doInBackground(vararg params: Any?): AsyncTaskResult<Boolean> {
        // With no profile argument, the result carries an IllegalArgumentException instead of a
        // value.
        if (params.size <= 0) {
            return AsyncTaskResult(IllegalArgumentException())
        }

        val profile = params[0] as RemoteProfile

        try {
            val tokenInfo = SignCloudServerUtils.getTokenInfo(
                context, profile.name,
                profile.password, null, null
            )
            // A null token info falls through to the false result at the end.
            if (tokenInfo != null) return AsyncTaskResult(tokenInfo.webunlock)
        } catch (ex: Exception) {
            // Any CryptokiException yields false rather than an error, and only the
            // token-not-inserted code also saves the profile; other exceptions become the result.
            if (ex is CryptokiException) {
                if (ex.errorCode == ErrorMessage.ERROR_TOKEN_NOT_INSERTED.toLong()) {
                    PrefUtils.saveProfile(profile)
                }
            } else {
                ex.printStackTrace()
                return AsyncTaskResult(ex)
            }
        }

        return AsyncTaskResult(false)
    }
}
