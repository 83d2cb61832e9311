package com.example.bilitv.core.model

/**
 * 分页列表结果：封装列表数据、下一页游标、是否还有更多
 */
data class PageResult<T>(
    val items: List<T>,
    val nextKey: String?,
    val hasMore: Boolean
)
