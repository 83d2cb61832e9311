/*
 * Value type holding a category's id, name, source and integer key.
 */
package com.example.bilitv.feature.category

data class CategoryInfo(
    val id: String,
    val name: String,
    val source: CategorySource,
    val key: Int
)
