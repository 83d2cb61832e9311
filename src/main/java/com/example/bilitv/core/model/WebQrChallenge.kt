/*
 * Plain pair of a QR challenge url and its key, with no serialization annotation.
 */
package com.example.bilitv.core.model

data class WebQrChallenge(
    val url: String,
    val key: String,
)
