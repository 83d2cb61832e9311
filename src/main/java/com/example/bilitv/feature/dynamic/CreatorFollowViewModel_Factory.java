/*
 * Builds CreatorFollowViewModel objects for Dagger from an AccountRepository provider and a
 * SessionRepository provider. Every get() asks both providers for a value and passes the pair to
 * newInstance, which is the single place the constructor is called. The static create() only wraps
 * the constructor, so callers can use either form and end up with the same factory.
 */
package com.example.bilitv.feature.dynamic;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.AccountRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class CreatorFollowViewModel_Factory implements Factory<CreatorFollowViewModel> {
  private final Provider<AccountRepository> accountsProvider;

  private final Provider<SessionRepository> sessionsProvider;

  public CreatorFollowViewModel_Factory(Provider<AccountRepository> accountsProvider,
      Provider<SessionRepository> sessionsProvider) {
    this.accountsProvider = accountsProvider;
    this.sessionsProvider = sessionsProvider;
  }

  @Override
  public CreatorFollowViewModel get() {
    // The account provider is queried before the session provider, matching the constructor's
    // parameter order.
    return newInstance(accountsProvider.get(), sessionsProvider.get());
  }

  public static CreatorFollowViewModel_Factory create(Provider<AccountRepository> accountsProvider,
      Provider<SessionRepository> sessionsProvider) {
    return new CreatorFollowViewModel_Factory(accountsProvider, sessionsProvider);
  }

  public static CreatorFollowViewModel newInstance(AccountRepository accounts,
      SessionRepository sessions) {
    return new CreatorFollowViewModel(accounts, sessions);
  }
}
