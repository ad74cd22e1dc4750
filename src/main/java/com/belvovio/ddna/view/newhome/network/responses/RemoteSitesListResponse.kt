/*
 * Body that the GET sites-list call deserializes into: the list of countries.
 */
package com.belvovio.ddna.view.newhome.network.responses

import com.belvovio.ddna.model.BookmarkCountry

data class RemoteSitesListResponse(
    var countries: List<BookmarkCountry>
)
