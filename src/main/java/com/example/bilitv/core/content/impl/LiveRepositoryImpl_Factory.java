/*
 * Produces LiveRepositoryImpl instances for Dagger from an EndpointRequestFactory provider and an
 * ApiExecutor provider. get resolves both and passes them to newInstance, which invokes the
 * constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveRepositoryImpl_Factory implements Factory<LiveRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Stores both providers without querying them; they are resolved only inside get.
   */
  public LiveRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public LiveRepositoryImpl get() {
    // Returns a new LiveRepositoryImpl on each call, resolving requestFactoryProvider first to
    // match the parameter order of newInstance.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static LiveRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new LiveRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider);
  }

  public static LiveRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor) {
    return new LiveRepositoryImpl(requestFactory, apiExecutor);
  }
}
