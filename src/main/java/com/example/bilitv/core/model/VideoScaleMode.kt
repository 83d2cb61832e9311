package com.example.bilitv.core.model

/** 视频显示比例模式。FIT 保持原始宽高比；CROP 裁切填满；STRETCH 拉伸铺满。 */
enum class VideoScaleMode(val label: String) {
    /**
     * Declaration order fixes ordinal and entries order; reordering constants shifts both.
     */
    FIT("适应"),
    CROP("裁切填充"),
    STRETCH("拉伸"),
}
