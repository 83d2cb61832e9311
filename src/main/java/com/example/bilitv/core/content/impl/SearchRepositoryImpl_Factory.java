/*
 * Creates SearchRepositoryImpl for Dagger from three providers: an EndpointRequestFactory, an
 * ApiExecutor and a SearchHistoryDao, pairing the network stack with a database DAO. get resolves
 * them in parameter order and forwards the values to newInstance, which calls the constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.database.SearchHistoryDao;
import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchRepositoryImpl_Factory implements Factory<SearchRepositoryImpl> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  /**
   * Source of the SearchHistoryDao, the only database dependency among this repository's inputs.
   */
  private final Provider<SearchHistoryDao> searchHistoryDaoProvider;

  public SearchRepositoryImpl_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider,
      Provider<SearchHistoryDao> searchHistoryDaoProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
    this.searchHistoryDaoProvider = searchHistoryDaoProvider;
  }

  @Override
  public SearchRepositoryImpl get() {
    // Each call yields a new repository. If any provider throws, no repository is created and the
    // exception reaches the caller.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get(), searchHistoryDaoProvider.get());
  }

  public static SearchRepositoryImpl_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider,
      Provider<SearchHistoryDao> searchHistoryDaoProvider) {
    return new SearchRepositoryImpl_Factory(requestFactoryProvider, apiExecutorProvider, searchHistoryDaoProvider);
  }

  public static SearchRepositoryImpl newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor, SearchHistoryDao searchHistoryDao) {
    return new SearchRepositoryImpl(requestFactory, apiExecutor, searchHistoryDao);
  }
}
