/*
 * Creates EndpointRequestFactory objects from a WbiKeyProvider and a BiliHttpClient. Both are
 * resolved from providers each time get() runs and are passed unchanged to the constructor through
 * newInstance.
 */
package com.example.bilitv.core.network;

import com.example.bilitv.core.network.wbi.WbiKeyProvider;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class EndpointRequestFactory_Factory implements Factory<EndpointRequestFactory> {
  /**
   * Holds a provider of WbiKeyProvider objects, not a key itself.
   */
  private final Provider<WbiKeyProvider> wbiKeyProvider;

  private final Provider<BiliHttpClient> httpClientProvider;

  public EndpointRequestFactory_Factory(Provider<WbiKeyProvider> wbiKeyProvider,
      Provider<BiliHttpClient> httpClientProvider) {
    this.wbiKeyProvider = wbiKeyProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public EndpointRequestFactory get() {
    // The key provider is resolved before the HTTP client, and because both calls happen on every
    // get(), a new EndpointRequestFactory is built each time.
    return newInstance(wbiKeyProvider.get(), httpClientProvider.get());
  }

  public static EndpointRequestFactory_Factory create(Provider<WbiKeyProvider> wbiKeyProvider,
      Provider<BiliHttpClient> httpClientProvider) {
    return new EndpointRequestFactory_Factory(wbiKeyProvider, httpClientProvider);
  }

  public static EndpointRequestFactory newInstance(WbiKeyProvider wbiKeyProvider,
      BiliHttpClient httpClient) {
    return new EndpointRequestFactory(wbiKeyProvider, httpClient);
  }
}
