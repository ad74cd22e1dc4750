/*
 * Holds one bookmark's logo, link and display text as three mutable strings.
 */
package com.belvovio.ddna.model

/**
 * All three values must be given, since none has a default.
 */
data class RemoteBookmark(
    var linkLogo: String,
    var linkURL: String,
    var linkText: String,
)
