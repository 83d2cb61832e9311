/*
 * Tests whether a text box overlaps a reserved rectangle; boxes that only share an edge do not
 * count.
 */
package com.example.bilitv.core.danmaku

object DanmakuCollisionPolicy {
    fun overlaps(
        textLeft: Float,
        textTop: Float,
        textRight: Float,
        textBottom: Float,
        reserved: DanmakuRectF,
    ): Boolean = textLeft < reserved.right && textRight > reserved.left &&
        textTop < reserved.bottom && textBottom > reserved.top
}
