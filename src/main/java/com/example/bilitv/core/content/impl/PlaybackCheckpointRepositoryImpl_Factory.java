/*
 * Supplies PlaybackCheckpointRepositoryImpl for Dagger from a single PlaybackCheckpointDao
 * provider, with no network dependencies. get resolves the DAO and passes it to newInstance, which
 * calls the constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.database.PlaybackCheckpointDao;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PlaybackCheckpointRepositoryImpl_Factory implements Factory<PlaybackCheckpointRepositoryImpl> {
  private final Provider<PlaybackCheckpointDao> checkpointDaoProvider;

  public PlaybackCheckpointRepositoryImpl_Factory(
      Provider<PlaybackCheckpointDao> checkpointDaoProvider) {
    this.checkpointDaoProvider = checkpointDaoProvider;
  }

  @Override
  public PlaybackCheckpointRepositoryImpl get() {
    // Builds a new repository on each call around whatever DAO the provider returns at that
    // moment.
    return newInstance(checkpointDaoProvider.get());
  }

  public static PlaybackCheckpointRepositoryImpl_Factory create(
      Provider<PlaybackCheckpointDao> checkpointDaoProvider) {
    return new PlaybackCheckpointRepositoryImpl_Factory(checkpointDaoProvider);
  }

  public static PlaybackCheckpointRepositoryImpl newInstance(PlaybackCheckpointDao checkpointDao) {
    return new PlaybackCheckpointRepositoryImpl(checkpointDao);
  }
}
