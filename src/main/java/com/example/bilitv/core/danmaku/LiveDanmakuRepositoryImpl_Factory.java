/*
 * Supplies LiveDanmakuRepositoryImpl to Dagger from three providers. create wraps them in a
 * factory, get asks each provider for a value, and newInstance passes the request factory, API
 * executor and HTTP client to the constructor in that order.
 */
package com.example.bilitv.core.danmaku;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveDanmakuRepositoryImpl_Factory implements Factory<LiveDanmakuRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  private final Provider<BiliHttpClient> httpClientProvider;

  public LiveDanmakuRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider, Provider<BiliHttpClient> httpClientProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
    this.httpClientProvider = httpClientProvider;
  }

  @Override
  public LiveDanmakuRepositoryImpl get() {
    // Each call builds a new repository. The providers are read in argument order: request factory
    // first, then executor, then HTTP client.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get(), httpClientProvider.get());
  }

  public static LiveDanmakuRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider, Provider<BiliHttpClient> httpClientProvider) {
    return new LiveDanmakuRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider, httpClientProvider);
  }

  /**
   * This takes dependencies that are already resolved, so callers can construct the repository
   * directly without going through a Provider.
   */
  public static LiveDanmakuRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor, BiliHttpClient httpClient) {
    return new LiveDanmakuRepositoryImpl(requestFactory, apiExecutor, httpClient);
  }
}
