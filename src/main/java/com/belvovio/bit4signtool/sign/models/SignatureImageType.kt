/*
 * Names the kind of image in a visible signature and maps each kind to its stored image path
 * through the preferences.
 */
package com.belvovio.bit4signtool.sign.models

import com.belvovio.bit4signtool.storage.Bit4SignToolPreferences

/**
 * The image drawn in a visible PDF signature. Saved by ordinal: keep the order.
 */
enum class SignatureImageType {
    NONE, SIGNATURE, INITIALS, LOGO;

    /** Path of the stored image of this type, or null when there is none. */
    fun getImagePath(preferences: Bit4SignToolPreferences): String? = when (this) {
        SIGNATURE -> preferences.getFullGraphometricalSignatureImagePath()
        INITIALS -> preferences.getInitialsGraphometricalSignatureImagePath()
        LOGO -> preferences.getCustomLogoBitmap()
        NONE -> null
    }?.path

    companion object {
        /**
         * Unknown ordinals fall back to NONE instead of throwing; for example, 4 and -1 both give
         * NONE.
         */
        @JvmStatic
        fun valueOf(ordinal: Int): SignatureImageType = values().getOrElse(ordinal) { NONE }
    }
}
