/*
 * Builds PlaybackCheckpointDao objects for injection: get() pulls a BiliTvDatabase from dbProvider
 * and passes it to the module's providePlaybackCheckpointDao, then null-checks the result.
 */
package com.example.bilitv.core.database.di;

import com.example.bilitv.core.database.BiliTvDatabase;
import com.example.bilitv.core.database.PlaybackCheckpointDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvidePlaybackCheckpointDaoFactory implements Factory<PlaybackCheckpointDao> {
  private final Provider<BiliTvDatabase> dbProvider;

  public DatabaseModule_ProvidePlaybackCheckpointDaoFactory(Provider<BiliTvDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public PlaybackCheckpointDao get() {
    return providePlaybackCheckpointDao(dbProvider.get());
  }

  /**
   * create only wraps the provider, and no database is resolved until get() is called.
   */
  public static DatabaseModule_ProvidePlaybackCheckpointDaoFactory create(
      Provider<BiliTvDatabase> dbProvider) {
    return new DatabaseModule_ProvidePlaybackCheckpointDaoFactory(dbProvider);
  }

  public static PlaybackCheckpointDao providePlaybackCheckpointDao(BiliTvDatabase db) {
    // If the module method returns null, this throws NullPointerException instead of passing a
    // null dependency on.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.providePlaybackCheckpointDao(db));
  }
}
