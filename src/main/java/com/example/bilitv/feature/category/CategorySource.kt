/*
 * The two kinds of source a category screen can load from.
 */
package com.example.bilitv.feature.category

enum class CategorySource {
    RANKING,
    PGC,
}
