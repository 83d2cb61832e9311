/*
 * Builds ProcessPlaybackCheckpointWriter for Dagger from a PlaybackCheckpointRepository provider
 * and a CoroutineScope provider. get resolves both and passes them to newInstance, which calls the
 * writer constructor.
 */
package com.example.bilitv.core.content.impl;

import com.example.bilitv.core.content.PlaybackCheckpointRepository;

import dagger.internal.Factory;

import javax.inject.Provider;

import kotlinx.coroutines.CoroutineScope;

public final class ProcessPlaybackCheckpointWriter_Factory implements Factory<ProcessPlaybackCheckpointWriter> {
  private final Provider<PlaybackCheckpointRepository> repositoryProvider;

  /**
   * Supplies the CoroutineScope handed to the writer.
   * ProcessCoroutineModule_ProvideProcessScopeFactory is one factory in this code that produces
   * such a scope.
   */
  private final Provider<CoroutineScope> processScopeProvider;

  public ProcessPlaybackCheckpointWriter_Factory(
      Provider<PlaybackCheckpointRepository> repositoryProvider,
      Provider<CoroutineScope> processScopeProvider) {
    this.repositoryProvider = repositoryProvider;
    this.processScopeProvider = processScopeProvider;
  }

  @Override
  public ProcessPlaybackCheckpointWriter get() {
    // Creates a new writer on each call. The repository is resolved before the scope, in the order
    // the parameters of newInstance require.
    return newInstance(repositoryProvider.get(), processScopeProvider.get());
  }

  public static ProcessPlaybackCheckpointWriter_Factory create(
      Provider<PlaybackCheckpointRepository> repositoryProvider,
      Provider<CoroutineScope> processScopeProvider) {
    return new ProcessPlaybackCheckpointWriter_Factory(repositoryProvider, processScopeProvider);
  }

  public static ProcessPlaybackCheckpointWriter newInstance(
      PlaybackCheckpointRepository repository, CoroutineScope processScope) {
    return new ProcessPlaybackCheckpointWriter(repository, processScope);
  }
}
