/*
 * create() and the constructor do the same thing. Through the static provideSearchHistoryDao, a
 * caller can pass a database directly instead of a Provider. Both paths end in
 * DatabaseModule.provideSearchHistoryDao.
 */
package com.example.bilitv.core.database.di;

import com.example.bilitv.core.database.BiliTvDatabase;
import com.example.bilitv.core.database.SearchHistoryDao;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

/**
 * Supplies SearchHistoryDao from DatabaseModule. The database is fetched from dbProvider on every
 * get().
 */
public final class DatabaseModule_ProvideSearchHistoryDaoFactory implements Factory<SearchHistoryDao> {
  private final Provider<BiliTvDatabase> dbProvider;

  public DatabaseModule_ProvideSearchHistoryDaoFactory(Provider<BiliTvDatabase> dbProvider) {
    this.dbProvider = dbProvider;
  }

  @Override
  public SearchHistoryDao get() {
    return provideSearchHistoryDao(dbProvider.get());
  }

  public static DatabaseModule_ProvideSearchHistoryDaoFactory create(
      Provider<BiliTvDatabase> dbProvider) {
    return new DatabaseModule_ProvideSearchHistoryDaoFactory(dbProvider);
  }

  public static SearchHistoryDao provideSearchHistoryDao(BiliTvDatabase db) {
    // checkNotNullFromProvides throws a NullPointerException when the module returns null, so
    // get() never returns null.
    return Preconditions.checkNotNullFromProvides(DatabaseModule.INSTANCE.provideSearchHistoryDao(db));
  }
}
