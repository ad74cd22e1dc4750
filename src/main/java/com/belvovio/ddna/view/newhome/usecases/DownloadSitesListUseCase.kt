/*
 * The operator invoke lets callers write useCase(url). The repository's DownloadSitesResult comes
 * back unchanged, so failures show up in its exception field.
 */
package com.belvovio.ddna.view.newhome.usecases

import com.belvovio.ddna.view.newhome.model.DownloadSitesResult
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository

import javax.inject.Inject

class DownloadSitesListUseCase @Inject constructor(private val sitesRepository: SitesRepository) {

    suspend operator fun invoke(url: String): DownloadSitesResult = sitesRepository.downloadSitesList(url)
}
