/*
 * Declares loading bookmarks for a language and deleting one by URL.
 */
package com.belvovio.ddna.view.homegiuffre.repositories

import com.belvovio.ddna.model.Bookmark

interface BookmarkRepository {
  fun loadBookmarks(language: String): List<Bookmark>
  fun deleteBookmark(url: String): Boolean
}
