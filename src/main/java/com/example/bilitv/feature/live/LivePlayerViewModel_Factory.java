/*
 * Builds a LivePlayerViewModel from a live repository, a playback session factory, a live danmaku
 * repository and the user preferences store. create() only wraps the four providers. get()
 * resolves each provider at call time and hands the values to newInstance(), which invokes the
 * constructor directly.
 */
package com.example.bilitv.feature.live;

import com.example.bilitv.core.content.LiveDanmakuRepository;
import com.example.bilitv.core.content.LiveRepository;
import com.example.bilitv.core.datastore.UserPreferencesStore;
import com.example.bilitv.core.player.PlaybackSessionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class LivePlayerViewModel_Factory implements Factory<LivePlayerViewModel> {
  private final Provider<LiveRepository> liveRepositoryProvider;

  private final Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;

  private final Provider<LiveDanmakuRepository> liveDanmakuRepositoryProvider;

  private final Provider<UserPreferencesStore> userPreferencesStoreProvider;

  /**
   * Keeps the providers without resolving them, so no dependency is created until get() is called.
   * Whether calls share instances is decided by each provider's binding.
   */
  public LivePlayerViewModel_Factory(Provider<LiveRepository> liveRepositoryProvider,
      Provider<PlaybackSessionFactory> playbackSessionFactoryProvider,
      Provider<LiveDanmakuRepository> liveDanmakuRepositoryProvider,
      Provider<UserPreferencesStore> userPreferencesStoreProvider) {
    this.liveRepositoryProvider = liveRepositoryProvider;
    this.playbackSessionFactoryProvider = playbackSessionFactoryProvider;
    this.liveDanmakuRepositoryProvider = liveDanmakuRepositoryProvider;
    this.userPreferencesStoreProvider = userPreferencesStoreProvider;
  }

  @Override
  public LivePlayerViewModel get() {
    // Resolves the providers in the order live, playback session factory, danmaku, preferences on
    // every call and always returns a newly constructed LivePlayerViewModel.
    return newInstance(liveRepositoryProvider.get(), playbackSessionFactoryProvider.get(), liveDanmakuRepositoryProvider.get(), userPreferencesStoreProvider.get());
  }

  public static LivePlayerViewModel_Factory create(Provider<LiveRepository> liveRepositoryProvider,
      Provider<PlaybackSessionFactory> playbackSessionFactoryProvider,
      Provider<LiveDanmakuRepository> liveDanmakuRepositoryProvider,
      Provider<UserPreferencesStore> userPreferencesStoreProvider) {
    return new LivePlayerViewModel_Factory(liveRepositoryProvider, playbackSessionFactoryProvider, liveDanmakuRepositoryProvider, userPreferencesStoreProvider);
  }

  /**
   * Skips the providers, so callers that already have the four dependencies can construct the view
   * model outside the graph.
   */
  public static LivePlayerViewModel newInstance(LiveRepository liveRepository,
      PlaybackSessionFactory playbackSessionFactory, LiveDanmakuRepository liveDanmakuRepository,
      UserPreferencesStore userPreferencesStore) {
    return new LivePlayerViewModel(liveRepository, playbackSessionFactory, liveDanmakuRepository, userPreferencesStore);
  }
}
