/*
 * Renders a view into an RGB_565 bitmap over its background, or over white when it has none, and
 * writes a bitmap as a full-quality PNG into the activity cache directory, returning that path.
 * convertViewToBitmap needs the view already measured. writeFileAndGetPath recycles the bitmap it
 * is called on, so callers must not use that bitmap afterwards.
 */
@file:JvmName("GraphicSignatureImageGenerator")

package com.belvovio.ddna.view.graphicsignature.utils

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View

import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

fun View.convertViewToBitmap(): Bitmap {
    val width = measuredWidth
    val height = measuredHeight

    // A width or height of zero, as for a view not yet measured, makes createBitmap throw.
    val returnedBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

    val canvas = Canvas(returnedBitmap)
    val bgDrawable = background

    if (bgDrawable != null) {
        bgDrawable.draw(canvas)
    } else {
        canvas.drawColor(Color.WHITE)
    }

    draw(canvas)
    return returnedBitmap
}

fun Bitmap.writeFileAndGetPath(activity: Activity, fileNameWithExtension: String): String {
    var fos: FileOutputStream? = null
    var pathFile = ""
    try {
        pathFile = "${activity.cacheDir}/${fileNameWithExtension}"
        fos = FileOutputStream(pathFile)
        // Copy onto a white background so transparent areas are not black in the PNG
        val newBitmap = Bitmap.createBitmap(width, height, config)
        val canvas = Canvas(newBitmap)
        newBitmap.eraseColor(Color.WHITE)
        canvas.drawBitmap(this, 0f, 0f, null)
        // The source is recycled before compressing; only the white-backed copy is used from here
        // on.
        recycle()
        newBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
    } catch (e: FileNotFoundException) {
        e.printStackTrace()
        // An empty path tells the caller the file could not be opened.
        pathFile = ""
    } finally {
        try {
            fos?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return pathFile
}
