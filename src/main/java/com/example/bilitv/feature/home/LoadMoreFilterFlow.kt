/*
 * A Flow that yields only the true values of an upstream Boolean flow, by wrapping each collector
 * in a LoadMoreFilterCollector.
 */
package com.example.bilitv.feature.home

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class LoadMoreFilterFlow(
    private val upstream: Flow<Boolean>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        upstream.collect(LoadMoreFilterCollector(collector))
    }
}
