/*
 * Builds UpCollectionViewModel objects for Dagger from a single CreatorRepository provider. Each
 * get() asks the provider for a repository and passes it to newInstance, the only place the
 * constructor is called. The static create() just wraps the constructor.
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
public final class UpCollectionViewModel_Factory implements Factory<UpCollectionViewModel> {
  private final Provider<CreatorRepository> creatorRepositoryProvider;

  public UpCollectionViewModel_Factory(
      Provider<CreatorRepository> creatorRepositoryProvider) {
    this.creatorRepositoryProvider = creatorRepositoryProvider;
  }

  @Override
  public UpCollectionViewModel get() {
    // A repository is requested on every call, so whether instances are shared depends on how the
    // provider is scoped.
    return newInstance(creatorRepositoryProvider.get());
  }

  public static UpCollectionViewModel_Factory create(
      Provider<CreatorRepository> creatorRepositoryProvider) {
    return new UpCollectionViewModel_Factory(creatorRepositoryProvider);
  }

  public static UpCollectionViewModel newInstance(CreatorRepository creatorRepository) {
    return new UpCollectionViewModel(creatorRepository);
  }
}
