/*
 * Supplies EndpointRequestFactory through NetworkModule's provideEndpointRequestFactory, combining
 * a WbiKeyProvider with a BiliHttpClient. get() resolves both providers, passes them to the module
 * singleton and rejects a null result. Unlike EndpointRequestFactory_Factory, which calls the
 * constructor, this path lets the module decide which object is returned.
 */
package com.example.bilitv.core.network.di;

import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;
import com.example.bilitv.core.network.wbi.WbiKeyProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideEndpointRequestFactoryFactory implements Factory<EndpointRequestFactory> {
  private final Provider<WbiKeyProvider> keyProvider;

  private final Provider<BiliHttpClient> clientProvider;

  public NetworkModule_ProvideEndpointRequestFactoryFactory(Provider<WbiKeyProvider> keyProvider,
      Provider<BiliHttpClient> clientProvider) {
    this.keyProvider = keyProvider;
    this.clientProvider = clientProvider;
  }

  @Override
  public EndpointRequestFactory get() {
    // The key provider is resolved first and the client second, which matches the module method's
    // parameter order.
    return provideEndpointRequestFactory(keyProvider.get(), clientProvider.get());
  }

  public static NetworkModule_ProvideEndpointRequestFactoryFactory create(
      Provider<WbiKeyProvider> keyProvider, Provider<BiliHttpClient> clientProvider) {
    return new NetworkModule_ProvideEndpointRequestFactoryFactory(keyProvider, clientProvider);
  }

  public static EndpointRequestFactory provideEndpointRequestFactory(WbiKeyProvider provider,
      BiliHttpClient client) {
    // A null return from the module method throws NullPointerException here instead of reaching
    // callers.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideEndpointRequestFactory(provider, client));
  }
}
