/*
 * Builds a HomeViewModel from four repositories that are fetched from injected providers only when
 * get() runs, so building the factory itself resolves nothing. create() wraps the providers, get()
 * pulls one value from each and passes them to newInstance(), and newInstance() calls the
 * constructor directly.
 */
package com.example.bilitv.feature.home;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.HomeRepository;
import com.example.bilitv.core.content.PlaybackCheckpointRepository;
import com.example.bilitv.core.content.VideoRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class HomeViewModel_Factory implements Factory<HomeViewModel> {
  private final Provider<HomeRepository> homeRepositoryProvider;

  private final Provider<PlaybackCheckpointRepository> checkpointRepositoryProvider;

  private final Provider<VideoRepository> videoRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  /**
   * Stores the providers without calling them. Each later get() asks them again, so whether
   * repeated calls share a repository depends on how that provider is bound.
   */
  public HomeViewModel_Factory(Provider<HomeRepository> homeRepositoryProvider,
      Provider<PlaybackCheckpointRepository> checkpointRepositoryProvider,
      Provider<VideoRepository> videoRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    this.homeRepositoryProvider = homeRepositoryProvider;
    this.checkpointRepositoryProvider = checkpointRepositoryProvider;
    this.videoRepositoryProvider = videoRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
  }

  @Override
  public HomeViewModel get() {
    // Asks each provider once per call, in the order home, checkpoint, video, session, and builds
    // a new HomeViewModel every time.
    return newInstance(homeRepositoryProvider.get(), checkpointRepositoryProvider.get(), videoRepositoryProvider.get(), sessionRepositoryProvider.get());
  }

  public static HomeViewModel_Factory create(Provider<HomeRepository> homeRepositoryProvider,
      Provider<PlaybackCheckpointRepository> checkpointRepositoryProvider,
      Provider<VideoRepository> videoRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider) {
    return new HomeViewModel_Factory(homeRepositoryProvider, checkpointRepositoryProvider, videoRepositoryProvider, sessionRepositoryProvider);
  }

  /**
   * Takes ready repositories instead of providers, so callers that already hold the dependencies
   * can build the view model without Dagger.
   */
  public static HomeViewModel newInstance(HomeRepository homeRepository,
      PlaybackCheckpointRepository checkpointRepository, VideoRepository videoRepository,
      SessionRepository sessionRepository) {
    return new HomeViewModel(homeRepository, checkpointRepository, videoRepository, sessionRepository);
  }
}
