/*
 * Produces PgcDetailViewModel instances: get() fetches a VideoRepository from the wrapped provider
 * and passes it to newInstance(), which calls the constructor directly; create() only wraps the
 * provider.
 */
package com.example.bilitv.feature.detail;

import com.example.bilitv.core.content.VideoRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class PgcDetailViewModel_Factory implements Factory<PgcDetailViewModel> {
  private final Provider<VideoRepository> videoRepositoryProvider;

  public PgcDetailViewModel_Factory(Provider<VideoRepository> videoRepositoryProvider) {
    this.videoRepositoryProvider = videoRepositoryProvider;
  }

  @Override
  public PgcDetailViewModel get() {
    // A new view model is built on each call; whether the repository is shared between instances
    // is up to the provider, since nothing is cached here.
    return newInstance(videoRepositoryProvider.get());
  }

  public static PgcDetailViewModel_Factory create(
      Provider<VideoRepository> videoRepositoryProvider) {
    return new PgcDetailViewModel_Factory(videoRepositoryProvider);
  }

  public static PgcDetailViewModel newInstance(VideoRepository videoRepository) {
    return new PgcDetailViewModel(videoRepository);
  }
}
