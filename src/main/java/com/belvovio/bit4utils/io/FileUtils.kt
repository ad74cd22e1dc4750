/*
 * Path and storage helpers on plain strings and Files, all static for Java callers. Names are
 * split on '/' only.
 */
package com.belvovio.bit4utils.io

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException

object FileUtils {
    /** The name after the last '/', e.g. "a.pdf" for "/x/a.pdf"; "" for null. */
    @JvmStatic
    fun getFileNameAndExtensionOnly(path: String?): String = path?.substringAfterLast('/') ?: ""

    /** The last extension of the file name with its dot, e.g. ".p7m" for "a.pdf.p7m"; "" when none. */
    @JvmStatic
    fun getFileExtension(path: String?): String {
        val name = getFileNameAndExtensionOnly(path)
        val dot = name.lastIndexOf('.')
        // dot > 0 means a leading dot is not an extension: ".nomedia" gives "", while "a." gives
        // ".".
        return if (dot > 0) name.substring(dot) else ""
    }

    /** The path itself when no file is there, else the first free "name-N.ext" beside it. */
    @JvmStatic
    @Throws(IOException::class)
    fun generateUniqueOutputFilename(path: String): String {
        val file = File(path)
        val dir = file.absoluteFile.parentFile ?: throw IOException("No folder for $path")
        // The parent folder is created even when the returned path is the input itself.
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")
        if (!file.exists()) return path
        // Splits at the first dot after the first character, unlike getFileExtension. For example,
        // "a.pdf.p7m" becomes main "a" and ext ".pdf.p7m", so a taken name yields "a-1.pdf.p7m",
        // then "a-2.pdf.p7m".
        val dot = file.name.indexOf('.', 1)
        val main = if (dot > 0) file.name.substring(0, dot) else file.name
        val ext = if (dot > 0) file.name.substring(dot) else ""
        var n = 1
        while (File(dir, "$main-$n$ext").exists()) n++
        return File(dir, "$main-$n$ext").path
    }

    /** Copies the asset [assetName] to [destDir]/[assetName] and returns the copy's path. */
    @JvmStatic
    fun copyResource(context: Context, assetName: String, destDir: String): String {
        val dest = File(destDir, assetName)
        // destDir must already exist; the copy overwrites any file of that name, and use closes
        // both streams.
        context.assets.open(assetName).use { input -> dest.outputStream().use { input.copyTo(it) } }
        return dest.path
    }

    /** The public storage folder of that type (Environment.DIRECTORY_*), or its subfolder [publicOrPrivate]; created when missing. */
    @JvmStatic
    fun getStorageDir(envDirType: String, publicOrPrivate: String?): File {
        val base = Environment.getExternalStoragePublicDirectory(envDirType)
        return (if (publicOrPrivate.isNullOrEmpty()) base else File(base, publicOrPrivate)).apply { mkdirs() }
    }
}
