/*
 * Names the three live endpoints, with labels used in diagnostic lines.
 */
package com.example.bilitv.core.content.impl

enum class LiveResponseEndpoint(val label: String) {
    INDEX("live.index"),
    RECOMMEND("live.recommend"),
    AREA("live.area.rooms"),
}
