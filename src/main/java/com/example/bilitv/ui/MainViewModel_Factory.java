/*
 * Builds MainViewModel instances for Dagger from providers of the session repository and the user
 * preferences store. get() resolves both providers on every call and passes the results to
 * newInstance, which invokes the constructor. create() wraps the providers without resolving them,
 * so construction cost is paid only when get() runs.
 */
package com.example.bilitv.ui;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.datastore.UserPreferencesStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class MainViewModel_Factory implements Factory<MainViewModel> {
  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<UserPreferencesStore> userPreferencesStoreProvider;

  public MainViewModel_Factory(Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserPreferencesStore> userPreferencesStoreProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.userPreferencesStoreProvider = userPreferencesStoreProvider;
  }

  @Override
  public MainViewModel get() {
    // Providers are asked in constructor-argument order, session repository first; nothing is
    // cached, so instance reuse depends on the providers' scopes.
    return newInstance(sessionRepositoryProvider.get(), userPreferencesStoreProvider.get());
  }

  public static MainViewModel_Factory create(
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserPreferencesStore> userPreferencesStoreProvider) {
    return new MainViewModel_Factory(sessionRepositoryProvider, userPreferencesStoreProvider);
  }

  public static MainViewModel newInstance(SessionRepository sessionRepository,
      UserPreferencesStore userPreferencesStore) {
    return new MainViewModel(sessionRepository, userPreferencesStore);
  }
}
