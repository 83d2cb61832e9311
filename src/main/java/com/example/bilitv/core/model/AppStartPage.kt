/*
 * Lists five pages the app can start on, with ordinals following declaration order.
 */
package com.example.bilitv.core.model

enum class AppStartPage {
    HOME,
    CATEGORY,
    LIVE,
    DYNAMIC,
    MINE
}
