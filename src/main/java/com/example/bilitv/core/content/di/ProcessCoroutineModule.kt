/*
 * Supplies one process-wide CoroutineScope on the IO dispatcher, whose SupervisorJob keeps a
 * failed child from cancelling its siblings.
 */
package com.example.bilitv.core.content.di

import dagger.Module
import dagger.Provides

import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Module
object ProcessCoroutineModule {
    @Provides
    @Singleton
    fun provideProcessScope(): CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
}
