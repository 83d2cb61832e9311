/*
 * Builds a LiveViewModel from a LiveRepository and a SessionRepository. create() stores the
 * providers, get() resolves both on each call and delegates to newInstance(), which calls the
 * constructor.
 */
package com.example.bilitv.feature.live;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.LiveRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LiveViewModel_Factory implements Factory<LiveViewModel> {
  private final Provider<LiveRepository> liveRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  public LiveViewModel_Factory(Provider<LiveRepository> liveRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.liveRepositoryProvider = liveRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public LiveViewModel get() {
    // Asks the live provider first and then the session provider, every time, and returns a new
    // LiveViewModel per call.
    return newInstance(liveRepositoryProvider.get(), sessionRepositoryProvider.get());
  }

  public static LiveViewModel_Factory create(Provider<LiveRepository> liveRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new LiveViewModel_Factory(liveRepositoryProvider, sessionRepositoryProvider);
  }

  /**
   * Takes ready repositories, so callers that already hold them can avoid providers entirely.
   */
  public static LiveViewModel newInstance(LiveRepository liveRepository,
      SessionRepository sessionRepository) {
    return new LiveViewModel(liveRepository, sessionRepository);
  }
}
