/*
 * Builds DanmakuRepository instances for Dagger. The factory keeps two providers, and each get
 * call takes an EndpointRequestFactory and an ApiExecutor from them and passes both to
 * newInstance, which calls the repository constructor.
 */
package com.example.bilitv.core.danmaku;

import com.example.bilitv.core.network.ApiExecutor;
import com.example.bilitv.core.network.EndpointRequestFactory;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class DanmakuRepository_Factory implements Factory<DanmakuRepository> {
  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<ApiExecutor> apiExecutorProvider;

  public DanmakuRepository_Factory(Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    this.requestFactoryProvider = requestFactoryProvider;
    this.apiExecutorProvider = apiExecutorProvider;
  }

  @Override
  public DanmakuRepository get() {
    // The providers are asked on every call and nothing is cached here, so each get returns a
    // newly constructed DanmakuRepository.
    return newInstance(requestFactoryProvider.get(), apiExecutorProvider.get());
  }

  public static DanmakuRepository_Factory create(
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<ApiExecutor> apiExecutorProvider) {
    return new DanmakuRepository_Factory(requestFactoryProvider, apiExecutorProvider);
  }

  /**
   * This is static and takes dependencies that are already resolved, so a repository can be built
   * without any Provider.
   */
  public static DanmakuRepository newInstance(EndpointRequestFactory requestFactory,
      ApiExecutor apiExecutor) {
    return new DanmakuRepository(requestFactory, apiExecutor);
  }
}
