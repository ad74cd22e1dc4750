/*
 * Invokable wrapper that passes the URL to the repository and returns its nullable last-modified
 * string unchanged.
 */
package com.belvovio.ddna.view.newhome.usecases

import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository

import javax.inject.Inject

class GetLastModifiedUseCase @Inject constructor(private val sitesRepository: SitesRepository) {

    suspend operator fun invoke(url: String): String? = sitesRepository.getLastModified(url)
}
