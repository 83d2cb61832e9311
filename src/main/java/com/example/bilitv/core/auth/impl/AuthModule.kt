/*
 * Dagger module that supplies WebQrSessionRepository wherever a SessionRepository is injected.
 */
package com.example.bilitv.core.auth.impl

import com.example.bilitv.core.auth.SessionRepository
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class AuthModule {
    @Binds
    @Singleton
    abstract fun bindSessionRepository(
        impl: WebQrSessionRepository
    ): SessionRepository
}
