/*
 * Creates BiliHttpClient by calling its constructor with an Android Context and an
 * AccountSessionGate taken from providers. get() resolves both on each call, so every call
 * produces a new client. Any sharing has to come from how this factory is scoped where it is used.
 */
package com.example.bilitv.core.network;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class BiliHttpClient_Factory implements Factory<BiliHttpClient> {
  private final Provider<Context> contextProvider;

  private final Provider<AccountSessionGate> accountSessionGateProvider;

  public BiliHttpClient_Factory(Provider<Context> contextProvider,
      Provider<AccountSessionGate> accountSessionGateProvider) {
    this.contextProvider = contextProvider;
    this.accountSessionGateProvider = accountSessionGateProvider;
  }

  @Override
  public BiliHttpClient get() {
    return newInstance(contextProvider.get(), accountSessionGateProvider.get());
  }

  public static BiliHttpClient_Factory create(Provider<Context> contextProvider,
      Provider<AccountSessionGate> accountSessionGateProvider) {
    return new BiliHttpClient_Factory(contextProvider, accountSessionGateProvider);
  }

  /**
   * The constructor receives the session gate directly, which ties the client to whatever gate
   * instance the provider returned.
   */
  public static BiliHttpClient newInstance(Context context,
      AccountSessionGate accountSessionGate) {
    return new BiliHttpClient(context, accountSessionGate);
  }
}
