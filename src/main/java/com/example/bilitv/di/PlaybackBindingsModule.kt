/*
 * Dagger module that maps the UserPreferencesStore interface to its UserPreferencesRepository
 * implementation.
 */
package com.example.bilitv.di

import com.example.bilitv.core.datastore.UserPreferencesRepository
import com.example.bilitv.core.datastore.UserPreferencesStore
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class PlaybackBindingsModule {
    @Binds
    @Singleton
    abstract fun bindUserPreferencesStore(
        implementation: UserPreferencesRepository
    ): UserPreferencesStore
}
