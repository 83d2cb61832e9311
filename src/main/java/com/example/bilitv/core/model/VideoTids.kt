package com.example.bilitv.core.model

/** B 站视频分区 tid。 */
object VideoTids {
    /**
     * Each value must equal the remote partition tid exactly; they are not sequential indices.
     */
    const val MOVIE = 23 // 电影
    const val TV = 11 // 电视剧
    const val BANGUMI = 13 // 番剧
    const val DOCUMENTARY = 37 // 纪录片
    const val VARIETY = 71 // 综艺
}
