package com.example.bilitv.core.model

import kotlinx.serialization.Serializable

/**
 * 对一个内容的引用。
 */
sealed interface ContentRef {
    /** 普通视频稿件（UGC）。bvid 必填，aid 可选。 */
    @Serializable
    data class Ugc(val bvid: String, val aid: Long? = null) : ContentRef

    /** 番剧 / 影视（PGC）。一定要有 epId；seasonId 可能为 null。 */
    @Serializable
    data class Pgc(val seasonId: Long?, val epId: Long) : ContentRef

    /** 直播间。 */
    @Serializable
    data class Live(val roomId: Long) : ContentRef
}
