/*
 * Produces CommentRepositoryImpl objects for Dagger from an EndpointRequestFactory provider and an
 * ApiExecutor provider. The providers are stored once at construction. Each get resolves them and
 * delegates to newInstance, the one place in this class where the constructor is called.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommentRepositoryImpl_Factory implements Factory<CommentRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Keeps the provider references as given. A null provider fails with a NullPointerException only
   * when get dereferences it.
   */
  public CommentRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public CommentRepositoryImpl get() {
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static CommentRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new CommentRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider);
  }

  public static CommentRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor) {
    return new CommentRepositoryImpl(requestFactory, apiExecutor);
  }
}
