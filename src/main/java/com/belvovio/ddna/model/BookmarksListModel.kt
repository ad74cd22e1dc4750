package com.belvovio.ddna.model

/**
 * Model representing the bookmarks list retrieved from a remote server
 */
data class BookmarksListModel(
    val sites: List<Bookmark>
)
