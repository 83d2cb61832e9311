/*
 * Immutable paging cursor; encode joins its three fields with colons.
 */
package com.example.bilitv.core.content.impl

internal data class HistoryCursorKey(
    val max: Long,
    val viewAt: Long,
    val business: String,
) {
    fun encode(): String = "$max:$viewAt:$business"
}
