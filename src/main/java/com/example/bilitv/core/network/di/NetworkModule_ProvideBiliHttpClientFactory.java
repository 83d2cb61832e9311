/*
 * Supplies BiliHttpClient through NetworkModule's provideBiliHttpClient method rather than the
 * client's constructor. get() resolves a Context and an AccountSessionGate from the stored
 * providers, passes them to the module singleton and null-checks the result.
 * BiliHttpClient_Factory builds the same type from the same two inputs by calling the constructor.
 */
package com.example.bilitv.core.network.di;

import android.content.Context;

import com.example.bilitv.core.network.AccountSessionGate;
import com.example.bilitv.core.network.BiliHttpClient;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class NetworkModule_ProvideBiliHttpClientFactory implements Factory<BiliHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSessionGate> accountSessionGateProvider;

  public NetworkModule_ProvideBiliHttpClientFactory(Provider<Context> contextProvider,
      Provider<AccountSessionGate> accountSessionGateProvider) {
    this.contextProvider = contextProvider;
    this.accountSessionGateProvider = accountSessionGateProvider;
  }

  @Override
  public BiliHttpClient get() {
    // Each call resolves both providers again and asks the module for a client, so reuse depends
    // on the module method or the provider scoping.
    return provideBiliHttpClient(contextProvider.get(), accountSessionGateProvider.get());
  }

  public static NetworkModule_ProvideBiliHttpClientFactory create(
      Provider<Context> contextProvider, Provider<AccountSessionGate> accountSessionGateProvider) {
    return new NetworkModule_ProvideBiliHttpClientFactory(contextProvider, accountSessionGateProvider);
  }

  public static BiliHttpClient provideBiliHttpClient(Context context,
      AccountSessionGate accountSessionGate) {
    // A null from the module method makes checkNotNullFromProvides throw NullPointerException.
    return Preconditions.checkNotNullFromProvides(NetworkModule.INSTANCE.provideBiliHttpClient(context, accountSessionGate));
  }
}
