/*
 * Converts between image bytes, bitmaps and Base64 text. It also builds an ImageFileModel from an
 * image file's absolute path and its PNG-encoded Base64 content.
 */
package com.belvovio.ddna.controller.extensions

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.belvovio.ddna.model.ImageFileModel
import java.io.ByteArrayOutputStream
import java.io.File

fun ByteArray.toBitmap(): Bitmap = BitmapFactory.decodeByteArray(this, 0, this.size)

fun Bitmap.toBase64String(): String =
    ByteArrayOutputStream().use {
        val bgBitmap = this
        it.let { baos ->
            bgBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos)
            Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT)
        }
    }

fun File.toImageFileModel(): ImageFileModel? {
    if (exists()) {
        val imagePath = absolutePath
        val imageBase64 = BitmapFactory.decodeFile(absolutePath).toBase64String()
        return ImageFileModel(imagePath, imageBase64)
    }
    // The null return value only happens when the file does not exist.
    return null
}
