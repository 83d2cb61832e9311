package com.example.bilitv.feature.detail;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.AccountRepository;
import com.example.bilitv.core.content.VideoRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * Builds DetailViewModel instances from three dependencies: video, account and session
 * repositories. get() resolves each provider and passes the results to newInstance(), which calls
 * the constructor directly. create() only wraps the providers, so construction has no side
 * effects.
 */
public final class DetailViewModel_Factory implements Factory<DetailViewModel> {
  private final Provider<VideoRepository> videoRepositoryProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  /**
   * The providers are only stored here; none is queried until get() runs, so building the factory
   * does not create any repository.
   */
  public DetailViewModel_Factory(Provider<VideoRepository> videoRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.videoRepositoryProvider = videoRepositoryProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public DetailViewModel get() {
    // Arguments follow the constructor's order, video, account, session, and Java evaluates them
    // left to right, so the providers are queried in that order on each call. Every call yields a
    // new view model. Whether the repositories are shared between view models depends on the
    // providers, because this factory caches nothing.
    return newInstance(videoRepositoryProvider.get(), accountRepositoryProvider.get(), sessionRepositoryProvider.get());
  }

  public static DetailViewModel_Factory create(
      Provider<VideoRepository> videoRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new DetailViewModel_Factory(videoRepositoryProvider, accountRepositoryProvider, sessionRepositoryProvider);
  }

  /**
   * Takes already-resolved repositories, so a caller that holds them can build the view model
   * without going through providers.
   */
  public static DetailViewModel newInstance(VideoRepository videoRepository,
      AccountRepository accountRepository, SessionRepository sessionRepository) {
    return new DetailViewModel(videoRepository, accountRepository, sessionRepository);
  }
}
