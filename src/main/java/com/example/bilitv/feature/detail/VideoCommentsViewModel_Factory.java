/*
 * Produces VideoCommentsViewModel instances: get() pulls a CommentRepository from the wrapped
 * provider and hands it to newInstance(), which calls the constructor directly; create() only
 * wraps the provider.
 */
package com.example.bilitv.feature.detail;

import com.example.bilitv.core.content.CommentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoCommentsViewModel_Factory implements Factory<VideoCommentsViewModel> {
  private final Provider<CommentRepository> repositoryProvider;

  public VideoCommentsViewModel_Factory(Provider<CommentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public VideoCommentsViewModel get() {
    // Every call constructs a new view model; whether those view models share one repository
    // depends on the provider, because this factory caches nothing.
    return newInstance(repositoryProvider.get());
  }

  public static VideoCommentsViewModel_Factory create(
      Provider<CommentRepository> repositoryProvider) {
    return new VideoCommentsViewModel_Factory(repositoryProvider);
  }

  public static VideoCommentsViewModel newInstance(CommentRepository repository) {
    return new VideoCommentsViewModel(repository);
  }
}
