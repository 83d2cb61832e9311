/*
 * Dagger module that binds two implementations to the interfaces they are injected as. Each @Binds
 * method only declares the mapping, and @Singleton makes the component reuse one instance per
 * binding.
 */
package com.example.bilitv.core.danmaku.di

import com.example.bilitv.core.content.LiveDanmakuRepository
import com.example.bilitv.core.danmaku.DanmakuRepository
import com.example.bilitv.core.danmaku.DanmakuSource
import com.example.bilitv.core.danmaku.LiveDanmakuRepositoryImpl

import dagger.Binds
import dagger.Module

import javax.inject.Singleton

@Module
abstract class DanmakuModule {
    @Binds
    @Singleton
    abstract fun bindDanmakuSource(implementation: DanmakuRepository): DanmakuSource

    @Binds
    @Singleton
    abstract fun bindLiveDanmakuRepository(implementation: LiveDanmakuRepositoryImpl): LiveDanmakuRepository
}
