/*
 * Builds DynamicViewModel objects for Dagger from a SessionRepository provider and a
 * DynamicRepository provider. Each get() asks both providers for a value and hands the pair to
 * newInstance, the single point where the constructor is called. The static create() merely wraps
 * the constructor, so either route yields an equivalent factory holding the same two providers.
 */
package com.example.bilitv.feature.dynamic;

import com.example.bilitv.core.auth.SessionRepository;
import com.example.bilitv.core.content.DynamicRepository;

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
public final class DynamicViewModel_Factory implements Factory<DynamicViewModel> {
  private final Provider<SessionRepository> sessionRepositoryProvider;

  private final Provider<DynamicRepository> dynamicRepositoryProvider;

  public DynamicViewModel_Factory(Provider<SessionRepository> sessionRepositoryProvider,
      Provider<DynamicRepository> dynamicRepositoryProvider) {
    this.sessionRepositoryProvider = sessionRepositoryProvider;
    this.dynamicRepositoryProvider = dynamicRepositoryProvider;
  }

  @Override
  public DynamicViewModel get() {
    // Sessions are fetched before dynamics because that is the constructor's parameter order;
    // swapping them here would not compile, since the two types differ.
    return newInstance(sessionRepositoryProvider.get(), dynamicRepositoryProvider.get());
  }

  public static DynamicViewModel_Factory create(
      Provider<SessionRepository> sessionRepositoryProvider,
      Provider<DynamicRepository> dynamicRepositoryProvider) {
    return new DynamicViewModel_Factory(sessionRepositoryProvider, dynamicRepositoryProvider);
  }

  public static DynamicViewModel newInstance(SessionRepository sessionRepository,
      DynamicRepository dynamicRepository) {
    return new DynamicViewModel(sessionRepository, dynamicRepository);
  }
}
