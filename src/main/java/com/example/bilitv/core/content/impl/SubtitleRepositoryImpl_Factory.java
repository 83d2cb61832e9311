/*
 * Produces SubtitleRepositoryImpl for Dagger from an EndpointRequestFactory provider and an
 * ApiExecutor provider, with no HTTP client or database input. get resolves both providers and
 * delegates to newInstance, which calls the constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SubtitleRepositoryImpl_Factory implements Factory<SubtitleRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  public SubtitleRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public SubtitleRepositoryImpl get() {
    // Returns a separate SubtitleRepositoryImpl on each call.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static SubtitleRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new SubtitleRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider);
  }

  /**
   * Builds the repository straight from dependencies that are already resolved, without using the
   * stored providers.
   */
  public static SubtitleRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor) {
    return new SubtitleRepositoryImpl(requestFactory, apiExecutor);
  }
}
