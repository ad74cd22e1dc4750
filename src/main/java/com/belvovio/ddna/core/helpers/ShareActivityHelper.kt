package com.belvovio.ddna.core.helpers

import android.app.Activity
import android.content.Intent
import androidx.core.content.FileProvider
import com.belvovio.ddna.controller.utils.FileUtils
import com.belvovio.ddna.core.R
import java.io.File

/**
 * Helper object to share a file with an external app
 */
object ShareActivityHelper {

    /**
     * Opens an Intent Chooser to choose which external app will share the file
     *
     * @param activity the activity from which the file is shared
     * @param filePath the path of the file to share
     */
    @JvmStatic
    @Throws(Exception::class)
    fun share(activity: Activity, filePath: String) {
        val file = File(filePath)

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND
        shareIntent.type = FileUtils.getMimeType(file)

        // The authority must match the provider declared in the manifest as
        // "<packageName>.fileprovider", or getUriForFile throws for the file.
        val uri = FileProvider.getUriForFile(activity,
                activity.packageName + ".fileprovider",
                file
        )
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri)

        activity.startActivity(
                Intent.createChooser(shareIntent, activity.getString(R.string.share_uppercase))
        )
    }

    @JvmStatic
    @Throws(Exception::class)
    fun share(activity: Activity, paths: Array<String>) {
        // getUriForFile never returns null here, so mapNotNull drops nothing; a path outside the
        // provider's roots throws instead.
        val uris = paths.mapNotNull {
            FileProvider.getUriForFile(activity,
                    activity.packageName + ".fileprovider",
                    File(it)
            )
        }

        val shareIntent = Intent()
        shareIntent.action = Intent.ACTION_SEND_MULTIPLE
        // A wildcard type is used because the files may have different MIME types.
        shareIntent.type = "*/*"
        shareIntent.putParcelableArrayListExtra(
                Intent.EXTRA_STREAM,
                ArrayList(uris)
        )

        activity.startActivity(
                Intent.createChooser(shareIntent, activity.getString(R.string.share_uppercase))
        )
    }

}
