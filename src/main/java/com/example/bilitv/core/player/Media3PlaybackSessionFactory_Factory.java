/*
 * Builds a new Media3PlaybackSessionFactory each time get() runs, from a Context taken out of the
 * wrapped provider. create() wraps a Context provider, and newInstance() calls the constructor
 * directly, which get() also uses.
 */
package com.example.bilitv.core.player;

import android.content.Context;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class Media3PlaybackSessionFactory_Factory implements Factory<Media3PlaybackSessionFactory> {
  private final Provider<Context> contextProvider;

  public Media3PlaybackSessionFactory_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public Media3PlaybackSessionFactory get() {
    // The Context is fetched from the provider on every call, not once at construction, so each
    // result gets whatever the provider returns at that moment.
    return newInstance(contextProvider.get());
  }

  public static Media3PlaybackSessionFactory_Factory create(Provider<Context> contextProvider) {
    return new Media3PlaybackSessionFactory_Factory(contextProvider);
  }

  public static Media3PlaybackSessionFactory newInstance(Context context) {
    return new Media3PlaybackSessionFactory(context);
  }
}
