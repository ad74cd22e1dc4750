/*
 * Builds the bookmark list from two sources: the links configured for a country and the bookmarks
 * saved in preferences. The country comes from the saved app language when that country is
 * configured. Failing that, it comes from the device locale, and otherwise from the first
 * configured country. deleteBookmark edits only the saved bookmarks, so configured links reappear
 * on every load.
 */
package com.belvovio.ddna.view.homegiuffre.repositories

import android.content.Context

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.utils.ConfigurationManager
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.Bookmark
import com.belvovio.ddna.model.BookmarksListModel
import com.google.gson.GsonBuilder

import java.util.ArrayList
import java.util.Locale

class BookmarkRepositoryImpl(private val context: Context) : BookmarkRepository {
  
  /**
   * Configured links come first in the result and saved bookmarks follow them.
   */
  override fun loadBookmarks(language: String): List<Bookmark> {
    
    // Each branch needs both a match between the saved language and the localized name and that
    // country in the configured list. For example, with Spanish saved but ES not configured,
    // control falls through to the locale checks.
    val json = if((PrefUtils.getLanguage("") == context.getString(R.string.Italiano) && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.IT))) {
      ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.IT, context)
    } else if((PrefUtils.getLanguage("") == context.getString(R.string.Spagnolo)) && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.ES)) {
      ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES, context)
    } else if((PrefUtils.getLanguage("") == context.getString(R.string.Es_Guatemala) && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.ES_GT))) {
      ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES_GT, context)
    } else if((PrefUtils.getLanguage("") == context.getString(R.string.Es_Peru) && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.ES_PE))) {
      ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES_PE, context)
    } else {
      // Fall back to the device locale
      if (Locale.getDefault().toString() == "it_IT" && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.IT)) {
        // The country checked in the condition is the one whose links are loaded.
        ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.IT, context)
      } else if (Locale.getDefault().toString() == "es_GT" && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.ES_GT)) {
        ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES_GT, context)
      } else if (Locale.getDefault().toString() == "es_PE" && ConfigurationManager.getCountries(context).contains(ConfigurationManager.COUNTRY.ES_PE)) {
        ConfigurationManager.getLinks(ConfigurationManager.COUNTRY.ES_PE, context)
      } else {
        // With no configured countries, get(0) throws IndexOutOfBoundsException.
        ConfigurationManager.getLinks(ConfigurationManager.getCountries(context).get(0), context)
      }
    }
    val gson = GsonBuilder().create()
    val bookmarkList: BookmarksListModel?

    // The stored links text is left open (see SitesDataSourceImpl): close the array and object.
    bookmarkList = gson?.fromJson(if (json.isNotEmpty()) json + "]}" else json, BookmarksListModel::class.java)
    val returnList = ArrayList<Bookmark>()
    returnList.addAll(bookmarkList?.sites ?: emptyList())
    // Nothing removes duplicates, so a saved bookmark with the same URL as a configured link
    // appears twice.
    returnList.addAll(PrefUtils.loadBookmarks())
    return returnList
  }

  override fun deleteBookmark(url: String): Boolean {
    val bookmarks = PrefUtils.loadBookmarks()
    // find takes only the first match, so other saved entries with the same URL stay.
    val bookmark = bookmarks.find { it.url == url }
    bookmark?.let {
      bookmarks.remove(it)
      PrefUtils.saveBookmarks(bookmarks)
    }
    // Returns true even when no bookmark matched and nothing was saved.
    return true
  }
}
