/*
 * Supplies CategoryRepositoryImpl to Dagger from two providers, an EndpointRequestFactory and an
 * ApiExecutor, with no HTTP client input. get resolves both providers and hands the results to
 * newInstance, which calls the constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CategoryRepositoryImpl_Factory implements Factory<CategoryRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  public CategoryRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public CategoryRepositoryImpl get() {
    // Returns a separate repository object on each call, because newInstance always uses new.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static CategoryRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new CategoryRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider);
  }

  /**
   * Builds the repository from concrete dependencies and skips the providers entirely.
   */
  public static CategoryRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor) {
    return new CategoryRepositoryImpl(requestFactory, apiExecutor);
  }
}
