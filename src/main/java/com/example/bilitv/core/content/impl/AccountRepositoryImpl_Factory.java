/*
 * Creates AccountRepositoryImpl instances from providers of a BiliHttpClient, an
 * EndpointRequestFactory and an ApiExecutor. The providers are captured by the constructor or by
 * create. get resolves each provider and forwards the values to newInstance, which invokes the
 * repository constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class AccountRepositoryImpl_Factory implements Factory<AccountRepositoryImpl> {
  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Holds the providers without calling them, so resolving the dependencies is put off until each
   * get.
   */
  public AccountRepositoryImpl_Factory(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.httpClientProvider = httpClientProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public AccountRepositoryImpl get() {
    // Builds a new repository on every call. The arguments are resolved left to right, in the
    // order newInstance expects them.
    return newInstance(httpClientProvider.get(), requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static AccountRepositoryImpl_Factory create(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new AccountRepositoryImpl_Factory(httpClientProvider, requestFactoryProvider, apiExecutorProvider);
  }

  public static AccountRepositoryImpl newInstance(BiliHttpClient httpClient,
      EndpointRequestFactory requestFactory, ApiExecutor apiExecutor) {
    return new AccountRepositoryImpl(httpClient, requestFactory, apiExecutor);
  }
}
