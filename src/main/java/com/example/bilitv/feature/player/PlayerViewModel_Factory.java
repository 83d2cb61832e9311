/*
 * Builds PlayerViewModel instances for dependency injection from nine providers covering video,
 * account, session, reading and writing playback checkpoints, playback sessions, subtitles,
 * danmaku and user preferences. The constructor and create() only store the providers. No
 * dependency is fetched until get(), which pulls one value from each provider and passes them to
 * newInstance in the PlayerViewModel constructor's order.
 */
package com.example.bilitv.feature.player;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.AccountRepository;
import com.example.bilitv.core.content.PlaybackCheckpointRepository;
import com.example.bilitv.core.content.PlaybackCheckpointWriter;
import com.example.bilitv.core.content.SubtitleRepository;
import com.example.bilitv.core.content.VideoRepository;
import com.example.bilitv.core.danmaku.DanmakuSource;
import com.example.bilitv.core.datastore.UserPreferencesStore;
import com.example.bilitv.core.player.PlaybackSessionFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlayerViewModel_Factory implements Factory<PlayerViewModel> {
  private final Provider<VideoRepository> videoRepositoryProvider;

  private final Provider<AccountRepository> accountRepositoryProvider;

  private final Provider<SessionRepository> sessionRepositoryProvider;

  /**
   * Checkpoint reading and writing are separate bindings here, so each can come from a different
   * object.
   */
  private final Provider<PlaybackCheckpointRepository> checkpointRepositoryProvider;

  private final Provider<PlaybackCheckpointWriter> checkpointWriterProvider;

  private final Provider<PlaybackSessionFactory> playbackSessionFactoryProvider;

  private final Provider<SubtitleRepository> subtitleRepositoryProvider;

  /**
   * Named as a repository but typed DanmakuSource; the type, not the name, decides which binding
   * is injected.
   */
  private final Provider<DanmakuSource> danmakuRepositoryProvider;

  /**
   * Also typed UserPreferencesStore despite its repository name.
   */
  private final Provider<UserPreferencesStore> userPreferencesRepositoryProvider;

  /**
   * Stores the providers without calling them, so building the factory creates no repository,
   * store or session factory.
   */
  public PlayerViewModel_Factory(Provider<VideoRepository> videoRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<PlaybackCheckpointRepository> checkpointRepositoryProvider,
      Provider<PlaybackCheckpointWriter> checkpointWriterProvider,
      Provider<PlaybackSessionFactory> playbackSessionFactoryProvider,
      Provider<SubtitleRepository> subtitleRepositoryProvider,
      Provider<DanmakuSource> danmakuRepositoryProvider,
      Provider<UserPreferencesStore> userPreferencesRepositoryProvider) {
    this.videoRepositoryProvider = videoRepositoryProvider;
    this.accountRepositoryProvider = accountRepositoryProvider;
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.checkpointRepositoryProvider = checkpointRepositoryProvider;
    this.checkpointWriterProvider = checkpointWriterProvider;
    this.playbackSessionFactoryProvider = playbackSessionFactoryProvider;
    this.subtitleRepositoryProvider = subtitleRepositoryProvider;
    this.danmakuRepositoryProvider = danmakuRepositoryProvider;
    this.userPreferencesRepositoryProvider = userPreferencesRepositoryProvider;
  }

  @Override
  public PlayerViewModel get() {
    // Arguments are evaluated left to right, so the providers are queried from video to user
    // preferences. If one throws, later providers are not called and no view model is made. Each
    // successful call yields a new PlayerViewModel.
    return newInstance(videoRepositoryProvider.get(), accountRepositoryProvider.get(), sessionRepositoryProvider.get(), checkpointRepositoryProvider.get(), checkpointWriterProvider.get(), playbackSessionFactoryProvider.get(), subtitleRepositoryProvider.get(), danmakuRepositoryProvider.get(), userPreferencesRepositoryProvider.get());
  }

  /**
   * Returns a new factory on each call; the nine providers must be passed in the same order as the
   * constructor's parameters.
   */
  public static PlayerViewModel_Factory create(Provider<VideoRepository> videoRepositoryProvider,
      Provider<AccountRepository> accountRepositoryProvider,
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<PlaybackCheckpointRepository> checkpointRepositoryProvider,
      Provider<PlaybackCheckpointWriter> checkpointWriterProvider,
      Provider<PlaybackSessionFactory> playbackSessionFactoryProvider,
      Provider<SubtitleRepository> subtitleRepositoryProvider,
      Provider<DanmakuSource> danmakuRepositoryProvider,
      Provider<UserPreferencesStore> userPreferencesRepositoryProvider) {
    return new PlayerViewModel_Factory(videoRepositoryProvider, accountRepositoryProvider, sessionRepositoryProvider, checkpointRepositoryProvider, checkpointWriterProvider, playbackSessionFactoryProvider, subtitleRepositoryProvider, danmakuRepositoryProvider, userPreferencesRepositoryProvider);
  }

  /**
   * Public and static so a PlayerViewModel can be built directly from ready instances without
   * providers; the arguments go to the constructor unchanged and in the same order.
   */
  public static PlayerViewModel newInstance(VideoRepository videoRepository,
      AccountRepository accountRepository, SessionRepository sessionRepository,
      PlaybackCheckpointRepository checkpointRepository, PlaybackCheckpointWriter checkpointWriter,
      PlaybackSessionFactory playbackSessionFactory, SubtitleRepository subtitleRepository,
      DanmakuSource danmakuRepository, UserPreferencesStore userPreferencesRepository) {
    return new PlayerViewModel(videoRepository, accountRepository, sessionRepository, checkpointRepository, checkpointWriter, playbackSessionFactory, subtitleRepository, danmakuRepository, userPreferencesRepository);
  }
}
