/*
 * Tells Dagger to supply Media3PlaybackSessionFactory wherever PlaybackSessionFactory is injected,
 * as one instance per Singleton-scoped component.
 */
package com.example.bilitv.core.player.di

import com.example.bilitv.core.player.Media3PlaybackSessionFactory
import com.example.bilitv.core.player.PlaybackSessionFactory
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class PlaybackModule {
    @Binds
    @Singleton
    abstract fun bindPlaybackSessionFactory(
        implementation: Media3PlaybackSessionFactory,
    ): PlaybackSessionFactory
}
