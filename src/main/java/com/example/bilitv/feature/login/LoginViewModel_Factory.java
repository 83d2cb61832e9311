/*
 * Builds LoginViewModel instances for dependency injection: the factory keeps a SessionRepository
 * provider, and each get() asks it for a repository and passes that to newInstance, which calls
 * the constructor.
 */
package com.example.bilitv.feature.login;

import com.example.bilitv.core.auth.SessionRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LoginViewModel_Factory implements Factory<LoginViewModel> {
  private final Provider<SessionRepository> sessionRepositoryProvider;

  public LoginViewModel_Factory(Provider<SessionRepository> sessionRepositoryProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public LoginViewModel get() {
    // Makes a new LoginViewModel on every call; whether the repository is shared depends on how
    // its provider is scoped.
    return newInstance(sessionRepositoryProvider.get());
  }

  public static LoginViewModel_Factory create(
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new LoginViewModel_Factory(sessionRepositoryProvider);
  }

  public static LoginViewModel newInstance(SessionRepository sessionRepository) {
    return new LoginViewModel(sessionRepository);
  }
}
