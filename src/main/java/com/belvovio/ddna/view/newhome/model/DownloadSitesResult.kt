/*
 * Carries downloaded bookmark countries and any exception; both default to null.
 */
package com.belvovio.ddna.view.newhome.model

import com.belvovio.ddna.model.BookmarkCountry

data class DownloadSitesResult(
    val remoteCountries: List<BookmarkCountry>? = null,
    val exception: Exception? = null
)
