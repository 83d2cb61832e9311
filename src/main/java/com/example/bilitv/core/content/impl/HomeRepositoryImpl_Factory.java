/*
 * Builds HomeRepositoryImpl for Dagger from providers of a BiliHttpClient, an
 * EndpointRequestFactory, an ApiExecutor and a ContentCacheDao, so it combines network
 * dependencies with a database DAO. The providers are captured by the constructor or by create.
 * get resolves each one in order and hands the values to newInstance, which calls the repository
 * constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.database.ContentCacheDao;
import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.BiliHttpClient;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeRepositoryImpl_Factory implements Factory<HomeRepositoryImpl> {
  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Supplies the ContentCacheDao, the only database dependency among this factory's inputs.
   */
  private final Provider<ContentCacheDao> contentCacheDaoProvider;

  public HomeRepositoryImpl_Factory(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider,
      Provider<ContentCacheDao> contentCacheDaoProvider) {
    this.httpClientProvider = httpClientProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
    this.contentCacheDaoProvider = contentCacheDaoProvider;
  }

  @Override
  public HomeRepositoryImpl get() {
    // Creates a fresh repository on every call. The four providers are queried left to right, so
    // if an earlier provider throws, the later ones are never called.
    return newInstance(httpClientProvider.get(), requestFactoryProvider.get(), apiExecutorProvider.get(), contentCacheDaoProvider.get());
  }

  public static HomeRepositoryImpl_Factory create(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider,
      Provider<ContentCacheDao> contentCacheDaoProvider) {
    return new HomeRepositoryImpl_Factory(httpClientProvider, requestFactoryProvider, apiExecutorProvider, contentCacheDaoProvider);
  }

  public static HomeRepositoryImpl newInstance(BiliHttpClient httpClient,
      EndpointRequestFactory requestFactory, ApiExecutor apiExecutor,
      ContentCacheDao contentCacheDao) {
    return new HomeRepositoryImpl(httpClient, requestFactory, apiExecutor, contentCacheDao);
  }
}
