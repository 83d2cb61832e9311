/*
 * True when index is at least keys.size + 2, so from 5 for three keys.
 */
package com.example.bilitv.feature.dynamic

private suspend fun isIndexPastKeys(keys: List<String>, index: Int): Boolean =
    index >= keys.size + 2
