/*
 * Dagger module that builds the network layer as a chain of singletons. One BiliHttpClient is
 * created from the application context and the AccountSessionGate. The WbiKeyProvider and the
 * EndpointRequestFactory both receive that same client, so they share one client instance within
 * the component.
 */
package com.example.bilitv.core.network.di

import android.content.Context
import com.example.bilitv.core.network.AccountSessionGate
import com.example.bilitv.core.network.BiliHttpClient
import com.example.bilitv.core.network.EndpointRequestFactory
import com.example.bilitv.core.network.wbi.WbiKeyProvider
import com.example.bilitv.core.network.wbi.WbiKeyProviderImpl
import dagger.Module
import dagger.Provides
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Singleton

@Module
object NetworkModule {

    @Provides
    @Singleton
    fun provideBiliHttpClient(
        @ApplicationContext context: Context,
        accountSessionGate: AccountSessionGate
    ): BiliHttpClient = BiliHttpClient(context, accountSessionGate)

    @Provides
    @Singleton
    fun provideWbiKeyProvider(client: BiliHttpClient): WbiKeyProvider = WbiKeyProviderImpl(client)

    /**
     * The factory depends on both the key provider and the client, so Dagger builds the client and
     * the provider first.
     */
    @Provides
    @Singleton
    fun provideEndpointRequestFactory(
        keyProvider: WbiKeyProvider,
        client: BiliHttpClient
    ): EndpointRequestFactory = EndpointRequestFactory(keyProvider, client)
}
