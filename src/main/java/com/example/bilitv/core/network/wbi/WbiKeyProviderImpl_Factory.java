/*
 * Builds WbiKeyProviderImpl directly through its constructor from a BiliHttpClient resolved on
 * each get() call, so every call yields a new instance. No null check is needed because a
 * constructor cannot return null.
 */
package com.example.bilitv.core.network.wbi;

import com.example.bilitv.core.network.BiliHttpClient;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WbiKeyProviderImpl_Factory implements Factory<WbiKeyProviderImpl> {
  private final Provider<BiliHttpClient> httpClientProvider;

  public WbiKeyProviderImpl_Factory(Provider<BiliHttpClient> httpClientProvider) {
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public WbiKeyProviderImpl get() {
    return newInstance(httpClientProvider.get());
  }

  public static WbiKeyProviderImpl_Factory create(Provider<BiliHttpClient> httpClientProvider) {
    return new WbiKeyProviderImpl_Factory(httpClientProvider);
  }

  public static WbiKeyProviderImpl newInstance(BiliHttpClient httpClient) {
    return new WbiKeyProviderImpl(httpClient);
  }
}
