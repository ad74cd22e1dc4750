/*
 * Serializable holder for a file's name, path, MIME type and size.
 */
package com.belvovio.ddna.model.configuration

data class FileInfo (
        var name: String? = null,
        var path: String? = null,
        var mimeType: String? = null,
        var size: Long? = 0
) : java.io.Serializable
