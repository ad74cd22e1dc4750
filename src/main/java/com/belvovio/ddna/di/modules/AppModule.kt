package com.belvovio.ddna.di.modules

import com.belvovio.bit4utils.coroutines.CoroutinesDispatcherProvider
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Hilt module to expose application scoped components
 *
 */
@Module
@InstallIn(SingletonComponent::class)
object AppModule {

    /**
     * Provides [CoroutinesDispatcherProvider]
     * @return our application [CoroutinesDispatcherProvider] instance
     */
    @Provides
    @Singleton
    fun provideCoroutinesDispatcherProvider() = CoroutinesDispatcherProvider()

}
