/*
 * Two creator kinds, each holding a fixed string id such as "up".
 */
package com.example.bilitv.core.model

enum class CreatorKind(val id: String) {
    VIDEO("up"),
    LIVE("live-user"),
}
