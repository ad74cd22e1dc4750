/*
 * Builds an Android DownloadManager request for a download URL. The file name comes from a
 * filename= part of Content-Disposition, or else from the URL plus an extension looked up from the
 * MIME type. Quotes are then removed and only the last path segment is kept as the name in the
 * public Downloads folder. The request carries the user agent tagged with the app suffix and the
 * WebView cookies for the URL's scheme and host.
 */
@file:JvmName("DownloadManagerUtils")

package com.belvovio.ddna.controller.utils

import android.app.DownloadManager
import android.net.Uri
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.MimeTypeMap

fun createDownloadManagerRequest(url: String, userAgent: String, contentDisposition: String, mimetype: String): DownloadManager.Request {
    var filename: String? = null

    if (contentDisposition.toLowerCase().contains("filename=")) {
        val arr = contentDisposition.split(";")
        for(value in arr) {
            if(value.toLowerCase().contains("filename=")) {
                // The whole segment is lowercased, and the last matching segment wins. For
                // example, `attachment; filename="Report.PDF"` gives ` "report.pdf"`, which the
                // quote step turns into report.pdf.
                filename = value.toLowerCase().replace("filename=", "")
            }
        }
    } else {
        filename = FileUtils.getFileNameAndExtensionOnly(url)
        val mimeMap = MimeTypeMap.getSingleton()
        // For example, URL name "doc" with mimetype application/pdf becomes "doc.pdf".
        val extensionFromMimeType = "." + mimeMap.getExtensionFromMimeType(mimetype)
        if (mimeMap.getExtensionFromMimeType(mimetype) != null) {
            if (!filename!!.endsWith(extensionFromMimeType)) {
                filename += extensionFromMimeType
            }
        }
    }

    if(filename == null) {
        throw NullPointerException()
    }

    if(filename.contains("\"")) {
        filename = filename.replace("\"", "").trim()
    }

    filename = lastPathSegment(filename)

    val ua = if(!userAgent.contains(" - DigitalDNA-App")) {
        "$userAgent - DigitalDNA-App"
    } else {
        userAgent
    }

    val uriUrl = Uri.Builder()
        .scheme(Uri.parse(url).scheme)
        .authority(Uri.parse(url).host)
        .build()

    val cookies = CookieManager.getInstance().getCookie(uriUrl.toString())

    return DownloadManager.Request(Uri.parse(url))
        .addRequestHeader("User-Agent", ua)
        .addRequestHeader("Cookie", cookies)
        .apply {
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
        }
}

private fun lastPathSegment(name: String): String {
    val base = name.substringAfterLast('/').substringAfterLast('\\').trim()
    // A bare "." or ".." becomes "_" or "__", so the name never points at a directory.
    return if (base == "." || base == "..") base.replace('.', '_') else base
}
