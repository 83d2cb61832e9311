/*
 * Builds ApiExecutor objects from three injected dependencies: an HTTP client, an endpoint request
 * factory and an account session gate. create() only stores the providers. get() resolves all
 * three at call time and passes them to newInstance, which calls the ApiExecutor constructor
 * directly.
 */
package com.example.bilitv.core.network;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class ApiExecutor_Factory implements Factory<ApiExecutor> {
  private final Provider<BiliHttpClient> httpClientProvider;

  private final Provider<EndpointRequestFactory> requestFactoryProvider;

  private final Provider<AccountSessionGate> accountSessionGateProvider;

  public ApiExecutor_Factory(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<AccountSessionGate> accountSessionGateProvider) {
    this.httpClientProvider = httpClientProvider;
    this.requestFactoryProvider = requestFactoryProvider;
    this.accountSessionGateProvider = accountSessionGateProvider;
  }

  @Override
  public ApiExecutor get() {
    // Java evaluates arguments left to right, so the HTTP client is resolved first, then the
    // request factory, then the session gate, and each call yields a new ApiExecutor.
    return newInstance(httpClientProvider.get(), requestFactoryProvider.get(), accountSessionGateProvider.get());
  }

  public static ApiExecutor_Factory create(Provider<BiliHttpClient> httpClientProvider,
      Provider<EndpointRequestFactory> requestFactoryProvider,
      Provider<AccountSessionGate> accountSessionGateProvider) {
    return new ApiExecutor_Factory(httpClientProvider, requestFactoryProvider, accountSessionGateProvider);
  }

  /**
   * Takes already-resolved dependencies, so code that holds them can skip the providers.
   */
  public static ApiExecutor newInstance(BiliHttpClient httpClient,
      EndpointRequestFactory requestFactory, AccountSessionGate accountSessionGate) {
    return new ApiExecutor(httpClient, requestFactory, accountSessionGate);
  }
}
