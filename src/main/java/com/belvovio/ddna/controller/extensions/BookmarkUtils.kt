/*
 * Loads a bookmark's icon as a Drawable. It first treats icon as a path inside the app's assets,
 * then as a file-system path if that throws.
 */
@file:JvmName("BookmarkUtils")

package com.belvovio.ddna.controller.extensions

import android.content.Context
import android.graphics.drawable.Drawable
import com.belvovio.ddna.model.Bookmark

fun Bookmark.bookmarkDrawableIcon(context: Context): Drawable? {
    return try {
        // use closes the asset stream after decoding. A stream that opens but decodes to nothing
        // gives null without trying the file path.
        context.assets.open(icon).use { stream ->
            Drawable.createFromStream(
                stream,
                null
            )
        }
    } catch (ex: Exception) {
        // Not an asset: try the icon as a file path instead
        try {
            Drawable.createFromPath(
                icon
            )
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
