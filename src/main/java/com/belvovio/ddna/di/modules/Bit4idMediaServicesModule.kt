package com.belvovio.ddna.di.modules

import android.content.Context
import com.belvovio.bms.bit4locationmanager.Bit4LocationManager
import com.belvovio.bms.bit4locationmanager.google.Bit4LocationManagerGoogle
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent

/**
 * Hilt module to expose Bit4idMediaServices components
 */
@Module
@InstallIn(SingletonComponent::class)
object Bit4idMediaServicesModule {

    /**
     * Provides [Bit4LocationManager] instance
     * @param context our application's [Context]
     *
     * @return our application geolocation manager instance
     */
    @Provides
    fun provideLocationService(@ApplicationContext context: Context): Bit4LocationManager =
            Bit4LocationManager.Builder()
                    .context(context)
                    .manager(Bit4LocationManagerGoogle())
                    .build()

}
