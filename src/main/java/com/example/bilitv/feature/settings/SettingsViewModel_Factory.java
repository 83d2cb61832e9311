/*
 * Builds SettingsViewModel instances for Dagger from three held providers: an Android Context, the
 * session repository and the user preferences store. Each get() call resolves all three providers
 * and hands the results to newInstance, which calls the constructor. create() only stores the
 * providers, so nothing is fetched until get() runs, and the static newInstance lets callers pass
 * ready values without going through any provider.
 */
package com.example.bilitv.feature.settings;

import android.content.Context;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.datastore.UserPreferencesStore;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class SettingsViewModel_Factory implements Factory<SettingsViewModel> {
  private final Provider<Context> contextProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  /**
   * Supplies the UserPreferencesStore that becomes the constructor's third argument, whatever this
   * field's name suggests.
   */
  private final Provider<UserPreferencesStore> preferencesRepositoryProvider;

  public SettingsViewModel_Factory(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserPreferencesStore> preferencesRepositoryProvider) {
    this.contextProvider = contextProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.preferencesRepositoryProvider = preferencesRepositoryProvider;
  }

  @Override
  public SettingsViewModel get() {
    // Each call fetches fresh values in argument order, context first; no instance is kept here,
    // so any reuse comes from the providers' scopes.
    return newInstance(contextProvider.get(), sessionRepositoryProvider.get(), preferencesRepositoryProvider.get());
  }

  public static SettingsViewModel_Factory create(Provider<Context> contextProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<UserPreferencesStore> preferencesRepositoryProvider) {
    return new SettingsViewModel_Factory(contextProvider, sessionRepositoryProvider, preferencesRepositoryProvider);
  }

  public static SettingsViewModel newInstance(Context context, SessionRepository sessionRepository,
      UserPreferencesStore preferencesRepository) {
    return new SettingsViewModel(context, sessionRepository, preferencesRepository);
  }
}
