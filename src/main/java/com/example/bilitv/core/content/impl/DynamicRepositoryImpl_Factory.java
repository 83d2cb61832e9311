/*
 * Builds DynamicRepositoryImpl for Dagger from four providers: a BiliHttpClient, an
 * EndpointRequestFactory, an ApiExecutor and a CreatorRepository. Besides its network dependencies
 * it also depends on another repository, reached through the CreatorRepository type rather than a
 * concrete class. get resolves all four providers in parameter order and forwards them to
 * newInstance, which calls the constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.content.CreatorRepository;
import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DynamicRepositoryImpl_Factory implements Factory<DynamicRepositoryImpl> {
  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Typed as CreatorRepository, so whatever implementation is bound to that type is injected here.
   */
  private final Provider<CreatorRepository> creatorRepositoryProvider;

  public DynamicRepositoryImpl_Factory(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider,
      Provider<CreatorRepository> creatorRepositoryProvider) {
    this.httpClientProvider = httpClientProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
    this.creatorRepositoryProvider = creatorRepositoryProvider;
  }

  @Override
  public DynamicRepositoryImpl get() {
    // Each call resolves every provider, including creatorRepositoryProvider, and creates a new
    // repository. Whether the CreatorRepository is shared between calls depends on how it is
    // bound.
    return newInstance(httpClientProvider.get(), requestFactoryProvider.get(), apiExecutorProvider.get(), creatorRepositoryProvider.get());
  }

  public static DynamicRepositoryImpl_Factory create(
      Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider,
      Provider<CreatorRepository> creatorRepositoryProvider) {
    return new DynamicRepositoryImpl_Factory(httpClientProvider, requestFactoryProvider, apiExecutorProvider, creatorRepositoryProvider);
  }

  public static DynamicRepositoryImpl newInstance(BiliHttpClient httpClient,
      EndpointRequestFactory requestFactory, ApiExecutor apiExecutor,
      CreatorRepository creatorRepository) {
    return new DynamicRepositoryImpl(httpClient, requestFactory, apiExecutor, creatorRepository);
  }
}
