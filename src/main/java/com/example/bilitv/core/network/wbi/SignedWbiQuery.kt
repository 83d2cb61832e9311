/*
 * Pairs a canonical query string with its parameters as a map.
 */
package com.example.bilitv.core.network.wbi

data class SignedWbiQuery(
    val canonicalQuery: String,
    val parameters: Map<String, String>,
)
