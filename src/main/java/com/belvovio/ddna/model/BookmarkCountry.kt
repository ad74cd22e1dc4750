/*
 * Pairs a country name with its remote bookmarks; both fields are mutable.
 */
package com.belvovio.ddna.model

data class BookmarkCountry(
        var name: String,
        var links: List<RemoteBookmark>
)
