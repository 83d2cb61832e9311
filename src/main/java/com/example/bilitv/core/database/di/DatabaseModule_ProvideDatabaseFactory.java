/*
 * get() takes the context from contextProvider and passes it to DatabaseModule.provideDatabase.
 */
package com.example.bilitv.core.database.di;

import android.content.Context;

import com.example.bilitv.core.database.BiliTvDatabase;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies the BiliTvDatabase that DatabaseModule builds from the application context.
 */
public final class DatabaseModule_ProvideDatabaseFactory implements Factory<BiliTvDatabase> {
  private final Provider<Context> contextProvider;

  public DatabaseModule_ProvideDatabaseFactory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public BiliTvDatabase get() {
    // No instance is kept here, so each get() builds through the module again; sharing one
    // database depends on how this binding is scoped where the factory is used.
    return provideDatabase(contextProvider.get());
  }

  public static DatabaseModule_ProvideDatabaseFactory create(Provider<Context> contextProvider) {
    return new DatabaseModule_ProvideDatabaseFactory(contextProvider);
  }

  public static BiliTvDatabase provideDatabase(Context context) {
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideDatabase(context));
  }
}
