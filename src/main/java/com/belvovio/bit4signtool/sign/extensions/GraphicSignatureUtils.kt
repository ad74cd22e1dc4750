/*
 * Helpers for visible signatures: a check on the reason preferences, and a ByteArray extension
 * that stores image bytes as a PNG in the app's private files folder.
 */
package com.belvovio.bit4signtool.sign.extensions

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences
import java.io.File
import java.io.FileOutputStream

object GraphicSignatureUtils {
    /** The reason line is shown when it is switched on and a reason text is set. */
    @JvmStatic
    fun isGraphicSignatureEnabledAndAvailable(preferences: Bit4SignToolPreferences): Boolean =
        preferences.getGraphicSignatureShowReason() && !preferences.getGraphicSignatureReason().isNullOrEmpty()
}

/** Decodes these image bytes and writes them as PNG to files/[fileName]; null when they are no image. */
fun ByteArray.writeBitmapToFile(context: Context, fileName: String): File? {
    val bitmap = BitmapFactory.decodeByteArray(this, 0, size) ?: return null
    val file = File(context.filesDir, fileName)
    // FileOutputStream replaces any existing file of that name, and use closes the stream even
    // when compress throws.
    FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}
