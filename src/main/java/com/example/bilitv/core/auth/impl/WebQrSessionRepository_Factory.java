/*
 * Builds WebQrSessionRepository instances for Dagger from four providers: an Android Context, a
 * BiliHttpClient, an EndpointRequestFactory and an ApiExecutor. The public constructor or the
 * static create method stores the providers. get pulls one value from each and passes them to
 * newInstance, which calls the repository constructor directly.
 */
package com.example.bilitv.core.auth.impl;

import android.content.Context;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class WebQrSessionRepository_Factory implements Factory<WebQrSessionRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Only stores the providers and calls none of them, so a missing value or a null provider shows
   * up when get runs, not here.
   */
  public WebQrSessionRepository_Factory(Provider<Context> contextProvider,
      Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.contextProvider = contextProvider;
    this.httpClientProvider = httpClientProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public WebQrSessionRepository get() {
    // Each call queries all four providers in argument order and builds a fresh repository.
    // Whether the dependencies themselves are shared between repositories depends on how their
    // providers are bound.
    return newInstance(contextProvider.get(), httpClientProvider.get(), requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static WebQrSessionRepository_Factory create(Provider<Context> contextProvider,
      Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new WebQrSessionRepository_Factory(contextProvider, httpClientProvider, requestFactoryProvider, apiExecutorProvider);
  }

  /**
   * Lets a caller build the repository from dependencies that are already resolved, without going
   * through any provider.
   */
  public static WebQrSessionRepository newInstance(Context context, BiliHttpClient httpClient,
      EndpointRequestFactory requestFactory, ApiExecutor apiExecutor) {
    return new WebQrSessionRepository(context, httpClient, requestFactory, apiExecutor);
  }
}
