/*
 * String keys naming the sections of the mine page, shared as compile-time constants.
 */
package com.example.bilitv.core.model

/** 我的页面相关常量 */
object MineTypes {
    const val FAVORITES = "favorites"
    const val HISTORY = "history"
    const val LIKES = "likes"
    const val BANGUMI = "bangumi"
    const val DRAMA = "drama"
    /**
     * The value is "watchlater", with no underscore even though the constant name has one.
     */
    const val WATCH_LATER = "watchlater"
}
