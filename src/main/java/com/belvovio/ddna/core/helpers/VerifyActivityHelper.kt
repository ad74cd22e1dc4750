package com.belvovio.ddna.core.helpers

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.belvovio.ddna.controller.utils.FileUtils
import java.io.File

/**
 * Helper object to open files in a verification activity
 */
object VerifyActivityHelper {

    /**
     * Starts the given activity with the file to verify
     *
     * @param activity the activity from which the file is sent
     * @param clazz The activity to show
     * @param file The file to view
     * @param mimeType The mime type of the file to view
     */
    @JvmStatic
    @JvmOverloads
    @Throws(Exception::class)
    fun verify(activity: Activity, clazz: Class<out Activity?>, file: File, mimeType: String? = null) {
        val shareIntent = Intent(activity, clazz)
        shareIntent.action = Intent.ACTION_SEND

        // An explicit mimeType wins; only a null one falls back to detection from the path.
        shareIntent.type = mimeType ?: FileUtils.getMimeType(file.absolutePath)

        // A raw file URI is enough because the intent targets an activity of this app by class.
        val uri =  Uri.fromFile(file)
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        activity.startActivity(
                shareIntent
        )
    }

    /**
     * Starts the given activity with the files to verify
     *
     * @param activity the activity from which the files are sent
     * @param clazz The activity to show
     * @param paths The paths of the files to view
     */
    @JvmStatic
    @Throws(Exception::class)
    fun verify(activity: Activity,  clazz: Class<out Activity?>, paths: Array<String>) {
        val uris = paths.mapNotNull {
            if (it.startsWith("file://")) {
                Uri.parse(it)
            } else {
                Uri.fromFile(File(it))
            }
        }

        val shareIntent = Intent(activity, clazz)
        // No type is set here, unlike the single file overload, so the receiver gets only the
        // URIs.
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        shareIntent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                ArrayList(uris)
        )

        activity.startActivity(shareIntent)
    }

}
