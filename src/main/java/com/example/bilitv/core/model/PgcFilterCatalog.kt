/*
 * Groups the filter dimensions and sort orders offered for one season type.
 */
package com.example.bilitv.core.model

data class PgcFilterCatalog(
    val seasonType: Int,
    val filters: List<PgcFilterDimension>,
    val orders: List<PgcFilterOrder>
)
