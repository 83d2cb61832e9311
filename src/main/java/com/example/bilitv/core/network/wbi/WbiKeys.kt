/*
 * Holds both signing keys and the epoch second they were fetched, which get uses to check expiry.
 */
package com.example.bilitv.core.network.wbi

data class WbiKeys(
    val imgKey: String,
    val subKey: String,
    val fetchedAtEpochSeconds: Long,
)
