/*
 * Classifies files as detached timestamps by checking their upper-cased extension against
 * Constants.TIMESTAMPS_DETATCHED, and finds the Timestamps folder under the Documents storage
 * directory.
 */
package com.belvovio.bit4signtool.timestamp.utils

import android.net.Uri
import android.os.Environment
import com.belvovio.ddna.Constants
import com.belvovio.bit4utils.io.FileUtils
import java.io.File

object TimestampUtils {
    @JvmStatic
    fun isTimestampFileDetatched(filePath: String?): Boolean {
        var isDetatched = false
        val ext = FileUtils.getFileExtension(filePath)
        // No extension gives false; otherwise ".abc" is compared as "ABC".
        if (ext.isNotEmpty()) {
            // skip the leading dot of the extension
            isDetatched = Constants.TIMESTAMPS_DETATCHED.contains(ext.substring(1).toUpperCase())
        }
        return isDetatched
    }

    @JvmStatic
    fun getTimestampsStorageFolder(publicOrPrivate: String?): File {
        val storeDir: File = FileUtils.getStorageDir(Environment.DIRECTORY_DOCUMENTS, publicOrPrivate)
        // Appends a path segment to give <storeDir>/Timestamps; the folder is not created here.
        val uri = Uri.withAppendedPath(Uri.parse(storeDir.path), "Timestamps")
        return File(uri.toString())
    }

    @JvmStatic
    fun isDetatchedTimestamp(value: String): Boolean {
        // Expects a bare extension without the dot, unlike isTimestampFileDetatched, which strips
        // the dot itself.
        return Constants.TIMESTAMPS_DETATCHED.contains(value.toUpperCase())
    }
}
