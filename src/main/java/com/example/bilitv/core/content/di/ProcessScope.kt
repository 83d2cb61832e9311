/*
 * Qualifier annotation that tells a process-level dependency apart from other bindings of the same
 * type.
 */
package com.example.bilitv.core.content.di

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class ProcessScope
