/*
 * Supplies WbiKeyProvider through NetworkModule's provideWbiKeyProvider, whose only input is a
 * BiliHttpClient resolved from clientProvider on each get() call.
 */
package com.example.bilitv.core.network.di;

import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.wbi.WbiKeyProvider;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideWbiKeyProviderFactory implements Factory<WbiKeyProvider> {
  private final Provider<BiliHttpClient> clientProvider;

  public NetworkModule_ProvideWbiKeyProviderFactory(Provider<BiliHttpClient> clientProvider) {
    this.clientProvider = clientProvider;
  }

  @Override
  public WbiKeyProvider get() {
    return provideWbiKeyProvider(clientProvider.get());
  }

  public static NetworkModule_ProvideWbiKeyProviderFactory create(
      Provider<BiliHttpClient> clientProvider) {
    return new NetworkModule_ProvideWbiKeyProviderFactory(clientProvider);
  }

  public static WbiKeyProvider provideWbiKeyProvider(BiliHttpClient client) {
    // The module method decides which concrete object is returned, and a null return throws
    // NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideWbiKeyProvider(client));
  }
}
