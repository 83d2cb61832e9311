/*
 * Constructs CreatorRepositoryImpl for Dagger from an EndpointRequestFactory provider and an
 * ApiExecutor provider. create and the public constructor are two equivalent ways to capture them.
 * get resolves both before passing them to newInstance.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CreatorRepositoryImpl_Factory implements Factory<CreatorRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  public CreatorRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public CreatorRepositoryImpl get() {
    // Resolves requestFactoryProvider before apiExecutorProvider, matching the parameter order of
    // newInstance, and returns a new repository on every call.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static CreatorRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new CreatorRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider);
  }

  public static CreatorRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor) {
    return new CreatorRepositoryImpl(requestFactory, apiExecutor);
  }
}
