package com.belvovio.ddna.model

import android.graphics.Bitmap
import android.util.Base64
import com.belvovio.ddna.controller.extensions.toBitmap
import java.io.File
import java.io.FileNotFoundException
import java.io.Serializable

/**
 * A utility class whose role is to keep both the [File] file path reference,
 * and the [Base64] encoded content strings.
 *
 * @property filePath the path where the file is located
 * @property base64Content the [Base64] representation of the base64Content
 */
data class ImageFileModel(
        val filePath: String = "",
        val base64Content: String) : Serializable {

    /**
     * Checks for file existence.
     *
     * @return [Boolean.true] if exists.
     */
    fun exists() = fileExists || base64Content.isNotEmpty()

    /**
     * Checks for file existence.
     *
     * @return [Boolean.true] if exists.
     */
    val fileExists: Boolean
        get() = try {
            // An empty path counts as missing without touching the file system.
            filePath.isNotEmpty() && File(filePath).exists()
        } catch (e: FileNotFoundException) {
            false
        }

    /**
     * Getter of the [File] reference.
     *
     * @return the [File] object if exists, null otherwise.
     */
    val file: File?
        get() = if (filePath.isNotEmpty()) File(filePath) else null

    /**
     * Getter for the [Bitmap] reference.
     *
     * @return the [Bitmap] object if string reference is not blank, null otherwise.
     */
    val bitmap: Bitmap?
        get() = try {
            // Any failure, such as invalid Base64 or undecodable bytes, is caught below and
            // reported as null.
            val decodedString: ByteArray = Base64.decode(base64Content, Base64.DEFAULT)
            decodedString.toBitmap()
        } catch (e: Exception) {
            null
        }

    /**
     * trimIndent strips the surrounding blank lines and indentation, leaving exactly
     * "path###content" for from() to split.
     */
    override fun toString() = """
            $filePath$SEPARATOR$base64Content
        """.trimIndent()

    companion object {

        /**
         * Creates an [ImageFileModel] from its [String] encoding, using the [SEPARATOR].
         *
         * @param value the [String] to decode.
         * @return the [ImageFileModel] obtained from the [String].
         */
        fun from(value: String): ImageFileModel {
            // "a###b" gives ("a", "b"). Text without the separator gives first == last, so both
            // fields hold the whole string. "" gives ("", "").
            val values = value.split(SEPARATOR)
            return ImageFileModel(values.first(), values.last())
        }

        /**
         * The separator that is used both in the [Bitmap] -> [String] and
         * [String] -> [Bitmap] methods.
         */
        const val SEPARATOR = "###"
    }
}
