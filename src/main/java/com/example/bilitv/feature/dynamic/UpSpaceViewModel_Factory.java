/*
 * Builds UpSpaceViewModel objects for Dagger from one CreatorRepository provider. Every get() asks
 * the provider for a repository and hands it to newInstance, the single point where the
 * constructor is called, while the static create() only wraps the constructor.
 */
package com.example.bilitv.feature.dynamic;

import com.example.bilitv.core.content.CreatorRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast",
    "deprecation"
})
public final class UpSpaceViewModel_Factory implements Factory<UpSpaceViewModel> {
  private final Provider<CreatorRepository> creatorRepositoryProvider;

  public UpSpaceViewModel_Factory(Provider<CreatorRepository> creatorRepositoryProvider) {
    this.creatorRepositoryProvider = creatorRepositoryProvider;
  }

  @Override
  public UpSpaceViewModel get() {
    // The provider is queried on each call, so repository sharing follows the provider's scope.
    return newInstance(creatorRepositoryProvider.get());
  }

  public static UpSpaceViewModel_Factory create(
      Provider<CreatorRepository> creatorRepositoryProvider) {
    return new UpSpaceViewModel_Factory(creatorRepositoryProvider);
  }

  public static UpSpaceViewModel newInstance(CreatorRepository creatorRepository) {
    return new UpSpaceViewModel(creatorRepository);
  }
}
