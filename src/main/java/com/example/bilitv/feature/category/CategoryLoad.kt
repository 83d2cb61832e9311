package com.example.bilitv.feature.category

import com.example.bilitv.core.content.PgcFilterOptions

/**
 * One load request of the category screen: what to fetch, from which page or cursor, and whether
 * it appends.
 */
internal data class CategoryLoad(
    val category: CategoryInfo,
    val tab: PgcTab?,
    val options: PgcFilterOptions? = null,
    val page: Int = 1,
    val cursor: Long? = null,
    val append: Boolean = false
)
