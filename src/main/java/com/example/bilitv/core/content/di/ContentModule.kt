/*
 * Binds each content repository interface, and the playback checkpoint writer, to its
 * implementation class for Dagger. Every binding is scoped @Singleton, so all injection points in
 * one component share a single instance of each implementation, and any state that instance keeps
 * is seen by every consumer. The module is abstract and declares no method bodies, because Dagger
 * generates the wiring. For that to work, each implementation type must itself be obtainable from
 * the graph, typically through an @Inject constructor.
 */
package com.example.bilitv.core.content.di

import com.example.bilitv.core.content.AccountRepository
import com.example.bilitv.core.content.CategoryRepository
import com.example.bilitv.core.content.CommentRepository
import com.example.bilitv.core.content.CreatorRepository
import com.example.bilitv.core.content.DynamicRepository
import com.example.bilitv.core.content.HomeRepository
import com.example.bilitv.core.content.LiveRepository
import com.example.bilitv.core.content.PlaybackCheckpointRepository
import com.example.bilitv.core.content.PlaybackCheckpointWriter
import com.example.bilitv.core.content.SearchRepository
import com.example.bilitv.core.content.SubtitleRepository
import com.example.bilitv.core.content.VideoRepository
import com.example.bilitv.core.content.impl.AccountRepositoryImpl
import com.example.bilitv.core.content.impl.CategoryRepositoryImpl
import com.example.bilitv.core.content.impl.CommentRepositoryImpl
import com.example.bilitv.core.content.impl.CreatorRepositoryImpl
import com.example.bilitv.core.content.impl.DynamicRepositoryImpl
import com.example.bilitv.core.content.impl.HomeRepositoryImpl
import com.example.bilitv.core.content.impl.LiveRepositoryImpl
import com.example.bilitv.core.content.impl.PlaybackCheckpointRepositoryImpl
import com.example.bilitv.core.content.impl.ProcessPlaybackCheckpointWriter
import com.example.bilitv.core.content.impl.SearchRepositoryImpl
import com.example.bilitv.core.content.impl.SubtitleRepositoryImpl
import com.example.bilitv.core.content.impl.VideoRepositoryImpl

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class ContentModule {
    @Binds
    @Singleton
    abstract fun bindHomeRepository(impl: HomeRepositoryImpl): HomeRepository

    @Binds
    @Singleton
    abstract fun bindVideoRepository(impl: VideoRepositoryImpl): VideoRepository

    @Binds
    @Singleton
    abstract fun bindSubtitleRepository(impl: SubtitleRepositoryImpl): SubtitleRepository

    @Binds
    @Singleton
    abstract fun bindDynamicRepository(impl: DynamicRepositoryImpl): DynamicRepository

    @Binds
    @Singleton
    abstract fun bindSearchRepository(impl: SearchRepositoryImpl): SearchRepository

    @Binds
    @Singleton
    abstract fun bindCreatorRepository(impl: CreatorRepositoryImpl): CreatorRepository

    @Binds
    @Singleton
    abstract fun bindAccountRepository(impl: AccountRepositoryImpl): AccountRepository

    @Binds
    @Singleton
    abstract fun bindCommentRepository(impl: CommentRepositoryImpl): CommentRepository

    @Binds
    @Singleton
    abstract fun bindCategoryRepository(impl: CategoryRepositoryImpl): CategoryRepository

    @Binds
    @Singleton
    abstract fun bindLiveRepository(impl: LiveRepositoryImpl): LiveRepository

    @Binds
    @Singleton
    abstract fun bindPlaybackCheckpointRepository(impl: PlaybackCheckpointRepositoryImpl): PlaybackCheckpointRepository

    /**
     * The writer is bound to its own implementation class, separately from the checkpoint
     * repository binding above, so injecting the writer does not yield the repository instance.
     */
    @Binds
    @Singleton
    abstract fun bindPlaybackCheckpointWriter(impl: ProcessPlaybackCheckpointWriter): PlaybackCheckpointWriter
}
