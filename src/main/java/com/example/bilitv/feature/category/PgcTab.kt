/*
 * Four tab kinds, each holding the label string it shows.
 */
package com.example.bilitv.feature.category

enum class PgcTab(val label: String) {
    RECOMMEND("推荐"),
    HOT("热门"),
    RANKING("排行榜"),
    FILTER("筛选")
}
