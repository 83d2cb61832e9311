/*
 * Passes only true values to the wrapped collector, and false values are dropped.
 */
package com.example.bilitv.feature.home

import kotlinx.coroutines.flow.FlowCollector

internal class LoadMoreFilterCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
