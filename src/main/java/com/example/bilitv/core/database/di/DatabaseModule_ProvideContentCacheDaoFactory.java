/*
 * Supplies ContentCacheDao objects for dependency injection: get() fetches a BiliTvDatabase from
 * the held provider and hands it to DatabaseModule's provideContentCacheDao.
 */
package com.example.bilitv.core.database.di;

import com.example.bilitv.core.database.BiliTvDatabase;
import com.example.bilitv.core.database.ContentCacheDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseModule_ProvideContentCacheDaoFactory implements Factory<ContentCacheDao> {
  private final Provider<BiliTvDatabase> dbProvider;

  public DatabaseModule_ProvideContentCacheDaoFactory(Provider<BiliTvDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public ContentCacheDao get() {
    // The database is fetched again on every call, so whether DAOs share one database depends on
    // how dbProvider is scoped.
    return provideContentCacheDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideContentCacheDaoFactory create(
      Provider<BiliTvDatabase> dbProvider) {
    return new DatabaseModule_ProvideContentCacheDaoFactory(dbProvider);
  }

  public static ContentCacheDao provideContentCacheDao(BiliTvDatabase db) {
    // checkNotNullFromProvides throws NullPointerException if the module method returns null, so
    // no null DAO is handed out.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideContentCacheDao(db));
  }
}
