/*
 * Creates a new FailoverDataSource for each request of a data source, sharing the candidate list
 * and wrapped factory while each instance keeps its own failover state.
 */
package com.example.bilitv.core.player

import androidx.media3.datasource.DataSource

internal class FailoverDataSourceFactory(
    private val candidateUrls: List<String>,
    private val baseFactory: DataSource.Factory
) : DataSource.Factory {
    override fun createDataSource(): DataSource = FailoverDataSource(candidateUrls, baseFactory)
}
