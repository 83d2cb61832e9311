/*
 * Records when, at what stage and with what detail cookie persistence failed.
 */
package com.example.bilitv.core.network

data class CookiePersistenceHealth(
    val lastFailureAtEpochMs: Long,
    val stage: String,
    val detail: String,
)
