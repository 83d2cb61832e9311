package com.example.bilitv.feature.category

import com.example.bilitv.core.content.PgcFilterOptions

/**
 * Private at top level, so only code in this file can use it.
 */
private data class CategoryLoad(
    val category: CategoryInfo,
    val tab: PgcTab?,
    val options: PgcFilterOptions? = null,
    val page: Int = 1,
    val cursor: Long? = null,
    val append: Boolean = false
)
