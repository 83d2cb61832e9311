/*
 * Produces CommentRepliesViewModel instances: get() pulls a CommentRepository from the wrapped
 * provider and hands it to newInstance(), which calls the constructor directly; create() only
 * wraps the provider.
 */
package com.example.bilitv.feature.detail;

import com.example.bilitv.core.content.CommentRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class CommentRepliesViewModel_Factory implements Factory<CommentRepliesViewModel> {
  private final Provider<CommentRepository> repositoryProvider;

  public CommentRepliesViewModel_Factory(Provider<CommentRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public CommentRepliesViewModel get() {
    // Every call constructs a fresh view model; whether successive view models share one
    // repository is decided by the provider, since this factory caches nothing.
    return newInstance(repositoryProvider.get());
  }

  public static CommentRepliesViewModel_Factory create(
      Provider<CommentRepository> repositoryProvider) {
    return new CommentRepliesViewModel_Factory(repositoryProvider);
  }

  public static CommentRepliesViewModel newInstance(CommentRepository repository) {
    return new CommentRepliesViewModel(repository);
  }
}
