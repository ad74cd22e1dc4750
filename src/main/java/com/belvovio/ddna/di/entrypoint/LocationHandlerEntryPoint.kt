package com.belvovio.ddna.di.entrypoint

import com.belvovio.bms.bit4locationmanager.Bit4LocationManager
import com.belvovio.ddna.view.newhome.repository.interfaces.SitesRepository
import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hilt entrypoint layer in charge to expose app wide singleton implementations
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface LocationHandlerEntryPoint {

    /**
     * Lets code that Hilt cannot inject fetch the location manager from the singleton component.
     */
    fun locationService(): Bit4LocationManager

    fun sitesRepository(): SitesRepository

}
