/*
 * Builds MineViewModel instances for dependency injection from two providers, one for
 * SessionRepository and one for AccountRepository. Each get() asks both providers for a value and
 * hands them to newInstance, which calls the constructor.
 */
package com.example.bilitv.feature.mine;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.AccountRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MineViewModel_Factory implements Factory<MineViewModel> {
  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  public MineViewModel_Factory(Provider<SessionRepository> sessionRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
  }

  @Override
  public MineViewModel get() {
    // Java evaluates arguments left to right, so the session repository is fetched first; if that
    // provider throws, the account provider is never asked and no view model is built.
    return newInstance(sessionRepositoryProvider.get(), accountRepositoryProvider.get());
  }

  public static MineViewModel_Factory create(
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider) {
    return new MineViewModel_Factory(sessionRepositoryProvider, accountRepositoryProvider);
  }

  /**
   * Public and static so a MineViewModel can be built straight from ready instances, in the
   * constructor's argument order.
   */
  public static MineViewModel newInstance(SessionRepository sessionRepository,
      AccountRepository accountRepository) {
    return new MineViewModel(sessionRepository, accountRepository);
  }
}
