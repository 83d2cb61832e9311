/*
 * Builds SearchViewModel instances for Dagger from two held providers. Each get() call pulls one
 * value from each provider and passes them to newInstance, which calls the constructor directly.
 * create() only wraps the providers, so no dependency is resolved until get() runs.
 */
package com.example.bilitv.feature.search;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.SearchRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SearchViewModel_Factory implements Factory<SearchViewModel> {
  private final Provider<SearchRepository> searchRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  public SearchViewModel_Factory(Provider<SearchRepository> searchRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.searchRepositoryProvider = searchRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public SearchViewModel get() {
    // Providers are asked in constructor-argument order, search repository first, on every call;
    // nothing is cached here, so any reuse of instances comes from the providers' own scope.
    return newInstance(searchRepositoryProvider.get(), sessionRepositoryProvider.get());
  }

  public static SearchViewModel_Factory create(
      Provider<SearchRepository> searchRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new SearchViewModel_Factory(searchRepositoryProvider, sessionRepositoryProvider);
  }

  public static SearchViewModel newInstance(SearchRepository searchRepository,
      SessionRepository sessionRepository) {
    return new SearchViewModel(searchRepository, sessionRepository);
  }
}
