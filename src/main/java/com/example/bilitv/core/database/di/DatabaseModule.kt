/*
 * A Hilt module in the singleton component. It builds one Room database stored in the file
 * "bilitv_db" and supplies its three DAOs by asking that database for each one.
 */
package com.example.bilitv.core.database.di

import android.content.Context
import androidx.room.Room
import com.example.bilitv.core.database.BiliTvDatabase
import com.example.bilitv.core.database.ContentCacheDao
import com.example.bilitv.core.database.MIGRATION_1_2
import com.example.bilitv.core.database.MIGRATION_2_3
import com.example.bilitv.core.database.MIGRATION_3_4
import com.example.bilitv.core.database.MIGRATION_4_5
import com.example.bilitv.core.database.PlaybackCheckpointDao
import com.example.bilitv.core.database.SearchHistoryDao
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
object DatabaseModule {

    @Provides
    @Singleton
    fun provideDatabase(@ApplicationContext context: Context): BiliTvDatabase {
        // Room chains these migrations. For example, a file at version 2 runs 2→3, then 3→4, then
        // 4→5. No destructive fallback is set, so a stored version with no migration path makes
        // Room throw on open rather than drop data.
        return Room.databaseBuilder(
            context,
            BiliTvDatabase::class.java,
            "bilitv_db"
        )
            .addMigrations(
                MIGRATION_1_2,
                MIGRATION_2_3,
                MIGRATION_3_4,
                MIGRATION_4_5
            )
            .build()
    }

    /**
     * The DAO providers are unscoped. Each injection calls the singleton database's accessor
     * again.
     */
    @Provides
    fun providePlaybackCheckpointDao(db: BiliTvDatabase): PlaybackCheckpointDao {
        return db.playbackCheckpointDao()
    }

    @Provides
    fun provideSearchHistoryDao(db: BiliTvDatabase): SearchHistoryDao {
        return db.searchHistoryDao()
    }

    @Provides
    fun provideContentCacheDao(db: BiliTvDatabase): ContentCacheDao {
        return db.contentCacheDao()
    }
}
