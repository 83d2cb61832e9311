/*
 * Builds VideoRepositoryImpl for Dagger from providers of a BiliHttpClient, an
 * EndpointRequestFactory and an ApiExecutor. The providers are captured once. Each get resolves
 * them and passes the values to newInstance, which calls the repository constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoRepositoryImpl_Factory implements Factory<VideoRepositoryImpl> {
  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Keeps the three providers unresolved; nothing is fetched until get runs.
   */
  public VideoRepositoryImpl_Factory(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.httpClientProvider = httpClientProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public VideoRepositoryImpl get() {
    // Resolves the HTTP client first, then the request factory and the executor, and returns a new
    // repository each time.
    return newInstance(httpClientProvider.get(), requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static VideoRepositoryImpl_Factory create(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new VideoRepositoryImpl_Factory(httpClientProvider, requestFactoryProvider, apiExecutorProvider);
  }

  public static VideoRepositoryImpl newInstance(BiliHttpClient httpClient,
      EndpointRequestFactory requestFactory, ApiExecutor apiExecutor) {
    return new VideoRepositoryImpl(httpClient, requestFactory, apiExecutor);
  }
}
